package milerex;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * ConfigBinder.java
 *
 * The error output window: logged exceptions and everything written to System.err appear here
 * in colour. It shows itself when new text has arrived.
 */
public final class ConfigBinder extends JFrame implements ActionListener {

	public StyledDocument document;

	/** The style DialogLogStream sets to red before it inserts a character. */
	public SimpleAttributeSet style = new SimpleAttributeSet();

	/** Set by every write; the timer shows the window and clears it. */
	public volatile boolean hasNewText = false;

	private SimpleAttributeSet printStyle = new SimpleAttributeSet();

	public ConfigBinder(Logger logger, JTextPane pane) {
		super("Exceptions");
		this.document = pane.getStyledDocument();
		pane.setEditable(false);
		this.getContentPane().add(new JScrollPane(pane));
		this.setSize(640, 400);
		this.setLocationRelativeTo(null);
		this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		new Timer(500, this).start();
	}

	public final synchronized void print(String text, Color color) {
		StyleConstants.setForeground(this.printStyle, color);
		try {
			this.document.insertString(this.document.getLength(), text, this.printStyle);
		} catch (Exception e) {
			// Reported on System.out: System.err would write into this window again.
			System.out.println("Exception in ExceptionDialog...");
		}
		this.hasNewText = true;
	}

	public final void actionPerformed(ActionEvent e) {
		if (this.hasNewText) {
			this.hasNewText = false;
			this.setVisible(true);
		}
	}
}
