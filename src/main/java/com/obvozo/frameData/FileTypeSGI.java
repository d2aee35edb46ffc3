/*
 * Reads SGI images stored verbatim as separate channel planes, one file per frame named through
 * the FilenameTemplate. open parses the 512-byte big-endian header of the named file into the
 * fields and builds frameInfo only for three-dimensional verbatim images without a colormap
 * holding 3 or 4 channels, throwing otherwise. readFrame checks the frame number, then readData
 * opens that frame's file, skips the header, reads whole R, G, B and optional alpha planes in that
 * order and copies their rows bottom-up into a new FrameBuffer. bpc and zsize from the header
 * decide sample width and whether alpha is read for every later frame.
 */
package com.obvozo.frameData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

public class FileTypeSGI extends FileType
{
	/**
	 * Header fields filled by open; bpc and zsize also drive readData, and all are printed by
	 * toString.
	 */
	private short magic;
	private byte  storage;
	private byte  bpc;
	private short dimension;
	private short xsize;
	private short ysize;
	private short zsize;
	private long pixmin;
	private long pixmax;
	private String imagename = null;
	private long colormap;

	/**
	 * Pixel planes start right after this fixed-size header.
	 */
	static private final int   SGI_HEADER_SIZE             = 512;                     // SGI Header size
	static private final short SGI_MAGIC                   = (short) 0x01DA;          // SGI File Format Header            

	static private final char  SGI_STORAGE_VERBATIM        = (char) 0x00;             // 8-bit Verbatim run-length

	static private final char  SGI_COLORMAP_NORMAL         = (char) 0x00;             // Normal.
	
	@Override
	public void open(String fileName) throws IOException
	{
		// Only the header bytes are read here; the stream is closed again before parsing.
		byte[] buf = new byte[SGI_HEADER_SIZE];
		inputStream = new FileInputStream(fileName);
		inputStreamChannel = inputStream.getChannel();
		filenameTemplate = new FilenameTemplate(fileName);
		inputStream.read(buf);
		inputStream.close();

		ByteBuffer byteBuffer = ByteBuffer.wrap(buf);

		// header not byteswapped
		magic      = byteBuffer.getShort( 0);
		storage    = byteBuffer.get(      2);
		bpc        = byteBuffer.get(      3);
		dimension  = byteBuffer.getShort( 4);
		xsize      = byteBuffer.getShort( 6);
		ysize      = byteBuffer.getShort( 8);
		zsize      = byteBuffer.getShort(10);
		// Absolute gets leave the buffer position unchanged; these 32-bit values are sign-extended
		// into long fields.
		pixmin     = byteBuffer.       getInt(12);
		pixmax     = byteBuffer.       getInt(16);
		// The 80-byte name field is decoded with the platform default charset, trailing zero bytes
		// included.
		imagename = new String(buf, 24, 80);
		colormap   = byteBuffer.       getInt(104);

        // Requires uncompressed storage, no colormap and three dimensions; anything else leaves
        // frameInfo null and throws below.
        if (((magic == SGI_MAGIC) && 
            (storage == SGI_STORAGE_VERBATIM) &&
            (colormap == 0)  &&
            (dimension == 3)) )
        {
            // bpc of 1 means 8-bit samples, and any other value is treated as 16-bit.
            if (zsize == 3)
            {
				// each pixel in a channel is stored in bpc bytes (1 or 2);
   				frameInfo = new FrameInfo((int) xsize, (int) ysize, (1 == bpc)?8:16, (int) zsize, FrameInfo.eSampling.kSampling444, FrameInfo.eColorModel.kColorModelRGB, null);
            }
            else if (zsize == 4)
            {
            	// each pixel in a channel is stored in bpc bytes (1 or 2);
   				frameInfo = new FrameInfo((int) xsize, (int) ysize, (1 == bpc)?8:16, (int) zsize, FrameInfo.eSampling.kSampling4444, FrameInfo.eColorModel.kColorModelRGB, null);            	
            }	
        }
        // only verbatim 3 and 4 channel images are read
        if (null == frameInfo)
        	throw new IOException("unsupported SGI file " + fileName);
	}

	/**
	 * Numbers at or beyond frameCount() throw InvalidParameterException before any file is opened.
	 */
	@Override
	public FrameBuffer readFrame(int dstFrame) throws IOException
	{
		FrameBuffer dstFrameBuffer = null;	
			
		// 0-indexed frame numbers
		if(frameCount() > dstFrame)
		{
			dstFrameBuffer = readData(dstFrame);

		}
		else
		{
			throw new InvalidParameterException("Frame " + dstFrame + " exceeds frame count " + frameCount());
		}

		return dstFrameBuffer;
	}

