/*
 * Stand-in for the Java Communications API (javax.comm), which is served nowhere: only the
 * members the program calls, each handing on to gnu.io (nrjavaserial).
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPort {

	public static final int DATABITS_8 = gnu.io.SerialPort.DATABITS_8;
	public static final int STOPBITS_1 = gnu.io.SerialPort.STOPBITS_1;
	public static final int PARITY_NONE = gnu.io.SerialPort.PARITY_NONE;

	private final gnu.io.SerialPort port;
	/** The thread that hands on the port's events. */
	private volatile Thread eventThread;

	SerialPort(gnu.io.SerialPort port) {
		this.port = port;
	}

	/**
	 * Reads return the bytes already received and -1 when there are none, so a reader that
	 * empties the port after each DATA_AVAILABLE event returns instead of waiting for more.
	 */
	public InputStream getInputStream() throws IOException {
		final InputStream in = port.getInputStream();
		return new InputStream() {
			public int read() throws IOException {
				return in.available() > 0 ? in.read() : -1;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				int n = Math.min(len, in.available());
				return n > 0 ? in.read(b, off, n) : -1;
			}

			public int available() throws IOException {
				return in.available();
			}

			public void close() throws IOException {
				in.close();
			}
		};
	}

	public OutputStream getOutputStream() throws IOException {
		return port.getOutputStream();
	}

	public void addEventListener(final SerialPortEventListener listener) throws TooManyListenersException {
		port.addEventListener(new gnu.io.SerialPortEventListener() {
			public void serialEvent(gnu.io.SerialPortEvent e) {
				eventThread = Thread.currentThread();
				listener.serialEvent(new SerialPortEvent(SerialPort.this, e.getEventType()));
			}
		});
	}

	public void removeEventListener() {
		port.removeEventListener();
	}

	public void notifyOnDataAvailable(boolean enable) {
		port.notifyOnDataAvailable(enable);
	}

	public void notifyOnFramingError(boolean enable) {
		port.notifyOnFramingError(enable);
	}

	public void notifyOnOverrunError(boolean enable) {
		port.notifyOnOverrunError(enable);
	}

	public void notifyOnParityError(boolean enable) {
		port.notifyOnParityError(enable);
	}

	public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) throws gnu.io.UnsupportedCommOperationException {
		port.setSerialPortParams(baudrate, dataBits, stopBits, parity);
	}

	public void setOutputBufferSize(int size) {
		port.setOutputBufferSize(size);
	}

	public void setInputBufferSize(int size) {
		port.setInputBufferSize(size);
	}

	public void setRTS(boolean rts) {
		port.setRTS(rts);
	}

	public boolean isDTR() {
		return port.isDTR();
	}

	public int getBaudRate() {
		return port.getBaudRate();
	}

	public String getName() {
		return port.getName();
	}

	/**
	 * javax.comm lets a listener close the port from its event; gnu.io's close would wait 3 s for
	 * that very thread to end, so its wait is cut short by an interrupt.
	 */
	public void close() {
		if (Thread.currentThread() == eventThread) {
			Thread.currentThread().interrupt();
			port.removeEventListener();
			Thread.interrupted();
		}
		port.close();
	}
}
