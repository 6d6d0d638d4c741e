package milerex;

import java.awt.Color;
import java.io.OutputStream;

import javax.swing.text.StyleConstants;

/**
 * Defines an OutputStream to capture the logged System.err messages and store them into the
 * attached console dialog.  Also appends the messages to the system log message buffer.  This is
 * assigned to the System.err PrintStream.
 *
 */
final class DialogLogStream extends OutputStream {
    private Logger iParentLogger = null;

    /**
     * Sets up the output stream parent link
     *
     */
    DialogLogStream(final Logger p) {
        super();
        this.iParentLogger = p;
    }

    /**
     * Writes a byte as a red char to the console dialog and appends it to the log buffer.
     * While console mirroring is enabled the byte also goes to the original System.err.
     */
    public final void write(final int b) {
        // Every byte sets the shared writer style to red, so text later inserted with that style
        // is red as well.
        LoaderContext session = this.iParentLogger.loaderContext;
        String text = String.valueOf((char) b);
        ConfigBinder writer = session.window;
        // Until Init creates the error window, and always in command-line mode, the byte only goes
        // to the log buffer (and the console mirror).
        if (writer != null) {
            StyleConstants.setForeground(writer.style, Color.RED);
            try {
                writer.document.insertString(writer.document.getLength(), text, writer.style);
            }
            catch (Exception e) {
                // This goes to System.out, not System.err, so the failure report does not re-enter
                // this stream.
                System.out.println("Exception in ExceptionDialog...");
            }
            writer.hasNewText = true;
        }
        this.iParentLogger.logBuffer.append((char) b);
        // originalErr is the console stream from before redirection, so mirrored bytes do not loop
        // back here.
        if (this.iParentLogger.consoleMirror == true) {
            Logger.originalErr.write(b);
        }
    }
}
