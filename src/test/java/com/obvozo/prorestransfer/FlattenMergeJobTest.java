/*
 * Exercises FlattenMergeJob, which gathers clip folders from a source tree into one flat
 * destination and merges split or spanned movies on the way. Each test lays out movies and clip
 * XML in a temporary folder with the shared Transfer helpers, runs the job through Transfer.run
 * and reads back the result. It then checks movie names, frame counts, start timecodes and the
 * Final Cut XML written beside the movies. Some runs pass extra arguments, a long, two ints and a
 * boolean, whose effects the assertions pin down.
 */
package com.obvozo.prorestransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvozo.frameData.FileTypeMOV;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class FlattenMergeJobTest {

	@TempDir
	File tmp;

	/**
	 * Reuses MergeJobTest's XPath helper.
	 */
	static String xpath(Document document, String expression) throws Exception {
		return MergeJobTest.xpath(document, expression);
	}

	@Test
	void flattenPutsEveryMovieInTheDestinationAndSupportFilesInCdXml() throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		Transfer.copy("movies/p25_a.mov", new File(src, "day1/CLIP0000001/CLIP0000001_000.mov"));
		Transfer.copy("movies/p25_b.mov", new File(src, "day1/CLIP0000001/CLIP0000001_001.mov"));
		Transfer.copy("movies/p25_b.mov", new File(src, "day1/CLIP0000001/CLIP0000001_002.mov"));
		Transfer.clipXml(new File(src, "day1/CLIP0000001/CLIP0000001.xml"), false);
		Transfer.copy("clip.xml", new File(src, "day1/CLIP0000001/info.json"));
		Transfer.copy("clip.xml", new File(src, "day1/CLIP0000001/README"));
		Transfer.copy("movies/p25_a.mov", new File(src, "day2/CLIP0000002/CLIP0000002_000.mov"));
		Transfer.copy("clip.xml", new File(src, "day2/CLIP0000002/info.json"));
		Transfer.copy("clip.xml", new File(src, "day2/CLIP0000002/README"));
		// Counted before the run over every file in the clip folder, movies, XML, json and README
		// alike, since getSize must cover them all.
		long sourceBytes = 0;
		for (File f : new File(src, "day1/CLIP0000001").listFiles()) {
			sourceBytes += f.length();
		}

		FlattenMergeJob job = new FlattenMergeJob();
		// Create alone, with no run, must already report the folder's size.
		job.Create(new File(src, "day1/CLIP0000001").getPath(), dst.getPath());
		assertEquals(sourceBytes, job.getSize());
		String log = Transfer.run(new FlattenMergeJob(), src, dst);

		assertFalse(log.contains("ERROR"), log);
		assertEquals(List.of("CLIP0000001.mov", "CLIP0000002.mov"), Transfer.movies(dst));
		File movie = new File(dst, "CLIP0000001.mov");
		// Three parts of 5 frames each merge into 15.
		assertEquals(15, Transfer.frames(movie));
		// Read as ISO-8859-1 so each byte maps to one char, and the merged movie must contain a
		// "tref" box, the QuickTime track reference.
		assertTrue(new String(Files.readAllBytes(movie.toPath()), "ISO-8859-1").contains("tref"));
		// Support files of both clips share "cd xml"; the second copy of a name gets _1 before the
		// extension, or at the end when there is none.
		for (String name : new String[] {"CLIP0000001.xml", "info.json", "info_1.json", "README", "README_1"}) {
			assertTrue(new File(dst, "cd xml/" + name).isFile(), name);
		}
		Document fcp7 = Transfer.xml(new File(dst, "fcp 7 xml/CLIP0000001_FCP7.xml"));
		assertEquals("file://localhost" + movie.getAbsolutePath(), xpath(fcp7, "//bin//clip//file/pathurl"));
		assertEquals("15", xpath(fcp7, "//bin//clip/duration"));
		Document fcpx = Transfer.xml(new File(dst, "fcp x xml/CLIP0000001_FCPX.fcpxml"));
		assertEquals("file:" + movie.getAbsolutePath(), xpath(fcpx, "//asset/@src"));
	}

	@Test
	void aSplitMovieAndALaterMovieOfTheSameNameEachKeepTheirFiles() throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		// day1 holds one movie split in two; day2 holds another movie also named CLIP, with a clip
		// XML.
		Transfer.copy("movies/p25_a.mov", new File(src, "day1/CLIP_000.mov"));
		Transfer.copy("movies/p25_b.mov", new File(src, "day1/CLIP_001.mov"));
		Transfer.copy("movies/p25_a.mov", new File(src, "day2/CLIP_000.mov"));
		Transfer.clipXml(new File(src, "day2/CLIP.xml"), false);

		Transfer.run(new FlattenMergeJob(), src, dst, 60000, -1, -1, false);

		// Three movies come out: CLIP.mov with 5 frames, which the clip XML points at, and the two
		// parts CLIP_0 and CLIP_1.
		assertEquals(List.of("CLIP.mov", "CLIP_0.mov", "CLIP_1.mov"), Transfer.movies(dst));
		assertEquals(5, Transfer.frames(new File(dst, "CLIP.mov")));
		// 90005 is 5 frames past 90000, so the second part's timecode carries on right after the
		// first part's 5 frames.
		assertEquals(90005, MergeJobTest.startFrameCount(new File(dst, "CLIP_1.mov")));
		Document fcp7 = Transfer.xml(new File(dst, "fcp 7 xml/CLIP_FCP7.xml"));
		assertEquals("file://localhost" + new File(dst, "CLIP.mov").getAbsolutePath(), xpath(fcp7, "//bin//clip//file/pathurl"));
	}

	@Test
	void spannedClipsMergeOnceEachAndASizeSplitNamesEveryPart() throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		for (String clip : new String[] {"CLIPa", "CLIPb"}) {
			File first = Transfer.copy("movies/p25_a.mov", new File(src, "SPAN_1/" + clip + ".mov"));
			File second = Transfer.copy("movies/p25_b.mov", new File(src, "SPAN_2/" + clip + ".mov"));
			// Both halves of each clip get the same modification time.
			first.setLastModified(1700000000000L);
			second.setLastModified(1700000000000L);
		}

		String log = Transfer.run(new FlattenMergeJob(), src, dst, 60000, -1, -1, false);

		assertFalse(log.contains("ERROR"), log);
		List<String> movies = Transfer.movies(dst);
		// Each clip is merged once, and with the 60000 argument each merged movie comes out in two
		// parts, the second suffixed _1.
		assertEquals(List.of("CLIPa_merged.mov", "CLIPa_merged_1.mov", "CLIPb_merged.mov", "CLIPb_merged_1.mov"),
				movies.stream().filter(name -> name.contains("merged")).toList(), movies.toString());
		assertEquals(5, Transfer.frames(new File(dst, "CLIPb_merged.mov")));
		assertEquals(90005, MergeJobTest.startFrameCount(new File(dst, "CLIPb_merged_1.mov")));
	}

	@Test
	void badClipsAndEachVideoStreamGetTheirOwnFlatMovies() throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		Transfer.copy("movies/p25_a.mov", new File(src, "CLIP0000002/CLIP0000002_000.mov"));
		// This clip's XML is written with true, and the clip ends up under BAD_CLIPS with its own
		// cd xml and fcp 7 xml folders.
		Transfer.clipXml(new File(src, "CLIP0000002/CLIP0000002.xml"), true);
		Transfer.copy("movies/p25_two_streams.mov", new File(src, "CLIP0000007/CLIP0000007_000.mov"));

		String log = Transfer.run(new FlattenMergeJob(), src, dst, 1L << 40, -1, -1, true);

		assertFalse(log.contains("ERROR"), log);
		// The two-stream movie becomes one movie per video stream, suffixed _A and _B.
		assertEquals(List.of("BAD_CLIPS/CLIP0000002.mov", "CLIP0000007_A.mov", "CLIP0000007_B.mov"), Transfer.movies(dst));
		assertTrue(new File(dst, "BAD_CLIPS/cd xml/CLIP0000002.xml").isFile());
		assertTrue(new File(dst, "BAD_CLIPS/fcp 7 xml/CLIP0000002_FCP7.xml").isFile());
	}

	@Test
	void rateChangeAndTimecodeBaseOfAMovieWithoutTimecode() throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		Transfer.copy("movies/p25_a.mov", new File(src, "CLIP0000001/CLIP0000001_000.mov"));
		Transfer.copy("movies/p25_b.mov", new File(src, "CLIP0000001/CLIP0000001_001.mov"));
		Transfer.clipXml(new File(src, "CLIP0000001/CLIP0000001.xml"), false);
		Transfer.copy("movies/p2398_notc.mov", new File(src, "CLIP0000008/CLIP0000008_000.mov"));

		// With 2400 and 100 the output rate is 24, as the FCP7 timebase shows, while the start
		// frame stays 90000.
		Transfer.run(new FlattenMergeJob(), src, dst, 1L << 40, 2400, 100, false);

		Document fcp7 = Transfer.xml(new File(dst, "fcp 7 xml/CLIP0000001_FCP7.xml"));
		assertEquals("24", xpath(fcp7, "//bin//clip/rate/timebase"));
		assertEquals("90000", xpath(fcp7, "//bin//clip//file/timecode/frame"));
		FileTypeMOV movie = Transfer.open(new File(dst, "CLIP0000008.mov"));
		// The movie without timecode still gets timecode info counting 24 frames.
		assertEquals(24, movie.getTimecodeInfo().getNumberOfFrames());
		movie.close();
	}

	@Test
	void unsupportedVideoIsReportedAsVideo() throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		Transfer.copy("movies/v210.mov", new File(src, "CLIP0000009/CLIP0000009_000.mov"));

		String log = Transfer.run(new FlattenMergeJob(), src, dst);

		// A v210 movie is reported in the log, and no movie is written.
		assertTrue(log.contains("unsupported video compression in movie"), log);
		assertEquals(List.of(), Transfer.movies(dst));
	}
}
