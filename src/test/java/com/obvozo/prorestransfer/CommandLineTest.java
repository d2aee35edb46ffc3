/*
 * Starts the program's main classes through the java helper, which runs each in a chosen folder
 * with its own preferences root and collects all output in output.txt there. One test runs a full
 * transfer from the command line in default and flatten modes, then inspects the destination
 * folder. The other puts a fake mount script first on PATH and prints the file-size limit
 * FileSystemInfo reports for several paths.
 */
package com.obvozo.prorestransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the real program in its own JVM, as a user runs it from a shell.
 */
class CommandLineTest {

	@TempDir
	File tmp;

	/**
	 * Runs mainClass with args in folder and returns its exit code.
	 */
	static int java(File folder, String path, String mainClass, String... args) throws Exception {
		// The preferences root points inside the folder, so preferences the program stores land
		// there rather than in the user's home.
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.util.prefs.userRoot=" + new File(folder, ".prefs"), "-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(folder).redirectErrorStream(true)
				.redirectOutput(new File(folder, "output.txt"));
		if (null != path) {
			// Prepending puts the given directory ahead of the real PATH, so a fake command in it
			// is found first.
			builder.environment().put("PATH", path + File.pathSeparator + System.getenv("PATH"));
		}
		Process process = builder.start();
		// The exit value is read only after the process has ended within 120 s.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the program did not exit");
		return process.exitValue();
	}

	@Test
	void commandLineTransferOfARelativeSpanFolderIntoANewDestination() throws Exception {
		// Skipped without a display, since the program opens a window.
		assumeTrue(null != System.getenv("DISPLAY"), "the window needs a display (run under xvfb-run)");
		for (String mode : new String[] {"default", "flatten"}) {
			File folder = new File(tmp, mode);
			// Two spanned parts of one clip; they merge into one movie, so 10 frames are expected.
			Transfer.copy("movies/p25_a.mov", new File(folder, "CLIP0000004_1/CLIP0000004_000.mov"));
			Transfer.copy("movies/p25_b.mov", new File(folder, "CLIP0000004_1/CLIP0000004_001.mov"));
			Transfer.clipXml(new File(folder, "CLIP0000004_1/CLIP0000004.xml"), false);

			// The relative folders resolve against the working folder the helper sets.
			List<String> args = new ArrayList<>(List.of("--src-folder", "CLIP0000004_1", "--dst-folder", "out"));
			if (mode.equals("flatten")) {
				args.add("--flatten");
			}
			assertEquals(0, java(folder, null, "com.obvozo.prorestransfer.ProResTransferUI", args.toArray(new String[0])));

			File out = new File(folder, "out");
			String log = Transfer.read(new File(out, "prores-transfer-log.txt"));
			assertTrue(log.contains("Transfer 2.2.0"), log);
			assertTrue(log.contains("]: Completed"), log);
			assertEquals(List.of("CLIP0000004.mov"), Transfer.movies(out));
			assertEquals(10, Transfer.frames(new File(out, "CLIP0000004.mov")));
			String fcp7 = Transfer.read(new File(out, "fcp 7 xml/CLIP0000004_FCP7.xml"));
			// The path must be canonical and end at the pathurl closing tag.
			assertTrue(fcp7.contains("file://localhost" + new File(out, "CLIP0000004.mov").getCanonicalPath() + "</pathurl>"), fcp7);
			assertTrue(new File(out, "fcp x xml/CLIP0000004_FCPX.fcpxml").isFile());
			// With --flatten the clip XML goes into "cd xml", otherwise beside the movie.
			assertTrue(new File(out, mode.equals("flatten") ? "cd xml/CLIP0000004.xml" : "CLIP0000004.xml").isFile());
		}
	}

	@Test
	void fileSystemLimitIsReadFromTheMountTypeEvenWhenTheMountPathHasSpaces() throws Exception {
		assumeTrue(System.getProperty("os.name").startsWith("Linux"));
		File bin = new File(tmp, "bin");
		bin.mkdirs();
		File mount = new File(bin, "mount");
		// Four lines in the "on ... type" form; the first mount path contains a space.
		Files.writeString(mount.toPath(), "#!/bin/sh\necho '/dev/sdb1 on /media/user/My Disk type vfat (rw,nosuid)'\necho '/dev/sdc1 on /media/big type exfat (rw)'\n"
				+ "echo 'tmpfs on /run type tmpfs (rw)'\necho '/dev/sdd1 on /run/media/user/CARD type vfat (rw)'\n");
		mount.setExecutable(true);

		// the longest mount path that is the folder or one of its parents wins
		java(tmp, bin.getPath(), FileSystemProbe.class.getName(), "/media/user/My Disk/clips", "/media/big/clips", "/run/media/user/CARD/clips", "/media/bigger");

		// Each value is log2 of the largest file size: vfat 32, exfat 50; /run/media/user/CARD
		// beats /run; /media/bigger gets -1 because /media/big is not one of its parents.
		assertEquals("32 50 32 -1", Transfer.read(new File(tmp, "output.txt")).trim());
	}

	/**
	 * Prints FileSystemInfo.GetLog2MaxFileSize of each argument.
	 */
	static class FileSystemProbe {
		public static void main(String[] args) {
			StringBuilder text = new StringBuilder();
			for (String path : args) {
				// Values are separated by spaces, with a trailing space the reader trims.
				text.append(FileSystemInfo.GetLog2MaxFileSize(path)).append(' ');
			}
			System.out.print(text);
		}
	}
}
