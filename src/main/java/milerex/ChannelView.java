package milerex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.TableCellRenderer;

/**
 * ChannelView.java</p>
 * Table of the display windows of a ValueRegistry: name, current value and a button that shows
 * the window.
 */
public final class ChannelView extends JPanel implements ActionListener, TableCellRenderer {

	/** The displays shown, one table row each in key order. */
	ValueRegistry variables = new ValueRegistry();

	JTable table = new JTable(new DisplayTableModel(3, 0));

	/**
	 * Fills the table again on the Swing thread once the registry or the values have rested for
	 * 100 ms; DisplayFrame.setData restarts it.
	 */
	Timer timer = new Timer(100, this);

	/** Value updates since the last repaint, counted by DisplayFrame.setData. */
	int updateCount = 0;

	public ChannelView() {
		super(new BorderLayout());
		table.setDefaultRenderer(JButton.class, this);
		table.setDefaultEditor(JButton.class, new ButtonCellEditor());
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Shows the displays of registry and follows its put and clear calls.
	 */
	public final void showDisplays(ValueRegistry registry) {
		variables.listeners.remove(this);
		variables = registry;
		registry.listeners.add(this);
		dataChanged();
	}

	/**
	 * Called by the registry, often from the serial thread; the timer fills the table later, by
	 * which time a START has also swapped in the new display map.
	 */
	public final void dataChanged() {
		timer.restart();
	}

	/**
	 * Uploads the hex file selected in the loader tab through the serial loader.
	 */
	public final void uploadDiagnostics() {
		Global.fileListPanel.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "UPLOAD"));
	}

	/**
	 * A "Show" button opens its display window; the timer fills the table.
	 */
	public final void actionPerformed(ActionEvent e) {
		if (e.getSource() != timer) {
			variables.getByKey(e.getActionCommand()).setVisible(true);
			return;
		}
		timer.stop();
		updateCount = 0;
		DisplayTableModel model = new DisplayTableModel(3, variables.entries.size());
		int row = 0;
		for (Object key : variables.entries.keySet()) {
			DisplayFrame display = variables.getByKey((String) key);
			// setData refreshes every view listed in the display's channels
			if (!display.channels.contains(this)) display.channels.add(this);
			JButton show = new JButton("Show");
			show.setActionCommand((String) key);
			show.addActionListener(this);
			model.setValueAt(display.getName(), row, 0);
			model.setValueAt(display.data, row, 1);
			model.setValueAt(show, row++, 2);
		}
		table.setModel(model);
	}

	/**
	 * The "Show" cells hold their button, which is drawn as it is.
	 */
	public final Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row, int column) {
		return (Component) value;
	}
}
