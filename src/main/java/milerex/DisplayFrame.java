/*
 * Base window for a named display that holds a data value plus prefix and unit objects; subclasses
 * set titlePrefix and override repaintContent. setData stores the value, copies each channel
 * view's variable values into its table, and drives that view's timer through updateCount. Closing
 * the window only hides it.
 */
package milerex;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Set;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class DisplayFrame extends JFrame implements WindowListener {
	/**
	 * Name of this display, shown in the title.
	 */
	private String name;

	public Object data;

	public Object prefix;

	public Object unit;

	/**
	 * Default title, may be overwritten by subclasses.
	 */
	public String titlePrefix = "Display";

	int id = 0;

	public Vector channels = new Vector();

	/**
	 * Sets up icon, bounds and window listener.
	 */
	public DisplayFrame() {
		super();
		this.setIconImage(Global.icon);
		this.setBounds(40, 40, 300, 300);
		addWindowListener(this);
		data = new String();
	}

	/**
	 * Creates a display with the given id, name and values.
	 */
	public DisplayFrame(int id, String name, Object data, Object prefix, Object unit) {
		this();
		this.id = id;
		this.name = name;
		this.data = data;
		this.prefix = prefix;
		this.unit = unit;
		// titlePrefix still has its field default here, so subclass constructors must set the
		// title again.
		setTitle(titlePrefix + " - " + this.getName());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@SuppressWarnings("unchecked")
	public final void setData(Object data) {
		this.data = data;

		// refresh the table of every channel and drive its update timer
		for (ChannelView view : (Vector<ChannelView>) this.channels) {
			int row = 0;
			// Rows follow the key set's iteration order, and values go into column 1.
			for (String key : (Set<String>) view.variables.entries.keySet()) {
				view.table.setValueAt(view.variables.getByKey(key).data, row, 1);
				row++;
			}
			// With three variables, the first three calls start or restart the timer and raise the
			// count to 3; the fourth stops it, repaints the table and resets the count to 0.
			if (view.updateCount < view.variables.entries.size()) {
				if (view.timer.isRunning()) {
					view.timer.restart();
				} else if (!view.timer.isRunning()) {
					view.timer.start();
				}
				view.updateCount++;
			} else {
				view.timer.stop();
				view.table.repaint();
				view.updateCount = 0;
			}
		}
		this.repaintContent();
	}

	public void repaintContent() {
		getContentPane().repaint();
	}

	// -------------------------------------------
	// WindowListener methods
	// -------------------------------------------

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		setVisible(false);
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
		SwingUtilities.updateComponentTreeUI(this);
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
		SwingUtilities.updateComponentTreeUI(this);
	}
}
