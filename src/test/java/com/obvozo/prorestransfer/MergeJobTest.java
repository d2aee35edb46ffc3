/*
 * Exercises MergeJob, and FlattenMergeJob in two tests, end to end. Each test builds a source
 * folder of test movies and clip XML under a per-test temporary directory. It runs the job through
 * Transfer.run, which sets the shared ProjectSettings and Logger singletons before each run, and
 * then inspects the written movies, the log text and the generated FCP 7 and FCPX XML. The helpers
 * read the first timecode sample of a movie and patch a copied movie's timecode in place, so tests
 * can control the starting frame count.
 */
package com.obvozo.prorestransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvozo.frameData.FileTypeMOV;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class MergeJobTest {

	/**
	 * JUnit injects a fresh directory for each test method, so every test's src and dst start
	 * empty and never see another test's output.
	 */
	@TempDir
	File tmp;

	/**
	 * Returns the string value of the first matching node in document order, or an empty string
	 * when nothing matches; count() results come back as text such as "1".
	 */
	static String xpath(Document document, String expression) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(expression, document);
	}

	/**
	 * The frame count that a movie's timecode track starts at.
	 */
	static int startFrameCount(File file) throws Exception {
		FileTypeMOV movie = Transfer.open(file);
		// ByteBuffer reads big-endian, so the first four bytes of timecode sample 0 become the
		// frame count, for example 90000 for 01:00:00:00 at 25 fps.
		int frameCount = java.nio.ByteBuffer.wrap(movie.getMediaSample(FileTypeMOV.TrackType.kTrackTypeTimecode, 0, new int[1])).getInt();
		movie.close();
		return frameCount;
	}

	/**
	 * A copy of a test movie whose timecode track is flagged as a counter and starts at frameCount.
	 */
	static File counterCopy(String resource, File to, int frameCount) throws Exception {
		Transfer.copy(resource, to);
		byte[] bytes = Files.readAllBytes(to.toPath());
		// ISO-8859-1 maps each byte to exactly one char, so string indexes found below are also
		// byte offsets into the array.
		String text = new String(bytes, "ISO-8859-1");
		int tmcd = text.indexOf("tmcd");
		// "tmcd" also appears outside the sample description, for instance as a handler subtype;
		// the entry wanted sits 16 bytes after "stsd": 4 bytes of version and flags, 4 of entry
		// count and 4 of entry size.
		while (!text.startsWith("stsd", tmcd - 16)) {
			tmcd = text.indexOf("tmcd", tmcd + 1);
		}
		// Within the tmcd entry, 6 reserved bytes, 2 of data reference index and 4 reserved bytes
		// come first, so offset 19 is the low byte of the 32-bit flags, where 0x08 is the
		// QuickTime counter bit.
		bytes[tmcd + 19] |= 8;	// the sample description's flags
		// Locates the timecode sample as the first place the current start count appears as four
		// big-endian bytes; p25_b starts at 90005, the bytes 00 01 5F 95.
		int sample = text.indexOf(new String(java.nio.ByteBuffer.allocate(4).putInt(startFrameCount(to)).array(), "ISO-8859-1"));
		// Overwrites those four bytes in place, so the file length and every atom offset stay
		// unchanged.
		java.nio.ByteBuffer.wrap(bytes).putInt(sample, frameCount);
		Files.write(to.toPath(), bytes);
		return to;
	}

	/**
	 * Three spanned parts, p25_a once and p25_b twice at 5 frames each, must come out as one
	 * 15-frame movie.
	 */
	@Test
	void transferMergesSpannedFilesAndWritesFinalCutXml() throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		Transfer.copy("movies/p25_a.mov", new File(src, "CLIP0000001/CLIP0000001_000.mov"));
		Transfer.copy("movies/p25_b.mov", new File(src, "CLIP0000001/CLIP0000001_001.mov"));
		Transfer.copy("movies/p25_b.mov", new File(src, "CLIP0000001/CLIP0000001_002.mov"));
		Transfer.clipXml(new File(src, "CLIP0000001/CLIP0000001.xml"), false);
		// The sum covers every file in the clip folder, the clip XML included, and must equal the
		// size the job reports.
		long sourceBytes = 0;
		for (File f : new File(src, "CLIP0000001").listFiles()) {
			sourceBytes += f.length();
		}

		MergeJob job = new MergeJob();
		String log = Transfer.run(job, src, dst);

		assertFalse(log.contains("ERROR"), log);
		assertEquals(sourceBytes, job.getSize());
		assertEquals(List.of("CLIP0000001/CLIP0000001.mov"), Transfer.movies(dst));
		File movie = new File(dst, "CLIP0000001/CLIP0000001.mov");
		assertEquals(15, Transfer.frames(movie));
		// the video track refers to the written timecode track
		assertTrue(new String(Files.readAllBytes(movie.toPath()), "ISO-8859-1").contains("tref"));

		Document fcp7 = Transfer.xml(new File(dst, "CLIP0000001/fcp 7 xml/CLIP0000001_FCP7.xml"));
		assertEquals("file://localhost" + movie.getAbsolutePath(), xpath(fcp7, "//bin//clip/media/video/track/clipitem/file/pathurl"));
		assertEquals("15", xpath(fcp7, "//bin//clip/duration"));
		// 01:00:00:00 at 25 fps is 3600 × 25 = 90000 frames; the bin clip and the sequence
		// clipitem must both carry it.
		assertEquals("90000", xpath(fcp7, "//bin//clip//file/timecode/frame"));
		assertEquals("90000", xpath(fcp7, "//sequence//clipitem/file/timecode/frame"));
		assertEquals("25", xpath(fcp7, "//bin//clip/rate/timebase"));
		assertEquals("R012", xpath(fcp7, "//bin//clip//file/timecode/reel/name"));
		// Scene, log note, in, out and markers are carried over from the clip XML into the bin
		// clip.
		assertEquals("42A", xpath(fcp7, "//bin//clip/logginginfo/scene"));
		assertEquals("boat enters frame left", xpath(fcp7, "//bin//clip/logginginfo/lognote"));
		assertEquals("2", xpath(fcp7, "//bin//clip/in"));
		assertEquals("7", xpath(fcp7, "//bin//clip/out"));
		assertEquals("5", xpath(fcp7, "//bin//clip/marker[name='Marker 1']/in"));
		assertEquals("12", xpath(fcp7, "//bin//clip/marker[name='Marker 2']/in"));
		assertEquals("8", xpath(fcp7, "//bin//clip/marker[name='Out 2']/in"));

		Document fcpx = Transfer.xml(new File(dst, "CLIP0000001/fcp x xml/CLIP0000001_FCPX.fcpxml"));
		assertEquals("file:" + movie.getAbsolutePath(), xpath(fcpx, "//asset/@src"));
		// 15 frames at 25 fps is 0.6 s, written as the fraction 3/5s.
		assertEquals("3/5s", xpath(fcpx, "//asset/@duration"));
		assertEquals("100/2500s", xpath(fcpx, "//format/@frameDuration"));
		// the audio starts with the video, 3600 s in
		assertEquals("172800000/48000s", xpath(fcpx, "//clip/video/audio/@offset"));
		// The spanned parts must form a single clip on the spine, not one per source file.
		assertEquals("1", xpath(fcpx, "count(//sequence/spine/clip)"));
	}

	@Test
	void splitRunsTimecodeOnAndALaterUnsplitRunRenamesItsOwnMovie() throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		Transfer.copy("movies/p25_a.mov", new File(src, "CLIPX/CLIPX_000.mov"));
		Transfer.copy("movies/p25_b.mov", new File(src, "CLIPX/CLIPX_001.mov"));
		Transfer.clipXml(new File(src, "CLIPX/CLIPX.xml"), false);

		// A 60000-byte limit forces the 10 merged frames into two parts numbered _0 and _1.
		Transfer.run(new MergeJob(), src, dst, 60000, -1, -1, false);

		assertEquals(List.of("CLIPX/CLIPX_0.mov", "CLIPX/CLIPX_1.mov"), Transfer.movies(dst));
		// The second part starts after p25_a's 5 frames: 90000 + 5 = 90005.
		assertEquals(90005, startFrameCount(new File(dst, "CLIPX/CLIPX_1.mov")));
		Document fcp7 = Transfer.xml(new File(dst, "CLIPX/fcp 7 xml/CLIPX_FCP7.xml"));
		assertEquals("01:00:00:05", xpath(fcp7, "//bin//clip[2]//file/timecode/string"));
		assertEquals("file://localhost" + new File(dst, "CLIPX/CLIPX_1.mov").getAbsolutePath(), xpath(fcp7, "//bin//clip[2]//file/pathurl"));

		// the same clip again, unsplit, into the same destination
		Transfer.run(new MergeJob(), src, dst);

		// The unsplit rerun adds CLIPX.mov and leaves both earlier parts in place.
		assertEquals(List.of("CLIPX/CLIPX.mov", "CLIPX/CLIPX_0.mov", "CLIPX/CLIPX_1.mov"), Transfer.movies(dst));
		assertEquals(10, Transfer.frames(new File(dst, "CLIPX/CLIPX.mov")));
		// The earlier first part must keep its own 5 frames after the rerun.
		assertEquals(5, Transfer.frames(new File(dst, "CLIPX/CLIPX_0.mov")));
		// the clip XML was copied again, as CLIPX_1.xml
		fcp7 = Transfer.xml(new File(dst, "CLIPX/fcp 7 xml/CLIPX_1_FCP7.xml"));
		assertEquals("file://localhost" + new File(dst, "CLIPX/CLIPX.mov").getAbsolutePath(), xpath(fcp7, "//bin//clip//file/pathurl"));
	}

	@Test
	void spannedFoldersMergeEachClipOnce() throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		// Two spanned folders carry the same clip names; each pair gets the same modification
		// time.
		for (String clip : new String[] {"CLIPa", "CLIPb"}) {
			File first = Transfer.copy("movies/p25_a.mov", new File(src, "CLIP0000006_1/" + clip + ".mov"));
			File second = Transfer.copy("movies/p25_b.mov", new File(src, "CLIP0000006_2/" + clip + ".mov"));
			first.setLastModified(1700000000000L);
			second.setLastModified(1700000000000L);
		}

		Transfer.run(new MergeJob(), src, dst);

		// The source folders are copied as they are, and each clip appears once more, merged,
		// under the _merged folder.
		assertEquals(List.of("CLIP0000006_1/CLIPa.mov", "CLIP0000006_1/CLIPb.mov", "CLIP0000006_2/CLIPa.mov", "CLIP0000006_2/CLIPb.mov",
				"CLIP0000006_merged/CLIPa.mov", "CLIP0000006_merged/CLIPb.mov"), Transfer.movies(dst));
		// 5 frames from each spanned folder give 10.
		assertEquals(10, Transfer.frames(new File(dst, "CLIP0000006_merged/CLIPb.mov")));
	}

	@Test
	void counterTimecodeIsWrittenAsHoursMinutesSecondsAndFrames() throws Exception {
		File src = new File(tmp, "src");
		// 90005 = 3600 × 25 + 5, so as a counter at 25 fps this is 1 hour, 0 minutes, 0 seconds
		// and 5 frames.
		counterCopy("movies/p25_b.mov", new File(src, "CLIP0000001/CLIP0000001_000.mov"), 90005);

		Transfer.run(new MergeJob(), src, new File(tmp, "dst"));
		// Both job kinds must convert the counter, the flattened one writing the movie straight
		// into its destination folder.
		Transfer.run(new FlattenMergeJob(), src, new File(tmp, "flat"));

		// 01:00:00:05 as the bytes 1, 0, 0, 5
		assertEquals(0x01000005, startFrameCount(new File(tmp, "dst/CLIP0000001/CLIP0000001.mov")));
		assertEquals(0x01000005, startFrameCount(new File(tmp, "flat/CLIP0000001.mov")));
	}

	@Test
	void aDotInAParentFolderNameIsNoExtension() throws Exception {
		// The dots sit only in a parent folder's name; neither job may read the text after them as
		// a file extension.
		File src = new File(tmp, "Shoot 2024.12.17/src");
		Transfer.copy("movies/p25_a.mov", new File(src, "CLIP0000007/CLIP0000007_000.mov"));

		String log = Transfer.run(new MergeJob(), src, new File(tmp, "dst"));
		String flatLog = Transfer.run(new FlattenMergeJob(), src, new File(tmp, "flat"));

		assertFalse((log + flatLog).contains("ERROR"), log + flatLog);
		assertEquals(5, Transfer.frames(new File(tmp, "dst/CLIP0000007/CLIP0000007.mov")));
		assertEquals(5, Transfer.frames(new File(tmp, "flat/CLIP0000007.mov")));
	}

	@Test
	void aBrokenClipXmlIsLoggedAndTheTransferCompletes() throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		Transfer.copy("movies/p25_a.mov", new File(src, "CLIP0000005/CLIP0000005_000.mov"));
		// The XML is cut short, with the clip element left unclosed, so parsing it fails.
		Files.writeString(new File(src, "CLIP0000005/CLIP0000005.xml").toPath(), "<clip><reel>R1</reel>");

		String log = Transfer.run(new MergeJob(), src, dst);

		// The failure is logged, yet the movie is still written and the clip XML still copied.
		assertTrue(log.contains("ERROR: failed to create FCP XML files from"), log);
		assertEquals(List.of("CLIP0000005/CLIP0000005.mov"), Transfer.movies(dst));
		assertTrue(new File(dst, "CLIP0000005/CLIP0000005.xml").isFile());
	}

	@Test
	void badClipsGoUnderOneBadClipsFolder() throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		Transfer.copy("movies/p25_a.mov", new File(src, "CLIP0000002/CLIP0000002_000.mov"));
		Transfer.clipXml(new File(src, "CLIP0000002/CLIP0000002.xml"), true);
		Transfer.clipXml(new File(src, "CLIP0000002/CLIP0000002_B.xml"), true);
		Transfer.copy("movies/p25_a.mov", new File(src, "CLIP0000003/CLIP0000003_000.mov"));
		Transfer.clipXml(new File(src, "CLIP0000003/CLIP0000003.xml"), false);

		// 1L << 40 bytes, 1099511627776, keeps the clips unsplit; the last argument turns on
		// separating bad clips.
		Transfer.run(new MergeJob(), src, dst, 1L << 40, -1, -1, true);

		// Only the clip whose XML is marked bad moves under BAD_CLIPS; the good clip stays at the
		// top level.
		assertEquals(List.of("BAD_CLIPS/CLIP0000002/CLIP0000002.mov", "CLIP0000003/CLIP0000003.mov"), Transfer.movies(dst));
		assertTrue(new File(dst, "BAD_CLIPS/CLIP0000002/fcp 7 xml/CLIP0000002_B_FCP7.xml").isFile());
	}

	@Test
	void eachVideoStreamBecomesItsOwnMovie() throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		Transfer.copy("movies/p25_two_streams.mov", new File(src, "CLIP0000007/CLIP0000007.mov"));
		Transfer.clipXml(new File(src, "CLIP0000007/CLIP0000007.xml"), false);

		String log = Transfer.run(new MergeJob(), src, dst);

		assertFalse(log.contains("ERROR"), log);
		// Each of the two video streams is written as its own movie, named CLIP_A and CLIP_B.
		assertEquals(List.of("CLIP0000007/CLIP_A.mov", "CLIP0000007/CLIP_B.mov"), Transfer.movies(dst));
		assertEquals(5, Transfer.frames(new File(dst, "CLIP0000007/CLIP_B.mov")));
		Document fcp7 = Transfer.xml(new File(dst, "CLIP0000007/fcp 7 xml/CLIP0000007_FCP7.xml"));
		// The first pathurl in document order must point at CLIP_B.
		assertEquals("file://localhost" + new File(dst, "CLIP0000007/CLIP_B.mov").getAbsolutePath(), xpath(fcp7, "//bin//clip//file/pathurl"));
	}

	@Test
	void dnxhdClipTransfersSampleForSample() throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		File source = Transfer.copy("movies/dnxhd36.mov", new File(src, "CLIP0000010/CLIP0000010_000.mov"));

		String log = Transfer.run(new MergeJob(), src, dst);

		assertFalse(log.contains("ERROR"), log);
		FileTypeMOV from = Transfer.open(source);
		FileTypeMOV copy = Transfer.open(new File(dst, "CLIP0000010/CLIP0000010.mov"));
		// Identical first video samples and an identical data format type show that the DNxHD
		// frames are copied, not re-encoded.
		org.junit.jupiter.api.Assertions.assertArrayEquals(from.getMediaSample(FileTypeMOV.TrackType.kTrackTypeVideo, 0, new int[1]),
				copy.getMediaSample(FileTypeMOV.TrackType.kTrackTypeVideo, 0, new int[1]));
		assertEquals(from.getFrameInfo().getDataFormatType(), copy.getFrameInfo().getDataFormatType());
		from.close();
		copy.close();
	}

	@Test
	void rateChangeRetimesTheMovieAndKeepsTheSourceTimecodeRate() throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		Transfer.copy("movies/p25_a.mov", new File(src, "CLIP0000001/CLIP0000001_000.mov"));
		Transfer.copy("movies/p25_b.mov", new File(src, "CLIP0000001/CLIP0000001_001.mov"));
		Transfer.clipXml(new File(src, "CLIP0000001/CLIP0000001.xml"), false);

		// 2400/100 asks for 24 fps from the 25 fps sources.
		String log = Transfer.run(new MergeJob(), src, dst, 1L << 40, 2400, 100, false);

		assertTrue(log.contains("changing frame rate from 25fps to 24fps"), log);
		FileTypeMOV movie = Transfer.open(new File(dst, "CLIP0000001/CLIP0000001.mov"));
		assertEquals(24.0, (double)movie.getFrameInfo().getTimeScale() / movie.getFrameInfo().getFrameDuration(), 1e-9);
		// Retiming keeps all 10 frames and changes only their duration.
		assertEquals(10, movie.frameCount());
		movie.close();
		Document fcp7 = Transfer.xml(new File(dst, "CLIP0000001/fcp 7 xml/CLIP0000001_FCP7.xml"));
		assertEquals("24", xpath(fcp7, "//bin//clip/rate/timebase"));
		// The timecode stays counted at the source 25 fps; at 24 fps 01:00:00:00 would be 86400.
		assertEquals("90000", xpath(fcp7, "//bin//clip//file/timecode/frame"));
		Document fcpx = Transfer.xml(new File(dst, "CLIP0000001/fcp x xml/CLIP0000001_FCPX.fcpxml"));
		assertEquals("100/2400s", xpath(fcpx, "//format/@frameDuration"));
	}

	@Test
	void movieWithoutTimecodeAt23976GetsATimecodeBaseOf24() throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		Transfer.copy("movies/p2398_notc.mov", new File(src, "CLIP0000008/CLIP0000008_000.mov"));

		Transfer.run(new MergeJob(), src, dst);

		FileTypeMOV movie = Transfer.open(new File(dst, "CLIP0000008/CLIP0000008.mov"));
		assertEquals(24, movie.getTimecodeInfo().getNumberOfFrames());
		assertFalse(movie.getTimecodeInfo().isDropFrame());
		movie.close();
	}

	@Test
	void cancelStopsEveryFolderOfTheJob() throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		Transfer.copy("movies/p25_a.mov", new File(src, "CLIP_000.mov"));
		Transfer.copy("movies/p25_a.mov", new File(src, "CLIP0000002/CLIP0000002_000.mov"));
		Transfer.copy("movies/p25_a.mov", new File(src, "CLIP0000003/CLIP0000003_000.mov"));
		String[] log = new String[1];
		// The thread interrupts itself before the run, so the job sees an interrupted thread from
		// its very first folder.
		Thread thread = new Thread(() -> {
			Thread.currentThread().interrupt();	// Cancel interrupts the merge thread
			try {
				log[0] = Transfer.run(new MergeJob(), src, dst);
			} catch (Exception e) {
				// An exception is kept as text, so the assertions below still report what
				// happened.
				log[0] = e.toString();
			}
		});
		thread.start();
		thread.join();

		// the abort is no error, and no folder after it starts
		assertTrue(log[0].contains("operation aborted by user"), log[0]);
		assertFalse(log[0].contains("ERROR"), log[0]);
		// Nothing is written, not even the loose CLIP_000.mov at the source root.
		assertEquals(List.of(), Transfer.movies(dst));
	}
}
