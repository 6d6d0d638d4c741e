/*
 * Exercises the serial terminal end to end. Before each test a fresh board 2 runs its program
 * through START in the loader tab and the terminal is cleared. Tests then type lines and wait for
 * the echo in outputPane, and also check byte input, saving, clearing, themes and the
 * missing-driver error. After each test the port and board are closed and the windows shut, so
 * every test opens them again; one DeviceFixture serves the whole class.
 */
package milerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TerminalTest.java
 * The serial terminal (Terminal(0)) against the stand-in board's running program, which echoes
 * every line: text reaches the terminal through DisplayReceiver and FlushListener.
 */
public class TerminalTest {

	private static DeviceFixture f;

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

	/** The board's program runs (START in the loader tab) and the terminal is empty. */
	@Before
	public void startProgram() throws Exception {
		f.start("-board=2");
		command(Global.fileListPanel, "START");
		// Clearing after START leaves only this test's output for text() to search.
		command(Global.terminalA, "CLEAR_TERM");
	}

	@After
	public void stopBoard() throws Exception {
		// Tests change the Enter ending, so it is set back to LF here before the next test.
		Global.sendOnEnter = "LF";
		Global.serialPort.close();
		f.device.close();
		DeviceFixture.closeWindows(true);
	}

	private static void command(java.awt.event.ActionListener l, String c) throws Exception {
		SwingUtilities.invokeAndWait(() -> l.actionPerformed(new ActionEvent(l, 0, c)));
	}

	/** Types line into the terminal's input field and presses Enter. */
	private static void type(String line) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : DeviceFixture.all(Global.terminalA)) {
				// Only an editable text field is filled and sent; a read-only field is left alone.
				if (c instanceof JTextField && ((JTextField) c).isEditable()) {
					((JTextField) c).setText(line);
					Global.terminalA.keyTyped(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
				}
			}
		});
	}

	private static String text() {
		return Global.terminalA.outputPane.getText();
	}

	@Test
	public void aTypedLineGoesOutWithTheLineEndingAndComesBack() throws Exception {
		Global.sendOnEnter = "CR";
		type("hello board");
		DeviceFixture.waitFor(5000, () -> text().contains("hello board\r"));
	}

	/** With no serial driver loaded, a typed line shows that the port is not open. */
	@Test
	public void aLineWithoutSerialDriverShowsThePortIsNotOpen() throws Exception {
		SerialDriver driver = Global.serialPort;
		// The driver is restored in finally, before the wait for the dialog, so later tests still
		// have it even if typing throws.
		Global.serialPort = null;
		try {
			type("no driver");
		} finally {
			Global.serialPort = driver;
		}
		DeviceFixture.dialog("(223)");
	}

	@Test
	public void numbersAreSentAsBytes() throws Exception {
		Global.sendOnEnter = "LF";
		// After .n the numbers are sent as bytes: 0x62, 121, 116, 101 and 10 are b, y, t, e and
		// LF, so the echo reads byte followed by a newline.
		type(".n0x62,121,116,101,10");
		DeviceFixture.waitFor(5000, () -> text().contains("byte\n"));
	}

	@Test
	public void saveWritesTheTerminalText() throws Exception {
		File file = new File(f.dir, "terminal.txt");
		Global.sendOnEnter = "LF";
		type("to be saved");
		DeviceFixture.waitFor(5000, () -> text().contains("to be saved\n"));
		// invokeLater, because the save chooser is modal; the test thread then finds it and picks
		// the file.
		SwingUtilities.invokeLater(() -> Global.terminalA.actionPerformed(new ActionEvent(this, 0, "SAVE_TERM")));
		JFileChooser chooser = null;
		for (Component c : DeviceFixture.all(DeviceFixture.dialog(""))) {
			// Keeps the last JFileChooser among the dialog's components.
			chooser = c instanceof JFileChooser ? (JFileChooser) c : chooser;
		}
		JFileChooser fc = chooser;
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
		DeviceFixture.waitFor(5000, () -> {
			String saved = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
			// Polls until the saved file holds the typed line after a "# " marker.
			return saved.contains("# to be saved\n") && saved.indexOf("to be saved\n", saved.indexOf("#") + 2) > 0;
		});
	}

	@Test
	public void clearEmptiesTheTerminal() throws Exception {
		Global.sendOnEnter = "LF";
		type("some text");
		DeviceFixture.waitFor(5000, () -> text().contains("some text\n"));
		command(Global.terminalA, "CLEAR_TERM");
		// After clearing, only the clear notice remains in the pane.
		assertEquals("Terminal cleared!", text().trim());
	}

	@Test
	public void themeRecolorsTheTerminal() throws Exception {
		// Each theme name sets the output pane's background; two themes are checked.
		Global.terminalA.setTheme("Light-Blue/Black");
		assertEquals(new Color(225, 235, 240), Global.terminalA.outputPane.getBackground());
		Global.terminalA.setTheme("Black/White (Standard)");
		assertEquals(Color.BLACK, Global.terminalA.outputPane.getBackground());
	}
}
