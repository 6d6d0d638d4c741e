/*
 * Keeps a TCP link to a WiFly module on one background thread that loops every 10 ms, acting on
 * the static state field (1 disconnected, 2 disconnect requested, 3 connect requested, 4
 * connected). Callers queue outgoing text into the shared txBuffer through write or writeChar. The
 * loop drains that buffer under its lock, reads what is available, and passes each received chunk
 * to listeners through onData and status text through onStatus. For command replies, writeCommand
 * and awaitResponse set expected and waiting and then spin on the calling thread until the loop
 * finds a chunk containing expected and clears waiting. readDeviceInfo and resetModule build on
 * these to enter command mode with "$$$", issue commands, cut values out of replies and exit
 * again, so they must run on a thread other than the network thread.
 */
package milerex;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/*
	 Network class supporting the WiFly module
*/

public final class WiFlyConnection implements Runnable {

	/**
	 * Static, so every instance shares one target; setAddress replaces both values, and they are
	 * read on the next pass through case 3 of run.
	 */
	private static String host = "192.168.10.171";
	private static int port = 2000;
	/**
	 * Milliseconds passed to Socket.connect; this is separate from the read timeouts set with
	 * setSoTimeout.
	 */
	private static int connectTimeout = 2500;

	/**
	 * Written by disconnect, reconnect, closeConnection and setStateAndWake, and polled by run and
	 * isConnected, all without locking.
	 */
	public static int state = 1; // 1: disconnected; 2: disconnect requested; 3: connect requested; 4: connected

	/**
	 * Shared by all instances; closeConnection closes and nulls each of the three, and case 3 of
	 * run recreates them.
	 */
	private static Socket socket = null;
	static InputStream input = null;
	private static OutputStream output = null;

	/**
	 * Static and shared by all instances. write and writeChar lock on it, and the network thread
	 * drains it under the same lock, so text appended during a drain is not cleared by setLength(0)
	 * before it is sent.
	 */
	private static StringBuffer txBuffer = new StringBuffer(""); //Send buffer

	/**
	 * Created with this instance as its Runnable; startThread starts it only while it is not
	 * alive, because a Thread may be started only once.
	 */
	private Thread thread;
	/**
	 * While true, run sleeps and skips the state switch entirely; closeConnection and case 1 set
	 * it, while startThread, setStateAndWake, write and writeChar clear it.
	 */
	private boolean interrupted = false;

	// WiFly State
	private String rssi = "";
	/**
	 * These hold the reply text cut from the first occurrence of the pattern; they keep their
	 * previous value when a wait fails.
	 */
	private String mac = "";
	private String version = "";
	/**
	 * Reset to 0 at the start of each wait and set to 1 when a wait gives up, so it describes only
	 * the most recent wait.
	 */
	private int disrupted = 0;

	// State
	public int quiet = 0;  		// 0:show error dialog on connection issues, otherwise will not trigger error message!
	
	/**
	 * run always iterates over a copy, so a listener may add or remove listeners from inside a
	 * callback.
	 */
	protected Vector listeners = new Vector();

	int lastState = 1;
	/**
	 * Reused for each read: cleared, then filled with the bytes of one available() chunk.
	 */
	StringBuffer rxBuffer = new StringBuffer();
	/**
	 * Only appended to here, once per received chunk.
	 */
	StringBuffer history = new StringBuffer();
	/**
	 * Volatile because the calling thread sets it and the network thread clears it on a match.
	 */
	private volatile int waiting = 0; // 1: waiting in writeCommand; 2: waiting in awaitResponse
	/**
	 * Counts reads and writes since the last close; the activity timer is restarted only while
	 * this is below 11.
	 */
	int activity = 0;
	int failure = 0;	// 0:other failure; 1:wait for command issue; 2:wait for response issue

	Timer activityTimer = new Timer(50, new ActivityTimerAction(this));

	/**
	 * Works both ways: a caller stores the pattern to wait for, and on a match run replaces it
	 * with the whole chunk, which awaitResponse then returns.
	 */
	private volatile String expected = "CMD"; //Sequence to wait for
	private long bytesIn = 0;
	private long bytesOut = 0;

