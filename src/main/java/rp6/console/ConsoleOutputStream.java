package rp6.console;

import java.io.OutputStream;

/**
 * ConsoleOutputStream.java</p>
 * Out stream for logging facility
 *  
 */

final class ConsoleOutputStream extends OutputStream{

	private SystemLogger owner;
	
	/**
	 * Constructor
	 * 
	 * @param owner Reference to SystemLogger 
	 */
	ConsoleOutputStream(SystemLogger owner) {
		this.owner = owner;
	}

	@Override
	public void  write(int b) {
		// Each byte becomes one char, so multi-byte encodings are not decoded into characters.
		this.owner.logDialog.appendText(String.valueOf((char) b));
		this.owner.logBuffer.append((char) b);
		if (this.owner.consoleMirror){
			// The mirror gets the raw byte, not the char.
			SystemLogger.originalOut.write(b);
		}
	}// end write
	
}// ConsoleOutputStream
