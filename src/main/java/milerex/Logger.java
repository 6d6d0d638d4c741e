package milerex;

import java.awt.Color;
import java.util.Enumeration;

/**
 * The Logger class is a combined message logger and catcher.  It redirects the
 * System.out and System.err streams into a graphical dialog for the user and a logger
 * file.  Each message printed to the dialog is also added to the system message log.
 * Provides a communication mechanism to send a message to the user and to store it in
 * the system log at the same time.
 *
 */
public final class Logger {

    /**
     * Package-private because the stream classes append to it directly.
     */
    StringBuffer logBuffer = new StringBuffer();

    LoaderContext loaderContext;
    LogPanel logPanel;

    /** The per-device test log opened by openLogFile. */
    private java.io.FileWriter deviceLog;

    private java.io.PrintStream stdOutStream, stdErrStream, exceptionStream;
    private String lineSeparator = System.getProperty("line.separator");
    /**
     * Captured when the class initializes, before the constructor redirects System.out and
     * System.err. These keep pointing at the real console.
     */
    public static java.io.PrintStream originalOut = System.out, originalErr = System.err;
    private String logFileName = new String("app.log");
    /**
     * Mirroring of System.err to the real console is off until enableConsoleMirror is called.
     */
    boolean consoleMirror = false;


    /**
     * Creates the logger by assigning the system logger streams, the log file and the system
     * information for performance and debugging purposes.  Also assigns the redirected
     * streams to the System.out and System.err streams.
     *
     */
    public Logger(String logFileName, String applicationName) {
        String dialogText;

        this.logFileName = logFileName;

        // The session and dialog must exist before the streams below are created and installed,
        // because the streams reach them through this logger.
        loaderContext = new LoaderContext(this);
        logPanel = new LogPanel(this);
        new java.io.File(logFileName).getAbsoluteFile().getParentFile().mkdirs();

        stdOutStream = new java.io.PrintStream(new ConsoleOutputStream(this), true);
        stdErrStream = new java.io.PrintStream(new DialogLogStream(this), true);
        exceptionStream = new java.io.PrintStream(new LogBufferStream(this), true);

        // From here on, every print to System.out and System.err goes through the logger's
        // streams, including stack traces printed by this class.
        System.setErr(stdErrStream);
        System.setOut(stdOutStream);

        java.util.Calendar cal = java.util.Calendar.getInstance();
        dialogText = new StringBuilder("Logger started at: ").append(cal.getTime()).append(" (").append(System.currentTimeMillis()).append(")").toString();

        logBuffer.append(new StringBuilder(String.valueOf(applicationName)).append(" log file").append(lineSeparator).append(lineSeparator).toString());
        logBuffer.append(new StringBuilder(String.valueOf(dialogText)).append(lineSeparator).toString());

        logBuffer.append(new StringBuilder("JVM System Information:").append(lineSeparator).toString());
        logBuffer.append(lineSeparator);

        // Logs the system properties and system performance data

        java.util.Properties props = System.getProperties();
        // This relies on keys() and elements() walking the unmodified table in the same order,
        // which pairs each key with its value.
        Enumeration e = props.elements();
        Enumeration e2 = props.keys();
        while (e.hasMoreElements()) {
            logBuffer.append(e2.nextElement() + "\t=\t" + e.nextElement().toString() + lineSeparator);
        }

        logBuffer.append(lineSeparator);
        logBuffer.append(lineSeparator);
        logBuffer.append(new StringBuilder("JVM Memory Information:").append(lineSeparator).toString());
        // Kb is integer division by 1024. For example, 1500000 bytes shows as 1464 Kb.
        logBuffer.append(new StringBuilder("Free: ").append(Runtime.getRuntime().freeMemory()).append(" (").append(Runtime.getRuntime().freeMemory() / (1024)).append(" Kb)").append(lineSeparator).toString());
        logBuffer.append(new StringBuilder("Max: ").append(Runtime.getRuntime().maxMemory()).append(" (").append(Runtime.getRuntime().maxMemory() / (1024)).append(" Kb)").append(lineSeparator).toString());
        logBuffer.append(new StringBuilder("Total: ").append(Runtime.getRuntime().totalMemory()).append(" (").append(Runtime.getRuntime().totalMemory() / (1024)).append(" Kb)").append(lineSeparator).toString());
        logBuffer.append(lineSeparator);
        logBuffer.append(lineSeparator);

        String path, content;

        path = logFileName;
        content = logBuffer.toString();
        try {
            // Without the append flag the file is truncated, so each logger starts the file with
            // this header. saveLog then appends to it.
            try (java.io.FileWriter fout = new java.io.FileWriter(path)) {
                fout.write(content);
            }
        }
        catch (Exception e4) {
            e4.printStackTrace();
        }

        // The buffer is reset so saveLog does not write the header a second time.
        logBuffer = new StringBuffer();
    }

