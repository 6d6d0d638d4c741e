package milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActivityTimerAction.java
 *
 * Timer callback of WiFlyConnection: after network traffic it refreshes the UI (received text,
 * state, timeouts) and lets the next traffic start the timer again.
 */
final class ActivityTimerAction implements ActionListener {

	private WiFlyConnection connection;

	ActivityTimerAction(WiFlyConnection connection) {
		this.connection = connection;
	}

	public final void actionPerformed(ActionEvent e) {
		connection.activity = 0;
		connection.activityTimer.stop();
		new RefreshAction(connection).run();
	}
}
