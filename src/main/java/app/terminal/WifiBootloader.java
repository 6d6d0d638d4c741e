package app.terminal;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * <html>
 * <h3>BootLoader Controller Class</h3>
 * <p>
 * This class controls the flash process of a target device, which is
 * connected over a WLAN connection.
 * </p>
 * </html>
 */

public final class WifiBootloader implements BootStatusListener {

    // define state constants
    /**
     * Bootloader state indicating that the bootloader waits for the
     * "[WIFIBOOT]" identification of the target after the reset.
     */
    private static final int BOOT_STATE_IDLE = 0;
    /**
     * Bootloader state indicating that the bootloader just sends the pages to
     * the target device.
     */
    private static final int BOOT_STATE_PROGRAM = 1;
    /**
     * Bootloader state indicating that the bootloader just checks the response
     * after sending a page to the target.
     */
    private static final int BOOT_STATE_VERIFY = 2;
    /**
     * Bootloader state indicating that the bootloader is checking the end of
     * a page write.
     */
    private static final int BOOT_STATE_CHECK_CRC = 3;
    /**
     * Bootloader state indicating that the bootloader waits for the end of
     * the upload.
     */
    private static final int BOOT_STATE_CHECK_MEM = 4;
    /**
     * Bootloader state indicating that the last page is written again after
     * an error.
     */
    private static final int BOOT_STATE_RETRY = 5;
    /**
     * Bootloader state indicating that the bootloader waits for the end of
     * the flash erase.
     */
    private static final int BOOT_STATE_ERASE_MEM = 6;
    /**
     * Bootloader state indicating that the bootloader receives the ID of the
     * target device.
     */
    private static final int BOOT_STATE_ID_REQUEST = 7;
    /**
     * Bootloader state indicating that the bootloader is waiting for the
     * response to the upload command.
     */
    private static final int BOOT_STATE_START_UPLOAD = 11;
    /**
     * Bootloader state indicating that the bootloader is waiting for the
     * response before the flash erase is started.
     */
    private static final int BOOT_STATE_PRE_ERASE = 12;
    /**
     * Bootloader state indicating that the bootloader is not in idle state but
     * inactive.
     */
    private static final int BOOT_STATE_INACTIVE = 16;
    /**
     * Bootloader state indicating that the bootloader waits for the
     * acknowledge of the WIFIBOOT start command.
     */
    private static final int BOOT_STATE_VERIFY_BOOT = 17;
    /**
     * Bootloader state indicating that the last page is written again after
     * an error, without notifying the listeners on abort.
     */
    private static final int BOOT_STATE_RETRY_NO_NOTIFY = 20;

    /**
     * Command, which resets the target MCU.
     */
    private static final int WIFI_CMD_RST = 1;

    /**
     * The NetworkConnection object, this Class uses to send data to the target.
     */
    public NetworkConnection link;

    int state = BOOT_STATE_IDLE;

    /**
     * The address up to which the pages of the image are skipped.
     */
    public int resumeAdr = 0x00000;

    /**
     * The FlashImage object, this bootloader uses.
     */
    private FlashImage uploadRange;

    /**
     * TreeMap, which is used to store the byte values of the image, which is
     * to be written.
     */
    private TreeMap dataMap;
    /**
     * The Iterator, which enumerates the items of <code>dataMap</code>
     */
    private Iterator dataIter;

    /**
     * The address of the page, which currently is written by the
     * bootloader.
     */
    public int address = 0x00000;
    /**
     * Count of consecutive resends. It is reset on success or when AppContext.maxRetries is
     * exceeded.
     */
    private int retryCount = 0;

    /**
     * While false, onText ignores every character.
     */
    boolean active = false;

    private boolean erase = false;
    /**
     * Sent as the sequence byte of every page frame. Each start sets it to 0x80.
     */
    private int seq = 0x80;

    /**
     * Set for ID probes, so ID_REQUEST ends the session instead of starting an upload.
     */
    private boolean probing = false;

    // flash range
    private int baseAdr = 0x00000;
    /**
     * Default used until an ID reply supplies the board's memory range.
     */
    private int endAdr = 30656;

    private int charIndex = 0;
    private char[] idBuffer = new char[9];

    private int bufIndex = 0;
    /**
     * Capture buffer for IDLE and VERIFY_BOOT. Each of these states reallocates it when bufIndex
     * is 0.
     */
    private char[] rxBuffer = new char[16];

    /**
     * The BoardInfo class, which is relative to this bootloader.
     */
    private BoardInfo board;
    /**
     * BootListener Vector. Any Objects within this vector get notified, if the
     * bootloader state changes or an event occurs.
     */
    Vector listeners = new Vector();

    private boolean fastStart = false;
    /**
     * Read only to limit error dialogs; this class never changes it.
     */
    public int failCount = 0;

    /**
     * Constructor
     */
    public WifiBootloader() {
        // create progress timeout counter
        timeoutTimer =
                new javax.swing.Timer(AppContext.waitTimeout + 1000, new TimeoutAction(this));
        // The 3-second retry timer is restarted after each page sent.
        retryTimer = new javax.swing.Timer(3000, new RetryAction(this));
    }

    /**
     * Stop the main bootloader progress timeout counter to cancel further timeout events.
     */
    public final void stopTimeout() {
        if (timeoutTimer.isRunning()) {
            timeoutTimer.stop();
        }
    }

    javax.swing.Timer timeoutTimer; // timeout counter

    javax.swing.Timer retryTimer; // retry counter
    /**
     * Set to 1 once "[WIFIBOOT]" has been seen. Until then onText drops all text.
     */
    private int wifiBootSeen = 0;

