package milerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.melrotec.rp6loader.Init;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Device;

/**
 * ConsoleModeTest.java
 * The command-line mode (Init -c) in a child JVM (ConsoleMode ends it with System.exit) against
 * the device stand-in, on a socat pty pair or on TCP, with a copy of config/ as -configdir.
 */
public class ConsoleModeTest {

	private File dir, hex;
	private String port;
	private Process socat, child;
	private Device device;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("console").toFile();
		// RXTX locks a port by its (short) file name, so the name is this run's own.
		port = dir + "/tty" + dir.getName().substring(dir.getName().length() - 6);
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + dir + "/B").start();
		DeviceFixture.waitFor(5000, () -> new File(port).exists() && new File(dir, "B").exists());
		Path conf = Files.createDirectory(dir.toPath().resolve("config"));
		try (Stream<Path> s = Files.list(new File("config").toPath())) {
			for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) Files.copy(p, conf.resolve(p.getFileName()));
		}
		hex = DeviceFixture.hexFile(new File(dir, "test.hex"), 600);
	}

	@After
	public void tearDown() throws Exception {
		if (child != null) child.destroyForcibly().waitFor();
		if (device != null) device.close();
		socat.destroy();
		socat.waitFor();
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	private void start(String... args) throws Exception {
		List<String> a = new ArrayList<String>(Arrays.asList(args));
		a.addAll(Arrays.asList("-pty=" + dir + "/B", "-boards=" + dir + "/config/boards.cfg", "-store=" + dir + "/store"));
		device = Device.start(a.toArray(new String[0]));
	}

	/** Runs Init -c with args in the temp folder; fails with its output unless it ends with status. */
	private void run(boolean ok, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Dgnu.io.rxtx.SerialPorts=" + port,
				"-cp", System.getProperty("java.class.path"), Init.class.getName(), "-c", "-configdir=" + dir + "/config", "-logdir=" + dir + "/logfiles"));
		cmd.addAll(Arrays.asList(args));
		File out = new File(dir, "out.txt");
		child = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		assertTrue("the program did not end", child.waitFor(60, TimeUnit.SECONDS));
		String log = new String(Files.readAllBytes(out.toPath()));
		if (ok) assertEquals(log, 0, child.exitValue()); else assertNotEquals(log, 0, child.exitValue());
	}

	@Test
	public void serialUploadEndsWithZeroAndTheBoardHoldsThePages() throws Exception {
		start("-board=1");
		// Its banner, sent each second while the port is closed, waits there: the upload must not
		// take these for answers.
		Thread.sleep(2200);
		run(true, "-port=" + port, "-hex=" + hex, "-upload");
		assertEquals(Arrays.asList(0, 256, 512), new ArrayList<Integer>(device.pages().keySet()));
	}

	@Test
	public void networkUploadEndsWithZeroAndTheBoardHoldsThePages() throws Exception {
		start("-board=3", "-tcp=0");
		run(true, "-ip=127.0.0.1:" + device.tcpPort(), "-hex=" + hex, "-upload");
		assertEquals(Arrays.asList(0, 256, 512), new ArrayList<Integer>(device.pages().keySet()));
	}

	@Test
	public void missingPortFileOrUnknownOptionEndsNonZero() throws Exception {
		run(false, "-port=" + dir + "/none", "-hex=" + hex, "-upload");
		run(false, "-port=" + port, "-hex=" + dir + "/none.hex", "-upload");
		run(false, "-port=" + port, "-hex=" + hex, "-upload", "-verify");
	}
}
