/*
 * Writes small Intel HEX files built record by record, loads them with HexUploader.load and checks
 * the image's range, bytes and CRC, and that a wrong checksum, a malformed line or a missing file
 * throws. System.out and System.err are saved before the logger is built and set back after the
 * class.
 */
package milerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HexUploaderTest.java
 * Loads small HEX files written here and checks the image, and that bad files are rejected.
 */
public class HexUploaderTest {

	private static PrintStream out = System.out, err = System.err;

	@BeforeClass
	public static void startLogger() throws Exception {
		// Built only when no other class in the same run has set one already.
		if (Global.logger == null) {
			Global.logger = new Logger(File.createTempFile("hexuploader", ".log").getPath(), "HexUploaderTest");
		}
	}

	@AfterClass
	public static void restoreStreams() {
		System.setOut(out);
		System.setErr(err);
	}

	/** One HEX record with its checksum, plus delta on the checksum. */
	private static String record(int address, int type, int[] bytes, int delta) {
		StringBuilder s = new StringBuilder(String.format(":%02X%04X%02X", bytes.length, address, type));
		// The checksum covers the length, both address bytes, the type and the data. E.g. 8 bytes
		// 0x30..0x37 at 0x0010: 8 + 0x10 + 412 = 436, and -436 & 0xff = 0x4C.
		int sum = bytes.length + (address >> 8) + (address & 0xff) + type;
		for (int b : bytes) {
			s.append(String.format("%02X", b));
			sum += b;
		}
		// delta is added after negating, so delta 1 makes the checksum one too high.
		return s.append(String.format("%02X", (-sum + delta) & 0xff)).toString();
	}

	private static String write(String... lines) throws Exception {
		File f = File.createTempFile("test", ".hex");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		for (String line : lines) {
			// CRLF line ends, as in HEX files written on Windows.
			w.write(line + "\r\n");
		}
		w.close();
		return f.getPath();
	}

	private static int[] bytes(int from, int count) {
		int[] b = new int[count];
		for (int i = 0; i < count; i++) {
			b[i] = from + i;
		}
		return b;
	}

	@Test
	public void loadsImage() throws Exception {
		String path = write(record(0x0000, 0, bytes(0xA0, 16), 0), record(0x0010, 0, bytes(0x30, 8), 0), ":00000001FF");
		HexUploader loader = new HexUploader();
		loader.load(path);
		assertEquals(0, loader.data.start);
		// 16 + 8 bytes with no gap give an image from 0 up to 24.
		assertEquals(24, loader.data.end);
		// The CRC starts at 0xffff and runs over each byte in order through the same crc16 the
		// program uses, so it must equal the loader's.
		char crc = 0xffff;
		for (int i = 0; i < 24; i++) {
			assertEquals(i < 16 ? 0xA0 + i : 0x30 + i - 16, loader.data.get(i));
			crc = WlanConfigurator.crc16(crc, (char) loader.data.get(i));
		}
		assertEquals(crc, loader.data.crc);
		assertEquals(new File(path).getName(), loader.data.file.getName());
	}

	/** A blank line is skipped, and the address records (types 4, 3, 5) put nothing in the image. */
	@Test
	public void blankLinesAndAddressRecordsLeaveTheImage() throws Exception {
		HexUploader loader = new HexUploader();
		// Type 4 with upper address 0, type 3 and type 5 are the standard extended address and
		// start address records; none of them adds bytes.
		loader.load(write(record(0x0000, 4, new int[] {0, 0}, 0), record(0x0000, 0, bytes(0xA0, 16), 0), "",
				record(0x0000, 3, bytes(1, 4), 0), record(0x0000, 5, bytes(1, 4), 0), ":00000001FF"));
		assertEquals(16, loader.data.end);
		for (int i = 0; i < 16; i++) {
			assertEquals(0xA0 + i, loader.data.get(i));
		}
	}

	@Test
	public void rejectsWrongChecksum() throws Exception {
		expectFormatError(write(record(0x0000, 0, bytes(1, 16), 1), ":00000001FF"));
	}

	@Test
	public void rejectsMalformedLine() throws Exception {
		// ZZ is not a hex digit pair; ":1000" stops inside the address.
		expectFormatError(write(":10000000ZZ0102030405060708090A0B0C0D0E0F00", ":00000001FF"));
		expectFormatError(write(":1000", ":00000001FF"));
	}

	@Test(expected = FileNotFoundException.class)
	public void rejectsMissingFile() throws Exception {
		// A name expected not to exist in the temp folder.
		new HexUploader().load(new File(System.getProperty("java.io.tmpdir"), "no-such-file.hex").getPath());
	}

	/**
	 * Any exception other than FileNotFoundException counts as the file being refused.
	 */
	private static void expectFormatError(String path) {
		try {
			new HexUploader().load(path);
			fail("accepted " + path);
		} catch (FileNotFoundException e) {
			fail("file not found: " + path);
		} catch (Exception e) {
			// the wrong-hex-format branch of the loader panels
		}
	}
}
