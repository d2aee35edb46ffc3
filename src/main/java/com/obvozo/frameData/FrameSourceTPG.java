/*
 * Generates synthetic video frames from a descriptor string instead of reading a file. open parses
 * height, scan type, bit depth, sampling, colour model and pattern name from the string, builds a
 * FrameInfo, and then fills a single FrameBuffer with the chosen Y'CbCr pattern. The pattern
 * methods share the legal-range limits yMin, yMax, cbcrMin and cbcrMax computed during parsing,
 * and each one that paints replaces the frameBuffer field with a newly allocated buffer. readFrame
 * hands back that same buffer for every index; for names ending in _WITH_TC, a TimecodeOverlay
 * renders the running read count as text with Java2D, and redrawTimecodeOverlay converts those
 * pixels into the buffer before each return. setFrameBufferRequirements rebuilds the pattern and
 * restarts the count, so it needs open to have run first.
 */
package com.obvozo.frameData;

import com.obvozo.image.ColorSpaceYCbCr;
import com.obvozo.utility.Timecode;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Random;

//
// FrameReader implementation for test patterns
//
// Supported test patterns are:
//		"LUMA_RAMP": Black (0.0) to white (1.0) ramp from screen left to screen right on all rows.
//		"CHROMA_RAMP": Mid-level luma with Cb and Cr ramping together from minimum to maximum from screen left to screen right on all rows.
//		"LUMA_ZONE_PLATE": 2D cosine function with increasing frequency from center.
//		"CHROMA_ZONE_PLATE": 2D cosine function with increasing frequency from center.
//		"LUMA_POWER_PLATE": x squared - y squared function with increasing frequency from center.
//		"COLOR_MATTE_<color>": Solid color in Y'CbCr <color> in {BLACK, GRAY, WHITE, RED, GREEN, BLUE, YELLOW, CYAN, MAGENTA}.
//		"COLOR_GRID": Alternating 8x8 blocks of colors in Y'CbCr {RED, GREEN, BLUE, YELLOW}.
//		"RATE_CONTROL_LUMA_ZONE_PLATE_WITH_NOISE": Luma zone plate on top, a band of minimum luma and chroma from 22/36 to 24/36 of the frame height, and noise below.
//		"RATE_CONTROL_ALL_NOISE": Noise for the entire frame.
//		"INTERLACED_TEST_PATTERN": Noise on even lines, yellow on odd lines.
//		"SMPTE_COLOR_BARS": SMPTE HD color bars (8-bit or 10-bit).
//
//
public class FrameSourceTPG implements FrameReader
{
	// Internal variables
	private int					frameCount		= 0;
	/**
	 * Everything after the colour-model field of the descriptor, including any _WITH_TC suffix; it
	 * stays null when parsing stops early, and createTestPattern dispatches on its prefix.
	 */
	private String				patternName		= null;
	/**
	 * Set once in extractParameters and read by the pattern methods for scaling and clamping;
	 * redrawTimecodeOverlay computes its own copies of the same values.
	 */
	private int					yMin			= 0;
	private int					yMax			= 0;
	private int					cbcrMin			= 0;
	private int					cbcrMax			= 0;
	
	/**
	 * Built by extractParameters; null until a descriptor parses far enough to yield a pattern
	 * name.
	 */
	private FrameInfo			frameInfo					= null;
	/**
	 * Passed to every FrameBuffer.createFrameBuffer call and compared by reference in
	 * setFrameBufferRequirements.
	 */
	private FrameBufferRequirements	frameBufferRequirements	= null;
	
	/**
	 * The one buffer readFrame returns for every index; pattern methods replace it when they
	 * allocate, and the timecode overlay is painted into it in place.
	 */
	private FrameBuffer			frameBuffer	= null;
	/**
	 * Counts readFrame calls since the pattern was last built, not requested indices; it is the
	 * frame count fed to the timecode.
	 */
	private int					frameIndex;
	/**
	 * Non-null only for names ending in _WITH_TC; its presence is what makes readFrame redraw the
	 * timecode.
	 */
	private FrameSourceTPG.TimecodeOverlay	timecodeOverlay;

	public FrameSourceTPG()
	{
		
	}

	public void open(String filename)
	{
		// Parsing must come first, because it sets patternName, frameInfo and the legal-range
		// limits that every pattern method reads.
		extractParameters(filename);
		
		createTestPattern();
	}

	/**
	 * Get information about the stream this FrameReader is connected to.
	 */
	public FrameInfo getFrameInfo()
	{
		// Null until open has parsed a descriptor that carries a pattern name.
		return frameInfo;
	}
	
	/**
	 * Specify the alignment and pixel pitch of the frames returned by this eFrameReader.
	 *
	 * eFrameReader may not return the frame's buffers at the location or with the pitch specified,
	 * however the frame buffer may be used with a FrameConverter to write a converted version of
	 * the frame that does have the attributes required.
	 *
	 * @param frameBufferRequirements is the buffer alignment and pitch requirements of the caller.
	 */
	public void	setFrameBufferRequirements(FrameBufferRequirements frameBufferRequirements)
	{
		// This is a reference comparison: passing the same object again skips the rebuild, while
		// an equal but distinct object regenerates the whole pattern. Rebuilding reads patternName
		// and frameInfo, so open must have run, and it also resets the timecode count to zero.
		if (this.frameBufferRequirements != frameBufferRequirements)
		{
			this.frameBufferRequirements = frameBufferRequirements;
			
			createTestPattern();
		}
	}

	/**
	 * Return the number of frames in the sequence.
	 */
	public int frameCount() 
	{
		// This is Integer.MAX_VALUE once a descriptor has been parsed and 0 otherwise, so a parsed
		// pattern acts as an endless sequence.
		return frameCount;
	}

	/**
	 * Read a frame from this eFrameReader.
	 *
	 * @param frame is the 0-based index of the frame to read.
	 */
	public FrameBuffer readFrame(int frame) throws IOException
	{
		FrameBuffer	frameBuffer = null;
		
		// Only the upper bound is checked. With frameCount at Integer.MAX_VALUE every index below
		// it passes, negative ones included, and the index is not used beyond this test.
		if (frameCount > frame)
		{
			if ((null != timecodeOverlay))
			{
				// Overwrites part of the shared buffer, so a buffer returned by an earlier call
				// also shows the newer timecode.
				redrawTimecodeOverlay();
			}
			
			frameBuffer = this.frameBuffer;
			
			// Incremented after drawing, so the first read shows timecode zero whatever index was
			// requested.
			++frameIndex;
		}
		else
		{
			// Also reached before a successful open, while frameCount is still 0.
			throw new InvalidParameterException("Frame " + frame + " exceeds frame count " + frameCount);			
		}
		
		return frameBuffer;
	}
	
