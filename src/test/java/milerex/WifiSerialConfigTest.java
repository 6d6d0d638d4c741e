/*
 * Runs the program's WiFi jobs through its Swing action handlers and menu items against the board
 * that DeviceFixture starts, then checks the results in the module's live settings map, the store
 * folder files and the panel's pendingAction. One fixture serves the whole class, but each test
 * starts the board with -board=3, takes its settings map and connects the file list panel, and
 * stopBoard waits for every job to go idle before closing the port and device. Tests fire commands
 * with act or menu clicks and poll with DeviceFixture.waitFor. Script tests point
 * Global.wifiDefaultsFlowFile at a temporary file and gather taskFinished messages through listen.
 */
package milerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WifiSerialConfigTest.java
 * The WiFi module jobs over the serial line (Config > WiFi SERIAL Config, the WiFi configuration
 * window with its Boot tab, the firmware update from the local FTP server) against the stand-in
 * M256 WIFI board and its module.
 */
public class WifiSerialConfigTest {

	/**
	 * Static because JUnit's class-level hooks are static; it stays null when build is skipped,
	 * which is why close checks it.
	 */
	private static DeviceFixture f;
	/**
	 * The live map from the device, refetched for each test; tests put values into it to seed the
	 * module and read it to see the module's state.
	 */
	private Map<String, String> module;
	/** The taskFinished messages of the job's WlanConfigurator, once caught. */
	private final List<String> finished = new Vector<String>();

