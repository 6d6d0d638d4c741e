package standin;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Board.java
 *
 * The stand-in board on one link (the serial port, or the WiFi module's serial line): its
 * bootloader and, once started, its program, which echoes every line it receives.
 */
final class Board implements Runnable {

	/** Queue token for a pulse of the reset line. */
	private static final int RESET = -2;
	/** A serial bootloader takes this many ms of silence as a reset (see Device). */
	static final long QUIET = 1000;

	private static final class Reset extends Exception {
	}

	private final Device dev;
	/** Serial: 256-byte pages, resets only seen as silence. Network: 512-byte pages. */
	private final boolean serial;
	private final Consumer<byte[]> out;
	private final LinkedBlockingQueue<Integer> in = new LinkedBlockingQueue<Integer>();
	private volatile boolean closed = false;
	private boolean running = false;
	/** Pages received so far, for Device.noise and Device.lose. */
	private int pagesIn = 0;
	/** Serial: bytes pass to and from the WiFi module's UART (after 18 or 20) until a reset. */
	volatile boolean through = false;

	Board(Device dev, boolean serial, Consumer<byte[]> out) {
		this.dev = dev;
		this.serial = serial;
		this.out = out;
	}

	/** A byte from the link. */
	void put(int b) {
		in.add(b & 0xff);
	}

	/** A pulse of the reset line: the board restarts in its bootloader. */
	void reset() {
		in.add(RESET);
	}

	void close() {
		closed = true;
		in.add(RESET);
	}

	@Override
	public void run() {
		while (!closed) {
			try {
				send(banner());
				bootloader();
				app();
			} catch (Reset r) {
				running = false;
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private String banner() {
		return !serial || dev.name.contains("WIFI") ? "[WIFIBOOT]\n" : "[RP6BOOT]\n";
	}

	private int read() throws Reset, InterruptedException {
		long quiet = !serial ? 0 : through ? 2 * QUIET : running ? dev.appIdle : QUIET;
		Integer b = quiet > 0 ? in.poll(quiet, TimeUnit.MILLISECONDS) : in.take();
		if (b == null || b == RESET || closed) {
			throw new Reset();
		}
		return b;
	}

	/** Reads the rest of a line whose first character was read. */
	private String line(int first) throws Reset, InterruptedException {
		StringBuilder s = new StringBuilder().append((char) first);
		for (int c; s.length() < 32 && (c = read()) != '\n';) {
			s.append((char) c);
		}
		return s.toString().trim();
	}

	private void send(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) s.charAt(i);
		}
		out.accept(b);
	}

	private void send(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) v[i];
		}
		out.accept(b);
	}

	/** Answers bootloader commands; returns when the program is started. */
	private void bootloader() throws Reset, InterruptedException {
		while (true) {
			int c = read();
			switch (c) {
				case 'H': // ID: 4 text bytes, board ID, firmware major.minor, board revision, 0
					String t = banner();
					send(t.charAt(1), t.charAt(2), t.charAt(3), t.charAt(4), dev.id, Device.FW_MAJOR, Device.FW_MINOR, 1, 0);
					break;
				case 149:
				case 150: // battery reading, low byte first
					send(dev.battery & 0xff, dev.battery >> 8 & 0xff);
					break;
				case '5': // high speed: 'F', then the program's 0xAA preamble ends with 0x99
					send('F');
					while (read() != 0x99) {
					}
					send('V');
					break;
				case 'I':
					send('g');
					break;
				case 'K':
					pages();
					break;
				case 41: // memory info: boot mode, multipoint, protection address - 0x30000, start vector
					int top = dev.memEnd - 0x30000;
					byte[] s = dev.bootSettings;
					send(s[6], s[2], top >> 8, top, s[5], s[4], s[3]);
					break;
				case 40: // disable protection
					send('V');
					break;
				case 24: // read the boot settings: 30 bytes and a trailing 0
					byte[] r = new byte[31];
					System.arraycopy(dev.bootSettings, 0, r, 0, 30);
					out.accept(r);
					break;
				case 95: // write the boot settings
					for (int i = 0; i < 30; i++) {
						dev.bootSettings[i] = (byte) read();
					}
					break;
				case 145:
				case 147: // LEDs / LCD during boot off / on, kept in the settings' LCD byte
					dev.bootSettings[1] = (byte) (c == 147 ? 255 : 0);
					break;
				case 32: // store the settings
					dev.save(false);
					break;
				case '[':
					if (line(c).equals("[WIFIBOOT_START]")) {
						send("[ACK]\n");
					}
					break;
				case 18:
				case 20: // (20: restart the WiFi module, then) pass through to its UART until a reset
				case 19: // restart the WiFi module
					if (serial && dev.uart != null) {
						through = c != 19;
						if (c != 18) {
							dev.uart.reboot();
						}
						if (through) {
							passthrough();
						}
					}
					break;
				case 21: // the UART rate to the WiFi module: 0 and the rate byte
					read();
					read();
					break;
				case 's': // network: the line "start_program"
					if (!serial && !line(c).equals("start_program")) {
						break;
					}
				case 15: // start the program
					return;
				default: // 54 (vectors), 0xAA and anything else: no answer
					break;
			}
		}
	}

	private void passthrough() throws Reset, InterruptedException {
		through = true;
		try {
			while (true) {
				dev.uart.fromHost(read());
			}
		} finally {
			through = false;
		}
	}

	/** Page upload after 'K': each page is asked for with '[' and checked by its CRC16. */
	private void pages() throws Reset, InterruptedException {
		int size = serial ? 256 : 512;
		send('[');
		while (true) {
			int c = read();
			if (c == 0) { // serial: end of upload
				return;
			}
			if (c == '[') { // network: "[P]" comes before each page, "[E]" ends the upload
				if (line(c).equals("[E]")) {
					if (!serial) {
						send("[READY]\n"); // the flash is written, the program can be started
					}
					return;
				}
				continue;
			}
			if (c != 0xaa) {
				continue;
			}
			int[] head = { c, read(), read(), read() };
			char crc = 0xffff;
			for (int h : head) {
				crc = crc16(crc, h);
			}
			byte[] data = new byte[size];
			for (int i = 0; i < size; i++) {
				data[i] = (byte) read();
				crc = crc16(crc, data[i]);
			}
			int got = read() | read() << 8;
			if (++pagesIn == dev.noise) {
				got ^= 1; // garbled on the line
			}
			read(); // closing 0xAA
			int addr = head[2] << 16 | head[3] << 8;
			if (pagesIn == dev.lose) {
				continue; // lost on the link: no answer
			} else if (got != crc) {
				send('M', '[');
			} else if (addr < dev.memStart || addr > dev.memEnd) {
				send('B', 'c');
				return;
			} else {
				dev.write(addr, data);
				send('B', ']', '[');
			}
		}
	}

	/** The running program: echoes each line. */
	private void app() throws Reset, InterruptedException {
		running = true;
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (true) {
			int c = read();
			line.write(c);
			if (c == '\n' || c == '\r') {
				out.accept(line.toByteArray());
				line.reset();
			}
		}
	}

	/** CRC16 with the reflected CCITT polynomial 0x8408, as the loader computes it. */
	static char crc16(char crc, int b) {
		int c = (b ^ crc) & 0xff;
		c = (c ^ c << 4) & 0xff;
		return (char) ((c << 8 | crc >> 8 & 0xff) ^ c >> 4 ^ c << 3);
	}
}
