package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Device.java
 *
 * A stand-in for the robot board and the WiFi module, for tests and trial runs. It speaks the
 * other side of the loader's serial bootloader (over a pty made by socat) and of its network
 * bootloader behind the WiFi module (TCP on 127.0.0.1), keeps the flash pages it is sent and
 * runs, once started, a program that echoes every line.
 *
 * <pre>
 * java -cp target/classes:target/lib/* standin.Device -pty=PATH -tcp=[ADDR:]PORT -board=ID
 *      -boards=config/boards.cfg -store=DIR [-battery=RAW] [-appIdle=MS] [-noise=N] [-lose=N]
 * </pre>
 * -pty: the stand-in's end of a socat pty pair; -tcp: the WiFi module's port (0: any free one,
 * see tcpPort()) on ADDR (default 127.0.0.1); either or both. -board: the board ID it reports;
 * name, memStart, memEnd and battery_warning come from the boards file (an unknown ID keeps
 * 0..0x77C0). -store: folder for flash.bin (the flash image, 0xFF where erased), pages.txt
 * (addresses of the 256-byte pages that hold data) and boot.bin (the boot settings). -battery:
 * the raw reading (default: 1 V above the board's warning level). -noise: each board takes its
 * Nth page as garbled once (a CRC error); -lose: each board loses its Nth page once (no answer).
 * Both links share the flash; each has its own bootloader state.
 * In-process: {@code Device d = Device.start(args); ... d.pages(); d.close();}
 *
 * Reset: the loader resets the board with the RTS line (serial) or the module's sys output bit
 * 0x0080 (network) and then waits, silent, for the bootloader's banner. The module sees its sys
 * output and restarts the network board when the bit falls. A pty carries no RTS, so the serial
 * board takes silence as a reset: its bootloader sends the banner again whenever no byte has come
 * for one second, and its running program ends (back to the bootloader) after -appIdle ms without
 * a byte (default 2500, below the loader's 3 s timeout; 0: only reset() ends it).
 * The loader's 's' (serial), 15 (network fast start) or the line "start_program" (network; the
 * network board says "[READY]" when an upload ends) starts the program.
 *
 * WiFi module: the serial bootloader's 18 (20: after restarting the module) passes the link through
 * to the module's UART until a reset (silence of two seconds: long enough for a following job that
 * assumes passthrough), 19 restarts the module; its command mode works on the same
 * settings as the network side's (see Module). Its settings go to module.cfg and a fetched firmware
 * file into the store folder; moduleSettings() gives the live settings.
 */
public final class Device {

	static final int FW_MAJOR = 1, FW_MINOR = 8;

	public final int id;
	public final String name;
	public final int memStart, memEnd;
	final int battery;
	final long appIdle;
	/** The Nth page a board gets (from 1) arrives garbled once, so its CRC fails (-noise), or is lost (-lose). */
	int noise, lose;
	/** The boot settings block, as the loader's defaults. */
	final byte[] bootSettings = { 42, -1, 0, 0, 0, 0, 0, 1, 0, 0, 15, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0 };
	private final byte[] flash;
	private final TreeMap<Integer, byte[]> pages = new TreeMap<Integer, byte[]>();
	private final File store;
	private RandomAccessFile pty;
	private Board serial, net;
	/** The WiFi module as the serial board's UART sees it (with -pty), else null. */
	Module uart;
	private Module tcp;
	private ServerSocket server;
	private Socket client;
	private volatile boolean closed = false;

