/*
 * Tests FileTypeMOV reading, writing and the FrameFactory paths that lead to it, using small
 * movies under src/test/resources/movies. Some tests write byte-patched copies of those movies, or
 * newly written movies, into a JUnit temp folder. Atoms are found by searching their
 * four-character type in the bytes decoded as ISO-8859-1 text, where each byte becomes one
 * character, so a string index equals a file offset. stszSampleSizes inspects written files at
 * byte level, and writeOneFrame is the write path shared by the round-trip tests.
 */
package com.obvozo.frameData;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.obvozo.frameData.FileTypeMOV.TrackType;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTypeMOVTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@TempDir
	File tmp;

	static final String MOVIES = "src/test/resources/movies/";

	/**
	 * The uniform sample sizes of every 'stsz' atom in the file.
	 */
	static String stszSampleSizes(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		StringBuilder sizes = new StringBuilder();
		// Each match of "stsz" is treated as an atom type. Its version and flags take the next 4
		// bytes, so the uniform sample size starts 8 bytes after the type. The search resumes 4
		// bytes past each match.
		for (int pos = text.indexOf("stsz"); -1 < pos; pos = text.indexOf("stsz", pos + 4)) {
			sizes.append(ByteBuffer.wrap(bytes, pos + 8, 4).getInt()).append(' ');
		}
		return sizes.toString().trim();
	}

	/**
	 * Writes frame as the only frame of a new file through FrameFactory.
	 */
	static void writeOneFrame(String path, FrameBuffer frame) throws Exception {
		FrameWriter writer = FrameFactory.makeWriter(path);
		writer.setFrameInfo(frame.getFrameInfo());
		writer.writeFrame(frame, 0);
		// The writer is closed so that the file is complete before any test reads it back.
		writer.close();
	}

	@Test
	void readsAProResMovie() throws Exception {
		FileTypeMOV movie = new FileTypeMOV();
		movie.open(MOVIES + "p25_b.mov");

		FrameInfo frameInfo = movie.getFrameInfo();
		assertEquals(64, frameInfo.getWidth());
		assertEquals(36, frameInfo.getHeight());
		assertEquals(FrameInfo.eDataFormatType.kDataFormatTypeAPCN, frameInfo.getDataFormatType());
		// The frame rate is the media time scale divided by the frame duration; for example, 2500
		// / 100 gives 25.
		assertEquals(25.0, (double)frameInfo.getTimeScale() / frameInfo.getFrameDuration(), 1e-9);
		assertEquals(5, movie.frameCount());
		assertEquals(25, movie.getTimecodeInfo().getNumberOfFrames());
		// The first timecode sample holds a big-endian int, 90005 here. The int[1] passed in
		// receives the sample's duration and is not used.
		assertEquals(90005, ByteBuffer.wrap(movie.getMediaSample(TrackType.kTrackTypeTimecode, 0, new int[1])).getInt());
		SoundInfo soundInfo = movie.getSoundInfo();
		assertEquals(48000, soundInfo.getSampleRate());
		assertEquals(2, soundInfo.getChannelCount());
		assertEquals(16, soundInfo.getBitsPerSample());
		// At 48000 Hz, 9600 sound samples last 0.2 s, which is five frames at 25 fps and matches
		// the frame count.
		assertEquals(9600, movie.getMediaDuration(TrackType.kTrackTypeSound));
		movie.close();

		// a damaged 'fiel' extension of size 0 in the video sample description
		byte[] bytes = Files.readAllBytes(new File(MOVIES + "p25_b.mov").toPath());
		// The atom size field is the 4 bytes before "fiel", and it is set to 0. The timeout below
		// makes an open that never finishes on this size fail the test instead of hanging it.
		ByteBuffer.wrap(bytes).putInt(new String(bytes, StandardCharsets.ISO_8859_1).indexOf("fiel") - 4, 0);
		Files.write(new File(tmp, "fiel0.mov").toPath(), bytes);
		FileTypeMOV damaged = new FileTypeMOV();
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> damaged.open(new File(tmp, "fiel0.mov").getPath()));
		assertEquals(5, damaged.frameCount());
		damaged.close();
	}

	@Test
	void readsVideoThroughAnAliasToAnotherFile() throws Exception {
		Files.copy(new File(MOVIES + "p25_a.mov").toPath(), new File(tmp, "media.mov").toPath());
		byte[] movie = Files.readAllBytes(new File(MOVIES + "p25_a.mov").toPath());
		String text = new String(movie, StandardCharsets.ISO_8859_1);
		// the first track's (the video's) self reference becomes an alias record naming media.mov
		int entry = text.indexOf("dref") + 12;
		// The record is a 12-byte entry header followed by 150 bytes of alias data. The data holds
		// a zero int, the length 150, version 2 and kind 0, and at data offset 50 the file name
		// media.mov prefixed by its length 9.
		ByteBuffer alias = ByteBuffer.allocate(162).putInt(162).put("alis".getBytes()).putInt(0);
		alias.putInt(0).putShort((short)150).putShort((short)2).putShort((short)0);
		alias.put(12 + 50, (byte)9).put(12 + 51, "media.mov".getBytes());
		// The 12-byte entry is replaced by the 162-byte record, so the file grows by exactly 150
		// bytes.
		ByteBuffer patched = ByteBuffer.allocate(movie.length + 150).put(movie, 0, entry).put(alias.array()).put(movie, entry + 12, movie.length - entry - 12);
		// every atom that holds the entry grows by the record's 150 bytes; the media data comes first
		for (int pos = 0, end = movie.length; pos < end;) {
			int size = patched.getInt(pos);
			if (pos < entry && entry < pos + size) {
				patched.putInt(pos, size + 150);
				if (text.startsWith("dref", pos + 4)) {
					break;
				}
				end = pos + size;
				pos += 8;
			} else {
				pos += size;
			}
		}
		Files.write(new File(tmp, "reference.mov").toPath(), patched.array());

		FileTypeMOV reference = new FileTypeMOV();
		reference.open(new File(tmp, "reference.mov").getPath());
		FileTypeMOV media = new FileTypeMOV();
		media.open(MOVIES + "p25_a.mov");
		// Both readers must return the same bytes for sample 2. For the patched movie, that data
		// comes from media.mov through the alias.
		assertArrayEquals(media.getMediaSample(TrackType.kTrackTypeVideo, 2, new int[1]), reference.getMediaSample(TrackType.kTrackTypeVideo, 2, new int[1]));
		reference.close();
		media.close();
	}

	@Test
	void copiesAMovieSampleForSampleWithSoundAndTimecode() throws Exception {
		FileTypeMOV source = new FileTypeMOV();
		source.open(MOVIES + "p25_a.mov");
		File copy = new File(tmp, "copy.mov");
		FileTypeMOV writer = new FileTypeMOV();
		writer.create(copy.getPath());
		writer.addTrack(TrackType.kTrackTypeVideo);
		writer.addTrack(TrackType.kTrackTypeSound);
		writer.addTrack(TrackType.kTrackTypeTimecode);
		// Video track 0 is linked to timecode track 0.
		writer.addTrackReference(TrackType.kTrackTypeVideo, 0, TrackType.kTrackTypeTimecode, 0);
		writer.setFrameInfo(source.getFrameInfo());
		writer.setSoundInfo(source.getSoundInfo());
		writer.setTimecodeInfo(source.getTimecodeInfo());
		int[] duration = new int[1];
		// The same duration array is reused as an out-parameter by every read below.
		writer.addMediaSample(TrackType.kTrackTypeTimecode, source.getMediaSample(TrackType.kTrackTypeTimecode, 0, duration), 1);
		// all the sound as one chunk, then the frames
		byte[] sound = source.getMediaSample(TrackType.kTrackTypeSound, 0, duration);
		// The sample count is the byte length divided by 4, which is one count per stereo 16-bit
		// sample frame.
		writer.addMediaSample(TrackType.kTrackTypeSound, sound, sound.length / 4);
		// Each read writes that frame's duration into duration[0], which moves time on to the next
		// frame.
		for (long time = 0; time < source.getMediaDuration(TrackType.kTrackTypeVideo); time += duration[0]) {
			writer.addMediaSample(TrackType.kTrackTypeVideo, source.getMediaSample(TrackType.kTrackTypeVideo, time, duration), 1);
		}
		writer.close();

		FileTypeMOV copied = new FileTypeMOV();
		copied.open(copy.getPath());
		assertEquals(5, copied.frameCount());
		// With equal frame durations, 4 * duration[0] is the time of the fifth and last frame.
		assertArrayEquals(source.getMediaSample(TrackType.kTrackTypeVideo, 4 * duration[0], duration),
				copied.getMediaSample(TrackType.kTrackTypeVideo, 4 * duration[0], duration));
		assertArrayEquals(sound, copied.getMediaSample(TrackType.kTrackTypeSound, 0, duration));
		assertEquals(90000, ByteBuffer.wrap(copied.getMediaSample(TrackType.kTrackTypeTimecode, 0, duration)).getInt());
		copied.close();
		source.close();

		// one sound sample frame is 4 bytes; video sizes vary (0) and a timecode sample is 4 bytes
		assertEquals("0 4 4", stszSampleSizes(copy));
		// the text of each metadata item is as long as its length field says
		byte[] bytes = Files.readAllBytes(copy.toPath());
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		int pos = text.indexOf("\u00A9mak");
		int length = ByteBuffer.wrap(bytes, pos + 4, 2).getShort();
		// The size of an item counts its 4-byte size, its 4-byte type, the 2-byte length and a
		// 2-byte language code, so the size minus 12 is the text length.
		assertEquals(ByteBuffer.wrap(bytes, pos - 4, 4).getInt() - 12, length);
	}

	@Test
	void dnxhdKindComesFromTheCompressionId() throws Exception {
		FileTypeMOV movie = new FileTypeMOV();
		movie.open(MOVIES + "dnxhd36.mov");
		assertEquals(FrameInfo.eDataFormatType.kDataFormatTypeAVDN36, movie.getFrameInfo().getDataFormatType());
		movie.close();
	}

	@Test
	void b64aWrittenThroughTheFactoryReadsBack() throws Exception {
		FrameInfo frameInfo = new FrameInfo(20, 6, 16, 4, FrameInfo.eSampling.kSampling4444, FrameInfo.eColorModel.kColorModelRGB,
				FrameInfo.eDataFormatType.kDataFormatTypeB64A);
		frameInfo.setFrameRate(25, 1);
		FrameBuffer frame = FrameBuffer.createFrameBuffer(frameInfo, (FrameBufferRequirements)null);
		for (int y = 0; y < 6; y++) {
			for (int x = 0; x < 20; x++) {
				// The values stay within 16 bits, up to 3000 * 19 + 5 = 57005, and differ from
				// pixel to pixel, so any loss or shift in B64A shows.
				frame.R()[y][x] = 3000 * x + y;
				frame.G()[y][x] = 65535 - 1000 * y;
				frame.B()[y][x] = 40000 + x;
				frame.A()[y][x] = 65535;
			}
		}
		String path = new File(tmp, "b64a.mov").getPath();
		writeOneFrame(path, frame);

		FrameReader reader = FrameFactory.makeReader(path);
		assertEquals(1, reader.frameCount());
		FrameBuffer read = reader.readFrame(0);
		for (int y = 0; y < 6; y++) {
			assertArrayEquals(frame.R()[y], read.R()[y]);
			assertArrayEquals(frame.G()[y], read.G()[y]);
			assertArrayEquals(frame.B()[y], read.B()[y]);
			assertArrayEquals(frame.A()[y], read.A()[y]);
		}
	}

	@Test
	void rawRgbIsWrittenRedGreenBlueAndReadsBack() throws Exception {
		// A YCbCr frame is written with the RAW_ format, and the test checks that the stored bytes
		// are RGB.
		FrameInfo frameInfo = new FrameInfo(1280, 2, 8, 3, FrameInfo.eSampling.kSampling444, FrameInfo.eColorModel.kColorModelYCbCr,
				FrameInfo.eDataFormatType.kDataFormatTypeRAW_);
		frameInfo.setFrameRate(25, 1);
		FrameBuffer frame = FrameBuffer.createFrameBuffer(frameInfo, (FrameBufferRequirements)null);
		for (int x = 0; x < 1280; x++) {
			// 75% yellow in Rec. 709
			frame.Y()[0][x] = frame.Y()[1][x] = 168;
			frame.Cb()[0][x] = frame.Cb()[1][x] = 44;
			frame.Cr()[0][x] = frame.Cr()[1][x] = 136;
		}
		String path = new File(tmp, "yellow.mov").getPath();
		writeOneFrame(path, frame);

		FileTypeMOV movie = new FileTypeMOV();
		movie.open(path);
		byte[] sample = movie.getMediaSample(TrackType.kTrackTypeVideo, 0, new int[1]);
		// 75% yellow in 8-bit RGB is about 191, 191, 0 (0.75 * 255), and each byte may be off by
		// 2.
		assertEquals(191, sample[0] & 0xff, 2);
		assertEquals(191, sample[1] & 0xff, 2);
		assertEquals(0, sample[2] & 0xff, 2);
		FrameBuffer read = movie.readFrame(0);
		// The last pixel of the last row must come back within 1 of the written Y, Cb and Cr.
		assertEquals(168, read.Y()[1][1279], 1);
		assertEquals(44, read.Cb()[1][1279], 1);
		assertEquals(136, read.Cr()[1][1279], 1);
		movie.close();
	}

	@Test
	void argbRawMoviesKeepFullChroma() throws Exception {
		// the same ffmpeg testsrc frame as 'raw ' argb and rgb24
		FrameBuffer argb = FrameFactory.makeReader(MOVIES + "raw_argb.mov").readFrame(0);
		FrameBuffer rgb = FrameFactory.makeReader(MOVIES + "raw_rgb24.mov").readFrame(0);
		for (int y = 0; y < 2; y++) {
			// Both movies hold the same picture, so their YCbCr planes must match exactly whether
			// or not alpha is present.
			assertArrayEquals(rgb.Y()[y], argb.Y()[y]);
			assertArrayEquals(rgb.Cb()[y], argb.Cb()[y]);
			assertArrayEquals(rgb.Cr()[y], argb.Cr()[y]);
		}

		String path = new File(tmp, "argb.mov").getPath();
		writeOneFrame(path, argb);
		FrameReader reader = FrameFactory.makeReader(path);
		// The written copy must keep four components.
		assertEquals(4, reader.getFrameInfo().getNumberOfComponents());
		FrameBuffer read = reader.readFrame(0);
		for (int x = 0; x < 64; x++) {
			// Chroma is checked column by column on row 1, within 2, to confirm that it was not
			// subsampled.
			assertEquals(argb.Cb()[1][x], read.Cb()[1][x], 2, "Cb " + x);
			assertEquals(argb.Cr()[1][x], read.Cr()[1][x], 2, "Cr " + x);
		}
	}
}
