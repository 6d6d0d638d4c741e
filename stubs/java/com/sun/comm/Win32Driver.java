/*
 * Stand-in for the Windows driver of the Java Communications API (com.sun.comm), which is served
 * nowhere: initialize() hands on to gnu.io (nrjavaserial), which loads its native library and
 * scans the serial ports.
 */
package com.sun.comm;

import javax.comm.CommDriver;

public class Win32Driver implements CommDriver {

	public void initialize() {
		gnu.io.CommPortIdentifier.getPortIdentifiers();
	}
}
