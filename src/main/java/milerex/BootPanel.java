package milerex;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.DefaultStyledDocument;

/**
 * Panel that shows the log output.
 */
public final class BootPanel extends BasePanel implements ActionListener {

	/**
	 * Primary text pane for “console”-like output.
	 */
	public JTextPane logPane = new JTextPane();
	public JTextPane logTextPane = logPane;

	/**
	 * Scrollpane container around logPane.
	 */
	private JScrollPane scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

	private DefaultStyledDocument document = new DefaultStyledDocument();

	/**
	 * Dialog used to save the log
	 */
	private JFileChooser fileChooser;

	public BootPanel() {
		this.fileChooser = new JFileChooser();
		this.logPane.setStyledDocument(this.document);
		this.setLayout(new BorderLayout());

		// A monospaced font keeps columns of log output aligned.
		this.logPane.setFont(new Font("Monospaced", Font.PLAIN, 11));

		this.logPane.setBackground(java.awt.Color.BLACK);
		this.logPane.setForeground(java.awt.Color.lightGray);

		this.logPane.setEditable(false);
		this.scrollPane.setViewportView(this.logPane);
		this.scrollPane.setAutoscrolls(true);

		this.add(this.scrollPane, BorderLayout.CENTER);

		// The save dialog opens in the process working directory.
		this.fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));

		// Registers this panel with the logger's console output. The contains check keeps the same
		// panel from being added twice, but each new BootPanel adds another listener.
		LogPanel logPanel = Global.logger.getLogPanel();
		if (!logPanel.listeners.contains(this)) logPanel.listeners.add(this);
	}

	/**
	 * Handles the SAVE_LOG and CLEAR_LOG commands.
	 */
	public final void actionPerformed(ActionEvent e) {
		Global.logger.logTimestamped("RP6LoaderLog.actionPerformed: " + e.getActionCommand());
		// Every command is logged first. SAVE_LOG writes the pane's plain text only when the user
		// approves the dialog; cancelling writes nothing.
		if (e.getActionCommand().equals("SAVE_LOG")) if (this.fileChooser.showSaveDialog(Global.mainFrame) == JFileChooser.APPROVE_OPTION) TextFileSaver.saveText(this.logPane.getText(), this.fileChooser.getSelectedFile());
		// Clears only what this pane shows, not the logger's own output.
		if (e.getActionCommand().equals("CLEAR_LOG")) this.logPane.setText("");
	}

	public final void scrollToBottom() {
		// Uses the scrollbar maximum as view y to jump to the end of the log.
		this.scrollPane.getViewport().setViewPosition(new Point(0, this.scrollPane.getVerticalScrollBar().getMaximum()));
	}
}
