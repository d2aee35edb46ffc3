/*
 * Reads and writes frame sequences as ordinary image files through ImageIO, one file per frame,
 * each named by formatting the FilenameTemplate pattern with the frame number plus the template's
 * start index. open decodes the named file only to fix frameInfo as 8-bit, 3-component, 4:4:4 RGB
 * at that file's size, raising short 1920- or 1280-wide images to 1080 or 720 rows. readFrame
 * redraws each decoded file as 3-byte BGR at that size and splits the bytes into the R, G and B
 * planes of a new FrameBuffer. writeFrame first resamples the buffer to 4:4:4:4 and converts it to
 * RGB, then scales every component to 0..255 and writes with the writer named by the file
 * extension.
 */
package com.obvozo.frameData;

import com.obvozo.image.ColorspaceConvert;
import com.obvozo.image.ColorspaceConvertFactory;
import com.obvozo.image.Resample;
import com.obvozo.image.ResampleFactory;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

import javax.imageio.ImageIO;

public class FileTypeNative extends FileType
{
	@Override
	public void open(String fileName) throws IOException
	{
		File   file  = new File(fileName);
		
		// Changes the file's attribute on disk to read-only as a side effect of opening it.
		file.setReadOnly();
		filenameTemplate = new FilenameTemplate(fileName);
		// ImageIO.read returns null when no installed reader accepts the file, and the following
		// getWidth would then throw NullPointerException.
		BufferedImage bufImg = ImageIO.read(file);
		int width = bufImg.getWidth();
		int height = bufImg.getHeight();
		
		// Pads letterboxed HD frames to full height, e.g. a 1920x800 file gives a 1920x1080
		// frameInfo, and readFrame then places the 800 rows 140 rows down.
		if(1920 == width && 1080 > height)
		{
			height = 1080;
		}		
		else if(1280 == width && 720 > height)
		{
			height = 720;
		}
		
		// TODO: need to factor in file channels and bit depth
		frameInfo = new FrameInfo(width, height, 8, 3, FrameInfo.eSampling.kSampling444, FrameInfo.eColorModel.kColorModelRGB, null);  	
	}

	/**
	 * Frame numbers are 0-based, and a number at or beyond frameCount() throws
	 * InvalidParameterException instead of returning null.
	 */
	@Override
	public FrameBuffer readFrame(int dstFrame) throws IOException
	{
		FrameBuffer dstFrameBuffer = null;

		// 0-indexed frame numbers
		if(frameCount() > dstFrame)
		{
			// For example, a template of "shot_%04d.png" with start index 100 and dstFrame 5 would
			// name "shot_0105.png".
			String srcFileName = String.format(filenameTemplate.getTemplate(), dstFrame + filenameTemplate.getStartIndex());

			// TODO: check file existence
			File   srcFile  = new File(srcFileName);
			srcFile.setReadOnly();
			// Size comes from frameInfo set by open, not from this file, so every frame is laid
			// out at the first file's dimensions.
			int frameWidth = frameInfo.getWidth();
			int frameHeight = frameInfo.getHeight();			
			BufferedImage bufImg = ImageIO.read(srcFile);
			// check for and convert to BGR
			if(BufferedImage.TYPE_3BYTE_BGR != bufImg.getType())
			{
				// Any decoded type other than 3-byte BGR is drawn at the top-left of a frame-sized
				// BGR image, so the unpacking loop can assume three bytes per pixel in B, G, R
				// order.
				BufferedImage bgrBufImg = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_3BYTE_BGR);
				
				Graphics2D g = bgrBufImg.createGraphics();
				g.drawImage(bufImg, null, 0, 0);
				bufImg = bgrBufImg;
			}
			// check for image size mismatch, center vertically if necessary
			else if(bufImg.getHeight() < frameHeight)
			{
				BufferedImage bgrBufImg = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_3BYTE_BGR);
				
				Graphics2D g = bgrBufImg.createGraphics();				
				g.drawImage(bufImg, null, 0, ((frameHeight - bufImg.getHeight()) >> 1));
				bufImg = bgrBufImg;
			}
			
