/*
 * Runs a button-started production test of a WLAN module as a numbered state machine. A button
 * press in actionPerformedLocked resets the per-run data, checks the RSSI threshold, picks a first
 * step and starts a worker thread, and runStateMachineLocked performs whatever step is stored in
 * state. Steps finish asynchronously, and their outcomes arrive through taskFinished,
 * taskSucceeded, onData, onCharReceived and onStatus. These callbacks choose the next state, count
 * retries against per-step limits and start another worker. The button handler, the step runner,
 * taskFinished and startWorker exclude each other on stateLock, while the other callbacks read and
 * write the same fields without it. Results collect in logBuffer and csvBuffer, which
 * saveSummaryLog and saveCsvLog write out and empty, and reportFailure closes the CSV row of a
 * failed run.
 */
package milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This window drives the WLAN module test. It configures over the serial bootloader, connects over
 * the network, samples RSSI, uploads and starts the selftest, and writes a summary log and one CSV
 * row per run. The state field holds the current step, and 255 means idle.
 */
public final class SelftestWindow extends JFrame implements StatusListener, WiFlyListener, ConnectionListener, ActionListener, WindowListener {
    /**
     * Starts the full run at step 42 through the FACTORY_RESET action command set in the
     * constructor. The other two buttons enter the same sequence later, at step 1 and at step 9.
     */
    private CommandButton factoryResetButton = new CommandButton("1. Factory Reset + Run ALL 1+2+3", (byte) 0);
    /**
     * Starts at step 1 with testMode 1. The factory reset and the initial configure are skipped,
     * and the CSV row is labelled DEFAULT CONFIG.
     */
    private CommandButton defaultConfigButton = new CommandButton("2. Run default WIFI config!", (byte) 0);
    /**
     * Starts at step 9 with testMode 2. This reads the module info and jumps to the connection
     * test in step 4 without configuring the module.
     */
    private CommandButton testConnectionButton = new CommandButton("3. Test connection + Run Selftest", (byte) 0);
    /**
     * Read only when a button starts a run, so edits made during a run take effect at the next
     * press. The field is four columns wide, and actionPerformedLocked accepts one to three
     * characters.
     */
    private JTextField rssiThresholdField = new JTextField("-40", 4);
    /**
     * Platform line separator, used for every line in both the summary log and the CSV file, so
     * both files follow the host's line endings.
     */
    private String lineSeparator;
    private JPanel outerPanel;
    private JPanel contentPanel;
    private JPanel noteRowPanel;
    private JPanel factoryRowPanel;
    private JPanel mainPanel;
    private JPanel defaultRowPanel;
    private JPanel connectionRowPanel;
    private JPanel progressRowPanel;
    private JPanel statusRowPanel;
    /**
     * Package-visible, unlike responseArea. It is written directly from whichever thread runs the
     * step or callback, and also through showStatus on the Swing event thread.
     */
    JTextArea statusArea;
    /**
     * Shows the module response, the MAC and the RSSI summary. taskFinished colours it green or
     * red by the RSSI result.
     */
    private JTextArea responseArea;
    /**
     * Overall progress in percent, 0 to 100 with a % suffix. Steps set it directly rather than
     * through invokeLater, and the value jumps between steps, for example 40 at the connect test
     * and 100 after start_program.
     */
    private ProgressIndicator progressGauge;
    /**
     * Package-visible because ProgressUpdater sets it directly. It is built with showValue false,
     * so ProgressIndicator paints the green meter colour over the red bar colour and draws the
     * label instead of a number. Its maxValue is 80, so at the preferred width of 185 pixels a
     * sample of 38 fills (int)(38 x 185 / 80) = 87 pixels from the left.
     */
    ProgressIndicator rssiGauge;
    /**
     * Summary log text for the current run. It is null until the first button press and replaced
     * at each run start. Every saveSummaryLog call empties it, so whatever is appended in between
     * is written at the next save.
     */
    private StringBuffer logBuffer;
    /**
     * One CSV row per run, opened with a line separator and the start time. Columns are appended
     * in header order as the run goes on, and saveCsvLog writes and empties the buffer at each
     * save point.
     */
    private StringBuffer csvBuffer;
    /**
     * Serial configurator session of the current step. Each serial step replaces it after removing
     * the old one from the serial port listeners. taskFinished reads versionText and macText from
     * it after an info step.
     */
    private WlanConfigurator moduleSession;
    /**
     * Network session of the current connect or upload. Each new one is created with this frame as
     * a listener, and stopTimeout is called on the old one before it is replaced.
     */
    private MileRex milerex;
    /**
     * Holds the hex file loaded in step 6 or 8. Its data field is null after a failed load, and
     * the upload is then skipped.
     */
    private HexUploader moduleLoader;
    private int rssiThreshold;
    /**
     * Raw text from the configurator's macText. The MAC is cut from its first line, and the whole
     * text is compared with lastModuleInfo to detect a new module.
     */
    private String moduleInfo;
    private String lastModuleInfo; // the module of the run before, compared to decide on a new test IP
    /**
     * MAC as parsed in step 1 or 9. It names the per-module log file.
     */
    private String macAddress;
    /**
     * Firmware text taken from the configurator's versionText. It appears in the response area and
     * as the firmware column of the CSV row.
     */
    private String moduleResponse;
    /**
     * RSSI magnitudes by sample index, for example 38 for -38 dBm. Index 0 is stored but left out
     * of every average, median, minimum and maximum.
     */
    private int[] rssiValues;
    /**
     * Current step number. Button presses, the step runner and the listener callbacks all write
     * it, and only the value 255 lets the next button press start a run.
     */
    private int state;
    /**
     * Rises by 1 when a different MAC is seen or a bootload timeout hits step 4, and by 5 after a
     * failed connect in openNetworkConnection. Either way it wraps to 30 once it passes 250.
     */
    private int ipLastOctet;
    /**
     * 0 for the full run, 1 for the default config run and 2 for the connection-only run. It
     * chooses the result label both in the passing CSV row and in reportFailure.
     */
    private int testMode;
    /**
     * True from step 55 until a PASS or FAIL marker arrives. onData matches selftest markers only
     * while it is set.
     */
    private boolean selftestRunning;
    /**
     * 1 after a failing RSSI average, 0 otherwise. While it is 1, step 5 prints no per-sample
     * warnings. Most steps clear it on entry.
     */
    private int rssiFailed;
    /**
     * Next sample slot in step 5. It is set to 0 when the connect test passes and advanced by each
     * REFRESH RSSI OK! event, so it stands at 11 after a passing sample series.
     */
    private int rssiIndex;
    /**
     * One retry count for the whole run. Each failure handler compares it with its own limit (1,
     * 3, 4 or 5) and increments it afterwards.
     */
    private int retryCount;
    /**
     * Set to 1 once a failure event has been acted on in the current step. Repeated failure events
     * for the same attempt are then ignored until a step entry clears it.
     */
    private int errorHandled;
    /**
     * Set by taskSucceeded after an upload. onData clears it on [READY], and step 55 polls it
     * while it waits.
     */
    private boolean readyWaiting;
    /**
     * True between an upload started in step 6 or 8 and the next taskSucceeded call.
     */
    private boolean uploadPending;
    /**
     * 0 while serial characters are ignored, 1 while step 6 watches for the boot marker, and 2
     * once onCharReceived has seen it.
     */
    private int uploadPhase;
    /**
     * Serial characters collected by onCharReceived in phase 1. It is cleared whenever the phase
     * changes or a run ends.
     */
    private StringBuffer uploadBuffer;
    // The steps exclude each other on this lock, not on the frame, whose monitor AWT's event thread
    // also takes (Frame.getState) while it holds the tree lock that a step waits for.
    private final Object stateLock = new Object();

    /**
     * Builds the fixed-size window, the two gauges and the button rows. It registers this frame
     * with Global.loader and Global.serialPort before it marks itself idle.
     */
    public SelftestWindow() {
        // Read once here, so a later change of the system property does not affect the separators
        // written by this frame.
        this.lineSeparator = System.getProperty("line.separator");
        this.outerPanel = new JPanel();
        this.contentPanel = new JPanel();
        this.noteRowPanel = new JPanel();
        this.factoryRowPanel = new JPanel();
        this.mainPanel = new JPanel();
        this.defaultRowPanel = new JPanel();
        this.connectionRowPanel = new JPanel();
        this.progressRowPanel = new JPanel();
        this.statusRowPanel = new JPanel();
        this.statusArea = new JTextArea("");
        this.responseArea = new JTextArea("");
        // Progress gauge: 190 x 18 pixels, a range of plus or minus 100, and a decimal value with
        // a % suffix in white text on a dark blue bar.
        this.progressGauge = new ProgressIndicator(190, 18, 100, true, "", "%", new Color(10, 20, 70), Color.BLACK,
                new Color(100, 150, 200), new Color(180, 220, 250), Color.WHITE, 0, 0, Color.BLACK);
        // RSSI gauge: 185 x 18 pixels with a range of 80. With showValue false it becomes a
        // green-on-red meter that shows a text label rather than a number.
        this.rssiGauge = new ProgressIndicator(185, 18, 80, false, "", "", new Color(10, 20, 70), Color.BLACK,
                new Color(200, 0, 0), Color.BLACK, Color.WHITE, 2, 0, new Color(0, 200, 0));
        // The hex file is loaded later, in each upload step. Nothing is read here.
        this.moduleLoader = new HexUploader();
        // This is a magnitude in dB without the sign, matching the "-40" in the threshold field.
        this.rssiThreshold = 40;
        // Fifteen slots cover sample indexes 0 to 10 and the higher index values reached after the
        // last sample.
        this.rssiValues = new int[15];
        // Zero only while the constructor runs. The constructor ends by setting 255.
        this.state = 0;
        // This is the last octet of the module's test IP, after the subnet prefix of the selftest
        // settings. It stays within 30 to 250.
        this.ipLastOctet = Global.lastTestIp;
        this.testMode = 0;
        this.selftestRunning = false;
        this.rssiFailed = 0;
        this.rssiIndex = 0;
        this.retryCount = 0;
        this.errorHandled = 0;
        this.readyWaiting = false;
        this.uploadPending = false;
        this.uploadPhase = 0;
        this.uploadBuffer = new StringBuffer();
        // The title is the program title from the messages bundle with this window's purpose
        // appended.
        setTitle(Global.messages.getString("main.program_title")
                + " - WIFI AUTO CONFIGURE AND RSSI TEST");
        setIconImage(Global.icon);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // This centres the fixed 635 x 460 window; 317 and 230 are about half its width and
        // height.
        setBounds((screenSize.width / 2) - 317, (screenSize.height / 2) - 230, 635, 460);
        // The frame handles its own window events. Closing only hides it, as windowClosing shows.
        addWindowListener(this);
        // Not resizable, so the fixed text area sizes and the centred bounds stay as set.
        setResizable(false);
        // These action commands are the exact strings that actionPerformedLocked compares. A
        // change here needs the same change there.
        this.factoryResetButton.setActionCommand("FACTORY_RESET");
        this.defaultConfigButton.setActionCommand("WIFI_RUN_DEFAULT_SCRIPT");
        this.testConnectionButton.setActionCommand("TEST_CONNECTION");
        this.defaultConfigButton.addActionListener(this);
        this.testConnectionButton.addActionListener(this);
        this.factoryResetButton.addActionListener(this);
        // Rows are stacked top to bottom in the order they are added below: the note, the three
        // button rows, the gauges, then the status areas.
        this.mainPanel.setLayout(new BoxLayout(this.mainPanel, BoxLayout.Y_AXIS));
        this.noteRowPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        // HTML in the JLabel provides the line breaks and the bold and underlined words.
        this.noteRowPanel.add(new JLabel(
                "<html><body>Note: Button 1. runs all steps 1+2+3, button 2. runs 2+3, button 3. runs 3 only. You usually<br>only need Button 1! This configures the Module, tests WIFI Connection and <b><u>STARTS</u></b><br>the Selftest. You still have to <b>watch the Selftest output manually</b> in the NETWORK<br>TERMINAL Window! ATTENTION: The used WLAN Router must be configured properly like<br>in the config scripts! <b>PLEASE DO NOT CLICK ON ANYTHING ELSE WHILE THE TEST RUNS!</b></body></html>"));
        this.mainPanel.add(this.noteRowPanel);
        this.factoryRowPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        this.factoryRowPanel.add(this.factoryResetButton);
        this.factoryRowPanel.add(new JLabel(
                "<html><body>&lt;&lt;&lt;--- USE THIS BUTTON ONLY in normal case<br>(runs all steps 1+2+3)!</body></html>"));
        this.mainPanel.add(this.factoryRowPanel);
        this.defaultRowPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        this.defaultRowPanel.add(this.defaultConfigButton);
        this.defaultRowPanel.add(new JLabel(
                "<html><body>&lt;- IF initial configure is done already,<br>ONLY then use this button (runs 2+3)!</body></html>"));
        this.mainPanel.add(this.defaultRowPanel);
        this.connectionRowPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        this.connectionRowPanel.add(this.testConnectionButton);
        // Leading spaces in the label text push the threshold field to the right, away from the
        // button.
        this.connectionRowPanel.add(new JLabel("              RSSI Threshold: "));
        this.connectionRowPanel.add(this.rssiThresholdField);
        this.connectionRowPanel.add(new JLabel("dBm"));
        this.mainPanel.add(this.connectionRowPanel);
        this.progressRowPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        this.progressRowPanel.add(new JLabel("Progress:"));
        this.progressRowPanel.add(this.progressGauge);
        this.progressRowPanel.add(new JLabel("           RSSI: "));
        this.progressRowPanel.add(this.rssiGauge);
        this.mainPanel.add(this.progressRowPanel);
        // Monospaced fonts keep the multi-line letter banners written to statusArea aligned column
        // by column.
        this.statusArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
        this.responseArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
        // Preferred sizes fix both areas at 155 pixels high. The frame is not resizable, so the
        // areas do not grow with their text.
        this.statusArea.setPreferredSize(new Dimension(235, 155));
        this.statusArea.setEditable(false);
        this.statusArea.setBorder(UiStyles.panelBorder);
        this.responseArea.setPreferredSize(new Dimension(290, 155));
        this.responseArea.setEditable(false);
        this.responseArea.setBorder(UiStyles.panelBorder);
        // Black background and white text are the idle colours. actionPerformedLocked restores
        // them at each run start after red, green or orange results.
        this.statusArea.setBackground(Color.BLACK);
        this.statusArea.setForeground(Color.WHITE);
        this.responseArea.setBackground(Color.BLACK);
        this.responseArea.setForeground(Color.WHITE);
        this.statusRowPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        this.statusRowPanel.add(new JLabel("Status: "));
        this.statusRowPanel.add(this.statusArea);
        this.statusRowPanel.add(this.responseArea);
        this.mainPanel.add(this.statusRowPanel);
        // outerPanel draws the border around the whole stack, and contentPanel holds it in the
        // centre of a BorderLayout.
        this.outerPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        this.outerPanel.setBorder(UiStyles.panelBorder);
        this.outerPanel.add(this.mainPanel);
        this.contentPanel.setLayout(new BorderLayout());
        this.contentPanel.add(this.outerPanel, BorderLayout.CENTER);
        setContentPane(this.contentPanel);
        // radix 0 makes ProgressIndicator print the value in decimal.
        this.progressGauge.radix = 0;
        this.progressGauge.setValue(0);
        // refresh reads the current component size, which can still be zero before the frame is
        // laid out. paint reads the size again on every call.
        this.progressGauge.refresh();
        // With showValue false, ProgressIndicator draws this label in place of the number.
        this.rssiGauge.label = "WLAN RSSI";
        this.rssiGauge.radix = 1;
        this.rssiGauge.minDigits = 4;
        this.rssiGauge.setValue(0);
        this.rssiGauge.refresh();
        // The frame listens to network and serial events for as long as it exists.
        Global.loader.addListener(this);
        // The serial port registration lets onCharReceived see the boot marker during step 6.
        Global.serialPort.addListener(this);
        // Logged so the centring arithmetic above can be checked against the actual screen.
        Global.logger.info("Screen Dimensions: " + screenSize.width + "x" + screenSize.height);
        // The constructor ends in the idle state, so the first button press is accepted.
        this.state = 255;
    }

