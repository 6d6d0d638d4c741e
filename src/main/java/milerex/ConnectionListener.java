package milerex;

/**
 * ConnectionListener.java
 * 
 * Interface for listeners of a serial port: received characters, port opened, port closed.
 * 
 */

public interface ConnectionListener {

	/**
	 * Input arrives one character per call; opening and closing the port are separate events.
	 */
	public void onCharReceived( char c );
		
	public void onPortOpened();
	
	public void onPortClosed();
	
}// end ConnectionListener
