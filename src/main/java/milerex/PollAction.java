package milerex;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * PollAction.java
 *
 * Timer callback of MileRex: a page the target has not acknowledged within 3 s is sent again on
 * the target's next prompt (state 20). Once the loader is no longer busy the timer is stopped.
 */
final class PollAction implements ActionListener {

	private MileRex loader;

	PollAction(MileRex loader) {
		this.loader = loader;
	}

	public final void actionPerformed(ActionEvent e) {
		if (!loader.busy) {
			loader.ackTimer.stop();
		} else if (loader.state == 2) {
			Global.logger.print("Page not acknowledged!", Color.YELLOW);
			loader.state = 20;
		}
	}
}
