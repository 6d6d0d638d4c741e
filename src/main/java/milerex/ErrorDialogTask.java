package milerex;

import javax.swing.JOptionPane;

/**
 * ErrorDialogTask.java
 *
 * Shows the error dialog that Global.showErrorDialog prepared; run on the event thread.
 */
final class ErrorDialogTask implements Runnable {

	// Copied here because a second dialog may overwrite Global's fields before run() executes.
	private final String message = Global.dialogMessage;
	private final String title = Global.dialogTitle;
	private final int errorCode = Global.dialogErrorCode;

	public void run() {
		Object[] options = {Global.messages.getString("dialog.ok")};
		JOptionPane.showOptionDialog(Global.dialogParent, "ERRORCODE " + errorCode + ": " + message, title + " (" + errorCode + ")", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
	}
}
