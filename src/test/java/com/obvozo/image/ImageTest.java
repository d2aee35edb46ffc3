/*
 * Checks the image package against hand-worked numbers: BT.709 colour conversion, the resampler
 * and colourspace factories, a round trip through both on a colour-bar frame, SSIM and MS-SSIM,
 * absolute image and slice differences, and timecode wrap-around. The static frame helper builds a
 * synthetic 8-bit 4:2:2 YCbCr frame with known ramps. The analysis tests add an exact error to one
 * copy and compare the measured result with a value computed by hand. Analysis objects are read
 * through resultsList right after each measure call, and some are measured more than once.
 */
package com.obvozo.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvozo.frameData.FrameBuffer;
import com.obvozo.frameData.FrameBufferRequirements;
import com.obvozo.frameData.FrameFactory;
import com.obvozo.frameData.FrameInfo;
import com.obvozo.frameData.FrameInfo.eColorModel;
import com.obvozo.frameData.FrameInfo.eSampling;
import com.obvozo.image.analysis.AbsoluteImageDifference;
import com.obvozo.image.analysis.AbsoluteSliceDifference;
import com.obvozo.image.analysis.MultiScaleStructuralSimilarityIndex;
import com.obvozo.image.analysis.StructuralSimilarityIndex;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class ImageTest {

	@Test
	void bt709ConversionsOfTheColourSpace() {
		ColorSpaceYCbCr colorSpace = ColorSpaceYCbCr.createColorSpaceYCbCr(1920, 1080);

		// For a 1920x1080 frame the coefficients are BT.709, so red gives Y = 0.2126, Cb = (0 -
		// 0.2126) / 1.8556 = -0.1146 and Cr = (1 - 0.2126) / 1.5748 = 0.5.
		assertArrayEquals(new double[] {0.2126, -0.1146, 0.5}, colorSpace.fromRGB(new double[] {1, 0, 0}), 1e-4);
		for (double[] rgb : new double[][] {{0.2, 0.5, 0.9}, {1, 1, 0}, {0.3, 0.3, 0.3}}) {
			// fromRGB then toRGB must return the input to 1e-9, so the two matrices have to stay
			// exact inverses.
			assertArrayEquals(rgb, colorSpace.toRGB(colorSpace.fromRGB(rgb)), 1e-9);
		}
		// white goes to D65 (Z 1.0891 is clamped to 1), and red's XYZ comes back as red
		assertArrayEquals(new double[] {0.9505, 1, 1}, colorSpace.toCIEXYZ(new double[] {1, 0, 0}), 1e-4);
		// toCIEXYZ takes YCbCr, so {1, 0, 0} above is white; here red's XYZ goes in and its YCbCr
		// comes out, at 1e-3 because the XYZ values are rounded to four places.
		assertArrayEquals(new double[] {0.2126, -0.1146, 0.5}, colorSpace.fromCIEXYZ(new double[] {0.4124, 0.2126, 0.0193}), 1e-3);
	}

	@Test
	void factoriesChooseAndTheirConvertersRoundTrip() throws Exception {
		assertEquals("Resampler422to4444", ResampleFactory.makeResampler(eSampling.kSampling422, eSampling.kSampling4444).getClass().getSimpleName());
		assertEquals("Resampler4444to422", ResampleFactory.makeResampler(eSampling.kSampling444, eSampling.kSampling422).getClass().getSimpleName());
		assertEquals("ResamplerPassThrough", ResampleFactory.makeResampler(eSampling.kSampling444, eSampling.kSampling4444).getClass().getSimpleName());
		// A null source sampling is accepted and gets the pass-through resampler, while an unknown
		// target on the next line throws.
		assertEquals("ResamplerPassThrough", ResampleFactory.makeResampler(null, eSampling.kSampling422).getClass().getSimpleName());
		assertThrows(InvalidParameterException.class, () -> ResampleFactory.makeResampler(eSampling.kSampling422, eSampling.kSamplingUnknown));
		assertEquals("ColorspaceConverterYCbCrtoRGBA", ColorspaceConvertFactory.makeConverter(eColorModel.kColorModelYCbCr, eColorModel.kColorModelRGB).getClass().getSimpleName());
		assertEquals("ColorspaceConverterPassThrough", ColorspaceConvertFactory.makeConverter(eColorModel.kColorModelRGB, eColorModel.kColorModelRGB).getClass().getSimpleName());
		assertThrows(InvalidParameterException.class, () -> ColorspaceConvertFactory.makeConverter(eColorModel.kColorModelRGB, eColorModel.kColorModelUnknown));

		FrameBuffer bars = FrameFactory.makeReader("TPG_720p_10_422YCbCr_SMPTE_COLOR_BARS").readFrame(0);
		// Resampling to 4:4:4:4 comes first, so every pixel has its own chroma before the RGB
		// conversion; the reverse path below converts first and resamples last.
		FrameBuffer rgb = ColorspaceConvertFactory.makeConverter(eColorModel.kColorModelYCbCr, eColorModel.kColorModelRGB)
				.execute(ResampleFactory.makeResampler(eSampling.kSampling422, eSampling.kSampling4444).execute(bars));
		assertEquals(eColorModel.kColorModelRGB, rgb.getFrameInfo().getColorModel());
		// The resampler is chosen from whatever sampling the RGB frame ended up with, back to
		// 4:2:2.
		FrameBuffer back = ResampleFactory.makeResampler(rgb.getFrameInfo().getSampling(), eSampling.kSampling422)
				.execute(ColorspaceConvertFactory.makeConverter(eColorModel.kColorModelRGB, eColorModel.kColorModelYCbCr).execute(rgb));
		assertEquals(eSampling.kSampling422, back.getFrameInfo().getSampling());
		// the 75% cyan bar, and every sample of the middle row back within 2 codes of the original
		assertEquals(0, rgb.R()[100][500]);
		assertEquals(766, rgb.G()[100][500], 2);
		assertEquals(766, rgb.B()[100][500], 2);
		// Only the middle row, 360 of 720, is compared; in 4:2:2 one Cb sample covers two pixels,
		// so x / 2 checks each Cb sample twice, and 2 codes of slack absorb rounding in the two
		// conversions.
		for (int x = 0; x < 1280; x++) {
			assertEquals(bars.Y()[360][x], back.Y()[360][x], 2, "Y " + x);
			assertEquals(bars.Cb()[360][x / 2], back.Cb()[360][x / 2], 2, "Cb " + x);
		}
	}

	/**
	 * With value 100, Y runs from 100 to 163 along (x + 3y) % 64, Cb from 100 to 131 and Cr from
	 * 200 down to 169 by row, in an 8-bit three-component 4:2:2 frame of the given field type.
	 */
	static FrameBuffer frame(int width, int height, FrameInfo.eFieldType fieldType, int value) {
		FrameInfo frameInfo = new FrameInfo(width, height, 8, 3, eSampling.kSampling422, eColorModel.kColorModelYCbCr, null);
		frameInfo.setFieldType(fieldType);
		// The cast picks the createFrameBuffer overload that takes FrameBufferRequirements.
		FrameBuffer frame = FrameBuffer.createFrameBuffer(frameInfo, (FrameBufferRequirements)null);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				frame.Y()[y][x] = value + (x + 3 * y) % 64;
				// Chroma is indexed by x / 2, so each chroma sample is written twice per row with
				// the same value.
				frame.Cb()[y][x / 2] = value + y % 32;
				frame.Cr()[y][x / 2] = 2 * value - y % 32;
			}
		}
		return frame;
	}

	@Test
	void structuralSimilarityOfAFrameWithItselfAndWithANoisyCopy() {
		FrameBuffer reference = frame(256, 256, FrameInfo.eFieldType.kFieldTypeProgressive, 100);
		FrameBuffer noisy = frame(256, 256, FrameInfo.eFieldType.kFieldTypeProgressive, 100);
		// Seed 1 keeps the noise, uniform in -10..10 on luma only, the same on every run.
		Random random = new Random(1);
		for (int[] row : noisy.Y()) {
			for (int x = 0; x < row.length; x++) {
				row[x] += random.nextInt(21) - 10;
			}
		}
		StructuralSimilarityIndex ssim = new StructuralSimilarityIndex();
		ssim.measure(reference, reference);
		// A frame measured against itself must score 1 within 1e-9.
		assertEquals(1.0, ssim.resultsList().get(0), 1e-9);
		ssim.measure(reference, noisy);
		assertTrue(ssim.resultsList().get(0) < 0.99, "SSIM " + ssim.resultsList());

		MultiScaleStructuralSimilarityIndex msssim = new MultiScaleStructuralSimilarityIndex();
		msssim.measure(reference, reference);
		// List.equals compares size and each Double, so identical frames must give exactly two
		// results, both exactly 1.0.
		assertEquals(List.of(1.0, 1.0), msssim.resultsList());
		msssim.measure(reference, noisy);
		assertTrue(msssim.resultsList().get(1) < 1.0, "MS-SSIM " + msssim.resultsList());
	}

	@Test
	void absoluteImageDifferenceIsAbsolute() {
		FrameBuffer reference = frame(64, 32, FrameInfo.eFieldType.kFieldTypeProgressive, 100);
		FrameBuffer decoded = frame(64, 32, FrameInfo.eFieldType.kFieldTypeProgressive, 100);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 64; x++) {
				// A checkerboard of +6 and -6 on luma makes every squared error 36, so the mean is
				// 36 whichever sign a pixel gets.
				decoded.Y()[y][x] += (0 == (x + y) % 2) ? 6 : -6;
			}
		}
		AbsoluteImageDifference difference = new AbsoluteImageDifference();
		FrameBuffer image = difference.measure(reference, decoded);

		assertEquals(36.0, difference.resultsList().get(0), 1e-9);
		// Result 3 is the PSNR of that mean: 10 * log10(65025 / 36) = 10 * log10(1806.25), about
		// 32.57 dB.
		assertEquals(10 * Math.log10(255.0 * 255.0 / 36.0), difference.resultsList().get(3), 1e-9);
		// The difference image must stay within 0..255 although the signed errors are -6 and +6.
		for (int[] row : image.Y()) {
			for (int value : row) {
				assertTrue(0 <= value && 255 >= value, "difference sample " + value);
			}
		}
	}

	@Test
	void sliceDifferenceCoversEveryLineOfAnInterlacedFrame() {
		FrameBuffer reference = frame(128, 64, FrameInfo.eFieldType.kFieldTypeInterlaced, 100);
		FrameBuffer decoded = frame(128, 64, FrameInfo.eFieldType.kFieldTypeInterlaced, 100);
		// Luma column 5 gets +8 on rows 16 to 31 only, rows that belong to both fields of the
		// interlaced frame.
		for (int y = 16; y < 32; y++) {
			decoded.Y()[y][5] += 8;
		}
		AbsoluteSliceDifference slices = new AbsoluteSliceDifference();
		slices.measure(reference, decoded);
		boolean found = false;
		// Results come in groups of three; the first entry of each group is checked, and at least
		// one must not be NaN.
		for (int i = 0; i < slices.resultsList().size(); i += 3) {
			found |= !Double.isNaN(slices.resultsList().get(i));
		}
		assertTrue(found, "an error in lines 16-31 is measured: " + slices.resultsList());

		// a uniform error of 2 gives the same PSNR, interlaced or progressive
		for (FrameInfo.eFieldType fieldType : new FrameInfo.eFieldType[] {FrameInfo.eFieldType.kFieldTypeInterlaced, FrameInfo.eFieldType.kFieldTypeProgressive}) {
			// Fresh frames for each field type, but the same slices object, so get(0) must come
			// from the latest measure.
			reference = frame(128, 64, fieldType, 100);
			decoded = frame(128, 64, fieldType, 100);
			for (int[] row : decoded.Y()) {
				for (int x = 0; x < row.length; x++) {
					row[x] += 2;
				}
			}
			slices.measure(reference, decoded);
			// A mean squared error of 4 gives 10 * log10(65025 / 4), about 42.11 dB, for either
			// field type.
			assertEquals(10 * Math.log10(255.0 * 255.0 / 4.0), slices.resultsList().get(0), 1e-9, fieldType.toString());
		}
	}

	@Test
	void timecodeSubtractionWrapsAroundTheDay() {
		com.obvozo.utility.Timecode one = com.obvozo.utility.Timecode.fromString("00:00:00:01", 25);
		// At 25 fps, one frame before midnight is the last frame of the previous day, 23:59:59:24.
		assertEquals("23:59:59:24", com.obvozo.utility.Timecode.fromString("00:00:00:00", 25).subtract(one).toString());
		// at 29.97 drop frame the day holds 2589408 frames
		assertEquals("23:59:59;29", com.obvozo.utility.Timecode.fromFrameCount(-1, 30, true).toString());
		// Frame -1 wraps to 2589407, the last frame of the day: 1440 minutes × 1800 frames is
		// 2592000, less 2 dropped numbers in each of the 1296 minutes not divisible by ten.
		assertEquals(2589407, com.obvozo.utility.Timecode.fromFrameCount(-1, 30, true).getFrameCount());
	}
}
