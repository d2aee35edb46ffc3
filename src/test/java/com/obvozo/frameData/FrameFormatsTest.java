/*
 * Tests the single-frame file formats that FrameFactory opens by path, as well as its test-pattern
 * sources and the WAV sound reader. readTwiceAndClose is the shared read check: it reads frame 0
 * twice, closes the reader and compares counts of this process's open file descriptors. The DPX,
 * Cineon and SGI samples under src/test/resources/images hold red on the left and blue on the
 * right. Other tests write a frame into a JUnit temp folder, read it back and compare planes,
 * either exactly or within a tolerance. wav builds a small WAV file in memory for the sound
 * reader.
 */
package com.obvozo.frameData;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.InvalidParameterException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrameFormatsTest {

	@TempDir
	File tmp;

	static final String IMAGES = "src/test/resources/images/";

	/**
	 * How many files this process holds open (fewer when a collected stream of another test is
	 * cleaned up meanwhile).
	 */
	static long openFiles() throws Exception {
		// Each entry of /proc/self/fd is an open descriptor, which requires Linux. The listing
		// holds one descriptor of its own during every count, so the before and after counts stay
		// comparable.
		try (var fds = Files.list(new File("/proc/self/fd").toPath())) {
			return fds.count();
		}
	}

	/**
	 * Reads frame 0 of path twice through FrameFactory, closes the reader and checks that it
	 * holds no file open then; returns the frame.
	 */
	static FrameBuffer readTwiceAndClose(String path) throws Exception {
		long openFiles = openFiles();
		FrameReader reader = FrameFactory.makeReader(path);
		FrameBuffer frame = reader.readFrame(0);
		// The second read checks that a reader can serve the same frame again.
		reader.readFrame(0);
		((FileType)reader).close();
		// After close, the process must hold no more descriptors than before the reader was made.
		assertTrue(openFiles() <= openFiles, path);
		return frame;
	}

	@Test
	void dpxCinAndSgiFilesReadRedLeftAndBlueRight() throws Exception {
		// ImageMagick: convert -size 5x4 xc:red -size 5x4 xc:blue +append -depth 8|10|16 [-endian LSB|MSB] rbN.dpx,
		// -depth 10 rb.cin, -depth 8 -compress None rb.sgi
		for (String name : new String[] {"rb8.dpx", "rb10.dpx", "rb16le.dpx", "rb16be.dpx", "rb.cin", "rb.sgi"}) {
			FrameBuffer frame = readTwiceAndClose(IMAGES + name);
			// The SGI sample is checked by its RGB planes, with red at the start of one row and
			// blue at column 9 of another.
			if (name.endsWith(".sgi")) {
				assertEquals(255, frame.R()[3][0]);
				assertEquals(0, frame.B()[3][0]);
				assertEquals(255, frame.B()[0][9]);
				continue;
			}
			assertEquals(10, frame.getFrameInfo().getWidth(), name);
			for (int y = 0; y < 4; y++) {
				// Red reads with Cr above Cb and blue with Cb above Cr. The width is 10 because
				// two 5-pixel images were appended.
				assertTrue(frame.Cr()[y][0] > frame.Cb()[y][0], name + " red at row " + y);
				assertTrue(frame.Cb()[y][9] > frame.Cr()[y][9], name + " blue at row " + y);
			}
		}

		// a DPX whose generic section is too short for the image header, and a run-length SGI
		byte[] dpx = Files.readAllBytes(new File(IMAGES + "rb8.dpx").toPath());
		ByteBuffer.wrap(dpx).putInt(0x18, 0x300);
		Files.write(new File(tmp, "short.dpx").toPath(), dpx);
		FrameReader reader = FrameFactory.makeReader(new File(tmp, "short.dpx").getPath());
		assertEquals(null, reader.getFrameInfo());
		// makeReader still returns a reader for this file, but it has no frame info and readFrame
		// throws.
		assertThrows(InvalidParameterException.class, () -> reader.readFrame(0));
		byte[] sgi = Files.readAllBytes(new File(IMAGES + "rb.sgi").toPath());
		sgi[2] = 1;
		Files.write(new File(tmp, "rle.sgi").toPath(), sgi);
		assertThrows(IOException.class, () -> new FileTypeSGI().open(new File(tmp, "rle.sgi").getPath()));
		// open throws IOException, while makeReader returns null for the same file rather than
		// throwing.
		assertEquals(null, FrameFactory.makeReader(new File(tmp, "rle.sgi").getPath()));
	}

	static void assertPlanesEqual(int[][] expected, int[][] actual, String what) {
		for (int y = 0; y < expected.length; y++) {
			assertArrayEquals(expected[y], actual[y], what + " row " + y);
		}
	}

	@Test
	void testPatternSourceGivesSmpteBarsWithABurntInTimecode() throws Exception {
		FrameReader bars = FrameFactory.makeReader("TPG_1080p_10_422YCbCr_SMPTE_COLOR_BARS");
		FrameBuffer frame = bars.readFrame(0);
		assertEquals(1920, frame.getFrameInfo().getWidth());
		assertEquals(1080, frame.getFrameInfo().getHeight());
		// 40% gray, 75% white and 75% yellow, 10-bit
		assertEquals(414, frame.Y()[100][0]);
		assertEquals(721, frame.Y()[100][240]);
		assertEquals(674, frame.Y()[100][500]);
		assertEquals(176, frame.Cb()[100][250]);
		assertEquals(543, frame.Cr()[100][250]);

		FrameBuffer withTimecode = FrameFactory.makeReader("TPG_1080p_10_422YCbCr_SMPTE_COLOR_BARS_WITH_TC").readFrame(0);
		int differences = 0;
		for (int y = 0; y < 1080; y++) {
			for (int x = 0; x < 1920; x++) {
				differences += (frame.Y()[y][x] != withTimecode.Y()[y][x]) ? 1 : 0;
			}
		}
		// More than 100 luma samples must differ between the two frames, which is the burnt-in
		// timecode.
		assertTrue(differences > 100, "timecode pixels: " + differences);

		// the other patterns at 8 bits, also with a timecode: 10-bit codes scaled, red at Y 62, Cr 240
		FrameBuffer red = FrameFactory.makeReader("TPG_720p_8_422YCbCr_COLOR_MATTE_RED_WITH_TC").readFrame(0);
		assertEquals(62, red.Y()[0][0]);
		assertEquals(240, red.Cr()[0][0]);
		FrameBuffer grid = FrameFactory.makeReader("TPG_720p_8_422YCbCr_COLOR_GRID").readFrame(0);
		assertEquals(62, grid.Y()[0][0]);
		assertEquals(240, grid.Cb()[8][0]);
		assertEquals(1280, FrameFactory.makeReader("TPG_720p_8_422YCbCr_RATE_CONTROL_ALL_NOISE_WITH_TC").readFrame(0).getFrameInfo().getWidth());
		// the chroma zone plate is centred in the frame: equal values a row above and below it
		FrameBuffer plate = FrameFactory.makeReader("TPG_1080p_10_422YCbCr_CHROMA_ZONE_PLATE").readFrame(0);
		// Rows 539 and 541 hold equal values, which shows the plate is symmetric about row 540.
		assertEquals(plate.Cb()[539][480], plate.Cb()[541][480]);
		assertTrue(plate.Cb()[540][480] > plate.Cb()[560][480]);
	}

	@Test
	void yuvFilesRoundTrip() throws Exception {
		// Each pair is a bit depth and a file extension. The .yuv8 writer comes from the factory,
		// while the other two are built directly.
		for (String[] format : new String[][] {{"8", "yuv8"}, {"10", "yuv10_6"}, {"10", "yuv16"}}) {
			FrameBuffer frame = FrameFactory.makeReader("TPG_486i_" + format[0] + "_422YCbCr_SMPTE_COLOR_BARS").readFrame(0);
			String path = new File(tmp, "frame." + format[1]).getPath();
			FrameWriter writer = format[1].equals("yuv8") ? FrameFactory.makeWriter(path)
					: format[1].equals("yuv16") ? new FileTypeYUV16() : new FileTypeYUV10_6();
			writer.create(path);
			writer.writeFrame(frame, 0);

			FrameBuffer read = readTwiceAndClose(path);
			assertEquals(720, read.getFrameInfo().getWidth());
			assertEquals(486, read.getFrameInfo().getHeight());
			assertPlanesEqual(frame.Y(), read.Y(), format[1] + " Y");
			assertPlanesEqual(frame.Cb(), read.Cb(), format[1] + " Cb");
			assertPlanesEqual(frame.Cr(), read.Cr(), format[1] + " Cr");
		}

		// .yuv10 is only read: 720 pixels in 1920 bytes a row
		File yuv10 = new File(tmp, "frame.yuv10");
		// Four rows of 1920 zero bytes make the reader report a height of 4 (7680 / 1920).
		Files.write(yuv10.toPath(), new byte[4 * 1920]);
		assertEquals(4, readTwiceAndClose(yuv10.getPath()).getFrameInfo().getHeight());
	}

	@Test
	void imageFilesRoundTrip() throws Exception {
		// No data format type is given, so each writer below works from the RGB planes alone.
		FrameInfo frameInfo = new FrameInfo(32, 16, 8, 3, FrameInfo.eSampling.kSampling444, FrameInfo.eColorModel.kColorModelRGB, null);
		FrameBuffer frame = FrameBuffer.createFrameBuffer(frameInfo, (FrameBufferRequirements)null);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 32; x++) {
				frame.R()[y][x] = 8 * x;
				frame.G()[y][x] = 8 * y;
				frame.B()[y][x] = 255 - 8 * x;
			}
		}
		// The BMP name uses an upper-case extension.
		for (String name : new String[] {"frame.png", "frame.BMP", "frame.jpg"}) {
			String path = new File(tmp, name).getPath();
			FrameWriter writer = FrameFactory.makeWriter(path);
			writer.writeFrame(frame, 0);
			assertTrue(new File(path).isFile(), name);

			FrameBuffer read = FrameFactory.makeReader(path).readFrame(0);
			// JPEG is lossy, so it may differ by up to 24 per component; PNG and BMP must match
			// exactly.
			int tolerance = name.endsWith("jpg") ? 24 : 0;
			for (int y = 0; y < 16; y++) {
				for (int x = 0; x < 32; x++) {
					assertTrue(Math.abs(frame.R()[y][x] - read.R()[y][x]) <= tolerance, name + " R " + x + "," + y);
					assertTrue(Math.abs(frame.G()[y][x] - read.G()[y][x]) <= tolerance, name + " G " + x + "," + y);
					assertTrue(Math.abs(frame.B()[y][x] - read.B()[y][x]) <= tolerance, name + " B " + x + "," + y);
				}
			}
		}
	}

	@Test
	void argb16AndRawFilesRoundTrip() throws Exception {
		FrameInfo frameInfo = new FrameInfo(720, 4, 16, 4, FrameInfo.eSampling.kSampling4444, FrameInfo.eColorModel.kColorModelRGB, null);
		FrameBuffer frame = FrameBuffer.createFrameBuffer(frameInfo, (FrameBufferRequirements)null);
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 720; x++) {
				frame.A()[y][x] = 65535;
				// The largest R value, 90 * 719 = 64710, still fits in 16 bits.
				frame.R()[y][x] = 90 * x;
				frame.G()[y][x] = 1000 * y;
				frame.B()[y][x] = 65535 - 90 * x;
			}
		}
		String path = new File(tmp, "frame.argb16").getPath();
		FrameFactory.makeWriter(path).writeFrame(frame, 0);
		FrameBuffer read = readTwiceAndClose(path);
		assertPlanesEqual(frame.R(), read.R(), "argb16 R");
		assertPlanesEqual(frame.G(), read.G(), "argb16 G");
		assertPlanesEqual(frame.B(), read.B(), "argb16 B");
		assertPlanesEqual(frame.A(), read.A(), "argb16 A");

		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte)(i * 7);
		}
		path = new File(tmp, "frame.vc3").getPath();
		FrameWriter writer = FrameFactory.makeWriter(path);
		// A frame made from raw bytes with no frame info must read back as the same bytes through
		// rawData.
		writer.writeFrame(FrameBuffer.createFrameBuffer(null, data, data.length), 0);
		writer.close();
		assertArrayEquals(data, readTwiceAndClose(path).rawData());
	}

	@Test
	void lumChrWritesA1080Frame() throws Exception {
		FrameInfo frameInfo = new FrameInfo(1920, 1080, 10, 3, FrameInfo.eSampling.kSampling444, FrameInfo.eColorModel.kColorModelYCbCr, null);
		FrameBuffer frame = FrameBuffer.createFrameBuffer(frameInfo, (FrameBufferRequirements)null);
		for (int y = 0; y < 1080; y++) {
			for (int x = 0; x < 1920; x++) {
				frame.Y()[y][x] = 64 + (y & 0x1FF);
				frame.Cb()[y][x] = x & 0x3FF;
				frame.Cr()[y][x] = 512;
			}
		}
		FrameFactory.makeWriter(new File(tmp, "frame.lumchr").getPath()).writeFrame(frame, 0);

		ByteBuffer lum = ByteBuffer.wrap(Files.readAllBytes(new File(tmp, "frame.lum").toPath()));
		ByteBuffer chr = ByteBuffer.wrap(Files.readAllBytes(new File(tmp, "frame.chr").toPath()));
		// The height is padded from 1080 to 1088, 68 strips of 16 lines, at 2 bytes per sample.
		assertEquals(1920 * 1088 * 2, lum.capacity());
		// the last strip: line 1079 is written, lines 1080 to 1087 are 0
		int lastStrip = 67 * 1920 * 16 * 2;
		// The expected value is 64 + (1079 & 0x1FF) = 64 + 55 = 119.
		assertEquals(64 + (1079 & 0x1FF), lum.getShort(lastStrip + 2 * 7));
		assertEquals(0, lum.getShort(lastStrip + 2 * 128));
		// the Cb block of the right half of macroblock 1 (after 4 blocks of Cb and Cr): column 16 + 8
		int cbBlock = (4 * 128 + 128) * 2;
		// 24 is the Cb value that column 24 was given (24 & 0x3FF).
		assertEquals(24, chr.getShort(cbBlock));
	}

	/**
	 * A WAV file holding frames of two channels, L = i and R = 1000 + i, after a one-byte JUNK chunk
	 * with its pad byte and followed by two LIST chunks.
	 */
	File wav(String name, int bytesPerSample) throws Exception {
		int frames = 8;
		// The file is 44 bytes of RIFF and fmt headers, 10 bytes of JUNK (an 8-byte header, 1 data
		// byte and 1 pad byte), the sample data and two 12-byte LIST chunks. The RIFF size leaves
		// out the first 8 bytes, hence 36.
		ByteBuffer bb = ByteBuffer.allocate(44 + 10 + frames * 2 * bytesPerSample + 24).order(ByteOrder.LITTLE_ENDIAN);
		bb.put("RIFF".getBytes()).putInt(36 + 10 + frames * 2 * bytesPerSample + 24).put("WAVE".getBytes());
		// The fmt fields are PCM format 1, 2 channels, 48000 Hz, the byte rate, the block align
		// and the bits per sample.
		bb.put("fmt ".getBytes()).putInt(16).putShort((short)1).putShort((short)2).putInt(48000)
				.putInt(48000 * 2 * bytesPerSample).putShort((short)(2 * bytesPerSample)).putShort((short)(8 * bytesPerSample));
		bb.put("JUNK".getBytes()).putInt(1).put((byte)7).put((byte)0);
		bb.put("data".getBytes()).putInt(frames * 2 * bytesPerSample);
		for (int i = 0; i < frames; i++) {
			for (int value : new int[] {i, 1000 + i}) {
				for (int b = 0; b < bytesPerSample; b++) {
					// Each sample is stored little-endian, low byte first.
					bb.put((byte)(value >> (8 * b)));
				}
			}
		}
		for (String type : new String[] {"INFO", "adtl"}) {
			// Each LIST size is 4, which covers only its type.
			bb.put("LIST".getBytes()).putInt(4).put(type.getBytes());
		}
		File file = new File(tmp, name);
		Files.write(file.toPath(), bb.array());
		return file;
	}

	@Test
	void wavReadsFromTheFirstSampleAndFromAnyLaterOne() throws Exception {
		for (int bytesPerSample : new int[] {2, 3}) {
			FileTypeWAV reader = new FileTypeWAV();
			reader.open(wav("sound" + bytesPerSample + ".wav", bytesPerSample).getPath());
			// Eight stereo frames give a sample count of 8.
			assertEquals(8, reader.getSampleCount());
			for (int start : new int[] {0, 3}) {
				SoundBuffer sound = reader.readSound(start, 4);
				assertEquals(4, sound.getSampleCount());
				byte[] data = sound.getData();
				for (int i = 0; i < 8; i++) {
					int value = 0;
					// The loop rebuilds each little-endian sample; the 4 frames read give 8
					// samples in left, right order.
					for (int b = bytesPerSample - 1; b >= 0; b--) {
						value = (value << 8) | (data[i * bytesPerSample + b] & 0xff);
					}
					// Even samples are left channels and odd ones right channels. For example,
					// with start 3 and i 5, the sample is the right channel of frame 5, so 1005.
					assertEquals(start + ((0 == i % 2) ? i / 2 : 1000 + i / 2), value, bytesPerSample + " bytes, sample " + i);
				}
			}
		}
	}
}
