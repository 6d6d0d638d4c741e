package milerex;

import de.melrotec.rp6loader.Init;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import standin.Device;

/**
 * DeviceFixture.java
 *
 * Test fixture: a socat pty pair in a temp folder, the program's Global built as Init builds it
 * (on a copy of config/, the program's end of the pair as its default port) and, on demand, the
 * device stand-in on the other end. Helpers wait for a condition and answer the program's dialogs.
 */
public final class DeviceFixture {

	/** The temp folder: config/, logfiles/, the pty links and the stand-in's store. */
	public final File dir;
	/** The program's end of the pty pair. */
	public final String port;
	/** A 600-byte HEX file (three pages), the only file of category "Test" in files.cfg. */
	public final File hex;
	private final String board;
	private final Process socat;
	private final PrintStream out = System.out, err = System.err;
	public Device device;

	/**
	 * @param cfg lines added to the copy of rp6loader.cfg (after the program's defaults and the
	 *            RXTX driver, which they may override)
	 */
	public DeviceFixture(String... cfg) throws Exception {
		dir = Files.createTempDirectory("device").toFile();
		String id = dir.getName().substring(dir.getName().length() - 6); // gnu.io locks a port by its (short) file name
		port = dir + "/tty" + id + "A";
		board = dir + "/tty" + id + "B";
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + board).start();
		waitFor(5000, () -> new File(port).exists() && new File(board).exists());
		System.setProperty("gnu.io.rxtx.SerialPorts", port);
		Path conf = Paths.get(dir.getPath(), "config");
		try (Stream<Path> s = Files.walk(Paths.get("config"))) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Files.copy(p, conf.resolve(Paths.get("config").relativize(p).toString()));
			}
		}
		// Global keeps what an earlier build read, so the program's defaults are written out.
		List<String> lines = new ArrayList<String>(Arrays.asList("BootLoader.defaultPort.linux=" + port, "BootLoader.useNativeLib.linux=RXTX",
				"BootLoader.timeout=3000", "BootLoader.retryWrite=5", "BootLoader.baudLow=38400", "BootLoader.baudHigh=500000",
				"BootLoader.forceLowSpeed=false", "BootLoader.invertReset=false", "BootLoader.allowSoftwareStart=true",
				"BootLoader.useUSBReset=false", "BootLoader.sendOnEnter=LF", "BootLoader.sendOnEnter_net=LF",
				"BootLoader.terminalTheme=Black/White (Standard)"));
		lines.addAll(Arrays.asList(cfg));
		Files.write(conf.resolve("rp6loader.cfg"), lines, java.nio.file.StandardOpenOption.APPEND);
		hex = hexFile(new File(dir, "test.hex"), 600);
		Files.write(conf.resolve("files.cfg"), Arrays.asList("Files.LINUX.categories=1", "Files.LINUX.cat.0=Test",
				"Files.LINUX.cat.0.count=1", "Files.LINUX.cat.0.list.0=" + hex, "Files.LINUX.lastDirectory=" + dir));
		Global.configDir = conf.toString();
		Field logger = Init.class.getDeclaredField("logger");
		logger.setAccessible(true);
		logger.set(null, new Logger(dir + "/logfiles/robotloader_logfile.log", "RobotLoader"));
		restart();
	}

	/** Builds Global anew, as a restart of the program does (the port closed, the windows gone). */
	public void restart() throws Exception {
		if (Global.serialPort != null) {
			Global.serialPort.close();
		}
		closeWindows(false);
		Global.dialogParent = null;
		new Init();
		if (Global.dialogParent == null) {
			close();
			throw new IllegalStateException("Global was not built, see " + dir + "/logfiles");
		}
	}

	/** Disposes every window, or only the dialogs. */
	public static void closeWindows(boolean dialogs) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				if (!dialogs || w instanceof JDialog) {
					w.dispose();
				}
			}
		});
	}

	/** Starts the stand-in on the other end of the pair; args as Device's (-board=, -battery=, ...). */
	public Device start(String... args) throws IOException {
		List<String> a = new ArrayList<String>(Arrays.asList("-pty=" + board, "-boards=" + dir + "/config/boards.cfg", "-store=" + dir + "/store"));
		a.addAll(Arrays.asList(args));
		return device = Device.start(a.toArray(new String[0]));
	}

	/** Writes an Intel HEX file of n bytes (byte i = i * 7 + 3) from address 0. */
	public static File hexFile(File f, int n) throws IOException {
		try (FileWriter w = new FileWriter(f)) {
			for (int a = 0; a < n; a += 16) {
				int len = Math.min(16, n - a), sum = len + (a >> 8) + a;
				StringBuilder s = new StringBuilder(String.format(":%02X%04X00", len, a));
				for (int i = a; i < a + len; i++) {
					s.append(String.format("%02X", (i * 7 + 3) & 0xff));
					sum += i * 7 + 3;
				}
				w.write(s.append(String.format("%02X\n", -sum & 0xff)).toString());
			}
			w.write(":00000001FF\n");
		}
		return f;
	}

	/** Closes the port, the stand-in, socat and every window, and gives System.out/err back. */
	public void close() throws Exception {
		if (Global.serialPort != null) {
			Global.serialPort.close();
		}
		if (device != null) {
			device.close();
		}
		socat.destroy();
		socat.waitFor();
		closeWindows(false);
		System.setOut(out);
		System.setErr(err);
	}

	/** Polls cond every 20 ms until it holds; fails after ms. */
	public static void waitFor(long ms, Callable<Boolean> cond) throws Exception {
		for (long end = System.currentTimeMillis() + ms; !cond.call();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within " + ms + " ms");
			}
			Thread.sleep(20);
		}
	}

	/** The shown dialog whose title contains title, waited for up to 10 s. */
	public static JDialog dialog(String title) throws Exception {
		JDialog[] d = new JDialog[1];
		waitFor(10000, () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains(title)) {
					d[0] = (JDialog) w;
				}
			}
			return d[0] != null && modalsWaiting();
		});
		return d[0];
	}

	/**
	 * Whether every thread that shows a modal dialog already waits in it. A thread other than the
	 * event thread makes the dialog visible before it waits; a dialog closed in between leaves that
	 * thread waiting for good.
	 */
	public static boolean modalsWaiting() {
		for (StackTraceElement[] t : Thread.getAllStackTraces().values()) {
			String stack = Arrays.toString(t);
			if (stack.contains("java.awt.Dialog.show(") && !stack.contains("WaitDispatchSupport.enter")) {
				return false;
			}
		}
		return true;
	}

	/** Types input (if not null) into the dialog's text field and presses its button named button. */
	public static void answer(JDialog d, String input, String button) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : all(d)) {
				if (c instanceof JTextField && input != null) {
					((JTextField) c).setText(input);
				}
			}
			for (Component c : all(d)) {
				if (c instanceof AbstractButton && button.equals(((AbstractButton) c).getText())) {
					((AbstractButton) c).doClick();
				}
			}
		});
	}

	/** All the components inside a container, at any depth. */
	public static List<Component> all(Container c) {
		List<Component> l = new ArrayList<Component>(Arrays.asList(c.getComponents()));
		for (Component k : c.getComponents()) {
			if (k instanceof Container) {
				l.addAll(all((Container) k));
			}
		}
		return l;
	}
}