    /**
     * Method, which gets called when the StatusListener receives data from the
     * bootloader.
     *
     * @see BootStatusListener
     * @param text The String that was received.
     */
    @Override
    public final void onText(String text) {
        // Until a "[WIFIBOOT]" marker arrives, every chunk is dropped. startErase, startUpload,
        // startIdRequest and refreshRssi clear wifiBootSeen. The chunk holding the marker is
        // processed from its first character, so text before the marker enters the IDLE capture
        // too.
        if (text.indexOf("[WIFIBOOT]") >= 0) {
            wifiBootSeen = 1;
            AppContext.logger.print(" GOT WIFIBOOT! ", true, false);
        } else if (wifiBootSeen != 1) {
            return;
        }
        // The state machine advances one character at a time. A reply may span several chunks, and
        // one chunk may end one reply and start the next.
        for (int charpos = 0; charpos < text.length(); charpos++) {
            char ch = text.charAt(charpos);
            try {
                // Characters are ignored while inactive. After abortBoot or finishTask, the rest
                // of the current chunk has no effect.
                if (active) {

                    // restart timeout (standard behaviour)
                    timeoutTimer.restart();

                    // Progress counts bytes sent past baseAdr. Probes leave it alone.
                    if (probing == false) {
                        AppContext.progress.setValue(
                                address - baseAdr);
                    }

                    switch (state) {
                        // check if board is there...
                        case BOOT_STATE_IDLE:

                            // Sized from the chunk that starts the capture. The size is at least
                            // 16, enough for the 12 characters stored.
                            if (bufIndex == 0) {
                                rxBuffer = new char[text.length() + 16];
                            }
                            rxBuffer[bufIndex] = ch;
                            // Collects 12 characters across chunks (bufIndex 0 to 11) but checks
                            // only the first 11. "[WIFIBOOT]" (10 chars) must therefore start at
                            // the first or second character collected.
                            if (bufIndex > 10) {
                                // jump to next state
                                bufIndex = 0;
                                charIndex = 0;

                                StringBuffer t = new StringBuffer();
                                t.append(rxBuffer, 0, 11);

                                AppContext.logger.debug("Bootloader active \"" + t.toString() + "\"");
                                AppContext.logger.flush();

                                if (t.toString().indexOf("[WIFIBOOT]") < 0) {
                                    AppContext.logger.append("Connection error, WRONG ID RECEIVED!",
                                            Color.magenta);
                                    for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showMessage("Communication Error!")) {
                                    }
                                    // abortBoot clears active, so the rest of this chunk is
                                    // ignored.
                                    abortBoot();
                                    for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showStatus("WLAN CONNECTION ERROR!")) {
                                    }
                                    // The dialog appears only while failCount is below 3. This
                                    // class never changes failCount itself.
                                    if (failCount < 3) {
                                        AppContext.showError(AppContext.messages.getString("boot.error.wrongId"),
                                                AppContext.messages.getString("error.msgTitle"),
                                                2);
                                    }
                                } else {
                                    AppContext.logger.append("Connected to target!", Color.green);
                                    // bufIndex is already 0, so VERIFY_BOOT starts a fresh capture
                                    // with the next character, possibly from this same chunk.
                                    link.send("[WIFIBOOT_START]\n");
                                    Thread.sleep(50);
                                    state = BOOT_STATE_VERIFY_BOOT;
                                }
                                AppContext.logger.flush();
                            } else {
                                bufIndex++;
                            }
                            break;


                        case BOOT_STATE_VERIFY_BOOT:

                            if (bufIndex == 0) {
                                rxBuffer = new char[32];
                            }
                            rxBuffer[bufIndex] = ch;
                            // Six characters are collected (bufIndex 0 to 5). The other four of
                            // the ten checked stay '\0' from the new array, so "[ACK]" must start
                            // at the first or second character received.
                            if (bufIndex > 4) {
                                // jump to next state
                                bufIndex = 0;
                                charIndex = 0;

                                StringBuffer t = new StringBuffer();
                                t.append(rxBuffer, 0, 10);

                                AppContext.logger.debug("Bootloader active \"" + t.toString() + "\"");
                                AppContext.logger.flush();

                                // look for the acknowledge...
                                if (t.toString().indexOf("[ACK]") < 0) {
                                    AppContext.logger.append("Connection error, WRONG ID RECEIVED!",
                                            Color.magenta);
                                    for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showMessage("Communication Error!")) {
                                    }
                                    abortBoot();
                                    for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showStatus("WLAN CONNECTION ERROR!")) {
                                    }
                                    if (failCount < 3) {
                                        AppContext.showError(AppContext.messages.getString("boot.error.wrongId"),
                                                AppContext.messages.getString("error.msgTitle"),
                                                3);
                                    }
                                } else {
                                    AppContext.logger.append("WIFIBOOT Connection OK!", Color.green);
                                    link.sendCommand(72);
                                    Thread.sleep(10);
                                    state = BOOT_STATE_ID_REQUEST;
                                }
                                AppContext.logger.flush();
                            } else {
                                bufIndex++;
                            }
                            break;

                        // write a page to target...
                        case BOOT_STATE_PROGRAM: // Program mode state

                            // A '[' from the target is the cue to send the next page.
                            if (ch == '[') {
                                AppContext.lapTimer();

                                // send init command to target device
                                AppContext.terminal.transmit("[P]\n");
                                // The 3-second retry timer restarts with every page sent.
                                retryTimer.restart();

                                // send data block
                                sendBlock();

                                state = BOOT_STATE_VERIFY;
                            }
                            break;


                        // verify program mode...
                        case BOOT_STATE_VERIFY:

                            // Only 'B' accepts the page. 'M' and any other character both lead to
                            // RETRY, which sends a page on the next '['.
                            if (ch == 'B') {
                                retryTimer.restart();
                                state = BOOT_STATE_CHECK_CRC;
                                // A page accepted after retries resets the consecutive retry
                                // count.
                                if (retryCount > 0) {
                                    AppContext.logger.append("Retry OK!", Color.GREEN);
                                    retryCount = 0;
                                }
                            } else if (ch == 'M') {
                                AppContext.logger.append(
                                        "Error " + 2 + ": CRC16 check failure!",
                                        Color.RED);
                                state = BOOT_STATE_RETRY;
                            } else {
                                AppContext.logger.append(
                                        "Error " + 41
                                                + ": CRC16 check communication problem!",
                                        Color.RED);
                                state = BOOT_STATE_RETRY;

                            }
                            break;


                        // write the last page again...
                        case BOOT_STATE_RETRY:

                            if (ch == '[') {
                                retryCount++;
                                // retryCount counts consecutive retries. With maxRetries 3, the
                                // fourth '[' in a row exceeds the limit and aborts. The count is
                                // cleared here and on the next 'B'.
                                if (retryCount > AppContext.maxRetries) {
                                    AppContext.logger.append("--> To many times... #" + retryCount, Color.RED);
                                    retryCount = 0;
                                    AppContext.showError(AppContext.messages.getString("boot.error.flashMem"),
                                            AppContext.messages.getString("error.msgTitle"),
                                            22);
                                    abortBoot();

                                    for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showStatus("WLAN CONNECTION ERROR!")) {
                                    }
                                    break;
                                }

                                AppContext.logger.append("--> Retry write: Try #" + retryCount, Color.YELLOW);
                                // re-enable restart timer if retry fails again...
                                retryTimer.restart();

                                AppContext.terminal.transmit("[P]\n");
                                this.link.send(frame.toString()); // the same page again; sendBlock() builds the next
                                state = BOOT_STATE_VERIFY;
                            }
                            break;


