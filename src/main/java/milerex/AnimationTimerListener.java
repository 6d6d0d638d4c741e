package milerex;

import de.melrotec.rp6loader.Init;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * AnimationTimerListener.java
 *
 * Hides and disposes the splash screen once the main window is shown, and stops its timer.
 */
public final class AnimationTimerListener implements ActionListener {

	public final void actionPerformed(ActionEvent e) {
		Init.getSplashWindow().setVisible(false);
		Init.getSplashWindow().dispose();
		Init.getAnimationTimer().stop();
	}
}
