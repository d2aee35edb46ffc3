/*
 * Stores each frame as a byte dump with no header, one file per frame named by the template.
 * Reading sizes the byte array from each file's length, and writing writes the buffer's raw bytes
 * unchanged. Frame geometry is never derived here; frameInfo is only what setFrameInfo supplied.
 */
package com.obvozo.frameData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

public class FileTypeBIN  extends FileType
{
	private long fileSize;

	@Override
	public void open(String filename) throws IOException  
	{
		filenameTemplate = new FilenameTemplate(filename);
	}


	@Override
	public FrameBuffer readFrame(int frame) throws IOException  
	{
        FrameBuffer retValue = null;
		if (frameCount() > frame) {
			String filename = String.format(filenameTemplate.getTemplate(), filenameTemplate.getStartIndex() + frame);
			File file = new File(filename);
			// Size is taken per frame, so frames in a sequence may differ in length.
			fileSize = file.length();
			
			byte[] rawData = new byte[(int) fileSize];
			retValue = FrameBuffer.createFrameBuffer(frameInfo, rawData, rawData.length);
			
            inputStream = new FileInputStream(filename);
            inputStreamChannel = inputStream.getChannel();			
			inputStream.read(rawData);
			inputStream.close();
		}
		else {
			throw new InvalidParameterException("Frame " + frame + " exceeds frame count " + frameCount());  
		}

		return retValue;
	}
	

	@Override
	public void create(String filename) throws IOException  
	{
		filenameTemplate = new FilenameTemplate(filename);
	}


	@Override
	public void writeFrame(FrameBuffer writeBuf, int frame) throws IOException  
	{
		// Writes are not checked against the frame count, so any index maps to a file name.
		String filename = String.format(filenameTemplate.getTemplate(), filenameTemplate.getStartIndex() + frame);
		File file = new File(filename);				

		outputStream = new FileOutputStream(file);
		outputStreamChannel = outputStream.getChannel();
		// Bytes go out exactly as rawData returns them, with no packing or header.
		outputStream.write(writeBuf.rawData());
		outputStream.flush();
		outputStream.close();
	}

	@Override
	public void close() throws IOException  
	{
		// Closes the stream opened by the last writeFrame, if any.
		if (null != outputStream)
		{
			outputStreamChannel.close();
			outputStream.close();
		}
	}
}
