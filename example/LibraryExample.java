/*
 * Exercises the frame library the way a calling program would, with each step feeding the next
 * inside main. It generates an 8-bit 4:2:2 YCbCr colour-bar frame with a burnt-in timecode from a
 * test-pattern source name, then writes it as PNG and as .yuv8 and reads each file back. Next it
 * converts the frame read from .yuv8 to 4:4:4 RGB and back again, and measures how far the result
 * drifts from the input with three metrics. Last, it prints two frame counts as timecode and
 * converts example/clip.xml into an ALE in target/example.
 */
import com.obvozo.frameData.FrameBuffer;
import com.obvozo.frameData.FrameFactory;
import com.obvozo.frameData.FrameInfo.eColorModel;
import com.obvozo.frameData.FrameInfo.eSampling;
import com.obvozo.frameData.FrameWriter;
import com.obvozo.image.ColorspaceConvertFactory;
import com.obvozo.image.ResampleFactory;
import com.obvozo.image.analysis.AbsoluteImageDifference;
import com.obvozo.image.analysis.MultiScaleStructuralSimilarityIndex;
import com.obvozo.image.analysis.StructuralSimilarityIndex;
import com.obvozo.markerinoutconversionlib.avidaleconverterrtn;
import com.obvozo.utility.Timecode;

import java.io.File;

/**
 * Uses the frame library as a caller does: java -cp target/prores-transfer-2.2.0.jar example/LibraryExample.java
 * Writes its files into target/example.
 */
public class LibraryExample {
	public static void main(String[] args) throws Exception {
		File out = new File("target/example");
		// The result of mkdirs is not checked, so an existing target/example folder is simply
		// reused.
		out.mkdirs();

		// a test pattern frame, written as PNG and .yuv8 and read back
		FrameBuffer bars = FrameFactory.makeReader("TPG_1080p_8_422YCbCr_SMPTE_COLOR_BARS_WITH_TC").readFrame(0);
		// Each name is written and read back through the writer and reader that FrameFactory picks
		// from the path, and the read frame's size, sampling and colour model are printed.
		for (String name : new String[] {"bars.png", "bars.yuv8"}) {
			String path = new File(out, name).getPath();
			FrameWriter writer = FrameFactory.makeWriter(path);
			writer.writeFrame(bars, 0);
			FrameBuffer read = FrameFactory.makeReader(path).readFrame(0);
			System.out.println("wrote and read " + path + ": " + read.getFrameInfo().getWidth() + "x" + read.getFrameInfo().getHeight()
					+ " " + read.getFrameInfo().getSampling() + " " + read.getFrameInfo().getColorModel());
		}
		// The conversion starts from what the .yuv8 file holds rather than from the generated
		// frame, so any loss in that format is part of the round trip measured below.
		FrameBuffer yuv = FrameFactory.makeReader(new File(out, "bars.yuv8").getPath()).readFrame(0);

		// 4:2:2 YCbCr to 4:4:4 RGB and back
		FrameBuffer rgb = ColorspaceConvertFactory.makeConverter(eColorModel.kColorModelYCbCr, eColorModel.kColorModelRGB)
				.execute(ResampleFactory.makeResampler(eSampling.kSampling422, eSampling.kSampling4444).execute(yuv));
		// Planes are indexed [row][column], so [100][500] is the pixel at x 500, y 100.
		System.out.println("RGB of pixel (500, 100): " + rgb.R()[100][500] + ", " + rgb.G()[100][500] + ", " + rgb.B()[100][500]);
		// The resampler's source sampling is taken from rgb itself, so it matches whatever the
		// forward steps produced.
		FrameBuffer back = ResampleFactory.makeResampler(rgb.getFrameInfo().getSampling(), eSampling.kSampling422)
				.execute(ColorspaceConvertFactory.makeConverter(eColorModel.kColorModelRGB, eColorModel.kColorModelYCbCr).execute(rgb));

		// how close the round trip came
		AbsoluteImageDifference difference = new AbsoluteImageDifference();
		// The original .yuv8 frame is compared with the frame that went to RGB and back.
		difference.measure(yuv, back);
		// Result indexes 0 and 3 are printed as the Y MSE and Y PSNR.
		System.out.printf("round trip: Y MSE %.3f, Y PSNR %.2f dB%n", difference.resultsList().get(0), difference.resultsList().get(3));
		StructuralSimilarityIndex ssim = new StructuralSimilarityIndex();
		ssim.measure(yuv, back);
		System.out.printf("SSIM %.5f%n", ssim.resultsList().get(0));
		MultiScaleStructuralSimilarityIndex msssim = new MultiScaleStructuralSimilarityIndex();
		msssim.measure(yuv, back);
		System.out.printf("MS-SSIM %.5f%n", msssim.resultsList().get(1));

		// a frame count as timecode
		System.out.println("frame 90123 at 25 fps is " + Timecode.fromFrameCount(90123, 25, false)
				+ ", at 29.97 drop frame " + Timecode.fromFrameCount(90123, 30, true));

		// the clip metadata beside this example as an ALE
		int result = new avidaleconverterrtn().convertAvidALE("example/clip.xml", out.getPath(), out.getPath(),
				new String[] {""}, new String[] {"01:00:00:00"}, new int[] {150});
		// The printed path is built here from the output folder and the name clip_Avid.ale; the
		// call itself returns only the status code.
		System.out.println("convertAvidALE returned " + result + ": " + new File(out, "clip_Avid.ale").getPath());
	}
}
