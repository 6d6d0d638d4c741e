package milerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HexUploadPanelTest.java
 * The serial loader tab's jobs, run through HexUploadPanel.actionPerformed (the commands its
 * buttons and MainFrame's menu send) against the stand-in board on a pty.
 */
public class HexUploadPanelTest {

	/**
	 * Shared by every test; a test that leaves the file lists or the config altered calls restart
	 * or writes the files back before it ends.
	 */
	static DeviceFixture f;

	@BeforeClass
	public static void build() throws Exception {
		// Skips the whole class on a headless display, as the fixture builds the program's
		// windows; f then stays null, which close checks.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		f = new DeviceFixture();
	}

	@AfterClass
	public static void close() throws Exception {
		// Null when the assumption in build skipped the class.
		if (f != null) {
			f.close();
		}
	}

	/** The user picks the pty in the port list and test.hex in category Test. */
	@Before
	public void selectPort() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The second argument only turns off scrolling. Index 0 of the category box is "Test",
			// whose only file is test.hex.
			portList().setSelectedValue(f.port, false);
			Global.fileListPanel.catCombo.setSelectedIndex(0);
			Global.fileListPanel.hexList.setSelectedIndex(0);
		});
	}

	/** Closes port and board; a task still running ends by its timeout. */
	@After
	public void stopBoard() throws Exception {
		// The port is closed before the board so a task still talking to it stops getting answers.
		Global.serialPort.close();
		if (f.device != null) {
			f.device.close();
			f.device = null;
		}
		// Up to 10 s for the uploader's flags to clear; a later test's command would otherwise
		// meet a task still running.
		DeviceFixture.waitFor(10000, () -> !Global.fileListPanel.uploader.busy && !Global.fileListPanel.uploader.connecting);
		// Disposes only the dialogs left by this test (warnings, errors); the main window stays.
		DeviceFixture.closeWindows(true);
	}

	/**
	 * The first JList in the panel that is not the hex file list, taken as the port list; null if
	 * there is none.
	 */
	static JList portList() {
		for (Component c : DeviceFixture.all(Global.fileListPanel)) {
			if (c instanceof JList && c != Global.fileListPanel.hexList) {
				return (JList) c;
			}
		}
		return null;
	}

	/** Runs a command on the event thread; later: without waiting, for commands that ask. */
	static void act(String command, boolean later) throws Exception {
		// An ActionEvent with id 0 and the command string, as the panel's buttons and the menu
		// send.
		Runnable r = () -> Global.fileListPanel.actionPerformed(new ActionEvent(Global.fileListPanel, 0, command));
		// invokeLater returns at once, leaving the test thread free to find and answer a modal
		// dialog the command shows; invokeAndWait would block until that dialog closed.
		if (later) {
			SwingUtilities.invokeLater(r);
		} else {
			SwingUtilities.invokeAndWait(r);
		}
	}

	/** Runs a board task and waits until the status text starts with done. */
	static void task(String command, String done) throws Exception {
		act(command, false);
		// Up to 20 s, enough for a three-page upload; only the start of the status text is
		// compared.
		DeviceFixture.waitFor(20000, () -> status().startsWith(done));
	}

	static final String DONE = "Task completed successfully!";

	/**
	 * The panel's first JTextArea, read as the status text; null if there is none.
	 */
	static String status() {
		for (Component c : DeviceFixture.all(Global.fileListPanel)) {
			if (c instanceof JTextArea) {
				return ((JTextArea) c).getText();
			}
		}
		return null;
	}

	/** Sends a line every 300 ms until the terminal shows the board's echo of it. */
	static void echoes(String line) throws Exception {
		// Each poll sends the line, waits 300 ms and looks at the terminal, so a line the board
		// missed before its program ran is simply sent again, for at most 8 s.
		DeviceFixture.waitFor(8000, () -> {
			Global.serialPort.write(line + "\n");
			Global.serialPort.flush();
			Thread.sleep(300);
			return Global.terminalA.outputPane.getText().contains(line);
		});
	}

	static void assertFlashHoldsHexFile() {
		// 600 bytes from address 0 fill pages 0, 256 and 512, the last holding bytes 512 to 599;
		// the map's key order is compared as a list.
		assertEquals(Arrays.asList(0, 256, 512), new ArrayList<Integer>(f.device.pages().keySet()));
		byte[] want = new byte[600];
		for (int i = 0; i < want.length; i++) {
			// The formula of DeviceFixture.hexFile; the byte cast keeps the low 8 bits, e.g. i =
			// 40 gives 283, stored as 27 (0x1B).
			want[i] = (byte) (i * 7 + 3);
		}
		// Only the first 600 bytes of flash are compared; copyOf cuts off the rest.
		assertArrayEquals(want, Arrays.copyOf(f.device.flash(), 600));
	}

	@Test
	public void uploadWritesTheHexFile() throws Exception {
		f.start("-board=1");
		task("UPLOAD", DONE);
		assertFlashHoldsHexFile();
	}

	@Test
	public void uploadStartRunsTheProgram() throws Exception {
		f.start("-board=1");
		task("UPLOAD_START", DONE);
		// The echo of a line on the terminal shows the uploaded program is running after the
		// upload.
		echoes("after upload");
	}

	@Test
	public void eraseClearsTheFlash() throws Exception {
		f.start("-board=1");
		task("UPLOAD", DONE);
		task("ERASE", DONE);
		assertEquals(0, f.device.pages().size());
	}

	@Test
	public void startRunsTheProgram() throws Exception {
		f.start("-board=2");
		// Run without task(): the check is the program's echo, not a status text.
		act("START", false);
		echoes("started");
	}

	@Test
	public void ledsAreSwitchedInTheBootSettings() throws Exception {
		f.start("-board=1");
		act("DISABLE_LEDS", false);
		// The second boot settings entry goes to 0 when LEDs are disabled and to -1 when enabled.
		DeviceFixture.waitFor(10000, () -> f.device.bootSettings()[1] == 0);
		// ENABLE_LEDS is only sent once the first command's connection has ended.
		DeviceFixture.waitFor(10000, () -> !Global.fileListPanel.uploader.connecting);
		act("ENABLE_LEDS", false);
		DeviceFixture.waitFor(10000, () -> f.device.bootSettings()[1] == -1);
	}

	@Test
	public void openAndClose() throws Exception {
		act("OPEN", false);
		assertTrue(Global.serialPort.isOpen());
		assertTrue(led().isSelected());
		act("CLOSE", false);
		assertFalse(Global.serialPort.isOpen());
		assertFalse(led().isSelected());
		assertEquals("Port closed.", status());
	}

	/**
	 * The panel's first PrefCheckBox, read as the port indicator; null if there is none.
	 */
	static PrefCheckBox led() {
		for (Component c : DeviceFixture.all(Global.fileListPanel)) {
			if (c instanceof PrefCheckBox) {
				return (PrefCheckBox) c;
			}
		}
		return null;
	}

	@Test
	public void connectShowsBoardAndBatteryAndWarnsWhenLow() throws Exception {
		f.start("-board=1", "-battery=500");
		// A battery reading of 500 is shown as 4.98V, and the test expects the warning dialog that
		// follows for a low battery.
		task("CONNECT", "Connected to:\n\"RP6 Robot Base\"\nFW Version: 1.8\nBattery Voltage: 4.98V");
		DeviceFixture.dialog(Global.messages.getString("warning.msgTitle"));
	}

	@Test
	public void highSpeedOnlyWhereTheBoardAllowsIt() throws Exception {
		f.start("-board=6");
		task("UPLOAD", DONE);
		f.device.close();
		f.start("-board=1");
		task("UPLOAD", DONE);
		DeviceFixture.waitFor(5000, () -> {
			String log = Global.bootPanel.logTextPane.getText();
			int off = log.indexOf("Highspeed Upload is disabled for this Board!");
			// The search from off requires "Setup High Speed..." after the disabled message, so
			// the order matters: board 6's upload refuses high speed, board 1's later upload sets
			// it up.
			return off >= 0 && log.indexOf("Setup High Speed...", off) > off;
		});
	}

	@Test
	public void refreshListsThePortAndUploadNeedsOne() throws Exception {
		// The only port listed is the pty, the one named in gnu.io.rxtx.SerialPorts by the
		// fixture; refreshing clears the selection made in selectPort.
		act("REFRESH", false);
		assertEquals(f.port, portList().getModel().getElementAt(0));
		assertTrue(portList().isSelectionEmpty());
		// With no port selected UPLOAD shows the dialog with "(15)" in its title and never opens
		// the port.
		act("UPLOAD", false);
		assertTrue(DeviceFixture.dialog("(15)").isShowing());
		assertFalse(Global.serialPort.isOpen());
	}

	@Test
	public void categoriesAndFilesAreEdited() throws Exception {
		HexUploadPanel p = Global.fileListPanel;
		addExtraCategoryWithAFile(p);
		// catFileNames holds one Vector of file names per category; index 1 is "Extra".
		assertEquals(Arrays.asList("b.hex"), ((Vector) p.catFileNames.get(1)));
		// Removes the selected b.hex, leaving "Extra" empty.
		act("REM_HEX", false);
		assertEquals(0, p.hexList.getModel().getSize());
		// Rename and remove ask in a modal dialog, hence posted later and answered from here.
		act("RENAME_CAT", true);
		DeviceFixture.answer(DeviceFixture.dialog(Global.messages.getString("mod.loader.dialog.renameCatTitle")), "Other", "OK");
		DeviceFixture.waitFor(5000, () -> "Other".equals(p.catCombo.getItemAt(1)));
		act("REM_CAT", true);
		DeviceFixture.answer(DeviceFixture.dialog(Global.messages.getString("mod.loader.dialog.removeCatTitle")), null, "Yes");
		DeviceFixture.waitFor(5000, () -> p.catCombo.getItemCount() == 1);
		// Back to the one category "Test", whose test.hex is selected again.
		assertEquals(Arrays.asList("Test"), p.catNames);
		assertEquals("test.hex", p.hexList.getSelectedValue());
	}

	/** Removing the first category shows the next one's files; removing the last one empties the list. */
	@Test
	public void removingCategoriesShowsWhatIsLeft() throws Exception {
		HexUploadPanel p = Global.fileListPanel;
		addExtraCategoryWithAFile(p);
		// Category 0 selected first, so the first REM_CAT removes "Test" and "Extra" with b.hex is
		// left.
		SwingUtilities.invokeAndWait(() -> p.catCombo.setSelectedIndex(0));
		// left is the number of categories remaining after each removal: 1, then 0.
		for (int left = 1; left >= 0; left--) {
			act("REM_CAT", true);
			DeviceFixture.answer(DeviceFixture.dialog(Global.messages.getString("mod.loader.dialog.removeCatTitle")), null, "Yes");
			final int n = left;
			DeviceFixture.waitFor(5000, () -> p.catCombo.getItemCount() == n);
			assertEquals(left, p.hexList.getModel().getSize());
			if (left == 1) assertEquals("b.hex", p.hexList.getModel().getElementAt(0));
		}
		// Rebuilds Global from the config folder after the panel was left with no categories.
		f.restart();
	}

	/** Adds the category "Extra", selects it and adds b.hex to it. */
	private void addExtraCategoryWithAFile(HexUploadPanel p) throws Exception {
		act("ADD_CAT", true);
		DeviceFixture.answer(DeviceFixture.dialog(Global.messages.getString("mod.loader.dialog.addCatTitle")), "Extra", "OK");
		// The dialog's answer is applied on the event thread; this waits until the new category is
		// in the box.
		DeviceFixture.waitFor(5000, () -> p.catCombo.getItemCount() == 2);
		SwingUtilities.invokeAndWait(() -> p.catCombo.setSelectedIndex(1));
		// A 16-byte, one-record HEX file.
		addHex(DeviceFixture.hexFile(new File(f.dir, "b.hex"), 16));
	}

	/** ADD_HEX with the file picked in the program's file chooser. */
	static void addHex(File hex) throws Exception {
		HexUploadPanel p = Global.fileListPanel;
		act("ADD_HEX", true);
		// The chooser is shown modally by ADD_HEX, so the test waits until it is on screen before
		// picking the file.
		DeviceFixture.waitFor(5000, () -> p.fileChooser.isShowing());
		SwingUtilities.invokeAndWait(() -> {
			p.fileChooser.setSelectedFile(hex);
			p.fileChooser.approveSelection();
		});
		// The added file ends up selected in the list, which marks ADD_HEX as done.
		DeviceFixture.waitFor(5000, () -> hex.getName().equals(p.hexList.getSelectedValue()));
	}

	/** Each category keeps its file across restarts and saves, in the serial and the network tab, the default one shown. */
	@Test
	public void selectionIsKeptAcrossARestart() throws Exception {
		// one holds the fixture's files.cfg to write back at the end; files_net.cfg is written
		// here and deleted afterwards.
		File c = DeviceFixture.hexFile(new File(f.dir, "c.hex"), 16), serial = new File(Global.configDir, "files.cfg"), net = new File(Global.configDir, "files_net.cfg");
		byte[] one = Files.readAllBytes(serial.toPath());
		for (File cfg : new File[] {serial, net}) {
			// Default category is 1 ("Other", default file test.hex); category 0 ("Test") has
			// default file 1, c.hex. After a restart "Other" is shown with test.hex, and switching
			// to "Test" must show c.hex.
			Files.write(cfg.toPath(), Arrays.asList("Files.LINUX.categories=2", "Files.LINUX.categories.default=1", "Files.LINUX.cat.0=Test",
					"Files.LINUX.cat.0.count=2", "Files.LINUX.cat.0.list.0=" + f.hex, "Files.LINUX.cat.0.list.1=" + c, "Files.LINUX.cat.0.default=1",
					"Files.LINUX.cat.1=Other", "Files.LINUX.cat.1.count=1", "Files.LINUX.cat.1.list.0=" + f.hex, "Files.LINUX.cat.1.default=0"));
		}
		// The second pass reads what saveFileList and saveFileListNet wrote in the first, so
		// saving must keep each category's default file.
		for (int saved = 0; saved < 2; saved++) { // as written above, then as the program saves it
			f.restart();
			HexUploadPanel p = Global.fileListPanel;
			MilerexPanel n = Global.netFileListPanel;
			assertEquals("test.hex", p.hexList.getSelectedValue());
			assertEquals("test.hex", n.hexList.getSelectedValue());
			SwingUtilities.invokeAndWait(() -> {
				p.catCombo.setSelectedIndex(0);
				n.categoryCombo.setSelectedIndex(0);
			});
			assertEquals("c.hex", p.hexList.getSelectedValue());
			assertEquals("c.hex", n.hexList.getSelectedValue());
			Global.saveFileList();
			Global.saveFileListNet();
		}
		// Restores the fixture's file lists and rebuilds Global so the later tests see the
		// original setup.
		Files.write(serial.toPath(), one);
		net.delete();
		f.restart();
	}

	// The paths the jobs rest on.

	@Test
	public void aPageWithABadCrcIsSentAgain() throws Exception {
		f.start("-board=1", "-noise=2");
		task("UPLOAD", DONE);
		assertFlashHoldsHexFile();
	}

	@Test
	public void noBoardTimesOut() throws Exception {
		task("CONNECT", "Timeout!\nTarget did not respond!");
		DeviceFixture.dialog("(1)");
	}

	@Test
	public void wrongIdEndsTheTask() throws Exception {
		f.start("-board=99");
		task("UPLOAD", "Communication Error, wrong ID!");
		DeviceFixture.dialog("(2)");
		// The task ends before any page is written.
		assertEquals(0, f.device.pages().size());
	}
}
