/*
 * Stand-in for the Java Communications API (javax.comm), which is served nowhere: only the
 * members the program calls, each handing on to gnu.io (nrjavaserial).
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {

	void serialEvent(SerialPortEvent event);
}
