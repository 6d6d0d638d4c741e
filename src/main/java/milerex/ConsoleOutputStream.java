package milerex;

import java.io.OutputStream;

/**
 * ConsoleOutputStream.java</p>
 * Out stream for logging facility
 *  
 */

final class ConsoleOutputStream extends OutputStream{

	private Logger owner;
	
	/**
	 * Constructor
	 * 
	 * @param owner Reference to Logger 
	 */
	ConsoleOutputStream(Logger owner) {
		this.owner = owner;
	}

	@Override
	public void  write(int b) {
		// Each byte becomes one char, so multi-byte encodings are not decoded into characters.
		this.owner.logPanel.print(String.valueOf((char) b));
		this.owner.logBuffer.append((char) b);
		if (this.owner.consoleMirror){
			// The mirror gets the raw byte, not the char.
			Logger.originalOut.write(b);
		}
	}// end write
	
}// ConsoleOutputStream
