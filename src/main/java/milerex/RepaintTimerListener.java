package milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 
 * This class is the ActionListener for <code>repaintTimer</code>. It repaints
 * the scroll pane of the waveform display and stops the timer.
 * 
 */
final class RepaintTimerListener implements ActionListener {
	private WaveformFrame owner = null;

	RepaintTimerListener(WaveformFrame frame) {
		owner = frame;
	}

	/**
	 * Stopping after one firing makes the timer one-shot, so repaintContent can start it again for
	 * the next batch.
	 */
	public final void actionPerformed(ActionEvent e) {
		owner.scrollPane.repaint();
		owner.repaintTimer.stop();
	}

}
