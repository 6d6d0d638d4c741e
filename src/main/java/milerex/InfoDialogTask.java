package milerex;

import javax.swing.JOptionPane;

/**
 * InfoDialogTask.java
 *
 * Shows the info dialog that Global.showInfoDialog prepared; run on the event thread.
 */
final class InfoDialogTask implements Runnable {

	// Copied here because a second dialog may overwrite Global's fields before run() executes.
	private final String message = Global.dialogMessage;
	private final String title = Global.dialogTitle;

	public void run() {
		Object[] options = {Global.messages.getString("dialog.ok")};
		JOptionPane.showOptionDialog(Global.dialogParent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
	}
}