                        case BOOT_STATE_RETRY_NO_NOTIFY:

                            // Same counting as RETRY, but listeners get no status on abort.
                            if (ch == '[') {
                                retryCount++;
                                if (retryCount > AppContext.maxRetries) {
                                    AppContext.logger.append("--> To many times... #" + retryCount, Color.RED);
                                    retryCount = 0;
                                    AppContext.showError(AppContext.messages.getString("boot.error.flashMem"),
                                            AppContext.messages.getString("error.msgTitle"),
                                            22);
                                    abortBoot();
                                    break;
                                }

                                AppContext.logger.append("--> Retry write: Try #" + retryCount, Color.YELLOW);
                                retryTimer.restart();

                                AppContext.terminal.transmit("[P]\n");
                                this.link.send(frame.toString()); // the same page again
                                state = BOOT_STATE_VERIFY;
                            }
                            break;


                        // check end of program...
                        case BOOT_STATE_CHECK_MEM:

                            if (ch == '[') {
                                AppContext.stopTimer();

                                // send end command to target device
                                AppContext.terminal.transmit("[E]\n");
                                AppContext.terminal.transmit("[E]\n");

                                retryTimer.stop();

                                // The bar is set to the full image size before finishTask reports
                                // completion.
                                AppContext.progress.setValue(
                                        uploadRange.endAdr
                                                - uploadRange.startAdr);
                                finishTask();

                            }
                            break;


                        // check page write!
                        case BOOT_STATE_CHECK_CRC:

                            // our last sent buffer is completed
                            if (ch == ']') {
                                if (dataIter.hasNext() == false) {
                                    state = BOOT_STATE_CHECK_MEM;
                                } else {
                                    state =
                                            BOOT_STATE_PROGRAM;
                                }
                            } else if (ch == '\u00d8') {
                                // ERROR!!!
                                // ABORT PROCESS

                                link.sendCommand(0);

                                AppContext.progress.setValue(
                                        uploadRange.endAdr
                                                - uploadRange.startAdr);

                                abortBoot();

                                AppContext.showError(AppContext.messages.getString("boot.error.flashMem"),
                                        AppContext.messages.getString("error.msgTitle"),
                                        3);

                            } else if (ch == 'c') {
                                // out of range err msg!

                                AppContext.progress.setValue(
                                        uploadRange.endAdr
                                                - uploadRange.startAdr);
                                abortBoot();
                                AppContext.showError(AppContext.messages.getString("boot.error.adrOutOfRange"),
                                        AppContext.messages.getString("error.msgTitle"),
                                        11);
                            }
                            break;


                        // get the target id
                        case BOOT_STATE_ID_REQUEST: // ID state

                            // A new 9-char buffer is made on the first ID character. It replaces
                            // the 8-char one from startIdRequest or startFastBoot, so index 8
                            // fits.
                            if (charIndex == 0) {
                                idBuffer = new char[9];
                            }

                            idBuffer[charIndex] = ch;