	/**
	 * Null and already-registered listeners are ignored, so a listener is notified once per event.
	 */
	public final void addListener(WiFlyListener listener) {
		if (listener != null) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public final void addConnectionListener(WiFlyListener listener) { addListener(listener); }

	public final void removeConnectionListener(WiFlyListener listener) { removeListener(listener); }

	public final void removeListener(WiFlyListener listener) {
		if (listener != null) {
			if (listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * The thread is only created here; it is started on the first startThread call from reconnect,
	 * setStateAndWake, write or writeChar.
	 */
	public WiFlyConnection() {
		// Create Thread 
		thread = new Thread(this);
	}

	/**
	 * closeConnection leaves state at 1 with the loop idle; after the pause, state 3 and
	 * startThread wake the loop so its next pass opens a new socket.
	 */
	public final void reconnect() {
		Global.logger.clearStatus();
		closeConnection();
		try {
			// Thread.sleep is static, so the caller sleeps here, not the network thread; the same
			// holds for every thread.sleep and thread.yield call in this class.
			thread.sleep(250L);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if (state != 4) {
			state = 3;
			startThread();
		}
	}

	/**
	 * This only records the request; the socket is closed on the network thread in case 2 of run,
	 * on a pass where the loop is not idle.
	 */
	public static void disconnect() {
		Global.logger.clearStatus();
		state = 2;
	}

	/**
	 * A value of 0 leaves state unchanged; clearing interrupted makes the next pass of run act on
	 * the new state, and the refresh runs on the Swing event thread.
	 */
	private void setStateAndWake(int setState) {
		if (setState != 0) {
			state = setState;
		}
		if (!thread.isAlive()) {
			Global.logger.debug("Network thread was not alive, start!\n");
			startThread();
		}
		if (interrupted) {
			Global.logger.debug("Network thread interrupted, continue!\n");
			interrupted = false;
		}

		SwingUtilities.invokeLater(new RefreshAction(this));
	}

	@Override
	public final void run() {

		// The loop never returns; the 10 ms sleep sets how often the state and the socket are
		// polled.
		while (true) {

			try {
				thread.sleep(10);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			if (!interrupted) {
				switch (state) {

				case 1:

					// Setting interrupted makes this case run once: after one refresh, log line
					// and "DISCONNECTED!" notice, the loop idles until something wakes it.
					SwingUtilities.invokeLater(new RefreshAction(this));

					Global.logger.info("#### DISCONNECTED");
					interrupted = true;

					for (WiFlyListener listener : new Vector<WiFlyListener>(listeners)) {
						listener.onStatus("DISCONNECTED!");
					}
					break;

				case 2:
					// closeConnection sets interrupted and state 1, and setStateAndWake(1) then
					// clears interrupted, so the next pass runs case 1 and notifies listeners.
					Global.logger.info("#### DISCONNECT...");
					closeConnection();
					setStateAndWake(1);
					break;

				case 3:
					try {
						Global.logger.info("#### BEGIN CONNECT TO: " + host + ":" + port);

						socket = new Socket();
						// This read timeout of 3000 ms applies only during setup; once the streams
						// exist it is lowered to 1500 ms.
						socket.setSoTimeout(3000);
						socket.connect(new InetSocketAddress(host, port), connectTimeout);

						input = socket.getInputStream();
						output = socket.getOutputStream();

						// State becomes 4 before the shorter timeout is set; if that call throws,
						// the catch blocks below close the socket again and set state 1.
						setStateAndWake(4);
						activity = 0;
						Global.logger.print("#### CONNECTED TO HOST: " + host + ":" + port, Color.cyan);
						Global.logger.newLine();
						
						socket.setSoTimeout(1500);
					}
					catch (SocketTimeoutException socketTimeoutException) {	//  Connection Timeout

						// quiet decides between a modal dialog and log output only; cleanup and
						// notification happen in every case.
						if (quiet == 0)
							Global.showErrorDialog("Network Connection attempt timed out!", "Network Connection Timeout ERROR", 101);
						
						Global.logger.warn(socketTimeoutException, "#### NETWORK Connection Timed out (101)! ###");
						Global.logger.newLine();
						closeConnection();
						setStateAndWake(1);

						// Listeners receive this specific reason first, and the "DISCONNECTED!"
						// notice from case 1 on a later pass.
						for (WiFlyListener listener : new Vector<WiFlyListener>(listeners))
							listener.onStatus("CONNECT TIME OUT!");
					}
					catch (ConnectException connectException) {		// Connection not possible or refused

						if (quiet == 0)
							Global.showErrorDialog("Network Connection not possible!", "Network Connection ERROR", 201);

						Global.logger.warn(connectException, "#### NETWORK Connection not possible (201) ###");
						Global.logger.newLine();
						closeConnection();
						setStateAndWake(1);						
						for (WiFlyListener listener : new Vector<WiFlyListener>(listeners))
							listener.onStatus("CONNECT NOT POSSIBLE!");
					}
					catch (SocketException socketException) {		// Socket closed, connection reset (peer rebooted or aborted the connection), write error etc.
						
						if (quiet == 0)
							Global.showErrorDialog("Network Socket Exception!\nReason:" + socketException.getMessage() , "Network Connection ERROR", 215);

						Global.logger.warn(socketException, "#### NETWORK CONNECTION Socket Exception (reset by peer / socket write error / socket closed) (215) ###");
						Global.logger.newLine();
						closeConnection();
						setStateAndWake(1);
						for (WiFlyListener listener : new Vector<WiFlyListener>(listeners))
							listener.onStatus("DISCONNECTED DUE TO ERROR!");
					}
					catch (IOException ioException) {		// I/O Error
						if (quiet == 0)
							Global.logger.error(ioException, "#### NETWORK CONNECT IO ERROR (203) ###");
						else
							Global.logger.warn(ioException, "#### NETWORK CONNECT IO ERROR (203) ###");
						Global.logger.newLine();

						closeConnection();
						setStateAndWake(1);
						for (WiFlyListener listener : new Vector<WiFlyListener>(listeners))
							listener.onStatus("DISCONNECTED DUE TO ERROR!");
					}
					catch (Exception exc) {			// Other error
						if (quiet == 0)
							Global.logger.error(exc, "#### NETWORK CONNECT ERROR (204) ###");
						else
							Global.logger.warn(exc, "#### NETWORK CONNECT ERROR (204) ###");
						Global.logger.newLine();

						closeConnection();
						setStateAndWake(1);
						for (WiFlyListener listener : new Vector<WiFlyListener>(listeners))
							listener.onStatus("DISCONNECTED DUE TO ERROR!");
					}
					break;

				case 4:

					//Send and receive from connect socket
					try {
						try {
							// When we read, and receive data then...
							if (input != null) {
								int inputBytesAvailable;
								// available() lets the loop read only what has already arrived, so
								// a quiet link does not block the thread and writes still get
								// sent.
								if ((inputBytesAvailable = input.available()) > 0) {
									// The activity timer is restarted only for the first 11 reads
									// and writes after a connect or close.
									if (activity < 11)
										activityTimer.restart();
									activity++;

									byte buffer[] = new byte[inputBytesAvailable];
									rxBuffer.setLength(0);
									input.read(buffer, 0, inputBytesAvailable);
									for (int i = 0; i < inputBytesAvailable; i++) {
										// Each byte becomes one char by a plain cast, with no
										// charset decoding.
										rxBuffer.append((char) buffer[i]);
										bytesIn++;
									}

									if (rxBuffer != null && rxBuffer.length() != 0) {
										// is it expected
										if (waiting > 0) {
											Global.logger.debug("+Response:" + rxBuffer);

											if (expected == null) {
												Global.logger.debug("#+");
												expected = rxBuffer.toString();
												waiting = 0;
											} else if (rxBuffer.indexOf(expected) >= 0 || rxBuffer.indexOf(expected.toLowerCase()) >= 0) {
												Global.logger.debug("Got Expected Response!");
												// Storing the whole chunk in expected passes the
												// reply text to awaitResponse, and clearing waiting
												// releases the spinning caller.
												expected = rxBuffer.toString();
												waiting = 0;
											}
										}

										history.append(rxBuffer);

										// Notify Listeners of Received Data
										try {
											// Every chunk, command replies included, reaches
											// onData, and each listener gets its own String copy.
											for (WiFlyListener listener : new Vector<WiFlyListener>(listeners))
												listener.onData(rxBuffer.toString());
										}
										catch (Exception exc) {		// Concurrent calling problem, should not occur!
											Global.logger.warn(exc, "Error: Concurrent modification!");
										}

									}
								}
							}
							else {
								Global.logger.debug("Warning: NetworkStream In is not set!");
								// With state 4 but no input stream, the link is torn down;
								// closeConnection sets state 1 and leaves the loop idle.
								closeConnection();
							}
						}
						catch (SocketTimeoutException socketTimeoutException) {	//  Connection Timeout
							// A read timeout is only logged, and the write step below still runs
							// in the same pass.
							Global.logger.warn(socketTimeoutException, "Warning: Connection Timed out for READ!");
						}

						// When we write, we get access to output stream. So case any issue with stream, imply close connection right away!
						if (txBuffer != null && output != null) {
							// Write the data (under the lock, see txBuffer)
							if (txBuffer.length() > 0) synchronized (txBuffer) {
								for (int i = 0; i < txBuffer.length(); i++) {
									// OutputStream.write(int) sends the low 8 bits, so each char
									// goes out as one byte.
									output.write(txBuffer.charAt(i));
									bytesOut++;
								}
								output.flush();
								txBuffer.setLength(0);

								if (activity < 11)
									activityTimer.restart();
								activity++;
							}
						}
						else {
							Global.logger.debug("Warning: NetworkStream In is not set!");
							closeConnection();
						}

					}
					catch (SocketTimeoutException socketTimeoutException) {	//  Connection Timeout

						if (quiet == 0)
							Global.showErrorDialog("Connection timed out!","Network Connection Timeout ERROR", 102);

						Global.logger.warn(socketTimeoutException, "#### Connection Timed out! (102) ###");
						Global.logger.newLine();

						closeConnection();
						for (WiFlyListener listener : new Vector<WiFlyListener>(listeners))
							listener.onStatus("CONNECT TIME OUT!");
					}
					catch (SocketException socketException) {	// Connection reset by peer/ Write error
						
						if (quiet == 0)
							Global.showErrorDialog("Network Socket Exception!\nReason:" + socketException.getMessage() , "Network Connection ERROR", 205);

						Global.logger.warn(socketException, "#### NETWORK CONNECTION Socket Exception (reset by peer / socket write error) (205) ###");
						Global.logger.newLine();
						closeConnection();
						setStateAndWake(1);
						for (WiFlyListener listener : new Vector<WiFlyListener>(listeners))
							listener.onStatus("DISCONNECTED DUE TO ERROR!");
					}
					catch (IOException ioException) {		// I/O Error
						if (quiet == 0)
							Global.logger.error(ioException, "#### NETWORK CONNECT IO ERROR (206) ###");
						else
							Global.logger.warn(ioException, "#### NETWORK CONNECT IO ERROR (206) ###");
						Global.logger.newLine();

						closeConnection();
						setStateAndWake(1);
						for (WiFlyListener listener : new Vector<WiFlyListener>(listeners))
							listener.onStatus("DISCONNECTED DUE TO ERROR!");
					}
					catch (Exception exc) {			// Other error
						if (quiet == 0)
							Global.logger.error(exc, "#### NETWORK CONNECTION ERROR (207) ###");
						else
							Global.logger.warn(exc, "#### NETWORK CONNECTION ERROR (207) ###");
						Global.logger.newLine();

						closeConnection();
						setStateAndWake(1);
						for (WiFlyListener listener : new Vector<WiFlyListener>(listeners))
							listener.onStatus("DISCONNECTED DUE TO ERROR!");
					}
					break;

				default:
					break;

				} // switch

			}	// if not interrupted

		}	// While true loop

	} // run


	/**
	 * Returns 1 once run reports a chunk containing toAck, or -1 after about 1.5 s. retryCount is
	 * 0 on entry here and is reset to 0 on timeout, so the first time waitCount passes 60 (61
	 * polls of 25 ms) the method takes the give-up path. That path also sets disrupted to 1 and
	 * failure to 1.
	 */
	private int writeCommand(String toAck) {

		// check prior 'wait' flag
		if (waiting > 0) {
			Global.logger.debug("Warning: LAST RESP WAIT NOT CLEARED! " + retryCount + ":" + waiting + "; Command: " + lastCommand + " Resp:" + expected);
		}

		// set wait flag
		waiting = 1;
		// expected must be set before the caller starts polling; a chunk that arrives while
		// waiting is 0 is not compared against it.
		this.expected = toAck;
		waitCount = 0;
		Global.logger.debug("W{" + toAck );
		disrupted = 0;


		while (waiting > 0) {
			try {
				thread.yield();
				thread.sleep(25);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			waitCount++;

			if (waitCount > 60) {  // about 1.5 s (60 x 25 ms)

				if (retryCount < 2) {

					try {
						thread.yield();
						thread.sleep(300);
					}	catch (Exception e) {
						e.printStackTrace();
					}
					waitCount = 0;
					this.expected = toAck;
					// Clearing waiting stops run from matching a late reply against this command,
					// so that reply only goes to listeners.
					waiting = 0;
					disrupted = 0;

					Global.logger.print("WAIT RESPONSE TIMEOUT!!!! RETRY FAILURE!  Please run again manually! ", Color.red);
					retryCount = 0;
					waitCount = 0;
					disrupted = 1;
					failure = 1;
					SwingUtilities.invokeLater(new RefreshAction(this));
					return -1;
				}
				retryCount++;

			}

		} // while wait

		Global.logger.debug("}W");
		return 1;
	}


	private int retryCount = 0;
	private int waitCount = 0;

	private String lastCommand = null; // used for logging only

	/**
	 * Like writeCommand, but it marks waiting with 2, sets failure to 2 on timeout and returns the
	 * matching chunk, or "" when about 1.5 s pass without a match.
	 */
	private String awaitResponse(String toExpect) {

		String readValue = "";

		if (waiting > 0) {
			Global.logger.debug("Warning: LAST RESP WAIT NOT CLEARED! " + retryCount + ":" + waiting + "; Command: " + lastCommand +  " Resp:" + expected);
		}

		// set wait flag
		waiting = 2;
		this.expected = toExpect;
		waitCount = 0;
		disrupted = 0;
		Global.logger.debug("G{" + toExpect);

		while (waiting > 0) {
			try {
				thread.sleep(25);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			waitCount++;

			if (waitCount > 60) { // about 1.5 s (60 x 25 ms)

				if (retryCount < 2) {

					waitCount = 0;
					try {
						thread.yield();
						thread.sleep(300);
					}	catch (Exception e) {
						e.printStackTrace();
					}

					this.expected = toExpect;
					waiting = 0;
					disrupted = 0;
					Global.logger.print("GET RESPONSE TIMEOUT!!!! RETRY FAILURE!  Please run again manually! ", Color.red);
					retryCount = 0;
					waitCount = 0;
					disrupted = 1;
					failure = 2;
					SwingUtilities.invokeLater(new RefreshAction(this));
					return "";
				}
				retryCount++;
			}

		} // while wait

		// After a match, run has replaced the pattern in expected with the full received chunk.
		readValue = expected;
		Global.logger.debug("}G");
		return readValue;
	}


	/**
	 * The command is queued first and the pattern is set inside awaitResponse; lastCommand is used
	 * only in the warning logs.
	 */
	private String sendAndAwait(String cmd, String toExpect) {
		try {
			thread.sleep(10);
		}	catch (Exception e) {
			e.printStackTrace();
		}

		write(cmd);
		lastCommand = cmd;

		return awaitResponse(toExpect);
	}


	private void startThread() {
		interrupted = false;
		if (!thread.isAlive())
			thread.start();
	}

	/**
	 * Setting interrupted first keeps run from touching the streams while they close. Each of
	 * socket, input and output is nulled even if closing it throws. Listeners are not notified
	 * here, and the loop is left idle with state 1.
	 */
	private void closeConnection() {

		Global.logger.print("#### Network close all...  ", Color.yellow);

		interrupted = true;

		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		}
		catch (IOException ioException) {
			Global.logger.error(ioException, "#### DISCONNECT ERROR 1 ###");
			Global.logger.newLine();

			socket = null;
		}
		catch (Exception exc) {
			Global.logger.error(exc, "#### DISCONNECT ERROR 2 ###");
			Global.logger.newLine();

			socket = null;
		}

		try {
			if (input != null) {
				input.close();
				input = null;
			}
		}
		catch (IOException ioException) {
			Global.logger.error(ioException, "#### DISCONNECT ERROR 3 ###");
			Global.logger.newLine();

			input = null;
		}
		catch (Exception exc) {
			Global.logger.error(exc, "#### DISCONNECT ERROR 4 ###");
			Global.logger.newLine();

			input = null;
		}	

		try {
			if (output != null) {
				output.close();
				output = null;
			}
		}
		catch (Exception exc) {
			Global.logger.error(exc, "#### DISCONNECT ERROR 5 ###");
			Global.logger.newLine();

			output = null;
		}

		activity = 0;
		state = 1;
		SwingUtilities.invokeLater(new RefreshAction(this));
		Global.logger.info("#### Network close all done!");
	}

	/**
	 * True only in state 4; states 2 and 3 count as not connected.
	 */
	public static boolean isConnected() {
		boolean connected = false;
		if (state == 4)
			connected = true;
		return connected;
	}

	/**
	 * Only the low 16 bits of c are kept by the cast, and the loop later sends only the low byte
	 * of that char.
	 */
	public final void writeChar(int c) {
		// add character
		synchronized (txBuffer) {
			txBuffer.append((char) c);

			//Make sure we are communicating
			if (!thread.isAlive()) {
				Global.logger.info("NETWORK THREAD WAS NOT ALIVE! (1)\n");
				startThread();
			}
			if (interrupted) {
				Global.logger.info("NETWORK THREAD INTERRUPTED! (1)\n");
				interrupted = false;
			}

			// This call always clears interrupted, so any queued text wakes an idle loop; in state
			// 1 that makes case 1 run once more.
			startThread();
		}
	}

	public final void write(String s) {
		// add text
		synchronized (txBuffer) {
			txBuffer.append(s);

			//Make sure we are communicating
			if (!thread.isAlive()) {
				Global.logger.info("NETWORK THREAD WAS NOT ALIVE! (3)\n");	
				startThread();
			}
			if (interrupted) {
				Global.logger.info("NETWORK THREAD INTERRUPTED! (3)\n");
				interrupted = false;
			}

			startThread();
		}

	}

	public final void send(String s) { write(s); }

	/**
	 * Same as sendAndAwait but returns writeCommand's status code instead of the reply text.
	 */
	private int sendAndExpect(String cmd, String toExpect) {

		try {
			thread.sleep(10);
		}	catch (Exception e) {
			e.printStackTrace();
		}

		write(cmd);
		lastCommand = cmd;

		return writeCommand(toExpect);
	}


	/**
	 * Returns 1 on success or a negative code that identifies the step that stopped it (-1 to -4).
	 * Sending "\r" and "exit\r" first leaves any command mode the module may still be in. The 260
	 * ms pause comes before "$$$", which must arrive as its own text to get the "CMD" reply.
	 */
	public final int readDeviceInfo() {

		// Enter CMD mode, read version, signal strength and MAC, then exit CMD mode

		if (!isConnected()) {
			Global.logger.info("Connection interrupted!");
			return -1;
		}

		write("\r");
		try {
			thread.sleep(20);
		}	catch (Exception e) {
			e.printStackTrace();
		}

		write("exit\r");
		try {
			thread.sleep(260);
		}	catch (Exception e) {
			e.printStackTrace();
		}


		// ENTER CMD MODE

		if (!isConnected()) {
			Global.logger.info("Connection interrupted!");
			return -1;
		}

		// Enter CMD Mode
		if (sendAndExpect("$$$", "CMD") < 0) {

			// A timed-out wait sets disrupted to 1, so the link is closed and the method stops
			// here with -2.
			if (disrupted == 1) {
				Global.logger.info("Connection disruption! Please retry!");
				closeConnection();
				return -2;
			}

			// step 2
			write("exit\r");
			try {
				thread.sleep(300);
			}	catch (Exception e) {
				e.printStackTrace();
			}

			write("$$$");
			writeCommand("CMD");
		}

		if (disrupted == 1) {
			Global.logger.info("Connection disruption! Please retry!");
			closeConnection();
			return -2;
		}

		// proceed to get data
		if (!isConnected())	{
			Global.logger.info("Connection interrupted!");
			return -3;
		}

		try {
			thread.sleep(50);
		}	catch (Exception e) {
			e.printStackTrace();
		}

		if (!isConnected())	{
			Global.logger.info("Connection interrupted!");
			return -3;
		}

		// Show Version
		String tok = sendAndAwait("ver\r", "WiFly");
		// A timed-out awaitResponse returns "", which falls through to the "VER=<?>" placeholder.
		// If the chunk "abcWiFly x" matched, version becomes "WiFly x".
		if (tok != null && tok.length() > 0) {
			int start = tok.indexOf("WiFly");
			// The chunk was accepted because it holds "WiFly" or its lowercase form.
			if (start < 0) start = tok.indexOf("wifly");
			version = tok.substring(start);
			Global.logger.print("GOT VERSION = " + version, Color.YELLOW);
		} else
			version = "VER=<?>";

		try {
			thread.sleep(10);
		}	catch (Exception e) {
			e.printStackTrace();
		}


		// Show Signal Strength
		tok = sendAndAwait("show rssi\r", "RSSI=");
		if (tok != null && tok.length() > 0) {
			int start = tok.indexOf("RSSI=");
			if (start < 0) start = tok.indexOf("rssi=");
			rssi = tok.substring(start);
			Global.logger.print("GOT RSSI = " + rssi, Color.YELLOW);
		}

		try {
			thread.sleep(10);
		}	catch (Exception e) {
			e.printStackTrace();
		}


		// Works like sendAndAwait, except that lastCommand is not updated.
		write("get mac\r");
		tok = awaitResponse("Mac Addr=");
		if (tok != null && tok.length() > 0) {
			int start = tok.indexOf("Mac Addr=");
			if (start < 0) start = tok.indexOf("mac addr=");
			mac = tok.substring(start);
			Global.logger.print("GOT MAC = " + mac, Color.YELLOW);
		}


		// Exit CMD Mode
		try {
			thread.sleep(10);
		}	catch (Exception e) {
			e.printStackTrace();
		}

		// The result of this wait and of the "EXIT" wait below is ignored; the method returns 1
		// whenever it gets this far.
		write("ver\r");
		writeCommand("WiFly");

		if (!isConnected())	{
			Global.logger.info("Connection interrupted!");
			return -4;
		}

		write("exit\r");
		writeCommand("EXIT");

		try {
			thread.sleep(250);
		}	catch (Exception e) {
			e.printStackTrace();
		}

		return 1;
	}

	/**
	 * Enters command mode, sets output bit 0x0080, optionally pulses DTR on the serial port, reads
	 * RSSI, MAC and version, clears the bit again and exits. It returns 1 or a negative step code.
	 * appId is not read in the shown code.
	 */
	public final int resetModule(int appId, boolean doHWReset) {

		Global.logger.info("Reset Microcontroller...");

		if (!isConnected())	{
			Global.logger.info("Connection interrupted!");
			return -1;
		}

		write("\r");
		write("\r");

		try {
			thread.sleep(20);
		}	catch (Exception e) {
			e.printStackTrace();
		}

		write("exit\r");
		write("\r");

		try {
			thread.sleep(260);
		}	catch (Exception e) {
			e.printStackTrace();
		}

		write("$$$");

		if (!isConnected())
		{
			Global.logger.info("Connection interrupted!");
			return -2;
		}

		// Continue after write & expect
		int tries = 0;
		disrupted = 0;
		if (writeCommand("CMD") < 0) {
			Global.logger.info("Enter CMD Mode not OK, try again...");
			try {
				thread.sleep(50);
			}	catch (Exception e) {
				e.printStackTrace();
			}

			for (WiFlyListener listener : new Vector<WiFlyListener>(listeners))
				listener.onStatus("WAIT RESPONSE TIMEOUT - RETRY!");

			failure = 0;

			// A failed wait always leaves disrupted at 1 here. Pass 0 reconnects, pass 1 resends
			// "$$$" only, passes 2 and 3 send "exit" first, and pass 4 returns -3. That gives at
			// most four extra "$$$" attempts.
			do {
				try {
					thread.sleep(50);
				}	catch (Exception e) {
					e.printStackTrace();
				}

				if (disrupted == 1 && tries < 1) {
					Global.logger.info("Reconnect...");
					reconnect();
					int sleepy = 0;
					// Polls 20 ms at a time for at most 61 rounds, about 1.2 s, then goes on even
					// if the link is not yet up.
					while (!isConnected()) {
						try {
							thread.yield();
							thread.sleep(20);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						sleepy++;
						if (sleepy > 60) // wait about 1.2 s max
							break;
					}

				}

				if (disrupted == 1 && tries > 3) {
					Global.logger.info("Connection disruption! Please retry!");
					closeConnection();
					return -3;
				}

				// step 2 - retry exit
				if (tries > 1) {
					try {
						Global.logger.info("Exit CMD Mode...");
						write("\r");
						thread.sleep(20);
					}	catch (Exception e) {
						e.printStackTrace();
					}

					write("exit\r");
					try {
						thread.sleep(250);
					}	catch (Exception e) {
						e.printStackTrace();
					}
				}

				tries++;

				// repeat loop
				write("$$$");

				if (!isConnected())	{
					Global.logger.info("Connection interrupted!");
					return -4;
				}
			}
			while (writeCommand("CMD") < 0);
			// end loop 

		}	// Looped wait for "CMD" response upon "$$$"


		// writeCommand clears disrupted when it starts, so after a successful wait this reflects
		// only that last wait.
		if (disrupted == 1) {
			Global.logger.info("Connection disruption! Please retry!");
			closeConnection();
			return -5;
		}

		if (!isConnected()) {
			Global.logger.info("Connection interrupted!");
			return -6;
		}

		try {
			thread.sleep(50);
		}	catch (Exception e) {
			e.printStackTrace();
		}

		Global.logger.info("Enter CMD Mode  OK.");

		if (!isConnected())	{
			Global.logger.info("Connection interrupted!");
			return -7;
		}

		// Set sys output bit 0x0080
		write("set sys output 0x0080 0x0080\r");

		// Send out and wait for response
		if (writeCommand("AOK") < 0) {
			Global.logger.info("Issue set sys output not OK, try again...");
			failure = 0;

			do {
				try {
					thread.sleep(50);
				}	catch (Exception e) {
					e.printStackTrace();
				}

				// Allows two resends when "$$$" succeeded at once, for example tries 0 and 1, and
				// gives up with -8 on the third failure.
				if (tries >= 2) {
					Global.logger.info("Connection disruption! Please retry!");
					closeConnection();
					return -8;
				}

				Global.logger.info("Execute: set sys output 0x0080 0x0080");

				write("\r");
				try {
					thread.sleep(20);
				}	catch (Exception e) {
					e.printStackTrace();
				}

				write("set sys output 0x0080 0x0080\r");

				try {
					thread.sleep(250);
				}	catch (Exception e) {
					e.printStackTrace();
				}

				tries++;

				if (!isConnected())	{
					Global.logger.info("Connection interrupted!");
					return -4;
				}
			}
			// Loop if expect response not Ok
			while (writeCommand("AOK") < 0);
		}

		if (disrupted == 1) {
			Global.logger.info("Connection disruption! Please retry!");
			closeConnection();
			return -8;
		}

		try {
			thread.sleep(10);
		}	catch (Exception e) {
			e.printStackTrace();
		}

		if (!isConnected())	{
			Global.logger.info("Connection interrupted!");
			return -9;
		}

		// The reset is a 100 ms high pulse on DTR. If the port still does not open after openPort,
		// no pulse is sent and the method goes on.
		if (doHWReset) {

			if (!Global.serialPort.isOpen())
				Global.fileListPanel.openPort();

			// Pulse reset
			if (Global.serialPort.isOpen()) {
				Global.serialPort.setDtr(true);
				try {
					thread.sleep(100);
				}	catch (Exception e) {
					e.printStackTrace();
				}

				Global.serialPort.setDtr(false);	
			}
		}

		// Get RSSI
		String tok = "";

		write("show rssi\r");
		tok = awaitResponse("RSSI=");
		if (tok != null && tok.length() > 0) {
			int start = tok.indexOf("RSSI=");
			if (start < 0) start = tok.indexOf("rssi=");
			rssi = tok.substring(start);
			Global.logger.print("GOT RSSI = " + rssi, Color.YELLOW);
		}

		try {
			thread.sleep(10);
		}	catch (Exception e) {
			e.printStackTrace();
		}

		write("get mac\r");
		tok = awaitResponse("Mac Addr=");
		if (tok != null && tok.length() > 0) {
			int start = tok.indexOf("Mac Addr=");
			if (start < 0) start = tok.indexOf("mac addr=");
			mac = tok.substring(start);
			Global.logger.print("GOT MAC = " + mac, Color.YELLOW);
		}


		try {
			thread.sleep(10);
		}	catch (Exception e) {
			e.printStackTrace();
		}

		write("ver\r");
		writeCommand("WiFly");


		if (!isConnected())	{
			Global.logger.info("Connection interrupted!");
			return -10;
		}

		// The 0x0000 value clears the same bit that was set before the reset, using the same
		// resend loop and tries budget.
		write("set sys output 0x0000 0x0080\r");

		if (writeCommand("AOK") < 0) {
			Global.logger.info("Issue set sys output not OK, try again...");
			failure = 0;

			do {
				try {
					thread.sleep(50);
				}	catch (Exception e) {
					e.printStackTrace();
				}


				// tries carries over from both earlier loops, so this loop may allow no resend at
				// all.
				if (tries >= 2) {
					Global.logger.info("Connection disruption! Please retry!");
					closeConnection();
					return -8;
				}

				Global.logger.info("Execute: set sys output 0x0000 0x0080");

				write("\r");
				try {
					thread.sleep(20);
				}	catch (Exception e) {
					e.printStackTrace();
				}

				write("set sys output 0x0000 0x0080\r");

				try {
					thread.sleep(250);
				}	catch (Exception e) {
					e.printStackTrace();
				}

				tries++;

				if (!isConnected())	{
					Global.logger.info("Connection interrupted!");
					return -4;
				}

				// Loop if expect response not Ok
			}
			while (writeCommand("AOK") < 0);
		}

		if (disrupted == 1) {
			Global.logger.info("Connection disruption! Please retry!");
			closeConnection();
			return -11;
		}

		try {
			thread.sleep(10);
		}	catch (Exception e) {
			e.printStackTrace();
		}

		if (!isConnected())	{
			Global.logger.info("Connection interrupted!");
			return -12;
		}

		write("exit\r");
		writeCommand("EXIT");

		try {
			thread.sleep(250);
		}	catch (Exception e) {
			e.printStackTrace();
		}

		return 1;
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// WiFlyConnection Parameters
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void setAddress(String ipAndPort) {
		// Expects "host:port" split at the first colon, so "modem:2000" gives host "modem" and
		// port 2000. Input without a colon makes substring throw, and a non-numeric port makes
		// parseInt throw. null leaves both values unchanged.
		if (ipAndPort != null) {
			host = ipAndPort.substring(0, ipAndPort.indexOf(":"));
			port = Integer.parseInt(ipAndPort.substring(ipAndPort.indexOf(":") + 1));
		}
	}

	public static String getAddress() {
		return host + ":" + port;
	}

	public static String getHost() {
		return host;
	}

	/**
	 * These return "" until a command reply has been parsed, and then the text from the matched
	 * label onward.
	 */
	public final String getRssi() {
		return rssi;
	}

	public final String getMac() {
		return mac;
	}

	public final String getVersion() {
		return version;
	}

}
