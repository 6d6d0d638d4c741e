package milerex;

import java.awt.Color;
import java.io.File;
import java.util.Vector;

import javax.swing.UIManager;

/**
 * ConsoleMode.java
 *
 * The command-line mode (-c): opens the serial port (-port=NAME, default the configured port) or
 * the network link (-ip=HOST:PORT), runs the actions given (-upload or -upload_start with
 * -hex=FILE, -erase, -start, -stop) in order and exits with status 0 on success, 1 on failure.
 */
public final class ConsoleMode implements StatusListener {

	private String port;
	private String ip;
	private String hexFile;
	private Vector<String> actions = new Vector<String>();
	private boolean failed = false;

	/** Filled by the loader's events while an action runs. */
	private boolean done, succeeded, error;
	/** The taskFinished message that ends an action successfully, or null when taskSucceeded does. */
	private String okMessage;

	public void start(String[] args) {
		port = Global.defaultPort;
		for (String a : args) {
			if (a.startsWith("-port=")) port = a.substring(6);
			else if (a.startsWith("-ip=")) ip = a.substring(4);
			else if (a.startsWith("-hex=")) hexFile = a.substring(5);
			else if (a.matches("-(upload|upload_start|erase|start|stop)")) actions.add(a.substring(1));
			// The options Init reads itself.
			else if (!a.matches("-(c|command|gui|d)|-(logdir|configdir)=.*")) fail("Unknown option: " + a);
		}
		if (actions.isEmpty()) fail("No action given: -upload, -upload_start, -erase, -start or -stop");
	}

	public void execute() {
		MemRange data = null;
		if (!failed && (actions.contains("upload") || actions.contains("upload_start"))) {
			if (hexFile == null || !new File(hexFile).isFile()) {
				fail("Hex file not found: " + hexFile);
			} else {
				HexUploader hex = new HexUploader();
				try {
					hex.load(hexFile);
					data = hex.data;
				} catch (Exception e) {
					Global.logger.error(e, "Loading " + hexFile + " failed!");
				}
				if (data == null) fail("Hex file could not be read: " + hexFile);
			}
		}
		if (!failed) {
			if (ip != null) connectNetwork(); else openSerial();
		}
		for (String action : actions) {
			if (failed) break;
			Global.logger.log("*** " + action + " ***", Color.cyan);
			if (!(ip != null ? runNetwork(action, data) : runSerial(action, data))) fail(action + " failed!");
		}
		if (ip != null) WiFlyConnection.disconnect();
		else if (Global.serialPort != null && Global.serialPort.isOpen()) Global.serialPort.close();
		Global.logger.log(failed ? "FAILED!" : "OK!", failed ? Color.red : Color.green);
		Global.logger.flush();
		System.exit(failed ? 1 : 0);
	}

	private void fail(String msg) {
		Global.logger.log(msg, Color.red);
		failed = true;
	}

	private void openSerial() {
		if (Global.serialPort == null || port == null) {
			fail("No serial driver or port (-port=NAME)");
			return;
		}
		Global.serialPort.open(port, Global.baudLow);
		if (!Global.serialPort.isOpen()) fail("Could not open port " + port);
	}

	/** Runs one action as the serial loader tab's UPLOAD / ERASE / START / RESET do. */
	private boolean runSerial(String action, MemRange data) {
		if (action.equals("stop")) {
			Global.serialPort.setReset(true);
			Global.serialPort.setReset(false);
			return true;
		}
		if (action.equals("start")) return startSerial();
		WlanConfigurator uploader = new WlanConfigurator();
		uploader.addListener(this);
		uploader.setPort(Global.serialPort);
		// As the loader tab: what was waiting on the port reaches the uploader while it is idle.
		sleep(150);
		prepare(null);
		if (action.equals("erase")) uploader.startErase(); else uploader.startUpload(data);
		boolean ok = waitDone();
		Global.serialPort.removeListener(uploader);
		return ok && (!action.equals("upload_start") || startSerial());
	}

	/** Releases reset, gives the bootloader the time the loader tab waits at most, sends "s". */
	private boolean startSerial() {
		if (!Global.allowSoftwareStart) {
			Global.logger.log("Software start is disabled in the settings.", Color.red);
			return false;
		}
		Global.serialPort.setReset(false);
		sleep(1100);
		Global.serialPort.write("s");
		Global.serialPort.flush();
		return true;
	}

	private void connectNetwork() {
		// MileRex reports its progress to the network tab, and the link prints what it receives to
		// the network terminal, so both are built here too (in the program's look and feel, which
		// knows their widgets).
		try {
			UIManager.setLookAndFeel("de.melrotec.plaf.rp6loader.RP6LookAndFeel");
		} catch (Exception e) {
			Global.logger.error(e, "Look and feel not installed!");
		}
		if (Global.netFileListPanel == null) Global.netFileListPanel = new MilerexPanel();
		if (Global.terminalB == null) Global.terminalB = new Terminal(1);
		WiFlyConnection.setAddress(ip);
		Global.loader.reconnect();
		for (int i = 0; i < 50 && !WiFlyConnection.isConnected(); i++) sleep(100);
		if (!WiFlyConnection.isConnected()) fail("Could not connect to " + ip);
		Global.loader.quiet = 0;
	}

	/** Runs one action as the network loader tab's runPendingOperation does. */
	private boolean runNetwork(String action, MemRange data) {
		if (action.equals("stop")) return Global.loader.resetModule(1, Global.useUSBReset) > 0;
		MileRex session = new MileRex();
		session.addListener(this);
		session.port = Global.loader;
		prepare(action.equals("start") ? "CONNECTION OK!" : null);
		if (action.equals("erase")) session.eraseFlash();
		else if (action.equals("start")) session.wifiFastStart();
		else session.upload(data);
		return waitDone() && (!action.equals("upload_start") || runNetwork("start", null));
	}

	private synchronized void prepare(String okMessage) {
		this.okMessage = okMessage;
		done = succeeded = error = false;
	}

	/** Waits for the end of the action (at most 5 minutes), then for late error messages. */
	private boolean waitDone() {
		synchronized (this) {
			long end = System.currentTimeMillis() + 300000;
			while (!done && System.currentTimeMillis() < end) {
				try {
					wait(200);
				} catch (InterruptedException e) {
				}
			}
		}
		// The serial loader sends its error message right after "FINISHED!".
		sleep(300);
		synchronized (this) {
			return done && succeeded && !error;
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public void statusChanged(String status) {
		Global.logger.info(status);
	}

	public synchronized void taskFinished(String message) {
		Global.logger.info(message);
		if (message.equals(okMessage)) succeeded = true;
		if (message.contains("ERROR") || message.contains("FAILED")) error = true;
		if (succeeded || error || message.equals("FINISHED!")) done = true;
		notifyAll();
	}

	public synchronized void taskSucceeded() {
		succeeded = done = true;
		notifyAll();
	}
}