	private Device(int id, Properties boards, File store, int battery, long appIdle) {
		String n = "";
		int start = 0, end = 0x77C0;
		float warning = 0;
		for (int i = 0; i < Integer.parseInt(boards.getProperty("Boards.count", "0")); i++) {
			if (Integer.decode(boards.getProperty("Boards." + i + ".id", "-1").trim()) == id) {
				n = boards.getProperty("Boards." + i + ".name", "");
				start = Integer.decode(boards.getProperty("Boards." + i + ".memStart").trim());
				end = Integer.decode(boards.getProperty("Boards." + i + ".memEnd").trim());
				warning = Float.parseFloat(boards.getProperty("Boards." + i + ".battery_warning", "0.0"));
			}
		}
		this.id = id;
		name = n;
		memStart = start;
		memEnd = end;
		this.store = store;
		this.appIdle = appIdle;
		flash = new byte[(end | 0xff) + 1];
		Arrays.fill(flash, (byte) -1);
		// The loader's scale: ID 4 5 V (10 V from firmware minor 7), ID 5 5 V, ID 6 12.56 V, else 10 V,
		// plus 0.1 V except for ID 6.
		float scale = id == 5 || id == 4 && FW_MINOR < 7 ? 5f : id == 6 ? 12.56f : 10f;
		float volts = (warning > 0 ? warning + 1 : 7.2f) - (id == 6 ? 0 : 0.1f);
		this.battery = battery >= 0 ? battery : Math.min(1023, Math.round(volts * 1024 / scale));
	}

	public static Device start(String... args) throws IOException {
		Properties o = new Properties();
		for (String a : args) {
			int eq = a.indexOf('=');
			if (a.startsWith("-") && eq > 0) {
				o.setProperty(a.substring(1, eq), a.substring(eq + 1));
			}
		}
		Properties boards = new Properties();
		try (InputStream in = new FileInputStream(o.getProperty("boards", "config/boards.cfg"))) {
			boards.load(in);
		}
		File store = new File(o.getProperty("store", "standin-store"));
		store.mkdirs();
		final Device d = new Device(Integer.decode(o.getProperty("board", "1")), boards, store,
				Integer.decode(o.getProperty("battery", "-1")), Long.parseLong(o.getProperty("appIdle", "2500")));
		d.noise = Integer.parseInt(o.getProperty("noise", "0"));
		d.lose = Integer.parseInt(o.getProperty("lose", "0"));
		if (o.getProperty("pty") != null) {
			if (!new File(o.getProperty("pty")).exists()) { // "rw" would create a plain file
				throw new FileNotFoundException(o.getProperty("pty"));
			}
			d.pty = new RandomAccessFile(o.getProperty("pty"), "rw");
			d.serial = new Board(d, true, b -> d.write(d.pty, b));
		}
		if (o.getProperty("tcp") != null) {
			String[] tcp = ("127.0.0.1:" + o.getProperty("tcp")).split(":");
			d.server = new ServerSocket(Integer.parseInt(tcp[tcp.length - 1]), 1, InetAddress.getByName(tcp[tcp.length - 2]));
			final Module m = d.tcp = d.module();
			m.file = new File(store, "module.cfg");
			d.thread(() -> d.accept(m), "standin-tcp");
		}
		if (d.serial != null) {
			d.uart = new Module(d.tcp, String.format("00:06:66:00:00:%02x", d.id & 0xff));
			d.uart.file = new File(store, "module.cfg");
			d.uart.setHost(b -> {
				if (d.serial.through) {
					d.write(d.pty, b);
				}
			});
			d.thread(d.serial, "standin-serial");
			final InputStream in = new FileInputStream(d.pty.getFD());
			d.thread(() -> d.pump(in, d.serial), "standin-pty");
		}
		d.save(true);
		return d;
	}

	public static void main(String[] args) throws Exception {
		final Device d = start(args);
		Runtime.getRuntime().addShutdownHook(new Thread(d::close));
		System.out.println("stand-in board " + d.id + " \"" + d.name + "\"" + (d.server != null ? " tcp " + d.tcpPort() : ""));
		synchronized (d) {
			while (!d.closed) {
				d.wait();
			}
		}
	}

	private Module module() {
		final Module[] m = new Module[1];
		net = new Board(this, false, b -> m[0].fromBoard(b));
		m[0] = new Module(net, String.format("00:06:66:%02x:%02x:%02x", server.getLocalPort() >> 8 & 0xff, server.getLocalPort() & 0xff, id & 0xff));
		thread(net, "standin-net");
		return m[0];
	}

	private void thread(Runnable r, String n) {
		Thread t = new Thread(r, n);
		t.setDaemon(true);
		t.start();
	}

