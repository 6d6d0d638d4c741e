/*
 * Drives the network loader tab and its terminal end to end against Device instances on loopback
 * TCP ports, firing the same action commands the tab's buttons send. A class-wide fixture writes a
 * configuration whose only connection is a first Device, and build then reloads the network file
 * list so the tab offers one 2048-byte hex file. Each test starts its own Device through device(),
 * which adds and selects its address. act and run send commands on the event thread and answer
 * modal dialogs from the test thread. disconnect closes the link and the Device after every test,
 * so the next test starts idle.
 */
package milerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Device;

/**
 * NetLoaderTest.java
 * The network loader tab (MilerexPanel, MileRex, WiFlyConnection) and the network terminal against
 * the stand-in's WiFi module on a loopback port, driven with the commands the tab's buttons send.
 */
public class NetLoaderTest {

	/**
	 * Shared by all tests: its dir holds the config files the tab reads and writes, and it is
	 * closed once, in close().
	 */
	private static DeviceFixture fx;
	/** The stand-in that rp6loader.cfg names as the last address. */
	private static Device first;
	/**
	 * Captured in build before any test edits the list, so a test can later check which entry the
	 * tab selected on start-up.
	 */
	private static Object selectedAtStart;
	private static MilerexPanel p;
	/** 2048 bytes (four network pages), the only file of category "Net" in files_net.cfg. */
	private static File hex;
	/**
	 * The Device of the running test, or null for tests that use a bare ServerSocket; disconnect
	 * closes it after the link is down.
	 */
	private Device dev;

	@BeforeClass
	public static void build() throws Exception {
		// Every test drives Swing windows, so on a headless machine the whole class is skipped
		// rather than failed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		first = Device.start("-tcp=0", "-boards=config/boards.cfg", "-store=" + Files.createTempDirectory("net"));
		String a = "127.0.0.1:" + first.tcpPort();
		// The connection list holds only the first Device's address, which is also the last one
		// used, so the tab should select it at start.
		fx = new DeviceFixture("BootLoader.timeout=1000", "NetConnections.num=1", "NetConnections.0=" + a, "NetConnections.lastIP=" + a);
		p = Global.netFileListPanel;
		selectedAtStart = p.connectionList.getSelectedValue();
		hex = DeviceFixture.hexFile(new File(fx.dir, "net.hex"), 2048);
		// The category file must be written before loadFileListNet is invoked below, since that
		// call reads it into the tab.
		Files.write(new File(fx.dir, "config/files_net.cfg").toPath(), Arrays.asList("Files.LINUX.categories=1",
				"Files.LINUX.cat.0=Net", "Files.LINUX.cat.0.count=1", "Files.LINUX.cat.0.list.0=" + hex));
		// loadFileListNet is private, so it is reached by reflection and invoked with a null
		// receiver as a static method.
		Method load = Global.class.getDeclaredMethod("loadFileListNet");
		load.setAccessible(true);
		load.invoke(null);
	}

	@After
	public void disconnect() throws Exception {
		// The link is closed first, and the wait needs both the link down and the tab idle (mode
		// 255); only then is the Device closed.
		act("CLOSE");
		DeviceFixture.waitFor(5000, () -> !WiFlyConnection.isConnected() && p.mode == 255);
		if (dev != null) {
			dev.close();
		}
	}

	@AfterClass
	public static void close() throws Exception {
		if (first != null) {
			first.close();
		}
		if (fx != null) {
			fx.close();
		}
	}

	/** Starts a stand-in (board 3 unless opts say otherwise) and selects its address in the list. */
	private Device device(String... opts) throws Exception {
		// The caller's options are appended after these defaults on the Device's command line.
		List<String> a = new ArrayList<String>(Arrays.asList("-tcp=0", "-board=3", "-boards=config/boards.cfg", "-store=" + Files.createTempDirectory("net")));
		a.addAll(Arrays.asList(opts));
		dev = Device.start(a.toArray(new String[0]));
		select(dev.tcpPort());
		return dev;
	}

	/** Adds 127.0.0.1:port to the connection list and selects it. */
	private static void select(int port) throws Exception {
		// Both steps run in one invokeAndWait on the event thread, so the selection is in place
		// before the caller sends its next command.
		SwingUtilities.invokeAndWait(() -> {
			p.addConnection("127.0.0.1:" + port);
			p.connectionList.setSelectedValue("127.0.0.1:" + port, true);
		});
	}