                            // Nine characters: 0-3 are printed as text, 4 is the board ID, 5 and 6
                            // the firmware version, 7 the board revision. Index 8 is stored but
                            // not shown. Numbers are printed from character codes, so codes 2 and
                            // 5 show "2.5".
                            if (charIndex > 7) {

                                AppContext.logger.append("Target ID received:", Color.blue);
                                StringBuffer strBuf = new StringBuffer();

                                strBuf.append(idBuffer, 0, 4);
                                strBuf.append(" Board ID " + Integer.toString(idBuffer[4]) + ", Firmware Version ");
                                strBuf.append(Integer.toString(idBuffer[5]) + ".");
                                strBuf.append(Integer.toString(idBuffer[6]));
                                strBuf.append(", Board Rev.: " + Integer.toString(idBuffer[7]));


                                AppContext.logger.append(strBuf.toString(), Color.blue);

                                strBuf = new StringBuffer();


                                AppContext.controls.enable(false);

                                BoardInfo b;

                                // The board ID is a key into AppContext.boards. An unknown ID ends
                                // the session, and the return skips the rest of this chunk.
                                if ((b =
                                        (BoardInfo) AppContext.boards.get((int) idBuffer[4])) == null) {
                                    for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showMessage("Communication Error,\nWRONG ID RECEIVED!")) {
                                    }
                                    abortBoot();
                                    for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showStatus("WLAN CONNECTION ERROR!")) {
                                    }

