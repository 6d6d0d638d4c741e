package milerex;

import de.melrotec.rp6loader.Init;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 
 * Shows the main window and hands over from the splash screen.
 * 
 */
public final class ProgressTimerListener implements ActionListener {

	/**
	 * The splash stays on top while the animation timer runs until it hides the splash. Toggling
	 * alwaysOnTop raises the main frame once without pinning it.
	 */
	public final void actionPerformed(ActionEvent e) {
		Init.getSplashWindow().setAlwaysOnTop(true);
		Init.getAnimationTimer().start();
		Global.dialogParent.setVisible(true);
		Global.dialogParent.setAlwaysOnTop(true);
		Global.dialogParent.setAlwaysOnTop(false);
		Init.getProgressTimer().stop();
	}
}
