package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Module.java
 *
 * The stand-in WiFi module between a host link and the board's serial line: data mode passes
 * bytes through, "$$$" after a quiet gap enters command mode, whose commands work on the module's
 * own settings. Sys output bit 0x0080 drives the board's reset line. The module's UART side (the
 * serial board in passthrough) is a second Module sharing the settings; its data mode goes out to
 * the network host. "save" keeps the settings (and writes them to file), "reboot" returns to the
 * saved ones, "factory RESET" to the defaults, "ftp update FILE" fetches FILE over FTP from the
 * "ftp address" (port "ftp remote", default 21) into the file's folder.
 */
final class Module {

	/** ms of quiet the host must keep before "$$$". */
	private static final long GUARD = 200;
	/** ms a command takes before its reply (the host arms its wait after sending the line). */
	private static final long REPLY = 20;
	/** ms the module takes to boot. */
	private static final long BOOT = 500;
	static final String VERSION = "WiFly Ver 4.41 (stand-in)";

	/** "group param" -> value, as set with "set group param value"; saved: as stored by "save". */
	final Map<String, String> settings, saved;
	/** Where "save" writes the settings (and the firmware goes); null: memory only. */
	File file;
	/** The network side of this module's UART side, else null. */
	private final Module peer;
	/** Signal strength shown by "show rssi", in dBm. */
	int rssi = -45;
	private final Board board;
	/** Where replies and board output go; null while no host is connected. */
	private volatile Consumer<byte[]> host;
	private boolean command = false;
	private int dollars = 0;
	private long last = 0;
	private int outputs = 0;
	private final StringBuilder line = new StringBuilder();
	/** Board output that arrives in command mode; it is passed on at "exit". */
	private final ByteArrayOutputStream held = new ByteArrayOutputStream();

	Module(Board board, String mac) {
		this.board = board;
		peer = null;
		settings = new TreeMap<String, String>();
		settings.put("mac addr", mac);
		saved = new TreeMap<String, String>(settings);
	}

	/** The UART side of the module peer (a standalone module when peer is null). */
	Module(Module peer, String mac) {
		this.board = null;
		this.peer = peer;
		settings = peer != null ? peer.settings : new TreeMap<String, String>();
		saved = peer != null ? peer.saved : new TreeMap<String, String>();
		if (peer == null) {
			settings.put("mac addr", mac);
			saved.putAll(settings);
		}
	}

	synchronized void setHost(Consumer<byte[]> h) {
		host = h;
		command = false;
		dollars = 0;
		held.reset();
	}

	/** A byte from the host. */
	synchronized void fromHost(int b) {
		long now = System.currentTimeMillis();
		long gap = now - last;
		last = now;
		if (command) {
			if (b == '\r' || b == '\n') {
				String l = line.toString().trim();
				line.setLength(0);
				if (l.length() > 0) {
					try {
						Thread.sleep(REPLY);
					} catch (InterruptedException e) {
						return;
					}
					toHost(command(l).getBytes());
					if (!command) {
						toHost(held.toByteArray());
						held.reset();
					}
				}
			} else {
				line.append((char) b);
			}
		} else if (b == '$' && (dollars > 0 || gap >= GUARD)) {
			if (++dollars == 3) {
				dollars = 0;
				command = true;
				line.setLength(0);
				toHost("CMD\r\n".getBytes());
			}
		} else {
			for (; dollars > 0; dollars--) {
				data('$');
			}
			data(b);
		}
	}

	private void data(int b) {
		if (board != null) {
			board.put(b);
		} else if (peer != null) {
			peer.fromBoard(new byte[] { (byte) b });
		}
	}

	/** Output of the board. */
	synchronized void fromBoard(byte[] b) {
		if (command) {
			held.write(b, 0, b.length);
		} else {
			toHost(b);
		}
	}

	private void toHost(byte[] b) {
		Consumer<byte[]> h = host;
		if (h != null && b.length > 0) {
			h.accept(b);
		}
	}