                                    if (failCount < 3) {
                                        AppContext.showError(AppContext.messages.getString("boot.error.wrongId"),
                                                AppContext.messages.getString("error.msgTitle"),
                                                4);
                                    }
                                    return;
                                }

                                board = b;

                                strBuf.append(b.toString());

                                AppContext.logger.append(strBuf.toString(), Color.cyan);

                                AppContext.logger.debug("Board Memory: " + b.memStart + " to "
                                        + b.memEnd + " ");

                                // From here the board's range replaces the defaults. Erase uses it
                                // as its range, and an upload must end at or below endAdr.
                                baseAdr = b.memStart;
                                endAdr = b.memEnd;

                                String wfl;
                                if ((link.getRssiInfo() != null)
                                        && (link.getRssiInfo().length() > 0)) {
                                    // Only the first line is kept. The text must contain a
                                    // newline, otherwise substring throws.
                                    wfl = link.getRssiInfo().substring(0,
                                            link.getRssiInfo().indexOf('\n'));
                                } else {
                                    wfl = "";
                                }

                                String wfm;
                                if ((link.getMacInfo() != null)
                                        && (link.getMacInfo().length() > 0)) {
                                    wfm = link.getMacInfo().substring(0,
                                            link.getMacInfo().indexOf('\n'));
                                } else {
                                    wfm = "";
                                }

                                AppContext.logger.flush();

                                // new log file named after the MAC address, if there is MAC info
                                String macAddSuffix = wfm.length() == 0 ? null : link.getMacInfo().substring(link.getMacInfo().indexOf("Mac Addr=") + 9, link.getMacInfo().indexOf("\n") - 1).replace(':', '_');

                                if (macAddSuffix != null) {
                                    AppContext.logger.openLogFile(AppContext.logDir + "/test_" + macAddSuffix + ".log");
                                }
                                AppContext.logger.write("New Connection... ");

                                for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showMessage(
                                        "Connected to:\n"
                                                + "\""
                                                + b.name
                                                + "\"\nFW Version: "
                                                + Integer
                                                .toString(idBuffer[5])
                                                + "."
                                                + Integer
                                                .toString(idBuffer[6])
                                                + "\n"
                                                + wfl + "\n" + wfm)) {


                                }

                                // The indexes come from wfl but are applied to the full RSSI text.
                                // This works because wfl is that text's first line, so positions
                                // match. A line holding "RSSI=(-67) dBm" yields "67", so rssiValue
                                // is the magnitude without the sign. A line without these markers
                                // makes substring or parseInt throw, and the catch below logs it.
                                String rssiText = link.getRssiInfo().substring(wfl.indexOf("RSSI=(-") + 7, wfl.indexOf(") dBm"));
                                int rssiValue = Integer.parseInt(rssiText);

                                AppContext.logger.debug("RSSI = " + rssiText
                                        + " ********** " + rssiValue);

                                AppContext.progress.setRssi(rssiValue);
                                for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showStatus("CONNECTION OK!")) {
                                }

                                AppContext.logger.flush();

                                // A probe stops after identification. Only startUpload and
                                // startErase go on to START_UPLOAD.
                                if (probing) {
                                    if (fastStart) {
                                        link.sendCommand(15);
                                    }
                                    abortBoot();
                                } else {
                                    AppContext.logger.append("Skip Setup...", Color.green);
                                    state =
                                            BOOT_STATE_START_UPLOAD;
                                    // send upload command
                                    link.sendCommand(73);
                                }
                            }

                            // charIndex keeps counting past 8. Only the IDLE and VERIFY_BOOT
                            // hand-offs and startIdRequest/startFastBoot reset it.
                            charIndex++;

                            break;

                        // verify module online, send upload!
                        case BOOT_STATE_START_UPLOAD: // Flash mode state

                            // 'g' answers the upload command. The retry timer starts before the
                            // first page is requested.
                            if (ch == 'g') {
                                AppContext.logger.append("Upload in progress...", Color.YELLOW);
                                // retry timer
                                retryTimer.start();

                                link.sendCommand(75);

                                state =
                                        BOOT_STATE_PROGRAM;

                                // erase whole flash?
                                if (erase) {
                                    // The erase path uploads a new FlashImage spanning the board
                                    // range in place of a file image.
                                    uploadRange =
                                            new FlashImage();
                                    uploadRange.setRange(baseAdr, endAdr);

                                    AppContext.logger.append("Erasing Program memory; Range: "
                                            + Integer
                                            .toHexString(uploadRange.startAdr)
                                            + " - "
                                            + Integer
                                            .toHexString(uploadRange.endAdr),
                                            Color.yellow);

                                    // Maximum is the span plus one: 0x0000 to 0x01FF gives 512.
                                    AppContext.progress.setMaximum(1
                                            + (uploadRange.endAdr - uploadRange.startAdr));

                                    dataMap = uploadRange.data;
                                    dataIter = dataMap.entrySet().iterator();
                                    address = uploadRange.startAdr;
                                    if (resumeAdr > 0) {
                                        // Skips whole 512-byte pages, one map entry per address,
                                        // until address reaches resumeAdr. With startAdr 0 and
                                        // resumeAdr 0x600, three pages (1536 entries) are skipped.
                                        // A resumeAdr of 0x650 rounds up to 0x800. The inner check
                                        // stops at the end of the data, but address keeps
                                        // advancing.
                                        while (address < resumeAdr) {
                                            for (int count = 0; count < 512; count++) {
                                                if (dataIter.hasNext()) {
                                                    dataIter.next();
                                                }
                                            }
                                            address += 512;
                                        }
                                    }
                                }

                                // This check runs after the command and state change above.
                                // Clearing active makes onText ignore everything that follows.
                                if (uploadRange.endAdr > endAdr) {

                                    AppContext.showError(AppContext.messages.getString("boot.error.endAdr"),
                                            AppContext.messages.getString("error.msgTitle"),
                                            6);
                                    AppContext.stopTimer();

                                    active = false;
                                    return;
                                }
                            }
                            break;


                        // program whole flash area...
                        case BOOT_STATE_PRE_ERASE: // Flash mode state

                            if (ch == 'g') {
                                // send command...

                                link.sendCommand(194);
                                link.sendCommand(83);

                                // set next state
                                state =
                                        BOOT_STATE_ERASE_MEM;

                            }

                            break;


                        // check end of flash erase...
                        case BOOT_STATE_ERASE_MEM: // Flash mode state

                            // end of flash erase
                            if (ch == 'd') {
                                AppContext.progress.setValue(endAdr);
                                finishTask();

                            } else // erase is in progress...
                            {
                                if (ch == 'x') {
                                    AppContext.logger.append("ERASE IN PROGRESS... ",
                                            Color.yellow);
                                }
                            }
                            break;
                    }
                }
            } catch (Exception ex) {
                // An exception drops only the current character. The loop goes on with the next
                // one in the same state.
                AppContext.logger.logException(ex, "Unknown Bootloader Error!");
            }
        }
    }

    /**
     * Method, which handles opening a connection to the target device. Since
     * this class implements BootStatusListener, this method gets called by the
     * Statusnotifier, when a connection has been opened.
     */
    @Override
    public final void onOpen() {

    }

    /**
     * Method, which handles closing a connection to the target device. Since
     * this class implements BootStatusListener, this method gets called by the
     * Statusnotifier, when a open connection has been closed.
     */
    @Override
    public final void onClose() {
    }

    /**
     * Method, which handles error conditions for events, that occur in the
     * listed/registered BootStatusNotifiers. Since this class implements
     * BootStatusListener, this method gets called by the Statusnotifier, when
     * something goes wrong with the connection.
     *
     * @param text The error message.
     */
    @Override
    public final void onError(String text) {

        // Only these two timeout texts are handled; other errors are ignored. The timer stops even
        // when no session is active.
        if ((text.equals("GET RESPONSE TIMEOUT!")) || (text.equals("WAIT RESPONSE TIMEOUT!"))) {

            timeoutTimer.stop();
            if (active) {
                AppContext.logger.append("################################################# TIMEOUT!!!!! ",
                        Color.RED);

                abortBoot();

                // Unlike the ID errors, the timeout dialog needs failCount to be exactly 0.
                if (failCount == 0) {
                    AppContext.showError(AppContext.messages.getString("boot.error.timeout_net"),
                            AppContext.messages.getString("error.msgTitle"),
                            1);
                }

                for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showMessage("Timeout!\nTarget did not respond!")) {

                }
                for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showStatus("WLAN BOOTLOAD TIMEOUT ERROR!")) {

                }
            }
        }
    }

    /**
     * Starts erasing the whole flash memory of the target device.
     */
    public final void startErase() {
        // Starting needs a connection and no session in progress. Both failures show the same
        // dialog.
        if (NetworkConnection.isConnected()) {
            if (!this.active) {
                wifiBootSeen = 0;
                for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ((BootListener) iterator.next()).showMessage("MileRex: Erasing Flash...")) {
                }
                AppContext.logger.append("Erasing Flash...", Color.YELLOW);
                AppContext.logger.flush();

                // reset boot state
                seq = 0x80;
                this.active = true;
                link.removeListener(this);
                // This object is registered before the reset, so the identification sent after the
                // reset reaches onText.
                link.addListener(this);

                // erase makes START_UPLOAD build its own full-range image.
                erase = true;
                // The session begins by waiting for "[WIFIBOOT]".
                state = BOOT_STATE_IDLE;
                AppContext.startTimer();


                // A negative result means the reset failed. The cleanup below matches abortBoot
                // and also notifies the listeners.
                if (link.sendCommandAndWait(WIFI_CMD_RST, AppContext.resetTimeout) < 0) {
                    AppContext.logger.append("RESET MCU FAILED! CONNECTION ERROR! ", Color.red);
                    AppContext.stopTimer();
                    this.active = false;
                    if (timeoutTimer.isRunning()) {
                        timeoutTimer.stop();
                    }

                    AppContext.progress.show(false);

                    erase = false;
                    probing = false;
                    state = BOOT_STATE_INACTIVE;

                    AppContext.logger.flush();

                    for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showStatus("WLAN CONNECTION ERROR!")) {
                    }

                } else {
                    // The timeout runs only after a successful reset. onText restarts it for each
                    // character.
                    timeoutTimer.start();
                }
                AppContext.logger.flush();
            } else {
                AppContext.showError(AppContext.messages.getString("boot.error.comportNA"),
                        AppContext.messages.getString("error.msgTitle"),
                        78);
            }
        } else {
            AppContext.showError(AppContext.messages.getString("boot.error.comportNA"),
                    AppContext.messages.getString("error.msgTitle"),
                    78);
        }
        AppContext.logger.flush();
    }

    /**
     * Starts Upload of the selected program...
     *
     * @param image The image, the bootloader uses to upload its data to the
     * target device.
     */
    public final void startUpload(FlashImage image) {
        if (NetworkConnection.isConnected()) {
            if (active == false) {
                // A null image does nothing beyond the final log flush.
                if (image != null) {
                    wifiBootSeen = 0;
                    for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ((BootListener) iterator.next()).showMessage("MileRex: Upload in progress...")) {
                    }

                    // reset boot state
                    seq = 0x80;

                    AppContext.logger.append("Uploading new program to target device; Range: "
                            + Integer.toHexString(image.startAdr)
                            + " - "
                            + Integer.toHexString(image.endAdr),
                            Color.yellow);

                    // start upload
                    erase = false;


                    active = true;


                    uploadRange = image;


                    // An image from 0x0000 to 0x01FF gives a maximum of 512.
                    AppContext.progress.setMaximum(1
                            + (uploadRange.endAdr - uploadRange.startAdr));


                    link.removeListener(this);
                    link.addListener(this);

                    dataMap = image.data;
                    dataIter = dataMap.entrySet().iterator();
                    address = image.startAdr;
                    if (resumeAdr > 0) {
                        // Same page skip as the erase path. startAdr 0 and resumeAdr 0x600 leave
                        // address at 0x600 with 1536 entries consumed, before any page is sent.
                        while (address < resumeAdr) {
                            for (int count = 0; count < 512; count++) {
                                if (dataIter.hasNext()) {
                                    dataIter.next();
                                }
                            }
                            address += 512;
                        }
                    }

                    state = BOOT_STATE_IDLE;
                    AppContext.startTimer();

                    if (link.sendCommandAndWait(WIFI_CMD_RST, AppContext.resetTimeout) < 0) {
                        AppContext.logger.append("RESET MCU FAILED! CONNECTION ERROR! ", Color.red);
                        AppContext.stopTimer();
                        this.active = false;
                        if (timeoutTimer.isRunning()) {
                            timeoutTimer.stop();
                        }

                        AppContext.progress.show(false);

                        erase = false;
                        probing = false;
                        state = BOOT_STATE_INACTIVE;

                        AppContext.logger.flush();


                        for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showStatus("WLAN CONNECTION ERROR!")) {
                        }

                    } else {
                        timeoutTimer.start();
                    }
                    AppContext.logger.flush();
                }
            } else {
                // bootloader is working, quit this
                AppContext.showError(AppContext.messages.getString("boot.error.comportNA"),
                        AppContext.messages.getString("error.msgTitle"),
                        71);

            }
        } else {
            // port currently not available
            AppContext.showError(AppContext.messages.getString("boot.error.comportNA"),
                    AppContext.messages.getString("error.msgTitle"),
                    71);
        }

        AppContext.logger.flush();
    }

    /**
     * Probes if a target is connected or identifies the target if one is
     * connected. The board, its firmware version and revision are displayed
     * when a target was found and identified.
     */
    public final void startIdRequest() {
        if (NetworkConnection.isConnected()) {
            if (!active) {
                wifiBootSeen = 0;
                for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ((BootListener) iterator.next()).showMessage("Connecting... please wait!")) {
                }

                // reset boot state
                bufIndex = 0;
                rxBuffer = new char[16];
                charIndex = 0;
                idBuffer = new char[8];

                AppContext.logger.append("Try to get ID...", Color.yellow);

                erase = false;
                active = true;
                // probing makes ID_REQUEST stop after identifying the board and keeps the progress
                // bar untouched.
                probing = true;
                // A plain probe sends no fast start, whatever an earlier startFastBoot set.
                fastStart = false;
                link.removeListener(this);
                link.addListener(this);

                state = BOOT_STATE_IDLE;

                if (link.sendCommandAndWait(WIFI_CMD_RST, AppContext.resetTimeout) < 0) {
                    AppContext.logger.append("RESET MCU FAILED! CONNECTION ERROR! ", Color.red);
                    AppContext.stopTimer();
                    this.active = false;
                    if (timeoutTimer.isRunning()) {
                        timeoutTimer.stop();
                    }

                    AppContext.progress.show(false);
                    erase = false;
                    probing = false;
                    state = BOOT_STATE_INACTIVE;
                    AppContext.logger.flush();


                    for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showStatus("WLAN CONNECTION ERROR!")) {
                    }

                } else {
                    timeoutTimer.start();
                }

            } else {
                // bootloader is working, quit this
                AppContext.showError(AppContext.messages.getString("boot.error.comportNA"),
                        AppContext.messages.getString("error.msgTitle"),
                        73);
            }
        } else {
            // connection currently not available
            AppContext.showError(AppContext.messages.getString("boot.error.comportNA"),
                    AppContext.messages.getString("error.msgTitle"),
                    73);
        }
        AppContext.logger.flush();
    }

    /**
     * Fetches the connection details, the Mac Address and the version as well
     * as the rssi signal strength.
     */
    public final void refreshRssi() {
        if (NetworkConnection.isConnected()) {
            if (!active) {
                wifiBootSeen = 0;
                for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ((BootListener) iterator.next()).showMessage("Refresh RSSI...")) {
                }

                AppContext.logger.append("Try to get RSSI...", Color.yellow);

                erase = false;
                // active stays false, so onText ignores any reply. The details come straight from
                // requestInfo.
                active = false;
                probing = false;
                link.removeListener(this);
                link.addListener(this);

                int errCode = link.requestInfo();

                // A negative requestInfo result ends the refresh before any parsing.
                if (errCode < 0) {
                    for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showStatus("WLAN CONNECTION ERROR")) {
                    }
                    return;
                }

                String wfl;
                if ((link.getRssiInfo() != null) && (link.getRssiInfo().length() > 0)) {
                    // Each info text must contain a newline; only its first line is shown.
                    wfl = link.getRssiInfo().substring(0, link.getRssiInfo().indexOf('\n'));
                } else {
                    wfl = "";
                }

                String wfm;
                if ((link.getMacInfo() != null) && (link.getMacInfo().length() > 0)) {
                    wfm = link.getMacInfo().substring(0, link.getMacInfo().indexOf('\n'));
                } else {
                    wfm = "";
                }

                String wfv;
                if ((link.getVersionInfo() != null) && (link.getVersionInfo().length() > 0)) {
                    wfv = link.getVersionInfo().substring(0, link.getVersionInfo().indexOf('\n'));
                } else {
                    wfv = "";
                }

                // Same file name rule as in the ID state: text after "Mac Addr=", minus the
                // character before the first newline, with ':' turned into '_'. Without MAC info
                // the log file stays as it is.
                String macAddr = wfm.length() == 0 ? null : link.getMacInfo().substring(link.getMacInfo().indexOf("Mac Addr=") + 9, link.getMacInfo().indexOf("\n") - 1).replace(':', '_');

                // new log file named after the MAC address
                AppContext.logger.flush();
                if (macAddr != null) {
                    AppContext.logger.openLogFile(AppContext.logDir + "/test_" + macAddr + ".log");
                }

                for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showMessage(wfl + "\n" + wfm + "\n" + wfv)) {
                }

                // Same extraction as in the ID state: indexes from the first line, applied to the
                // whole RSSI text, so "RSSI=(-67) dBm" gives 67. A missing marker throws out of
                // this method.
                String rssiText = link.getRssiInfo().substring(wfl.indexOf("RSSI=(-") + 7, wfl.indexOf(") dBm"));
                int rssiValue = Integer.parseInt(rssiText);

                AppContext.logger.debug("Ver = " + wfv);
                AppContext.logger.debug("MAC = " + wfm);
                AppContext.logger.debug("RSSI = " + rssiText
                        + " ********** " + rssiValue);
                AppContext.progress.setRssi(rssiValue);
                for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showStatus("REFRESH RSSI OK!")) {
                }

                AppContext.logger.flush();
            } else {
                // bootloader is working, quit this
                AppContext.showError(AppContext.messages.getString("boot.error.comportNA"),
                        AppContext.messages.getString("error.msgTitle"),
                        74);
            }
        } else {
            // connection currently not available
            AppContext.showError(AppContext.messages.getString("boot.error.comportNA"),
                    AppContext.messages.getString("error.msgTitle"),
                    74);
        }
        AppContext.logger.flush();
    }

    /**
     * Like startIdRequest, but fastStart makes the probe send command 15 before it ends.
     * wifiBootSeen is not cleared here.
     */
    public final void startFastBoot() {
        if (NetworkConnection.isConnected()) {
            if (!active) {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ((BootListener) iterator.next()).showMessage("WIFI Fast Start...")) {
                }

                bufIndex = 0;
                rxBuffer = new char[16];
                charIndex = 0;
                idBuffer = new char[8];

                AppContext.logger.append("WIFI fast start...", Color.yellow);
                erase = false;
                active = true;
                fastStart = true;
                probing = true;
                link.removeListener(this);
                link.addListener(this);
                state = BOOT_STATE_IDLE;

                if (link.sendCommandAndWait(WIFI_CMD_RST, AppContext.resetTimeout) < 0) {
                    AppContext.logger.append("RESET MCU FAILED! CONNECTION ERROR! ", Color.red);
                    AppContext.stopTimer();
                    this.active = false;
                    if (timeoutTimer.isRunning()) {
                        timeoutTimer.stop();
                    }
                    AppContext.progress.show(false);
                    erase = false;
                    probing = false;
                    state = BOOT_STATE_INACTIVE;
                    AppContext.logger.flush();
                    for (Iterator it = listeners.iterator(); it.hasNext(); ((BootListener) it.next()).showStatus("WLAN CONNECTION ERROR!")) {
                    }
                } else {
                    timeoutTimer.start();
                }
            } else {
                // bootloader is working, quit this
                AppContext.showError(AppContext.messages.getString("boot.error.comportNA"),
                        AppContext.messages.getString("error.msgTitle"),
                        75);
            }
        } else {
            // connection currently not available
            AppContext.showError(AppContext.messages.getString("boot.error.comportNA"),
                    AppContext.messages.getString("error.msgTitle"),
                    75);
        }
        AppContext.logger.flush();
    }

    /**
     * Sets the current state of this bootloader to abort.
     */
    final void abortBoot() {

        AppContext.stopTimer();
        // Clearing active makes onText drop further input.
        active = false;

        // stop timeout timer
        if (timeoutTimer.isRunning()) {
            timeoutTimer.stop();
        }

        AppContext.progress.show(false);

        erase = false;
        probing = false;

        // INACTIVE matches no case in onText. A start method sets the state back to IDLE.
        state = BOOT_STATE_INACTIVE;
        AppContext.logger.flush();
    }

    /**
     * Ends the session, then gives each listener size, CRC16, file name and time.
     */
    private void finishTask() {
        String crcText = Integer.toHexString(uploadRange.crc16).toUpperCase();
        // Left-pads the CRC to four hex digits: 0x3A becomes "003A".
        while (crcText.length() < 4) {
            crcText = new StringBuilder().append("0").append(crcText).toString();
        }

        AppContext.stopTimer();

        if (timeoutTimer.isRunning()) {
            timeoutTimer.stop();
        }

        AppContext.logger.append("Task completed successfully! Time needed: " + AppContext.elapsedTime + "ms", Color.green);

        // abortBoot runs before listeners hear of completion, so they see an inactive bootloader.
        abortBoot();

        for (Iterator it = listeners.iterator(); it.hasNext();) {
            BootListener bb;
            (bb = ((BootListener) it.next())).showMessage("Task completed successfully!\nSize: "
                    + uploadRange.endAdr + " bytes, CRC16: 0x" + crcText + "\nFile: "
                    + uploadRange.file.getName() + "\nTime: " + AppContext.elapsedTime + "ms");
            bb.taskCompleted();

        }

    }

    /**
     * Reused for every page and cleared before each build.
     */
    private StringBuffer frame = new StringBuffer();

    /**
     * Sends the next page of 512 bytes, framed by 0xAA and followed by its
     * CRC16, to the target.
     */
    private void sendBlock() {

        frame.setLength(0); // reset frame size
        int i = 0;
        char crc = 0xFFFF;
        boolean stopFeed = false;

        // Frame layout: 0xAA, seq, ex, ah, 512 data bytes, CRC low, CRC high, 0xAA. That is 519
        // chars per page.
        frame.append((char) 0xAA);
        // The leading 0xAA is part of the checksum. The trailing 0xAA is not.
        crc = crc16Step(crc, (char) 0xAA);

        int byteCount = 0;
        // With no data left, nothing is sent. CHECK_CRC uses the same hasNext test to decide that
        // the image is done.
        if (dataIter.hasNext()) {
            Map.Entry entry = (Map.Entry) dataIter.next();
            // The page may start with the last entry, which is then written before any padding.
            stopFeed = !dataIter.hasNext();

            // build command data
            char blockCrc;

            char ex;
            if (this.board.memEnd > 0xFFFF) {
                // Only bits 16-23 and 8-15 of address go into the frame, and the low byte is not
                // sent. Address 0x12345 goes out as ex 0x01, ah 0x23. ex stays 0 for boards whose
                // memory ends at or below 0xFFFF.
                ex = (char) ((address >> 16) & 0xFF);
            } else {
                ex = 0x00;
            }
            char ah = (char) ((address >> 8) & 0xFF);

            // send sequence, extended address and address high
            frame.append((char) seq);
            frame.append(ex);
            frame.append(ah);

            blockCrc = crc16Step(crc, (char) seq);
            blockCrc = crc16Step(blockCrc, ex);
            blockCrc = crc16Step(blockCrc, ah);

            int maxCounter = 512;

            // build data, the rest of the last page is filled with 0xFF
            while (i < maxCounter) {
                // Padding starts only when the iterator is empty and stopFeed is clear. stopFeed
                // is set when the entry just fetched was the last one. That entry is then still
                // written on the next pass, before any 0xFF fill.
                if (!dataIter.hasNext() && stopFeed == false) {
                    frame.append((char) 0xFF);
                    blockCrc = crc16Step(blockCrc, (char) 0xFF);
                    byteCount++;
                } else {
                    blockCrc = crc16Step(blockCrc,
                            (char) ((Integer) entry.getValue()).intValue());

                    frame.append((char) ((Integer) entry.getValue()).intValue());
                    byteCount++;
                    // No entry is fetched after the 512th byte. The next page therefore starts
                    // with the entry fetched at the top of this method.
                    if ((i + 1) < maxCounter && stopFeed == false) {
                        entry = (Map.Entry) dataIter.next();
                        if (dataIter.hasNext() == false) {
                            stopFeed = true;
                        } else {
                            stopFeed = false;
                        }
                    } else {
                        stopFeed = false;
                    }
                }
                i++;
            }

            AppContext.logger.debug("Write 512b @" + address + " ; CRC16: 0x"
                    + Integer.toHexString(blockCrc).toUpperCase());

            // byteCount counts each byte appended, so each sent page advances address by exactly 512,
            // even a padded last page. For example, 0x0400 becomes 0x0600.
            address += byteCount;

            // The CRC goes out low byte first: 0x1A2B is sent as 0x2B, then 0x1A.
            frame.append((char) (blockCrc & 0xFF));

            frame.append((char) ((blockCrc >> 8) & 0xFF));

            frame.append((char) 0xAA);

            this.link.send(frame.toString());
        }
    }

    /**
     * Adds one byte to a CRC16 (CCITT) checksum.
     */
    private static char crc16Step(char crc, char data) {
        // & binds tighter than ^, so this XORs the low byte of data with the low byte of crc. Only
        // the low 8 bits of data ever affect the checksum.
        char x = (char) (data & 0xFF ^ crc & 0xFF);
        // This is the table-free byte update for the reflected CCITT polynomial (0x8408). The char
        // cast on the next line keeps the result at 16 bits. sendBlock seeds it with 0xFFFF.
        x = (char) ((x ^ (x << 4)) & 0xFF);
        return (char) ((x << 8 | (crc >> 8 & 0xFF)) ^ (x >> 4) ^ (x << 3));
    }

    /**
     * Adds a {@link BootListener} to this Bootloader.
     *
     * @see BootListener
     * @param listener The BootListener to be added.
     */
    public final void addListener(BootListener listener) {
        // null and already registered listeners are ignored, so each listener is notified once per
        // event.
        if ((listener != null) && (!listeners.contains(listener))) {
            listeners.add(listener);
        }
    }
}
