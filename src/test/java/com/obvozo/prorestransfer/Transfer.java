package com.obvozo.prorestransfer;

import com.obvozo.frameData.FileTypeMOV;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Test helper: lays out source folders from the committed movies and runs a job as the window's
 * Transfer runs it. The movies were made once with ffmpeg: 64x36 ProRes 422 (prores_ks profile 2),
 * 5 frames, stereo pcm_s16le at 48 kHz, `-timecode` 01:00:00:00 (p25_a), 01:00:00:05 (p25_b) and
 * 02:00:00:00 (p25_two_streams, two default video streams); p2398_notc is 24000/1001 fps without
 * a timecode track.
 */
final class Transfer {

	static final File RESOURCES = new File("src/test/resources");

	static File copy(String resource, File to) throws IOException {
		to.getParentFile().mkdirs();
		Files.copy(new File(RESOURCES, resource).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return to;
	}

	/**
	 * The test clip XML, with its bad tag set to "yes" when bad.
	 */
	static File clipXml(File to, boolean bad) throws IOException {
		copy("clip.xml", to);
		if (bad) {
			Files.writeString(to.toPath(), read(to).replace("<bad>no</bad>", "<bad>yes</bad>"));
		}
		return to;
	}

	/**
	 * Runs a job with the settings the window would store and returns the log text.
	 */
	static String run(JobStrategy job, File source, File destination, long maxFileSize, int rateNumerator, int rateDenominator, boolean separateBadClips) throws IOException {
		ProjectSettings.INSTANCE.setMaxFileSize(maxFileSize);
		ProjectSettings.INSTANCE.setFrameRate(rateNumerator, rateDenominator);
		ProjectSettings.INSTANCE.setDestinationParentFolder(destination.getPath());
		ProjectSettings.INSTANCE.setSeparateBadClips(separateBadClips);
		ProjectSettings.INSTANCE.setSeparateMultipleTracks(true);
		Logger.INSTANCE.open(destination.getPath());
		job.Create(source.getPath(), destination.getPath());
		job.Execute();
		Logger.INSTANCE.close();
		return read(new File(destination, "prores-transfer-log.txt"));
	}

	static String run(JobStrategy job, File source, File destination) throws IOException {
		return run(job, source, destination, 1L << 40, -1, -1, false);
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static Document xml(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	static FileTypeMOV open(File movie) throws IOException {
		FileTypeMOV mov = new FileTypeMOV();
		mov.open(movie.getPath());
		return mov;
	}

	static int frames(File movie) throws IOException {
		FileTypeMOV mov = open(movie);
		int frames = mov.frameCount();
		mov.close();
		return frames;
	}

	/**
	 * Names of the .mov files below folder, relative to it, sorted.
	 */
	static List<String> movies(File folder) throws IOException {
		List<String> names = new ArrayList<>();
		try (var paths = Files.walk(folder.toPath())) {
			paths.filter(p -> p.toString().endsWith(".mov")).forEach(p -> names.add(folder.toPath().relativize(p).toString()));
		}
		names.sort(null);
		return names;
	}
}
