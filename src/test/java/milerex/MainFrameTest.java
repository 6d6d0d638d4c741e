package milerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MainFrameTest.java
 * The main window's own jobs, run through its menu items (and the loader tabs' SHOW_HEX): hex
 * view, log, detached terminals, preferences, about, help and discover.
 */
public class MainFrameTest {

	static DeviceFixture f;
	/**
	 * Looked up again after each restart, which builds a new main window.
	 */
	static JTabbedPane tabs;

	@BeforeClass
	public static void build() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		f = new DeviceFixture("BootLoader.sendOnEnter=LF", "BootLoader.sendOnEnter_net=LF", "BootLoader.timeout=3000",
				"BootLoader.terminalTheme=Black/White (Standard)");
		// 40 bytes, shown as three rows of 16, 16 and 8 in the hex view.
		File net = DeviceFixture.hexFile(new File(f.dir, "net.hex"), 40);
		Files.write(new File(f.dir, "config/files_net.cfg").toPath(), Arrays.asList("Files.LINUX.categories=1", "Files.LINUX.cat.0=Net",
				"Files.LINUX.cat.0.count=1", "Files.LINUX.cat.0.list.0=" + net));
		// Init only reads files_net.cfg on a build, so Global is rebuilt after writing it.
		f.restart();
		tabs = find(Global.dialogParent.getContentPane(), JTabbedPane.class);
	}

	@AfterClass
	public static void close() throws Exception {
		if (f != null) {
			f.close();
		}
	}

	@After
	public void closeDialogs() throws Exception {
		DeviceFixture.closeWindows(true);
	}

	/** The main window's menu item that sends command. */
	static JMenuItem item(String command) {
		// Searches the menus of the bar in order and returns the first item with the command; null
		// if none has it.
		for (int m = 0; m < Global.dialogParent.getJMenuBar().getMenuCount(); m++) {
			JMenuItem found = item(Global.dialogParent.getJMenuBar().getMenu(m), command);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The item of menu, or of a menu within it, that sends command. */
	private static JMenuItem item(JMenu menu, String command) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			// A submenu is searched recursively; getItem returns null for separators, which the
			// null check skips.
			JMenuItem found = menu.getItem(i) instanceof JMenu ? item((JMenu) menu.getItem(i), command) : menu.getItem(i);
			if (found != null && command.equals(found.getActionCommand())) {
				return found;
			}
		}
		return null;
	}

	static void click(JMenuItem item) throws Exception {
		// invokeAndWait returns once the action has run, so it suits only items that open no modal
		// dialog.
		SwingUtilities.invokeAndWait(item::doClick);
	}

	static <T> T find(Component in, Class<T> type) {
		// The first match in the order DeviceFixture.all lists: a container's own children before
		// their descendants.
		for (Component c : DeviceFixture.all((java.awt.Container) in)) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
		}
		return null;
	}

	/**
	 * The tabs' components in order, compared before and after a terminal is detached.
	 */
	static List<Component> tabList() {
		List<Component> l = new ArrayList<Component>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			l.add(tabs.getComponentAt(i));
		}
		return l;
	}

	/** SHOW_HEX of a loader tab, pressed while that tab is in view. */
	static void showHex(BasePanel loader) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The loader's tab is brought into view first, as SHOW_HEX is pressed from that tab.
			Global.dialogParent.showTab(loader);
			((java.awt.event.ActionListener) loader).actionPerformed(new ActionEvent(loader, 0, "SHOW_HEX"));
		});
	}

	@Test
	public void hexViewShowsTheFileLoadedLast() throws Exception {
		JTable table = find(Global.hexPanel, JTable.class);
		JTextField info = find(Global.hexPanel, JTextField.class);
		Global.fileListPanel.hexList.setSelectedIndex(0);
		showHex(Global.fileListPanel);
		assertSame(Global.hexPanel, tabs.getSelectedComponent());
		// 600 bytes at 16 per row are 38 rows: 37 full and one of 8.
		assertEquals(38, table.getRowCount());
		assertEquals("\\S:0000", table.getValueAt(0, 0));
		// Column 1 holds bytes 0 and 1: 0*7+3 = 0x03, 1*7+3 = 0x0A.
		assertEquals("030A", table.getValueAt(0, 1));
		assertEquals("0010", table.getValueAt(1, 0));
		// Row 2 starts at byte 32: 32*7+3 = 227 = 0xE3, 33*7+3 = 234 = 0xEA.
		assertEquals("E3EA", table.getValueAt(2, 1));
		assertTrue(info.getText(), info.getText().startsWith("Size: 600 bytes") && info.getText().endsWith("Hexfile: test.hex"));
		showHex(Global.netFileListPanel);
		// Each loader tab's SHOW_HEX loads its own file: net.hex fills 3 rows.
		assertEquals(3, table.getRowCount());
		assertTrue(info.getText().endsWith("Hexfile: net.hex"));
		showHex(Global.fileListPanel);
		assertTrue(info.getText().endsWith("Hexfile: test.hex"));
	}

	@Test
	public void logIsShownSavedAndCleared() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The window is shown so the log pane gets laid out and its scroll bar can move.
			Global.dialogParent.setVisible(true);
			Global.dialogParent.showTab(Global.bootPanel);
		});
		for (int i = 0; i < 200; i++) {
			Global.logger.showInfo("a line for the log");
		}
		// the log follows its last line once the pane has been laid out for the lines before it
		Thread.sleep(500);
		Global.logger.showInfo("a line for the log");
		javax.swing.JScrollBar bar = find(Global.bootPanel, javax.swing.JScrollPane.class).getVerticalScrollBar();
		// A scroll value past half the maximum shows the pane followed the lines to the end.
		DeviceFixture.waitFor(2000, () -> bar.getValue() > bar.getMaximum() / 2);
		SwingUtilities.invokeAndWait(() -> Global.dialogParent.setVisible(false));
		File saved = new File(f.dir, "saved.log");
		// Posted later since the save dialog is modal; answer types the path into its text field
		// and presses Save.
		SwingUtilities.invokeLater(item("SAVE_LOG")::doClick);
		DeviceFixture.answer(DeviceFixture.dialog("Save"), saved.getPath(), "Save");
		DeviceFixture.waitFor(2000, () -> saved.exists() && new String(Files.readAllBytes(saved.toPath())).contains("a line for the log"));
		click(item("CLEAR_LOG"));
		assertEquals("", Global.bootPanel.logTextPane.getText());
		Global.logger.logException(new IllegalStateException("shown in the error window"), "test");
		// Logging an exception shows the loader context's error window with the exception's class
		// and message.
		ConfigBinder errors = Global.logger.getLoaderContext().window;
		DeviceFixture.waitFor(2000, () -> errors.isVisible());
		assertTrue(errors.document.getText(0, errors.document.getLength()).contains("IllegalStateException: shown in the error window"));
		SwingUtilities.invokeAndWait(() -> errors.setVisible(false));
	}

	@Test
	public void terminalsAreDetachedAndPutBack() throws Exception {
		List<Component> before = tabList();
		JMenuItem term = item("DETACH_TERM"), net = item("DETACH_NETTERM");
		// The first click moves terminalA out of the tabs into a DetachedTerminal; the second puts
		// it back in its old place.
		click(term);
		assertFalse(tabList().contains(Global.terminalA));
		DetachedTerminal window = (DetachedTerminal) SwingUtilities.getWindowAncestor(Global.terminalA);
		assertTrue(window.isVisible());
		click(term);
		assertFalse(window.isVisible());
		assertEquals(before, tabList());
		click(net);
		DetachedTerminal netWindow = (DetachedTerminal) SwingUtilities.getWindowAncestor(Global.terminalB);
		assertTrue(netWindow.isVisible());
		// Sends WINDOW_CLOSING as the window's close button does; this must put the network
		// terminal back too.
		SwingUtilities.invokeAndWait(() -> netWindow.dispatchEvent(new WindowEvent(netWindow, WindowEvent.WINDOW_CLOSING)));
		assertFalse(netWindow.isVisible());
		assertEquals(before, tabList());
		// The item keeps its command after being used.
		assertEquals("DETACH_NETTERM", net.getActionCommand());
	}

	@Test
	public void withoutTheNetworkExtrasEachViewItemShowsItsTab() throws Exception {
		// Switched off before the restart so Init builds the window without the network extras;
		// the finally block switches it on and rebuilds for the later tests.
		Global.networkEnabled = false;
		try {
			f.restart();
			tabs = find(Global.dialogParent.getContentPane(), JTabbedPane.class);
			// Menu 2 of the bar is taken as the view menu.
			JMenu view = Global.dialogParent.getJMenuBar().getMenu(2);
			for (int i = 0; i < view.getItemCount(); i++) {
				JMenuItem show = view.getItem(i);
				// getItem returns null for separators.
				if (show != null && show.getActionCommand().startsWith("SHOW_")) {
					click(show);
					assertEquals(show.getText(), tabs.getTitleAt(tabs.getSelectedIndex()));
				}
			}
		} finally {
			Global.networkEnabled = true;
			f.restart();
			tabs = find(Global.dialogParent.getContentPane(), JTabbedPane.class);
		}
	}

	/**
	 * Reads the main window's settingsFrame field by name through ConsoleWindowTest.field.
	 */
	static SettingsFrame prefs() throws Exception {
		return (SettingsFrame) ConsoleWindowTest.field(Global.dialogParent, "settingsFrame");
	}

	/** Sets the named combo box or text field of the preferences window, or clicks its check box. */
	static void set(String name, Object value) throws Exception {
		// Check boxes are given null, as they are only clicked, which flips them.
		Object c = ConsoleWindowTest.field(prefs(), name);
		SwingUtilities.invokeAndWait(() -> {
			if (c instanceof JComboBox) {
				((JComboBox) c).setSelectedItem(value);
			} else if (c instanceof JTextField) {
				((JTextField) c).setText((String) value);
			} else {
				((PrefCheckBox) c).doClick();
			}
		});
	}

	static void press(String command) throws Exception {
		SettingsFrame p = prefs();
		SwingUtilities.invokeAndWait(() -> p.actionPerformed(new ActionEvent(p, 0, command)));
	}

	@Test
	public void preferencesTakeEffectAndAreSaved() throws Exception {
		click(item("PREFS"));
		assertTrue(prefs().isVisible());
		// The three flags before the clicks, to check each one is inverted.
		boolean low = Global.forceLowSpeed, invert = Global.invertReset, soft = Global.allowSoftwareStart;
		set("terminalBox", "Light-Blue/Black");
		set("enterBox", "CR+LF");
		set("networkEnterBox", "CR");
		set("timeoutField", "5000");
		set("lowSpeedBox", null);
		set("invertResetBox", null);
		set("softwareStartBox", null);
		// APPLY makes every change take effect at once and writes rp6loader.cfg, both checked
		// below.
		press("APPLY");
		// The "Light-Blue/Black" theme gives both terminals the background 225, 235, 240.
		assertEquals(new Color(225, 235, 240), Global.terminalA.outputPane.getBackground());
		assertEquals(new Color(225, 235, 240), Global.terminalB.outputPane.getBackground());
		assertEquals("\r\n", Global.getLineEnding());
		assertEquals("\r", Global.getNetLineEnding());
		assertEquals(5000, Global.timeout);
		assertEquals(Arrays.asList(!low, !invert, !soft), Arrays.asList(Global.forceLowSpeed, Global.invertReset, Global.allowSoftwareStart));
		String cfg = new String(Files.readAllBytes(new File(Global.configDir, "rp6loader.cfg").toPath()));
		for (String s : new String[] { "terminalTheme=Light-Blue/Black", "sendOnEnter=CR+LF", "sendOnEnter_net=CR", "timeout=5000",
				"forceLowSpeed=" + !low, "invertReset=" + !invert, "allowSoftwareStart=" + !soft }) {
			assertTrue(s, cfg.contains("BootLoader." + s));
		}
		set("terminalBox", "Black/White (Standard)");
		set("enterBox", "LF");
		set("networkEnterBox", "LF");
		set("timeoutField", "3000");
		set("lowSpeedBox", null);
		set("invertResetBox", null);
		set("softwareStartBox", null);
		// OK applies the defaults again and closes the window.
		press("OK");
		assertFalse(prefs().isVisible());
		assertEquals(Color.BLACK, Global.terminalA.outputPane.getBackground());
		assertEquals(Arrays.asList("\n", 3000, low), Arrays.asList(Global.getLineEnding(), Global.timeout, Global.forceLowSpeed));
	}

	@Test
	public void cancelDropsTheChangesAndABadTimeoutIsRefused() throws Exception {
		click(item("PREFS"));
		boolean low = Global.forceLowSpeed;
		set("enterBox", "CR");
		set("timeoutField", "4000");
		set("lowSpeedBox", null);
		// CANCEL drops the changes; reopening and applying the untouched fields must keep the old
		// values.
		press("CANCEL");
		assertFalse(prefs().isVisible());
		click(item("PREFS"));
		press("APPLY");
		assertEquals(Arrays.asList("\n", 3000, low), Arrays.asList(Global.getLineEnding(), Global.timeout, Global.forceLowSpeed));
		set("timeoutField", "1500");
		// A timeout of 1500 is refused with an error dialog and Global.timeout stays 3000.
		press("APPLY");
		DeviceFixture.dialog(Global.messages.getString("error.msgTitle"));
		assertEquals(3000, Global.timeout);
		set("timeoutField", "3000");
		// The field is set back before cancelling so the window holds the defaults for later
		// tests.
		press("CANCEL");
	}

	@Test
	public void aboutHelpAndDiscover() throws Exception {
		click(item("ABOUT"));
		Window about = null;
		// The visible AboutFrame among all windows; the last one found wins.
		for (Window w : Window.getWindows()) {
			about = w instanceof AboutFrame && w.isVisible() ? w : about;
		}
		assertTrue(about != null);
		click(item("HELP"));
		JOptionPane help = find(DeviceFixture.dialog(Global.messages.getString("info.msgTitle")), JOptionPane.class);
		// With no help available, HELP shows an info message with the no.help text.
		assertEquals(Global.messages.getString("no.help"), help.getMessage());
		click(item("DISCOVER"));
		assertTrue(Global.mainFrame.isVisible());
		// A final copy of about for use in the lambda.
		Window a = about;
		SwingUtilities.invokeAndWait(() -> {
			a.setVisible(false);
			Global.mainFrame.setVisible(false);
		});
	}
}
