package standin;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Module.java
 *
 * The stand-in WiFi module between a host link and the board's serial line: data mode passes
 * bytes through, "$$$" after a quiet gap enters command mode, whose commands work on the module's
 * own settings. Sys output bit 0x0080 drives the board's reset line.
 */
final class Module {

	/** ms of quiet the host must keep before "$$$". */
	private static final long GUARD = 200;
	static final String VERSION = "WiFly Ver 4.41 (stand-in)";

	/** "group param" -> value, as set with "set group param value". */
	final Map<String, String> settings = new TreeMap<String, String>();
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
		settings.put("mac addr", mac);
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
				board.put('$');
			}
			board.put(b);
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
			if ((outputs & ~next & 0x80) != 0) {
				board.reset();
			}
			outputs = next;
			return "AOK\r\n";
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
