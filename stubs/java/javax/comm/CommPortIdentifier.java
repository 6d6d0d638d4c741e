/*
 * Stand-in for the Java Communications API (javax.comm), which is served nowhere: only the
 * members the program calls, each handing on to gnu.io (nrjavaserial).
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {

	public static final int PORT_SERIAL = gnu.io.CommPortIdentifier.PORT_SERIAL;

	private final gnu.io.CommPortIdentifier id;

	private CommPortIdentifier(gnu.io.CommPortIdentifier id) {
		this.id = id;
	}

	public static Enumeration getPortIdentifiers() {
		Vector<CommPortIdentifier> ids = new Vector<CommPortIdentifier>();
		for (Enumeration<?> e = gnu.io.CommPortIdentifier.getPortIdentifiers(); e.hasMoreElements();) {
			ids.add(new CommPortIdentifier((gnu.io.CommPortIdentifier) e.nextElement()));
		}
		return ids.elements();
	}

	public String getName() {
		return id.getName();
	}

	public int getPortType() {
		return id.getPortType();
	}

	public SerialPort open(String appName, int timeout) throws gnu.io.PortInUseException {
		return new SerialPort(id.open(appName, timeout));
	}
}
