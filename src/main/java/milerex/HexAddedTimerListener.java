package milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * HexAddedTimerListener.java
 *
 * One-shot timer callback of MilerexPanel: scrolls the hex file list to the entry just added.
 */
final class HexAddedTimerListener implements ActionListener {

	private MilerexPanel panel;

	HexAddedTimerListener(MilerexPanel panel) {
		this.panel = panel;
	}

	public final void actionPerformed(ActionEvent e) {
		panel.hexList.ensureIndexIsVisible(panel.hexList.getModel().getSize() - 1);
		panel.hexAddedTimer.stop();
	}
}
