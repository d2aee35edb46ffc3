/*
 * Reads and writes frames stored as raw 16-bit little-endian A, R, G, B samples, eight bytes per
 * pixel, one file per frame. open sizes a reusable byte buffer from the named file and infers
 * width and height from its length. readFrame fills that buffer from the file for the requested
 * index and unpacks it into the frame buffer planes. writeFrame packs the planes the same way into
 * a fresh array and writes it to the file the template names for that index.
 */
package com.obvozo.frameData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

public class FileTypeARGB16 extends FileType
{
	/**
	 * Sized once in open from the first file, then reused by every readFrame.
	 */
	private byte[] frameData = null;


	@Override
	public void open(String filename) throws IOException {
		
		File file = new File(filename);

		long fileSize = file.length();
		inputStream = new FileInputStream(file);
		inputStreamChannel = inputStream.getChannel();
		inputStream.close();	// each frame is read from its own file
		filenameTemplate = new FilenameTemplate(filename);

		
		frameData = new byte[(int) fileSize];
		
		int width = 0;
		int height = 0;

		// Turns bytes into a pixel count at eight bytes per pixel: a 3840x2160 file is 66355200
		// bytes, giving 8294400 pixels, and 8294400 / 3840 = 2160 selects that size. Integer
		// division lets a pixel count with a small remainder still match.
		fileSize >>= 3;
		// Deduce the size of the source from the fileSize
		if (2160 == (fileSize / 3840)) {
			width = 3840;
			height = 2160;
		}
		else if (1080 == (fileSize / 1920)) {
			width = 1920;
			height = 1080;
		}
		else if (720 == (fileSize / 1280)) {
			width = 1280;
			height = 720;
		}
		else if (576 == (fileSize / 720)) {
			width = 720;
			height = 576;
		}
		else {
			// Any other size is treated as 720 pixels wide, with the height taken from the whole
			// pixel count.
			width = 720;
			height = (int)fileSize / width;
		}

		frameInfo = new FrameInfo(width, height, 16, 4, FrameInfo.eSampling.kSampling4444, FrameInfo.eColorModel.kColorModelRGB, null);
	}

	@Override
	public FrameBuffer readFrame(int frame) throws IOException
	{
        FrameBuffer retValue = null;
		if (frameCount() > frame) {
			// Frame indices are relative to the template's start index, so frame 0 names the file
			// numbered by getStartIndex.
			String filename = String.format(filenameTemplate.getTemplate(), filenameTemplate.getStartIndex() + frame);
			inputStream = new FileInputStream(filename);
			inputStreamChannel = inputStream.getChannel();			
			inputStream.read(frameData);
			inputStream.close();

			retValue = FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
			int[][] R = retValue.R();
			int[][] G = retValue.G();
			int[][] B = retValue.B();
			int[][] A = retValue.A();
			int width = frameInfo.getWidth();
			int height = frameInfo.getHeight();
			int inputAddr = 0;
			for (int line = 0; height > line; ++line) {
			    for (int i = 0; width > i; ++i, inputAddr += 8) {
			        // Each channel is two bytes, low byte first; masking with 0xff stops sign
			        // extension of Java's signed bytes.
			        A[line][i] = (frameData[inputAddr + 0] & 0xff) | ((frameData[inputAddr + 1] & 0xff) << 8);
			        R[line][i] = (frameData[inputAddr + 2] & 0xff) | ((frameData[inputAddr + 3] & 0xff) << 8);
			        G[line][i] = (frameData[inputAddr + 4] & 0xff) | ((frameData[inputAddr + 5] & 0xff) << 8);
			        B[line][i] = (frameData[inputAddr + 6] & 0xff) | ((frameData[inputAddr + 7] & 0xff) << 8);
			    }
			}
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
		String filename = String.format(filenameTemplate.getTemplate(), filenameTemplate.getStartIndex() + frame);
		File file = new File(filename);				
		int[][] R = writeBuf.R();
		int[][] G = writeBuf.G();
		int[][] B = writeBuf.B();
		int[][] A = writeBuf.A();
		FrameInfo frameInfo = writeBuf.getFrameInfo();
		
		if (   0 <  R.length && 0 < G.length && 0 < B.length
		    && null != frameInfo)
		{
			int width = frameInfo.getWidth();
			int height = frameInfo.getHeight();
			int value;
			// Starts at -1 because every write pre-increments, so the first byte lands at index 0.
			int dst=-1;

			byte[] frameData = new byte[width * height * 8];
			
			for (int line = 0; height > line; ++line) {
			    for (int i = 0; width > i; ++i) {
			        if (null != A) {
			            value = A[line][i];
			        }
			        else {
			            // Without an alpha plane every pixel is written fully opaque as 0xffff.
			            value = 0xffff;
			        }
			        // Byte order matches readFrame: A, R, G, B, each low byte then high byte.
			        frameData[++dst] = (byte)(value & 0xff);
			        frameData[++dst] = (byte)((value >>> 8) & 0xff);
			        value = R[line][i];
			        frameData[++dst] = (byte)(value & 0xff);
			        frameData[++dst] = (byte)((value >>> 8) & 0xff);
			        value = G[line][i];
			        frameData[++dst] = (byte)(value & 0xff);
			        frameData[++dst] = (byte)((value >>> 8) & 0xff);
			        value = B[line][i];
			        frameData[++dst] = (byte)(value & 0xff);
			        frameData[++dst] = (byte)((value >>> 8) & 0xff);
			    }
			}
			outputStream = new FileOutputStream(file);
			outputStreamChannel = outputStream.getChannel();
			outputStream.write(frameData);
			outputStream.flush();
			outputStream.close();
		}
		else {
			// Collects every failed check so the exception names all of them at once.
			String errorStr = "";
			
			if (0 == R.length) {
				errorStr += " zero R";
			}
			if (0 == G.length) {
				errorStr += " zero G";
			}
			if (0 == B.length) {
				errorStr += " zero B";
			}
			if (null == frameInfo) {
				errorStr += " null frameInfo";
			}
			throw new InvalidParameterException("Invalid FrameBuffer" + errorStr);  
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
