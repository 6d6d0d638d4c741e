package rp6.console;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Base for serial connections; the methods with empty bodies are no-op defaults that subclasses
 * override.
 */
public abstract class SerialConnection
	{
	protected String portName;

	protected boolean connected = false;

	public InputStream inputStream;
	public BufferedInputStream bufferedInput;
	public OutputStream outputStream;
	public BufferedOutputStream bufferedOutput;

	/**
	 * Supported baud rates in ascending order.
	 */
	public final int[] baudRates =
		{ 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 76800, 115200, 153600, 230400, 250000, 500000 };

	protected Vector listeners = new Vector();

	public final void addListener(CharSink listener)
		{
		// Null and already registered listeners are ignored, so each sink appears at most once.
		if ((listener != null) && (!listeners.contains(listener))) listeners.add(listener);
		}

	public final void removeListener(CharSink listener)
		{
		// Removing a null listener or one never added does nothing.
		if ((listener != null) && (listeners.contains(listener))) listeners.remove(listener);
		}

	public void open()
		{}

	public void disconnect()
		{}

	public synchronized void writeByte(int value)
		{}

	public void onMessage(String message, int value)
		{}

	public void onByte(int value)
		{}

	public synchronized void onLine(String line)
		{}

	public void onStateChanged(boolean state)
		{}

	// SETTERS AND GETTERS
	public Vector getListeners()
		{
		return null;
		}

	public final boolean isConnected()
		{
		return connected;
		}

	public boolean isOpen()
		{
		return false;
		}

	public final String getPortName()
		{
		return portName;
		}

	} // END OF CLASS
