/*
 * Starts the program through StartAndClose in a child JVM with a temporary copy of config/, then
 * checks its captured output for the seven tab titles in order, a zero exit status, and the files
 * that closing the window should write. cleanUp kills the child if it is still running and deletes
 * the temporary directory, even after a failed assertion.
 */
package de.melrotec.rp6loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * InitTest.java
 * Starts the program through Init in a child JVM (Init ends the process with System.exit), with a
 * copy of config/ as -configdir, and closes its main window with the title pane's close button.
 */
public class InitTest {

	/**
	 * Held in fields so that cleanUp can reach them after a test fails.
	 */
	private Process process;
	private Path dir;

	@After
	public void cleanUp() throws Exception {
		// waitFor after destroyForcibly lets the child end before its files are deleted.
		if (process != null) process.destroyForcibly().waitFor();
		if (dir != null) try (Stream<Path> s = Files.walk(dir)) {
			// Reverse order puts each path before its parent, so cfg/rp6loader.cfg goes before
			// cfg, and cfg before dir; File.delete removes only empty directories.
			s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	@Test
	public void showsSevenTabsAndSavesConfigOnClose() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		dir = Files.createTempDirectory("init");
		final Path cfg = Files.createDirectory(dir.resolve("cfg"));
		// Only regular files are copied, so subdirectories of config/ are left out, and saving
		// never touches the project's own config.
		try (Stream<Path> s = Files.list(new File("config").toPath())) {
			for (final Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) Files.copy(p, cfg.resolve(p.getFileName()));
		}
		final File out = dir.resolve("out.txt").toFile();
		// Same JRE and class path as the test; runs in the temporary directory, with stderr merged
		// into out.txt.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				StartAndClose.class.getName(), "-configdir=" + cfg, "-logdir=" + dir.resolve("logs"))
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out).start();
		// waitFor returns false if the child is still running after 60 seconds; StartAndClose
		// itself exits with 3 ten seconds after an ineffective close.
		assertTrue("the program did not end", process.waitFor(60, TimeUnit.SECONDS));
		final List<String> tabs = new ArrayList<String>();
		// substring(4) strips the "TAB " prefix.
		for (final String line : Files.readAllLines(out.toPath())) if (line.startsWith("TAB ")) tabs.add(line.substring(4));
		assertEquals(Arrays.asList("Loader", "Network Loader", "Hex View", "Terminal", "Network Terminal", "Diagnostics", "Log"), tabs);
		assertEquals(0, process.exitValue());
		// Only saving writes these keys: the shipped rp6loader.cfg lacks them, files*.cfg start empty.
		assertTrue(read(cfg.resolve("rp6loader.cfg")).contains("BootLoader.timeout=3000"));
		assertTrue(read(cfg.resolve("files.cfg")).contains(".lastDirectory="));
		assertTrue(read(cfg.resolve("files_net.cfg")).contains(".lastDirectory="));
		assertTrue(Files.exists(dir.resolve("logs/robotloader_logfile.log")));
	}

	private static String read(final Path p) throws Exception {
		// ISO-8859-1 maps every byte to a character, so decoding cannot fail whatever the files
		// hold.
		return new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1);
	}
}
