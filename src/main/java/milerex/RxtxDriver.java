/*
 * Drives one serial connection through the RXTX gnu.io library. open finds the named serial port,
 * opens it and wraps its streams in buffers. It then sets 8N1 framing and registers this object
 * for port events. Writes only fill the buffered output until flush sends it, while incoming bytes
 * arrive through serialEvent and go one at a time to every registered ConnectionListener. The
 * inherited connected flag gates writes, reads and close, and close clears it before shutting the
 * port so a running read loop stops.
 */
package milerex;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class contains all methods to handle the connection over serial (comm)
 * port to the RP6.
 */
public final class RxtxDriver extends SerialDriver implements SerialPortEventListener {

	/**
	 * Identifier of the port last looked at while opening.
	 */
	private CommPortIdentifier portIdentifier;

	/**
	 * Represents the serial port currently used for communication.
	 */
	private SerialPort serialPort;

	/**
	 * Holds all Ports fetched from the system by the SerialPort package.
	 */
	private Enumeration<?> portIdentifiers;

	/**
	 * The scan does not stop at the match, so portIdentifier ends as the last identifier listed.
	 * Inside the match, events and parameters are set before connected becomes true, and the
	 * listener is added and onPortOpened sent only after that. An exception before that point
	 * therefore leaves connected false, and the catch below releases the port.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final void open(String port, int speed) {
		Global.logger.showInfo("Trying to open port: " + port);
		this.portName = port;
		this.portIdentifiers = CommPortIdentifier.getPortIdentifiers();

		try {
			// try to assemble and store important comport objects
			while (this.portIdentifiers.hasMoreElements()) {
				this.portIdentifier = (CommPortIdentifier) this.portIdentifiers.nextElement();
				Global.logger.logPlain("Portlist: " + this.portIdentifier.getName() + ", owned by: " + this.portIdentifier.getCurrentOwner() + ", type: " + this.portIdentifier.getPortType());

				if (this.portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					if (this.portIdentifier.getName().equals(port)) {
						// Waits up to 2000 ms for another owner to release the port before it
						// throws.
						this.serialPort = (SerialPort) this.portIdentifier.open("RP6Loader", 2000);
						this.outputStream = this.serialPort.getOutputStream();
						this.bufferedOutput = new BufferedOutputStream(this.outputStream);
						this.inputStream = this.serialPort.getInputStream();
						this.bufferedInput = new BufferedInputStream(this.inputStream);

						this.serialPort.notifyOnDataAvailable(true);
						this.serialPort.notifyOnFramingError(true);
						this.serialPort.notifyOnOverrunError(true);
						this.serialPort.notifyOnParityError(true);

						// Start configuring the comport
						this.serialPort.setSerialPortParams(speed, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
						this.serialPort.setOutputBufferSize(128);
						this.serialPort.setInputBufferSize(128);
						// A read blocks at most 1000 ms waiting for data.
						this.serialPort.enableReceiveTimeout(1000);

						Global.logger.showMessage(this.portIdentifier.getName() + " open @" + speed + "-8n1", Color.green);
						this.connected = true;
						this.serialPort.addEventListener(this);

						for (ConnectionListener sink : (Vector<ConnectionListener>) this.listeners) {
							sink.onPortOpened();
						}

						// Releases the reset line right after opening; with Global.invertReset set
						// this drives RTS high.
						this.setReset(false);
					}
				}

			}

			// Null here means no port of the requested name was opened.
			if (this.serialPort == null) {
				Global.logger.showMessage("Comport Open failed!", Color.RED);
				Global.showErrorDialog(Global.messages.getString("error.couldNotOpenPort"), Global.messages.getString("error.msgTitle"), 8);
			}
		} catch (Exception e) {
			// A port opened before the failure is closed again, so it is not left held.
			if (this.serialPort != null && !this.connected) {
				this.serialPort.close();
				this.serialPort = null;
			}
			Global.showErrorDialog(Global.messages.getString("error.couldNotOpenPort2"), Global.messages.getString("error.msgTitle"), 9);

			Global.logger.logException(e, "Comport Open failed!");

		}
	}

	/**
	 * RTS carries the reset signal, and Global.invertReset flips its level: state true with
	 * invertReset set gives RTS false. Nothing happens while no port is connected.
	 */
	@Override
	public final void setReset(boolean state) {
		if (this.isOpen()) {
			this.serialPort.setRTS(Global.invertReset ? !state : state);
		}
	}

	/**
	 * Ready needs both an open connection and DTR set on the port.
	 */
	@Override
	public final boolean isReady() {
		return (this.isOpen() && this.serialPort.isDTR());
	}

