/*
 * Checks which serial driver Global picks from BootLoader.useNativeLib.linux when a DeviceFixture
 * starts it, and that the chosen driver works. Each test builds its own fixture with that one
 * setting, and close() releases it after the test. The upload, open and echo steps reuse helpers
 * of HexUploadPanelTest.
 */
package milerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * SerialDriverChoiceTest.java
 * The serial driver named by BootLoader.useNativeLib.linux, as Global chooses it at start.
 */
public class SerialDriverChoiceTest {

	private DeviceFixture f;

	@Before
	public void headful() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@After
	public void close() throws Exception {
		if (f != null) {
			f.close();
		}
	}

	@Test
	public void javaCommRunsTheLoaderJobs() throws Exception {
		f = new DeviceFixture("BootLoader.useNativeLib.linux=JAVACOMM");
		// The driver is already fixed once the fixture exists, before any board is started.
		assertTrue(Global.serialPort instanceof JavaCommDriver);
		f.start("-board=1");
		SwingUtilities.invokeAndWait(() -> HexUploadPanelTest.portList().setSelectedValue(f.port, false));
		HexUploadPanelTest.task("UPLOAD_START", HexUploadPanelTest.DONE);
		assertEquals(Arrays.asList(0, 256, 512), Arrays.asList(f.device.pages().keySet().toArray()));
		HexUploadPanelTest.echoes("through javax.comm");
	}

	/** A port that opens but refuses its rate is let go, so it opens at the next rate. */
	@Test
	public void javaCommFreesAPortThatRefusesItsRate() throws Exception {
		f = new DeviceFixture("BootLoader.useNativeLib.linux=JAVACOMM");
		SwingUtilities.invokeAndWait(() -> HexUploadPanelTest.portList().setSelectedValue(f.port, false));
		// 12345 is refused with a dialog titled with (9); the second OPEN at 38400 succeeds only
		// if the first attempt released the port.
		Global.baudLow = 12345;
		HexUploadPanelTest.act("OPEN", false);
		DeviceFixture.dialog("(9)");
		Global.baudLow = 38400;
		HexUploadPanelTest.act("OPEN", false);
		assertTrue(Global.serialPort.isOpen());
	}

	@Test
	public void missingD2xxShowsError43AndFallsBackToRxtx() throws Exception {
		f = new DeviceFixture("BootLoader.useNativeLib.linux=JD2XX");
		// Without the D2XX library the fixture shows error (43) and falls back to the RXTX driver,
		// which lists only the fixture's port.
		DeviceFixture.dialog("(43)");
		assertTrue(Global.serialPort instanceof RxtxDriver);
		assertEquals(Arrays.asList(f.port), Global.serialPort.listPorts());
	}
}
