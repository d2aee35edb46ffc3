/*
 * Reads and writes 8-bit 4:2:2 YCbCr frames, one frame per file, with bytes ordered Cb, Y, Cr, Y
 * for each pixel pair and rows packed back to back. open sizes the frame from the given file at
 * two bytes per pixel and sets the FilenameTemplate that readFrame formats with each index; create
 * sets the template that writeFrame uses. writeFrame is the exact inverse of readFrame, and close
 * releases any output stream still set.
 */
package com.obvozo.frameData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

public class FileTypeYUV8 extends FileType
{	
	private byte[] frameData = null;

	public FileTypeYUV8()
	{}
	@Override
	public void open(String inputFile) throws IOException
	{
		File input = new File(inputFile);
		long fileSize = input.length();
		
		inputStream = new FileInputStream(input);
		inputStreamChannel = inputStream.getChannel();
		inputStream.close();	// each frame is read from its own file
		
		filenameTemplate = new FilenameTemplate(inputFile);
		
		frameData = new byte[(int) fileSize];
		
		//8-bit 4:2:2 YUV is 2 bytes /pixel
		fileSize >>=1;
		
		// Example: 4,147,200 bytes give 2,073,600 pixels and 2,073,600/1920 = 1080, so 1920x1080;
		// any size that fits neither HD test is taken as 720 wide.
		int w=0,h=0;
		
		//Calculate width and height.
		if(1080 == fileSize/1920)
		{
			w=1920;
			h=1080;
		}
		else if(720== fileSize/1280)
		{
			w=1280;
			h=720;
		}
		else
		{
			w=720;
			if(576== fileSize/720)
			{
				h=576;
			}
			else
			{
				h=(int) fileSize/720;
			}
		}

		frameInfo = new FrameInfo(w, h, 8, 3, FrameInfo.eSampling.kSampling422, FrameInfo.eColorModel.kColorModelYCbCr, null); 
	}
	@Override
	public FrameBuffer readFrame(int index) throws IOException
	{
		FrameBuffer fb = null;
		// Any index below frameCount() is read from file getStartIndex()+index; others throw
		// InvalidParameterException.
		if(frameCount() > index)
		{
			String inputFile = String.format(filenameTemplate.getTemplate(), (filenameTemplate.getStartIndex()+index));
			
			inputStream = new FileInputStream(inputFile);
			inputStreamChannel = inputStream.getChannel();
			inputStream.read(frameData);
			inputStream.close();
			
			fb = FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
			int[][] y=fb.Y();
			int[][] cb=fb.Cb();
			int[][] cr=fb.Cr();
			
			int w = frameInfo.getWidth();
			int h = frameInfo.getHeight();
			
			for(int i=0,curPixY=0,curY=0;h>curY;curY++)
			{
				for(curPixY=0;w>curPixY;)
				{
					{	//Cb Y Cr Y byte order
						// &0xFF makes each signed byte 0..255. Cb uses column curPixY>>1 while
						// curPixY is even, and Cr, after the increment, uses odd>>1, the same
						// column.
						cb[curY][curPixY>>1] = frameData[i++]&0xFF;
						y[curY][curPixY++]=frameData[i++]&0xFF;

						cr[curY][curPixY>>1] = frameData[i++]&0xFF;
					}
					
					if(w>curPixY)
					{
						y[curY][curPixY++] = frameData[i++]&0xFF;
					}
					else
					{
						// For an odd width the last pixel is stored as Cb, Y, Cr with no second Y,
						// and i runs straight on into the next row.
						break;
					}
				}
			}
		}
		else
			throw new InvalidParameterException("Frame "+index+" exceeds frame count "+frameCount());
		
		return fb;
	}
	@Override
	public void create(String outputFile) throws IOException
	{
		filenameTemplate = new FilenameTemplate(outputFile);
	}
	@Override
	public void writeFrame(FrameBuffer fb, int index)	throws IOException
	{
		String outputFile = String.format(filenameTemplate.getTemplate(), (filenameTemplate.getStartIndex()+index));
		
		File output = new File(outputFile);
		
		int[][] yData = fb.Y();
		int[][] cbData = fb.Cb();
		int[][] crData = fb.Cr();
		FrameInfo frameInfo= fb.getFrameInfo();
		
		// Width and height come from the buffer's own FrameInfo; an empty plane or null FrameInfo
		// throws, naming each failed check, e.g. " zero Y zero Cr".
		if(0 < yData.length && 0 < cbData.length && 0 < crData.length && (null != frameInfo))
		{
			int width=frameInfo.getWidth();
			int height=frameInfo.getHeight();
			
			// Two bytes per pixel, e.g. 1920x1080 gives 4,147,200 bytes, the size open reads back
			// as 1920x1080.
			byte[] bytes = new byte[2*width*height];
			int i = 0;
			for(int curPixY=0, curY=0;height>curY;curY++)
			{
				for(curPixY=0;width>curPixY;)
				{
					{	//Cb Y Cr Y byte order
						bytes[i++] = (byte)(cbData[curY][curPixY>>1]&0xFF);
						bytes[i++] = (byte)(yData[curY][curPixY]&0xFF);

						// Cb and Cr share the chroma index of the even pixel, as in readFrame; the
						// post-increment here moves on to the odd pixel for the second Y.
						bytes[i++] = (byte)(crData[curY][(curPixY++)>>1]&0xFF);
					}
					
					if(width>curPixY)
					{
						bytes[i++] = (byte)(yData[curY][curPixY++]&0xFF);
					}
					else
					{
						// Ends the row for an odd width the same way readFrame does.
						break;
					}
				}
			}
			
			// The file is opened only after all samples are packed, so an exception while packing
			// leaves it untouched.
			outputStream = new FileOutputStream(output);
			outputStreamChannel = outputStream.getChannel();
			outputStream.write(bytes);
			outputStream.flush();
			outputStream.close();
		}
		else
		{
			String errorMessage="";
			if(0 == yData.length)
				errorMessage+=" zero Y";
			if(0 == cbData.length)
				errorMessage+=" zero Cb";
			if(0 == crData.length)
				errorMessage+=" zero Cr";
			if(null == frameInfo)
				errorMessage+=" null frameInfo";
			throw new InvalidParameterException("Invalid FrameBuffer"+errorMessage);
		}		
	}
	@Override
	public void close() throws IOException
	{
		// only a write opens the output
		if (null != outputStream)
		{
			outputStreamChannel.close();
			outputStream.close();
		}
	}

}