	// filename format is "TPG_<frameHeight><"i" or "p">_<bitsPerComponent>_<sampling><colorModel>_<patternName>"
	private void extractParameters(String filename)
	{
		// defaults
		int		frameHeight			= 0;
		int		bitsPerComponent	= 0;
		boolean	interlaced	= false;
		String samplingString = "";
		String colorModelString	= "";
		
		// extract parameters
		if (filename.startsWith("TPG"))
		{
			int	pos;
			
			// Any run of underscores after the three-letter prefix is skipped, zero included.
			// Trace for TPG_1080i_10_422YCbCr_LUMA_RAMP: pos is 4, the digits end at 8 giving
			// height 1080 and 'i', bit depth 10 ends at 12, sampling 422 spans 13..15, colour
			// model YCbCr ends at the underscore at 21, and the pattern name starts at 22.
			pos = skipCharacter(filename, '_', 3);
			
			if (filename.length() > pos)
			{
				int	startIndex = pos;
				
				pos = skipNumericalCharacters(filename, pos);

				// A number needs at least one digit and a character after it; otherwise parsing
				// stops and patternName stays null.
				if (filename.length() > pos && pos > startIndex)
				{
					frameHeight = Integer.parseInt(filename.substring(startIndex, pos));
					
					char c = filename.charAt(pos);
										
					// Any other scan letter stops parsing, which leaves the reader without a
					// pattern.
					if (('p' == c) || ('i' == c))
					{
						interlaced = ('i' == c);
						
						pos = skipCharacter(filename, '_', pos + 1);
						
						if (filename.length() > pos)
						{
							startIndex = pos;
							
							pos = skipNumericalCharacters(filename, pos);

							if (filename.length() > pos && pos > startIndex)
							{
								bitsPerComponent = Integer.parseInt(filename.substring(startIndex, pos));
								
								// Characters between the bit-depth digits and the next underscore
								// are ignored, so a suffix such as 10bit is accepted.
								while (filename.length() > pos && '_' != filename.charAt(pos))
								{
									++pos;
								}

								// skip some more characters (instead of checking and swallowing them)
								pos = skipCharacter(filename, '_', pos);
								
								if (filename.length() > pos)
								{
									startIndex = pos;
									
									pos = skipNumericalCharacters(filename, pos);

									// The colour model must follow the sampling digits directly,
									// and at least one character must remain after the digits.
									if (filename.length() > pos && pos > startIndex)
									{
										samplingString = filename.substring(startIndex, pos);
										
										startIndex = pos;
										
										while (filename.length() > pos && '_' != filename.charAt(pos))
										{
											++pos;
										}
										
										// Runs to the next underscore or to the end of the string;
										// an empty model fails the colour-model check below.
										colorModelString = filename.substring(startIndex, pos);
										
										// skip some more characters (instead of checking and swallowing them)
										pos = skipCharacter(filename, '_', pos);
										
										if (filename.length() > pos)
										{
											// The pattern is chosen by the prefix of this string
											// and the timecode option by its suffix, so extra text
											// between them is tolerated.
											patternName = filename.substring(pos);		// everything else of the filename is the pattern name
										}
									}
								}
							}
						}	
					}
				}
			}
		}
		
		// When parsing stopped early nothing below runs: frameInfo stays null and frameCount stays
		// 0.
		if (null != patternName && 0 < patternName.length())
		{
			// Width follows from height alone. 2160, 1080 and 720 map to 3840, 1920 and 1280, and
			// any height up to 576, smaller ones included, maps to 720.
			int					frameWidth		= 0;
			
			// determine width from the given frame height
			if (2160 == frameHeight)
			{
				frameWidth = 3840;
			}
			else if (1080 == frameHeight)
			{
				frameWidth = 1920;
			}
			else if (720 == frameHeight)
			{
				frameWidth = 1280;
			}
			else if (576 >= frameHeight)
			{
				frameWidth = 720;
			}
			else
			{
				throw new InvalidParameterException("Unsupported frame height (" + frameHeight + ") in " + filename);
			}
			
			if (8 <= bitsPerComponent)
			{
				// Y'CbCr video range is 8-bit black=16, white=235; Cb/Cr center=128, achro=16/240 
				// that is "legal range" or "MPEG range" which is to be scaled according to bit depth
				int		shift;
				
				// The shift scales the 8-bit legal range to the bit depth. At 10 bits the shift is
				// 2, giving luma 64..940 and chroma 64..960; at 12 bits the ranges are 256..3760
				// and 256..3840.
				shift		= bitsPerComponent - 8;
				yMin		= 16 << shift;
				yMax		= 235 << shift;
				cbcrMin		= 16 << shift;
				cbcrMax		= 240 << shift;
			}
			else
			{
				// Bit depths below 8 are rejected; no upper limit is enforced here.
				throw new InvalidParameterException("Unsupported pixel bit depth (" + bitsPerComponent + ") in " + filename);
			}
			
			int						numberOfComponents		= 0;
			FrameInfo.eSampling		sampling;
			
			samplingString = samplingString.toLowerCase();

			// Sampling alone sets the component count: three for 4:2:2 and 4:4:4, four for
			// 4:4:4:4.
			if (samplingString.contentEquals("422"))
			{
				sampling = FrameInfo.eSampling.kSampling422;
				numberOfComponents = 3;
			}
			else if (samplingString.contentEquals("444"))
			{
				sampling = FrameInfo.eSampling.kSampling444;
				numberOfComponents = 3;
			}
			else if (samplingString.contentEquals("4444"))
			{
				sampling = FrameInfo.eSampling.kSampling4444;
				numberOfComponents = 4;
			}
			else
			{
				throw new InvalidParameterException("Unsupported sampling (" + samplingString + ") in " + filename);
			}
			
			FrameInfo.eColorModel	colorModel;
			colorModelString = colorModelString.toLowerCase();

			// Compared case-insensitively, so YCbCr and ycbcr both select the single accepted
			// model.
			if (colorModelString.contentEquals("ycbcr"))		{	colorModel = FrameInfo.eColorModel.kColorModelYCbCr;	}
			else
			{
				throw new InvalidParameterException("Unsupported color model (" + colorModelString + ") in " + filename);
			}
			// populate FrameInfo
			frameInfo           = new FrameInfo(frameWidth, frameHeight, bitsPerComponent, numberOfComponents, sampling, colorModel, null);
			// Field order and aspect ratio depend on scan type and height. Interlaced frames up to
			// 486 lines are bottom field first with 10:11 pixels. Interlaced 576 is top field
			// first with 59:54, and other interlaced heights are top field first with no ratio set
			// here. Progressive frames are single-field.
			frameInfo.setFieldType(interlaced ? FrameInfo.eFieldType.kFieldTypeInterlaced : FrameInfo.eFieldType.kFieldTypeProgressive);
			if (interlaced)
			{
				if (486 >= frameHeight)
				{
					// NTSC DV
					frameInfo.setFieldOrder(FrameInfo.eFieldOrder.kFieldOrderBottom);
					frameInfo.setPixelAspectRatio(10, 11);
				}
				else
				{
					// PAL DV, HD
					frameInfo.setFieldOrder(FrameInfo.eFieldOrder.kFieldOrderTop);
					if (576 == frameHeight)
					{
						// PAL DV
						frameInfo.setPixelAspectRatio(59, 54);
					}
				}
				
			}
			else
			{
				// progressive image
				frameInfo.setFieldOrder(FrameInfo.eFieldOrder.kFieldOrderSingle);
			}
			
			// the following value will be used to check against requested frame numbers
			frameCount = Integer.MAX_VALUE;
		}
	}
	
	/**
	 * Returns the index of the first character at or after beginIndex that is not c, or the string
	 * length. A beginIndex past the end comes back unchanged.
	 */
	private int skipCharacter(String filename, char c, int beginIndex)
	{
		int pos;
		
		pos = beginIndex;
		
		while (filename.length() > pos 
				&& c == filename.charAt(pos))
		{
			++pos;
		}

		return pos;
	}
	
