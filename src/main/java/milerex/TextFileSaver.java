package milerex;

import java.io.File;
import java.io.FileWriter;

/**
 * This class provides functionality to write text to a file.
 */
public final class TextFileSaver {

	/**
	 * Overwrites the file with the text. A failure is printed, not rethrown, and the file is
	 * closed either way.
	 */
	public static void saveText(String text, File selectedFile) {
		try (FileWriter out = new FileWriter(selectedFile)) {
			out.write(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
