package milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * PollTimerListener.java
 *
 * Timer callback of the loader tabs. For HexUploadPanel it scrolls the hex file list to the entry
 * just added (one-shot); for MilerexPanel it keeps the "active" LED in step with the running
 * operation (mode 255 = idle).
 */
final class PollTimerListener implements ActionListener {

	private HexUploadPanel uploadPanel;
	private MilerexPanel netPanel;

	PollTimerListener(HexUploadPanel panel) {
		uploadPanel = panel;
	}

	PollTimerListener(MilerexPanel panel) {
		netPanel = panel;
	}

	public final void actionPerformed(ActionEvent e) {
		if (uploadPanel != null) {
			uploadPanel.hexList.ensureIndexIsVisible(uploadPanel.hexList.getModel().getSize() - 1);
			uploadPanel.hexAddedTimer.stop();
		} else if (netPanel.activeStatus.isSelected() != (netPanel.mode != 255)) {
			netPanel.setActiveStatus(netPanel.mode != 255);
		}
	}
}