	/**
	 * Returns the end of a run of digits starting at beginIndex. It equals beginIndex when there
	 * are none, which callers treat as a missing number.
	 */
	private int skipNumericalCharacters(String filename, int beginIndex)
	{
		int pos;
		
		pos = beginIndex;
		
		while (filename.length() > pos)
		{
			char	c = filename.charAt(pos);
			
			// Only ASCII '0' to '9' count, so a sign ends the run and negative numbers never
			// parse.
			if ('0' > c || '9' < c)
			{
				break;
			}
			
			++pos;
		}
		
		return pos;
	}
	
	
	/**
	 * Dispatch uses startsWith, so RATE_CONTROL_LUMA_ZONE_PLATE_WITH_NOISE does not match
	 * LUMA_ZONE_PLATE, and a trailing _WITH_TC does not affect the choice. Most branches allocate
	 * a new buffer. A colour matte with an unrecognised colour, or a rate-control name with an
	 * unknown ending, leaves frameBuffer as it was.
	 */
	private void createTestPattern()
	{
		// create a TestPattern based on test pattern name

		// call respective sub-routine to fill frame buffer with this pattern.
		//   That may throw an exception in case of an unknown test pattern name.
		if (patternName.startsWith("LUMA_RAMP")) {
			createLumaRamp();
			} else if (patternName.startsWith("CHROMA_RAMP")) {
			createChromaRamp();
			} else if (patternName.startsWith("LUMA_ZONE_PLATE")) {
			createLumaZonePlate();
			} else if (patternName.startsWith("CHROMA_ZONE_PLATE")) {
			createChromaZonePlate();
			} else if (patternName.startsWith("LUMA_POWER_PLATE")) {
			createLumaPowerPlate();
			} else if (patternName.startsWith("COLOR_MATTE")) {
			createColorMatte();
			} else if (patternName.startsWith("COLOR_GRID")) {
			createColorGrid();
			} else if (patternName.startsWith("RATE_CONTROL")) {
			createRateControl();
			} else if (patternName.startsWith("INTERLACED_TEST_PATTERN")) {
			createInterlacedTestPattern();
			} else if (patternName.startsWith("SMPTE_COLOR_BARS")) {
			// check bit depth
			if ((10 == frameInfo.getBitsPerComponent()) || (8 == frameInfo.getBitsPerComponent())) {
				// Other depths throw here, because the SMPTE painter holds only 8-bit and 10-bit
				// constants.
				createSMPTEColorBarsTestPattern();
				} else {
				throw new InvalidParameterException("invalid bit depth for SMPTE color bars. Only 10-bit or 8-bit is currently supported.");
			}
			}
		else
		{
			throw new InvalidParameterException("unknown test pattern '" + patternName + "'");
		}
		
		// create TimecodeOverlay if instructed via test pattern name
		if (patternName.endsWith("_WITH_TC"))
		{
			// Sized from the frame dimensions in frameInfo; it is independent of the pattern
			// content painted above.
			timecodeOverlay = new TimecodeOverlay(frameInfo.getWidth(), frameInfo.getHeight());
		}
		else
		{
			timecodeOverlay = null;
		}
		
		// current frame index to keep for TimecodeOverlay
		frameIndex = 0;
	}

	// burn-in frame timecode
	private void	redrawTimecodeOverlay()
	{
		int					frameWidth;
		int					frameHeight;
		int					overlayWidth;
		int					overlayHeight;
		Timecode			timecode;
		String				timecodeString;
		int [][]			yData;
		int [][]			cbData;
		int [][]			crData;
		
		frameWidth	= frameInfo.getWidth();
		frameHeight	= frameInfo.getHeight();

		overlayWidth	= timecodeOverlay.getWidth();
		overlayHeight	= timecodeOverlay.getHeight();
		
		// The timecode counts reads, not requested indices, using the time scale and frame
		// duration from frameInfo.
		timecode		= Timecode.fromFrameCount(frameIndex, frameInfo.getTimeScale(), frameInfo.getFrameDuration(), true);
		
		timecodeString	= timecode.toString();
		
		// draw the timecode string into the overlay buffer
		timecodeOverlay.draw(timecodeString);
		
		yData	= frameBuffer.Y();
		cbData	= frameBuffer.Cb();
		crData	= frameBuffer.Cr();
		
		// This is the overlay image's live backing array. It holds four bytes per pixel in A, B,
		// G, R order for TYPE_4BYTE_ABGR, each row is overlayWidth*4 bytes long, and alpha is
		// ignored below.
		byte []			srcData      = timecodeOverlay.getData();
		double []		rgb          = new double[3];
		// Dividing each byte by rgb_max - rgb_min, that is 255, maps 0..255 to 0.0..1.0 before the
		// colour conversion.
		int             rgb_min      = 0;        
		int             rgb_max      = 255;
		ColorSpaceYCbCr colorSpace   = ColorSpaceYCbCr.createColorSpaceYCbCr(frameWidth, frameHeight);
		int             shift        = frameInfo.getBitsPerComponent() - 8;
		// These equal the field values for the same bit depth: 16..235 and 16..240 at 8 bits.
		int             y_min        = 16 << shift;
		int             y_max        = 235 << shift;
		int             cbcr_min     = 16 << shift;
		int             cbcr_max     = 240 << shift;
		
		
		// Centres the overlay horizontally; at 1920 wide, a 400-pixel overlay starts at column
		// 760. vOffset is ((4h/3) + (h/4 - overlayHeight)) / 2, so at 1080 lines a 60-row overlay
		// gives (1440 + 210) / 2 = 825 and overwrites rows 825..884.
		int				hOffset      = (frameWidth - overlayWidth) >> 1;
		// place the overlay in the lower part of the frame
		int				vOffset      = ((frameHeight << 2) / 3 + ((frameHeight >>> 2) - overlayHeight)) >>> 1;
		
		// Byte offset of the current overlay row in srcData, advanced by srcRowBytes after each
		// row.
		int				srcRowOffset = 0;
		int				srcRowBytes  = overlayWidth * 4;
		
		int				line;
		int				pixel;
		
		for (line = 0; overlayHeight > line; ++line)
		{ 
			int srcIndex      = srcRowOffset;
			int dstLine       = vOffset + line;
			int dstPixelIndex = hOffset;
			
			// pixels are handled in pairs so that 4:2:2 chroma can be averaged
			for (pixel = 0; overlayWidth > pixel; )
			{
				// srcIndex points at the alpha byte, so offsets +1, +2 and +3 are blue, green and
				// red.
				rgb[2] = (srcData[srcIndex + 1] & 0xff) / (double)(rgb_max - rgb_min); // blue
				rgb[1] = (srcData[srcIndex + 2] & 0xff) / (double)(rgb_max - rgb_min); // green
				rgb[0] = (srcData[srcIndex + 3] & 0xff) / (double)(rgb_max - rgb_min); // red
				
				// fromRGB receives values in 0..1. After Cb and Cr are shifted by 0.5, the scaling
				// min + v*(max-min) places 0.5 at mid-range, for example 64 + 0.5*896 = 512 at 10
				// bits.
				double [] yCbCr = colorSpace.fromRGB(rgb);
				yCbCr[1] += 0.5;
				yCbCr[2] += 0.5;
				
				// The cast truncates toward zero, and no clamp is applied; a luma of 1.0 gives
				// y_max exactly, 940 at 10 bits.
				yData[dstLine][dstPixelIndex] = y_min + (int)(yCbCr[0] * (y_max - y_min));
				if (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling())
				{
					// In 4:2:2, the first pixel of a pair sets the shared chroma sample outright,
					// and the second pixel averages into it.
					cbData[dstLine][dstPixelIndex >>> 1] = cbcr_min + (int)(yCbCr[1] * (cbcr_max - cbcr_min));
					crData[dstLine][dstPixelIndex >>> 1] = cbcr_min + (int)(yCbCr[2] * (cbcr_max - cbcr_min));					
				}
				else		// TODO: implement 4:4:4:4
				{
					// Any other sampling writes chroma at full resolution; the fourth component of
					// 4:4:4:4 is not written.
					cbData[dstLine][dstPixelIndex] = cbcr_min + (int)(yCbCr[1] * ((double)cbcr_max - (double)cbcr_min));
					crData[dstLine][dstPixelIndex] = cbcr_min + (int)(yCbCr[2] * ((double)cbcr_max - (double)cbcr_min));
				}
				
				srcIndex     += 4;
				++pixel;
				++dstPixelIndex;
				
				// Guards an odd overlay width, where the last pixel has no partner.
				if (overlayWidth > pixel)
				{
					rgb[2] = (srcData[srcIndex + 1] & 0xff) / (double)(rgb_max - rgb_min); // blue
					rgb[1] = (srcData[srcIndex + 2] & 0xff) / (double)(rgb_max - rgb_min); // green
					rgb[0] = (srcData[srcIndex + 3] & 0xff) / (double)(rgb_max - rgb_min); // red
					
					yCbCr = colorSpace.fromRGB(rgb);
					yCbCr[1] += 0.5;
					yCbCr[2] += 0.5;
					
					yData[dstLine][dstPixelIndex] = y_min + (int)(yCbCr[0] * (y_max - y_min));
					if (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling())
					{ 
						// Averages with the sample at dstPixelIndex >>> 1. That sample holds the
						// first pixel's chroma when the pair starts on an even column, that is,
						// when hOffset is even.
						cbData[dstLine][dstPixelIndex >>> 1] = (cbData[dstLine][dstPixelIndex >>> 1] + cbcr_min + (int)(yCbCr[1] * (cbcr_max - cbcr_min))) / 2;
						crData[dstLine][dstPixelIndex >>> 1] = (crData[dstLine][dstPixelIndex >>> 1] + cbcr_min + (int)(yCbCr[2] * (cbcr_max - cbcr_min))) / 2;
					}
					else		// TODO: implement 4:4:4:4
					{
						cbData[dstLine][dstPixelIndex] = cbcr_min + (int)(yCbCr[1] * ((double)cbcr_max - (double)cbcr_min));
						crData[dstLine][dstPixelIndex] = cbcr_min + (int)(yCbCr[2] * ((double)cbcr_max - (double)cbcr_min));
					}
					
					srcIndex     += 4;
					++pixel;
					++dstPixelIndex;
				}
			}

			// Moves to the next overlay row; dstPixelIndex restarts at hOffset for it.
			srcRowOffset += srcRowBytes;
		}
	}
	