	/** Runs one command-mode line and returns the reply. */
	String command(String l) {
		String[] w = l.split("\\s+", 4);
		if (w[0].equals("exit")) {
			command = false;
			return "EXIT\r\n";
		} else if (w[0].equals("ver")) {
			return VERSION + "\r\n";
		} else if (w[0].equals("show") && w.length == 2 && w[1].equals("rssi")) {
			return "RSSI=(" + rssi + ") dBm\r\n";
		} else if (w[0].equals("set") && w.length == 4 && (w[1] + " " + w[2]).equals("sys output")) {
			// value and mask; the falling edge of bit 0x0080 ends the board's reset pulse
			String[] v = w[3].split("\\s+");
			int mask = v.length > 1 ? Integer.decode(v[1]) : 0xffff;
			int next = outputs & ~mask | Integer.decode(v[0]) & mask;
			if ((outputs & ~next & 0x80) != 0 && board != null) {
				board.reset();
			}
			outputs = next;
			return "AOK\r\n";
		} else if (l.equals("save")) {
			save();
			return "AOK\r\n";
		} else if (l.equals("reboot")) {
			toHost("*Reboot*\r\n".getBytes());
			reboot();
			return "";
		} else if (l.equals("factory RESET")) {
			String mac = settings.get("mac addr");
			settings.clear();
			settings.put("mac addr", mac);
			save();
			return "AOK\r\n";
		} else if (w[0].equals("ftp") && w.length >= 2 && w[1].equals("update")) {
			return w.length > 2 && fetch(w[2]) ? "UPDATE OK\r\n" : "UPDATE FAILED\r\n";
		} else if (w[0].equals("set") && w.length >= 3) {
			settings.put(w[1] + " " + w[2], w.length > 3 ? w[3] : "");
			return "AOK\r\n";
		} else if (w[0].equals("get") && w.length == 2) {
			StringBuilder s = new StringBuilder();
			for (Map.Entry<String, String> e : settings.entrySet()) {
				if (e.getKey().startsWith(w[1] + " ")) {
					s.append(title(e.getKey())).append('=').append(e.getValue()).append("\r\n");
				}
			}
			if (s.length() > 0) {
				return s.toString();
			}
		}
		return "ERR: ?-Cmd\r\n";
	}

	/** Keeps the settings as the saved ones, and in the file. */
	private void save() {
		saved.clear();
		saved.putAll(settings);
		Properties p = new Properties();
		p.putAll(saved);
		if (file != null) {
			try (OutputStream o = new FileOutputStream(file)) {
				p.store(o, "stand-in WiFi module settings");
			} catch (IOException e) {
				System.err.println("stand-in: cannot save " + file + ": " + e);
			}
		}
	}

	/** Back to the saved settings, out of command mode; the module tells when it is up. */
	synchronized void reboot() {
		settings.clear();
		settings.putAll(saved);
		command = false;
		dollars = 0;
		if (board == null) { // the UART side: once booted, its version goes out on the UART
			Thread t = new Thread(() -> {
				try {
					Thread.sleep(BOOT);
					toHost((VERSION + "\r\n").getBytes());
				} catch (InterruptedException e) {
					// no message
				}
			}, "standin-module-boot");
			t.setDaemon(true);
			t.start();
		}
	}

	/** Fetches a firmware file from the FTP server the settings name; true when it came whole. */
	private boolean fetch(String name) {
		FTPClient ftp = new FTPClient();
		ftp.setConnectTimeout(5000);
		File to = new File(file != null ? file.getParentFile() : new File("."), name);
		try {
			ftp.connect(settings.get("ftp address"), Integer.parseInt(settings.getOrDefault("ftp remote", "21")));
			ftp.setSoTimeout(5000);
			boolean ok = ftp.login("anonymous", "module") && ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			try (OutputStream o = new FileOutputStream(to)) {
				ok = ok && ftp.retrieveFile(name, o);
			}
			if (!ok) {
				to.delete();
			}
			return ok;
		} catch (Exception e) {
			to.delete();
			return false;
		} finally {
			try {
				ftp.disconnect();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/** "mac addr" -> "Mac Addr" */
	private static String title(String key) {
		StringBuilder s = new StringBuilder(key);
		for (int i = 0; i < s.length(); i++) {
			if (i == 0 || s.charAt(i - 1) == ' ') {
				s.setCharAt(i, Character.toUpperCase(s.charAt(i)));
			}
		}
		return s.toString();
	}
}
