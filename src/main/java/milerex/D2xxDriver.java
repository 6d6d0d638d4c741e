package milerex;

/**
 * D2xxDriver.java
 *
 * Serial driver on the FTDI D2XX library (JD2XX). The library is loaded when the driver is
 * created; where it is absent this throws UnsatisfiedLinkError, and Global falls back to RXTX.
 */
public final class D2xxDriver extends SerialDriver {

	public D2xxDriver() {
		System.loadLibrary("JD2XX");
	}
}
