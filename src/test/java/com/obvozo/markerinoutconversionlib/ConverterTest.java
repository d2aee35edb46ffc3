/*
 * Drives the marker in/out converters end to end, each test writing a copy of the clip XML
 * resource into a temporary folder with its first in/out pair replaced. Empty movie files are
 * created where the converters look for them, a convert method is called, and the Final Cut 7,
 * Final Cut X or Avid ALE output is read back with XPath. Return codes are checked too: 0 on
 * success, 1 or 2 for the failures the error test provokes. The last test starts NewMain in a
 * child JVM and compares what it prints.
 */
package com.obvozo.markerinoutconversionlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class ConverterTest {

	@TempDir
	File tmp;

	/**
	 * The test clip XML with its first in/out pair replaced.
	 */
	File clipXml(String name, String in1, String out1) throws Exception {
		// The output names follow this name, for example CLIP0000001.xml gives
		// CLIP0000001_FCP7.xml.
		File file = new File(tmp, name);
		// The path is relative, so the tests must run from the project root.
		String text = Files.readString(new File("src/test/resources/clip.xml").toPath());
		// String.replace leaves the text unchanged when the exact pair in 2, out 6 is absent, so
		// the resource must keep it written this way.
		Files.writeString(file.toPath(), text.replace("<in1>2</in1><out1>6</out1>", "<in1>" + in1 + "</in1><out1>" + out1 + "</out1>"));
		return file;
	}

	static Document parse(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	static String xpath(Document document, String expression) throws Exception {
		// Evaluated as a string: a missing node gives "" and count() gives a number such as "0".
		return XPathFactory.newInstance().newXPath().evaluate(expression, document);
	}

	@Test
	void finalCutXmlOfASplitClipWithTwoStreams() throws Exception {
		File xml = clipXml("CLIP0000001.xml", "100", "119");
		// the movies of stream B; trackIndex 1 tries "B_" first
		new File(tmp, "CLIP0000001_B_0.mov").createNewFile();
		new File(tmp, "CLIP0000001_B_1.mov").createNewFile();
		String template = new File(tmp, "CLIP0000001_%s%01d.mov").getPath();
		String[] names = {"0", "1"};
		String[] timecodes = {"01:10:00;00", "01:10:03;10"};
		// File 0 holds frames 0 to 99 and file 1 holds 50 more, so the clip spans 150 frames.
		int[] frames = {100, 50};

		finalcutxmlconverterrtn converter = new finalcutxmlconverterrtn();
		// The first rate is written with a comma as decimal mark and the call must still succeed.
		assertEquals(0, converter.convertFcp7Xml(xml.getPath(), tmp.getPath(), template, "29,97", "29.97", names, timecodes, frames, 1, 1));
		assertEquals(0, converter.convertFcp10Xml(xml.getPath(), tmp.getPath(), template, "29.97", "29.97", names, timecodes, frames, 1, 1));

		Document fcp7 = parse(new File(tmp, "CLIP0000001_FCP7.xml"));
		assertEquals("5", xpath(fcp7, "/xmeml/@version"));
		assertEquals("file://localhost" + new File(tmp, "CLIP0000001_B_1.mov").getAbsolutePath(), xpath(fcp7, "//bin//clip[2]//file/pathurl"));
		assertEquals("50", xpath(fcp7, "//bin//clip[2]/duration"));
		// 29.97 is written as timebase 30 with ntsc TRUE.
		assertEquals("TRUE", xpath(fcp7, "//bin//clip[1]/rate/ntsc"));
		assertEquals("30", xpath(fcp7, "//bin//clip[1]/rate/timebase"));
		// 01:10:00;00 drop frame is frame 125874, in the bin and in the sequence alike
		assertEquals("125874", xpath(fcp7, "//bin//clip[1]//file/timecode/frame"));
		assertEquals("125874", xpath(fcp7, "//sequence//clipitem[1]/file/timecode/frame"));
		// The sequence lasts as long as both files together, 100 + 50.
		assertEquals("150", xpath(fcp7, "//sequence/duration"));
		// in 100 is the first frame of file 1, not past the end of file 0
		assertEquals("0", xpath(fcp7, "count(//bin//clip[1]/in)"));
		assertEquals("0", xpath(fcp7, "//bin//clip[2]/in"));
		assertEquals("20", xpath(fcp7, "//bin//clip[2]/out"));

		Document fcpx = parse(new File(tmp, "CLIP0000001_FCPX.fcpxml"));
		// 29.97 becomes 1001/30000 s per frame.
		assertEquals("1001/30000s", xpath(fcpx, "//format/@frameDuration"));
		assertEquals("2", xpath(fcpx, "count(//resources/asset)"));
		// 100 frames × 1001/30000 s is 100100/30000, reduced to 1001/300 s.
		assertEquals("1001/300s", xpath(fcpx, "//asset[1]/@duration"));
		assertEquals("file:" + new File(tmp, "CLIP0000001_B_0.mov").getAbsolutePath(), xpath(fcpx, "//asset[1]/@src"));
		assertEquals("2", xpath(fcpx, "count(//project/sequence/spine/clip)"));
	}

	@Test
	void finalCutXmlAtAChangedWholeRate() throws Exception {
		File xml = clipXml("CLIP0000002.xml", "2", "6");
		File movie = new File(tmp, "CLIP0000002.mov");
		movie.createNewFile();

		finalcutxmlconverterrtn converter = new finalcutxmlconverterrtn();
		// Here the two rates differ, 25.00 and 24.00, and the single movie has an empty name.
		assertEquals(0, converter.convertFcp7Xml(xml.getPath(), tmp.getPath(), movie.getPath(), "25.00", "24.00", new String[] {""}, new String[] {"01:00:00:00"}, new int[] {10}, 1, 0));
		assertEquals(0, converter.convertFcp10Xml(xml.getPath(), tmp.getPath(), movie.getPath(), "25.00", "24.00", new String[] {""}, new String[] {"01:00:00:00"}, new int[] {10}, 1, 0));

		Document fcp7 = parse(new File(tmp, "CLIP0000002_FCP7.xml"));
		// The whole rate 24 is written with ntsc FALSE, yet the start frame stays 90000, which is
		// 01:00:00:00 counted at 25 (3600 × 25).
		assertEquals("24", xpath(fcp7, "//bin//clip/rate/timebase"));
		assertEquals("FALSE", xpath(fcp7, "//bin//clip/rate/ntsc"));
		assertEquals("90000", xpath(fcp7, "//bin//clip//file/timecode/frame"));
		Document fcpx = parse(new File(tmp, "CLIP0000002_FCPX.fcpxml"));
		// 100/2400 s is one frame at 24 fps, and the format name follows that rate.
		assertEquals("100/2400s", xpath(fcpx, "//format/@frameDuration"));
		assertEquals("FFVideoFormat1080p24", xpath(fcpx, "//format/@name"));
	}

	@Test
	void dropFrameAt5994AndInterlaced50Timebases() throws Exception {
		File xml = clipXml("CLIP0000005.xml", "2", "6");
		File movie = new File(tmp, "CLIP0000005.mov");
		movie.createNewFile();
		String[] timecodes = {"01:10:00;00"};

		finalcutxmlconverterrtn converter = new finalcutxmlconverterrtn();
		assertEquals(0, converter.convertFcp7Xml(xml.getPath(), tmp.getPath(), movie.getPath(), "59.94", "59.94", new String[] {""}, timecodes, new int[] {10}, 1, 0));
		assertEquals(0, converter.convertFcp10Xml(xml.getPath(), tmp.getPath(), movie.getPath(), "59.94", "59.94", new String[] {""}, timecodes, new int[] {10}, 1, 0));
		// at 60 four frame numbers a minute are dropped, none in each tenth minute
		assertEquals("251748", xpath(parse(new File(tmp, "CLIP0000005_FCP7.xml")), "//bin//clip//file/timecode/frame"));
		// The same frame count in rational seconds: 251748 × 1001 = 251999748 over 60000.
		assertEquals("251999748/60000s", xpath(parse(new File(tmp, "CLIP0000005_FCPX.fcpxml")), "//asset/@start"));

		// Switching the input rate from p25 to i50 makes the ALE report FPS 50 and count
		// 01:00:00:00 as 3600 × 50 = 180000 frames.
		Files.writeString(xml.toPath(), Files.readString(xml.toPath()).replace("<input_rate>p25", "<input_rate>i50"));
		assertEquals(0, converter.convertAvidALE(xml.getPath(), tmp.getPath(), tmp.getPath(), new String[] {""}, new String[] {"01:00:00:00"}, new int[] {10}));
		List<String> lines = Files.readAllLines(new File(tmp, "CLIP0000005_Avid.ale").toPath());
		assertTrue(lines.contains("FPS\t50"), lines.toString());
		assertTrue(String.join("", lines).contains("<frame>180000</frame>"), lines.toString());
	}

	@Test
	void converterErrorsAreReturnedNotThrown() throws Exception {
		File xml = clipXml("CLIP0000003.xml", "2", "6");
		File movie = new File(tmp, "CLIP0000003.mov");
		movie.createNewFile();
		File broken = new File(tmp, "broken.xml");
		// The root element is never closed, so parsing fails.
		Files.writeString(broken.toPath(), "<clip><reel>R1</reel>");
		String[] names = {""};
		String[] timecodes = {"01:00:00:00"};
		int[] frames = {10};
		finalcutxmlconverterrtn converter = new finalcutxmlconverterrtn();

		// Failures come back as return codes: 1 for a missing clip XML, a malformed one and a
		// missing movie; 2 for an output folder that does not exist.
		assertEquals(1, converter.convertFcp7Xml(new File(tmp, "missing.xml").getPath(), tmp.getPath(), movie.getPath(), "25.00", "25.00", names, timecodes, frames, 1, 0));
		assertEquals(1, converter.convertFcp10Xml(broken.getPath(), tmp.getPath(), movie.getPath(), "25.00", "25.00", names, timecodes, frames, 1, 0));
		assertEquals(1, converter.convertFcp7Xml(xml.getPath(), tmp.getPath(), new File(tmp, "none.mov").getPath(), "25.00", "25.00", names, timecodes, frames, 1, 0));
		assertEquals(2, converter.convertFcp7Xml(xml.getPath(), new File(tmp, "no folder").getPath(), movie.getPath(), "25.00", "25.00", names, timecodes, frames, 1, 0));
	}

	@Test
	void aleHasItsDataSectionAndWellFormedXml() throws Exception {
		File xml = clipXml("CLIP0000004.xml", "10", "99");

		assertEquals(0, new avidaleconverterrtn().convertAvidALE(xml.getPath(), tmp.getPath(), tmp.getPath(), new String[] {"000", "001"},
				new String[] {"01:00:00:00", "01:00:04:00"}, new int[] {100, 50}));

		List<String> lines = Files.readAllLines(new File(tmp, "CLIP0000004_Avid.ale").toPath());
		// The third line after "Column" must read "Data".
		assertEquals("Data", lines.get(lines.indexOf("Column") + 3));
		// The ALE carries XML from its first comment line on; that tail is written to its own file
		// so it can be parsed alone.
		int start = lines.indexOf("<!--");
		File part = new File(tmp, "part.xml");
		Files.write(part.toPath(), lines.subList(start, lines.size()));
		Document ale = parse(part);
		// out 99 is the last frame of file 0: file 0 ends there and file 1 holds none of it
		assertEquals("10", xpath(ale, "//bin//clip[1]/in"));
		// Out is written one past the last frame, so 99 becomes 100, and clip 2 gets no in.
		assertEquals("100", xpath(ale, "//bin//clip[1]/out"));
		assertEquals("0", xpath(ale, "count(//bin//clip[2]/in)"));
		assertEquals("file://localhost" + new File(tmp, "CLIP0000004_001.mov").getAbsolutePath(), xpath(ale, "//bin//clip[2]//file/pathurl"));

		// at the clip's own 25 fps the audio of file 1 starts 3604 s in, counted at 48 kHz
		assertEquals(0, new avidaleconverterrtn().convertFcp10Xml(xml.getPath(), tmp.getPath(), tmp.getPath(), new String[] {"000", "001"},
				new String[] {"01:00:00:00", "01:00:04:00"}, new int[] {100, 50}));
		// 01:00:04:00 is 3604 s, and 3604 × 48000 = 172992000 samples.
		assertEquals("172992000/48000s", xpath(parse(new File(tmp, "CLIP0000004_FCPX.fcpxml")), "//spine/clip[2]/video/audio/@start"));
	}

	@Test
	void newMainPrintsWhetherTheClipXmlReads() throws Exception {
		// Each run pairs an input with the expected output: the resource XML prints 0, while a
		// well-formed XML holding only a reel prints 1.
		for (String[] run : new String[][] {{"clip.xml", "0"}, {"broken", "1"}}) {
			File folder = new File(tmp, run[1]);
			folder.mkdirs();
			// NewMain gets no arguments; the XML sits under this fixed name in the child's working
			// directory.
			File xml = new File(folder, "CLIP0000001_A_merged.xml");
			if (run[0].equals("broken")) {
				Files.writeString(xml.toPath(), "<clip><reel>R1</reel></clip>");
			} else {
				Files.copy(new File("src/test/resources/clip.xml").toPath(), xml.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("java.class.path"), NewMain.class.getName()).directory(folder).redirectErrorStream(true).start();
			// waitFor must return true within 60 s or the assertion fails.
			assertTrue(process.waitFor(60, TimeUnit.SECONDS));
			assertEquals(run[1], new String(process.getInputStream().readAllBytes()).trim());
		}
	}
}
