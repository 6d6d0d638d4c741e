/*
 * Opens the program's serial port to a board started by DeviceFixture, starts the connection
 * through the file list panel's START command, and finds the serial terminal's editable input
 * field, all once for the whole class. Each test types display frames ("<%(...)%>") into that
 * field, then types a plain marker line and waits for its echo, so every earlier frame has been
 * handled before anything is checked. Results are read from DisplayReceiver's ValueRegistry and
 * from the display frames' private fields through reflection. All tests share one board and one
 * program state, and each one sends its own CONNECT, CREATE and START frames.
 */
package milerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextPane;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ConsoleWindowTest.java
 * The diagnostics tab: display frames typed into the serial terminal come back from the stand-in
 * board's running program and reach DisplayReceiver the way the serial driver hands it every
 * character; the windows they make are listed in ChannelView.
 */
public class ConsoleWindowTest {

	static DeviceFixture f;
	static JTextField input;

	@BeforeClass
	public static void build() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		f = new DeviceFixture("BootLoader.sendOnEnter=LF");
		f.start("-board=1", "-appIdle=0");
		Global.serialPort.open(f.port, Global.baudLow);
		// Calls the panel's handler on the event thread with the "START" command, just as its
		// button would.
		SwingUtilities.invokeAndWait(() -> Global.fileListPanel.actionPerformed(new ActionEvent(Global.fileListPanel, 0, "START")));
		// If several fields are editable, the last one found is kept; if none is, input stays null
		// and type() throws.
		for (Component c : DeviceFixture.all(Global.terminalA)) {
			if (c instanceof JTextField && ((JTextField) c).isEditable()) {
				input = (JTextField) c;
			}
		}
		// The echo of "ready" shows that the round trip through the board works before any test
		// runs.
		type("ready");
		echoed("ready");
	}

	@AfterClass
	public static void close() throws Exception {
		// f is null when build was skipped or failed before creating it.
		if (f != null) {
			f.close();
		}
	}

	/** Types the lines into the serial terminal, each ended with Enter. */
	static void type(String... lines) throws Exception {
		for (String line : lines) {
			// keyTyped is called directly with a KEY_TYPED '\n' event, without going through event
			// dispatch; each line is sent in turn, one event-thread task per line.
			SwingUtilities.invokeAndWait(() -> {
				input.setText(line);
				Global.terminalA.keyTyped(new KeyEvent(input, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
			});
		}
	}

	/** Waits until the board's echo of line has reached the terminal (not only the typed "# line"). */
	static void echoed(String line) throws Exception {
		// Typing "ready" shows "# ready", which contains "ready" but not "\nready\n", so only the
		// board's echo on a line of its own matches.
		DeviceFixture.waitFor(5000, () -> Global.terminalA.outputPane.getText().contains("\n" + line + "\n"));
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own runtime class, so the named field must
		// be declared there and not in a superclass.
		Field fd = o.getClass().getDeclaredField(name);
		fd.setAccessible(true);
		return fd.get(o);
	}

	static ValueRegistry displays() throws Exception {
		return ((DisplayReceiver) field(Global.consoleWindow, "displayReceiver")).displays;
	}

	/** Presses the "Show" button of every row of the diagnostics tab's display table. */
	static void showAll() throws Exception {
		ChannelView view = (ChannelView) field(Global.consoleWindow, "channelView");
		// Waits until the table lists exactly the registry's displays: the same row count, and
		// each row's column-2 button holds an existing key as its action command.
		DeviceFixture.waitFor(2000, () -> {
			ValueRegistry d = displays();
			// A one-element array, because a lambda cannot assign a captured local variable.
			boolean[] listed = new boolean[1];
			// read on the event thread, where the table's timer sets a new model
			SwingUtilities.invokeAndWait(() -> {
				listed[0] = view.table.getRowCount() == d.entries.size();
				for (int row = 0; listed[0] && row < view.table.getRowCount(); row++) {
					listed[0] = d.entries.containsKey(((JButton) view.table.getValueAt(row, 2)).getActionCommand());
				}
			});
			return listed[0];
		});
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < view.table.getRowCount(); row++) {
				((JButton) view.table.getValueAt(row, 2)).doClick();
			}
		});
	}

	@Test
	public void framesOpenDisplayWindowsHoldingTheSentValues() throws Exception {
		type("<%(CONNECT)%>", "<%(CREATE,1,dig,0,P,u)%>", "<%(CREATE,2,num,1,U=,V)%>", "<%(CREATE,3,txt,2,T,t)%>",
				"<%(CREATE,4,trend,3,T,C)%>", "<%(CREATE,5,wave,4,W,mV)%>", "<%(START)%>",
				"<%(1,1234)%>", "<%(2,42)%>", "<%(3,20,3)%>", "<%(4,17,300)%>", "<%(4,20,300)%>", "<%(5,2,10,1,20,2)%>", "no frame");
		echoed("no frame");
		// Frames are taken out of the terminal text, so no line may begin with "<%(", while "no
		// frame" is echoed as it is.
		assertFalse(Global.terminalA.outputPane.getText().contains("\n<%("));
		ValueRegistry d = displays();
		// Five CREATE frames with keys 1 to 5 give five entries.
		assertEquals(5, d.entries.size());
		showAll();
		for (Object k : d.entries.keySet()) {
			assertTrue(d.getByKey((String) k).isVisible());
		}
		assertEquals("1234", ((DigitalDisplayFrame) d.getByKey("1")).data);
		boolean label = false;
		for (Component c : DeviceFixture.all(((NumericDisplayFrame) d.getByKey("2")).getContentPane())) {
			label |= c instanceof JLabel && "U= 42 V".equals(((JLabel) c).getText());
		}
		assertTrue(label);
		JTextPane text = (JTextPane) field(d.getByKey("3"), "textPane");
		AttributeSet shown = text.getStyledDocument().getCharacterElement(0).getAttributes();
		assertEquals("0", text.getText());
		assertEquals(20, StyleConstants.getFontSize(shown));
		assertEquals(Color.RED, StyleConstants.getForeground(shown));
		TrendDisplayFrame trend = (TrendDisplayFrame) d.getByKey("4");
		// Key 4 got two frames, 17 and then 20, so it shows the last value and holds two samples.
		assertEquals("20.0", trend.data);
		assertEquals(2, ((Vector) field(trend.graph, "samples")).size());
		BufferedImage graph = new BufferedImage(380, 255, BufferedImage.TYPE_INT_RGB);
		// The viewport is painted again and again for up to 2 s until some white pixel appears.
		DeviceFixture.waitFor(2000, () -> {
			SwingUtilities.invokeAndWait(() -> trend.scrollPane.getViewport().paint(graph.getGraphics()));
			for (int x = 0; x < graph.getWidth(); x++) {
				for (int y = 0; y < graph.getHeight(); y++) {
					if (graph.getRGB(x, y) == Color.WHITE.getRGB()) {
						return true; // the line between the two samples
					}
				}
			}
			return false;
		});
		// In each waveform frame here, the number after the key equals the count of value pairs
		// that follow: 2 with "10,1" and "20,2".
		assertEquals(2, ((Vector) field(field(d.getByKey("5"), "waveform"), "samples")).size());
	}

	@Test
	public void theTabsStartButtonShowsTheDisplaysInTheTable() throws Exception {
		type("<%(CONNECT)%>", "<%(CREATE,1,dig,0,P,u)%>", "<%(CREATE,2,num,1,U=,V)%>", "<%(START)%>", "listed");
		echoed("listed");
		ChannelView view = (ChannelView) field(Global.consoleWindow, "channelView");
		DeviceFixture.waitFor(2000, () -> view.table.getRowCount() == 2);
		// A new, empty model clears the rows, so the wait below shows the START_DIAGNOSTICS button
		// listing the two displays again.
		SwingUtilities.invokeAndWait(() -> view.table.setModel(new DisplayTableModel(3, 0)));
		for (Component c : DeviceFixture.all(Global.consoleWindow)) {
			if (c instanceof JButton && "START_DIAGNOSTICS".equals(((JButton) c).getActionCommand())) {
				SwingUtilities.invokeAndWait(() -> ((JButton) c).doClick());
			}
		}
		DeviceFixture.waitFor(2000, () -> view.table.getRowCount() == 2);
	}

	@Test
	public void aChangedDisplayListReplacesTheOldOne() throws Exception {
		// Key 1 is created twice with different fields; after the second START it has to map to
		// the newly created frame.
		type("<%(CONNECT)%>", "<%(CREATE,1,a,0,P,u)%>", "<%(START)%>", "<%(CONNECT)%>", "<%(CREATE,1,b,1,P,u)%>", "<%(START)%>",
				"<%(1,7)%>", "list changed");
		echoed("list changed");
		DisplayFrame one = displays().getByKey("1");
		assertTrue(one instanceof NumericDisplayFrame);
		assertEquals("7", one.data);
	}

	@Test
	public void aWaveformTakesEverySampleAndIsRedrawnOnAnOffsetChange() throws Exception {
		type("<%(CONNECT)%>", "<%(CREATE,5,wave,4,W,mV)%>", "<%(START)%>", "<%(5,3,10,10,20,20,30,10)%>", "waved");
		echoed("waved");
		showAll();
		WaveformPanel panel = (WaveformPanel) field(displays().getByKey("5"), "waveform");
		assertEquals(3, ((Vector) field(panel, "samples")).size());
		JSpinner offset = (JSpinner) field(displays().getByKey("5"), "offsetSpinner");
		boolean[] dirty = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			offset.setValue(100);
			// Painting the pending regions after the first change means that any dirty region
			// found afterwards comes only from the change to 200.
			RepaintManager.currentManager(panel).paintDirtyRegions();
			offset.setValue(200); // moves the waveform down; its size stays
			dirty[0] = !RepaintManager.currentManager(panel).getDirtyRegion(panel).isEmpty();
		});
		assertTrue("the moved waveform is to be repainted", dirty[0]);
		type("<%(5,1,40,10)%>", "one sample");
		echoed("one sample");
		// A later frame carrying one sample leaves one sample, not four: each frame replaces the
		// previous samples.
		assertEquals(1, ((Vector) field(panel, "samples")).size());
	}

	@Test
	public void aMalformedFrameIsReportedAndClosesTheDisplays() throws Exception {
		type("<%(CONNECT)%>", "<%(CREATE,1,dig,0,P,u)%>", "<%(START)%>", "shown");
		echoed("shown");
		showAll();
		DisplayFrame dig = displays().getByKey("1");
		assertTrue(dig.isVisible());
		// A frame with a key but no value is malformed; the test expects the display hidden, the
		// registry empty and the error in the boot panel's log.
		type("<%(1)%>", "malformed");
		echoed("malformed");
		assertFalse(dig.isVisible());
		assertEquals(0, displays().entries.size());
		assertTrue(Global.bootPanel.logTextPane.getText().contains("DISPLAY FORMAT RECEPTION ERROR!"));
	}
}