	/** Sends cmd to the tab on the event thread, as its buttons and File > Open WIFI do. */
	private static void act(String cmd) throws Exception {
		// invokeAndWait blocks until actionPerformed returns, so a command that opens a modal
		// dialog would hang here; the four-argument act runs this on its own thread for that case.
		SwingUtilities.invokeAndWait(() -> p.actionPerformed(new ActionEvent(p, 0, cmd)));
	}

	/** Sends cmd and answers the dialog it opens (title) with input, or picks file in the chooser. */
	private static void act(String cmd, String title, String input, File file) throws Exception {
		// The command runs on a helper thread because the modal dialog it opens keeps
		// invokeAndWait from returning; meanwhile the test thread finds the dialog and closes it.
		Thread t = new Thread(() -> {
			try {
				act(cmd);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		if (file != null) {
			// Of the dialog's components, only a JFileChooser is given the file and approved.
			for (Component c : DeviceFixture.all(DeviceFixture.dialog(title))) {
				if (c instanceof JFileChooser) {
					SwingUtilities.invokeAndWait(() -> {
						((JFileChooser) c).setSelectedFile(file);
						((JFileChooser) c).approveSelection();
					});
				}
			}
		} else {
			DeviceFixture.answer(DeviceFixture.dialog(title), input, "OK");
		}
		// Waits at most five seconds for the command to return; if it has not returned, the test
		// goes on without an error here.
		t.join(5000);
	}

	/** Sends cmd and waits until the tab is idle and its status shows done. */
	private static void run(String cmd, String done, long ms) throws Exception {
		act(cmd);
		try {
			// Polls until the tab is idle (mode 255) and its status text holds done, failing after
			// ms milliseconds.
			DeviceFixture.waitFor(ms, () -> p.mode == 255 && status().contains(done));
		} catch (AssertionError e) {
			// The rethrown error names the command and the status text seen at the timeout, and
			// keeps the original error as its cause.
			throw new AssertionError(cmd + ": status \"" + status() + "\"", e);
		}
	}

	private static String status() {
		// Returns the first JTextArea under the tab, or null if there is none; the tests treat
		// that area as the status display.
		for (Component c : DeviceFixture.all(p)) {
			if (c instanceof JTextArea) {
				return ((JTextArea) c).getText();
			}
		}
		return null;
	}

	private static String terminal() {
		return Global.terminalB.outputPane.getText();
	}

	/** The value of the tab's meter that goes up to maxValue. */
	private static int meter(int maxValue) throws Exception {
		// value is private in ProgressIndicator, so it is read by reflection; meters are told
		// apart only by their maxValue.
		Field f = ProgressIndicator.class.getDeclaredField("value");
		f.setAccessible(true);
		for (Component c : DeviceFixture.all(p)) {
			if (c instanceof ProgressIndicator && ((ProgressIndicator) c).maxValue == maxValue) {
				return f.getInt(c);
			}
		}
		throw new AssertionError("no meter up to " + maxValue);
	}

	private static void assertFlashHoldsHex(Device d) {
		// Expected image: byte i is i*7+3 cut to a byte, so i = 40 gives 283, stored as 27. Only
		// the first 2048 bytes of flash are compared, so anything past them is ignored.
		byte[] want = new byte[2048];
		for (int i = 0; i < want.length; i++) {
			want[i] = (byte) (i * 7 + 3);
		}
		assertArrayEquals(want, Arrays.copyOf(d.flash(), 2048));
	}

	@Test
	public void connectionListIsEditedKeptInTheConfigAndTheLastOneSelectedAtStart() throws Exception {
		assertEquals("127.0.0.1:" + first.tcpPort(), selectedAtStart);
		// The edits are: add :1, rename it to :2, add :3, remove :3. The saved list must then hold
		// :2 and neither :1 nor :3.
		act("ADD_CONNECTION", "Enter Host", "127.0.0.1:1", null);
		SwingUtilities.invokeAndWait(() -> p.connectionList.setSelectedValue("127.0.0.1:1", false));
		act("RENAME_CONNECTION", "Enter Host", "127.0.0.1:2", null);
		act("ADD_CONNECTION", "Enter Host", "127.0.0.1:3", null);
		SwingUtilities.invokeAndWait(() -> p.connectionList.setSelectedValue("127.0.0.1:3", false));
		act("REMOVE_CONNECTION");
		// Writes rp6loader.cfg now so it can be read back; the list is rebuilt in order from
		// NetConnections.num and the indexed keys.
		Global.saveConfig();
		Properties cfg = new Properties();
		try (FileInputStream in = new FileInputStream(new File(fx.dir, "config/rp6loader.cfg"))) {
			cfg.load(in);
		}
		List<String> saved = new ArrayList<String>();
		for (int i = 0; i < Integer.parseInt(cfg.getProperty("NetConnections.num")); i++) {
			saved.add(cfg.getProperty("NetConnections." + i));
		}
		assertEquals(p.connections, saved);
		assertTrue(saved.contains("127.0.0.1:2"));
		assertFalse(saved.contains("127.0.0.1:1") || saved.contains("127.0.0.1:3"));
		assertEquals(Global.lastIP, cfg.getProperty("NetConnections.lastIP"));
	}

	@Test
	public void openWifiConnectsAndConnectShowsTheDeviceUntilClosed() throws Exception {
		device();
		act("OPEN_WIFI");
		assertTrue(WiFlyConnection.isConnected());
		assertEquals("127.0.0.1:" + dev.tcpPort(), Global.lastIP);
		// 90 empties the WLAN meter, so the later value 53 can only come from the RSSI that
		// CONNECT reads.
		p.updateRssi(90); // empties the WLAN meter
		run("CONNECT", "Connected to:", 10000);
		assertEquals(53, meter(80)); // the WLAN meter's level for -45 dBm
		// (?s) lets . match newlines, so the text after the MAC prefix may span several lines.
		assertTrue(status(), status().matches("(?s)Connected to:\n\"RP6 M256 WIFI\"\nFW Version: 1.8\nRSSI=\\(-45\\) dBm\\s+Mac Addr=00:06:66:.*"));
		run("REFRESH_RSSI", "WiFly Ver", 10000);
		act("CLOSE");
		DeviceFixture.waitFor(5000, () -> status().equals("Network connection closed.")); // the task says so after closing
		assertFalse(WiFlyConnection.isConnected());
	}

	@Test
	public void uploadWritesThePagesAndFillsTheProgressMeter() throws Exception {
		device();
		run("UPLOAD", "Task completed successfully!", 15000);
		assertFlashHoldsHex(dev);
		// After the 2048-byte image, the meter that goes up to 2049 stands at 2048.
		assertEquals(2048, meter(2049));
		// A 513-byte file leaves a second page holding only byte 512, whose expected value is
		// (byte)(512*7+3) = (byte)3587 = 3.
		DeviceFixture.hexFile(hex, 513); // the last page starts with the image's last byte
		try {
			run("UPLOAD", "Task completed successfully!", 15000);
		} finally {
			// The finally restores the 2048-byte file so that later tests see the image
			// assertFlashHoldsHex expects.
			DeviceFixture.hexFile(hex, 2048);
		}
		assertEquals((byte) (512 * 7 + 3), dev.flash()[512]);
	}

	@Test
	public void uploadAndStartRunsTheProgramThatEchoesTheTerminalsLine() throws Exception {
		device();
		run("UPLOAD_START", "Start!", 15000);
		assertFlashHoldsHex(dev);
		// With CR as the Enter ending, the echoed line ends in \r; LF is set back at the end of
		// the test.
		Global.sendOnEnterNet = "CR";
		JTextField in = null;
		// The loop keeps the last JTextField under the terminal and takes it as the input line.
		for (Component c : DeviceFixture.all(Global.terminalB)) {
			if (c instanceof JTextField) {
				in = (JTextField) c;
			}
		}
		final JTextField field = in;
		SwingUtilities.invokeAndWait(() -> {
			field.setText("hello");
			// A KEY_TYPED event carrying '\n' acts as pressing Enter on the field's current text.
			Global.terminalB.keyTyped(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
		});
		DeviceFixture.waitFor(5000, () -> terminal().contains("hello\r"));
		Global.sendOnEnterNet = "LF";
	}

	@Test
	public void startRunsTheProgramWhoseOutputAllReachesTheTerminalAndStopEndsIt() throws Exception {
		device();
		run("START", "Connected to:", 10000);
		DeviceFixture.waitFor(5000, () -> { // a line before the start byte goes to the bootloader
			// The line is written again every 200 ms until it is echoed, so the wait also covers
			// the time the program takes to start.
			Global.loader.write("ping\n");
			Thread.sleep(200);
			return terminal().contains("ping\n");
		});
		// 100 lines are sent 5 ms apart, and each one must then appear, so none is lost in the
		// burst.
		for (int i = 0; i < 100; i++) {
			Global.loader.write("line" + i + "\n");
			Thread.sleep(5);
		}
		DeviceFixture.waitFor(5000, () -> terminal().contains("line99\n"));
		for (int i = 0; i < 100; i++) {
			assertTrue("line" + i, terminal().contains("line" + i + "\n"));
		}
		run("RESET", "OK!", 10000);
		// After RESET, [WIFIBOOT] must appear later in the terminal than the program's last line.
		DeviceFixture.waitFor(5000, () -> terminal().lastIndexOf("[WIFIBOOT]") > terminal().lastIndexOf("line99"));
	}

	@Test
	public void eraseClearsTheFlash() throws Exception {
		// -board=1 follows the default -board=3 in the options.
		device("-board=1");
		run("UPLOAD", "Task completed successfully!", 15000);
		// The upload must leave pages behind, so that an empty page map after ERASE shows that the
		// erase worked.
		assertFalse(dev.pages().isEmpty());
		run("ERASE", "Task completed successfully!", 15000);
		assertTrue(dev.pages().isEmpty());
	}

	@Test
	public void categoriesAndFilesAreKeptInFilesNet() throws Exception {
		// The new category takes index 1, after Net at 0, and the file is added to it through the
		// chooser titled Open.
		act("ADD_CAT", "Add category", "Second", null);
		SwingUtilities.invokeAndWait(() -> p.categoryCombo.setSelectedIndex(1));
		act("ADD_HEX", "Open", null, hex);
		act("SHOW_HEX");
		Global.saveFileListNet();
		Properties cfg = new Properties();
		try (FileInputStream in = new FileInputStream(new File(fx.dir, "config/files_net.cfg"))) {
			cfg.load(in);
		}
		assertEquals("Second", cfg.getProperty("Files.LINUX.cat.1"));
		assertEquals(hex.getPath(), cfg.getProperty("Files.LINUX.cat.1.list.0"));
		// categories.default records the category selected at save time, here index 1.
		assertEquals("1", cfg.getProperty("Files.LINUX.categories.default"));
	}

	/** Categories removed from the first on: the list shows the files of the one then shown, at last none. */
	@Test
	public void removingCategoriesShowsWhatIsLeft() throws Exception {
		act("ADD_CAT", "Add category", "Extra", null);
		// The new category is last in the list, and it receives a 16-byte file so that the loop
		// also removes a category that has files.
		SwingUtilities.invokeAndWait(() -> p.categoryCombo.setSelectedIndex(p.categories.size() - 1));
		act("ADD_HEX", "Open", null, DeviceFixture.hexFile(new File(fx.dir, "b.hex"), 16));
		while (!p.categories.isEmpty()) {
			SwingUtilities.invokeAndWait(() -> p.categoryCombo.setSelectedIndex(0));
			// invokeLater rather than invokeAndWait, because the confirmation dialog is modal and
			// is answered from this thread.
			SwingUtilities.invokeLater(() -> p.actionPerformed(new ActionEvent(p, 0, "REM_CAT")));
			DeviceFixture.answer(DeviceFixture.dialog("Remove category"), null, "Yes");
			SwingUtilities.invokeAndWait(() -> {
				List<Object> shown = new ArrayList<Object>();
				for (int i = 0; i < p.hexList.getModel().getSize(); i++) {
					shown.add(p.hexList.getModel().getElementAt(i));
				}
				// After each removal the list must match the files of the newly selected category,
				// or be empty once no category is left.
				assertEquals(p.categories.isEmpty() ? Arrays.asList() : p.hexNamesByCategory.get(p.categoryCombo.getSelectedIndex()), shown);
			});
		}
		// Reloads the file list from files_net.cfg for the tests that follow.
		Method load = Global.class.getDeclaredMethod("loadFileListNet");
		load.setAccessible(true);
		load.invoke(null);
	}

	/** A command given during an upload with another connection selected leaves the upload's connection. */
	@Test
	public void anotherConnectionSelectedDuringAnUploadIsNotTaken() throws Exception {
		device();
		// act returns once UPLOAD has been handled on the event thread while the upload goes on,
		// so the selection change and CONNECT arrive mid-upload.
		act("UPLOAD");
		SwingUtilities.invokeAndWait(() -> p.connectionList.setSelectedValue("127.0.0.1:" + first.tcpPort(), true));
		act("CONNECT");
		// The upload must finish on its own connection and write the whole image to dev, not to
		// the first Device that is now selected.
		DeviceFixture.waitFor(15000, () -> p.mode == 255 && status().contains("Task completed successfully!"));
		assertFlashHoldsHex(dev);
	}

	@Test
	public void aMissingFileIsReportedAndTheNextUploadIsTaken() throws Exception {
		device();
		File moved = new File(fx.dir, "net.moved");
		assertTrue(hex.renameTo(moved));
		try {
			// With the file gone, the upload must show a dialog titled with (13); the finally puts
			// the file back even if that check fails.
			act("UPLOAD", "(13)", null, null);
		} finally {
			assertTrue(moved.renameTo(hex));
		}
		// Waits for idle before the next upload, which must then succeed now that the file is
		// back.
		DeviceFixture.waitFor(5000, () -> p.mode == 255);
		run("UPLOAD", "Task completed successfully!", 15000);
		assertFlashHoldsHex(dev);
	}

	@Test
	public void aRefusedConnectionIsReported() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once yields a port number with nothing
		// listening on it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		select(port);
		act("CONNECT");
		DeviceFixture.answer(DeviceFixture.dialog("(201)"), null, "OK");
		assertFalse(WiFlyConnection.isConnected());
		assertEquals(255, p.mode);
	}

	@Test
	public void aSilentModuleTimesOutAndTheLinkIsClosed() throws Exception {
		// The socket is bound but never accepted, so no reply ever comes and REFRESH_RSSI must
		// time out.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			select(s.getLocalPort());
			run("REFRESH_RSSI", "TIMEOUT!", 10000);
			assertFalse(WiFlyConnection.isConnected());
			// The timeout must also log an abort in the boot panel.
			assertTrue(Global.bootPanel.logTextPane.getText().contains("Action failed! Abort."));
		}
	}

	/** A module whose version reply holds only the lowercase "wifly" (which the match takes) is read all the same. */
	@Test
	public void aLowercaseVersionReplyIsRead() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				// Bytes collect in l until a reply is due: $$$ gets CMD at once, while other lines
				// are answered only when a \r arrives. ver, show rssi and get mac get fixed
				// answers, and any other line gets EXIT.
				try (Socket c = s.accept()) {
					StringBuilder l = new StringBuilder();
					for (int b; (b = c.getInputStream().read()) >= 0;) {
						String line = l.append((char) b).toString().trim(), reply = line.endsWith("$$$") ? "CMD" : b != '\r' ? null
								: line.equals("ver") ? "wifly ver 4.41" : line.equals("show rssi") ? "RSSI=(-45) dBm" : line.equals("get mac") ? "Mac Addr=00:06:66:00:00:01" : "EXIT";
						if (reply != null) {
							c.getOutputStream().write((reply + "\r\n").getBytes());
							// Clearing l after each reply makes the next command start from empty.
							l.setLength(0);
						}
					}
				} catch (IOException e) {
					// the link closed
				}
			}).start();
			select(s.getLocalPort());
			// The status must show the lowercase version reply exactly as it was sent.
			run("REFRESH_RSSI", "wifly ver 4.41", 10000);
		}
	}

	@Test
	public void aLostPageTimesOutAndTheUploadIsRetried() throws Exception {
		// With -lose=3 the upload must still end with the full image in flash, after the timeout
		// and retry that the test name describes.
		device("-lose=3");
		run("UPLOAD", "Task completed successfully!", 20000);
		assertFlashHoldsHex(dev);
	}

	@Test
	public void aPageWithABadCrcIsSentAgain() throws Exception {
		// With -noise=2 the upload must still end with the full image, after the affected pages
		// are sent again.
		device("-noise=2");
		run("UPLOAD", "Task completed successfully!", 15000);
		assertFlashHoldsHex(dev);
	}
}
