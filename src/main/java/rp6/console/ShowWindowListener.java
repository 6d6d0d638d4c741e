package rp6.console;

import de.melrotec.rp6loader.Init;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 
 * Shows the main window and hands over from the splash screen.
 * 
 */
public final class ShowWindowListener implements ActionListener {

	/**
	 * The splash stays on top while the hide timer runs. Toggling alwaysOnTop raises the main
	 * frame once without pinning it.
	 */
	public final void actionPerformed(ActionEvent e) {
		Init.getSplashWindow().setAlwaysOnTop(true);
		Init.getHideTimer().start();
		Global.mainFrame.setVisible(true);
		Global.mainFrame.setAlwaysOnTop(true);
		Global.mainFrame.setAlwaysOnTop(false);
		Init.getAnimationTimer().stop();
	}
}
