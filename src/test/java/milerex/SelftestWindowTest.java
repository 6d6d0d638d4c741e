package milerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SelftestWindowTest.java
 * WIFI AUTO CONFIG + TEST against the stand-in M256 WIFI board: its module on the serial line and
 * on TCP at the test address (subnet 127.0.0. of the configuration window, a last octet from 30, port 2000).
 */
public class SelftestWindowTest {

	private static DeviceFixture f;

	@BeforeClass
	public static void build() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		f = new DeviceFixture();
		Global.lastTestIp = 30 + new java.util.Random().nextInt(220); // the window's first test IP
		f.start("-board=3", "-tcp=127.0.0." + Global.lastTestIp + ":2000");
		Global.wifiPanelSettings.subnetPrefix = "127.0.0.";
		Global.logDir = f.dir + "/logfiles";
	}

	@AfterClass
	public static void close() throws Exception {
		Global.logDir = "logfiles";
		if (f != null) {
			f.close();
		}
	}

	/**
	 * Button 1: factory reset, configuration, RSSI test (stand-in: -45 dBm), self-test upload; run
	 * again on a different module (another MAC, listening on the next address), which gets the next
	 * test IP.
	 */
	@Test
	public void factoryResetRunsTheWholeTest() throws Exception {
		SwingUtilities.invokeAndWait(() -> Global.dialogParent.actionPerformed(new ActionEvent(this, 0, "WIFI_SELFTEST_DIAG")));
		SelftestWindow w = Global.selftestWindow;
		for (Component c : DeviceFixture.all(w.getContentPane())) {
			if (c instanceof JTextField && "-40".equals(((JTextField) c).getText())) {
				((JTextField) c).setText("-46");
			}
		}
		int ip = Global.lastTestIp;
		for (String mac : new String[] { null, "00:06:66:00:00:99" }) {
			if (mac != null) {
				Global.serialPort.close();
				f.device.close();
				f.start("-board=3", "-tcp=127.0.0." + ++ip + ":2000");
				f.device.moduleSettings().put("mac addr", mac);
			}
			f.device.moduleSettings().put("wlan ssid", "old");
			SwingUtilities.invokeAndWait(() -> w.actionPerformed(new ActionEvent(this, 0, "FACTORY_RESET")));
			DeviceFixture.waitFor(90000, () -> {
				for (Window x : Window.getWindows()) {
					if (x instanceof JDialog && x.isShowing() && ((JDialog) x).getTitle().contains("REMOVE USB")) {
						return true;
					}
				}
				return false;
			});
			assertEquals("M256TST", f.device.moduleSettings().get("wlan ssid"));
			assertEquals("127.0.0." + ip, f.device.moduleSettings().get("ip adr"));
			DeviceFixture.answer(DeviceFixture.dialog("REMOVE USB"), null, "OK I have removed it!");
			File csv = new File(Global.logDir, "logfile_test_table_" + Global.dateStamp + ".csv");
			String row = ";PASS -> ALL;" + f.device.moduleSettings().get("mac addr") + ";WiFly Ver 4.41;-45;-45;-45;-45;";
			DeviceFixture.waitFor(30000, () -> csv.exists() && new String(Files.readAllBytes(csv.toPath())).contains(row));
			String table = new String(Files.readAllBytes(csv.toPath()));
			assertTrue(table, table.substring(table.lastIndexOf(row)).contains(";START TEST OK;"));
			assertTrue(new String(Files.readAllBytes(new File(Global.logDir, "logfile_test_summary_" + Global.dateStamp + ".txt").toPath())).contains("TEST_RSSI OK!"));
			assertTrue(f.device.pages().containsKey(0));
		}
	}
}
