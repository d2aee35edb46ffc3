/*
 * Reads and writes 4:2:2 YCbCr frames, one frame per file, each 10-bit component kept in a 16-bit
 * word with its high byte first. open sizes the frame from the given file and sets the
 * FilenameTemplate that readFrame formats with each index; create sets the template that
 * writeFrame uses. Samples run Cb, Y, Cr, Y for each pixel pair, and rows follow one another with
 * no padding. writeFrame packs a FrameBuffer in the same layout so readFrame recovers each value,
 * and close releases any output stream still set.
 */
package com.obvozo.frameData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

public class FileTypeYUV16 extends FileType
{	
	private byte[] frameData = null;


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
		
		//4:2:2 with two bytes per component is four bytes per pixel
		fileSize >>= 2;
		
		// Example: 8,294,400 bytes give 2,073,600 pixels and 2,073,600/1920 = 1080, so 1920x1080;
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
		
		frameInfo = new FrameInfo(w,h, 10, 3, FrameInfo.eSampling.kSampling422, FrameInfo.eColorModel.kColorModelYCbCr, null); 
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
			int curPixY=0;
			int curY=0;
			
			//Each 10-bit component is the first byte followed by the top two bits of the second.
			
			for(int i=0;h>curY;curY++)
			{
				for(curPixY=0;w>curPixY;)
				{
					
				{
					// Example: bytes 0x80,0x40 give 0x200|1 = 0x201; the low six bits of the
					// second byte are dropped. Cb takes column curPixY>>1 while curPixY is still
					// even.
					cb[curY][curPixY>>1] =	((frameData[i]&0xFF)<<2) | 
											((frameData[i+1]&0xC0)>>>6);
				}
					y[curY][curPixY++] =((frameData[i+2]&0xFF)<<2)| 
									   ((frameData[i+3]&0xC0)>>>6);

					// curPixY is odd here, and odd>>1 is the column Cb just used, so both chroma
					// of the pair share it.
					cr[curY][curPixY>>1] =(((frameData[i+4]&0xFF)<<2)| 
										 ((frameData[i+5]&0xC0)>>>6));
					i+=6;
					
				{
					// For an odd width the last pixel gets no second Y, and the row ends after six
					// bytes.
					if(w>curPixY)
					{
						y[curY][curPixY++] =((frameData[i]&0xFF)<<2)|
										  ((frameData[i+1]&0xC0)>>>6);
						i=i+2;
					}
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
		// throws, naming each failed check.
		if(0 < yData.length && 0 < cbData.length && 0 < crData.length && (null != frameInfo))
		{
			int width=frameInfo.getWidth();
			int height=frameInfo.getHeight();
			
			// Eight bytes per pixel pair, e.g. 1920x1080 gives 8,294,400 bytes, the size open
			// reads back as 1920x1080.
			byte[] bytes = new byte[4*width*height];
			int i = 0;
			for(int curPixY=0,curY=0;height>curY;curY++)
			{
				for(curPixY=0;width>curPixY;)
				{
				{	//Cb
					// Big-endian words, as the read takes them; Cb and Cr take the chroma index
					// of the even pixel.
					bytes[i++] =(byte)( cbData[curY][curPixY>>1]>>>2&0xff);
					// Example: 0x201 goes out as 0x80 then 0x40, which readFrame turns back into
					// 0x201.
					bytes[i++] =(byte)( cbData[curY][curPixY>>1]<<6&0xff);
				}	//Y
					bytes[i++] =(byte)( yData[curY][curPixY]>>>2&0xff);
					bytes[i++] =(byte)( yData[curY][curPixY]<<6&0xff);
					
				{	//Cr
					bytes[i++] =(byte)( crData[curY][curPixY>>1]>>>2&0xff);
					bytes[i++] =(byte)( crData[curY][curPixY>>1]<<6&0xff);
				}		//next Y
				// curPixY rises once here and again after the second Y, so each pass covers two
				// pixels and the chroma column stays curPixY>>1.
				curPixY++;	if(width>curPixY)
					{
					bytes[i++] =(byte)( yData[curY][curPixY]>>>2&0xff);
					bytes[i++] =(byte)( yData[curY][curPixY]<<6&0xff);
					curPixY++;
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
