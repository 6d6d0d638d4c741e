/*
 * Base class for serial connections, holding the state a concrete driver shares with callers: the
 * port name, the connected flag that isOpen reports, the raw and buffered streams, and the
 * ConnectionListener list. Its operation methods are empty, isReady returns false and listPorts
 * returns null, so a subclass overrides them. The final aliases such as writeString and setDtr
 * forward to those overrides.
 */
package milerex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class SerialDriver
	{
	protected String portName;

	protected boolean connected = false;

	public InputStream inputStream;
	public BufferedInputStream bufferedInput;
	public OutputStream outputStream;
	public BufferedOutputStream bufferedOutput;

	/**
	 * Speeds in baud, in ascending order from 300 to 500000.
	 */
	public final int[] baudRates =
		{ 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 76800, 115200, 153600, 230400, 250000, 500000 };

	protected Vector listeners = new Vector();

	public final void addListener(ConnectionListener listener)
		{
		// Null and an already registered listener are ignored, so each listener is held at most
		// once.
		if ((listener != null) && (!listeners.contains(listener))) listeners.add(listener);
		}

	public final void removeListener(ConnectionListener listener)
		{
		if ((listener != null) && (listeners.contains(listener))) listeners.remove(listener);
		}

	public final void addConnectionListener(ConnectionListener listener) { addListener(listener); }

	public final void removeConnectionListener(ConnectionListener listener) { removeListener(listener); }

	public void flush()
		{}

	public void close()
		{}

	public synchronized void writeByte(int value)
		{}

	public void open(String port, int speed)
		{}

	public void setBaudRate(int value)
		{}

	public synchronized void write(String line)
		{}

	public void setReset(boolean state)
		{}

	public final void writeString(String line) { write(line); }

	/** The USB reset pulse of the network tabs drives the same reset line as setReset. */
	public final void setResetLine(boolean state) { setReset(state); }

	/**
	 * Forwards to setReset, so the line it drives is the one the subclass chose for reset.
	 */
	public final void setDtr(boolean state) { setReset(state); }

	// SETTERS AND GETTERS
	public Vector listPorts()
		{
		return null;
		}

	public final boolean isOpen()
		{
		return connected;
		}

	public boolean isReady()
		{
		return false;
		}

	public final String getPortName()
		{
		return portName;
		}

	} // END OF CLASS