	/**
	 * Luma rises linearly with the column on every row, and chroma sits at mid-range. At 8 bits
	 * and 1920 wide, column 960 gets 16 + 960*219/1920 = 125 and the last column gets 234, so
	 * integer division never reaches yMax and the clamp leaves values unchanged.
	 */
	private void createLumaRamp()
	{
		// Allocated from frameInfo and the caller's requirements; the planes below are indexed
		// [line][sample].
		frameBuffer	= FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);

		int				frameHeight	= frameInfo.getHeight();
		int				frameWidth	= frameInfo.getWidth();
		int				line;
		int				pixel;
		int [][]		yData		= frameBuffer.Y();
		int [][]		cbData		= frameBuffer.Cb();
		int [][]		crData		= frameBuffer.Cr();
		
		for (line = 0; frameHeight > line; ++line)
		{
			for (pixel = 0; frameWidth > pixel; ++pixel)
			{
				int		value;
				
				// luma increases from old video black to old video white, linear along x
				value = yMin + (pixel * (yMax - yMin)) / frameWidth;
				yData[line][pixel] = Math.max(Math.min(value, yMax), yMin);
			}
		}

		int	chromaWidth;
		
		// 4:2:2 keeps one chroma sample per two luma pixels, so its chroma rows are half as wide;
		// the other samplings use the full width.
		chromaWidth = (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling()) ? frameWidth >>> 1 : frameWidth;
		
