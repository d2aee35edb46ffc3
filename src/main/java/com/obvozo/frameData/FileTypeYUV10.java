/*
 * Reads 10-bit 4:2:2 YCbCr frames, one frame per file, where each 32-bit word holds three
 * components with its first byte most significant. open takes the frame size from the given file's
 * length and sets the FilenameTemplate that readFrame formats with each index to find that frame's
 * file. readFrame unpacks the file into a new FrameBuffer's Y, Cb and Cr planes. create replaces
 * the template for writeFrame, which opens the file it names the same way, and close releases any
 * output stream still set.
 */
package com.obvozo.frameData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

public class FileTypeYUV10 extends FileType
{	
	/**
	 * Holds one whole frame file; open sizes it from the file it is given and every readFrame call
	 * reuses it.
	 */
	private byte[] frameData = null;

	public FileTypeYUV10(){
		
	}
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
		
		//10-bit 4:2:2 packs three pixels into eight bytes
		fileSize = (fileSize*3)>>>3;
		
		// Example: a 5,529,600-byte file gives 5,529,600*3/8 = 2,073,600 pixels, and
		// 2,073,600/1920 = 1080 picks 1920x1080. Integer division lets a few extra bytes still
		// match; any size that fits neither HD test is taken as 720 wide, with height 576 or
		// pixels/720.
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
				// The cast applies to fileSize before the division, so the pixel count must fit in
				// an int.
				h=(int) fileSize/720;
			}
		}
		
		frameInfo = new FrameInfo(w,h, 10, 3, FrameInfo.eSampling.kSampling422, FrameInfo.eColorModel.kColorModelYCbCr, null); 
	}
	@Override
	public FrameBuffer readFrame(int index) throws IOException
	{
		FrameBuffer fb = null;
		// Any index below frameCount() is read from file getStartIndex()+index, e.g. start 100 and
		// index 3 give file 103; other indexes throw InvalidParameterException.
		if(frameCount() > index)
		{
			String inputFile = String.format(filenameTemplate.getTemplate(), (filenameTemplate.getStartIndex()+index));
			
			inputStream = new FileInputStream(inputFile);
			inputStreamChannel = inputStream.getChannel();
			// One read call fills frameData from its start, up to the length set by open.
			inputStream.read(frameData);
			inputStream.close();
			
			fb = FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
			int[][] y=fb.Y();
			int[][] cb=fb.Cb();
			int[][] cr=fb.Cr();
			
			int w = frameInfo.getWidth();
			int h = frameInfo.getHeight();
			// curPixY and curPixC are the luma and chroma columns in row curY; curPixC moves only
			// when a Cr is stored, so it advances once per two luma samples.
			int curY=0, curPixY=0, curPixC=0;
			
			//Each 32-bit word holds three 10-bit components; its lowest two bits are unused.
			outer:
			for(int i=0;frameData.length>i;)
			{
				{
					// Each pass takes four words, twelve components, six pixels: word 0 is Cb0 Y0
					// Cr0, word 1 Y1 Cb1 Y2, word 2 Cr1 Y3 Cb2, word 3 Y4 Cr2 Y5. Here the top ten
					// bits of word 0 become Cb, e.g. bytes 0xFF,0xC0 give 0x3FF.
					cb[curY][curPixC] =	((frameData[i]&0xFF)<<2) | 
										((frameData[i+1]&0xC0)>>>6);
					
					y[curY][curPixY++] =((frameData[i+1]&0x3F)<<4) | 
									   ((frameData[i+2]&0xF0)>>>4);

					cr[curY][curPixC++] =((frameData[i+2]&0xF)<<6) | 
										 ((frameData[i+3]&0xFC)>>>2);
				}

				i+=4;
				// Row ends are checked only after a luma sample, and i is never reset at a row
				// change, so rows follow each other with no padding; a 1280-wide row ends after Y1
				// and the next row takes Cb1 from the rest of that word.
				if(w>curPixY)
				{	}
				else
				{
					curY++;
					curPixC=0;
					curPixY=0;
					if(h>curY)
					{	}
					else
					{
						// Leaving once row h-1 is full stops the decode even if bytes remain in
						// frameData.
						break outer;
					}
				}
				y[curY][curPixY++] =(frameData[i]&0xFF)<<2 |
									(frameData[i+1]&0xC0)>>>6;
				if(w>curPixY)
				{	}
				else
				{
					curY++;
					curPixC=0;
					curPixY=0;
					if(h>curY)
					{	}
					else
					{
						break outer;
					}
				}
				
				{
					cb[curY][curPixC] =	((frameData[i+1]&0x3F)<<4)|
										((frameData[i+2]&0xF0)>>>4);

					y[curY][curPixY++] = ((frameData[i+2]&0xF)<<6)   |
										 ((frameData[i+3]&0xFC)>>>2);
					// Cr1 opens word 2 but pairs with Cb1, so it is stored before the row check
					// that follows Y2.
					i+=4;
					cr[curY][curPixC++] = ((frameData[i]&0xFF)<<2)	   |
										   (frameData[i+1]&0xC0)>>>6;
				}
				
				if(w>curPixY)
				{	}
				else
				{
					curY++;
					curPixC=0;
					curPixY=0;
					if(h>curY)
					{	}
					else
					{
						break outer;
					}
				}
				y[curY][curPixY++] =(frameData[i+1]&0x3F)<<4 | 
									(frameData[i+2]&0xF0)>>>4;
				if(w>curPixY)
				{	}
				else
				{
					curY++;
					curPixC=0;
					curPixY=0;
					if(h>curY)
					{	}
					else
					{
						break outer;
					}
				}
				
				{
					cb[curY][curPixC] =	 ((frameData[i+2]&0xF)<<6)    | 
										 ((frameData[i+3]&0xFC)>>>2);
					// Word 3 begins with Y4; Cr2 is its middle component and Y5 its last.
					i+=4;
					y[curY][curPixY++] = (frameData[i]&0xFF)<<2 |
										 (frameData[i+1]&0xC0)>>>6;
				}
	

				{
					cr[curY][curPixC++] = ((frameData[i+1]&0x3F)<<4 | 
										 (frameData[i+2]&0xF0)>>>4);
				}
				
				if(w>curPixY)
				{	}
				else
				{
					curY++;
					curPixC=0;
					curPixY=0;
					if(h>curY)
					{	}
					else
					{
						break outer;
					}
				}
				y[curY][curPixY++] =(frameData[i+2]&0xF)<<6 | 
									 (frameData[i+3]&0xFC)>>>2;
				// i now points at the first word of the next six-pixel group.
				i+=4;										
				if(w>curPixY)
				{	}
				else
				{
					curY++;
					curPixC=0;
					curPixY=0;
					if(h>curY)
					{	}
					else
					{
						break outer;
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
		// The name comes from whichever of create or open last set the template, formatted with
		// getStartIndex()+index as in readFrame.
		String outputFile = String.format(filenameTemplate.getTemplate(), (filenameTemplate.getStartIndex()+index));
					
		File output = new File(outputFile);
		
		outputStream = new FileOutputStream(output);
		outputStreamChannel = outputStream.getChannel();
		outputStream.flush();
		outputStream.close(); 
		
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
