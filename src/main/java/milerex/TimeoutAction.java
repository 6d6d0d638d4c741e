package milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

/**
 * TimeoutAction.java
 *
 * Timer callback of MileRex: aborts a network bootload whose target has stopped answering.
 */
final class TimeoutAction implements ActionListener {

	private MileRex loader;

	TimeoutAction(MileRex loader) {
		this.loader = loader;
	}

	public final void actionPerformed(ActionEvent e) {
		if (loader.busy) {
			loader.abort();
			// While errorCount is set, the panel retries and shows its own dialog on the final failure.
			if (loader.errorCount == 0)
				Global.showErrorDialog(Global.messages.getString("boot.error.timeout_net"), Global.messages.getString("error.msgTitle"), 1);
			for (Iterator it = loader.listeners.iterator(); it.hasNext();)
				((StatusListener)it.next()).statusChanged("Timeout!\nTarget did not respond!");
			for (Iterator it = loader.listeners.iterator(); it.hasNext();)
				((StatusListener)it.next()).taskFinished("WLAN BOOTLOAD TIMEOUT ERROR!");
		}
		loader.timeoutTimer.stop();
	}
}
