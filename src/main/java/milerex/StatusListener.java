package milerex;

/**
 * StatusListener.java
 *
 * Interface for the listeners of a loader job (WlanConfigurator, MileRex and their tasks).
 */

public interface StatusListener {

	/** A status text for the user, e.g. "Timeout!\nTarget did not respond!". */
	public void statusChanged(String status);

	/** A job ended with this message, e.g. "FINISHED!" or "BOOTLOAD TIMEOUT ERROR!". */
	public void taskFinished(String message);

	/** An upload has finished successfully. */
	public void taskSucceeded();

}// end StatusListener