	private FrameBuffer readData(int dstFrame) throws IOException
	{
		// frameinfo
		int width  = frameInfo.getWidth();
		int height = frameInfo.getHeight();
		// Bytes in one channel plane, e.g. 640x480 at bpc 2 is 614400 bytes.
		int srcFrameSize = width * height * bpc;

		byte redData[] = new byte[srcFrameSize];
		byte grnData[] = new byte[srcFrameSize];
		byte bluData[] = new byte[srcFrameSize];
		// An alpha plane is only allocated and read for 4-channel images.
		byte alpData[] = (4==zsize)?new byte[srcFrameSize]:null;
        
		FrameBuffer dftemp = FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
		int[][] R = dftemp.R();
		int[][] G = dftemp.G();
		int[][] B = dftemp.B();
		int[][] A = dftemp.A();
		
		String srcFileName = String.format(filenameTemplate.getTemplate(), dstFrame + filenameTemplate.getStartIndex());

		// Each frame file gets its own stream; moving the channel to 512 also moves the stream, so
		// the plane reads start right after the header.
		inputStream = new FileInputStream(srcFileName);
		inputStreamChannel = inputStream.getChannel();
		inputStreamChannel.position(SGI_HEADER_SIZE);
		
		// R
		inputStream.read(redData);
		// G
		inputStream.read(grnData);
		// B
		inputStream.read(bluData);
		
		// The alpha plane follows the blue plane in the file.
		if(4 == zsize)
		{
			// alpha
			inputStream.read(alpData);
		}		
		inputStream.close();

		// Starts at the last stored row because SGI keeps the bottom scanline first, e.g. width
		// 640 at bpc 1 and height 480 gives 640 * 479 = 306560.
		int srcFrameByteOffset = width * bpc;
		srcFrameByteOffset *= (height-1);// start at the last line in a pixel plane

		for(int y=0; frameInfo.getHeight()>y; y++)
		{
			int rowByteOffset = srcFrameByteOffset;
			// each pixel in a channel is stored in bpc bytes (1 or 2)
			for(int x=0; frameInfo.getWidth()>x; x++)
			{
				if(2 == bpc)
				{
					// 16-bit samples are big-endian, high byte first; bytes 0x12 then 0x34 give
					// 0x1234 = 4660.
					R[y][x] = ((redData[rowByteOffset]   & 0xFF) <<  8) | 
					          ((redData[rowByteOffset+1] & 0xFF) <<  0);
					G[y][x] = ((grnData[rowByteOffset]   & 0xFF) <<  8) | 
	                          ((grnData[rowByteOffset+1] & 0xFF) <<  0);
					B[y][x] = ((bluData[rowByteOffset]   & 0xFF) <<  8) | 
							  ((bluData[rowByteOffset+1] & 0xFF) <<  0);					
					if(4 == zsize)
					{
						A[y][x] = ((alpData[rowByteOffset]   & 0xFF) <<  8) | 
						          ((alpData[rowByteOffset+1] & 0xFF) <<  0);					
					}
				}
				else
				{
					// Masking turns the signed byte into 0..255.
					R[y][x] = ((int) redData[rowByteOffset] & 255);
					G[y][x] = ((int) grnData[rowByteOffset] & 255);
					B[y][x] = ((int) bluData[rowByteOffset] & 255); 
					if(4 == zsize)
					{
						A[y][x] = ((int) alpData[rowByteOffset] & 255);
					}					
				}
				// Advances one sample, 1 or 2 bytes, within the current row.
				rowByteOffset+=bpc;
			}
			// Steps back one stored row, so frame row y reads stored row height-1-y.
			srcFrameByteOffset-=frameInfo.getWidth() * bpc;
		}

		return dftemp;
	}	
	/**
	 * Only records the naming template for later writes.
	 */
	@Override
	public void create(String fileName) throws IOException
	{
		filenameTemplate = new FilenameTemplate(fileName);
	}

	@Override
	public void writeFrame(FrameBuffer srcFrameBuffer, int dstFrame) throws IOException
	{
		String srcFileName = String.format(filenameTemplate.getTemplate(), dstFrame + filenameTemplate.getStartIndex());
		File   srcFile  = new File(srcFileName);

        outputStream = new FileOutputStream(srcFile);
        outputStreamChannel = outputStream.getChannel();
 
		//TODO: use channel to position and write fields here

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

	/**
	 * Builds a one-line dump of the header fields parsed by open.
	 */
	public String toString()
	{
		String ret = "FrameSourceSGI[";
		
		ret += "magic=" 	+ magic;
		ret += ",storage=" 	+ storage;
		ret += ",bpc=" 		+ bpc;
		ret += ",dimension=" 	+ dimension;
		ret += ",xsize=" 	+ xsize;
		ret += ",ysize=" 	+ ysize;
		ret += ",zsize=" 	+ zsize;
		ret += ",pixmin=" 	+ pixmin;
		ret += ",pixmax=" 	+ pixmax;
		ret += ",imagename=" 	+ new String(imagename);
		ret += ",colormap=" 	+ colormap;

		ret += "]";

		return ret;
	}
}