    /**
     * Adds a block of memory information to the buffer.
     *
     */
    public final void appendMemoryInfo() {
        logBuffer.append(lineSeparator);
        logBuffer.append(new StringBuilder("JVM Memory Information:").append(lineSeparator).toString());
        logBuffer.append(new StringBuilder("Free: ").append(Runtime.getRuntime().freeMemory()).append(" (").append(Runtime.getRuntime().freeMemory() / (1024)).append(" Kb)").append(lineSeparator).toString());
        logBuffer.append(new StringBuilder("Max: ").append(Runtime.getRuntime().maxMemory()).append(" (").append(Runtime.getRuntime().maxMemory() / (1024)).append(" Kb)").append(lineSeparator).toString());
        logBuffer.append(new StringBuilder("Total: ").append(Runtime.getRuntime().totalMemory()).append(" (").append(Runtime.getRuntime().totalMemory() / (1024)).append(" Kb)").append(lineSeparator).toString());
        logBuffer.append(lineSeparator);
    }

    /**
     * Raw appending of text to the log buffer.
     *
     */
    protected final void appendRaw(String msg) {
        logBuffer.append(msg);
    }

    /**
     * Provides a method to log an exception
     *
     */
    public final void logException(Throwable e, String message) {
        printToWindow(new StringBuilder("Logged Exception at ").append(System.currentTimeMillis()).append(": ").append(message).append(lineSeparator).toString(), java.awt.Color.ORANGE);
        // The stack trace goes to the redirected System.err, so it appears red in the dialog and
        // also enters the log buffer.
        e.printStackTrace();
    }

    /**
     * Provides a method to log a linkage error
     *
     */
    public final void logLinkageError(LinkageError e, String message) {
        printToWindow(new StringBuilder("Logged Linkage Error at ").append(System.currentTimeMillis()).append(": ").append(message).append(lineSeparator).toString(), java.awt.Color.ORANGE);
        e.printStackTrace();
    }

    /**
     * Appends a linkage error stack trace to the buffer.
     *
     */
    public final void appendLinkageError(LinkageError e, String message) {
        logBuffer.append(new StringBuilder("Linkage error (").append(java.util.Calendar.getInstance().getTime().toString()).append(") : ").append(message).append(lineSeparator).toString());
        // exceptionStream writes only to the log buffer, so this trace never reaches the dialog.
        e.printStackTrace(exceptionStream);
    }

    /**
     * Appends an exception stack trace to the buffer.
     *
     */
    public final void appendException(Throwable e, String message) {
        // Unlike appendLinkageError, no timestamp is added.
        logBuffer.append(new StringBuilder("").append(message).append(lineSeparator).toString());
        e.printStackTrace(exceptionStream);
    }

    /**
     * Shows a plain string message to the user in the given color.
     *
     */
    public final void showMessage(String msg, Color c) {
        logPanel.printColored(new StringBuilder(String.valueOf(msg)).append(lineSeparator).toString(), c);
    }

    /**
     * Shows an informational string message to the user in light gray.
     *
     */
    public final void showInfo(String msg) {
        logPanel.printColored(new StringBuilder(String.valueOf(msg)).append(lineSeparator).toString(), java.awt.Color.LIGHT_GRAY);
    }

    /**
     * Adds a plain message to the system log without timestamp
     *
     */
    public final void logPlain(String msg) {
        appendMessage(msg, false, true);
    }

    /**
     * Adds a plain message to the system log with a timestamp
     *
     */
    public final void logTimestamped(String msg) {
        appendMessage(msg, true, true);
    }

