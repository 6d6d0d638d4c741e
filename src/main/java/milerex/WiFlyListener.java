package milerex;

/**
 * WiFlyListener.java
 *
 * Interface for the listeners of the network link (WiFlyConnection).
 */

public interface WiFlyListener {

	/** Text received from the network link. */
	public void onData(String data);

	/** A status or timeout text of the link, e.g. "WAIT RESPONSE TIMEOUT!". */
	public void onStatus(String status);

	public void onConnected();

	public void onDisconnected();

}// end WiFlyListener