	/** One host at a time; a new connection replaces the old one. */
	private void accept(Module m) {
		while (!closed) {
			try {
				final Socket s = server.accept();
				closeQuietly(client);
				client = s;
				final OutputStream out = s.getOutputStream();
				m.setHost(b -> {
					try {
						out.write(b);
						out.flush();
					} catch (IOException e) {
						closeQuietly(s);
					}
				});
				thread(() -> {
					try {
						InputStream in = s.getInputStream();
						for (int c; (c = in.read()) >= 0;) {
							m.fromHost(c);
						}
					} catch (IOException e) {
						// closed
					}
					closeQuietly(s);
				}, "standin-client");
			} catch (IOException e) {
				// server closed
			}
		}
	}

	/** Polls the pty so that close() can end the thread. */
	private void pump(InputStream in, Board b) {
		try {
			while (!closed) {
				if (in.available() > 0) {
					b.put(in.read());
				} else {
					Thread.sleep(2);
				}
			}
		} catch (Exception e) {
			// closed
		}
	}

	private void write(RandomAccessFile f, byte[] b) {
		synchronized (f) {
			try {
				if (!closed) {
					f.write(b);
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	/**
	 * Writes a page (256 or 512 bytes) at addr, in memory and into the store folder, before the
	 * board answers; 256-byte pages of 0xFF count as erased.
	 */
	synchronized void write(int addr, byte[] data) {
		int n = Math.min(data.length, flash.length - addr);
		System.arraycopy(data, 0, flash, addr, n);
		for (int p = 0; p < n; p += 256) {
			byte[] page = Arrays.copyOfRange(data, p, p + 256);
			boolean erased = true;
			for (byte b : page) {
				erased &= b == -1;
			}
			if (erased) {
				pages.remove(addr + p);
			} else {
				pages.put(addr + p, page);
			}
		}
		try (RandomAccessFile f = new RandomAccessFile(new File(store, "flash.bin"), "rw")) {
			f.seek(addr);
			f.write(data, 0, n);
		} catch (IOException e) {
			System.err.println("stand-in: cannot write to " + store + ": " + e);
		}
		save(false);
	}

	/** Writes pages.txt and boot.bin, and with all flash.bin, to the store folder. */
	synchronized void save(boolean all) {
		try (PrintWriter p = new PrintWriter(new File(store, "pages.txt"));
				OutputStream b = new FileOutputStream(new File(store, "boot.bin"))) {
			for (int a : pages.keySet()) {
				p.printf("0x%05X%n", a);
			}
			b.write(bootSettings);
			if (all) {
				try (OutputStream f = new FileOutputStream(new File(store, "flash.bin"))) {
					f.write(flash);
				}
			}
		} catch (IOException e) {
			System.err.println("stand-in: cannot save to " + store + ": " + e);
		}
	}

	/** The 256-byte pages that hold data, by address (copies). */
	public synchronized SortedMap<Integer, byte[]> pages() {
		TreeMap<Integer, byte[]> m = new TreeMap<Integer, byte[]>();
		for (Integer a : pages.keySet()) {
			m.put(a, pages.get(a).clone());
		}
		return m;
	}

	/** The flash image from address 0, 0xFF where erased (a copy). */
	public synchronized byte[] flash() {
		return flash.clone();
	}

	/** The WiFi module's live settings ("group param" -> value). */
	public java.util.Map<String, String> moduleSettings() {
		return uart != null ? uart.settings : tcp != null ? tcp.settings : null;
	}

	/** The boot settings block (a copy); byte 1 holds the LED / LCD setting. */
	public synchronized byte[] bootSettings() {
		return bootSettings.clone();
	}

	/** True while the serial board passes the link through to the WiFi module. */
	public boolean passthrough() {
		return serial != null && serial.through;
	}

	/** The port the WiFi module listens on, or -1. */
	public int tcpPort() {
		return server != null ? server.getLocalPort() : -1;
	}

	/** Pulses the serial board's reset line, as the loader's RTS pulse does on a real port. */
	public void reset() {
		if (serial != null) {
			serial.reset();
		}
	}

	public void close() {
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			notifyAll();
		}
		if (serial != null) {
			serial.close();
		}
		if (net != null) {
			net.close();
		}
		closeQuietly(server);
		closeQuietly(client);
		closeQuietly(pty);
		save(true);
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// nothing to do
		}
	}
}