		// Mid-range chroma, (cbcrMin + cbcrMax) >>> 1, is 128 at 8 bits and 512 at 10.
		for (line = 0; frameHeight > line; ++line)
		{
			for (pixel = 0; chromaWidth > pixel; ++pixel)
			{
				// chroma is flat achromatic without spatial variation in this pattern
				cbData[line][pixel] = crData[line][pixel] = (cbcrMin + cbcrMax) >>> 1;
			}
		}
	}

	/**
	 * Luma is fixed at (yMin + yMax) >>> 1, which is 125 at 8 bits, while Cb and Cr carry the same
	 * ramp across the chroma width.
	 */
	private void createChromaRamp()
	{
		frameBuffer	= FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
		
		int				frameHeight	= frameInfo.getHeight();
		int				frameWidth	= frameInfo.getWidth();
		int				line;
		int				pixel;
		int [][]		yData		= frameBuffer.Y();
		int [][]		cbData		= frameBuffer.Cb();
		int [][]		crData		= frameBuffer.Cr();
		
		for (line = 0; frameHeight > line; ++line)
		{
			for (pixel = 0; frameWidth > pixel; ++pixel)
			{
				// luma is flat without spatial variation in this pattern
				yData[line][pixel] = (yMin + yMax) >>> 1;
			}
		}
		
		int	chromaWidth;
		
		chromaWidth = (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling()) ? frameWidth >>> 1 : frameWidth;
		
		for (line = 0; frameHeight > line; ++line)
		{
			for (pixel = 0; chromaWidth > pixel; ++pixel)
			{
				// Dividing by chromaWidth rather than frameWidth makes the ramp span the full
				// range in half-width 4:2:2 planes too. At 8 bits with 960 samples, sample 480
				// gets 16 + 480*224/960 = 128.
				int		value;
				
				// chroma increases from minimum to maximum, linear along x
				value = cbcrMin + (pixel * (cbcrMax - cbcrMin)) / chromaWidth;
				
				cbData[line][pixel] = crData[line][pixel] = Math.max(Math.min(value, cbcrMax), cbcrMin);
			}
		}
	}
	
	/**
	 * Luma follows 0.5*cos(a) + 0.5 scaled into yMin..yMax, where a grows with the squared
	 * distance from the frame centre. The rings therefore get finer toward the edges, and the
	 * centre is yMax.
	 */
	private void createLumaZonePlate()
	{
		frameBuffer	= FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
		
		int				frameHeight	= frameInfo.getHeight();
		int				frameWidth	= frameInfo.getWidth();
		int				y;
		int				x;
		int [][]		yData		= frameBuffer.Y();
		int [][]		cbData		= frameBuffer.Cb();
		int [][]		crData		= frameBuffer.Cr();
		
		int				origin      = frameWidth >>> 1;
		
		for (y = 0; frameHeight > y; ++y)
		{
			// (frameWidth - frameHeight >>> 1) binds as (w - h) >>> 1, so with origin at w/2 this
			// is (y - h/2) / w. Both axes are normalised by the width, which keeps the rings
			// circular on square samples. At 1920x1080, row 0 gives -540/1920 = -0.28125.
			double ayn  = (double)((frameWidth - frameHeight >>> 1) + y - origin) / ((double)frameWidth);
			// The phase is 2*pi*r^2/0.0015 in width units. At the left or right edge of the middle
			// row, axn is 0.5, giving 0.25/0.0015, about 167 full cycles from the centre.
			double ayd  = 2 * Math.PI * (ayn * ayn / 0.0015);
			
			for (x = 0; frameWidth > x; ++x)
			{
				int		value;
				double	a;
				double	axn = (double)(x - origin) / ((double)frameWidth);
				
				double	axd = 2 * Math.PI * (axn * axn / 0.0015);
				
				// luma is cosine zone plate
				a          = axd + ayd;
				// The cosine term lies in 0..1, so value spans yMin..yMax before the clamp, and a
				// = 0 at the centre gives yMax.
				value      = (int)(yMin + (0.5 * Math.cos(a) + 0.5) * (yMax - yMin));
				yData[y][x] = Math.max(Math.min(value, yMax), yMin);
			}
		}
				
		int	chromaWidth;
		
		chromaWidth = (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling()) ? frameWidth >>> 1 : frameWidth;
		
		for (y = 0; frameHeight > y; ++y)
		{
			for (x = 0; chromaWidth > x; ++x)
			{
				// chroma is flat achromatic without spatial variation in this pattern
				cbData[y][x] = crData[y][x] = (cbcrMin + cbcrMax) >>> 1;
			}
		}
	}

	/**
	 * Luma is held at yMin, and Cb and Cr both follow the zone-plate cosine over the chroma
	 * planes, reaching cbcrMax at the centre.
	 */
	private void createChromaZonePlate()
	{
		frameBuffer	= FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
		
		int				frameHeight	= frameInfo.getHeight();
		int				frameWidth	= frameInfo.getWidth();
		int				y;
		int				x;
		int		[][]	yData		= frameBuffer.Y();
		int		[][]	cbData		= frameBuffer.Cb();
		int		[][]	crData		= frameBuffer.Cr();
		
		for (y = 0; frameHeight > y; ++y)
		{
			for (x = 0; frameWidth > x; ++x)
			{
				// luma is flat without spatial variation in this pattern
				yData[y][x] = yMin;
			}
		}

		int	chromaWidth;
		
		chromaWidth = (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling()) ? frameWidth >>> 1 : frameWidth;
		
		// Horizontal centre in chroma samples: 480 for a 1920-wide 4:2:2 frame, 960 for 4:4:4.
		int	origin      = chromaWidth >>> 1;
		
		for (y = 0; frameHeight > y; ++y)
		{
			// The subtraction binds before >>>, so, as in the luma plate, this is y minus half the
			// height; origin, half the chroma width, is the horizontal centre only.
			double ayn  = (double)((frameWidth - frameHeight >>> 1) + y - (frameWidth >>> 1)) / ((double)frameWidth);
			double ayd  = 2 * Math.PI * (ayn * ayn / 0.0015);
			
			for (x = 0; chromaWidth > x; ++x)
			{
				int		value;
				double	a;
				double	axn = (double)(x - origin) / ((double)frameWidth);
				
				double	axd = 2 * Math.PI * (axn * axn / 0.0015);
				
				// chroma is cosine zone plate
				a          = axd + ayd;
				// Same 0..1 cosine mapping as the luma plate, here into cbcrMin..cbcrMax.
				value      = (int)(cbcrMin + (0.5 * Math.cos(a) + 0.5) * (cbcrMax - cbcrMin));
				
				cbData[y][x] = crData[y][x] = Math.max(Math.min(value, cbcrMax), cbcrMin);
			}
		}
	}

	/**
	 * Luma follows cos(4500 * (ayn^2 - axn^2)), a saddle-shaped pattern whose phase is zero along
	 * both diagonals through the centre, so those lines are yMax; chroma stays mid-range.
	 */
	private void createLumaPowerPlate()
	{
		frameBuffer	= FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
		
		int				frameHeight	= frameInfo.getHeight();
		int				frameWidth	= frameInfo.getWidth();
		int				y;
		int				x;
		int		[][]	yData		= frameBuffer.Y();
		int		[][]	cbData		= frameBuffer.Cb();
		int		[][]	crData		= frameBuffer.Cr();
		
		int     origin      = frameWidth >>> 1;
		
		// luma is checkerboard cosine power plate
		for (y = 0; frameHeight > y; ++y)
		{
			// Same normalisation as the zone plate: (y - h/2) / w.
			double	ayn  = (double)((frameWidth - frameHeight >>> 1) + y - origin) / ((double)frameWidth);
			
			for (x = 0; frameWidth > x; ++x)
			{
				int		value;
				double	a;
				double	axn = (double)(x - origin) / ((double)frameWidth);
				
				// At the edge of the middle row axn is 0.5, so a = -4500*0.25 = -1125 radians,
				// about 179 cycles.
				a          = 4500.0 * ((ayn * ayn) - (axn * axn));
				value      = (int)(yMin + (0.5 * Math.cos(a) + 0.5) * (yMax - yMin));
				yData[y][x] = Math.max(Math.min(value, yMax), yMin);
			}
		}
		
		int	chromaWidth;
		
		chromaWidth = (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling()) ? frameWidth >>> 1 : frameWidth;

		for (y = 0; frameHeight > y; ++y)
		{
			for (x = 0; chromaWidth > x; ++x)
			{
				// chroma is flat without spatial variation in this pattern
				cbData[y][x] = crData[y][x] = (cbcrMin + cbcrMax) >>> 1;
			}
		}
	}
	
	/**
	 * Fills the frame with one colour chosen by the last word of the name. Nothing is allocated
	 * unless all three values end up positive, which only the listed colour words achieve.
	 */
	private void createColorMatte()
	{
		int			yValue = 0;
		int			cbValue = 0;
		int			crValue = 0;
		int			pos;
		
		// only named colors are handled; a '#' color value leaves the frame buffer uncreated
		// the colour is named before any timecode suffix
		String		name = patternName.endsWith("_WITH_TC") ? patternName.substring(0, patternName.length() - 8) : patternName;
		
		// With no underscore, lastIndexOf returns -1 and the first character is tested.
		pos = name.lastIndexOf('_');
		if ('#' != name.charAt(pos + 1))
		{
			// simplified color insert
			if (name.endsWith("BLACK"))
			{
				yValue = yMin;
				// Half the code range, 1 << (bits - 1), equals the midpoint of cbcrMin..cbcrMax:
				// 128 at 8 bits, 512 at 10.
				cbValue = crValue = 1 << (frameInfo.getBitsPerComponent() - 1);
			}
			else if (name.endsWith("GRAY"))
			{
				// Luma at half the code range too, 128 at 8 bits, which lies between yMin and
				// yMax.
				cbValue = crValue = yValue = 1 << (frameInfo.getBitsPerComponent() - 1);
			}
			else if (name.endsWith("WHITE"))
			{
				yValue = yMax;
				cbValue = crValue = 1 << (frameInfo.getBitsPerComponent() - 1);
			}
			else if (name.endsWith("RED"))
			{
				// The fixed colour codes are 10-bit and scaled to the bit depth: at 8 bits RED is Y
				// 62, Cb 102 and Cr 240.
				yValue	  = code10(250);
				cbValue	  = code10(409);
				crValue	  = code10(960);
			}
			else if (name.endsWith("GREEN"))
			{
				yValue	  = code10(690);
				cbValue	  = code10(166);
				crValue	  = code10(104);
			}
			else if (name.endsWith("BLUE"))
			{
				yValue	  = code10(126);
				cbValue	  = code10(960);
				crValue	  = code10(471);
			}
			else if (name.endsWith("YELLOW"))
			{
				yValue	  = code10(876);
				cbValue	  = code10(64);
				crValue	  = code10(552);
			}
			else if (name.endsWith("CYAN"))
			{
				yValue	  = code10(753);
				cbValue	  = code10(614);
				crValue	  =  code10(64);
			}
			else if (name.endsWith("MAGENTA"))
			{
				yValue	  = code10(313);
				cbValue	  = code10(857);
				crValue	  = code10(919);
			}
		}
		
		// Unrecognised colour words leave all values at 0, so this check fails and frameBuffer is
		// left untouched.
		if (0 < yValue && 0 < cbValue && 0 < crValue)
		{
			frameBuffer	= FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
			
			int				frameHeight	= frameInfo.getHeight();
			int				frameWidth	= frameInfo.getWidth();
			int				line;
			int				pixel;
			int		[][]	yData		= frameBuffer.Y();
			int		[][]	cbData		= frameBuffer.Cb();
			int		[][]	crData		= frameBuffer.Cr();
			
			// clamp luma
			for (line = 0; frameHeight > line; ++line)
			{
				for (pixel = 0; frameWidth > pixel; ++pixel)
				{
					// The clamp keeps scaled codes inside the legal range; at 8 bits, YELLOW's Cb,
					// code10(64) = 16, sits exactly on cbcrMin.
					yData[line][pixel] = Math.max(Math.min(yValue, yMax), yMin);
				}
			}
			
			// clamp chroma
			int	chromaWidth;
			
			chromaWidth = (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling()) ? frameWidth >>> 1 : frameWidth;
		
			for (line = 0; frameHeight > line; ++line)
			{
				for (pixel = 0; chromaWidth > pixel; ++pixel)
				{
					cbData[line][pixel] = Math.max(Math.min(cbValue, cbcrMax), cbcrMin);
					crData[line][pixel] = Math.max(Math.min(crValue, cbcrMax), cbcrMin);
				}
			}
		}
	}

    
	/**
	 * A 10-bit video code at this frame's bit depth: 960 is 240 at 8 bits.
	 */
	private int code10(int value)
	{
		// Integer arithmetic: 250 becomes 62 at 8 bits (64000 / 1024) and 1000 at 12 bits, and
		// even at 16 bits the product stays well inside int.
		return value * (1 << frameInfo.getBitsPerComponent()) / 1024;
	}

	private void createColorGrid()
	{
		// These codes are 10-bit and scaled to the bit depth where they are written. The index
		// below only reaches rows 0..3.
		int                 yCbCr[][] = {
			// {y,cb,cr}
            {250, 409, 960},    // R
            {690, 166, 104},    // G
            {126, 960, 471},    // B
            {876,  64, 552},    // Y
            {753, 614,  64},    // C
			{313, 857, 919},	// M
        };

		frameBuffer	= FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);

		int				frameHeight	= frameInfo.getHeight();
		int				frameWidth	= frameInfo.getWidth();
		int				line;
		int				pixel;
		int		[][]	yData		= frameBuffer.Y();
		int		[][]	cbData		= frameBuffer.Cb();
		int		[][]	crData		= frameBuffer.Cr();
		
		for (line = 0; frameHeight > line; ++line)
		{
			for (pixel = 0; frameWidth > pixel; ++pixel)
			{
				yData[line][pixel] = code10(yCbCr[(0 == (line & 8) ? 0 : 2) + (0 == (pixel & 8) ? 0 : 1)][0]);
			}
		}

		int	chromaWidth;
		
		chromaWidth = (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling()) ? frameWidth >>> 1 : frameWidth;
		// TODO 4:4:4:4
        
		for (line = 0; frameHeight > line; ++line)
		{
			// In 4:2:2, chroma sample n covers luma pixels 2n and 2n+1, so testing bit 4 of n
			// matches testing bit 8 of the luma column. Sample 4 covers pixels 8 and 9, both in
			// the second block.
			int mask = (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling()) ? 4 : 8;
			
			for (pixel = 0; chromaWidth > pixel; ++pixel)
			{
				cbData[line][pixel] = code10(yCbCr[(0 == (line & 8) ? 0 : 2) + (0 == (pixel & mask) ? 0 : 1)][1]);
				crData[line][pixel] = code10(yCbCr[(0 == (line & 8) ? 0 : 2) + (0 == (pixel & mask) ? 0 : 1)][2]);
			}
		}
	}

	/**
	 * Noise comes from an unseeded Random, so each build and each run differs. The noise is drawn
	 * once, and readFrame returns it unchanged for every frame.
	 */
	private void createRateControl()
	{
		// The variant is chosen by the end of the name, before any timecode suffix. If neither
		// suffix matches, nothing is created and frameBuffer keeps its earlier value.
		String name = patternName.endsWith("_WITH_TC") ? patternName.substring(0, patternName.length() - 8) : patternName;
		if (name.endsWith("LUMA_ZONE_PLATE_WITH_NOISE"))
		{
			// Allocates the buffer and paints the whole frame; the band and the noise then
			// overwrite the lower rows.
			createLumaZonePlate();
			
			int				frameHeight	= frameInfo.getHeight();
			int				frameWidth	= frameInfo.getWidth();
			int				line;
			int				pixel;
			int				startLine;
			int				endLine;
			int		[][]	yData		= frameBuffer.Y();
			int		[][]	cbData		= frameBuffer.Cb();
			int		[][]	crData		= frameBuffer.Cr();
			Random			randomGenerator;
			
			// At 1080 lines the band is rows 660..719 (22/36 of the height plus 2/36), and noise
			// starts at row 720 (24/36). At 720 lines the band is 440..479 and noise starts at
			// 480.
			startLine = (frameHeight * 22 / 36);
			endLine   = startLine + (frameHeight * 2 / 36);
			
			for (line = startLine; endLine > line; ++line)
			{
				for (pixel = 0; frameWidth > pixel; ++pixel)
				{
					yData[line][pixel] = yMin;
				}
			}
			
			int	chromaWidth;
		
			chromaWidth = (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling()) ? frameWidth >>> 1 : frameWidth;

			startLine = (frameHeight * 22 / 36);
			endLine   = startLine + (frameHeight * 2 / 36);
			
			for (line = startLine; endLine > line; ++line)
			{
				for (pixel = 0; chromaWidth > pixel; ++pixel)
				{
					cbData[line][pixel] = crData[line][pixel] = cbcrMin;
				}
			}
			
			startLine = (frameHeight * 24 / 36);
			
			randomGenerator = new Random();
			
			for (line = startLine; frameHeight > line; ++line)
			{
				for (pixel = 0; frameWidth > pixel; ++pixel)
				{
					// nextInt(n) returns 0..n-1, so luma noise covers yMin..yMax-1, that is
					// 16..234 at 8 bits.
					yData[line][pixel] = yMin + randomGenerator.nextInt(yMax - yMin);
				}
			}
			
			startLine = (frameHeight * 24 / 36);
			for (line = startLine; frameHeight > line; ++line)
			{
				for (pixel = 0; chromaWidth > pixel; ++pixel)
				{
					// Cb and Cr draw independently from cbcrMin..cbcrMax-1, over the chroma width
					// only.
					cbData[line][pixel] = cbcrMin + randomGenerator.nextInt(cbcrMax - cbcrMin);
					crData[line][pixel] = cbcrMin + randomGenerator.nextInt(cbcrMax - cbcrMin);
				}
			}
		}
		else if (name.endsWith("ALL_NOISE"))
		{
			// Same per-sample ranges as the noise part of the zone-plate variant, applied to the
			// whole frame.
			frameBuffer	= FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
			
			int				frameHeight	= frameInfo.getHeight();
			int				frameWidth	= frameInfo.getWidth();
			int				line;
			int				pixel;
			int		[][]	yData		= frameBuffer.Y();
			int		[][]	cbData		= frameBuffer.Cb();
			int		[][]	crData		= frameBuffer.Cr();
			Random			randomGenerator;
			
			randomGenerator = new Random();
			
			for (line = 0; frameHeight > line; ++line)
			{
				for (pixel = 0; frameWidth > pixel; ++pixel)
				{
					yData[line][pixel] = yMin + randomGenerator.nextInt(yMax - yMin);
				}
			}

			int	chromaWidth;
			
			chromaWidth = (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling()) ? frameWidth >>> 1 : frameWidth;
			
			for (line = 0; frameHeight > line; ++line)
			{
				for (pixel = 0; chromaWidth > pixel; ++pixel)
				{
					cbData[line][pixel] = cbcrMin + randomGenerator.nextInt(cbcrMax - cbcrMin);
					crData[line][pixel] = cbcrMin + randomGenerator.nextInt(cbcrMax - cbcrMin);
				}
			}
		}
	}

	private void createInterlacedTestPattern()
	{
		frameBuffer	= FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
		
		int				frameHeight	= frameInfo.getHeight();
		int				frameWidth	= frameInfo.getWidth();
		int				line;
		int				pixel;
		int		[][]	yData		= frameBuffer.Y();
		int		[][]	cbData		= frameBuffer.Cb();
		int		[][]	crData		= frameBuffer.Cr();
		Random			randomGenerator;
		
		randomGenerator = new Random();
		
		for (line = 0; frameHeight > line; line += 2)
		{
			for (pixel = 0; frameWidth > pixel; ++pixel)
			{
				yData[line][pixel] = yMin + randomGenerator.nextInt(yMax - yMin);
			}
		}
		

		int	chromaWidth;
		
		chromaWidth = (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling()) ? frameWidth >>> 1 : frameWidth;
		
		for (line = 0; frameHeight > line; line += 2)
		{
			for (pixel = 0; chromaWidth > pixel; ++pixel)
			{
				cbData[line][pixel] = cbcrMin + randomGenerator.nextInt(cbcrMax - cbcrMin);
				crData[line][pixel] = cbcrMin + randomGenerator.nextInt(cbcrMax - cbcrMin);
			}
		}
	    
	    // These are 10-bit codes written without code10 and then clamped. At 10 bits they are used
	    // as they are; at 8 bits, luma 876 becomes 235, Cb 64 stays 64 and Cr 552 becomes 240.
	    int yValue	  = 876;
	    int cbValue	  = 64;
	    int crValue	  = 552;
		
		// draw odd lines
		for (line = 1; frameHeight > line; line += 2)
		{
			for (pixel = 0; frameWidth > pixel; ++pixel)
			{
				yData[line][pixel] = Math.max(Math.min(yValue, yMax), yMin);
			}
		}
		
		// clamp chroma
		for (line = 1; frameHeight > line; line += 2)
		{
			for (pixel = 0; chromaWidth > pixel; ++pixel)
			{
				cbData[line][pixel] = Math.max(Math.min(cbValue, cbcrMax), cbcrMin);
				crData[line][pixel] = Math.max(Math.min(crValue, cbcrMax), cbcrMin);
			}
		}
	}

	// SMPTE HD color bars, drawn in four horizontal sections:
	//   upper 7/12:  40% gray side panels, 75% white, yellow, cyan, green, magenta, red, blue
	//   next 1/12:   100% cyan, 75% white, 100% blue
	//   next 1/12:   100% yellow, black, black to white ramp, white, 100% red
	//   lower 3/12:  15% gray side panels, black, white, black and near-black steps
	// Only frames 1920 or 1280 pixels wide are filled.
	private void createSMPTEColorBarsTestPattern() 
	{
		frameBuffer	= FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);

		int		[][]	yData			= frameBuffer.Y();
		int		[][]	cbData			= frameBuffer.Cb();
		int		[][]	crData			= frameBuffer.Cr();
		int				frameWidth		= frameInfo.getWidth();
		int				frameHeight	    = frameInfo.getHeight();
		int				line;
		int				pixel;
        int             upperHalf;
		int				yValue;
		int				cbValue;
		int				crValue;
		
		// At 1920 wide, barWidth is 1440/7 = 205 and colBar is 240, so the seven bars cover
		// columns 240..1674 and the right panel 1675..1919. At 1280 wide they are 137 and 160,
		// with bars on 160..1118.
		int				barWidth	= frameWidth * 3 / 4 / 7;
		int				colWidth	= frameWidth / 4;
		int				colBar		= colWidth / 2;

        if (1920 == frameWidth || 1280 == frameWidth)
        {
			// Section bounds use integer division of the height: at 1080 lines the sections are
			// rows 0..629, 630..719, 720..809 and 810..1079.
			upperHalf = (frameInfo.getHeight() * 7 / 12);
            for (line = 0; upperHalf > line; ++line)
            {
                for (pixel = 0; frameWidth > pixel; ++pixel)
                {
                    // Each pixel walks the cumulative bar edges in order, and the first bound it
                    // falls below picks its value. Constants are chosen by bit depth: the 10-bit
                    // value, or the 8-bit value for any other depth.
                    if (colBar > pixel)
                    {
                        // left edge 40% gray
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x19e : 0x68);

                    }
                    else if ((colBar + barWidth) > pixel) 
                    {
                        // color bar 1 75% white
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x2d1 : 0xb4);

                    }
                    else if ((colBar + barWidth*2) > pixel)  // color bar 2 yellow
                    {
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x2a2 : 0xa8);

                    }
                    else if ((colBar + barWidth*3) > pixel)  // color bar 3 cyan
                    {
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x245 : 0x91);

                    }
                    else if ((colBar + barWidth*4) > pixel) // color bar 4 green
                    {
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x216 : 0x85);
    
                    }
                    else if ((colBar + barWidth*5) > pixel)// color bar 5 magenta
                    {
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0xfb : 0x3f);

                    }
                    else if ((colBar + barWidth*6) > pixel) // color bar 6 red
                    {
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0xcc : 0x33);

                    }
                    else if ((colBar + barWidth*7) > pixel)  // color bar 7 blue
                    {
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x6f : 0x1c);

                    }
                    else
                    {
                        // right edge 40% gray
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x19e : 0x68);
                    }

                    yData[line][pixel] = yValue;
               }
            }
            
            for (line = 0; upperHalf > line; ++line)
            {
                for (pixel = 0; frameWidth > pixel; ++pixel)
                {
                    if (colBar > pixel)
                    {
                        // left edge 40% gray
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                    }
                    else if ((colBar + barWidth) > pixel) 
                    {
                        // color bar 1 75% white
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                    }
                    else if ((colBar + barWidth*2) > pixel) // color bar 2 yellow
                    {
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x0b0 : 0x2c);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x21f : 0x88);

                    }
                    else if ((colBar + barWidth*3) > pixel) // color bar 3 cyan
                    {
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x24d : 0x93);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x0b0 : 0x2c);
                    }
                    else if ((colBar + barWidth*4) > pixel)// color bar 4 green
                    {
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x0fd : 0x3f);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x0cf : 0x34);
                    }
                    else if ((colBar + barWidth*5) > pixel) // color bar 5 magenta
                    {
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x303 : 0xc1);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x331 : 0xcc);
                    }
                    else if ((colBar + barWidth*6) > pixel) // color bar 6 red
                    {
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x1b3 : 0x6d);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x350 : 0xd4);
                    }
                    else if ((colBar + barWidth*7) > pixel)  // color bar 7 blue
                    {
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x350 : 0xd4);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x1e1 : 0x78);
                    }
                    else
                    {
                        // right edge 40% gray
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                    }
                    
                    // In 4:2:2 both pixels of a pair write chroma sample pixel >>> 1, so the odd
                    // pixel's value stands. Because barWidth is odd, some bar edges fall inside a
                    // pair: at 1920 wide, columns 444 and 445 share sample 222, and it takes the
                    // second bar's chroma.
                    if (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling())
                    {				
						cbData[line][pixel >>> 1] = cbValue;
						crData[line][pixel >>> 1] = crValue;
					}
					else		// TODO 4:4:4:x
					{
						cbData[line][pixel] = cbValue;
						crData[line][pixel] = crValue;
					}
				}
			}
			
			// step 2
			upperHalf = (frameInfo.getHeight() * 8 / 12);
			for (line = (frameInfo.getHeight() * 7 / 12); upperHalf > line; ++line)
            {
                for (pixel = 0; frameWidth > pixel; ++pixel)
                {
                    // Both 75% white branches use the same values, so the region from colBar to
                    // colBar + 7*barWidth is uniform.
                    if (colBar > pixel)
                    {
                        // left edge 100% cyan
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x2f2 : 0xbc);

                    }
                    else if ((colBar + barWidth) > pixel) 
                    {
                        // 75% white
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x2d1 : 0xb4);

                    }
                    else if ((colBar + barWidth*7) > pixel)  // 75% white
                    {
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x2d1 : 0xb4);

                    }
                    else
                    {
                        // right edge 100% blue
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x07f : 0x20);

                    }

                    yData[line][pixel] = yValue;
               }
            }

            for (line = (frameInfo.getHeight() * 7 / 12); upperHalf > line; ++line)
            {
                for (pixel = 0; frameWidth > pixel; ++pixel)
                {
                    if (colBar > pixel)
                    {
                        // left edge 100% cyan
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x267 : 0x9a);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x040 : 0x10);
                    }
                    else if ((colBar + barWidth) > pixel) 
                    {
                        // 75% white
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                    }
                    else if ((colBar + barWidth*7) > pixel) // 75% white
                    {
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                    }
                    else
                    {
                        // right edge 100% blue
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x3c0 : 0xf0);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x1d7 : 0x76);
                    }
                    
                    if (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling())
					{				
						cbData[line][pixel >>> 1] = cbValue;
						crData[line][pixel >>> 1] = crValue;
					}
					else		// TODO 4:4:4:x
					{
						cbData[line][pixel] = cbValue;
						crData[line][pixel] = crValue;
					}
				}
			}
			
			// step 3
			upperHalf = (frameInfo.getHeight() * 9 / 12);
			for (line = (frameInfo.getHeight() * 8 / 12); upperHalf > line; ++line)
            {
                for (pixel = 0; frameWidth > pixel; ++pixel)
                {
                    if (colBar > pixel)
                    {
                        // left edge 100% yellow
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x36d : 0xdb);

                    }
                    else if ((colBar + barWidth) > pixel) 
                    {
                        // black
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x040 : 0x10);
                    }
                    else if ((colBar + barWidth*6) > pixel) // black to white
                    {
                        if (10 == frameInfo.getBitsPerComponent())
                        {
                            // The ramp runs over five bar widths; at 1920 wide it spans columns
                            // 445..1469. The last column gives 64 + 1024*876/1025 = 939 at 10
                            // bits, and the 8-bit form gives 234.
                            yValue = 0x040 + (pixel - (colBar + barWidth)) * 876 / (5 * barWidth);
                        }
                        else
                        {
                            yValue = 0x10 + (pixel - (colBar + barWidth)) * 219 / (5 * barWidth);
                        }
                    }
                    else if ((colBar + barWidth*7) > pixel)  // white
                    {
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x3ac : 0xeb);
                    }
                    else
                    {
                        // right edge 100% red
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x0fa : 0x3f);
                    }

                    yData[line][pixel] = yValue;
               }
            }
			
			for (line = (frameInfo.getHeight() * 8 / 12); upperHalf > line; ++line)
            {
                for (pixel = 0; frameWidth > pixel; ++pixel)
                {
                    if (colBar > pixel)
                    {
                        // left edge 100% yellow
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x040 : 0x10);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x229 : 0x8a);
                    }
                    else if ((colBar + barWidth) > pixel) 
                    {
                        // black
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                    }
                    else if ((colBar + barWidth*6) > pixel) // black to white
                    {
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                    }
                    else if ((colBar + barWidth*7) > pixel)  // white
                    {
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                    }
                    else
                    {
                        // right edge 100% red
                        cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x199 : 0x66);
                        crValue = (10 == frameInfo.getBitsPerComponent() ? 0x3c0 : 0xf0);
                    }

                    if (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling())
					{				
						cbData[line][pixel >>> 1] = cbValue;
						crData[line][pixel >>> 1] = crValue;
					}
					else		// TODO 4:4:4:x
					{
						cbData[line][pixel] = cbValue;
						crData[line][pixel] = crValue;
					}
				}
			}
			
			// step 4
			// define helpers

			int phase1End = (colBar + barWidth*3 / 2);
			// barWidth*3/2 evaluates as (barWidth*3)/2. At 1920 wide this gives black 240..546,
			// white 547..956 and black 957..1126. It continues with below black 1127..1194, black
			// 1195..1262, slightly above 1263..1331, black 1332..1399, further above 1400..1467,
			// black 1468..1674, then grey.
			int phase2End = (phase1End + barWidth*2);
			int phase3End = (phase2End + (barWidth*5/6));
			
			upperHalf = (frameInfo.getHeight());
			for (line = (frameInfo.getHeight() * 9 / 12); upperHalf > line; ++line)
            {
                for (pixel = 0; frameWidth > pixel; ++pixel)
                {
					
                    if (colBar > pixel)		// left edge 15% gray
                    {
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x0c3 : 0x31);
                    }
                    else if (phase1End > pixel)
                    {
                        // black
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x040 : 0x10);

                    }
                    else if (phase2End  > pixel) 
                    {
                        // white
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x3ac : 0xeb);
                    }
                    else if (phase3End > pixel)
                    {
                        // black
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x040 : 0x10);
                    }
					else if ((phase3End + barWidth/3) > pixel)		// below black
					{
						yValue = (10 == frameInfo.getBitsPerComponent() ? 0x02e : 0x0c);
					}
					else if ((phase3End + barWidth*2/3) > pixel)	// black
					{
						yValue = (10 == frameInfo.getBitsPerComponent() ? 0x040 : 0x10);
					}
					else if ((phase3End + barWidth*3/3) > pixel)	// slightly above black
					{
						yValue = (10 == frameInfo.getBitsPerComponent() ? 0x052 : 0x14);
					}
					else if ((phase3End + barWidth*4/3) > pixel)	// black
					{
						yValue = (10 == frameInfo.getBitsPerComponent() ? 0x040 : 0x10);
					}
					else if ((phase3End + barWidth*5/3) > pixel)	// further above black
					{
						yValue = (10 == frameInfo.getBitsPerComponent() ? 0x063 : 0x19);
					}
					else if ((colBar + barWidth*7) > pixel)		// black
                    {  
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x040 : 0x10);
                    }
                    else   // right edge 15% gray
                    {
                        yValue = (10 == frameInfo.getBitsPerComponent() ? 0x0c3 : 0x31);
                    }

                    yData[line][pixel] = yValue;
               }
            }

			for (line = (frameInfo.getHeight() * 9 / 12); upperHalf > line; ++line)
            {
                for (pixel = 0; frameWidth > pixel; ++pixel)
                {
					// The whole bottom section has mid-range chroma, so the values are the same
					// for every pixel.
					cbValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);
                    crValue = (10 == frameInfo.getBitsPerComponent() ? 0x200 : 0x80);					

                    if (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling())
					{				
						cbData[line][pixel >>> 1] = cbValue;
						crData[line][pixel >>> 1] = crValue;
					}
					else
					{
						cbData[line][pixel] = cbValue;
						crData[line][pixel] = crValue;
					}
				}
			}
		}
	}

	
	/**
	 * Renders a timecode string into a four-byte-per-pixel ABGR image that redrawTimecodeOverlay
	 * reads byte by byte. The image is sized once, from the pixel bounds of a sample string, and
	 * reused for every frame.
	 */
	class TimecodeOverlay
	{
		private BufferedImage		overlay;
		private Graphics2D 			graphics;
		private Font 				font;
		/**
		 * Antialiasing and fractional metrics are on, matching the hints set on graphics below; it
		 * is used both to size the image and to lay out each string in draw.
		 */
		FontRenderContext	fontRenderContext;
		private int 				width;
		private int 				height;
		/**
		 * Extra pixels added to the measured text size; draw puts all of it above the text.
		 */
		private int 				margin = 10;
		
		TimecodeOverlay(int frameWidth, int frameHeight)
		{
			// Provisional size, a quarter of the frame width by a tenth of its height, used only
			// to scale the font; the image is replaced below.
			width	= frameWidth / 4;
			height	= frameHeight / 10;
			overlay = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D 	graphics;
			
			graphics 			= overlay.createGraphics();
			
			Font 				font;
			
			// scale the font so that a full timecode string fills the initial overlay width
			font = Font.decode("Arial");
			String text = "00:00:00;00";
			FontMetrics fontMetrics = graphics.getFontMetrics(font);
			Rectangle2D boundingRectangle = fontMetrics.getStringBounds(text, graphics);
			this.font = font.deriveFont((float)(font.getSize2D() * width / boundingRectangle.getWidth()));
			
			fontRenderContext = new FontRenderContext(null, true, true);
			TextLayout			layout = new TextLayout(text, this.font, fontRenderContext);
			// Pixel bounds cover only the inked area, which is tighter than the advance-based
			// string bounds; they set the final image size, plus margin.
			boundingRectangle = layout.getPixelBounds(null, 0, 0);
			width		=	(int)boundingRectangle.getWidth() + margin;
			height		=	(int)boundingRectangle.getHeight() + margin;
			overlay		=	new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
			// The field graphics draws on the final image; the local one drew on the provisional
			// image and is not kept.
			this.graphics	=	overlay.createGraphics();
			this.graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			this.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			this.graphics.setFont(this.font);
		}
		
		/**
		 * Reports the final image size, which can differ from the provisional frame-based size.
		 */
		int getWidth()
		{ 	
			if (null != overlay)
			{
				return overlay.getWidth();
			}
			else
			{
				throw new InvalidParameterException("Invalid parameter overlay(null)");
			}
		}
		
		int getHeight()
		{ 
			if (null != overlay)
			{
				return overlay.getHeight(); 	
			}
			else
			{
				throw new InvalidParameterException("Invalid parameter overlay(null)");
			}
		}			
		
		byte [] getData()
		{ 
			if (null != overlay)
			{
				// DataBufferByte.getData returns the raster's backing array itself, so text drawn
				// through graphics is visible to callers without copying; a TYPE_4BYTE_ABGR image
				// uses a DataBufferByte, so the cast holds.
				return ((DataBufferByte)overlay.getRaster().getDataBuffer()).getData();	
			}
			else
			{
				throw new InvalidParameterException("Invalid parameter overlay(null)");
			}
		}
		
		void draw(String text)
		{
			if (null != overlay && null != font)
			{
				// Clears the whole image first so that digits from the previous frame do not
				// remain.
				graphics.clearRect(0, 0, width, height);
				
				TextLayout			layout = new TextLayout(text, font, fontRenderContext);
				Rectangle			r = layout.getPixelBounds(null, 0, 0);
				// r.y is the ink top relative to the baseline, usually negative, so drawing the
				// baseline at -r.y + margin puts the ink top margin rows down. Because the overlay
				// height is the sample's ink height plus margin, ink of the same height ends on
				// the last row.
				layout.draw(graphics, 0, -r.y + margin);
			}
			else
			{
				throw new InvalidParameterException("Invalid parameter overlay(null)");
			}
		}
	}
}