	/**
	 * The assumption makes JUnit skip every test of the class on a headless display, since they
	 * open windows and dialogs.
	 */
	@BeforeClass
	public static void build() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		f = new DeviceFixture();
	}

	@AfterClass
	public static void close() throws Exception {
		if (f != null) {
			f.close();
		}
	}

	@Before
	public void startBoard() throws Exception {
		f.start("-board=3");
		module = f.device.moduleSettings();
		// invokeAndWait runs connect on the event thread and returns only after it has finished,
		// so the port is open before the test fires a command.
		SwingUtilities.invokeAndWait(() -> Global.fileListPanel.connect());
	}

	/** Waits until no job thread of the WiFi configuration runs and no WlanConfigurator waits for the board. */
	@After
	public void stopBoard() throws Exception {
		// Matched against the text after the 8-character "milerex." prefix, e.g.
		// "milerex.WifiConfigTask" gives "WifiConfigTask".
		List<String> jobs = Arrays.asList("WifiConfigTask", "WifiResponseTask", "PassthroughTask", "FirmwareUpdateTask", "LoaderThread", "ModuleConfigTask");
		try {
			// True only when no thread has a frame in a listed class, neither configurator is busy
			// or connecting, and pendingAction is 0; it waits up to 20000 ms.
			DeviceFixture.waitFor(20000, () -> {
				for (StackTraceElement[] t : Thread.getAllStackTraces().values()) {
					for (StackTraceElement e : t) {
						if (e.getClassName().startsWith("milerex.") && jobs.contains(e.getClassName().substring(8))) {
							return false;
						}
					}
				}
				for (WlanConfigurator w : new WlanConfigurator[] { Global.fileListPanel.uploader, Global.wifiPanelSettings.loader }) {
					if (w != null && (w.busy || w.connecting)) {
						return false;
					}
				}
				return Global.wifiPanelSettings.pendingAction == 0;
			});
		} finally {
			Global.updater.init(); // stops a started FTP server
			// In finally, so a failed wait still closes the port and device and the next test's
			// start begins from a closed board.
			Global.serialPort.close();
			f.device.close();
		}
	}

	/**
	 * The listener is the event's source and id is 0; invokeAndWait means a handler that opens a
	 * modal dialog would block here, so such commands use invokeLater instead.
	 */
	private static void act(ActionListener l, String command) throws Exception {
		SwingUtilities.invokeAndWait(() -> l.actionPerformed(new ActionEvent(l, 0, command)));
	}

	/** Catches the taskFinished messages of the WlanConfigurator that the job puts in place. */
	private void listen(WlanConfigurator before, java.util.concurrent.Callable<WlanConfigurator> job) throws Exception {
		// Waits up to 5 s until the getter returns an object other than before, that is, until the
		// job has put its own WlanConfigurator in place; only then is the listener added.
		DeviceFixture.waitFor(5000, () -> job.call() != before);
		job.call().addListener(new StatusListener() {
			public void statusChanged(String s) {
			}

			public void taskFinished(String s) {
				finished.add(s);
			}

			public void taskSucceeded() {
			}
		});
	}

	/** store/boot.bin, read again while the stand-in writes it. */
	private byte[] bootSettings() throws Exception {
		byte[] b;
		// boot.bin holds the 30-byte block; a shorter read means Device.save has truncated the
		// file and not yet written it, so the read is repeated every 10 ms.
		while ((b = Files.readAllBytes(new File(f.dir, "store/boot.bin").toPath())).length < 30) {
			Thread.sleep(10);
		}
		return b;
	}

	@Test
	public void resetWifiRestartsTheModule() throws Exception {
		// An unsaved value; the reset must drop it from the settings.
		module.put("wlan ssid", "unsaved");
		act(Global.fileListPanel, "WIFI_RESET");
		DeviceFixture.waitFor(5000, () -> !module.containsKey("wlan ssid"));
	}

	@Test
	public void passthroughReachesTheModule() throws Exception {
		act(Global.fileListPanel, "ENABLE_WIFI_PASSTHROUGH");
		DeviceFixture.waitFor(5000, () -> f.device.passthrough());
		// The raw writes reach the module only while passthrough lasts, and the serial board ends
		// passthrough after 2 * Board.QUIET = 2000 ms without a byte, so the 300 ms pauses stay
		// well inside that limit.
		Thread.sleep(300);
		Global.serialPort.write("$$$");
		Global.serialPort.flush();
		Thread.sleep(300);
		Global.serialPort.write("set wlan ssid Through\r");
		Global.serialPort.flush();
		DeviceFixture.waitFor(2000, () -> "Through".equals(module.get("wlan ssid")));
	}

	/** Reset WiFi + Enable Passthrough, then the script that assumes passthrough (no reset). */
	@Test
	public void resetPassthroughThenScriptConfiguresTheModule() throws Exception {
		act(Global.fileListPanel, "WIFI_RESET_PASSTHROUGH");
		DeviceFixture.waitFor(5000, () -> !Global.fileListPanel.uploader.busy);
		// The following script assumes passthrough, so it has to start before two seconds of
		// silence reset the board.
		assertTrue(f.device.passthrough());
		MainFrameTest.click(MainFrameTest.item("INITIAL_WIFI_CONFIGURE")); // from the menu bar
		DeviceFixture.waitFor(15000, () -> "500000".equals(f.device.moduleSettings().get("uart raw")) && module.containsKey("opt deviceid"));
		// saved: the closing reboot goes back to the saved settings
		DeviceFixture.waitFor(5000, () -> new String(Files.readAllBytes(new File(f.dir, "store/module.cfg").toPath())).contains("deviceid=RP6v2-M256-WIFI"));
	}

	@Test
	public void configScriptConfiguresTheModule() throws Exception {
		MainFrameTest.click(MainFrameTest.item("WIFI_CONFIGURE")); // from the menu bar
		DeviceFixture.waitFor(15000, () -> "RP6v2-M256-WIFI".equals(module.get("opt deviceid")) && "192.168.10.171".equals(module.get("ip adr")));
	}

	@Test
	public void initialConfig9600SetsTheModuleUart() throws Exception {
		act(Global.fileListPanel, "INITIAL_WIFI_CONFIGURE_9600");
		DeviceFixture.waitFor(15000, () -> "500000".equals(module.get("uart raw")));
	}

	/** Runs lines as the WIFI_CONFIGURE script and waits up to ms for its outcome, result. */
	private void script(List<String> lines, String result, long ms) throws Exception {
		File script = new File(f.dir, "script.txt");
		Files.write(script.toPath(), lines);
		// Restored in finally, so later tests get the usual script file even when this one fails.
		String was = Global.wifiDefaultsFlowFile;
		Global.wifiDefaultsFlowFile = script.getPath();
		try {
			// Taken before the command so listen can tell the job's new configurator from the
			// previous one.
			WlanConfigurator before = Global.fileListPanel.uploader;
			act(Global.fileListPanel, "WIFI_CONFIGURE");
			listen(before, () -> Global.fileListPanel.uploader);
			DeviceFixture.waitFor(ms, () -> finished.contains(result));
		} finally {
			Global.wifiDefaultsFlowFile = was;
		}
	}

	@Test
	public void refusedCommandFailsTheScript() throws Exception {
		// The first command is unknown to the module, so its WAIT_FOR:AOK fails and the script
		// stops before "set wlan ssid Y"; the key therefore stays absent.
		script(Arrays.asList("sat wlan ssid X", "### WAIT_FOR:AOK", "set wlan ssid Y", "save"), "CONFIGURE FAILED!", 10000);
		assertEquals(null, module.get("wlan ssid"));
	}

	/** Each wait of a script has its own time limit, so a long script runs to its end. */
	@Test
	public void longScriptRunsToTheEnd() throws Exception {
		List<String> lines = new java.util.ArrayList<String>();
		// 65 pairs give 130 lines; the last pair, i = 64, sets "opt n64" to "64".
		for (int i = 0; i < 65; i++) {
			lines.addAll(Arrays.asList("set opt n" + i + " " + i, "### WAIT_FOR:AOK"));
		}
		script(lines, "CONFIGURE DONE!", 30000);
		assertEquals("64", module.get("opt n64"));
	}

	@Test
	public void configureWifiModuleSendsTheFields() throws Exception {
		Global.wifiPanelSettings.ssidField.setText("Field");
		Global.wifiPanelSettings.ipField.setText("127.0.0.5");
		// Index 6 arrives at the module as channel "6", as the final assertion expects.
		Global.wifiPanelSettings.channelCombo.setSelectedIndex(6);
		act(Global.wifiPanelSettings, "CONFIGURE_WIFI_MODULE");
		DeviceFixture.waitFor(15000, () -> "RP6v2-M256-WIFI".equals(module.get("opt deviceid")));
		assertEquals(Arrays.asList("Field", "127.0.0.5", "6"), Arrays.asList(module.get("wlan ssid"), module.get("ip adr"), module.get("wlan channel")));
	}

	@Test
	public void factoryResetClearsTheModule() throws Exception {
		module.put("wlan ssid", "old");
		act(Global.wifiPanelSettings, "WIFI_FACTORY_RESET");
		// module.cfg containing "mac" shows that the reset settings were saved, not only changed
		// in memory.
		DeviceFixture.waitFor(10000, () -> !module.containsKey("wlan ssid") && new String(Files.readAllBytes(new File(f.dir, "store/module.cfg").toPath())).contains("mac"));
	}

	@Test
	public void bootTabWritesTheBootSettings() throws Exception {
		// The same bytes as Device's initial boot settings, so RESET_BOOT_SETTINGS must restore
		// the block exactly.
		byte[] defaults = { 42, -1, 0, 0, 0, 0, 0, 1, 0, 0, 15, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0 };
		act(Global.wifiPanelSettings, "DISABLE_LCD");
		// Byte 1 is the LED / LCD byte, which the board sets to 0 for the LCD-off command.
		DeviceFixture.waitFor(5000, () -> bootSettings()[1] == 0);
		// 1500 ms is more than Board.QUIET (1000 ms), so the serial board has fallen back to its
		// bootloader before the next job starts.
		Thread.sleep(1500);
		Global.wifiPanelSettings.bootWaitField.setText("9");
		act(Global.wifiPanelSettings, "ENABLE_AUTOSTART");
		// Autostart sets byte 6 to 1 and copies the boot wait field, 9, into byte 10; the next
		// assertion shows that byte 1 survives the rewrite.
		DeviceFixture.waitFor(5000, () -> bootSettings()[6] == 1 && bootSettings()[10] == 9);
		assertEquals(0, bootSettings()[1]);
		DeviceFixture.waitFor(5000, () -> Global.wifiPanelSettings.pendingAction == 0);
		Thread.sleep(1500);
		act(Global.wifiPanelSettings, "DEINSTALL_2ND_STAGE_BOOT");
		// Java bytes are signed, so 0x80 has to be cast: the stored byte reads as -128, which
		// never equals the int 128.
		DeviceFixture.waitFor(5000, () -> bootSettings()[4] == (byte) 0x80);
		assertEquals(0x2f, bootSettings()[20]);
		Thread.sleep(1500);
		act(Global.wifiPanelSettings, "RESET_BOOT_SETTINGS");
		DeviceFixture.waitFor(5000, () -> Arrays.equals(defaults, bootSettings()));
	}

	@Test
	public void cmdGpioAndBaudrateSetTheModule() throws Exception {
		act(Global.wifiPanelSettings, "ENABLE_CMD_GPIO");
		DeviceFixture.waitFor(10000, () -> "0x40".equals(module.get("sys iofunc")));
		DeviceFixture.waitFor(10000, () -> Global.wifiPanelSettings.pendingAction == 0);
		Thread.sleep(1500);
		Global.wifiPanelSettings.baudrateCombo.setSelectedIndex(19);
		act(Global.wifiPanelSettings, "CONFIG_CUSTOM_BAUDRATE");
		DeviceFixture.waitFor(10000, () -> "9615".equals(module.get("uart raw")));
		DeviceFixture.waitFor(10000, () -> Global.wifiPanelSettings.pendingAction == 0);
	}

	@Test
	public void storeSettingsWritesWifiCfg() throws Exception {
		Global.wifiPanelSettings.subnetField.setText("127.0.0.");
		act(Global.wifiPanelSettings, "STORE_SELFTEST_SETTINGS");
		// act has already returned, so the handler has written wifi.cfg by the time it is read,
		// with no wait.
		assertTrue(new String(Files.readAllBytes(new File(Global.configDir, "wifi.cfg").toPath())).contains("wifi.selftest.ip_subnet=127.0.0."));
	}

	/** The module fetches the file from the Updater; unless it is told a port where none listens. */
	@Test
	public void firmwareUpdateFetchesTheFile() throws Exception {
		byte[] image = { 1, 2, 3, 4, 5 };
		Files.write(new File(Global.configDir, "ftp_home/public/firmware.img").toPath(), image);
		// Binding port 0 and closing the socket gives two ports that were free; only the first is
		// given to the updater, so nothing listens on the second.
		int[] ports = new int[2];
		for (int i = 0; i < 2; i++) {
			try (ServerSocket s = new ServerSocket(0)) {
				ports[i] = s.getLocalPort();
			}
		}
		Global.updater.port = ports[0];
		for (int port : ports) {
			module.put("ftp remote", "" + port);
			finished.clear();
			WlanConfigurator before = Global.wifiPanelSettings.loader;
			// invokeLater, because the handler shows a modal confirmation that would block
			// invokeAndWait until answered.
			SwingUtilities.invokeLater(() -> Global.wifiPanelSettings.actionPerformed(new ActionEvent(this, 0, "UPDATE_LOCAL_FTP")));
			DeviceFixture.answer(DeviceFixture.dialog("Are you sure?"), null, "Yes, UPDATE FIRMWARE!");
			listen(before, () -> Global.wifiPanelSettings.loader);
			DeviceFixture.waitFor(10000, () -> finished.contains("FINISHED!"));
			// The first caught message is the outcome: done for the updater's port, failed for the
			// port with no listener.
			assertEquals(port == ports[0] ? "FIRMWARE UPDATE DONE!" : "UPDATE FAILED!", finished.get(0));
			assertEquals(0, Global.wifiPanelSettings.pendingAction);
			if (port == ports[0]) {
				assertArrayEquals(image, Files.readAllBytes(new File(f.dir, "store/firmware.img").toPath()));
			}
		}
	}

	/** Closing the confirmation with the window's close box starts no update. */
	@Test
	public void closedFirmwareDialogStartsNoUpdate() throws Exception {
		WlanConfigurator before = Global.wifiPanelSettings.loader;
		SwingUtilities.invokeLater(() -> Global.wifiPanelSettings.actionPerformed(new ActionEvent(this, 0, "UPDATE_LOCAL_FTP")));
		javax.swing.JDialog d = DeviceFixture.dialog("Are you sure?");
		// A WINDOW_CLOSING event on the event thread acts like the window's close box.
		SwingUtilities.invokeAndWait(() -> d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		DeviceFixture.waitFor(5000, () -> !d.isShowing());
		// Gives a job that might have started time to replace the loader before the checks.
		Thread.sleep(500);
		assertEquals(0, Global.wifiPanelSettings.pendingAction);
		assertSame(before, Global.wifiPanelSettings.loader);
	}

	/** Reads the module's infos, then uploads the image chosen in the file dialog. */
	@Test
	public void install2ndStageUploadsTheImage() throws Exception {
		install2ndStage(f.hex);
		// f.hex fills exactly the pages at 0, 256 and 512.
		DeviceFixture.waitFor(20000, () -> f.device.pages().keySet().equals(new java.util.TreeSet<Integer>(Arrays.asList(0, 256, 512))));
		DeviceFixture.waitFor(10000, () -> Global.wifiPanelSettings.pendingAction == 0);
	}

	/** An image one byte past a block: that byte (256 * 7 + 3) opens the second page. */
	@Test
	public void install2ndStageUploadsTheLastByte() throws Exception {
		install2ndStage(DeviceFixture.hexFile(new File(f.dir, "257.hex"), 257));
		DeviceFixture.waitFor(10000, () -> Global.wifiPanelSettings.pendingAction == 0);
		assertEquals(3, f.device.pages().get(256)[0]);
	}

	private void install2ndStage(File hex) throws Exception {
		act(Global.wifiPanelSettings, "INSTALL_2ND_STAGE_BOOT");
		javax.swing.JFileChooser[] c = new javax.swing.JFileChooser[1];
		// Searches every showing window for a JFileChooser and keeps polling until a modal dialog
		// is also waiting; the one-element array lets the lambda store what it finds.
		DeviceFixture.waitFor(20000, () -> {
			for (java.awt.Window x : java.awt.Window.getWindows()) {
				for (Component k : x.isShowing() ? DeviceFixture.all((java.awt.Container) x) : Arrays.<Component>asList()) {
					if (k instanceof javax.swing.JFileChooser) {
						c[0] = (javax.swing.JFileChooser) k;
					}
				}
			}
			return c[0] != null && DeviceFixture.modalsWaiting();
		});
		// Selecting the file and approving it on the event thread acts like the user's choice and
		// closes the chooser.
		SwingUtilities.invokeAndWait(() -> {
			c[0].setSelectedFile(hex);
			c[0].approveSelection();
		});
	}
}