    /**
     * invokeLater is used because callers run on worker threads, so the change is applied on the
     * Swing event thread.
     */
    private void updateRssiGauge(int value) {
        // ProgressUpdater carries the value and calls setValue on rssiGauge, which stores it and
        // requests a repaint.
        SwingUtilities.invokeLater(new ProgressUpdater(this, value));
    }

    /**
     * This is posted to the Swing event thread for the same reason as updateRssiGauge.
     */
    private void showStatus(String message) {
        // The message is handed to StatusUpdater together with this frame.
        SwingUtilities.invokeLater(new StatusUpdater(this, message));
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Button presses arrive on the Swing event thread. Holding stateLock here means a press
        // waits while a step or taskFinished holds the lock, and the whole handler, including the
        // 500 ms pause of the full-run branch, holds up event handling.
        synchronized (this.stateLock) {
            actionPerformedLocked(event);
        }
    }

    /**
     * Starts a run only if the serial port is open and state is 255. It flushes the previous
     * summary, checks the threshold, clears all per-run data and displays, then sets the first
     * step and starts a worker.
     */
    private void actionPerformedLocked(ActionEvent event) {
        Global.logger.debug("Preferences.actionPerformed: " + event.getActionCommand());
        Date nowDate = new Date();
        // Formatted in the default time zone. The same text opens the CSV row and the start line
        // of the summary.
        SimpleDateFormat datFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        datFmt.setTimeZone(TimeZone.getDefault());
        String timeStamp = datFmt.format(nowDate);
        // A connect is tried only when the port is closed. If it opens here, this same press can
        // start the run.
        if (!Global.serialPort.isOpen()) {
            Global.fileListPanel.connectSelectedPort();
        }
        // The serial port must be open, and a terminal connect is tried once above. If it is still
        // closed, the press is ignored without a message.
        if (Global.serialPort.isOpen()) {
            // 255 means idle. A press during a run only prints the wait message.
            if (this.state == 255) {
                // This writes out whatever the previous run left in logBuffer before logBuffer is
                // replaced.
                saveSummaryLog();
                // A fresh buffer begins every run with a dashed separator line.
                this.logBuffer = new StringBuffer();
                this.logBuffer.append("--------------------------------------------------------------------------"
                        + this.lineSeparator);
                String rssiText;
                // Only 1 to 3 characters are parsed, which is enough for "-46". Empty or longer
                // text takes the reset branch below.
                if ((rssiText = this.rssiThresholdField.getText()) != null && rssiText.length() > 0
                        && rssiText.length() < 4) {
                    try {
                        // parseInt accepts a leading minus, so "-40" gives -40, which the next
                        // block makes positive.
                        this.rssiThreshold = Integer.parseInt(rssiText);
                    } catch (NumberFormatException ex) {
                        // Non-numeric input falls through to the out-of-range reset below
                        this.rssiThreshold = 0;
                    }
                    if (this.rssiThreshold < 0) {
                        // The threshold is kept as a positive magnitude, so "-40" and "40" both
                        // give 40.
                        this.rssiThreshold = -this.rssiThreshold;
                    }
                    // This writes the value back in the "-NN" form before the range check.
                    this.rssiThresholdField.setText("-" + this.rssiThreshold);
                    // Accepted magnitudes are 30 to 46, that is -30 to -46 dBm. For example, "-40"
                    // stays 40, while "50" or "-25" fall back to 40 and show a dialog.
                    if (this.rssiThreshold >= 47 || this.rssiThreshold <= 29) {
                        // On a rejected value the field and the threshold both return to 40 before
                        // the dialog, and the run still starts, with 40.
                        this.rssiThresholdField.setText("-40");
                        this.rssiThreshold = 40;
                        Global.showErrorDialog(
                                "RSSI Threshold value is not in the valid range\n(must be -46 to -30dBm)\nIt has been reset to default -40dBm value",
                                "RSSI Value incorrect", 156);
                    } else {
                        // The accepted threshold is logged both to the console and to the summary.
                        Global.logger.print("RSSI Threshold is set to: -" + this.rssiThreshold + "dBm", Color.magenta);
                        this.logBuffer
                                .append("RSSI Threshold is set to: -" + this.rssiThreshold + "dBm");
                    }
                } else {
                    // Empty or longer text gets the same reset and dialog as an out-of-range
                    // number, with a different dialog code.
                    this.rssiThresholdField.setText("-40");
                    this.rssiThreshold = 40;
                    Global.showErrorDialog(
                            "RSSI Threshold value is not in the valid range\n(must be -46 to -30dBm)\nIt has been reset to default -40dBm value",
                            "RSSI Value incorrect", 157);
                }
                // The row begins with a line separator, so each run starts a new line of the file.
                // Its first column is the start time.
                this.csvBuffer = new StringBuffer();
                this.csvBuffer.append(this.lineSeparator + timeStamp + ";");
                // A new array, so samples from a previous run cannot enter this run's statistics.
                this.rssiValues = new int[15];
                // 255 marks a slot that has not been measured in this run.
                for (int rssiIdx = 0; rssiIdx < 15; rssiIdx++) {
                    this.rssiValues[rssiIdx] = 255;
                }

                // The module fields are cleared so that values from the last module are not
                // reported for this one.
                this.moduleInfo = null;
                this.macAddress = null;
                this.moduleResponse = null;
                this.testMode = 0;
                this.selftestRunning = false;
                // updateRssiGauge posts through invokeLater. The text areas below are changed
                // directly, on the Swing event thread that delivers the button action.
                updateRssiGauge(0);
                this.statusArea.setText("");
                this.statusArea.setBackground(Color.BLACK);
                this.statusArea.setForeground(Color.WHITE);
                this.responseArea.setText("");
                this.responseArea.setBackground(Color.BLACK);
                this.responseArea.setForeground(Color.WHITE);
                // Upload watch state returns to idle, so leftover serial text cannot be taken for
                // a boot marker.
                this.uploadBuffer = new StringBuffer();
                this.uploadPhase = 0;
                this.rssiFailed = 0;
                // Each button picks the first step and the testMode: FACTORY_RESET starts at 42
                // with mode 0, WIFI_RUN_DEFAULT_SCRIPT at 1 with mode 1, and TEST_CONNECTION at 9
                // with mode 2. testMode only selects the result label in the CSV.
                if (event.getActionCommand().equals("FACTORY_RESET")) {
                    // The start line records the mode, the formatted time and the epoch
                    // milliseconds.
                    this.logBuffer.append("COMPLETE | Test started at: " + timeStamp + " ("
                            + System.currentTimeMillis() + ")" + this.lineSeparator);
                    Global.logger.print(
                            "####################################################################", Color.yellow);
                    Global.logger.print(
                            "####################################################################", Color.yellow);
                    Global.logger.print("Complete Factory initial configure has been started!", Color.yellow);
                    Global.logger.print("PLEASE WAIT until it finishes... ", Color.yellow);
                    Global.logger.print(
                            "####################################################################", Color.yellow);
                    Global.logger.print(
                            "####################################################################", Color.yellow);
                    // This pause runs on the Swing event thread while stateLock is held, so the
                    // window does not repaint for half a second.
                    try {
                        Thread.yield();
                        Thread.sleep(500L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    this.testMode = 0;
                    this.progressGauge.setValue(0);
                    // quiet goes back to 0 at the start of every run. Steps 4, 6 and 8 set it to 1
                    // for the network work.
                    Global.loader.quiet = 0;
                    this.state = 42;
                    // retryCount is reset only when a run starts and when it aborts. All steps of
                    // a run share one count, so retries used early leave fewer for later steps.
                    this.retryCount = 0;
                    // Brings Global.bootPanel to the front among the main window's tabs.
                    Global.dialogParent.showTab(Global.bootPanel);
                    // The worker runs step 42. This handler returns at once and releases
                    // stateLock.
                    startWorker();
                    return;
                }
                if (event.getActionCommand().equals("WIFI_RUN_DEFAULT_SCRIPT")) {
                    this.logBuffer.append("DEFAULT SCRIPT | Test started at: " + timeStamp + " ("
                            + System.currentTimeMillis() + ")" + this.lineSeparator);
                    // Unlike the full run, no banner is printed and there is no pause before the
                    // worker starts.
                    this.progressGauge.setValue(0);
                    Global.loader.quiet = 0;
                    this.state = 1;
                    this.retryCount = 0;
                    Global.dialogParent.showTab(Global.bootPanel);
                    this.testMode = 1;
                    startWorker();
                    return;
                }
                if (event.getActionCommand().equals("TEST_CONNECTION")) {
                    this.logBuffer.append("TEST CONNECTION | Test started at: " + timeStamp + " ("
                            + System.currentTimeMillis() + ")" + this.lineSeparator);
                    this.progressGauge.setValue(0);
                    Global.loader.quiet = 0;
                    // Step 9 reads the module info again, because the MAC is needed for the
                    // per-module log file and the CSV row.
                    this.state = 9;
                    this.testMode = 2;
                    this.retryCount = 0;
                    Global.dialogParent.showTab(Global.bootPanel);
                    startWorker();
                }
            } else
                Global.logger.print("### Please wait until test has finished!", Color.red);
        }
    }

    /**
     * This runs the step for the current state. The following state is set mostly by the loader,
     * upload and selftest callbacks; steps 10 and 55 set it here. The full run is: 42 factory
     * reset, 0 initial configure, 1 read module info, 2 default configure, 10 reset-line check, 3
     * test configure with IP, 4 connect, 5 RSSI samples, 6 selftest upload, 55 start program, 255
     * idle. Button 2 enters at 1. Button 3 enters at 9, which reads the module info and goes
     * straight to 4. State 255 and unknown values do nothing.
     */
    public final void runStateMachine() {
        // Public entry for worker threads. It waits for stateLock, so a step never overlaps the
        // button handler or taskFinished.
        synchronized (this.stateLock) {
            runStateMachineLocked();
        }
    }

    /**
     * Each case resets the per-step guards it needs and updates progress and status. It then
     * either starts asynchronous work or sets the next state itself.
     */
    private void runStateMachineLocked() {
        switch (this.state) {
            case 0:
                // uploadPhase 0 stops any boot-marker watch, errorHandled 0 lets one failure be
                // handled, and rssiFailed 0 turns sample warnings back on.
                this.uploadPhase = 0;
                this.errorHandled = 0;
                this.rssiFailed = 0;
                this.progressGauge.setValue(5);
                showStatus("Initial Configuration\nis running...");
                // The previous session is taken off the serial port listeners before a new
                // WlanConfigurator is made, so the old session stops receiving port data. Every serial
                // step below repeats this.
                if (this.moduleSession != null) {
                    this.moduleSession.resetResponseState();
                    Global.serialPort.removeListener(this.moduleSession);
                }
                // Each step gets a new session, so its events and responses start empty.
                this.moduleSession = new WlanConfigurator();
                this.moduleSession.silent = 1;
                // The listener is registered before the start call below.
                this.moduleSession.addListener(this);
                this.moduleSession.setPort(Global.serialPort);
                // CONFIGURE DONE! in state 0 moves to step 1, and CONFIGURE FAILED! retries from
                // step 42.
                this.moduleSession.startWifiBaud9600();
                break;
            case 1:
                this.uploadPhase = 0;
                this.errorHandled = 0;
                this.rssiFailed = 0;
                showStatus("Get WLAN Module Infos....");
                if (this.moduleSession != null) {
                    this.moduleSession.resetResponseState();
                    Global.serialPort.removeListener(this.moduleSession);
                }
                this.moduleSession = new WlanConfigurator();
                this.moduleSession.silent = 1;
                this.moduleSession.setPort(Global.serialPort);
                this.moduleSession.addListener(this);
                // The outcome, GET WLAN INFOS DONE! or GET WLAN INFOS FAILED!, is handled in
                // taskFinished while state is 1.
                this.moduleSession.startWifiInfo();
                // Unlike step 0, progress is set after the start call.
                this.progressGauge.setValue(10);
                break;
            case 2:
                this.uploadPhase = 0;
                this.errorHandled = 0;
                showStatus("Default Configuration\nis running...");
                if (this.moduleSession != null) {
                    this.moduleSession.resetResponseState();
                    Global.serialPort.removeListener(this.moduleSession);
                }
                this.moduleSession = new WlanConfigurator();
                this.moduleSession.silent = 1;
                this.moduleSession.setPort(Global.serialPort);
                this.moduleSession.addListener(this);
                // Runs the script named by Global.wifiDefaultsFile. CONFIGURE DONE! then moves to
                // step 10, and CONFIGURE FAILED! goes back to step 1.
                this.moduleSession.startWifiConfigure(Global.wifiDefaultsFile);
                this.progressGauge.setValue(20);
                break;
            case 3: {
                this.uploadPhase = 0;
                this.errorHandled = 0;
                this.rssiFailed = 0;
                showStatus("TEST Configuration\nis running...");
                if (this.moduleSession != null) {
                    this.moduleSession.resetResponseState();
                    Global.serialPort.removeListener(this.moduleSession);
                }
                this.moduleSession = new WlanConfigurator();
                this.moduleSession.silent = 1;
                this.moduleSession.setPort(Global.serialPort);
                this.moduleSession.addListener(this);
                // The command list is built in code because it carries the computed test IP.
                Vector<String> commands = new Vector<String>();
                // Lines starting with ### are handed to the session in the same list as the module
                // commands and are logged the same way.
                commands.add("### DELAY");
                // The IP set here must match the address openNetworkConnection dials,
                // <subnet prefix><ipLastOctet> on port 2000. Every IP change in this class goes back
                // through this step before reconnecting, so it is kept for the next session here.
                commands.add("set ip adr " + Global.wifiPanelSettings.subnetPrefix + this.ipLastOctet);
                Global.lastTestIp = this.ipLastOctet;
                commands.add("### WAIT_FOR:AOK");
                commands.add("save");
                commands.add("### DELAY");
                commands.add("### DELAY");
                commands.add("### DELAY");
                commands.add("reboot");
                commands.add("### DELAY");
                commands.add("### DELAY");
                // Every command is logged, so the per-module log shows which IP was sent.
                for (String cmd : commands)
                    Global.logger.log(cmd);
                // CONFIGURE DONE! in state 3 moves to step 4, and CONFIGURE FAILED! repeats step
                // 3.
                this.moduleSession.startWifiConfigureTasks(commands);
                // Progress 30 follows the 28 of the reset test.
                this.progressGauge.setValue(30);
                break;
            }
            case 4:
                this.uploadPhase = 0;
                // Clearing selftestRunning keeps stale selftest output from being matched as a
                // result during the connection test.
                this.selftestRunning = false;
                this.errorHandled = 0;
                this.rssiFailed = 0;
                showStatus("Testing WLAN\nConnection...");
                Global.logger.debug("Test connection wait....");
                // Progress is set and a repaint is requested before the 2 s wait.
                this.progressGauge.setValue(40);
                this.progressGauge.repaint();
                // The step waits 2 s (20 x 100 ms) after the test configure before it connects.
                for (int i = 0; i < 20; i++) {
                    try {
                        Thread.yield();
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Any existing connection is dropped, so the connection below is a fresh one to
                // the current IP.
                if (WiFlyConnection.isConnected()) {
                    // disconnect is static, so it drops the one shared connection, whatever opened
                    // it.
                    WiFlyConnection.disconnect();
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // quiet is 1 for the network part of the run and returns to 0 when a run ends or
                // aborts.
                Global.loader.quiet = 1;
                try {
                    Thread.sleep(250L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // If the connect fails, openNetworkConnection itself schedules the retry or abort
                // for step 4, and the block below is skipped.
                if (!WiFlyConnection.isConnected()) {
                    // openNetworkConnection waits up to about 310 ms itself. On failure it may
                    // start another worker, and this pass then ends when the check below is false.
                    openNetworkConnection();
                }
                if (WiFlyConnection.isConnected()) {
                    // The timeout of the previous MileRex is stopped before a new one
                    // replaces it.
                    if (this.milerex != null)
                        this.milerex.stopTimeout();
                    // Progress 45 marks the connection as open.
                    this.progressGauge.setValue(45);
                    try {
                        Thread.yield();
                        Thread.sleep(10L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Global.logger.debug("Milerex rec ID....");
                    // Each attempt gets a new session, so its error count and listeners start
                    // fresh.
                    this.milerex = new MileRex();
                    this.milerex.errorCount = 4;
                    Global.logger.flush();
                    this.milerex.addListener(this);
                    // The session talks through Global.loader, the same object that
                    // openNetworkConnection reconnected.
                    this.milerex.port = Global.loader;
                    Global.netFileListPanel.setActiveStatus(true);
                    // taskFinished handles the outcome for step 4: CONNECTION OK! moves on to
                    // sampling, while WLAN CONNECTION ERROR! and WLAN BOOTLOAD TIMEOUT ERROR!
                    // retry or abort.
                    this.milerex.detectTarget();
                }
                break;
            case 5: {
                // Each sample pass clears the upload state, so an old boot marker cannot trigger
                // an upload.
                this.uploadPhase = 0;
                this.uploadBuffer = new StringBuffer();
                this.selftestRunning = false;
                // Progress runs from 51 to 61 across sample indexes 0 to 10.
                this.progressGauge.setValue(50 + this.rssiIndex + 1);
                showStatus("Testing Signal Quality...");
                Global.logger.debug("Milerex refresh RSSI....");
                // Three 10 ms pauses come before the reading is requested.
                for (int i = 0; i < 3; i++) {
                    try {
                        Thread.yield();
                        Thread.sleep(10L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                Global.logger.flush();
                Global.netFileListPanel.setActiveStatus(true);
                // refreshRssi requests a new reading. The later REFRESH RSSI OK! event is what
                // advances rssiIndex.
                this.milerex.refreshRssi();
                try {
                    Thread.yield();
                    Thread.sleep(10L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String allValues;
                // Only the text before the first newline is searched. A response without a newline
                // makes this substring throw. The response is read 10 ms after refreshRssi is
                // called, without waiting for the REFRESH RSSI OK event.
                if (Global.loader.getRssi() != null && Global.loader.getRssi().length() > 0) {
                    allValues = Global.loader.getRssi().substring(0,
                            Global.loader.getRssi().indexOf('\n'));
                } else {
                    allValues = "";
                }
                // The reading is cut from between "RSSI=(-" (7 characters) and ") dBm". allValues
                // is a prefix of the response, so indexes found in it are valid in the full text.
                // For example, "RSSI=(-38) dBm" yields "38". If the marker is missing, substring
                // or parseInt throws and the step ends without storing a sample.
                String rssiText = Global.loader.getRssi().substring(
                        allValues.indexOf("RSSI=(-") + 7, allValues.indexOf(") dBm"));
                // The reading is kept as a positive magnitude, like rssiThreshold, so a larger
                // number means a weaker signal.
                int rssiVal = Integer.parseInt(rssiText);
                // The cut text and the parsed number are logged side by side.
                Global.logger.info("RSSI = " + rssiText + " ********** " + rssiVal);
                // The sample is stored in the current slot, and the REFRESH RSSI OK handler
                // advances rssiIndex afterwards. Slots still holding the 255 fill from
                // actionPerformed have not been measured in this run.
                this.rssiValues[this.rssiIndex] = rssiVal;
                // The gauge shows the raw magnitude, so a weaker signal fills more of the 0 to 80
                // meter.
                updateRssiGauge(rssiVal);
                if (this.rssiFailed == 0) {
                    // This is a per-sample warning only; pass or fail is decided on the average in
                    // taskFinished. With a threshold of 40: a reading of 56 (-56 dBm) is very
                    // bad, 48 is too low, and 40 or less is OK. Warnings are printed only while
                    // rssiFailed is 0.
                    if (rssiVal > this.rssiThreshold + 15) {
                        Global.logger.print(
                                "####################################################################", Color.red);
                        Global.logger.print(
                                "####################################################################", Color.red);
                        Global.logger.print(
                                "#################### RSSI IS VERY BAD (lower than -" + (this.rssiThreshold + 15)
                                        + "dBm)!!! (-" + rssiVal + "dBm)",
                                Color.red);
                        Global.logger.print("#################### CHECK FOR DISTURBING SIGNAL SOURCES!", Color.red);
                        Global.logger.print("#################### CHECK ACCESSPOINT!", Color.red);
                        Global.logger.print("#################### CHECK ANTENNA ASSEMBLY!", Color.red);
                        Global.logger.print("#################### CHECK PCB u.FL Connector!", Color.red);
                        // The status shows only the latest warning, and the next sample's status
                        // replaces it.
                        showStatus("SIGNAL QUALITY FAILURE:\nRSSI IS VERY BAD: (-" + rssiVal + "dBm)");
                        Global.logger.print(
                                "####################################################################", Color.red);
                        Global.logger.print(
                                "####################################################################", Color.red);
                    } else if (rssiVal > this.rssiThreshold) {
                        Global.logger.print(
                                "####################################################################", Color.red);
                        Global.logger.print(
                                "####################################################################", Color.red);
                        Global.logger.print(
                                "#################### RSSI IS TOO LOW (lower than -" + this.rssiThreshold + "dBm)! (-"
                                        + rssiVal + "dBm)",
                                Color.red);
                        Global.logger.print("#################### CHECK FOR DISTURBING SIGNAL SOURCES!", Color.red);
                        Global.logger.print("#################### CHECK ACCESSPOINT!", Color.red);
                        Global.logger.print("#################### CHECK ANTENNA ASSEMBLY!", Color.red);
                        Global.logger.print("#################### CHECK PCB u.FL Connector!", Color.red);
                        showStatus("SIGNAL QUALITY FAILURE:\nRSSI IS TOO LOW: (-" + rssiVal + "dBm)");
                        Global.logger.print(
                                "####################################################################", Color.red);
                        Global.logger.print(
                                "####################################################################", Color.red);
                    } else {
                        // Sample numbers start at 0, so a full series prints #0 to #10 when every
                        // sample is OK.
                        Global.logger.print("*************** RSSI Test #" + this.rssiIndex + " is OK! (-" + rssiVal
                                + "dBm)", Color.green);
                        showStatus(
                                "Testing Signal Quality... #" + this.rssiIndex + "\nRSSI = -" + rssiVal + "dBm, OK!");
                    }
                }
                break;
            }
            case 6:
                // Step 6 clears rssiFailed and errorHandled but keeps retryCount, which caps the
                // upload retries at 3.
                this.rssiFailed = 0;
                this.errorHandled = 0;
                // quiet is 0 while the serial reset and the boot-marker watch run, and it is set
                // to 1 again before the network upload.
                Global.loader.quiet = 0;
                this.progressGauge.setValue(65);
                Global.logger.log("Remove USB Interface please!");
                showStatus("REMOVE USB Interface\nflat cable please!");
                // The removal dialog appears only on the first pass of step 6, when uploadPhase is
                // 0 and no retry has been used. Retries skip it.
                if (this.uploadPhase == 0 && this.retryCount < 1) {
                    // showOptionDialog is modal and runs on this worker thread while stateLock is
                    // held. taskFinished and button presses wait until the operator confirms.
                    Object[] options = { "OK I have removed it!" };
                    JOptionPane
                            .showOptionDialog(
                                    Global.dialogParent,
                                    "Connection works OK, now please disconnect the USB Interface\n10 pin flat cable from the M256 Module!\n(This is required to test if the WIFI Module RESET line is working!)",
                                    "REMOVE USB INTERFACE!", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                                    null, options, options[0]);
                    Global.logger.flush();
                    try {
                        Thread.yield();
                        Thread.sleep(50L);
                        Thread.yield();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Cleared just before phase 1, so the marker search covers only characters that
                // arrive after this point.
                this.uploadBuffer = new StringBuffer();
                // From here on, onCharReceived buffers serial characters and watches for the boot
                // marker.
                this.uploadPhase = 1;
                if (!Global.serialPort.isOpen()) {
                    Global.fileListPanel.connectSelectedPort();
                }
                if (Global.serialPort.isOpen()) {
                    // This pulses the reset line for 100 ms through the serial port. It needs the
                    // port open, so a connect is tried just above.
                    Global.serialPort.setResetLine(true);
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Global.serialPort.setResetLine(false);
                }
                showStatus("Uploading Selftest Program...");
                // Any open connection is dropped before the module restarts, so the upload uses a
                // new connection.
                if (WiFlyConnection.isConnected())
                    WiFlyConnection.disconnect();
                Global.loader.quiet = 1;
                // The step waits 1 s (100 x 10 ms) after the reset before it loads the file and
                // connects.
                for (int i = 0; i < 100; i++) {
                    try {
                        Thread.yield();
                        Thread.sleep(10L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The old session's timeout is stopped before the new session below replaces it.
                if (this.milerex != null)
                    this.milerex.stopTimeout();
                try {
                    // This is a relative path, resolved against the program's working directory.
                    this.moduleLoader.load("config/selftest/RP6M256_SELFTEST.hex");
                } catch (FileNotFoundException ex) {
                    // A missing or unreadable hex file leaves data null, so no upload is
                    // started below and the step ends here.
                    this.moduleLoader.data = null;
                    Global.showErrorDialog(Global.messages.getString("error.fileNotFound")
                            + "config/selftest/RP6M256_SELFTEST.hex" + ")",
                            Global.messages.getString("error.msgTitle"), 13);
                } catch (Exception ex) {
                    this.moduleLoader.data = null;
                    Global.logger.error(ex, "WRONG HEX FORMAT ERROR");
                    Global.showErrorDialog(
                            Global.messages.getString("mod.loader.dialog.errWrongHexFormat")
                            + "config/selftest/RP6M256_SELFTEST.hex" + ")",
                            Global.messages.getString("error.msgTitle"), 14);
                }
                try {
                    Thread.sleep(250L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // When loading failed there is no upload and no state change, and the run stays in
                // step 6 after the dialog.
                if (this.moduleLoader.data != null) {
                    if (!WiFlyConnection.isConnected()) {
                        // In step 6, openNetworkConnection only connects. Its retry logic applies
                        // to step 4.
                        openNetworkConnection();
                        // This waits up to about 1 s more (101 x 10 ms), on top of the wait inside
                        // openNetworkConnection.
                        int timeoutCounter = 0;
                        while (!WiFlyConnection.isConnected()) {
                            try {
                                Thread.yield();
                                Thread.sleep(10L);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (++timeoutCounter > 100)
                                break;
                        }
                    }
                    // Without a connection after the waits, the step ends with no upload and no
                    // state change.
                    if (WiFlyConnection.isConnected()) {
                        // This session also reports to the network file list panel, unlike the one
                        // made in step 4.
                        this.milerex = new MileRex();
                        this.milerex.errorCount = 4;
                        this.milerex.addListener(Global.netFileListPanel);
                        this.milerex.addListener(this);
                        this.milerex.port = Global.loader;
                        Global.netFileListPanel.setActiveStatus(true);
                        // The upload starts only if uploadPhase is still 1. If onCharReceived saw
                        // the boot marker during the waits above, it has already set phase 2 and
                        // started step 6 again itself.
                        if (this.uploadPhase == 1) {
                            this.uploadPhase = 0;
                            // Success is handled in taskSucceeded. For step 6, taskFinished
                            // handles WLAN CONNECTION ERROR! and WLAN BOOTLOAD TIMEOUT ERROR!, and
                            // onStatus handles CONNECT TIME OUT!.
                            this.milerex.upload(this.moduleLoader.data);
                            // uploadPending lets taskSucceeded act only for an upload started
                            // by this frame.
                            this.uploadPending = true;
                            // Progress 80 marks the upload as started.
                            this.progressGauge.setValue(80);
                        }
                    }
                }
                break;
            // Repeats the upload of step 6 without the removal dialog, the reset pulse or the
            // boot-marker watch, and starts the upload as soon as a connection exists.
            case 8: {
                this.uploadPhase = 0;
                this.errorHandled = 0;
                Global.loader.quiet = 0;
                this.progressGauge.setValue(65);
                showStatus("Uploading Selftest Program...");
                if (WiFlyConnection.isConnected()) {
                    WiFlyConnection.disconnect();
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                for (int i = 0; i < 100; i++) {
                    try {
                        Thread.yield();
                        Thread.sleep(10L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (this.milerex != null)
                    this.milerex.stopTimeout();
                Global.loader.quiet = 1;
                try {
                    this.moduleLoader.load("config/selftest/RP6M256_SELFTEST.hex");
                } catch (FileNotFoundException ex) {
                    this.moduleLoader.data = null;
                    Global.showErrorDialog(Global.messages.getString("error.fileNotFound")
                            + "config/selftest/RP6M256_SELFTEST.hex" + ")",
                            Global.messages.getString("error.msgTitle"), 13);
                } catch (Exception ex) {
                    this.moduleLoader.data = null;
                    Global.logger.error(ex, "WRONG HEX FORMAT ERROR");
                    Global.showErrorDialog(
                            Global.messages.getString("mod.loader.dialog.errWrongHexFormat")
                            + "config/selftest/RP6M256_SELFTEST.hex" + ")",
                            Global.messages.getString("error.msgTitle"), 14);
                }
                try {
                    Thread.sleep(250L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (this.moduleLoader.data != null) {
                    if (!WiFlyConnection.isConnected()) {
                        openNetworkConnection();
                        int timeoutCounter = 0;
                        while (!WiFlyConnection.isConnected()) {
                            try {
                                Thread.yield();
                                Thread.sleep(10L);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (++timeoutCounter > 100)
                                break;
                        }
                    }
                    if (WiFlyConnection.isConnected()) {
                        this.milerex = new MileRex();
                        this.milerex.errorCount = 4;
                        this.milerex.addListener(Global.netFileListPanel);
                        this.milerex.addListener(this);
                        this.milerex.port = Global.loader;
                        Global.netFileListPanel.setActiveStatus(true);
                        this.milerex.upload(this.moduleLoader.data);
                        this.uploadPending = true;
                        this.progressGauge.setValue(80);
                    }
                }
                break;
            }
            case 9:
                // Like step 1, but GET WLAN INFOS DONE! in state 9 goes straight to step 4. GET
                // WLAN INFOS FAILED! is acted on only in state 1.
                this.uploadPhase = 0;
                this.errorHandled = 0;
                this.rssiFailed = 0;
                showStatus("Get WLAN Module Infos 2....");
                if (this.moduleSession != null) {
                    this.moduleSession.resetResponseState();
                    Global.serialPort.removeListener(this.moduleSession);
                }
                this.moduleSession = new WlanConfigurator();
                this.moduleSession.silent = 1;
                this.moduleSession.setPort(Global.serialPort);
                this.moduleSession.addListener(this);
                this.moduleSession.startWifiInfo();
                // Progress 15 marks the connection-only info read.
                this.progressGauge.setValue(15);
                break;
            case 10: {
                this.uploadPhase = 0;
                this.errorHandled = 0;
                this.rssiFailed = 0;
                showStatus("TEST HW Reset\nis running...");
                this.progressGauge.setValue(25);
                if (this.moduleSession != null) {
                    this.moduleSession.resetResponseState();
                    Global.serialPort.removeListener(this.moduleSession);
                }
                this.moduleSession = new WlanConfigurator();
                this.moduleSession.silent = 1;
                this.moduleSession.setPort(Global.serialPort);
                this.moduleSession.addListener(this);
                // These lines go only to the log. The reset itself is started by
                // startWifiPassthroughReset.
                Vector<String> resetCmds = new Vector<String>();
                resetCmds.add("### DELAY");
                resetCmds.add("### WAIT_FOR:WiFly");
                resetCmds.add("### DELAY");
                for (String resetCmd : resetCmds)
                    Global.logger.log(resetCmd);
                this.moduleSession.startWifiPassthroughReset();
                // A negative result means the module gave no "WiFly" answer after the reset.
                int wifiResp = this.moduleSession.waitForOkResponse("WiFly");
                if (wifiResp < 0) {
                    Global.logger.print("Issue HW Reset wait for response FAILURE!", Color.red);
                    this.moduleSession.resetResponseState();
                    Global.logger.print("########### Hardware Reset Test failed!", Color.red);
                    this.logBuffer.append("HARDWARE_RESET_TEST FAIL!" + this.lineSeparator);
                    // Called while state is still 10, so the CSV row reads FAIL Code 10 with no
                    // MAC or RSSI columns. reportFailure adds those only for steps 2 to 6.
                    reportFailure();
                    this.state = 255;
                    Global.loader.quiet = 0;
                    this.retryCount = 0;
                    Global.logger.flush();
                    Global.showErrorDialog(
                            "WIFI Module Reset has failed! \nFirst thing to do: RETRY to run the program!\nIf that does not help, check all cables!\nCheck Power supply, turn it off and on again!\nThen try to run the test Software again!\nCheck if the Bootloader is running (do the RED LEDs blink?)!\nIf it still fails after two retrys, check Hardware for defects!\nCheck WIFI Module, MOSFET Q2 and Microcontroller Assembly!",
                            "HW RESET ERROR", 533);
                    Global.logger.flush();
                    break;
                } else {
                    // Progress 28 marks a passing reset test.
                    this.progressGauge.setValue(28);
                    Global.logger.print("OK got normal response from Module after Reset!", Color.green);
                }
                Global.logger.print("WLAN configure for test...", Color.yellow);
                try {
                    Thread.sleep(500L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // No session event ends this step, so it sets the next state itself. The new
                // worker waits for stateLock until this pass returns.
                this.state = 3;
                startWorker();
                break;
            }
            case 42:
                this.rssiFailed = 0;
                this.uploadPhase = 0;
                this.errorHandled = 0;
                // Progress goes back to 0, since a retry from step 0 also returns here.
                this.progressGauge.setValue(0);
                Global.logger.print("WLAN Module perform factory reset if required...", Color.yellow);
                showStatus("WLAN Module Factory reset\nis running...");
                if (this.moduleSession != null) {
                    this.moduleSession.resetResponseState();
                    Global.serialPort.removeListener(this.moduleSession);
                }
                this.moduleSession = new WlanConfigurator();
                this.moduleSession.silent = 1;
                this.moduleSession.addListener(this);
                this.moduleSession.setPort(Global.serialPort);
                // Factory reset, then reboot, with ### lines around them in the same list.
                Vector<String> factoryCmds = new Vector<String>();
                factoryCmds.add("### DELAY");
                factoryCmds.add("### DELAY");
                factoryCmds.add("factory RESET");
                factoryCmds.add("### DELAY");
                factoryCmds.add("### DELAY");
                factoryCmds.add("### DELAY");
                factoryCmds.add("reboot");
                for (String factoryCmd : factoryCmds)
                    Global.logger.log(factoryCmd);
                // CONFIGURE DONE! in state 42 moves to step 0 after about 1.75 s of pauses in
                // taskFinished.
                this.moduleSession.startWifiConfigureTasks(factoryCmds);
                break;
            case 55:
                // Reached from taskSucceeded after an upload. The step waits for [READY], then
                // starts the program and ends the run.
                this.uploadPhase = 0;
                Global.logger.print("Wait for Ready... ", Color.yellow);
                showStatus("Wait for Ready...");
                // The upload lines are written before the wait, so they reach the file even if the
                // wait times out.
                saveSummaryLog();

                int waitCount = 0;
                try {
                    // onData clears readyWaiting when it sees [READY]. The wait lasts at
                    // most about 4.6 s (46 x 100 ms) and then goes on anyway.
                    while (this.readyWaiting) {
                        Thread.sleep(100L);
                        if (++waitCount > 45) {
                            Global.logger.print("Wait for Ready TIMEOUT!", Color.yellow);
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The status shows the operator the test IP, built from the subnet prefix and
                // ipLastOctet.
                showStatus("Executing Selftest Program!\nPlease follow instructions\nin the Terminals!\n\nAutomatic assigned Test IP:\n" + Global.wifiPanelSettings.subnetPrefix
                        + this.ipLastOctet);
                // Orange marks a started selftest. onData turns the text green or red on the
                // result.
                this.statusArea.setForeground(Color.orange);
                Global.logger.info("Autostart after upload...");

                // This is set before start_program is sent, so the selftest result markers are
                // matched from the first output line.
                this.selftestRunning = true;
                try {
                    Thread.sleep(200L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Sent through Global.loader as text with a trailing newline.
                Global.loader.write("start_program\n");
                this.progressGauge.setValue(100);
                Global.logger.flush();
                // The frame is idle again, while [READY] and the selftest markers are still
                // accepted in onData.
                this.state = 255;
                break;
            default:
                break;
        }
    }

    @Override
    public final void taskFinished(String eventType) {
        // Entry for status events from the sessions. It waits for stateLock, so an event is never
        // handled in the middle of a step.
        synchronized (this.stateLock) {
            taskFinishedLocked(eventType);
        }
    }

    /**
     * Chooses the next step from the event text and the current state. The text must match the
     * literal strings exactly, and any other text is only logged.
     */
    private void taskFinishedLocked(String eventType) {
        Global.logger.log("Loader Action: " + eventType + " s:" + this.state);
        if (eventType.equals("CONFIGURE DONE!")) {
            // Each event is acted on only in the state that expects it. A late event for an
            // earlier step is logged above and then dropped.
            if (this.state == 0) {
                this.logBuffer.append("INIT_TEST_CONFIGURE OK!" + this.lineSeparator);
                Global.logger.print("Get Infos and Configure...", Color.yellow);
                Global.logger.flush();
                this.state = 1;
                startWorker();
            } else if (this.state == 2) {
                this.logBuffer.append("DEFAULT_CONFIGURE OK!" + this.lineSeparator);
                Global.logger.print("Test WLAN Reset...", Color.yellow);
                Global.logger.flush();
                this.state = 10;
                startWorker();
            } else if (this.state == 3) {
                this.logBuffer.append("TEST_CONFIGURE OK!" + this.lineSeparator);
                Global.logger.print("Test WLAN connection, please wait...", Color.yellow);
                showStatus("Testing WLAN\nConnection...");
                // About 1.5 s of pauses with progress 32 to 34, all while stateLock is held. Steps
                // and button presses wait meanwhile.
                try {
                    Thread.yield();
                    Thread.sleep(500L);
                    this.progressGauge.setValue(32);
                    Thread.yield();
                    Thread.sleep(500L);
                    this.progressGauge.setValue(33);
                    Thread.yield();
                    Thread.sleep(500L);
                    this.progressGauge.setValue(34);
                    this.progressGauge.repaint();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Global.logger.flush();
                this.state = 4;
                startWorker();
            } else if (this.state == 42) {
                this.logBuffer.append("FACTORY_RESET OK!" + this.lineSeparator);
                Global.logger.print("Run Initial Configure...", Color.yellow);
                // Seven 250 ms sleeps, about 1.75 s in all, separate the factory reset from the
                // start of the initial configure.
                try {
                    Thread.yield();
                    Thread.sleep(250L);
                    Thread.yield();
                    Thread.sleep(250L);
                    this.progressGauge.setValue(1);
                    this.progressGauge.repaint();
                    Thread.yield();
                    Thread.sleep(250L);
                    Thread.yield();
                    Thread.sleep(250L);
                    Thread.yield();
                    Thread.sleep(250L);
                    Thread.yield();
                    Thread.sleep(250L);
                    this.progressGauge.setValue(2);
                    this.progressGauge.repaint();
                    Thread.yield();
                    Thread.sleep(250L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Global.logger.flush();
                this.state = 0;
                startWorker();
            }
        } else if (eventType.equals("GET WLAN INFOS DONE!")) {
            if (this.state == 1) {
                this.logBuffer.append("GET_WLAN_INFOS OK!" + this.lineSeparator);
                // Both texts are read from the session that just finished, before another step
                // replaces it.
                this.moduleResponse = this.moduleSession.versionText;
                this.moduleInfo = this.moduleSession.macText;
                // The MAC is cut from after "Mac Addr=" (9 characters) to one character before the
                // first newline, which drops a CR before the LF. The MAC must be on the first line
                // of moduleInfo, or substring throws.
                this.macAddress = this.moduleInfo.substring(
                        this.moduleInfo.indexOf("Mac Addr=") + 9,
                        this.moduleInfo.indexOf("\n") - 1);
                // The current log file is closed before the per-module file is opened, so later
                // lines go only to the new file.
                Global.logger.closeLogFile();
                // Logging switches to a per-module file named after the MAC, with colons replaced
                // by underscores.
                Global.logger.openLogFile(Global.logDir + "/test_"
                        + this.macAddress.replace(':', '_') + ".log");
                // On the first run after start lastModuleInfo is null, so the octet is kept. For a
                // different module the octet rises by 1, for example 250 becomes 251 and wraps to
                // 30.
                if (this.lastModuleInfo != null && this.moduleInfo != null) {
                    if (this.lastModuleInfo.equals(this.moduleInfo)) {
                        Global.logger.print("Same MAC, no IP Change required. Continue...", Color.blue);
                    } else {
                        this.ipLastOctet++;
                        if (this.ipLastOctet > 250)
                            this.ipLastOctet = 30;
                        Global.logger.print(
                                "Different MAC, IP Change required, new IP is: " + Global.wifiPanelSettings.subnetPrefix + this.ipLastOctet,
                                Color.cyan);
                    }
                }
                // Remembered for the next run, which keeps its IP only if this text is identical.
                this.lastModuleInfo = this.moduleInfo;
                Global.logger.log("MAC: " + this.macAddress);
                this.responseArea.setForeground(Color.white);
                // Set directly from the thread that delivered the event.
                this.responseArea.setText(
                        "Module Response:\n" + this.moduleResponse + "\nMAC: " + this.macAddress + "\n");
                try {
                    Thread.yield();
                    Thread.sleep(250L);
                    Thread.yield();
                    Thread.sleep(250L);
                    Thread.yield();
                    Thread.sleep(250L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Global.logger.flush();
                // The default configure comes next.
                this.state = 2;
                startWorker();
            } else if (this.state == 9) {
                this.logBuffer.append("GET_WLAN_INFOS2 OK!" + this.lineSeparator);
                this.moduleResponse = this.moduleSession.versionText;
                this.moduleInfo = this.moduleSession.macText;
                this.macAddress = this.moduleInfo.substring(
                        this.moduleInfo.indexOf("Mac Addr=") + 9,
                        this.moduleInfo.indexOf("\n") - 1);
                Global.logger.closeLogFile();
                Global.logger.openLogFile(Global.logDir + "/test_"
                        + this.macAddress.replace(':', '_') + ".log");
                Global.logger.log("MAC: " + this.macAddress);
                this.responseArea.setForeground(Color.white);
                this.responseArea.setText("Module Response:\n" + this.moduleResponse + "\n" + this.macAddress + "\n");
                try {
                    Thread.yield();
                    Thread.sleep(250L);
                    Thread.yield();
                    Thread.sleep(250L);
                    Thread.yield();
                    Thread.sleep(250L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Global.logger.flush();
                // A connection-only run skips configuration and goes straight to the connect test.
                this.state = 4;
                startWorker();
            }
        } else if (eventType.equals("CONNECTION OK!")) {
            if (this.state == 4) {
                this.logBuffer.append("TEST_CONNECT OK!" + this.lineSeparator);
                Global.logger.print("Test RSSI...", Color.yellow);
                // Sampling restarts at slot 0 each time the connection test in step 4 passes.
                this.rssiIndex = 0;
                this.state = 5;
                startWorker();
            } else if (this.state == 5) {
                Global.logger.print("Test RSSI...", Color.yellow);
                try {
                    Thread.yield();
                    Thread.sleep(25L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.state = 5;
                startWorker();
            }
        } else if (eventType.equals("REFRESH RSSI OK!")) {
            if (this.state == 5) {
                // This branch runs when the event for index 10 arrives, so eleven samples (indexes
                // 0 to 10) are stored. The summary here covers indexes 1 to 9 and divides by
                // rssiIndex - 1 = 9. Index 0 is left out of every RSSI statistic in this class.
                if (this.rssiIndex > 9) {
                    String allValues = "";
                    float rssiSum = 0.0f;
                    // The minimum starts at Integer.MAX_VALUE and the maximum at 0. This works
                    // because samples are positive magnitudes.
                    int rssiMin = Integer.MAX_VALUE;
                    int rssiMax = 0;
                    int[] valsAll = new int[15];
                    for (int i = 1; i < this.rssiIndex; i++) {
                        // Builds the log list with index and value, for example " 1-38dBm,
                        // 2-40dBm, ".
                        allValues = allValues + " " + i + "-" + this.rssiValues[i] + "dBm, ";
                        rssiSum += this.rssiValues[i];
                        if (rssiMin > this.rssiValues[i])
                            rssiMin = this.rssiValues[i];
                        if (rssiMax < this.rssiValues[i])
                            rssiMax = this.rssiValues[i];
                        valsAll[i] = this.rssiValues[i];
                    }
                    // This is a float average. For example, nine samples summing to 351 give 39.0,
                    // shown as -39.0dBm.
                    float rssiAvg = rssiSum / (this.rssiIndex - 1);
                    // valsAll is a scratch copy because medianOf reorders the array it is given.
                    int rssiMedian = medianOf(valsAll, 1, this.rssiIndex - 1);
                    int failure = 0;
                    // The display text starts with the module response and the MAC, followed by
                    // the values as negative dBm.
                    String responseText = "Module Response:\n" + this.moduleResponse + "\n MAC: " + this.macAddress
                            + "\n" + "RSSI values: ";
                    // With nine values, the break after j = 4 puts four values on the first line
                    // and five on the second.
                    for (int j = 1; j < this.rssiIndex; j++) {
                        responseText = responseText + "-" + this.rssiValues[j] + "dBm, ";
                        if (j == 4 || j == 10)
                            responseText = responseText + "\n";
                    }
                    // Appends the average, median, minimum and maximum, each with a minus sign in
                    // front of the magnitude.
                    String resultText = responseText + "\nAverage: -" + rssiAvg + "dBm; " + "Median: -"
                            + rssiMedian + "dBm" + "\n" + "Min: -" + rssiMin + "dBm; " + "Max: -" + rssiMax + "dBm"
                            + "\n";
                    try {
                        Thread.yield();
                        Thread.sleep(50L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Global.logger.print("RSSI TEST DONE,  Results:", Color.magenta);
                    Global.logger.print(" All values: " + allValues + " ", Color.magenta);
                    Global.logger.print(" * Average: -" + rssiAvg + "dBm", Color.magenta);
                    Global.logger.print(" * Median: -" + rssiMedian + "dBm", Color.magenta);
                    Global.logger.print(" * Min: -" + rssiMin + "dBm", Color.magenta);
                    Global.logger.print(" * Max: -" + rssiMax + "dBm", Color.magenta);
                    // The run fails on the average, never on single samples. With a threshold of
                    // 40, an average above 55 is very bad and an average above 40 is too low.
                    if (rssiAvg > (this.rssiThreshold + 15)) {
                        // rssiFailed 1 stops per-sample warnings until a step clears it.
                        this.rssiFailed = 1;
                        Global.logger.print(
                                "\n####################################################################", Color.red);
                        Global.logger.print(
                                "####################################################################", Color.red);
                        Global.logger.print("FFFFFFF AAAAAAA IIIIIII L       \n"
                                + "F       A     A    I    L       \n" + "F       A     A    I    L       \n"
                                + "FFFFFFF AAAAAAA    I    L       \n" + "F       A     A    I    L       \n"
                                + "F       A     A    I    L       \n" + "F       A     A IIIIIII LLLLLLL ", Color.red);
                        Global.logger.print(
                                "####################################################################", Color.red);
                        Global.logger.print(
                                "####################################################################", Color.red);
                        Global.logger
                                .print("#################### AVERAGE RSSI IS VERY BAD (lower than -"
                                        + (this.rssiThreshold + 15) + "dBm)!!! (-" + rssiAvg + "dBm)", Color.red);
                        Global.logger.print("#################### CHECK FOR DISTURBING SIGNAL SOURCES!", Color.red);
                        Global.logger.print("#################### CHECK ACCESSPOINT!", Color.red);
                        Global.logger.print("#################### CHECK ANTENNA ASSEMBLY!", Color.red);
                        Global.logger.print("#################### CHECK PCB u.FL Connector!", Color.red);
                        showStatus("SIGNAL QUALITY FAILURE:\n" + "AVERAGE RSSI IS VERY BAD: (-" + rssiAvg
                                + "dBm)\n" + "FFFFFFF AAAAAAA IIIIIII L       \n"
                                + "F       A     A    I    L       \n" + "F       A     A    I    L       \n"
                                + "FFFFFFF AAAAAAA    I    L       \n" + "F       A     A    I    L       \n"
                                + "F       A     A    I    L       \n" + "F       A     A IIIIIII LLLLLLL  ");
                        // The red text stays until the next run start resets it.
                        this.statusArea.setForeground(Color.red);
                        Global.logger.print(
                                "####################################################################", Color.red);
                        Global.logger.print(
                                "####################################################################", Color.red);
                        String areaText = resultText + "ERROR: RSSI IS VERY BAD! ";
                        this.responseArea.setText(areaText);
                        this.responseArea.setForeground(Color.red);
                        Global.showErrorDialog(
                                "RSSI (Signal Strength) value is VERY BAD!\nCheck for disturbing signal sources!\nCheck the Accesspoint!\nCheck the Antenna Assembly!\nCheck the u.FL <-> RP-SMA Cable!\nCheck the PCB u.FL Connector!\nThen try to run the Test again!\nIf it fails again after two retrys, it may be a Hardware issue.\n",
                                "RSSI VERY BAD ERROR", 444);
                        this.logBuffer
                                .append(this.lineSeparator + this.lineSeparator + "############# RSSI VALUE IS VERY BAD ############ "
                                        + this.lineSeparator + this.lineSeparator);
                        failure = 1;
                        // Raising the index here makes reportFailure, called next, summarise
                        // indexes 1 to 10. Those are the same ten slots a passing run writes at
                        // [READY]. The increment at the end of this branch still follows.
                        this.rssiIndex++;
                        reportFailure();
                    } else if (rssiAvg > this.rssiThreshold) {
                        this.rssiFailed = 1;
                        Global.logger.print(
                                "\n####################################################################", Color.red);
                        Global.logger.print(
                                "####################################################################", Color.red);
                        Global.logger.print("FFFFFFF AAAAAAA IIIIIII L       \n"
                                + "F       A     A    I    L       \n" + "F       A     A    I    L       \n"
                                + "FFFFFFF AAAAAAA    I    L       \n" + "F       A     A    I    L       \n"
                                + "F       A     A    I    L       \n" + "F       A     A IIIIIII LLLLLLL ", Color.red);
                        Global.logger.print(
                                "####################################################################", Color.red);
                        Global.logger.print(
                                "####################################################################", Color.red);
                        Global.logger.print("#################### AVERAGE RSSI IS LOWER THAN -" + this.rssiThreshold
                                + "dBm! (Average: -" + rssiAvg + "dBm)", Color.red);
                        Global.logger.print("#################### CHECK FOR DISTURBING SIGNAL SOURCES!", Color.red);
                        Global.logger.print("#################### CHECK ACCESSPOINT!", Color.red);
                        Global.logger.print("#################### CHECK ANTENNA ASSEMBLY!", Color.red);
                        Global.logger.print("#################### CHECK PCB u.FL Connector!", Color.red);
                        showStatus("SIGNAL QUALITY FAILURE:\n" + "AVERAGE RSSI IS TOO LOW: (-" + rssiAvg + "dBm)\n"
                                + "FFFFFFF AAAAAAA IIIIIII L       \n" + "F       A     A    I    L       \n"
                                + "F       A     A    I    L       \n" + "FFFFFFF AAAAAAA    I    L       \n"
                                + "F       A     A    I    L       \n" + "F       A     A    I    L       \n"
                                + "F       A     A IIIIIII LLLLLLL  ");
                        this.statusArea.setForeground(Color.red);
                        Global.logger.print(
                                "####################################################################", Color.red);
                        Global.logger.print(
                                "####################################################################", Color.red);
                        String areaText = resultText + "ERROR: RSSI IS TOO LOW!";
                        this.responseArea.setText(areaText);
                        this.responseArea.setForeground(Color.red);
                        Global.showErrorDialog(
                                "RSSI (Signal Strength) value is too low (lower than -40dBm)!\nCheck for disturbing signal sources!\nCheck the Accesspoint!\nCheck the Antenna Assembly!\nCheck the u.FL <-> RP-SMA Cable!\nCheck the PCB u.FL Connector!\nThen try to run the Test again!\nIf it fails again after two retrys, it may be a Hardware issue.\n",
                                "RSSI TOO LOW ERROR", 444);
                        this.logBuffer
                                .append(this.lineSeparator + this.lineSeparator + "############# RSSI VALUE IS TOO LOW ############ "
                                        + this.lineSeparator + this.lineSeparator);
                        failure = 1;
                        this.rssiIndex++;
                        reportFailure();
                    } else {
                        // A passing average clears rssiFailed and writes TEST_RSSI OK! to the
                        // summary.
                        this.rssiFailed = 0;
                        this.logBuffer.append("TEST_RSSI OK!" + this.lineSeparator);
                        Global.logger.print("\n*************** Average RSSI is OK! (-" + rssiAvg + "dBm)", Color.green);
                        showStatus(
                                "Testing Signal Quality... #" + this.rssiIndex + "\nAverage RSSI = -" + rssiAvg + "dBm, OK!");
                        String areaText = resultText + "RSSI is OK!";
                        this.responseArea.setText(areaText);
                        this.responseArea.setForeground(Color.green);
                    }
                    Global.logger.flush();
                    // Only a passing average continues to the upload in step 6; a failure ends the
                    // run at 255.
                    if (failure == 0) {
                        Global.logger.print("Upload Selftest program...", Color.yellow);
                        this.state = 6;
                    }
                    else
                        this.state = 255;
                    // With state 255 the new worker does nothing.
                    startWorker();
                } else {
                    // Fewer than ten events so far, so the sample number is logged and step 5 runs
                    // again.
                    Global.logger.print("Test RSSI #" + this.rssiIndex, Color.yellow);
                    this.state = 5;
                    startWorker();
                }
                // The index advances after every sample event in step 5, so the next
                // runStateMachine pass writes the next slot.
                this.rssiIndex++;
            }
        } else if (eventType.equals("CONFIGURE FAILED!")) {
            // errorHandled lets only the first failure event after a step starts act on it. Most
            // steps reset it to 0 on entry.
            if (this.errorHandled == 0) {
                // Set first, so a second failure event for this attempt finds 1 and is dropped.
                this.errorHandled = 1;
                if (this.state == 2) {
                    if (this.retryCount < 5) {
                        Global.logger.print(
                                "########## Default Configure failed... Retry # " + this.retryCount
                                        + " to get infos and configure...",
                                Color.red);
                        this.logBuffer.append("DEFAULT_CONFIGURE FAIL, RETRY!" + this.lineSeparator);
                        for (int i = 0; i < 10; i++) {
                            try {
                                Thread.yield();
                                Thread.sleep(10L);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        Global.logger.flush();
                        // A failed default configure goes back to step 1, so the module info is
                        // read again before the next try. Up to 5 retries are allowed.
                        this.state = 1;
                        startWorker();
                    } else {
                        Global.logger.print(
                                "########### Default Configure failed! Abort. Please retry manually. If this fails, check settings and assembly!",
                                Color.red);
                        this.logBuffer.append("DEFAULT_CONFIGURE FAIL!" + this.lineSeparator);
                        reportFailure();
                        this.state = 255;
                        Global.loader.quiet = 0;
                        this.retryCount = 0;
                        Global.logger.flush();
                        Global.showErrorDialog(
                                "WIFI Module configuration has failed!\nFirst thing to do: RETRY to run the program!\nIf that does not help, check all cables!\nCheck Power supply, turn it off and on again!\nThen try to run the test Software again!\nCheck if the Bootloader is running (do the RED LEDs blink?)!\nIf it still fails after two retrys, check Hardware for defects!\n",
                                "CONFIGURE ERROR", 480);
                        Global.logger.flush();
                    }
                    // The count rises after both branches. After an abort it has been reset to 0,
                    // so this leaves it at 1, and the next run start sets it to 0 again.
                    this.retryCount++;
                } else if (this.state == 3) {
                    if (this.retryCount < 5) {
                        Global.logger.print("########## Test Configure failed... Retry # " + this.retryCount
                                + " to get infos and configure...", Color.red);
                        this.logBuffer.append("TEST_CONFIGURE FAIL, RETRY!" + this.lineSeparator);
                        for (int i = 0; i < 10; i++) {
                            try {
                                Thread.yield();
                                Thread.sleep(10L);
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                        }
                        Global.logger.flush();
                        // A failed test configure repeats step 3 with the same IP. Up to 5 retries
                        // are allowed.
                        this.state = 3;
                        startWorker();
                    } else {
                        Global.logger.print("########### Test Configure failed! Abort. Please retry manually. If this fails, check settings and assembly!",
                                Color.red);
                        this.logBuffer.append("TEST_CONFIGURE FAIL!" + this.lineSeparator);
                        reportFailure();
                        this.state = 255;
                        Global.loader.quiet = 0;
                        this.retryCount = 0;
                        Global.logger.flush();
                        Global.showErrorDialog(
                                "WIFI Module configuration has failed!\nFirst thing to do: RETRY to run the program!\nIf that does not help, check all cables!\nCheck Power supply, turn it off and on again!\nThen try to run the test Software again!\nCheck if the Bootloader is running (do the RED LEDs blink?)!\nIf it still fails after two retrys, check Hardware for defects!\n",
                                "CONFIGURE ERROR", 481);
                        Global.logger.flush();
                    }
                    this.retryCount++;
                } else if (this.state == 0) {
                    // The initial configure gets 4 retries, each restarting from the factory reset
                    // in step 42.
                    if (this.retryCount < 4) {
                        Global.logger.print("########## Initial Configure failed... Retry # " + this.retryCount
                                + " to restart with factory reset...", Color.red);
                        this.logBuffer.append("INIT_TEST_CONFIGURE FAIL, RETRY!" + this.lineSeparator);
                        for (int i = 0; i < 10; i++) {
                            try {
                                Thread.yield();
                                Thread.sleep(10L);
                            } catch (Exception ex3) {
                                ex3.printStackTrace();
                            }
                        }
                        Global.logger.flush();
                        // The retry restarts at step 42, so the factory reset runs again before
                        // the next initial configure.
                        this.state = 42;
                        startWorker();
                    } else {
                        Global.logger.print("########### Initial Configure failed! Abort. Please retry manually. If this fails, check settings and assembly!",
                                Color.red);
                        this.logBuffer.append("INIT_TEST_CONFIGURE FAIL!" + this.lineSeparator);
                        reportFailure();
                        this.state = 255;
                        Global.loader.quiet = 0;
                        this.retryCount = 0;
                        Global.logger.flush();
                        Global.showErrorDialog(
                                "WIFI Module configuration has failed!\nFirst thing to do: RETRY to run the program!\nIf that does not help, check all cables!\nCheck Power supply, turn it off and on again!\nThen try to run the test Software again!\nCheck if the Bootloader is running (do the RED LEDs blink?)!\nIf it still fails after two retrys, check Hardware for defects!\n",
                                "CONFIGURE ERROR", 482);
                        Global.logger.flush();
                    }
                    this.retryCount++;
                }
            }
        } else if (eventType.equals("GET WLAN INFOS FAILED!")) {
            // Acted on only in state 1, and there is no errorHandled gate here.
            if (this.state == 1) {
                // Reading module info gets 4 retries, each repeating step 1.
                if (this.retryCount < 4) {
                    Global.logger.print(
                            "############ Get Infos failed... Retry # " + this.retryCount + " to get infos...",
                            Color.red);
                    this.logBuffer.append("GET_WLAN_INFOS FAIL, RETRY!" + this.lineSeparator);
                    for (int i = 0; i < 10; i++) {
                        try {
                            Thread.yield();
                            Thread.sleep(10L);
                        } catch (Exception ex4) {
                            ex4.printStackTrace();
                        }
                    }
                    Global.logger.flush();
                    this.state = 1;
                    startWorker();
                } else {
                    Global.logger.print(
                            "############ Get Infos failed! Abort. Please retry manually. If this fails, check settings and assembly!",
                            Color.red);
                    this.logBuffer.append("GET_WLAN_INFOS FAIL!" + this.lineSeparator);
                    reportFailure();
                    this.state = 255;
                    Global.loader.quiet = 0;
                    this.retryCount = 0;
                    Global.logger.flush();
                    Global.showErrorDialog(
                            "WIFI Module get infos has failed!\nFirst thing to do: RETRY to run the program!\nIf that does not help, check all cables!\nCheck Power supply, turn it off and on again!\nThen try to run the test Software again!\nCheck if the Bootloader is running (do the RED LEDs blink?)!\nIf it still fails after two retrys, check Hardware for defects!\n",
                            "CONFIGURE ERROR", 484);
                    Global.logger.flush();
                }
                this.retryCount++;
            }
        } else if (eventType.equals("WLAN CONNECTION ERROR!")) {
            // The step 4 and step 5 branches here are not gated by errorHandled, so each such
            // event counts as a retry.
            if (this.state == 4) {
                // Step 4 gets up to five retries on the same IP.
                if (this.retryCount < 5) {
                    Global.logger.print("############ Test Connection failed due to connection error... Retry # "
                            + this.retryCount + "...", Color.red);
                    this.logBuffer.append("TEST_CONNECT FAIL, RETRY!" + this.lineSeparator);
                    for (int i = 0; i < 10; i++) {
                        try {
                            Thread.yield();
                            Thread.sleep(10L);
                        } catch (Exception ex5) {
                            ex5.printStackTrace();
                        }
                    }
                    Global.logger.flush();
                    this.state = 4;
                    startWorker();
                } else {
                    Global.logger.print(
                            "############ Test Connection failed due to connection error! Abort. Please retry manually. If this fails, check settings and assembly!",
                            Color.red);
                    this.logBuffer.append("TEST_CONNECT FAIL!" + this.lineSeparator);
                    reportFailure();
                    this.state = 255;
                    this.retryCount = 0;
                    Global.loader.quiet = 0;
                    Global.logger.flush();
                    Global.showErrorDialog(
                            "WIFI Module Test Network connection has failed!\nFirst thing to do: RETRY to run the program!\nIf that does not help, check all cables!\nCheck Power supply, turn it off and on again!\nCheck Network Settings, check WLAN Router, Check Antennas!\nAlso check for disturbing signal sources!\nThen try to run the test Software again!\nIf it still fails after two retrys, check Hardware for defects!\n",
                            "WLAN CONNECTION ERROR", 485);
                    Global.logger.flush();
                }
                // Counted after both branches, so after the abort above retryCount is 1, and state
                // 255 skips the checks below.
                this.retryCount++;
            }
            // A separate if, not an else. The step 4 branch leaves state at 4 or 255, so this
            // branch cannot run for the same event.
            if (this.state == 5) {
                if (this.retryCount < 5) {
                    Global.logger.print(
                            "############ Test RSSI failed due to connection error... Retry # " + this.retryCount
                                    + "...",
                            Color.red);
                    this.logBuffer.append("TEST_RSSI FAIL, RETRY!" + this.lineSeparator);
                    for (int i = 0; i < 10; i++) {
                        try {
                            Thread.yield();
                            Thread.sleep(10L);
                        } catch (Exception ex6) {
                            ex6.printStackTrace();
                        }
                    }
                    Global.logger.flush();
                    this.state = 5;
                    startWorker();
                } else {
                    Global.logger.print(
                            "############ Test RSSI failed due to connection error! Abort. Please retry manually. If this fails, check settings and assembly!",
                            Color.red);
                    this.logBuffer.append("TEST_RSSI FAIL!" + this.lineSeparator);
                    reportFailure();
                    this.state = 255;
                    this.retryCount = 0;
                    Global.loader.quiet = 0;
                    Global.logger.flush();
                    Global.showErrorDialog(
                            "WIFI Module Test Network connection has failed!\nFirst thing to do: RETRY to run the program!\nIf that does not help, check all cables!\nCheck Power supply, turn it off and on again!\nCheck Network Settings, check WLAN Router, Check Antennas!\nAlso check for disturbing signal sources!\nThen try to run the test Software again!\nIf it still fails after two retrys, check Hardware for defects!\n",
                            "WLAN CONNECTION ERROR", 486);
                    Global.logger.flush();
                }
                this.retryCount++;
            }
            // Step 6 clears errorHandled on entry, so one error is counted per upload attempt.
            if (this.errorHandled == 0) {
                this.errorHandled = 1;
                if (this.state == 6) {
                    // Upload retries are limited to 3, and each one repeats the whole of step 6.
                    if (this.retryCount < 3) {
                        Global.logger.print("########## Upload Selftest Program failed... Retry # " + this.retryCount
                                + "...", Color.red);
                        this.logBuffer.append("TEST_UPLOAD FAIL, RETRY!" + this.lineSeparator);
                        // The boot-marker buffer is emptied before step 6 runs again.
                        this.uploadBuffer = new StringBuffer();
                        for (int i = 0; i < 10; i++) {
                            try {
                                Thread.yield();
                                Thread.sleep(10L);
                            } catch (Exception ex6) {
                                ex6.printStackTrace();
                            }
                        }
                        Global.logger.flush();
                        this.state = 6;
                        startWorker();
                    } else {
                        Global.logger.print(
                                "########### Upload SELFTEST Program failed! Abort. Please retry manually. If this fails, check settings and assembly!",
                                Color.red);
                        this.logBuffer.append("TEST_UPLOAD FAIL!" + this.lineSeparator);
                        this.uploadBuffer = new StringBuffer();
                        reportFailure();
                        this.state = 255;
                        Global.loader.quiet = 0;
                        this.retryCount = 0;
                        Global.logger.flush();
                        Global.showErrorDialog(
                                "WIFI Module Test Software upload has failed!\nFirst thing to do: RETRY to run the program!\nIf that does not help, check all cables!\nCheck Power supply, turn it off and on again!\nCheck Network Settings, check WLAN Router, Check Antennas!\nAlso check for disturbing signal sources!\nThen try to run the test Software again!\nIf it still fails after two retrys, check Hardware for defects!\n",
                                "WLAN TEST UPLOAD ERROR", 489);
                        Global.logger.flush();
                    }
                    this.retryCount++;
                }
            }
        } else if (eventType.equals("WLAN BOOTLOAD TIMEOUT ERROR!")) {
            if (this.errorHandled == 0) {
                this.errorHandled = 1;
                if (this.state == 6) {
                    if (this.retryCount < 3) {
                        Global.logger.print("########## Upload Selftest Program failed... Retry # " + this.retryCount
                                + "...", Color.red);
                        this.logBuffer.append("TEST_UPLOAD FAIL, RETRY!" + this.lineSeparator);
                        this.uploadBuffer = new StringBuffer();
                        for (int i = 0; i < 10; i++) {
                            try {
                                Thread.yield();
                                Thread.sleep(10L);
                            } catch (Exception ex6) {
                                ex6.printStackTrace();
                            }
                        }
                        Global.logger.flush();
                        this.state = 6;
                        startWorker();
                    } else {
                        Global.logger.print(
                                "########### Upload SELFTEST Program failed! Abort. Please retry manually. If this fails, check settings and assembly!",
                                Color.red);
                        this.logBuffer.append("TEST_UPLOAD FAIL!" + this.lineSeparator);
                        this.uploadBuffer = new StringBuffer();
                        reportFailure();
                        this.state = 255;
                        Global.loader.quiet = 0;
                        this.retryCount = 0;
                        Global.logger.flush();
                        Global.showErrorDialog(
                                "WIFI Module Test Software upload has failed!\nFirst thing to do: RETRY to run the program!\nIf that does not help, check all cables!\nCheck Power supply, turn it off and on again!\nCheck Network Settings, check WLAN Router, Check Antennas!\nAlso check for disturbing signal sources!\nThen try to run the test Software again!\nIf it still fails after two retrys, check Hardware for defects!\n",
                                "WLAN TEST UPLOAD ERROR", 490);
                        Global.logger.flush();
                    }
                    this.retryCount++;
                } else if (this.state == 4) {
                    // A timeout in step 4 tries the next IP. The octet rises by 1 and wraps from
                    // 251 to 30, then step 3 reconfigures the module before reconnecting.
                    if (this.retryCount < 3) {
                        Global.logger.print(
                                "########## Test Connection failed... Retry # " + this.retryCount + "...", Color.red);
                        this.logBuffer.append("TEST_CONNECT FAIL, RETRY!" + this.lineSeparator);
                        for (int i = 0; i < 10; i++) {
                            try {
                                Thread.yield();
                                Thread.sleep(10L);
                            } catch (Exception ex5) {
                                ex5.printStackTrace();
                            }
                        }
                        Global.logger.flush();
                        this.ipLastOctet++;
                        if (this.ipLastOctet > 250)
                            this.ipLastOctet = 30;
                        Global.logger.print("Try IP Change, new IP is: " + Global.wifiPanelSettings.subnetPrefix + this.ipLastOctet, Color.cyan);
                        // Step 3 sends the new IP to the module, and its CONFIGURE DONE! then
                        // leads back to step 4.
                        this.state = 3;
                        startWorker();
                    } else {
                        Global.logger.print(
                                "########### Test Connect failed! Abort. Please retry manually. If this fails, check settings and assembly!",
                                Color.red);
                        this.logBuffer.append("TEST_CONNECT FAIL!" + this.lineSeparator);
                        reportFailure();
                        this.state = 255;
                        Global.loader.quiet = 0;
                        this.retryCount = 0;
                        Global.logger.flush();
                        Global.showErrorDialog(
                                "WIFI Module Test Connect has failed!\nFirst thing to do: RETRY to run the program!\nIf that does not help, check all cables!\nCheck Power supply, turn it off and on again!\nCheck Network Settings, check WLAN Router, Check Antennas!\nAlso check for disturbing signal sources!\nThen try to run the test Software again!\nIf it still fails after two retrys, check Hardware for defects!\n",
                                "WLAN TEST CONNECT ERROR", 491);
                        Global.logger.flush();
                    }
                    this.retryCount++;
                }
            }
        } else if (eventType.equals("BOOTLOAD TIMEOUT ERROR!")) {
            // A serial bootload timeout aborts the run in any step, without retries.
            Global.logger.print("Bootload timeout error - is the Cable connected properly? PLEAE TRY AGAIN!",
                    Color.red);
            // Recorded with the current state as the fail code. For example, a timeout during
            // sampling gives FAIL Code 5 with the MAC and RSSI columns.
            this.logBuffer.append("BOOTLOAD TIMEOUT ERROR!" + this.lineSeparator);
            reportFailure();
            this.state = 255;
            Global.loader.quiet = 0;
            this.retryCount = 0;
            // errorHandled is reset here, unlike most abort paths, which leave it to the next step
            // entry.
            this.errorHandled = 0;
            Global.logger.flush();
            try {
                Thread.yield();
                Thread.sleep(250L);
            } catch (Exception ex7) {
                ex7.printStackTrace();
            }
            Global.showErrorDialog(
                    "Connection to the Microcontroller has failed!\nFirst thing to do: RETRY to run the program!\nIf that does not help, check all cables!\nCheck Power supply, turn it off and on again!\nThen try to run the test Software again!\nCheck if the Bootloader is running (do the RED LEDs blink?)!\nIf it still fails after two retrys, check Hardware for defects!\n",
                    "CONNECTION ERROR", 479);
            try {
                Thread.yield();
                Thread.sleep(50L);
            } catch (Exception ex8) {
                ex8.printStackTrace();
            }
            Global.logger.flush();
        } else if (eventType.equals("BOOTLOAD ERROR, WRONG ID!")) {
            // The same abort as the timeout above, except that a worker is started before the
            // dialog.
            Global.logger.print("Bootload error - is the Cable connected properly? PLEASE TRY AGAIN!", Color.red);
            this.logBuffer.append("BOOTLOAD ERROR, WRONG ID!" + this.lineSeparator);
            reportFailure();
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.yield();
                    Thread.sleep(10L);
                } catch (Exception ex9) {
                    ex9.printStackTrace();
                }
            }
            // State 255 falls to the default case, so the worker started below does nothing.
            this.state = 255;
            this.retryCount = 0;
            this.errorHandled = 0;
            startWorker();
            Global.logger.flush();
            Global.showErrorDialog(
                    "Connection to the Microcontroller has failed!\nFirst thing to do: RETRY to run the program!\nIf that does not help, check all cables!\nCheck Power supply, turn it off and on again!\nThen try to run the test Software again!\nCheck if the Bootloader is running (do the RED LEDs blink?)!\nIf it still fails after two retrys, check Hardware for defects!\n",
                    "CONNECTION ERROR", 479);
            Global.logger.flush();
        }
    }

    /**
     * Nothing happens when the serial port opens.
     */
    @Override
    public final void onPortOpened() {
    }

    @Override
    public final void onData(String selftestOutput) {

        // Result markers count only while selftestRunning is set. Step 55 sets it, and PASS or
        // FAIL clears it, so a repeated final marker is not recorded twice.
        if (this.selftestRunning) {
            // Each marker must arrive whole within one onData call, because indexOf searches only
            // the string passed to this call.
            if (selftestOutput.indexOf("ALL TESTS DONE! <<<ACK TEST IS OK, CODE ***5X3AK1C0H56U72PY0N4D***>>>") >= 0) {
                // The upload watch state is cleared together with the result, so later serial text
                // is not searched for a boot marker.
                this.uploadBuffer = new StringBuffer();
                this.uploadPhase = 0;
                this.selftestRunning = false;

                this.logBuffer.append("FINSIH SELFTEST OK!" + this.lineSeparator);
                // state 255 ends the run here as well as in step 55.
                this.state = 255;
                // quiet returns to 0 whenever a run ends, here and on every abort path.
                Global.loader.quiet = 0;

                Global.logger.print(
                        "********************************************************************", Color.green);
                Global.logger.print(
                        "********************************************************************", Color.green);
                Global.logger.print("GOT ACK for successful Selftest!", Color.green);
                Global.logger.print("Module seems to be functional!", Color.green);

                Global.logger.print("\nPPPPPPP AAAAAAA SSSSSSS SSSSSSS \n" + "P     P A     A S       S       \n"
                        + "P     P A     A S       S       \n" + "PPPPPPP AAAAAAA SSSSSSS SSSSSSS \n"
                        + "P       A     A       S       S \n" + "P       A     A       S       S \n"
                        + "P       A     A SSSSSSS SSSSSSS \n", Color.green);

                Global.logger.print(
                        "********************************************************************", Color.green);
                Global.logger.print(
                        "********************************************************************", Color.green);
                Global.logger.debug("Selftest finished.");
                this.statusArea.setForeground(Color.green);
                this.statusArea.setText("Selftest finished OK!\n" + "PPPPPPP AAAAAAA SSSSSSS SSSSSSS \n"
                        + "P     P A     A S       S       \n" + "P     P A     A S       S       \n"
                        + "PPPPPPP AAAAAAA SSSSSSS SSSSSSS \n" + "P       A     A       S       S \n"
                        + "P       A     A       S       S \n" + "P       A     A SSSSSSS SSSSSSS  ");

                // The finish time uses the same format as the start time in actionPerformedLocked.
                Date nowDate2 = new Date();
                SimpleDateFormat datFmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                datFmt2.setTimeZone(TimeZone.getDefault());
                String timeStamp2 = datFmt2.format(nowDate2);
                this.logBuffer.append("******** SELFTEST OK! *********" + this.lineSeparator
                        + " SELFTEST finished at: " + timeStamp2 + " (" + System.currentTimeMillis()
                        + ")" + this.lineSeparator);
                // The summary is saved first, then the CSV fields are appended and saved.
                saveSummaryLog();
                // These two fields match the last header columns in saveCsvLog: SELTEST PASS/FAIL
                // and the selftest finish time.
                this.csvBuffer.append("*** SELFTEST PASS;");
                this.csvBuffer.append(timeStamp2 + ";");
                saveCsvLog();
                Global.logger.flush();
            } else if (selftestOutput.indexOf("<<<TEST FAIL, CODE ---AB5OP793FE4R30IQ931M--->>>") >= 0) {
                this.uploadBuffer = new StringBuffer();
                this.uploadPhase = 0;
                this.selftestRunning = false;

                this.logBuffer.append("SELFTEST FAILED!" + this.lineSeparator);
                this.state = 255;
                Global.loader.quiet = 0;

                Global.logger.print(
                        "####################################################################", Color.red);
                Global.logger.print(
                        "####################################################################", Color.red);
                Global.logger.print("SELFTEST FAILED!!", Color.red);
                Global.logger.print("PLEASE CHECK DETAIL ERROR MESSAGES!", Color.red);
                Global.logger.print("\nFFFFFFF AAAAAAA IIIIIII L       \n" + "F       A     A    I    L       \n"
                        + "F       A     A    I    L       \n" + "FFFFFFF AAAAAAA    I    L       \n"
                        + "F       A     A    I    L       \n" + "F       A     A    I    L       \n"
                        + "F       A     A IIIIIII LLLLLLL \n", Color.red);
                Global.logger.print(
                        "####################################################################", Color.red);
                Global.logger.print(
                        "####################################################################", Color.red);
                Global.logger.debug("Selftest FAILED!");
                this.statusArea.setForeground(Color.red);
                this.statusArea.setText("ATTENTION:\n" + "Selftest FAILED!\n" + "CHECK ERROR MESSAGES\n"
                        + "FOR DETAILS!");

                this.statusArea.setText("ATTENTION: Selftest FAILED!\n" + "FFFFFFF AAAAAAA IIIIIII L       \n"
                        + "F       A     A    I    L       \n" + "F       A     A    I    L       \n"
                        + "FFFFFFF AAAAAAA    I    L       \n" + "F       A     A    I    L       \n"
                        + "F       A     A    I    L       \n" + "F       A     A IIIIIII LLLLLLL  ");

                Date nowDate2 = new Date();
                SimpleDateFormat datFmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                datFmt2.setTimeZone(TimeZone.getDefault());
                String timeStamp2 = datFmt2.format(nowDate2);
                this.logBuffer.append(
                        "##############################################################################" + this.lineSeparator);
                this.logBuffer.append(
                        "############ SELFTEST FAILED! ###############" + this.lineSeparator
                                + " SELFTEST failed at: " + timeStamp2 + " (" + System.currentTimeMillis()
                                + ")" + this.lineSeparator);
                this.logBuffer.append("##############################################################################");
                saveSummaryLog();
                // A failed selftest fills the same two columns as a pass, with the FAIL text in
                // place of PASS.
                this.csvBuffer.append("############## SELFTEST FAIL ############;");
                this.csvBuffer.append(timeStamp2 + ";");
                saveCsvLog();
                Global.logger.flush();
            } else if (selftestOutput.indexOf("<<<TEST START OK, CODE ***G56KFG29O5T3560RTJ12***>>>") >= 0) {
                // Intermediate markers only add a timestamped line to the summary log. They do not
                // end the run.
                Global.logger.print("Test Start Selftest OK!", Color.green);
                Date nowDate2 = new Date();
                SimpleDateFormat datFmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                datFmt2.setTimeZone(TimeZone.getDefault());
                String timeStamp2 = datFmt2.format(nowDate2);
                this.logBuffer.append("*START SELFTEST OK, at: " + timeStamp2 + " ("
                        + System.currentTimeMillis() + ")" + this.lineSeparator);
                saveSummaryLog();
                Global.logger.flush();
            } else if (selftestOutput.indexOf("<<<TEST SEND OK, CODE ***QH74239076KZRBV57UI0***>>>") >= 0) {
                Global.logger.print("Test send Text OK!", Color.green);
                Date nowDate2 = new Date();
                SimpleDateFormat datFmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                datFmt2.setTimeZone(TimeZone.getDefault());
                String timeStamp2 = datFmt2.format(nowDate2);
                this.logBuffer.append("*Send Text OK, at: " + timeStamp2 + " ("
                        + System.currentTimeMillis() + ")" + this.lineSeparator);
                saveSummaryLog();
                Global.logger.flush();
            } else if (selftestOutput.indexOf("<<<TEST BUTTONS OK, CODE ***K5232FR1M345Z5U230XN***>>>") >= 0) {
                Global.logger.print("Test Buttons OK!", Color.green);
                Date nowDate2 = new Date();
                SimpleDateFormat datFmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                datFmt2.setTimeZone(TimeZone.getDefault());
                String timeStamp2 = datFmt2.format(nowDate2);
                this.logBuffer.append("*Test Buttons OK, at: " + timeStamp2 + " ("
                        + System.currentTimeMillis() + ")" + this.lineSeparator);
                saveSummaryLog();
                Global.logger.flush();
            } else if (selftestOutput.indexOf("<<<TEST I2C OK, CODE ***LD3548903WE3510FGC78***>>>") >= 0) {
                Global.logger.print("Test I2C Bus OK!", Color.green);
                Date nowDate2 = new Date();
                SimpleDateFormat datFmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                datFmt2.setTimeZone(TimeZone.getDefault());
                String timeStamp2 = datFmt2.format(nowDate2);
                this.logBuffer.append(
                        "*Test I2C OK, at: " + timeStamp2 + " (" + System.currentTimeMillis()
                                + ")" + this.lineSeparator);
                saveSummaryLog();
                Global.logger.flush();
            } else if (selftestOutput.indexOf("<<<TEST SD CARD OK, CODE ***533REQ960LB534U874FJ***>>>") >= 0) {
                Global.logger.print("Test SD Card OK!", Color.green);
                Date nowDate2 = new Date();
                SimpleDateFormat datFmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                datFmt2.setTimeZone(TimeZone.getDefault());
                String timeStamp2 = datFmt2.format(nowDate2);
                this.logBuffer.append("*Test SD Card OK, at: " + timeStamp2 + " ("
                        + System.currentTimeMillis() + ")" + this.lineSeparator);
                saveSummaryLog();
                Global.logger.flush();
            }
        }
        // taskSucceeded sets readyWaiting. [READY] completes the configure part of the run and
        // writes the configure columns of the CSV row.
        if (this.readyWaiting) {
            // Matched on the same single-call basis as the selftest markers.
            if (selftestOutput.indexOf("[READY]") >= 0) {
                this.uploadPhase = 0;
                this.uploadBuffer = new StringBuffer();
                this.readyWaiting = false;
                Global.logger.print("Got READY Message!", Color.green);
                // Writes the earlier lines before the branch that may append the configure
                // results.
                saveSummaryLog();
                // [READY] is accepted in steps 6, 55 or 255, since the wait in step 55 can time
                // out first.
                if (this.state == 6 || this.state == 55 || this.state == 255) {
                    this.logBuffer.append("START PROGRAM OK!" + this.lineSeparator);
                    this.state = 255;
                    Global.loader.quiet = 0;
                    Global.logger.print(
                            "####################################################################", Color.green);
                    Global.logger.print(
                            "####################################################################", Color.green);
                    Global.logger.print("Now please finish the SELFTEST program.", Color.green);
                    Global.logger.print(
                            "Follow the instructions in the Serial AND Network Terminal Windows!",
                            Color.green);
                    Global.logger.print(
                            "####################################################################", Color.green);
                    Global.logger.print(
                            "####################################################################", Color.green);
                    Global.logger.debug("Finished.");
                    this.statusArea.setForeground(Color.green);
                    // The MAC is parsed again from moduleInfo, using the same first-line rule as
                    // in step 1.
                    String mac = this.moduleInfo.substring(
                            this.moduleInfo.indexOf("Mac Addr=") + 9,
                            this.moduleInfo.indexOf("\n") - 1);
                    // Underscore form of the MAC, used only in the log line below.
                    String macFile = mac.replace(':', '_');
                    Global.logger.log("MAC: " + mac);
                    Global.logger.print("Automatic assigned Test IP: " + Global.wifiPanelSettings.subnetPrefix + this.ipLastOctet, Color.orange);
                    Global.logger.log("Logile File path: logfiles/test_log_" + macFile + ".txt");
                    this.logBuffer.append(
                            " | MAC Address: " + mac + " | " + this.moduleResponse + " | " + this.lineSeparator);
                    this.logBuffer.append("Assigned Test IP: " + Global.wifiPanelSettings.subnetPrefix + this.ipLastOctet + this.lineSeparator);
                    // rssiIndex is 11 after a passing sample series, so the loop reads slots 1 to
                    // 10.
                    int rssiSum = 0;
                    String allValues = "";
                    int rssiMin = Integer.MAX_VALUE;
                    int rssiMax = 0;
                    int[] valsAll = new int[15];
                    for (int i = 1; i < this.rssiIndex; i++) {
                        allValues = allValues + i + ": -" + this.rssiValues[i] + "dBm, ";
                        rssiSum += this.rssiValues[i];
                        if (rssiMin > this.rssiValues[i])
                            rssiMin = this.rssiValues[i];
                        if (rssiMax < this.rssiValues[i])
                            rssiMax = this.rssiValues[i];
                        valsAll[i] = this.rssiValues[i];
                    }
                    // This is an integer average over indexes 1 to 10. For example, ten samples
                    // summing to 395 give 39, and the .5 is dropped.
                    int rssiAvg = rssiSum / (this.rssiIndex - 1);
                    // medianOf gets low 1 and high 10, so it returns the value that sorts to index
                    // 5, the lower of the two middle values among ten.
                    int median = medianOf(valsAll, 1, this.rssiIndex - 1);
                    this.logBuffer.append(" All RSSI values: " + allValues + this.lineSeparator);
                    this.logBuffer.append(" * Average: -" + rssiAvg + "dBm" + this.lineSeparator);
                    this.logBuffer.append(" * Median: -" + median + "dBm" + this.lineSeparator);
                    this.logBuffer.append(" * Min: -" + rssiMin + "dBm" + this.lineSeparator);
                    this.logBuffer.append(" * Max: -" + rssiMax + "dBm" + this.lineSeparator);

                    Date nowDate3 = new Date();
                    SimpleDateFormat datFmt3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    datFmt3.setTimeZone(TimeZone.getDefault());
                    String timeStamp3 = datFmt3.format(nowDate3);
                    this.logBuffer.append("******** Configure OK! *********" + this.lineSeparator
                            + " Test finished at: " + timeStamp3 + " (" + System.currentTimeMillis()
                            + ")" + this.lineSeparator);
                    saveSummaryLog();
                    // The result label follows the button that started the run: testMode 2 is
                    // connection only, 1 is default config, and anything else is the full run.
                    if (this.testMode == 2)
                        this.csvBuffer.append("PASS -> CONNECTION ONLY;");
                    else if (this.testMode == 1)
                        this.csvBuffer.append("PASS -> DEFAULT CONFIG;");
                    else
                        this.csvBuffer.append("PASS -> ALL;");
                    // The column order follows the header in saveCsvLog: MAC, firmware info,
                    // average, median, minimum and maximum, then RSSI1 to RSSI10, the finish time,
                    // and the start-test status.
                    this.csvBuffer.append(mac + ";");
                    this.csvBuffer.append(this.moduleResponse + ";");
                    this.csvBuffer.append("-" + rssiAvg + ";");
                    this.csvBuffer.append("-" + median + ";");
                    this.csvBuffer.append("-" + rssiMin + ";");
                    this.csvBuffer.append("-" + rssiMax + ";");
                    // Writes ten RSSI columns, RSSI1 to RSSI10, when rssiIndex is 11.
                    for (int i = 1; i < this.rssiIndex; i++) {
                        this.csvBuffer.append("-" + this.rssiValues[i] + ";");
                    }
                    // The configure finish time fills the column after RSSI10.
                    this.csvBuffer.append(timeStamp3 + ";");
                    this.csvBuffer.append("START TEST OK;");
                    // The row saved here ends at the start-test column. The selftest result fields
                    // are appended later by the PASS or FAIL branch above.
                    saveCsvLog();
                    Global.logger.flush();
                }
            }
        }
    }

    /**
     * This records a failed run in the summary log and the CSV row. The fail code is this.state at
     * the moment of the call. Steps 2 to 6 are reached only after module info has been read in
     * step 1 or 9, so the MAC can be parsed for them. Steps 5 and 6 also add the RSSI statistics.
     * The RSSI figures use the same column order as a passing row.
     */
    private void reportFailure() {
        // Upload watch state is cleared first, since every abort ends the upload.
        this.uploadBuffer = new StringBuffer();
        this.uploadPhase = 0;
        if (this.testMode == 2) {
            this.csvBuffer.append("FAIL Code " + this.state + ", CONNECTION ONLY" + ";");
        } else if (this.testMode == 1) {
            this.csvBuffer.append("FAIL Code " + this.state + ", DEFAULT CONFIG" + ";");
        } else {
            this.csvBuffer.append("FAIL Code " + this.state + ";");
        }
        // For a connection-only run, moduleInfo and the MAC come from step 9.
        if (this.state == 2 || this.state == 3 || this.state == 4 || this.state == 5 || this.state == 6) {
            String mac = this.moduleInfo.substring(
                    this.moduleInfo.indexOf("Mac Addr=") + 9,
                    this.moduleInfo.indexOf("\n") - 1);
            String macFile = mac.replace(':', '_');
            Global.logger.log("MAC: " + mac);
            Global.logger.log("Logile File path: logfiles/test_log_" + macFile + ".txt");
            this.logBuffer.append(
                    " | MAC Address: " + mac + " | " + this.moduleResponse + " | " + this.lineSeparator);
            this.csvBuffer.append(mac + ";");
            this.csvBuffer.append(this.moduleResponse + ";");
        }
        // In step 6, rssiIndex is still 11 from sampling, so the same ten slots as a passing row
        // are written.
        if (this.state == 5 || this.state == 6) {
            String allValues = "";
            int rssiSum = 0;
            int rssiMin = Integer.MAX_VALUE;
            int rssiMax = 0;
            int[] valsAll = new int[15];
            for (int i = 1; i < this.rssiIndex; i++) {
                allValues = allValues + i + ": -" + this.rssiValues[i] + "dBm, ";
                rssiSum += this.rssiValues[i];
                if (rssiMin > this.rssiValues[i])
                    rssiMin = this.rssiValues[i];
                if (rssiMax < this.rssiValues[i])
                    rssiMax = this.rssiValues[i];
                valsAll[i] = this.rssiValues[i];
            }
            // This is an integer average over indexes 1 to rssiIndex - 1, the same as in the
            // [READY] handler.
            int rssiAvg = rssiSum / Math.max(1, this.rssiIndex - 1);
            // With rssiIndex 11 this matches the [READY] handler: low 1 and high 10.
            int median = medianOf(valsAll, 1, this.rssiIndex - 1);
            this.logBuffer.append(" All RSSI values: " + allValues + this.lineSeparator);
            this.logBuffer.append(" * Average: -" + rssiAvg + "dBm" + this.lineSeparator);
            this.logBuffer.append(" * Median: -" + median + "dBm" + this.lineSeparator);
            this.logBuffer.append(" * Min: -" + rssiMin + "dBm" + this.lineSeparator);
            this.logBuffer.append(" * Max: -" + rssiMax + "dBm" + this.lineSeparator);
            this.csvBuffer.append("-" + rssiAvg + ";");
            this.csvBuffer.append("-" + median + ";");
            this.csvBuffer.append("-" + rssiMin + ";");
            this.csvBuffer.append("-" + rssiMax + ";");
            for (int i = 1; i < this.rssiIndex; i++) {
                this.csvBuffer.append("-" + this.rssiValues[i] + ";");
            }
        }
        this.statusArea.setForeground(Color.red);
        this.logBuffer.append(this.lineSeparator + this.lineSeparator
                + "#########################################################################" + this.lineSeparator);
        this.logBuffer.append("#############################  Configure/Test FAILED!!! ###########################"
                + this.lineSeparator);
        this.logBuffer.append("#########################################################################"
                + this.lineSeparator);
        Date nowDate = new Date();
        SimpleDateFormat datFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        datFmt.setTimeZone(TimeZone.getDefault());
        String timeStamp = datFmt.format(nowDate);
        this.logBuffer.append("Configure FAILED!!! " + this.lineSeparator + " Test finished at: " + timeStamp
                + " (" + System.currentTimeMillis() + ")" + this.lineSeparator);
        saveSummaryLog();
        // The failure time fills the configure finish column, and the empty field after it fills
        // the start-test column.
        this.csvBuffer.append(timeStamp + ";");
        this.csvBuffer.append(";");
        saveCsvLog();
        Global.logger.flush();
    }

    /**
     * This dials <subnet prefix><ipLastOctet>:2000 and waits up to about 310 ms (31 x 10 ms). A
     * failure in step 4 sets up the retry here: first one retry on the same IP, then, while
     * retryCount is below 5, a move of the octet up by 5 and a return to step 3, then an abort.
     */
    private void openNetworkConnection() {
        // Returns at once without any change when a connection already exists.
        if (!WiFlyConnection.isConnected()) {
            Global.logger.print("Open Network Connection... ", Color.yellow);
            Global.logger.flush();
            // The prefix and the octet are joined with no separator between them, followed by
            // :2000.
            WiFlyConnection.setAddress(Global.wifiPanelSettings.subnetPrefix + this.ipLastOctet + ":2000");
            // reconnect is called on Global.loader after the address is set, and the loop below
            // polls isConnected for the result.
            Global.loader.reconnect();
            int timeoutCounter = 0;
            while (!WiFlyConnection.isConnected()) {
                try {
                    Thread.sleep(10L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Gives up after 31 sleeps of 10 ms.
                if (++timeoutCounter > 30)
                    break;
            }
            if (WiFlyConnection.isConnected()) {
                Global.logger.print("Connection open OK!", Color.green);
            } else {
                Global.logger.print("Connection open FAILED!  Please try again!", Color.red);
                // Only step 4 gets retry handling here. Steps 6 and 8 wait on their own and end
                // without an upload.
                if (this.state == 4) {
                    // With retryCount 0 the same IP is tried again. While it is 1 to 4 the octet
                    // moves by 5 and step 3 reconfigures, and at 5 the run aborts. Each branch
                    // ends with the increment below.
                    if (this.retryCount < 1) {
                        // errorHandled 0 lets the next failure take the IP-change branch.
                        this.errorHandled = 0;
                        Global.logger.print("Retry # " + this.retryCount + "...", Color.yellow);
                        for (int i = 0; i < 10; i++) {
                            try {
                                Thread.yield();
                                Thread.sleep(10L);
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                        }
                        // The new worker repeats step 4 once the current pass releases stateLock.
                        this.state = 4;
                        startWorker();
                    } else if (this.retryCount < 5) {
                        // Only one IP change is made per step entry; errorHandled guards it.
                        if (this.errorHandled == 0) {
                            this.errorHandled = 1;
                            Global.logger.print("Retry # " + this.retryCount + "...", Color.red);
                            Global.logger.print("############ Will now retry with different IP...", Color.yellow);
                            for (int i = 0; i < 10; i++) {
                                try {
                                    Thread.yield();
                                    Thread.sleep(10L);
                                } catch (Exception ex2) {
                                    ex2.printStackTrace();
                                }
                            }
                            // The octet wraps to 30 past 250. For example, 248 becomes 253, which
                            // wraps to 30.
                            this.ipLastOctet += 5;
                            if (this.ipLastOctet > 250)
                                this.ipLastOctet = 30;
                            this.state = 3;
                            startWorker();
                        }
                    } else {
                        Global.logger.print("############ Network Connection failed due to connection error / timeout! Abort. Please retry manually. If this fails, check settings and assembly!",
                                Color.red);
                        this.retryCount = 0;
                        // The run is aborted and the failure is recorded with the code 255 set
                        // just above.
                        this.state = 255;
                        Global.loader.quiet = 0;
                        reportFailure();
                    }
                    // Also counts the abort, which leaves retryCount at 1 until the next run
                    // start.
                    this.retryCount++;
                }
            }
        }
    }

    @Override
    public final void taskSucceeded() {
        // This acts only for an upload started in step 6 or 8. Setting readyWaiting then arms the
        // [READY] check in onData.
        if (this.uploadPending) {
            // Runs without stateLock, like the other data callbacks, so state and readyWaiting are
            // set directly.
            this.uploadPending = false;
            this.readyWaiting = true;
            this.logBuffer.append("UPLOAD OK!" + this.lineSeparator);
            Global.logger.debug("Milerex start program after upload....");
            this.progressGauge.setValue(95);
            Global.logger.flush();
            // Step 55 then waits for the [READY] that onData can now catch because readyWaiting is
            // set.
            this.state = 55;
            startWorker();
        }
    }

    /**
     * Status messages are ignored by this frame.
     */
    @Override
    public final void statusChanged(String receivedMsg) {
    }

    /**
     * Nothing happens when the serial port closes.
     */
    @Override
    public final void onPortClosed() {
    }

    /**
     * Each call starts a new thread with a StateMachineRunner, and the caller does not wait for
     * it.
     */
    private void startWorker() {
        // Callers already hold stateLock, and Java monitors are reentrant, so this nested lock
        // does not block them.
        synchronized (this.stateLock) {
            // The thread is started and not kept, so nothing here waits for it or stops it.
            new Thread(new StateMachineRunner(this)).start();
        }
    }

    public final void refreshLayout() {
        // Posts UiRefresher to the Swing event thread. The lock is held only while the task is
        // queued.
        synchronized (this.stateLock) {
            SwingUtilities.invokeLater(new UiRefresher(this));
        }
    }

    @Override
    public final void windowActivated(WindowEvent ev) {
    }

    @Override
    public final void windowClosed(WindowEvent ev) {
    }

    /**
     * Closing only hides the window, after first writing out the summary log.
     */
    @Override
    public final void windowClosing(WindowEvent ev) {
        saveSummaryLog();
        // The frame stays alive and registered, so later events still reach it.
        setVisible(false);
    }

    @Override
    public final void windowDeactivated(WindowEvent ev) {
    }

    @Override
    public final void windowDeiconified(WindowEvent ev) {
        // Re-applies the current look and feel to every component after the window is restored.
        SwingUtilities.updateComponentTreeUI(this);
    }

    @Override
    public final void windowIconified(WindowEvent ev) {
    }

    @Override
    public final void windowOpened(WindowEvent ev) {
        // Re-applies the current look and feel to every component when the window first opens.
        SwingUtilities.updateComponentTreeUI(this);
    }

    /**
     * This does nothing before the first run, while logBuffer is still null. The buffer is emptied
     * after each write, so each call writes only the text added since the previous one.
     */
    private void saveSummaryLog() {
        if (this.logBuffer != null) {
            // One summary file in Global.logDir for each Global.dateStamp value.
            Global.logger.debug("Save Summary Logfile " + Global.logDir + "/logfile_test_summary_" + Global.dateStamp + ".txt");
            LogFileWriter.write(this.logBuffer.toString(),
                    Global.logDir + "/logfile_test_summary_"
                            + Global.dateStamp + ".txt");

            this.logBuffer = new StringBuffer();
        }
    }

    /**
     * Writes csvBuffer to the dated table file, adding the column header first when the file is
     * new, then empties the buffer. It does nothing before the first run.
     */
    private void saveCsvLog() {
        if (this.csvBuffer != null) {
            Global.logger.debug("Save CSV Logfile " + Global.logDir + "/logfile_test_table_" + Global.dateStamp + ".csv");
            String csvPath = Global.logDir + "/logfile_test_table_" + Global.dateStamp + ".csv";
            File csvFile = new File(csvPath);

            // Checked before the write, so the header goes only into the first write to a new
            // file.
            boolean fileExisted = csvFile.exists();
            // The header and a blank line are added only when the file at csvPath does not exist
            // yet.
            if (!fileExisted) {
                String header = "Time and Date Test Start;" + "Result PASS/FAIL;"
                        + "MAC Address (if received);" + "Firmware Version Info (if received);"
                        + "RSSI Average (dBm);" + "RSSI Median (dBm);" + "RSSI Min (dBm);"
                        + "RSSI Max (dBm);" + "RSSI1;" + "RSSI2;" + "RSSI3;" + "RSSI4;" + "RSSI5;"
                        + "RSSI6;" + "RSSI7;" + "RSSI8;" + "RSSI9;" + "RSSI10;"
                        + "Time and Date Configure Finish;" + "Selftest started OK;"
                        + "SELTEST PASS/FAIL;" + "Time and Date Selftest finish;";
                // Together with the separator that opens every row, a new file starts with the
                // header line, two empty lines and then the first row.
                this.csvBuffer.insert(0, header + this.lineSeparator + this.lineSeparator);
            }

            LogFileWriter.write(this.csvBuffer.toString(), csvPath);

            this.csvBuffer = new StringBuffer();
        }
    }

    /**
     * Exchanges two slots in place. medianOf uses it for every reorder.
     */
    private static void swapValues(int[] arr, int i1, int i2) {
        int tmp = arr[i1];
        arr[i1] = arr[i2];
        arr[i2] = tmp;
    }

    // Quickselect over arr[low..high]; returns the element that ends up at index (low + high) / 2.
    private static int medianOf(int[] arr, int low, int high) {
        // median is (low + high) / 2, which is the lower middle when the count is even. With low
        // = 1 and high = 9, the nine slots 1 to 9 are searched and the value that sorts to index 5
        // is returned. The array is reordered in place, so callers pass a scratch array, never
        // rssiValues itself.
        int left = low, right = high, median = (low + high) / 2;
        // For slots 1 to 3 holding 40, 38 and 42, median is 2. The three compares leave 38, 40, 42
        // with pivot 40 at slot 1, and the scans stop with wall 3 and cursor 2. The pivot swap
        // gives 38, 40, 42, both bounds move so the loop ends, and slot 2 returns 40.
        while (right > left) {
            // With two elements left, one compare-and-swap sorts them, and that settles index
            // median.
            if (right == left + 1) {
                if (arr[left] > arr[right]) {
                    swapValues(arr, left, right);
                }
                return arr[median];
            } else {
                // Middle of the current range, used only to pick the pivot.
                int middle = (left + right) / 2;
                // These three compare-and-swaps choose the pivot from the median of left, middle
                // and right. A median of three keeps already sorted or reversed input from giving
                // the worst split.
                if (arr[middle] > arr[right])
                    swapValues(arr, middle, right);
                if (arr[left] > arr[right])
                    swapValues(arr, left, right);
                if (arr[middle] > arr[left])
                    swapValues(arr, middle, left);

                // The three compares above leave arr[middle] <= arr[left] <= arr[right], so the
                // middle of the three values sits at left and is the pivot. After this swap,
                // arr[left+1] is no larger than the pivot and arr[right] is no smaller. These two
                // act as sentinels: the wall scan cannot pass right and the cursor scan cannot
                // pass left+1, so neither do-while needs a bounds check.
                swapValues(arr, middle, left + 1);
                // Both scans step before they compare, so the first slots examined are left+2 and
                // right-1.
                int wall = left + 1, cursor = right;
                // This loop partitions the range. wall moves right past values below the pivot,
                // and cursor moves left past values above it. Pairs on the wrong side are swapped
                // until the two indexes cross.
                for (;;) {
                    do
                        wall++;
                    while (arr[left] > arr[wall]);
                    do
                        cursor--;
                    while (arr[cursor] > arr[left]);
                    // Once cursor has passed wall, every slot up to cursor is no larger than the
                    // pivot and every slot from wall on is no smaller.
                    if (cursor < wall)
                        break;
                    swapValues(arr, wall, cursor);
                }
                // This puts the pivot at cursor, which is its final sorted position. Nothing to
                // its left is larger and nothing to its right is smaller.
                swapValues(arr, left, cursor);
                // Only the side that holds index median is kept. When cursor equals median, both
                // bounds move and right drops below left. The loop then ends with the answer
                // already in place.
                if (cursor <= median)
                    left = wall;
                if (cursor >= median)
                    right = cursor - 1;
            }
        }
        // Reached once the range has narrowed to one slot or closed past median. That slot already
        // holds the median.
        return arr[median];
    }

    @Override
    public final void onCharReceived(char c) {
        // This is active only in upload phase 1 of step 6. The marker counts only when at least
        // one character comes before it, because indexOf must be above 0. On a match it shows the
        // removal dialog and starts step 6 again in phase 2.
        if (this.uploadPhase == 1) {
            // Called for every serial character, without stateLock.
            this.uploadBuffer.append(c);
            if (this.uploadBuffer.length() > 6 && this.uploadBuffer.indexOf("[WIFIBOOT]") > 0) {

                // Phase 2 is set before the dialog, so characters that arrive while it is open are
                // not buffered.
                this.uploadBuffer = new StringBuffer();
                this.uploadPhase = 2;
                Global.logger.log("### You sould remove the USB Interface now please!");
                showStatus("REMOVE USB Interface\nflat cable please!");
                Object[] options = { "OK I have removed it!" };
                // The dialog is modal and blocks the thread that called onCharReceived until the
                // operator confirms.
                JOptionPane
                        .showOptionDialog(
                                Global.dialogParent,
                                "Connection works OK, now please disconnect the USB Interface\n10 pin flat cable from the M256 Module!\n(This is required to test if the WIFI Module RESET line is working!)",
                                "REMOVE USB INTERFACE!", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                                null, options, options[0]);

                // Phase 2 makes the new step 6 pass skip its own removal dialog, because that
                // dialog needs phase 0.
                this.state = 6;
                startWorker();
            }
        }
    }

    /**
     * Connection changes are not used here. Step 4 and the upload steps poll
     * WiFlyConnection.isConnected instead.
     */
    @Override
    public final void onDisconnected() {
    }

    @Override
    public final void onConnected() {
    }

    @Override
    public final void onStatus(String telnetStatus) {
        // Every status text is logged, and only CONNECT TIME OUT! changes the run.
        Global.logger.print("Network Connection Status changed: " + telnetStatus, Color.cyan);
        if (telnetStatus.equals("CONNECT TIME OUT!")) {
            // Only a connect timeout during the upload in step 6 is handled, once per step entry.
            // It allows up to 3 retries, with a 200 ms pause before each.
            if (this.state == 6 && this.errorHandled == 0) {
                // Set first, so a repeated timeout for the same attempt is dropped.
                this.errorHandled = 1;
                if (this.state == 6) {
                    if (this.retryCount < 3) {
                        Global.logger.print(
                                "########## Upload Selftest Program failed due to Network Timeout... Retry # "
                                        + this.retryCount + "...",
                                Color.red);
                        this.logBuffer.append("TEST_UPLOAD FAIL, RETRY!" + this.lineSeparator);
                        for (int i = 0; i < 20; i++) {
                            try {
                                Thread.yield();
                                Thread.sleep(10L);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        Global.logger.flush();
                        // Step 6 repeats from the start, and it skips the removal dialog because
                        // retryCount is now 1 or more.
                        this.state = 6;
                        startWorker();
                    } else {
                        Global.logger.print(
                                "########### Upload SELFTEST Program failed due to Network Timeout! Abort. Please retry manually. If this fails, check settings and assembly!",
                                Color.red);
                        this.logBuffer.append("TEST_UPLOAD FAIL!" + this.lineSeparator);
                        // Recorded with fail code 6, including the MAC and the ten RSSI slots.
                        reportFailure();
                        this.state = 255;
                        Global.loader.quiet = 0;
                        this.retryCount = 0;
                        Global.logger.flush();
                        Global.showErrorDialog(
                                "WIFI Module Test Software upload has failed (Network Timeout)!\nFirst thing to do: RETRY to run the program!\nIf that does not help, check all cables!\nCheck Power supply, turn it off and on again!\nCheck Network Settings, check WLAN Router, Check Antennas!\nAlso check for disturbing signal sources!\nThen try to run the test Software again!\nIf it still fails after two retrys, check Hardware for defects!\n",
                                "WLAN TEST UPLOAD ERROR", 487);
                        Global.logger.flush();
                    }
                    // Counted after both branches, as in taskFinished.
                    this.retryCount++;
                }
            }
        }
    }
}