			// Bytes of a TYPE_3BYTE_BGR raster run row after row, three per pixel, which the
			// offsets below rely on.
			byte[] buf = ((DataBufferByte) bufImg.getRaster().getDataBuffer()).getData();			

			dstFrameBuffer = FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
			int[][] R = dstFrameBuffer.R();
			int[][] G = dstFrameBuffer.G();
			int[][] B = dstFrameBuffer.B();
			
			int srcFrameByteOffset = 0;
			// done for each scanline
			for(int y=0; frameHeight>y; y++)
			{
				int rowByteOffset = srcFrameByteOffset;
				// each position in a scanline
				for(int x=0; frameWidth>x; x++)
				{
					// NOTE: RGB ends up BGR from ImageIO
					B[y][x] = ((int) buf[rowByteOffset++] & 0xFF);
					G[y][x] = ((int) buf[rowByteOffset++] & 0xFF);
					R[y][x] = ((int) buf[rowByteOffset++] & 0xFF);
				}
				// Row stride in bytes is width times 8 bits times 3 components divided by 8, e.g.
				// 1920 * 24 >>> 3 = 5760.
				srcFrameByteOffset += (frameWidth * 8 * 3) >>> 3;

			}
		}
		else
		{
			throw new InvalidParameterException("Frame " + dstFrame + " exceeds frame count " + frameCount());
		}
		
		return dstFrameBuffer;
	}

	/**
	 * Nothing stays open between calls, since each frame's file is opened and finished within
	 * readFrame or writeFrame.
	 */
	@Override
	public void close() throws IOException
	{

	}

	/**
	 * Only records the naming template; no file is written until writeFrame.
	 */
	@Override
	public void create(String fileName) throws IOException
	{
		filenameTemplate = new FilenameTemplate(fileName);
	}

	@Override
	public void writeFrame(FrameBuffer srcFrameBuffer, int dstFrame) throws IOException
	{
		String fileName = String.format(filenameTemplate.getTemplate(), dstFrame + filenameTemplate.getStartIndex());
		File   file  = new File(fileName);
		
		String fileExt = "";		
		int extIndex = fileName.lastIndexOf('.');
		if(-1 < extIndex)
		{
			fileExt = fileName.substring(extIndex+1).toLowerCase();
		}
		
		BufferedImage image = null;
		// Four bytes per pixel in A, B, G, R order unless the format below takes three bytes
		// without alpha.
		int imageType = BufferedImage.TYPE_4BYTE_ABGR;
		// BMP and JPEG writers take no alpha
		if(fileExt.contentEquals("bmp") || fileExt.contentEquals("jpg"))
		{
			imageType = BufferedImage.TYPE_3BYTE_BGR;
		}
		
		FrameInfo dstfrInfo = srcFrameBuffer.getFrameInfo();
		if(null != dstfrInfo)
		{
			// The buffer is resampled to 4:4:4:4 first and only then converted to the RGB colour
			// model, so the component planes are read after both steps.
			Resample resampler = ResampleFactory.makeResampler(dstfrInfo.getSampling(), FrameInfo.eSampling.kSampling4444);
			ColorspaceConvert colorConv = ColorspaceConvertFactory.makeConverter(dstfrInfo.getColorModel(), FrameInfo.eColorModel.kColorModelRGB);			
			srcFrameBuffer = resampler.execute(srcFrameBuffer);
			srcFrameBuffer = colorConv.execute(srcFrameBuffer);
			// Width and height come from the frameInfo taken before the conversion steps.
			int width = dstfrInfo.getWidth();
			int height =  dstfrInfo.getHeight();
			int[][] srcR = srcFrameBuffer.R();
			int[][] srcG = srcFrameBuffer.G();
			int[][] srcB = srcFrameBuffer.B();
			int[][] srcA = srcFrameBuffer.A();				

			// An empty R, G or B plane aborts with a message naming each empty plane.
			if(0 < srcR.length && 0 < srcG.length && 0 < srcB.length)
			{
				// Holds R, G, B and A of one pixel scaled into 0.0..1.0.
				double[] rgb = new double[4]; 

					
				// check dst fileExt & dst bit depth for range
				//TODO: clamp?
				int dstMinR = 0; 
				// Output range for the 8-bit bytes of the destination image.
				int dstMaxR = 255;

				// check srcframebuffer bit depth for range
				//TODO: clamp?
				int srcMinR = 0; 
				// The top source value is 2^bits - 1; e.g. 10 bits gives 1023, so a sample of 512
				// scales to about 0.5005.
				int srcMaxR = (1<<dstfrInfo.getBitsPerComponent()) - 1;
				//TODO: clamp?			
				int srcMinG = 0; 
				int srcMaxG = (1<<dstfrInfo.getBitsPerComponent()) - 1;
				//TODO: clamp?
				int srcMinB = 0; 
				int srcMaxB = (1<<dstfrInfo.getBitsPerComponent()) - 1;
				
				image = new BufferedImage(width, height, imageType);
				byte[] dstData = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
				// One running byte index covers the whole image, since its rows have no padding
				// between them.
				int index = 0;
				for(int row = 0; height>row; row++)
				{
					for(int col = 0; width>col; col++)
					{
						//TODO: handle frame buffer bit depth and fileExt default bit depth
						rgb[0] = ((double) (srcR[row][col] - srcMinR))/(srcMaxR - srcMinR);
						rgb[1] = ((double) (srcG[row][col] - srcMinG))/(srcMaxG - srcMinG);
						rgb[2] = ((double) (srcB[row][col] - srcMinB))/(srcMaxB - srcMinB);
						// Without an alpha plane every pixel is written fully opaque.
						if(null != srcA)
						{
							rgb[3] = ((double) (srcA[row][col] - srcMinG))/(srcMaxG - srcMinG);
						}
						else
						{
							rgb[3] = 1.0;
						}

						//TODO: delegate clamping to alpha
						//Normalize issues with the image types (limit pixels if need be)
						rgb[0] = Math.max(Math.min(rgb[0], 1.0), 0.0);
						rgb[1] = Math.max(Math.min(rgb[1], 1.0), 0.0);
						rgb[2] = Math.max(Math.min(rgb[2], 1.0), 0.0);
						rgb[3] = Math.max(Math.min(rgb[3], 1.0), 0.0);
								
						//TODO: handle images with multiple bit depths
						//TODO: need to specify band to TYPE mapping for ABGR/RGBA etc
						if(BufferedImage.TYPE_4BYTE_ABGR == imageType)
						{
							// The cast truncates, e.g. 0.5 * 255 = 127.5 stores 127, and 1.0 gives
							// 255, stored as the signed byte -1 (0xFF).
							dstData[index++] = (byte) (dstMinR + (rgb[3] * (dstMaxR - dstMinR))); //A
						}
						dstData[index++] = (byte) (dstMinR + (rgb[2] * (dstMaxR - dstMinR))); //B
						dstData[index++] = (byte) (dstMinR + (rgb[1] * (dstMaxR - dstMinR))); //G
						dstData[index++] = (byte) (dstMinR + (rgb[0] * (dstMaxR - dstMinR))); //R						
					}
				}

				if(null != image)
				{
					// ImageIO.write returns false when no writer matches the format name for this
					// image type.
					if(false == ImageIO.write(image, fileExt, file))
					{
						throw new IOException("no " + fileExt + " writer for the image of " + fileName);
					}
				}
			}
			else
			{
				String errorStr = "";
				
				if(0 == srcR.length)
				{
					errorStr += " ZERO R";
				}
				if(0 == srcG.length)
				{
					errorStr += " ZERO G";
				}				
				if(0 == srcB.length)
				{
					errorStr += " ZERO B";
				}				
				
				throw new InvalidParameterException("Invalid FrameBuffer" + errorStr);
			}
		}
		else
		{
			// A buffer without frame info cannot be resampled or sized, so it is rejected.
			throw new InvalidParameterException("Invalid FrameBuffer null frameInfo");
		}
		return;
	}

}
