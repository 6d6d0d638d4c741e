package milerex;

import java.io.OutputStream;

/**
 * Defines an OutputStream that stores everything written to it in the system log message
 * buffer.  The logger uses it for the stack traces of appended exceptions and errors.
 *
 */
final class LogBufferStream extends OutputStream {
    private Logger iParentLogger = null;

    /**
     * Sets up the output stream parent link
     *
     */
    LogBufferStream(Logger p) {
        super();
        iParentLogger = p;
    }

    /**
     * Writes a byte to the output stream. Converts the byte to a char and appends it to the
     * log buffer.
     */
    public final void write(int b) {
        // Each byte becomes one char, so a character encoded as several bytes arrives as several
        // chars.
        iParentLogger.logBuffer.append((char) b);
    }
}
