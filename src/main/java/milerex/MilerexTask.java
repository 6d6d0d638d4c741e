package milerex;

/**
 * MilerexTask.java
 *
 * Runs the operation MilerexPanel has selected on a thread of its own.
 */
final class MilerexTask implements Runnable {

	private MilerexPanel panel;

	MilerexTask(MilerexPanel panel) {
		this.panel = panel;
	}

	public final void run() {
		panel.runPendingOperation();
	}
}
