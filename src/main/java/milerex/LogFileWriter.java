package milerex;

import java.io.FileWriter;

/**
 * LogFileWriter.java</p>
 * Appends text to a log file, creating the file if needed.
 */
final class LogFileWriter {

	/**
	 * A failure is logged, not rethrown.
	 */
	static void write(String text, String path) {
		try {
			FileWriter out = new FileWriter(path, true);
			out.write(text);
			out.close();
		} catch (Exception e) {
			Global.logger.error(e, "Writing " + path + " failed!");
		}
	}
}
