/*
 * Installs RP6LookAndFeel with a UiStyles theme and checks that the usual Swing components, and
 * the decorated frame's root pane, get RP6 UI delegates. The first test builds and shows a frame
 * on the event thread, compares delegate classes, paints a menu over red to check that its
 * background covers it, then finds the RootFrame title pane and clicks its maximize and close
 * buttons. The second test paints a ProgressIndicator holding a negative value and calls
 * ImageBorder.fillBackground on an image. Both tests are skipped on a headless system.
 */
package de.melrotec.plaf.rp6loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import milerex.ImageBorder;
import milerex.ProgressIndicator;
import milerex.UiStyles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Assume;
import org.junit.Test;

/**
 * LookAndFeelTest.java
 * Installs the look and feel as Init does and shows a decorated frame with the usual components.
 */
public class LookAndFeelTest {

	/**
	 * A field because the anonymous Runnable on the event thread assigns it and the test thread
	 * reads it afterwards; a local captured by the Runnable could not be assigned inside it.
	 */
	private JFrame frame;

	@Test
	public void decoratedFrameUsesTheLookAndFeel() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// The theme and frame decoration are set before any component exists, because each Swing
		// component takes its UI delegate from UIManager when it is constructed, and decoration
		// applies only to frames created later.
		RP6LookAndFeel.setCurrentTheme(new UiStyles());
		UIManager.setLookAndFeel("de.melrotec.plaf.rp6loader.RP6LookAndFeel");
		JFrame.setDefaultLookAndFeelDecorated(true);

		final JButton button = new JButton("Button");
		final JMenuBar menuBar = new JMenuBar();
		final JMenu menu = new JMenu("Menu");
		final JMenuItem item = new JMenuItem("Item");
		final JComboBox<String> combo = new JComboBox<String>(new String[] { "one", "two" });
		final JList<String> list = new JList<String>(new String[] { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j" });
		final JScrollPane scroll = new JScrollPane(list);
		final JTabbedPane tabs = new JTabbedPane();
		final JTextField text = new JTextField("text", 10);
		final JToggleButton toggle = new JToggleButton("Toggle");
		// invokeAndWait blocks until the frame is built and visible, so the assertions below see a
		// laid-out frame.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = new JFrame("Look and feel test");
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				menu.add(item);
				menuBar.add(menu);
				frame.setJMenuBar(menuBar);
				JPanel panel = new JPanel();
				panel.add(button);
				panel.add(combo);
				panel.add(text);
				panel.add(toggle);
				tabs.addTab("Tab", scroll);
				frame.getContentPane().add(panel, BorderLayout.NORTH);
				frame.getContentPane().add(tabs, BorderLayout.CENTER);
				frame.setSize(400, 300);
				frame.setVisible(true);
			}
		});

		// uiClass compares exact classes, so a subclass of an RP6 delegate fails the assertion
		// just as a null delegate does.
		assertEquals(RP6ButtonUI.class, uiClass(button.getUI()));
		assertEquals(RP6MenuBarUI.class, uiClass(menuBar.getUI()));
		assertEquals(RP6MenuUI.class, uiClass(menu.getUI()));
		assertEquals(RP6MenuItemUI.class, uiClass(item.getUI()));
		assertEquals(RP6ComboBoxUI.class, uiClass(combo.getUI()));
		assertEquals(RP6ListUI.class, uiClass(list.getUI()));
		assertEquals(RP6ScrollBarUI.class, uiClass(scroll.getVerticalScrollBar().getUI()));
		assertEquals(RP6TabbedPaneUI.class, uiClass(tabs.getUI()));
		assertEquals(RP6TextFieldUI.class, uiClass(text.getUI()));
		assertEquals(RP6ToggleButtonUI.class, uiClass(toggle.getUI()));
		assertEquals(RP6RootPaneUI.class, uiClass(frame.getRootPane().getUI()));

		// A menu that is not highlighted and is painted on its own covers what was drawn there before.
		final BufferedImage image = new BufferedImage(menu.getWidth(), menu.getHeight(), BufferedImage.TYPE_INT_RGB);
		// The menu has a non-zero size only because the shown frame has laid it out; a zero size
		// would make the BufferedImage constructor throw.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Graphics g = image.getGraphics();
				g.setColor(Color.RED);
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				menu.paint(g);
				g.dispose();
			}
		});
		// The sample point is two pixels in from the right edge at half height, where the red fill
		// would survive if the menu left its background unpainted.
		assertEquals(menu.getBackground().getRGB(), image.getRGB(image.getWidth() - 2, image.getHeight() / 2));

		// If the layered pane holds more than one RootFrame, the last one found is used.
		RootFrame titlePane = null;
		for (Component c : frame.getLayeredPane().getComponents()) {
			if (c instanceof RootFrame) titlePane = (RootFrame) c;
		}
		assertNotNull("title pane", titlePane);
		// Buttons are chosen by the type of their Action, not by position or text.
		final JButton maximize = findButton(titlePane, MaximizeAction.class);
		final JButton close = findButton(titlePane, CloseAction.class);
		assertEquals(RP6ButtonUI.class, uiClass(close.getUI()));

		// Where the toolkit cannot maximize, the click and its check are skipped.
		if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH)) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					maximize.doClick();
				}
			});
			assertTrue("maximized", (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0);
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				close.doClick();
			}
		});
		// With DISPOSE_ON_CLOSE set above, closing disposes the frame, and a disposed frame is no
		// longer displayable.
		assertFalse("closed", frame.isDisplayable());
	}

	@Test
	public void aNegativeGaugeAndAPainterWithoutImagePaint() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// -50 of 100 fills the right half of a gauge 190 wide
		ProgressIndicator gauge = new ProgressIndicator(190, 18, 100, false, "", "", Color.BLUE, Color.BLACK, Color.BLACK,
				Color.RED, Color.WHITE, 0, 0, Color.RED);
		// Gives the gauge bounds, since it is painted straight into an image without a container
		// laying it out.
		gauge.setSize(190, 18);
		gauge.setValue(-50);
		BufferedImage image = new BufferedImage(190, 18, BufferedImage.TYPE_INT_RGB);
		gauge.paint(image.getGraphics());
		// The centre of 190 is at 95: x 100 lies in the filled right half and x 90 in the unfilled
		// left half, both at half height (9 of 18).
		assertEquals(Color.RED.getRGB(), image.getRGB(100, 9));
		assertEquals(Color.BLACK.getRGB(), image.getRGB(90, 9));
		final JFrame holder = new JFrame();
		final JPanel panel = new JPanel();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				holder.add(panel);
				holder.pack();
				// There is no assertion here; the test passes as long as fillBackground returns
				// without throwing.
				new ImageBorder().fillBackground(panel, image.getGraphics(), new Rectangle(0, 0, 10, 10));
				holder.dispose();
			}
		});
	}

	private static Class<?> uiClass(Object ui) {
		assertNotNull("UI", ui);
		return ui.getClass();
	}

	private static JButton findButton(RootFrame titlePane, Class<?> actionClass) {
		for (Component c : titlePane.getComponents()) {
			if (c instanceof JButton && actionClass.isInstance(((JButton) c).getAction())) return (JButton) c;
		}
		// The message names the missing action, so a failure shows which button was absent.
		throw new AssertionError("no button for " + actionClass.getSimpleName());
	}
}
