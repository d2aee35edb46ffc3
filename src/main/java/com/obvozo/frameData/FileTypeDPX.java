/*
 * Reads DPX image sequences. open parses the first file's headers and sets frameInfo. readFrame
 * later reopens the numbered file for each frame, seeks to the image data and converts its RGB
 * samples into limited-range Y, Cb and Cr planes. The byte order comes from the magic word and is
 * kept in byteOrder, which open uses for every header and the 10- and 16-bit unpackers use for
 * samples. Optional headers are parsed only when the generic and industry section sizes are large
 * enough to hold them. open must run before readFrame, and create before writeFrame, because each
 * sets the filename template that names a frame's file.
 */
package com.obvozo.frameData;

import com.obvozo.image.ColorSpaceYCbCr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class FileTypeDPX extends FileType
{
	/**
	 * Holds the 768-byte leading header, which open fills from fixed byte offsets. Each string
	 * keeps its full fixed width, including any trailing padding bytes.
	 */
	private class FileHeader
	{
		int magic;
		int imageOffset;
		String version;
		int fileSize;
		int dittoKey;
		int genericSize;
		int industrySize;
		int userSize;
		String fileName;
		String timeDate;
		String creator;
		String project;
		String copyright;
		int encryptKey;
	}
	
	/**
	 * Holds the image section that follows the file header. open always fills imageElementList
	 * with eight entries, whatever numberElements says.
	 */
	private class ImageHeader
	{
		/**
		 * One 72-byte element record. readFrame uses the descriptor, bitSize and packing of the
		 * first entry to choose an unpacker.
		 */
		class ImageElement
		{
			int dataSign;
			int lowData;
			float lowQuantity;
			int highData;
			float highQuantity;
			byte descriptor;
			byte transfer;
			byte colorimetric;
			byte bitSize;
			short packing;
			short encoding;
			int dataOffset;
			int endOfLinePadding;
			int endOfImagePadding;
			String description;
		}
		short orientation;
		short numberElements;
		int pixelsPerLine;
		int linesPerElement;
		List<ImageElement> imageElementList = new ArrayList<ImageElement>();
	}
	
	/**
	 * Parsed only when genericSize reaches 0x680. border holds four shorts and aspectRatio holds
	 * two ints, read in that order.
	 */
	private class OrientationHeader
	{
		int xOffset;
		int yOffset;
		float xCenter;
		float yCenter;
		int xOriginalSize;
		int yOriginalSize;
		String fileName;
		String timeDate;
		String inputName;
		String inputSN;
		short[] border;
		int[] aspectRatio;
	}
	
	/**
	 * Parsed when industrySize is at least 256. Its strings are fixed-width slices of the block,
	 * for example two bytes for filmMfgId and 100 for slateInfo.
	 */
	private class FilmInformationHeader
	{
		String filmMfgId;
		String filmType;
		String offset;
		String prefix;
		String count;
		String format;
		int framePosition;
		int sequenceLen;
		int heldCount;
		float frameRate;
		float shutterAngle;
		String frameId;
		String slateInfo;
	}
	
	/**
	 * Parsed only inside the film-header branch, when industrySize reaches 0x180. open does not
	 * fill reserved.
	 */
	private class TelevisionInformationHeader
	{
		int timeCode;
		int userBits;
		byte interlace;
		byte fieldNumber;
		byte videoSignal;
		byte padding;
		float horzSampleRate;
		float vertSampleRate;
		float frameRate;
		float timeOffset;
		float gamma;
		float blackLevel;
		float blackGain;
		float breakpoint;
		float whiteLevel;
		float integrationTimes;
		byte[] reserved;
	}
	
	/**
	 * Byte length of each section. The file header plus the image header is 768 + 640 = 1408 =
	 * 0x580. Adding the orientation header gives 1664 = 0x680. These are the genericSize
	 * thresholds that open tests.
	 */
	private static final int DPX_FILE_HEADER_SIZE = 768;
	private static final int DPX_IMAGE_HEADER_SIZE = 640;
	private static final int DPX_ORIENTATION_HEADER_SIZE = 256;
	private static final int DPX_FILM_INFORMATION_HEADER_SIZE = 256;
	private static final int DPX_TELEVISION_HEADER_SIZE = 128;
	
	/**
	 * Each stays null until open parses the matching section. readFrame checks imageHeader for
	 * null before it reads any element.
	 */
	private FileHeader fileHeader = null;
	private ImageHeader imageHeader = null;
	private OrientationHeader orientationHeader = null;
	private FilmInformationHeader filmInformationHeader = null;
	private TelevisionInformationHeader televisionInformationHeader = null;
	
	/**
	 * DPX_MAGIC_LE is DPX_MAGIC_BE with its four bytes reversed. When the first word is read
	 * big-endian, a file written in either byte order matches exactly one of them.
	 */
	private static final int DPX_MAGIC_BE = 0x53445058;
	private static final int DPX_MAGIC_LE = 0x58504453;
	/**
	 * Set by open from the magic word, and read by the 10- and 16-bit unpackers to pick a sample
	 * layout. It stays null when neither magic matches.
	 */
	private ByteOrder byteOrder = null;
	
	public void open(String filename) throws IOException
	{
		byte[] fileHeaderData = new byte[DPX_FILE_HEADER_SIZE];
		inputStream = new FileInputStream(filename);
		inputStreamChannel = inputStream.getChannel();
		filenameTemplate = new FilenameTemplate(filename);
		// The stream only moves forward. Each later section is read where the previous read
		// stopped: file header, then image, orientation, film and television.
		inputStream.read(fileHeaderData);
		ByteBuffer buffer = ByteBuffer.wrap(fileHeaderData);
		// A new ByteBuffer is big-endian, so the magic is read before any order is chosen. If the
		// first word matches neither constant, byteOrder stays null and nothing else is parsed.
		int magic = buffer.getInt(0);
		if (DPX_MAGIC_BE == magic)
			byteOrder = ByteOrder.BIG_ENDIAN;
		else if (DPX_MAGIC_LE == magic)
			byteOrder = ByteOrder.LITTLE_ENDIAN;
		if (null != byteOrder)
		{
			// From here on, every multi-byte field is read in the detected order.
			buffer.order(byteOrder);
			
			fileHeader = new FileHeader();
			fileHeader.magic = magic;
			fileHeader.imageOffset = buffer.getInt(0x4);
			// new String decodes all eight bytes with the platform charset, so any trailing NUL
			// padding stays in the value.
			fileHeader.version = new String(fileHeaderData, 0x8, 8);
			fileHeader.fileSize = buffer.getInt(0x10);
			fileHeader.dittoKey = buffer.getInt(0x14);
			fileHeader.genericSize = buffer.getInt(0x18);
			fileHeader.industrySize = buffer.getInt(0x1c);
			fileHeader.userSize = buffer.getInt(0x20);
			fileHeader.fileName = new String(fileHeaderData, 0x24, 100);
			fileHeader.timeDate = new String(fileHeaderData, 0x88, 24);
			fileHeader.creator = new String(fileHeaderData, 0xa0, 100);
			fileHeader.project = new String(fileHeaderData, 0x104, 200);
			fileHeader.copyright = new String(fileHeaderData, 0x1cc, 200);
			fileHeader.encryptKey = buffer.getInt(0x294);
			
			// end of file header: 0x300 (768)
			
			if (0x580 <= fileHeader.genericSize)
			{
				// Reached only when genericSize covers the file header and the full 640-byte image
				// header.
				byte[] imageHeaderData = new byte[DPX_IMAGE_HEADER_SIZE];
				inputStream.read(imageHeaderData);
				buffer = ByteBuffer.wrap(imageHeaderData);
				buffer.order(byteOrder);
				
				imageHeader = new ImageHeader();
				imageHeader.orientation = buffer.getShort(0);
				imageHeader.numberElements = buffer.getShort(2);
				imageHeader.pixelsPerLine = buffer.getInt(4);
				imageHeader.linesPerElement = buffer.getInt(8);

				int offset = 12;
				// Always reads eight element records. 12 + 8 * 72 = 588 bytes, which fits inside
				// the 640-byte block.
				for (int element = 0; 8 > element; ++element)
				{
					ImageHeader.ImageElement imageElement = imageHeader.new ImageElement();
					imageElement.dataSign = buffer.getInt(offset+0);
					imageElement.lowData = buffer.getInt(offset+4);
					imageElement.lowQuantity = buffer.getFloat(offset+8);
					imageElement.highData = buffer.getInt(offset+12);
					imageElement.highQuantity = buffer.getFloat(offset+16);
					imageElement.descriptor = buffer.get(offset+20);
					imageElement.transfer = buffer.get(offset+21);
					imageElement.colorimetric = buffer.get(offset+22);
					imageElement.bitSize = buffer.get(offset+23);
					imageElement.packing = buffer.getShort(offset+24);
					imageElement.encoding = buffer.getShort(offset+26);
					imageElement.dataOffset = buffer.getInt(offset+28);
					imageElement.endOfLinePadding = buffer.getInt(offset+32);
					imageElement.endOfImagePadding = buffer.getInt(offset+36);
					// The description is the last 32 bytes of each 72-byte record, starting at
					// offset 40 (40 + 32 = 72).
					imageElement.description = new String(imageHeaderData, offset+40, 32);
					imageHeader.imageElementList.add(imageElement);
					offset += 72;
				}
				
				if (0x680 <= fileHeader.genericSize)
				{
					// Reached when genericSize also covers the 256-byte orientation header (0x580
					// + 0x100 = 0x680).
					byte[] orientationHeaderData = new byte[DPX_ORIENTATION_HEADER_SIZE];
					inputStream.read(orientationHeaderData);
					buffer = ByteBuffer.wrap(orientationHeaderData);
					buffer.order(byteOrder);
				
					orientationHeader = new OrientationHeader();
					orientationHeader.xOffset = buffer.getInt(0);
					orientationHeader.yOffset = buffer.getInt(4);
					orientationHeader.xCenter = buffer.getFloat(8);
					orientationHeader.yCenter = buffer.getFloat(12);
					orientationHeader.xOriginalSize = buffer.getInt(16);
					orientationHeader.yOriginalSize = buffer.getInt(20);
					orientationHeader.fileName = new String(orientationHeaderData, 24, 100);
					orientationHeader.timeDate = new String(orientationHeaderData, 124, 24);
					orientationHeader.inputName = new String(orientationHeaderData, 148, 32);
					orientationHeader.inputSN = new String(orientationHeaderData, 180, 32);
					orientationHeader.border = new short[4];
					orientationHeader.border[0] = buffer.getShort(212);
					orientationHeader.border[1] = buffer.getShort(214);
					orientationHeader.border[2] = buffer.getShort(216);
					orientationHeader.border[3] = buffer.getShort(218);
					orientationHeader.aspectRatio = new int[2];
					orientationHeader.aspectRatio[0] = buffer.getInt(220);
					orientationHeader.aspectRatio[1] = buffer.getInt(224);
				}
			}
			
			if (0x100 <= fileHeader.industrySize)
			{
				// An industrySize of at least 256 holds the film header.
				byte[] filmInformationHeaderData = new byte[DPX_FILM_INFORMATION_HEADER_SIZE];
				inputStream.read(filmInformationHeaderData);
				buffer = ByteBuffer.wrap(filmInformationHeaderData);
				buffer.order(byteOrder);
				
				filmInformationHeader = new FilmInformationHeader();
				filmInformationHeader.filmMfgId = new String(filmInformationHeaderData, 0, 2);
				filmInformationHeader.filmType = new String(filmInformationHeaderData, 2, 2);
				filmInformationHeader.offset = new String(filmInformationHeaderData, 4, 2);
				filmInformationHeader.prefix = new String(filmInformationHeaderData, 6, 6);
				filmInformationHeader.count = new String(filmInformationHeaderData, 12, 4);
				filmInformationHeader.format = new String(filmInformationHeaderData, 16, 32);
				filmInformationHeader.framePosition = buffer.getInt(48);
				filmInformationHeader.sequenceLen = buffer.getInt(52);
				filmInformationHeader.heldCount = buffer.getInt(56);
				filmInformationHeader.frameRate = buffer.getFloat(60);
				filmInformationHeader.shutterAngle = buffer.getFloat(64);
				filmInformationHeader.frameId = new String(filmInformationHeaderData, 68, 32);
				filmInformationHeader.slateInfo = new String(filmInformationHeaderData, 100, 100);

				if (0x180 <= fileHeader.industrySize)
				{
					// 0x180 = 384 is the 256-byte film header plus the 128-byte television header.
					byte[] televisionInformationHeaderData = new byte[DPX_TELEVISION_HEADER_SIZE];
					inputStream.read(televisionInformationHeaderData);
					buffer = ByteBuffer.wrap(televisionInformationHeaderData);
					buffer.order(byteOrder);

					televisionInformationHeader = new TelevisionInformationHeader();
					televisionInformationHeader.timeCode = buffer.getInt(0);
					televisionInformationHeader.userBits = buffer.getInt(4);
					televisionInformationHeader.interlace = buffer.get(8);
					televisionInformationHeader.fieldNumber = buffer.get(9);
					televisionInformationHeader.videoSignal = buffer.get(10);
					televisionInformationHeader.padding = buffer.get(11);
					televisionInformationHeader.horzSampleRate = buffer.getFloat(12);
					televisionInformationHeader.vertSampleRate = buffer.getFloat(16);
					televisionInformationHeader.frameRate = buffer.getFloat(20);
					televisionInformationHeader.timeOffset = buffer.getFloat(24);
					televisionInformationHeader.gamma = buffer.getFloat(28);
					televisionInformationHeader.blackLevel = buffer.getFloat(32);
					televisionInformationHeader.blackGain = buffer.getFloat(36);
					televisionInformationHeader.breakpoint = buffer.getFloat(40);
					televisionInformationHeader.whiteLevel = buffer.getFloat(44);
					televisionInformationHeader.integrationTimes = buffer.getFloat(48);
				}
			}
			
			// A generic section too short for the image header leaves frameInfo unset too.
			if (null != imageHeader && 1 == imageHeader.numberElements)
			{
				// Only the first element decides frameInfo. Descriptors other than 50, 51 and 52
				// leave frameInfo as it was.
				ImageHeader.ImageElement imageElement = imageHeader.imageElementList.get(0);
				if (50 == imageElement.descriptor) // RGB
				{
					// Width comes from pixelsPerLine and height from linesPerElement. The 10 is
					// passed whatever bitSize the element declares.
					frameInfo = new FrameInfo(imageHeader.pixelsPerLine, imageHeader.linesPerElement, 10, 3, FrameInfo.eSampling.kSampling444, FrameInfo.eColorModel.kColorModelYCbCr, null);
				}
				else if (51 == imageElement.descriptor) // RGBA
				{
					frameInfo = new FrameInfo(imageHeader.pixelsPerLine, imageHeader.linesPerElement, 10, 4, FrameInfo.eSampling.kSampling4444, FrameInfo.eColorModel.kColorModelYCbCr, null);
				}
				else if (52 == imageElement.descriptor) // ABGR
				{
					frameInfo = new FrameInfo(imageHeader.pixelsPerLine, imageHeader.linesPerElement, 10, 4, FrameInfo.eSampling.kSampling4444, FrameInfo.eColorModel.kColorModelYCbCr, null);
				}
			}
		}
		inputStream.close();	// each frame is read from its own file
	}
	
	/**
	 * Picks an unpacker from the first image element. Three cases are handled, all with descriptor
	 * 50: 8-bit samples, 10-bit samples with packing 1, or 16-bit samples. Any other combination,
	 * including descriptors 51 and 52, leaves frameBuffer null and throws
	 * InvalidParameterException. A frame index at or beyond frameCount() also throws.
	 */
	public FrameBuffer readFrame(int frame) throws IOException
	{
		FrameBuffer frameBuffer = null;
		if (frameCount() > frame)
		{
			if (null != imageHeader && 1 == imageHeader.numberElements)
			{
				ImageHeader.ImageElement imageElement = imageHeader.imageElementList.get(0);
				if (50 == imageElement.descriptor) // RGB
				{
					if (8 == imageElement.bitSize) // 8 bits per sample
					{
						frameBuffer = unpack_BGR8(frame);
					}
					// This is a separate if, not an else-if. An 8-bit result still passes through
					// unchanged, because bitSize 8 fails both the 10 and the 16 test.
					if (10 == imageElement.bitSize) // 10 bits per sample
					{
						if (1 == imageElement.packing) // filled to 32 bit words; method A
						{
							frameBuffer = unpack_BGR10_Filled32BitWordsMethodA(frame);
						}
					}
					else if (16 == imageElement.bitSize) // 16 bits per sample
					{
						frameBuffer = unpack_BGR16(frame);
					}
				}
			}
			if (null != frameBuffer)
			{
				return frameBuffer;
			}
			else
			{
				throw new InvalidParameterException("unsupported image format");
			}
		}
		else
		{
			throw new InvalidParameterException("Frame " + frame +" exceeds frame count " + frameCount());
		}
	}
	
	/**
	 * Rejects non-positive sizes and any size whose buffer might not fit in an int. The product is
	 * computed in long and bounds rowBytes * height in every unpacker, including the 8-bit row
	 * padding. For 1920x1080 at 3 bytes it is 1923 * 3 * 1080 = 6,230,520, far below the limit.
	 * Each unpacker calls it before allocating any array.
	 */
	private static void checkImageSize(int width, int height, int bytesPerPixel) throws IOException
	{
		if (0 >= width || 0 >= height || ((long)width + 3) * bytesPerPixel * height > Integer.MAX_VALUE)
		{
			throw new IOException("invalid image dimensions " + width + "x" + height);
		}
	}
	
	/**
	 * Reads one 8-bit-per-sample frame from its own file. It converts each pixel to Y, Cb and Cr
	 * and stores the results in a new FrameBuffer's planes.
	 */
	private FrameBuffer unpack_BGR8(int frame) throws IOException
	{
		int width = frameInfo.getWidth();
		int height = frameInfo.getHeight();
		checkImageSize(width, height, 3);
		// Each row's bytes are padded to a multiple of four. A width of 10 gives 30 bytes, padded
		// to 32, and a width of 1920 gives 5760 bytes.
		int rowBytes = ((width*3)+3) & ~3; // for 32 bit alignment
		int size = rowBytes * height;
		byte[] imageData = new byte[size];
		FrameBuffer frameBuffer = FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
		int[][] Y = frameBuffer.Y();
		int[][] Cb = frameBuffer.Cb();
		int[][] Cr = frameBuffer.Cr();
		// String.format fills the template with the start index plus the frame number. With a
		// start index of 100, frame 5 reads the file numbered 105.
		String filename = String.format(filenameTemplate.getTemplate(), filenameTemplate.getStartIndex() + frame);
		inputStream = new FileInputStream(filename);
		inputStreamChannel = inputStream.getChannel();
		// The stream and its channel share one file position, so seeking the channel makes the
		// following stream read start at the image data.
		inputStreamChannel.position(fileHeader.imageOffset);
		inputStream.read(imageData);
		inputStream.close();
		
		ColorSpaceYCbCr colorSpace = ColorSpaceYCbCr.createColorSpaceYCbCr(width, height);
		double[] rgb = new double[3];
		int rgbMin = 0;
		int rgbMax = 255;
		// A shift of 2 (10 bits per component) turns the ranges into Y 64..940 and Cb/Cr 64..960.
		// A shift of 0 keeps them at 16..235 and 16..240.
		int shift = frameInfo.getBitsPerComponent() - 8;
		int yMin = 16 << shift;
		int yMax = 235 << shift;
		int cbcrMin = 16 << shift;
		int cbcrMax = 240 << shift;
		int srcRowBytes = 0;
		// Orientation 2 reads rows bottom-up. With height 4 and rowBytes 32, the source offsets
		// run 96, 64, 32, 0.
		if (2 == imageHeader.orientation)
		{
			srcRowBytes = (height-1)*rowBytes;
			rowBytes = -rowBytes;
		}
		
		for (int line = 0; height > line; ++line)
		{
			int rowByteOffset = srcRowBytes;
			// Each pass converts up to two pixels. The inner width check skips the second pixel
			// when the width is odd, so a width of 5 takes three passes.
			for (int pixel = 0; width > pixel;)
			{
				// Samples are stored in R, G, B order and are scaled to 0..1 by dividing by 255.
				rgb[0] = (double)(imageData[rowByteOffset+0] & 0xff) / (rgbMax-rgbMin); // R
				rgb[1] = (double)(imageData[rowByteOffset+1] & 0xff) / (rgbMax-rgbMin); // G
				rgb[2] = (double)(imageData[rowByteOffset+2] & 0xff) / (rgbMax-rgbMin); // B
	
				// Adding 0.5 centres the chroma. A chroma result of 0 becomes 0.5, which scales to
				// 64 + 0.5 * 896 = 512 when the shift is 2.
				double[] ycbcr = colorSpace.fromRGB(rgb);
				ycbcr[1] += 0.5;
				ycbcr[2] += 0.5;
	
				// The cast truncates. With a shift of 2, a luma of 0.5 gives 64 + (int)(0.5 * 876)
				// = 502.
				Y[line][pixel] = yMin + (int)(ycbcr[0] * (yMax-yMin));
				Cb[line][pixel] = cbcrMin + (int)(ycbcr[1] * (cbcrMax-cbcrMin));
				Cr[line][pixel] = cbcrMin + (int)(ycbcr[2] * (cbcrMax-cbcrMin));
				
				rowByteOffset += 3;
				++pixel;
				
				if (width > pixel)
				{
					rgb[0] = (double)(imageData[rowByteOffset+0] & 0xff) / (rgbMax-rgbMin); // R
					rgb[1] = (double)(imageData[rowByteOffset+1] & 0xff) / (rgbMax-rgbMin); // G
					rgb[2] = (double)(imageData[rowByteOffset+2] & 0xff) / (rgbMax-rgbMin); // B
		
					ycbcr = colorSpace.fromRGB(rgb);
					ycbcr[1] += 0.5;
					ycbcr[2] += 0.5;
		
					Y[line][pixel] = yMin + (int)(ycbcr[0] * (yMax-yMin));
					Cb[line][pixel] = cbcrMin + (int)(ycbcr[1] * (cbcrMax-cbcrMin));
					Cr[line][pixel] = cbcrMin + (int)(ycbcr[2] * (cbcrMax-cbcrMin));
					
					rowByteOffset += 3;
					++pixel;
				}
			}
			// Advances one row, or moves back one row when rowBytes was negated for orientation 2.
			srcRowBytes += rowBytes;
		}
		return frameBuffer;
	}
	
	/**
	 * Decodes 10-bit samples packed three to a 32-bit word and scales each sample by dividing by
	 * 1023. The byte order found by open decides which bytes hold each sample.
	 */
	private FrameBuffer unpack_BGR10_Filled32BitWordsMethodA(int frame) throws IOException
	{
		int width = frameInfo.getWidth();
		int height = frameInfo.getHeight();
		checkImageSize(width, height, 4);
		// Each pixel is exactly one 32-bit word, so rows need no padding.
		int rowBytes = width*4; // already 32 bit aligned
		int size = rowBytes * height;
		byte[] imageData = new byte[size];
		FrameBuffer frameBuffer = FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
		int[][] Y = frameBuffer.Y();
		int[][] Cb = frameBuffer.Cb();
		int[][] Cr = frameBuffer.Cr();
		String filename = String.format(filenameTemplate.getTemplate(), filenameTemplate.getStartIndex() + frame);
		inputStream = new FileInputStream(filename);
		inputStreamChannel = inputStream.getChannel();
		inputStreamChannel.position(fileHeader.imageOffset);
		inputStream.read(imageData);
		inputStream.close();
		
		ColorSpaceYCbCr colorSpace = ColorSpaceYCbCr.createColorSpaceYCbCr(width, height);
		double[] rgb = new double[3];
		int rgbMin = 0;
		int rgbMax = 1023;
		int shift = frameInfo.getBitsPerComponent() - 8;
		int yMin = 16 << shift;
		int yMax = 235 << shift;
		int cbcrMin = 16 << shift;
		int cbcrMax = 240 << shift;
		int srcRowBytes = 0;
		if (2 == imageHeader.orientation)
		{
			srcRowBytes = (height-1)*rowBytes;
			rowBytes = -rowBytes;
		}
		
		for (int line = 0; height > line; ++line)
		{
			int rowByteOffset = srcRowBytes;
			for (int pixel = 0; width > pixel;)
			{
				if (ByteOrder.LITTLE_ENDIAN == byteOrder)
				{
					// In little-endian files the word's bytes are reversed. Byte 3 holds red's top
					// eight bits. Blue's low six bits sit in byte 0 above its two unused bits.
					rgb[2] = (double)((imageData[rowByteOffset+0] & 0xfc) >> 2 | (imageData[rowByteOffset+1] & 0x0f) << 6) / (rgbMax-rgbMin); // B
					rgb[1] = (double)((imageData[rowByteOffset+1] & 0xf0) >> 4 | (imageData[rowByteOffset+2] & 0x3f) << 4) / (rgbMax-rgbMin); // G
					rgb[0] = (double)((imageData[rowByteOffset+2] & 0xc0) >> 6 | (imageData[rowByteOffset+3] & 0xff) << 2) / (rgbMax-rgbMin); // R
				}
				else // big endian
				{
					// Big-endian words hold red in the top 10 bits, then green, then blue, and
					// leave the lowest two bits unused. For example, bytes FF C0 00 00 give red
					// (0xFF << 2) | (0xC0 >> 6) = 1023, with green 0 and blue 0.
					rgb[0] = (double)((imageData[rowByteOffset+0] & 0xff) << 2 | (imageData[rowByteOffset+1] & 0xc0) >> 6) / (rgbMax-rgbMin); // R
					rgb[1] = (double)((imageData[rowByteOffset+1] & 0x3f) << 4 | (imageData[rowByteOffset+2] & 0xf0) >> 4) / (rgbMax-rgbMin); // G
					rgb[2] = (double)((imageData[rowByteOffset+2] & 0x0f) << 6 | (imageData[rowByteOffset+3] & 0xfc) >> 2) / (rgbMax-rgbMin); // B
				}
	
				double[] ycbcr = colorSpace.fromRGB(rgb);
				ycbcr[1] += 0.5;
				ycbcr[2] += 0.5;
	
				Y[line][pixel] = yMin + (int)(ycbcr[0] * (yMax-yMin));
				Cb[line][pixel] = cbcrMin + (int)(ycbcr[1] * (cbcrMax-cbcrMin));
				Cr[line][pixel] = cbcrMin + (int)(ycbcr[2] * (cbcrMax-cbcrMin));
				
				rowByteOffset += 4;
				++pixel;
				
				if (width > pixel)
				{
					// The second pixel of the pair is decoded the same way, from the next word.
					if (ByteOrder.LITTLE_ENDIAN == byteOrder)
					{
						rgb[2] = (double)((imageData[rowByteOffset+0] & 0xfc) >> 2 | (imageData[rowByteOffset+1] & 0x0f) << 6) / (rgbMax-rgbMin); // B
						rgb[1] = (double)((imageData[rowByteOffset+1] & 0xf0) >> 4 | (imageData[rowByteOffset+2] & 0x3f) << 4) / (rgbMax-rgbMin); // G
						rgb[0] = (double)((imageData[rowByteOffset+2] & 0xc0) >> 6 | (imageData[rowByteOffset+3] & 0xff) << 2) / (rgbMax-rgbMin); // R
					}
					else // big endian
					{
						rgb[0] = (double)((imageData[rowByteOffset+0] & 0xff) << 2 | (imageData[rowByteOffset+1] & 0xc0) >> 6) / (rgbMax-rgbMin); // R
						rgb[1] = (double)((imageData[rowByteOffset+1] & 0x3f) << 4 | (imageData[rowByteOffset+2] & 0xf0) >> 4) / (rgbMax-rgbMin); // G
						rgb[2] = (double)((imageData[rowByteOffset+2] & 0x0f) << 6 | (imageData[rowByteOffset+3] & 0xfc) >> 2) / (rgbMax-rgbMin); // B
					}
		
					ycbcr = colorSpace.fromRGB(rgb);
					ycbcr[1] += 0.5;
					ycbcr[2] += 0.5;
		
					Y[line][pixel] = yMin + (int)(ycbcr[0] * (yMax-yMin));
					Cb[line][pixel] = cbcrMin + (int)(ycbcr[1] * (cbcrMax-cbcrMin));
					Cr[line][pixel] = cbcrMin + (int)(ycbcr[2] * (cbcrMax-cbcrMin));
					
					rowByteOffset += 4;
					++pixel;
				}
			}
			srcRowBytes += rowBytes;
		}
		return frameBuffer;
	}

	/**
	 * Reads 16-bit samples at six bytes per pixel, with no row padding, and scales each sample by
	 * dividing by 65535.
	 */
	private FrameBuffer unpack_BGR16(int frame) throws IOException
	{
		int width = frameInfo.getWidth();
		int height = frameInfo.getHeight();
		checkImageSize(width, height, 6);
		int rowBytes = width*6;
		int size = rowBytes * height;
		byte[] imageData = new byte[size];
		FrameBuffer frameBuffer = FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
		int[][] Y = frameBuffer.Y();
		int[][] Cb = frameBuffer.Cb();
		int[][] Cr = frameBuffer.Cr();
		String filename = String.format(filenameTemplate.getTemplate(), filenameTemplate.getStartIndex() + frame);
		inputStream = new FileInputStream(filename);
		inputStreamChannel = inputStream.getChannel();
		inputStreamChannel.position(fileHeader.imageOffset);
		inputStream.read(imageData);
		inputStream.close();
		
		ColorSpaceYCbCr colorSpace = ColorSpaceYCbCr.createColorSpaceYCbCr(width, height);
		double[] rgb = new double[3];
		int rgbMin = 0;
		int rgbMax = 65535;
		int shift = frameInfo.getBitsPerComponent() - 8;
		int yMin = 16 << shift;
		int yMax = 235 << shift;
		int cbcrMin = 16 << shift;
		int cbcrMax = 240 << shift;
		int srcRowBytes = 0;
		if (2 == imageHeader.orientation)
		{
			srcRowBytes = (height-1)*rowBytes;
			rowBytes = -rowBytes;
		}
		
		for (int line = 0; height > line; ++line)
		{
			int rowByteOffset = srcRowBytes;
			for (int pixel = 0; width > pixel;)
			{
				// In either byte order the first 16-bit sample goes to red and the third to blue.
				if (ByteOrder.LITTLE_ENDIAN == byteOrder)
				{
					// Little-endian samples put the low byte first. Bytes 0x34, 0x12 give 0x1234 =
					// 4660, about 0.071 after division.
					rgb[0] = (double)((imageData[rowByteOffset+0] & 0xff) | (imageData[rowByteOffset+1] & 0xff) << 8) / (rgbMax-rgbMin); // R
					rgb[1] = (double)((imageData[rowByteOffset+2] & 0xff) | (imageData[rowByteOffset+3] & 0xff) << 8) / (rgbMax-rgbMin); // G
					rgb[2] = (double)((imageData[rowByteOffset+4] & 0xff) | (imageData[rowByteOffset+5] & 0xff) << 8) / (rgbMax-rgbMin); // B
				}
				else // big endian
				{
					// Big-endian samples put the high byte first. The & 0xff on each byte stops
					// sign extension for byte values of 0x80 and above.
					rgb[0] = (double)((imageData[rowByteOffset+0] & 0xff) << 8 | imageData[rowByteOffset+1] & 0xff) / (rgbMax-rgbMin); // R
					rgb[1] = (double)((imageData[rowByteOffset+2] & 0xff) << 8 | imageData[rowByteOffset+3] & 0xff) / (rgbMax-rgbMin); // G
					rgb[2] = (double)((imageData[rowByteOffset+4] & 0xff) << 8 | imageData[rowByteOffset+5] & 0xff) / (rgbMax-rgbMin); // B
				}
	
				double[] ycbcr = colorSpace.fromRGB(rgb);
				ycbcr[1] += 0.5;
				ycbcr[2] += 0.5;
	
				Y[line][pixel] = yMin + (int)(ycbcr[0] * (yMax-yMin));
				Cb[line][pixel] = cbcrMin + (int)(ycbcr[1] * (cbcrMax-cbcrMin));
				Cr[line][pixel] = cbcrMin + (int)(ycbcr[2] * (cbcrMax-cbcrMin));
				
				rowByteOffset += 6;
				++pixel;
				
				if (width > pixel)
				{
					if (ByteOrder.LITTLE_ENDIAN == byteOrder)
					{
						rgb[0] = (double)((imageData[rowByteOffset+0] & 0xff) | (imageData[rowByteOffset+1] & 0xff) << 8) / (rgbMax-rgbMin); // R
						rgb[1] = (double)((imageData[rowByteOffset+2] & 0xff) | (imageData[rowByteOffset+3] & 0xff) << 8) / (rgbMax-rgbMin); // G
						rgb[2] = (double)((imageData[rowByteOffset+4] & 0xff) | (imageData[rowByteOffset+5] & 0xff) << 8) / (rgbMax-rgbMin); // B
					}
					else // big endian
					{
						rgb[0] = (double)((imageData[rowByteOffset+0] & 0xff) << 8 | imageData[rowByteOffset+1] & 0xff) / (rgbMax-rgbMin); // R
						rgb[1] = (double)((imageData[rowByteOffset+2] & 0xff) << 8 | imageData[rowByteOffset+3] & 0xff) / (rgbMax-rgbMin); // G
						rgb[2] = (double)((imageData[rowByteOffset+4] & 0xff) << 8 | imageData[rowByteOffset+5] & 0xff) / (rgbMax-rgbMin); // B
					}
		
					ycbcr = colorSpace.fromRGB(rgb);
					ycbcr[1] += 0.5;
					ycbcr[2] += 0.5;
		
					Y[line][pixel] = yMin + (int)(ycbcr[0] * (yMax-yMin));
					Cb[line][pixel] = cbcrMin + (int)(ycbcr[1] * (cbcrMax-cbcrMin));
					Cr[line][pixel] = cbcrMin + (int)(ycbcr[2] * (cbcrMax-cbcrMin));
					
					rowByteOffset += 6;
					++pixel;
				}
			}
			// Same row stepping as the other unpackers, so orientation 2 also walks this buffer
			// from its last row upward.
			srcRowBytes += rowBytes;
		}
		return frameBuffer;
	}

	/**
	 * Only records the template. No file is opened until writeFrame runs.
	 */
	public void create(String filename) throws IOException
	{
		filenameTemplate = new FilenameTemplate(filename);
	}
	
	public void writeFrame(FrameBuffer frameBuffer, int frame) throws IOException
	{
		// Uses the same template and start index as reading, so frame 0 maps to the start index
		// itself.
		String filename = String.format(filenameTemplate.getTemplate(), filenameTemplate.getStartIndex() + frame);
		File file = new File(filename);
		// FileOutputStream creates the file, or truncates it if it already exists.
		outputStream = new FileOutputStream(file);
		outputStreamChannel = outputStream.getChannel();
		outputStream.flush();
		outputStream.close();
	}
	
	/**
	 * open and every unpacker close their input streams themselves, so only the output side is
	 * handled here.
	 */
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