    /**
     * Adds a message to the system log buffer
     *
     */
    public final void appendMessage(String msgString, boolean timeStamped, boolean crAppend) {
        // With timeStamped the message gets the prefix "Message (<date>) : ", and with crAppend a
        // line separator is added after it.
        logBuffer.append(new StringBuilder((timeStamped == true ? new StringBuilder("Message (").append(java.util.Calendar.getInstance().getTime().toString()).append(") : ").toString() : "")).append(msgString).append((crAppend == true ? lineSeparator : "")).toString());
    }

    /**
     * Outputs the system buffer to the log file
     *
     */
    public final void saveLog() {
        String path, content;

        path = logFileName;
        content = logBuffer.toString();

        try {
            // Opened in append mode so entries follow the header.
            try (java.io.FileWriter fout = new java.io.FileWriter(path, true)) {
                fout.append(content);
            }
        }
        catch (Exception re) {
            re.printStackTrace();
        }

        // The buffer is emptied whether or not the write succeeded.
        logBuffer = new StringBuffer();
    }


    public final LoaderContext getLoaderContext() {
        return loaderContext;
    }

    public final LogPanel getLogPanel() {
        return logPanel;
    }

    /**
     * Affects only the System.err path through DialogLogStream.
     */
    public final void disableConsoleMirror() {
        consoleMirror = false;
    }

    public final void enableConsoleMirror() {
        consoleMirror = true;
    }

    /**
     * Writes to the error window, or to System.out while there is none (before Init creates it,
     * and always in command-line mode).
     */
    private void printToWindow(String text, Color c) {
        if (loaderContext.window == null) System.out.print(text); else loaderContext.window.print(text, c);
    }

    /** Opens the per-device test log (appending), closing the one open before. */
    public final void openLogFile(String path) {
        closeLogFile();
        try { deviceLog = new java.io.FileWriter(path, true); } catch (Exception e) { logException(e, "Opening " + path + " failed!"); }
    }

    /** Writes a line to the per-device test log, if one is open. */
    public final void writeToFile(String msg) {
        try { if (deviceLog != null) { deviceLog.write(msg + lineSeparator); deviceLog.flush(); } } catch (Exception e) { appendException(e, "Writing the device log failed!"); }
    }

    public final void closeLogFile() {
        try { if (deviceLog != null) deviceLog.close(); } catch (Exception e) { appendException(e, "Closing the device log failed!"); }
        deviceLog = null;
    }

    // The names the program's classes call, each an alias of one of the operations above.
    public final void info(String msg) { showInfo(msg); }
    public final void logInfo(String msg) { showInfo(msg); }
    public final void notice(String msg) { showInfo(msg); }
    public final void log(String msg) { showInfo(msg); }
    public final void print(String msg) { showInfo(msg); }
    public final void log(String msg, Color c) { showMessage(msg, c); }
    public final void print(String msg, Color c) { showMessage(msg, c); }
    public final void printColored(String msg, Color c) { showMessage(msg, c); }
    public final void logColored(String msg, Color c) { showMessage(msg, c); }
    public final void logHeadline(String msg) { showMessage("------ " + msg + " ------", Color.CYAN); }
    public final void separator() { showInfo("----------------------------------------"); }
    public final void debug(String msg) { logPlain(msg); }
    public final void logDebug(String msg) { logPlain(msg); }
    public final void print(String msg, boolean timeStamped, boolean crAppend) { appendMessage(msg, timeStamped, crAppend); }
    public final void printStatus(String msg, boolean timeStamped, boolean crAppend) { appendMessage(msg, timeStamped, crAppend); }
    public final void error(Throwable e, String msg) { logException(e, msg); }
    public final void logError(Throwable e, String msg) { logException(e, msg); }
    public final void printException(Throwable e, String msg) { logException(e, msg); }
    public final void warn(Throwable e, String msg) { appendException(e, msg); }
    public final void reportException(Throwable e, String msg) { appendException(e, msg); }
    public final void logWarning(Throwable e, String msg) { appendException(e, msg); }
    public final void flush() { saveLog(); }
    public final void logBlank() { saveLog(); }
    public final void newLine() { saveLog(); }
    public final void clear() { saveLog(); }
    public final void reset() { saveLog(); }
    public final void clearStatus() { saveLog(); }
    public final void setCommandLineMode() { enableConsoleMirror(); }
    public final void setGuiMode() { disableConsoleMirror(); }
    public final void stop() { closeLogFile(); }
}