	/**
	 * Returns silently when the port is closed or line is null. Any write failure closes the whole
	 * connection, and close also tells listeners the port closed.
	 */
	@Override
	public final synchronized void write(String line) {
		if (!this.isOpen()) {
			return;
		}

		try {

			if (this.bufferedOutput == null || line == null) return;
			// Bytes use the platform default charset and stay buffered until flush() flushes them.
			this.bufferedOutput.write(line.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			this.close();
		}
	}

	/**
	 * Only the low 8 bits of data are sent, as OutputStream.write defines, so 0x1FF goes out as
	 * 0xFF.
	 */
	@Override
	public final synchronized void writeByte(int data) {
		if (!this.isOpen()) {
			return;
		}

		try {
			if (this.bufferedOutput == null) return;
			this.bufferedOutput.write(data);
		} catch (Exception e) {
			e.printStackTrace();
			this.close();
		}
	}

	/**
	 * Unlike the write methods this does not check isOpen. Failures are only printed and leave the
	 * connection as it is.
	 */
	@Override
	public final synchronized void flush() {
		try {
			if (this.bufferedOutput == null) return;
			this.bufferedOutput.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changes only the speed and keeps 8N1 framing. When the port already runs at rate it logs and
	 * returns, and errors are logged rather than thrown, so the old rate stays. When not
	 * connected, nothing changes.
	 */
	@Override
	public final synchronized void setBaudRate(int rate) {
		if (this.isOpen()) {
			try {
				Global.logger.saveLog();
				// get actual comport baudrate
				int actual_baudrate = this.serialPort.getBaudRate();
				if (actual_baudrate == rate) {
					Global.logger.showInfo("Baudrate is set to: " + actual_baudrate);
					return;
				}

				Global.logger.saveLog();

				this.serialPort.setSerialPortParams(rate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				Global.logger.showMessage("Change baudrate of " + this.serialPort.getName() + " from " + actual_baudrate + " to " + rate + " OK!", Color.green);
			} catch (Exception e) {
				Global.logger.logException(e, "Comport change Baudrate failed!");
			}
		}

		Global.logger.saveLog();
	}

	/**
	 * Acts only on a connected port. connected is cleared first so the read loop in serialEvent
	 * and the write methods stop using the streams. A failure in any step is logged and skips the
	 * steps after it.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final synchronized void close() {
		Global.logger.showMessage("Comport: Try to close...", Color.yellow);

		Global.logger.saveLog();
		if (this.serialPort != null) {
			try {
				if (this.connected) {
					Global.logger.saveLog();
					this.connected = false;
					Global.logger.showMessage("Attempting to close port: " + this.portName, Color.yellow);
					Global.logger.saveLog();

					this.bufferedOutput.close();
					this.serialPort.close();
					// Listeners hear onPortClosed once the port is closed.
					for (ConnectionListener o : (Vector<ConnectionListener>) this.listeners) {
						o.onPortClosed();
					}
					Global.logger.saveLog();
					this.serialPort.removeEventListener();
					this.serialPort = null;
					Global.logger.showMessage("Comport: Closed!", Color.green);

				}
			} catch (Exception e) {
				Global.logger.logException(e, "Comport: Closing failed!");
				Global.logger.saveLog();
			}
			Global.logger.saveLog();
		}
	}

	/**
	 * Called by RXTX for the events enabled in open. Only DATA_AVAILABLE is handled, and status
	 * and error events are just printed.
	 */
	@SuppressWarnings("unchecked")
	public final void serialEvent(SerialPortEvent serialPortEvent) {

		int value;
		switch (serialPortEvent.getEventType()) {
			case SerialPortEvent.DATA_AVAILABLE:
				try {
					if (!this.connected) return;

					value = 0;
					// Reads until read returns -1 or the port this event came from is closed.
					// Every byte goes to every sink as a char in 0–255.
					while (value != -1 && this.connected && serialPortEvent.getSource() == this.serialPort) {
						value = this.bufferedInput.read();
						if (value == -1) continue;

						// Iterates a copy of the listener list, so a listener may add or remove
						// listeners while a character is being dispatched.
						for (ConnectionListener sink : new Vector<ConnectionListener>(this.listeners)) {
							sink.onCharReceived((char) value);
						}
					}
				} catch (IOException e) {
					if (!this.connected || serialPortEvent.getSource() != this.serialPort) return; // closed while a read waited: no read error
					Global.logger.appendException(e, "### Comport read error! Disconnected from target!");
					Global.showErrorDialog(Global.messages.getString("boot.error.comPortRead"), Global.messages.getString("error.msgTitle"), 10);
					Global.logger.appendException(e, "### Comport read error! Disconnected from target!");
					Global.logger.saveLog();
					// A read failure on the live port is fatal: it is logged and shown, and then
					// the whole application exits.
					System.exit(0);
				} catch (Exception e) {
					Global.logger.logException(e, "### Comport read error!");
					Global.logger.saveLog();
				}
				break;

			case SerialPortEvent.CD:
			case SerialPortEvent.CTS:
			case SerialPortEvent.DSR:
			case SerialPortEvent.RI:
			case SerialPortEvent.OE:
			case SerialPortEvent.PE:
			case SerialPortEvent.FE:
			case SerialPortEvent.BI:
				System.out.println("MODEM LINE EVENT");
				break;

			case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
				System.out.println("RS232_BUFF_EMPTY");
				break;

			default:
				System.out.println("RS232_ERROR: " + serialPortEvent.getEventType());
				break;
		}
	}

	/**
	 * Enumerates and returns the names of all serial ports available on the system.
	 * @return Vector of all serial port names
	 */
	@Override
	public final Vector listPorts() {
		// Keeps only PORT_SERIAL identifiers. The scan also replaces the portIdentifiers field
		// that open uses.
		Vector<String> ports = new Vector<String>();
		CommPortIdentifier portIdentifier;
		for (this.portIdentifiers = CommPortIdentifier.getPortIdentifiers(); this.portIdentifiers != null && this.portIdentifiers.hasMoreElements();) {
			portIdentifier = (CommPortIdentifier) this.portIdentifiers.nextElement();
			if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) ports.add(portIdentifier.getName());
		}
		return ports;
	}
}
