package rp6.console;

/**
 * CharSink.java
 * 
 * Interface for character data sinks.
 * 
 */

public interface CharSink {

	/**
	 * Output arrives one character per call; clear and flush are separate operations.
	 */
	public void writeChar( char c );
		
	public void clear();
	
	public void flush();
	
}// end CharSink
