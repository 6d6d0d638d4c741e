package milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ScrollTimerListener.java
 *
 * ActionListener for the terminal's <code>scrollTimer</code>: once the output has settled after a
 * trim, it stops the timer and lays the terminal out again (which scrolls to the end).
 */
final class ScrollTimerListener implements ActionListener {
	private Terminal owner;

	ScrollTimerListener(Terminal terminal) {
		owner = terminal;
	}

	public final void actionPerformed(ActionEvent e) {
		owner.scrollTimer.stop();
		owner.updateLayout();
	}

}
