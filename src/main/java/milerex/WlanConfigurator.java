/*
 * Runs a byte-driven bootloader protocol over a SerialDriver to upload, erase, probe and configure
 * a target board and its WIFI module. Most start methods clear the receive buffers, set one task
 * flag plus busy or connecting, start the timeout timer and pulse the reset line. onCharReceived
 * then advances the integer state field one received character at a time: it reads the board ID,
 * picks a memory range and upload speed, and then either streams blocks through sendBlock or runs
 * the flagged configuration steps. finish clears every task flag and parks the machine in state
 * 16, which no case handles. WIFI work runs on separate threads that block in waitForResponse,
 * waitForEitherResponse or getResponse, polling waitState, which only onCharReceived and
 * resetResponseState clear.
 */
package milerex;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Timer;

/**
 * Class to perform various tasks on the bootloader target platform.
 *
 */
public final class WlanConfigurator implements ConnectionListener {

    /**
     * Serial port used to talk to the target
     */
    private SerialDriver port;
    /**
     * Current state of the bootloader protocol state machine
     */
    private int state = 0;
    /**
     * Block source for the current transfer. startUpload sets it, and state 11 rebuilds it from
     * memStart and memEnd when erasing. reportSuccess reads its crc, end and file, and states 3
     * and 4 use its span for the final progress value.
     */
    private MemRange range;
    /**
     * Address-to-value map taken from the range's data. sendBlock consumes it in key order, and
     * state 5 restarts from blockKey with tailMap, so the map must not change while a transfer
     * runs.
     */
    private TreeMap entries;
    /**
     * Cursor shared by two places: sendBlock advances it, and state 3 checks hasNext to choose
     * between another block (state 1) and the end of the upload (state 4).
     */
    private Iterator entryIterator;
    /**
     * Target address of the next block. sendBlock adds the 256 bytes it sent and state 5 subtracts
     * 256 before a resend. The progress bar shows address minus memStart, so a range starting at 0
     * shows 512 after two blocks.
     */
    private int address = 0;
    /** The key of the first entry of the block sent last, so that state 5 can send it again. */
    private Object blockKey;
    /**
     * Number of resends of the current block. It resets when a 'B' confirms a retried block, or
     * when state 5 gives up after exceeding Global.retryWrite.
     */
    private int retryCount = 0;
    /** True if the port is busy doing some transfer task*/
    public boolean busy = false;
    /** True if the port is busy doing a flash-erase task*/
    private boolean erasing = false;
    /**
     * Task flags, down to wifiBaudConfig, set by the start methods and read in state 7 while
     * connecting, once the board is known. They are checked one after another in a fixed order, so
     * several can act in one connection, and finish clears all of them.
     */
    private boolean configureWifi = false;
    private boolean updateWifiFirmware = false;
    private boolean resetWifi = false;
    private boolean wifiPassthrough = false;
    private boolean resetWifiPassthrough = false;
    private boolean wifiBaud9600 = false;
    private boolean wifiInfo = false;
    private boolean bootSettings = false;
    private boolean wifiBaudConfig = false;
    /**
     * With the first WIFI board name, this routes an upload through state 24 before the speed
     * setup. In state 23 it makes memEnd fall back to the board limit instead of the reported
     * protection address.
     */
    public boolean verifying = false;
    /**
     * Value byte written after 21 and 0 in the WIFI baud configuration sequence of state 7;
     * startWifiBaud stores its argument here.
     */
    private int baudrate = 1;
    /**
     * Written as the first header byte of every block and folded into that block's CRC.
     * startUpload and startErase set it to 128, while sendBlock always sends 256 data bytes per
     * block.
     */
    private int blockSize = 128;
    /**
     * True only after startConnect. In state 7 it makes a WIFI board finish right after its ID
     * instead of reading its memory size in state 23.
     */
    private boolean probeOnly = false;
    /** True if the port is busy trying to connect to a bootloader*/
    boolean connecting = false;
    /**
     * Fields for start- &amp; end-addresses of flash-memory area which may be used
     */
    private int memStart = 0;
    /**
     * Upper flash limit used until state 7 copies the board's memEnd. State 23 may replace it with
     * the reported protection address, and state 11 uses memStart to memEnd as the erase range.
     */
    private int memEnd = 0x77C0;
    /**
     * index counts received bytes in states 7, 10 and 15; settingsIndex counts them in states 23
     * and 25. Each state treats a zero counter as the start of a fresh buffer.
     */
    private int index = 0, settingsIndex = 0;
    /**
     * idBuffer holds the ID read in state 7 and idBuffer2 the copy re-read in state 10 after the
     * speed change; the two are compared element by element. settingsBuffer is reallocated for
     * each reply in states 23 and 25.
     */
    private char[] idBuffer = new char[9], idBuffer2 = new char[9], settingsBuffer = new char[9];
    /**
     * Write position in buffer during state 0. Zero means no '[' has been seen yet, so any other
     * leading character is dropped.
     */
    private int bufferPos = 0;
    private char[] buffer = new char[16];
    /**
     * Two-byte battery reading, low byte first, allocated when state 15 receives its first byte.
     */
    private char[] batteryBuffer;
    /**
     * Set in state 7 from Global.boards. Later states read its name, id, limits and highspeed
     * flag.
     */
    private BoardInfo board;

    /**
     * StatusListener objects told of status text and task endings. The raw Vector is cast at each
     * loop, and addListener keeps null and duplicate entries out.
     */
    Vector listeners = new Vector();

    /**
     * Set when the user chooses to continue despite a low battery. The next pass through state 7
     * then skips the battery read, and the flag is cleared right after that pass.
     */
    private boolean batteryAbort = false;

    /** This attribute controls the <b>error dialog</b> behaviour. Default is <b>0 --> Show Dialogs.</b> When the value is set to anything else 
     * than <b>0 --> No Error Dialogs</b> are shown at all.*/
    public int silent = 0;

    /**
     * Thirty boot settings bytes to write. When this is null, state 7 writes a fixed default block
     * instead.
     */
    public char[] settings;
    /**
     * Integer indices into settings whose values replace the bytes read back in state 25; all
     * other bytes are written back unchanged.
     */
    public Vector settingsIndices;
    /**
     * Together with bootSettings, this selects read-modify-write through state 25 instead of a
     * direct write. State 25 clears it once the merged bytes are sent.
     */
    public boolean reconfigure = false;

    /**
     * Timeout timer that runs TimerAction after Global.timeout ms. onCharReceived restarts it on
     * each character while busy or connecting, so it only fires after that long with no input.
     */
    Timer timer = new Timer(Global.timeout, new TimerAction(this));

    /**
     * Characters collected while waitState is above zero. waitForResponse and
     * waitForEitherResponse start it empty; getResponse does not.
     */
    private StringBuffer responseBuffer = new StringBuffer();
    /**
     * Countdown used when the expected text is null. Each time the length is reached it is tested
     * and then decremented, and the wait ends when it was zero or below. waitForResponse sets it
     * from its retries argument and waitForEitherResponse sets zero.
     */
    private int retryLimit = 0;

    /**
     * LED request from setLeds: 0 means none, 1 disable, 2 enable. When it is nonzero and a
     * connect is running, state 7 or 15 writes 147 for 2 or 145 for 1 and then pulses reset.
     */
    private int ledMode = 0;

    /**
     * Task list from startWifiConfigureTasks, held until state 7 hands it to WifiConfigTask.
     * startWifiSettings and runSettingsScript set it back to null.
     */
    private Vector pendingConfig = null;

    /**
     * Records which text ended the last wait: 0 for the expected response, 1 for the alternate.
     * waitForEitherResponse turns this into its return value of 1 or 2.
     */
    private int responseIndex = 0;

    public String versionText;
    public String rssiText;
    public String macText;

    /**
     * Stop the timeout timer
     */
    public final void stopTimer() {
        // finish and reportSuccess both call this, and the isRunning check lets them do so whether
        // or not the timer is still active.
        if (timer.isRunning()) {
            timer.stop();
        }
    }

    /**
     * Processes incoming messages from target bootloader.
     * This method needs to be implemented, as this class implements ConnectionListener
     * @param c The incoming character
     */
    @Override
    public final void onCharReceived(char c) {
        // The whole body sits in one try. Any exception, including an interrupt from the bare
        // sleeps in states 9 and 24, is logged as an unknown bootloader error and the rest of that
        // character's handling is skipped.
        try {
            if (Global.verbose) {
                Global.logger.print(" <<" + c + ":" + (int) c + "| ", false, false);
            }
            // Response matching for the WIFI wait methods runs before and apart from the state
            // machine. Those waits therefore see every character even when state is 16 and the
            // switch below does nothing.
            if (waitState > 0) {
                responseBuffer.append(c);

                // With no expected text the wait is length-only. With waitForResponse's
                // expectedLength of -1 and retries 0, the first character ends it. With retries
                // above 0, the first character becomes the expected text and the next one
                // completes a match in the other branch.
                if (expectedResponse == null) {
                    if (responseBuffer.length() >= expectedLength) {
                        Global.logger.debug("Response was:" + responseBuffer);
                        responseIndex = 0;
                        // The received text replaces expectedResponse so getResponse can return
                        // what actually arrived.
                        expectedResponse = responseBuffer.toString();
                        if (retryLimit-- <= 0) {
                            waitState = 0;
                        }
                    }
                } else {
                    // A match needs the buffer to be longer than the expected text and to hold
                    // more than expectedLength characters from the match on. With "OK" and -1, a
                    // buffer of "OK" keeps waiting while "AOK" ends the wait; getResponse("OK", 4)
                    // needs "OK" plus at least three more characters.
                    if (responseBuffer.length() > expectedResponse.length()) {
                        int index;
                        if (((index = responseBuffer.indexOf(expectedResponse)) >= 0)) {
                            if (responseBuffer.substring(index).length() > expectedLength) {
                                Global.logger.debug("Got expected Response:" + responseBuffer);
                                responseIndex = 0;
                                expectedResponse = responseBuffer.toString();
                                waitState = 0;
                            }
                        } else if ((alternateResponse != null) && ((index = responseBuffer.indexOf(alternateResponse)) >= 0)) {
                            if (responseBuffer.substring(index).length() > expectedLength) {
                                Global.logger.debug("Got expected alternative Response:" + responseBuffer);
                                responseIndex = 1;
                                // responseIndex 1 tells waitForEitherResponse that the alternate
                                // matched; the buffer text replaces alternateResponse.
                                alternateResponse = responseBuffer.toString();
                                waitState = 0;
                            }
                        }
                    }
                }
            }

        // The state machine runs only while busy or connecting is set. The boot settings, WIFI
        // configure and firmware starters clear busy and rely on connecting alone.
        if (busy || connecting) {
            timer.restart();
            if (!connecting) {
                if (!Global.consoleMode) {
                    Global.fileListPanel.setProgress(address - memStart);
                }
            }
            switch (state) {
                // State 0 collects a nine-character ID that begins with '[', making a fresh buffer
                // whenever collection starts over.
                case 0: // Looking for data start
                    if (bufferPos == 0) {
                        buffer = new char[16];
                    }
                    if ((bufferPos == 0) && (c == '[')) {
                        buffer[bufferPos] = c;
                        Global.logger.debug("Data start...");
                        bufferPos = 1;
                    } else if (bufferPos > 0) {
                        buffer[bufferPos++] = c;
                    }
                    // The comparison runs once nine characters are in, at positions 0 to 8: a '['
                    // and eight more leave bufferPos at 9. bufferPos then returns to 0, so a later
                    // reset starts a new collection.
                    if (bufferPos > 8) {
                        bufferPos = 0;
                        index = 0;
                        StringBuffer buf = new StringBuffer();
                        buf.append(buffer, 0, 9);
                        Global.logger.debug("Bootloader active \"" + buf.toString() + "\"");
                        // The first accepted ID moves to state 28 to wait for the line end. The
                        // second has no closing bracket within its nine characters, so it goes to
                        // state 22 to wait for ']' first.
                        if (buf.toString().equals("[RP6BOOT]")) {
                            Global.logger.log("Connected to target!", Color.green);
                            state = 28;
                        } else if (buf.toString().equals("[WIFIBOOT")) {
                            Global.logger.log("Connected to [WIFI] target!", Color.green);
                            state = 22;
                        } else {
                            Global.logger.log("Connection error, wrong ID received!", Color.magenta);
                            for (StatusListener l : (Vector<StatusListener>) listeners) {
                                l.statusChanged("Communication Error!");
                            }
                            // finish already sends taskFinished("FINISHED!"), so listeners see
                            // that before the specific error text below.
                            finish();
                            for (StatusListener l : (Vector<StatusListener>) listeners) {
                                l.taskFinished("BOOTLOAD ERROR, WRONG ID!");
                            }
                            // silent suppresses only the dialog; listeners and the log are still
                            // told.
                            if (silent == 0) {
                                Global.showErrorDialog(Global.messages.getString("boot.error.wrongId"), Global.messages.getString("error.msgTitle"), 2);

                            }
                        }
                    }
                    break;
                case 1: // Get/Wait for [ -> Send Block
                    // State 1: each '[' from the target asks for the next block, and state 2 then
                    // waits for its verdict.
                    if (c == '[') {
                        sendBlock();
                        state++;
                    }
                    break;
                case 2: // Get/Wait for B || M
                    // 'B' accepts the block and 'M' reports a CRC mismatch; any other character is
                    // ignored while waiting.
                    if (c == 'B') {
                        // Block OK
                        state++;
                        if (retryCount > 0) {
                            Global.logger.log("Retry OK!", Color.GREEN);
                            retryCount = 0;
                        }
                    } else if (c == 'M') {
                        Global.logger.log("Error 2: CRC16 check failure!", Color.RED);
                        // State 5 resends only after the target's next '[' prompt.
                        state = 5;
                    }
                    break;
                case 3: // Get/Wait for ], Ø or c
                    // State 3: ']' closes the accepted block. An exhausted iterator means the last
                    // block went out, so state 4 waits for the final '['.
                    if (c == ']') {
                        if (!entryIterator.hasNext()) {
                            state = 4;
                        } else {
                            state = 1;
                        }
                    } else if (c == (char) 0xd8) {
                        port.writeByte(0);
                        port.flush();
                        if (!Global.consoleMode) {
                            Global.fileListPanel.setProgress(range.end - range.start);
                        }
                        finish();
                        Global.showErrorDialog(Global.messages.getString("boot.error.flashMem"), Global.messages.getString("error.msgTitle"), 3);
                        for (StatusListener l : (Vector<StatusListener>) listeners) {
                            l.taskFinished("BOOTLOAD ERROR, VERIFY ERROR!");
                        }
                    } else if (c == 'c') {
                        if (!Global.consoleMode) {
                            Global.fileListPanel.setProgress(range.end - range.start);
                        }
                        finish();
                        Global.showErrorDialog(Global.messages.getString("boot.error.adrOutOfRange"), Global.messages.getString("error.msgTitle"), 4);
                        for (StatusListener l : (Vector<StatusListener>) listeners) {
                            l.taskFinished("BOOTLOAD ERROR, OUT OF RANGE!");
                        }
                    }
                    break;
                case 4: // Get/Wait for [ -> Stop & Stop Timer
                    // State 4: the final '[' ends the upload. After a 50 ms pause the port returns
                    // to Global.baudLow, a zero byte is written, and reportSuccess reports the
                    // range's CRC.
                    if (c == '[') {
                        Global.stopTimer();
                        if (!Global.consoleMode) {
                            Global.fileListPanel.setProgress(range.end - range.start);
                        }
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }//wait

                        port.setBaudRate(Global.baudLow);
                        port.writeByte(0);
                        port.flush();
                        
                        reportSuccess();
                    }
                    break;
                case 5: // Get/Wait for [ -> Resend block
                    // State 5 resends the block that failed its CRC once the target sends '['
                    // again.
                    if (c == '[') {
                        retryCount++;
                        // With Global.retryWrite at 3, the fourth consecutive failure of the same
                        // block ends the upload with the flash error. retryCount resets only when
                        // a retried block is accepted.
                        if (retryCount > Global.retryWrite) {
                            Global.logger.log("--> To many times... #" + retryCount, Color.RED);
                            retryCount = 0;
                            Global.showErrorDialog(Global.messages.getString("boot.error.flashMem"), Global.messages.getString("error.msgTitle"), 22);
                            finish();
                            for (StatusListener l : (Vector<StatusListener>) listeners) {
                                l.taskFinished("BOOTLOAD ERROR, FLASH MEM!");
                            }
                            break;
                        }
                        Global.logger.log("--> Retry write: Try #" + retryCount, Color.YELLOW);
                        // sendBlock always advances address by exactly 256, so subtracting 256
                        // points back at the failed block.
                        address -= 256;
                        // tailMap includes blockKey itself, so the new iterator starts at the
                        // first entry of the failed block and the resend carries the same bytes.
                        entryIterator = entries.tailMap(blockKey).entrySet().iterator();
                        sendBlock();
                        // The block has just gone out, so state 1 is skipped and the machine waits
                        // for its 'B' or 'M'.
                        state = 2;
                    }
                    break;
                case 6: // Get/Wait for x or d
                    // State 6 follows an erase: 'x' only logs progress, and 'd' completes the task
                    // through reportSuccess.
                    if (c == 'x') {
                        Global.logger.log("ERASE IN PROGRESS... ", Color.yellow);
                    }
                    if (c == 'd') {
                        if (!Global.consoleMode) {
                            Global.fileListPanel.setProgress(memEnd);
                        }
                        reportSuccess();
                    }
                    break;
                case 7: // Get/Wait for Device ID (8byte + 1)
                    // State 7 reads the nine-byte ID sent after the 'H' request. Going by the log
                    // text, it holds four text characters, the board ID at 4, the firmware version
                    // at 5 and 6 and the board revision at 7.
                    if (index == 0) {
                        idBuffer = new char[9];
                    }
                    idBuffer[index] = c;
                    // The ninth byte, at index 8, triggers decoding; earlier bytes only fill
                    // idBuffer.
                    if (index > 7) {
                        Global.logger.info("Target ID received:");
                        boolean robotArmFw15 = false;
                        StringBuffer buf = new StringBuffer();
                        buf.append(idBuffer, 0, 4);
                        buf.append(" Board ID " + Integer.toString(idBuffer[4]) + ", Firmware Version ");
                        buf.append(Integer.toString(idBuffer[5]) + ".");
                        buf.append(Integer.toString(idBuffer[6]));
                        buf.append(", Board Rev.: " + Integer.toString(idBuffer[7]));
                        Global.logger.info(buf.toString());
                        buf = new StringBuffer();
                        if (!Global.consoleMode) {
                            Global.dialogParent.setLedOptionsEnabled(false);
                        }
                        // Global.boards is keyed by the board ID byte. An unknown ID ends the task
                        // as a wrong-ID error, and the early return skips the index increment and
                        // the flush below.
                        BoardInfo b = (BoardInfo) Global.boards.get((int) idBuffer[4]);
                        if (b == null) {
                            for (StatusListener l : (Vector<StatusListener>) listeners) {
                                l.statusChanged("Communication Error, wrong ID!");
                            }
                            finish();
                            for (StatusListener l : (Vector<StatusListener>) listeners) {
                                l.taskFinished("BOOTLOAD ERROR, WRONG ID!");
                            }
                            if (silent == 0) {
                                Global.showErrorDialog(Global.messages.getString("boot.error.wrongId"), Global.messages.getString("error.msgTitle"), 2);
                            }
                            return;
                        } else {
                            board = b;
                            buf.append(b.toString());
                            Global.logger.log(buf.toString(), Color.cyan);
                            Global.logger.debug("Board Memory: " + b.memStart + " to " + b.memEnd + " ");
                            // From here on, the board's own limits replace the defaults for range
                            // checks and the erase range.
                            memStart = b.memStart;
                            memEnd = b.memEnd;
                            if (connecting) {
                                for (StatusListener l : (Vector<StatusListener>) listeners) {
                                    l.statusChanged("Connected to:\n\"" + b.name + "\"\nFW Version: " + Integer.toString(idBuffer[5]) + "." + Integer.toString(idBuffer[6]));
                                }
                            }
                            // The board name picks the next state. Four names go to 15 for a
                            // battery read. The two WIFI names go to 23 for the memory size, or
                            // finish at once when probeOnly. Every other name keeps state 7 and
                            // the branch below decides what follows. The same chain sets whether
                            // the LED options are enabled.
                            if (b.name.equals("RP6 Robot Base")) {
                                if (!Global.consoleMode) {
                                    Global.dialogParent.setLedOptionsEnabled(true);
                                }
                                state = 15;
                            } else if (b.name.equals("Caterpillar Robot")) {
                                if (!Global.consoleMode) {
                                    Global.dialogParent.setLedOptionsEnabled(false);
                                }
                                state = 15;
                            } else if (b.name.equals("Robot Arm")) {
                                if (!Global.consoleMode) {
                                    Global.dialogParent.setLedOptionsEnabled(false);
                                }
                                // A firmware byte 6 of 7 or more marks the newer firmware, which
                                // selects command 150 instead of 149 for the battery read below.
                                if (idBuffer[6] >= 7) {
                                    Global.logger.info("Robot Arm FW 1.5+");
                                    robotArmFw15 = true;
                                }
                                state = 15;
                            } else if (b.name.equals("Wild Thumper MAIN")) {
                                if (!Global.consoleMode) {
                                    Global.dialogParent.setLedOptionsEnabled(false);
                                }
                                state = 15;
                            } else if (b.name.equals("RP6 Control")) {
                                if (!Global.consoleMode) {
                                    Global.dialogParent.setLedOptionsEnabled(true);
                                }
                            } else if (b.name.equals("RP6 M256 WIFI")) {
                                // Only startConnect sets probeOnly, so a plain connect to a WIFI
                                // board stops here after the ID.
                                if (probeOnly) {
                                    Global.logger.debug("M256 WIFI detected.");
                                    state = 16;
                                    finish();
                                    return;
                                } else {
                                    state = 23;
                                }
                                if (!Global.consoleMode) {
                                    Global.dialogParent.setLedOptionsEnabled(true);
                                }
                            } else if (b.name.equals("RP6 M256 WIFI MULTI")) {
                                if (probeOnly) {
                                    Global.logger.debug("M256 WIFI detected.");
                                    state = 16;
                                    finish();
                                    return;
                                } else {
                                    state = 23;
                                }
                                if (!Global.consoleMode) {
                                    Global.dialogParent.setLedOptionsEnabled(true);
                                }
                            } else {
                                if (!Global.consoleMode) {
                                    Global.dialogParent.setLedOptionsEnabled(false);
                                }
                            }

                            // The battery read is skipped right after a user-approved low-battery
                            // restart. index is set to -1 because index++ at the end of this case
                            // brings it to 0 for the first byte of state 15.
                            if (state == 15 && !batteryAbort) {
                                Global.logger.log("Board with Battery Sensor --> Reading Battery voltage...", Color.cyan);
                                index = -1;
                                if (robotArmFw15) {
                                    port.writeByte(150);
                                } else {
                                    port.writeByte(149);
                                }
                            } else {
                                // While connecting, the flagged tasks run here in a fixed order:
                                // LED mode, passthrough, WIFI reset, reset with passthrough, info,
                                // 9600 baud, baud config, configure, firmware update and boot
                                // settings. Several can run in one pass.
                                if (connecting) {
                                    // An LED change is one mode byte, then a 450 ms wait and a 150
                                    // ms reset pulse that restarts the target with the new
                                    // setting.
                                    if (ledMode != 0) {
                                        if (ledMode == 2) {
                                            port.writeByte(147);
                                        } else {
                                            port.writeByte(145);
                                        }
                                        port.flush();
                                        // The first WIFI board name also gets byte 32 between the
                                        // mode byte and the reset, with 50 ms before it and 100 ms
                                        // after.
                                        if (b.name.equals("RP6 M256 WIFI")) {
                                            Global.logger.log("M256 -> Store new settings!", Color.yellow);
                                            try {
                                                Thread.sleep(50);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }//wait
                                            port.writeByte(32);
                                            port.flush();
                                            try {
                                                Thread.sleep(100);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }//wait
                                        }
                                        try {
                                            Thread.sleep(450);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }//wait

                                        port.setReset(true);
                                        try {
                                            Thread.sleep(150);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        port.setReset(false);
                                    }
                                    // wifiPassthrough writes byte 18 alone and starts no thread.
                                    if (wifiPassthrough) {
                                        Global.logger.log("Activate WIFI passthrough mode!", Color.yellow);
                                        port.writeByte(18);
                                        port.flush();
                                    }
                                    // resetWifi writes byte 19 and then waits 100 ms.
                                    if (resetWifi) {
                                        Global.logger.log("Reset WIFI!", Color.yellow);
                                        port.writeByte(19);
                                        port.flush();
                                        try {
                                            Thread.sleep(100);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }//wait
                                    }
                                    // resetWifiPassthrough sends byte 20 with no wait and no
                                    // thread; the info path below sends the same byte before
                                    // starting its thread.
                                    if (resetWifiPassthrough) {
                                        Global.logger.log("Reset WIFI and activate passthrough mode!", Color.yellow);
                                        port.writeByte(20);
                                        port.flush();

                                    }
                                    if (wifiInfo) {
                                        Global.logger.log("Reset WIFI, activate passthrough mode and get Infos!", Color.yellow);
                                        port.writeByte(20);
                                        port.flush();
                                        try {
                                            Thread.sleep(200);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }//wait
                                        // The WIFI tasks run on their own threads because their
                                        // waits poll waitState, and only onCharReceived clears it.
                                        // Run on this thread, they would block the very calls that
                                        // end their wait. That task ends without finish(), so
                                        // the flag is cleared here.
                                        wifiInfo = false;
                                        new Thread(new PassthroughTask(this)).start();
                                    }
                                    // The 9600 baud path sends byte 21, then 0 and 103, then 18,
                                    // with 10 ms and 200 ms gaps. runSettingsScript then carries
                                    // on with the module on its own thread.
                                    if (wifiBaud9600) {
                                        Global.logger.log("Reset WIFI and activate passthrough mode with 9600 Baud!", Color.yellow);
                                        port.writeByte(21);
                                        port.flush();
                                        try {
                                            Thread.sleep(10);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }//wait

                                        port.writeByte(0);
                                        port.flush();
                                        port.writeByte(103);
                                        port.flush();
                                        try {
                                            Thread.sleep(10);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }//wait

                                        port.writeByte(18);
                                        port.flush();
                                        try {
                                            Thread.sleep(200);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }//wait

                                        runSettingsScript();
                                    }
                                    // The baud config path sends the same prefix as the 9600 path,
                                    // but with baudrate as the value and 32 in place of 18, and it
                                    // starts no thread.
                                    if (wifiBaudConfig) {
                                        Global.logger.log("Configre WIFI serial port baudrate.", Color.yellow);
                                        port.writeByte(21);
                                        port.flush();
                                        try {
                                            Thread.sleep(10);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }//wait

                                        port.writeByte(0);
                                        port.flush();
                                        port.writeByte(baudrate);
                                        port.flush();
                                        try {
                                            Thread.sleep(10);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }//wait

                                        port.writeByte(32);
                                        port.flush();
                                        try {
                                            Thread.sleep(100);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }//wait
                                    }

                                    // configureWifi writes 18 and waits 100 ms before the module
                                    // work moves to a separate thread.
                                    if (configureWifi) {
                                        Global.logger.log("Configure WIFI passthrough mode!", Color.yellow);
                                        port.writeByte(18);
                                        port.flush();

                                        try {
                                            Thread.sleep(100);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }//wait
                                        // A task list from startWifiConfigureTasks is handed over
                                        // and then cleared, so a later configure without a list
                                        // runs runSettingsScript instead.
                                        if (pendingConfig != null) {
                                            wifiCommands = pendingConfig;
                                            new Thread(new WifiConfigTask(this)).start();
                                            pendingConfig = null;
                                        } else {
                                            runSettingsScript();
                                        }
                                    }
                                    // A firmware update writes byte 18, waits 100 ms, and then
                                    // runs FirmwareUpdateTask on its own thread.
                                    if (updateWifiFirmware) {
                                        Global.logger.log("Initiating WIFI Firmware update...", Color.yellow);
                                        port.writeByte(18);
                                        port.flush();

                                        try {
                                            Thread.sleep(100);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }//wait
                                        new Thread(new FirmwareUpdateTask(this)).start();
                                    }
                                    // Boot settings with reconfigure: byte 24 asks for the current
                                    // block, which state 25 reads, merges and writes back.
                                    if (bootSettings && reconfigure) {
                                        Global.logger.log("Modify Boot settings!", Color.yellow);
                                        state = 25;
                                        settingsIndex = 0;
                                        port.writeByte(24);
                                        port.flush();
                                    } else {
                                        // Boot settings without reconfigure, all on this thread:
                                        // read request 24, write command 95, then 30 settings
                                        // bytes (defaults when settings is null), then 54 and 32
                                        // with pauses, a reset pulse and finish.
                                        if (bootSettings) {
                                            Global.logger.log("Get current Boot settings!", Color.yellow);
                                            port.writeByte(24);
                                            port.flush();
                                            try {
                                                Thread.sleep(100);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }//wait

                                            Global.logger.log("Configure Boot settings!", Color.yellow);
                                            port.writeByte(95);
                                            port.flush();
                                            try {
                                                Thread.sleep(100);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }//wait

                                            if (settings == null) {
                                                // Default boot settings block (30 bytes)
                                                Global.logger.log("Reset to defaults!", Color.yellow);
                                                port.writeByte(42);
                                                port.writeByte(255);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(1);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(15);
                                                port.writeByte(255);
                                                port.writeByte(255);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(255);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.writeByte(0);
                                                port.flush();
                                            } else {
                                                if (!reconfigure) {
                                                    if (settings.length >= 29) {
                                                        // Send the 30 settings bytes
                                                        for (int i = 0; i < 30; i++) {
                                                            if (Global.verbose) {
                                                                Global.logger.debug("*" + i + ":" + Integer.toHexString(settings[i]));
                                                            }
                                                            port.writeByte(settings[i]);

                                                        }
                                                        port.flush();
                                                    }
                                                }
                                            }
                                            try {
                                                Thread.sleep(100);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }//wait

                                            Global.logger.log("GET VECTORS! ", Color.yellow);
                                            port.writeByte(54);
                                            port.flush();
                                            try {
                                                Thread.sleep(100);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }//wait

                                            Global.logger.log("Store new settings!", Color.yellow);
                                            port.writeByte(32);
                                            port.flush();
                                            try {
                                                Thread.sleep(450);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }//wait

                                            // The reset pulse comes 450 ms after the store byte
                                            // and restarts the target before the task is reported
                                            // done.
                                            port.setReset(true);
                                            try {
                                                Thread.sleep(150);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            port.setReset(false);
                                            // finish sends FINISHED! first, and CONFIGURE DONE!
                                            // follows.
                                            finish();

                                            for (StatusListener l : (Vector<StatusListener>) listeners) {
                                                l.taskFinished("CONFIGURE DONE!");
                                            }
                                        }
                                    }
                                } else {
                                    // Not connecting means an upload or erase. A WIFI board first
                                    // gets command 41, and state 23 reads its seven-byte memory
                                    // reply.
                                    if (state == 23) {
                                        Global.logger.log("Board with second stage Bootloader support, check used memory size!", Color.yellow);
                                        port.writeByte(41);
                                        settingsIndex = 0;
                                    } else {
                                        // force LOW Speed?
                                        if (Global.forceLowSpeed) {
                                            Global.logger.log("Force Low Upload Speed is enabled!", Color.yellow);
                                            state = 11;
                                            port.writeByte('I');
                                        } else {
                                            // High Speed allowed for this device?
                                            if (b.name.equals("Wild Thumper MAIN") || b.name.equals("Wild Thumper MOTOR")) {
                                                Global.logger.log("Highspeed Upload is disabled for this Board!", Color.yellow);
                                                state = 11;
                                                port.writeByte('I');
                                            } else {
                                                // When verifying on the first WIFI board name,
                                                // command 40 is sent and state 24 waits for 'V'
                                                // before the speed setup.
                                                if (verifying && board.name.equals("RP6 M256 WIFI")) { // For M256 WIFI
                                                    Global.logger.log("Disable Protection...", Color.yellow);
                                                    state = 24;
                                                    port.writeByte(40);
                                                } else {
                                                    Global.logger.log("Setup High Speed...", Color.green);
                                                    // For high speed, '5' is sent and state 9 waits for
                                                    // the 'F' acknowledgement.
                                                    state = 9; // Go for High Speed
                                                    port.writeByte('5');
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Cleared after one use, so only the pass right after an approved
                            // restart skips the battery read.
                            batteryAbort = false;
                        }
                    }
                    // Runs for every byte in this case, including the pass that set index to -1.
                    index++;
                    break;
                case 8: // Get ack (V)
                    // State 8: 'V' confirms the link at the new speed. 'H' then asks for the ID
                    // again, and state 10 compares it with the first one.
                    if (c == 'V') {
                        Global.logger.debug("Got Speed change OK!");
                        index = 0;
                        state = 10;
                        port.writeByte('H');
                        index = 0;
                    } else if (c == (char) 0xaa) {
                        Global.logger.debug("Got Preamble...");
                    }
                    break;
                case 9: // Get ack (F)
                    // State 9: after 'F' the port switches to Global.baudHigh and sends a short
                    // run of 0xaa ending in 0x99, with 1 ms pauses. State 8 then waits for 'V'.
                    if (c == 'F') {
                        Global.logger.info("Speed ACK!");
                        port.setReset(false);
                        port.setBaudRate(Global.baudHigh);
                        port.setReset(false);
                        Thread.sleep(1);
                        port.writeByte(0xaa);
                        Thread.sleep(1);
                        port.writeByte(0xaa);
                        port.writeByte(0xaa);
                        port.writeByte(0xaa);
                        Thread.sleep(1);
                        port.writeByte(0xaa);
                        port.writeByte(0x99);
                        state = 8;
                    }
                    break;
                case 10: // Link test // Get/Wait for Device ID (8byte +1)
                    // State 10 re-reads the ID at the new speed. It must match idBuffer byte for
                    // byte, or the task ends as a wrong-ID error.
                    if (index == 0) {
                        idBuffer2 = new char[9];
                    }
                    idBuffer2[index] = c;
                    if (index >= 8) {
                        Global.logger.debug("Link test - Target ID received again:");
                        StringBuffer buf = new StringBuffer();

                        buf.append(idBuffer2, 0, 4);
                        buf.append(" Board ID " + Integer.toString(idBuffer2[4]) + ", Firmware Version ");
                        buf.append(Integer.toString(idBuffer2[5]) + ".");
                        buf.append(Integer.toString(idBuffer2[6]));
                        buf.append(", Board Rev.: " + Integer.toString(idBuffer2[7]));
                        Global.logger.debug(buf.toString());
                        boolean success = true;
                        // The loop runs over idBuffer.length, so idBuffer2 must be at least as
                        // long.
                        for (int i = 0; i < idBuffer.length; i++) {
                            if (idBuffer[i] != idBuffer2[i]) {
                                success = false;
                            }
                        }
                        if (success) {
                            Global.logger.log("Setup OK!", Color.green);
                            // Go on and begin to upload program..
                            port.writeByte('I');
                            state = 11;
                        } else {
                            finish();
                            for (StatusListener l : (Vector<StatusListener>) listeners) {
                                l.taskFinished("BOOTLOAD ERROR, WRONG ID!");
                            }
                            Global.showErrorDialog(Global.messages.getString("boot.error.wrongId"), Global.messages.getString("error.msgTitle"), 2);
                        }
                    }
                    index++;
                    break;
                case 11: // Wait for g -> start upload
                    // State 11: 'g' lets the upload begin. 'K' is sent and state 1 waits for the
                    // first block request.
                    if (c == 'g') {
                        Global.logger.log("Upload in progress...", Color.YELLOW);
                        // Send Program Start!
                        port.writeByte('K');
                        state = 1; // Data Block...
                        // An erase builds a range from memStart to memEnd using the board limits
                        // and feeds its data map into the same block loop as an upload.
                        if (erasing) {
                            // Store global range to process...
                            MemRange r = new MemRange();
                            r.setRange(memStart, memEnd);
                            range = r;
                            Global.logger.log("Erasing Program memory; Range: " + Integer.toHexString(range.start) + " - " + Integer.toHexString(range.end), Color.yellow);
                            if (!Global.consoleMode) {
                                Global.fileListPanel.setProgressMaximum(1 + range.end - range.start);
                            }
                            entries = range.data;
                            entryIterator = (entries.entrySet().iterator());
                            address = range.start;
                        }
                        // A range ending past the board's memEnd is rejected before any block goes
                        // out. busy becomes false, so the target's next '[' is ignored by the
                        // state machine.
                        if (range.end > memEnd) {
                            Global.showErrorDialog(Global.messages.getString("boot.error.endAdr"), Global.messages.getString("error.msgTitle"), 6);
                            Global.stopTimer();
                            busy = false;
                            for (StatusListener l : (Vector<StatusListener>) listeners) {
                                l.taskFinished("BOOTLOAD ERROR, OUT OF RANGE!");
                            }
                            return;
                        }
                    }
                    break;
                case 12:
                    // State 12: on 'g', one binary command byte and 'S' go out, and state 6
                    // handles the 'x' and 'd' replies that follow.
                    if (c == 'g') {
                        port.writeByte(0b11000010);
                        port.writeByte('S');
                        state = 6;
                    }
                    break;
                case 15: // Battery voltage read response
                    // State 15 reads two bytes, low first, after the 149 or 150 request from state
                    // 7. An index below 1 marks the first byte.
                    if (index <= 0) {
                        index = 0;
                        batteryBuffer = new char[10];
                    }
                    batteryBuffer[index] = c;
                    if (index >= 1) {
                        try {
                            index = 0;
                            // Bytes 0x00 then 0x02 give raw 512. On a board whose id is not 4, 5
                            // or 6 that is 512 * 10 / 1024 + 0.1 = 5.1 V; on id 5 it is 2.6 V.
                            char raw = (char) ((batteryBuffer[1] << 8) + (batteryBuffer[0]));
                            float voltage, offset = 0.1f;
                            // The scale depends on board.id. Type 4 uses 5 V while firmware byte
                            // 6 is below 7 and 10 V from 7 on. Type 6 uses 12.56 V with no 0.1
                            // offset, so a reading of 512 gives 6.28 V.
                            if (board.id == 4) {
                                if (idBuffer[6] < 7) {
                                    voltage = raw * 5.0f / 1024.0f + offset;
                                } else {
                                    voltage = raw * 10.0f / 1024.0f + offset;
                                }
                            } else if (board.id == 5) {
                                voltage = raw * 5.0f / 1024.0f + offset;
                            } else if (board.id == 6) {
                                voltage = raw * 12.56f / 1024.0f;
                            } else {
                                voltage = raw * 10.0f / 1024.0f + offset;
                            }
                            if (board != null) {
                                // The display text keeps at most four characters, so 5.1 stays
                                // "5.1" and 12.345 becomes "12.3".
                                String voltageText = Float.toString(voltage);
                                if (voltageText.length() > 4) {
                                    voltageText = voltageText.substring(0, 4);
                                }
                                for (StatusListener l : (Vector<StatusListener>) listeners) {
                                    l.statusChanged("Connected to:\n\"" + board.name + "\"\nFW Version: " + Integer.toString(idBuffer[5]) + "." + Integer.toString(idBuffer[6]) + "\n" + "Battery Voltage: " + voltageText + "V");
                                }
                                Global.logger.info("Voltage read: " + voltageText + "V");
                                // A batteryWarning of 0 or below turns the low-voltage check off.
                                if (board.batteryWarning > 0) {
                                    // A reading at or below board.batteryWarning counts as low, so
                                    // an equal value warns too.
                                    if (voltage <= board.batteryWarning) {
                                        voltageText = Float.toString(voltage).substring(0, voltageText.length());
                                        // During an upload or erase the target is held in reset
                                        // and the user is asked. Yes restarts from state 0 with
                                        // batteryAbort true, so the next ID pass skips the battery
                                        // read. No ends the task and releases reset.
                                        if (!connecting) {
                                            port.setReset(true);
                                            Global.stopTimer();
                                            state = 16;
                                            stopTimer();
                                            batteryAbort = Global.askYesNo(Global.messages.getString("boot.error.batLow1") + voltageText + Global.messages.getString("boot.error.batLow2") + board.batteryWarning + Global.messages.getString("boot.error.batLow3") + Global.messages.getString("boot.error.batLow4"), Global.messages.getString("warning.msgTitle"));
                                            Global.logger.log("Battery Voltage is low!", Color.yellow);
                                            if (batteryAbort) {
                                                Global.logger.log("Continue anyway... ", Color.red);

                                                Global.startTimer();
                                                timer.start();
                                                state = 0;

                                                bufferPos = 0;
                                                pulseReset();
                                                break;
                                            } else {

                                                Global.logger.log("Aborted!", Color.red);
                                                finish();
                                                port.setReset(false);
                                                break;
                                            }
                                        } else {
                                            // While only connecting, a low battery just ends the
                                            // task and shows a warning.
                                            finish();

                                            Global.showWarningDialog(Global.messages.getString("boot.error.batLow1") + voltageText + Global.messages.getString("boot.error.batLow2") + board.batteryWarning + Global.messages.getString("boot.error.batLow3"), Global.messages.getString("warning.msgTitle"));
                                            break;
                                        }
                                    } else {
                                        Global.logger.log("Battery Voltage is in acceptable range.", Color.green);

                                    }
                                }
                            }
                        } catch (Exception e) {
                            Global.logger.error(e, "There was an error reading the Battery Voltage!");
                        }
                        // A connect ends here after the optional LED change. An upload carries on
                        // with the speed setup, judged by board.highspeed rather than board names.
                        if (connecting) {
                            if (ledMode != 0) {
                                if (ledMode == 2) {
                                    port.writeByte(147);
                                } else {
                                    port.writeByte(145);
                                }
                                port.flush();
                                try {
                                    Thread.sleep(450);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }//wait

                                port.setReset(true);
                                try {
                                    Thread.sleep(150);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                port.setReset(false);
                            }
                            finish();
                        } else {
                            // force LOW Speed?
                            if (Global.forceLowSpeed) {
                                Global.logger.log("Force Low Upload Speed is enabled!", Color.yellow);
                                state = 11;
                                port.writeByte('I');
                            } else if (board.highspeed) { // High Speed allowed for this device?
                                if (verifying && board.name.equals("RP6 M256 WIFI")) { // For M256 WIFI
                                    Global.logger.log("Disable Protection...", Color.yellow);
                                    state = 24;
                                    port.writeByte(40);
                                } else {
                                    Global.logger.log("Setup High Speed...", Color.green);
                                    state = 9; // Go for High Speed
                                    port.writeByte('5');
                                }
                            } else {
                                Global.logger.log("Highspeed Upload is disabled for this Board!", Color.yellow);
                                state = 11;
                                port.writeByte('I');
                            }
                        }
                    }
                    index++;
                    break;
                case 22:
                    // State 22: after the second ID form, wait for its closing ']' and then for
                    // the line end in state 28.
                    if (c == ']') {
                        state = 28;
                    }
                    break;
                case 23: // Memory size request response
                    // State 23 reads seven bytes: 0 is the boot mode, 1 multipoint, 2 and 3 the
                    // protection address offset above 0x30000, and 4 to 6 the start vector, high
                    // byte first.
                    if (settingsIndex == 0) {
                        settingsBuffer = new char[9];
                    }
                    settingsBuffer[settingsIndex] = c;
                    if (settingsIndex > 5) {
                        // M256 WIFI
                        if (!connecting) {
                            memStart = 0;
                            // Bytes 2 and 3 of 0x10 and 0x00 give memEnd 0x31000. A value above
                            // board.memEnd, or any value while verifying, is replaced by
                            // board.memEnd.
                            memEnd = 0x30000 + (settingsBuffer[2] << 8) + settingsBuffer[3];

                            if ((memEnd > board.memEnd) || (verifying)) {
                                memEnd = board.memEnd;
                            }
                            Global.logger.info("Memory Protection Address: 0x" + Integer.toHexString(memEnd));
                            Global.logger.info("Multipoint:" + (int) settingsBuffer[1]);
                            Global.logger.info("Boot Mode:" + (int) settingsBuffer[0]);
                            Global.logger.info("Start Vector: 0x" + Integer.toHexString((settingsBuffer[4] << 16) + (settingsBuffer[5] << 8) + (settingsBuffer[6])));
                        }

                        // A plain connect stops here. An upload then picks low speed, the step of
                        // state 24 when verifying on the first WIFI name, or high speed, without
                        // looking at board.highspeed.
                        if (connecting) {
                            state = 16;
                            finish();
                        } else {
                            // force LOW Speed?
                            if (Global.forceLowSpeed) {
                                Global.logger.log("Force Low Upload Speed is enabled!", Color.yellow);
                                state = 11;
                                port.writeByte('I');
                            } else if (verifying && board.name.equals("RP6 M256 WIFI")) { // For M256 WIFI
                                Global.logger.log("Disable Protection...", Color.yellow);
                                state = 24;
                                port.writeByte(40);
                            } else {
                                Global.logger.log("Setup High Speed...", Color.green);
                                state = 9; // Go for High Speed
                                port.writeByte('5');
                            }
                        }

                        batteryAbort = false;
                        settingsIndex = 0;
                    }
                    settingsIndex++;
                    break;
                case 24: // get V, DISABLE PROTECTION
                    // State 24: on 'V', command 40 goes out twice with 1 ms gaps before the speed
                    // choice, which here does follow board.highspeed.
                    if (c == 'V') {
                        Global.logger.debug("Disable Protection!");
                        Thread.sleep(1);
                        port.writeByte(40);
                        Thread.sleep(1);
                        port.writeByte(40);
                        Thread.sleep(1);
                        // force LOW Speed?
                        if (Global.forceLowSpeed) {
                            Global.logger.log("Force Low Upload Speed is enabled!", Color.yellow);
                            state = 11;
                            port.writeByte('I');
                        } else if (board.highspeed) { // High Speed allowed for this device?
                            Global.logger.log("Setup High Speed...", Color.green);
                            state = 9; // Go for High Speed
                            port.writeByte('5');
                        } else {
                            Global.logger.log("Highspeed Upload is disabled for this Board!", Color.yellow);
                            state = 11;
                            port.writeByte('I');
                        }
                    }
                    break;
                case 25: // BOOT SETTINGS RESPONSE
                    // State 25 collects bytes until settingsIndex passes 29, that is 31 characters
                    // at indices 0 to 30 in a 32-slot buffer. Only the first 30 are written back.
                    if (settingsIndex == 0) {
                        settingsBuffer = new char[32];
                    }
                    settingsBuffer[settingsIndex] = c;
                    if (settingsIndex > 29) { // All bytes received!

                        Global.logger.info("GOT ALL SETTINGS");
                        state = 16;
                        Global.logger.info("Check:" + (int) settingsBuffer[0]);
                        Global.logger.info("LCD:" + (int) settingsBuffer[1]);
                        Global.logger.info("Multipoint:" + (int) settingsBuffer[2]);
                        Global.logger.info("Boot Mode:" + (int) settingsBuffer[6]);
                        Global.logger.info("Timeout:" + (int) settingsBuffer[10]);
                        // Start vector bytes are stored low first here, so bytes 3, 4 and 5 of
                        // 0x00, 0x10 and 0x01 log as 0x11000.
                        Global.logger.info("Start Vector: 0x" + Integer.toHexString((settingsBuffer[5] << 16) + (settingsBuffer[4] << 8) + (settingsBuffer[3])));
                        if (reconfigure) {
                            Global.logger.log("Reconfigure Boot settings!", Color.yellow);
                            port.writeByte(95);
                            port.flush();
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }//wait

                            // Only indices listed in settingsIndices take their value from
                            // settings; every other byte goes back as read, so settings must cover
                            // each listed index.
                            for (Object o : settingsIndices) {
                                int i = ((Integer) o).intValue();
                                settingsBuffer[i] = settings[i];
                            }

                            for (int i = 0; i < 30; i++) {
                                Global.logger.info("*" + i + ":" + Integer.toHexString(settingsBuffer[i]));
                                port.writeByte(settingsBuffer[i]);
                            }
                            // Cleared once the merged block has been sent.
                            reconfigure = false;
                        }
                        // Runs whether or not a merged block was sent, so the vector and store
                        // commands below always follow the read.
                        port.flush();
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }//wait


                        Global.logger.log("GET VECTORS! ", Color.yellow);
                        port.writeByte(54);
                        port.flush();
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }//wait


                        Global.logger.log("Store new settings!", Color.yellow);
                        port.writeByte(32);
                        port.flush();
                        try {
                            Thread.sleep(450);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }//wait


                        port.setReset(true);
                        try {
                            Thread.sleep(150);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        port.setReset(false);
                        batteryAbort = false;
                        settingsIndex = 0;
                        finish();

                        for (StatusListener l : (Vector<StatusListener>) listeners) {
                            l.taskFinished("CONFIGURE DONE!");
                        }
                    }
                    settingsIndex++;
                    break;
                case 28: // Wait for end of line after the boot message
                    // State 28 waits for the line end after the boot ID. 25 ms later, 'H' requests
                    // the nine-byte ID that state 7 reads.
                    if (c == '\n') {
                        Global.logger.debug("Connected to target 2!");
                        try {
                            Thread.sleep(25);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        port.writeByte('H');
                        port.flush();

                        state = 7;
                    }
                    break;
                default:
                    break;
            }
        }
        port.flush();
        } catch (Exception e) {
            Global.logger.error(e, "Unknown Bootloader Error!");
        }
    }

    /**
     * Erase routine
     */
    public final void startErase() {
        // An erase follows the normal ID and speed path; erasing makes state 11 build the range
        // from the board limits. Unlike startUpload, it keeps the current listener registration
        // and baud rate.
        if (port.isOpen()) {
            for (StatusListener l : (Vector<StatusListener>) listeners) {
                l.statusChanged("Erasing Flash...");
            }
            Global.logger.log("Start erasing Flash...", Color.YELLOW);
            blockSize = 128;
            probeOnly = false;
            batteryAbort = false;
            busy = true;
            erasing = true;
            state = 0;
            Global.startTimer();
            timer.start();
            pulseReset();
        } else {
            Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
        }
        Global.logger.flush();
    }

    /**
     * Upload given Memrange to target
     *
     * @param r The <code>MemRange</code> instance to be uploaded to target
     */
    public final void startUpload(MemRange r) {
        // A null range does nothing except flush the log.
        if (port.isOpen()) {
            if (r != null) {
                batteryAbort = false;
                for (StatusListener l : (Vector<StatusListener>) listeners) {
                    l.statusChanged("Upload in progress...");
                }

                blockSize = 128;

                // Removing before adding re-registers this object with the port for the new
                // transfer.
                port.removeConnectionListener(this);
                port.addConnectionListener(this);
                port.setBaudRate(Global.baudLow);
                Global.logger.log("Uploading new program to target device; Range: " + Integer.toHexString(r.start) + " - " + Integer.toHexString(r.end), Color.yellow);
                erasing = false;
                busy = true;
                range = r;
                if (!Global.consoleMode) {
                    // Progress runs from 0 to end minus start, so the maximum is one more than
                    // that span.
                    Global.fileListPanel.setProgressMaximum(1 + range.end - range.start);
                }
                probeOnly = false;
                entries = r.data;
                entryIterator = (entries.entrySet().iterator());

                address = range.start;
                state = 0;

                Global.startTimer();
                timer.start();
                pulseReset();
            }
        } else {
            Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
        }
        Global.logger.flush();
    }

    /**
     * Start connection to target
     */
    public final void startConnect() {
        // A connect only probes. probeOnly stops WIFI boards after the ID, and connecting keeps
        // states 7, 15 and 23 from starting an upload. This starter does not start Global's timer.
        if (port.isOpen()) {
            for (StatusListener l : (Vector<StatusListener>) listeners) {
                l.statusChanged("Connecting...");
            }
            batteryAbort = false;
            bufferPos = 0;
            buffer = new char[16];
            index = 0;
            idBuffer = new char[9];
            idBuffer2 = new char[9];
            Global.logger.log("Try to get ID...", Color.yellow);
            erasing = false;
            busy = true;
            connecting = true;
            probeOnly = true;
            state = 0;

            timer.start();
            pulseReset();
        } else {
            Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
        }
        Global.logger.flush();
    }

    /**
     * Enable/Disable LEDs / LCD during bootloading
     *
     * @param e True = Enable LEDs on target robot duing bootloader message transfers (startup ...)
     */
    public final void setLeds(boolean e) {
        // The LED request goes out once the ID is known, in state 7 or after the battery read in
        // state 15. ledMode maps true to 2 and false to 1.
        if (port.isOpen()) {
            batteryAbort = false;
            for (StatusListener l : (Vector<StatusListener>) listeners) {
                l.statusChanged("Enable/Disable LEDs...");
            }
            bufferPos = 0;
            buffer = new char[16];
            index = 0;
            idBuffer = new char[9];
            idBuffer2 = new char[9];
            port.removeConnectionListener(this);
            port.addConnectionListener(this);
            port.setBaudRate(Global.baudLow);
            if (e) {
                Global.logger.log("Enabling LEDs / LCD during boot on RP6RobotBase / RP6Control", Color.yellow);
            } else {
                Global.logger.log("Disabling LEDs / LCD during boot on RP6RobotBase / RP6Control", Color.yellow);
            }

            erasing = false;
            busy = true;
            ledMode = e ? 2 : 1;
            connecting = true;
            probeOnly = false;
            state = 0;

            timer.start();
            pulseReset();
        } else {
            Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
        }
        Global.logger.flush();
    }

    /**
     * Finish current task (Called by <code>reportSuccess()</code> or <code>onCharReceived</code> method on errors etc).
     * Disables timer, resets display and <code>busy</code> flags.
     */
    public final void finish() {
        // Leaves ledMode, verifying, reconfigure and pendingConfig as they are. State 16 has no
        // case, so stray characters are ignored until a start method resets state. Listeners get
        // FINISHED! from here before any caller's own message.
        busy = false;
        connecting = false;
        probeOnly = false;
        Global.logger.debug("\nFinished " + Global.timerMillis + "ms");
        stopTimer();
        Global.stopTimer();
        if (!Global.consoleMode) {
            Global.fileListPanel.setActive(false);
        }
        erasing = false;
        batteryAbort = false;
        erasing = false;
        resetWifiPassthrough = false;
        wifiPassthrough = false;
        wifiBaud9600 = false;
        wifiBaudConfig = false;
        bootSettings = false;
        configureWifi = false;
        resetWifi = false;
        updateWifiFirmware = false;
        wifiInfo = false;
        state = 16;
        Global.logger.flush();
        for (StatusListener l : (Vector<StatusListener>) listeners) {
            l.taskFinished("FINISHED!");
        }
    }

    /**
     * Report success in case of successful task completion
     */
    private void reportSuccess() {
        // Needs range to be set, including range.file. Each listener gets the summary and
        // taskSucceeded before finish adds FINISHED!.
        busy = false;
        connecting = false;
        probeOnly = false;
        stopTimer();
        String crc16 = Integer.toHexString(range.crc).toUpperCase();
        // Pads the hex CRC to four digits, so 0x3F shows as 003F.
        while (crc16.length() < 4) {
            crc16 = "0" + crc16;
        }
        for (StatusListener l : (Vector<StatusListener>) listeners) {
            l.statusChanged("Task completed successfully!\nSize: " + range.end + " bytes, CRC16: 0x" + crc16 + "\nFile: " + range.file.getName() + "\nTime: " + Global.timerMillis + "ms");
            l.taskSucceeded();
        }
        Global.stopTimer();
        Global.logger.log("Task completed successfully! Time needed: " + Global.timerMillis + "ms", Color.green);
        finish();
    }

    /**
     * enter passthrough + reset wlan module
     */
    public final void startWifiPassthroughReset() {
        // Sets only resetWifiPassthrough, so state 7 sends byte 20 once the board ID has been
        // read.
        if (port.isOpen()) {
            batteryAbort = false;
            Global.logger.info("Activate WIFI Passthrough + Reset WIFI Module...");
            for (StatusListener l : (Vector<StatusListener>) listeners) {
                l.statusChanged("Activate WIFI Passthrough + Reset WIFI Module...");
            }
            port.removeConnectionListener(this);
            port.addConnectionListener(this);
            port.setBaudRate(Global.baudLow);
            erasing = false;
            busy = true;
            resetWifiPassthrough = true;
            connecting = true;
            probeOnly = false;
            state = 0;

            timer.start();
            pulseReset();
        } else {
            Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
        }
        Global.logger.flush();
    }

    /**
     * enter passthrough + reset wlan module + get infos
     */
    public final void startWifiInfo() {
        // Sets wifiInfo, so state 7 sends byte 20 and then starts PassthroughTask on its own
        // thread.
        if (port.isOpen()) {
            batteryAbort = false;
            Global.logger.info("Activate WIFI Passthrough + Reset WIFI Module + Get Infos...");
            for (StatusListener l : (Vector<StatusListener>) listeners) {
                l.statusChanged("Activate WIFI Passthrough + Reset WIFI Module + Get Infos...");
            }
            port.removeConnectionListener(this);
            port.addConnectionListener(this);
            port.setBaudRate(Global.baudLow);
            erasing = false;
            busy = true;
            wifiInfo = true;
            connecting = true;
            probeOnly = false;
            state = 0;

            timer.start();
            pulseReset();
        } else {
            Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
        }
        Global.logger.flush();
    }

    /**
     * enter passthrough
     */
    public final void startWifiPassthrough() {
        // Clears the two baud flags, so state 7 sends only the plain passthrough byte.
        if (port.isOpen()) {
            batteryAbort = false;
            for (StatusListener l : (Vector<StatusListener>) listeners) {
                l.statusChanged("Activate WIFI Passthrough...");
            }
            port.removeConnectionListener(this);
            port.addConnectionListener(this);
            port.setBaudRate(Global.baudLow);
            erasing = false;
            busy = true;
            wifiPassthrough = true;
            wifiBaud9600 = false;
            wifiBaudConfig = false;
            connecting = true;
            probeOnly = false;
            state = 0;

            timer.start();
            pulseReset();
        } else {
            Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
        }
        Global.logger.flush();
    }

    /**
     * Configre WIFI serial port baudrate
     *
     * @param baud The baudrate setting sent to the module
     * @param def Second value (not used)
     */
    public final void startWifiBaud(int baud, int def) {
        // Stores baud as the value byte for state 7's baud sequence and turns off the passthrough
        // and 9600 flags, so only that sequence runs.
        if (port.isOpen()) {
            Global.logger.info("Config Baudrate for WIFI Module UART: " + baud + ":" + 0);
            batteryAbort = false;
            for (StatusListener l : (Vector<StatusListener>) listeners) {
                l.statusChanged("Activate WIFI Passthrough...");
            }
            port.removeConnectionListener(this);
            port.addConnectionListener(this);
            port.setBaudRate(Global.baudLow);
            erasing = false;
            busy = true;
            probeOnly = false;
            baudrate = baud;
            wifiPassthrough = false;
            wifiBaud9600 = false;
            wifiBaudConfig = true;
            connecting = true;
            state = 0;

            timer.start();
            pulseReset();
        } else {
            Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
        }
        Global.logger.flush();
    }

    /**
     * Configure WIFI passthrough 9600 Baud
     */
    public final void startWifiBaud9600() {
        // baudrate is recorded as 103, while the 9600 path of state 7 writes 103 as a literal.
        if (port.isOpen()) {
            batteryAbort = false;
            for (StatusListener l : (Vector<StatusListener>) listeners) {
                l.statusChanged("Configure WIFI in Passthrough mode with 9600 Baud...");
            }
            port.removeConnectionListener(this);
            port.addConnectionListener(this);
            port.setBaudRate(Global.baudLow);
            erasing = false;
            busy = true;
            probeOnly = false;
            baudrate = 103;
            wifiPassthrough = false;
            wifiBaudConfig = false;
            wifiBaud9600 = true;
            connecting = true;
            state = 0;

            timer.start();
            pulseReset();
        } else {
            Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
        }
        Global.logger.flush();
    }

    /**
     * configure wlan module in passthrough
     *
     * @param settingsName The name of the settings file to use
     */
    public final void startWifiSettings(String settingsName) {
        // No reset pulse, timer or busy flag here. State 16 keeps the state machine idle while
        // WifiResponseTask talks to the module, on the premise, given in the status text, that the
        // board already passes data through.
        if (port.isOpen()) {
            batteryAbort = false;
            for (StatusListener l : (Vector<StatusListener>) listeners) {
                l.statusChanged("Configure WIFI, MCU is assumed to be in passthrough mode!");
            }
            port.removeConnectionListener(this);
            port.addConnectionListener(this);
            port.setBaudRate(Global.baudLow);
            erasing = false;
            probeOnly = false;
            state = 16;
            pendingConfig = null;
            wifiSettings = settingsName;
            new Thread(new WifiResponseTask(this)).start();
        } else {
            Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
        }
        Global.logger.flush();
    }

    /**
     * Get/Set boot mode settings
     */
    public final void startBootSettings() {
        // busy stays false and connecting alone drives the machine. bootSettings together with
        // reconfigure decides between state 25 and the direct write in state 7.
        if (port.isOpen()) {
            for (StatusListener l : (Vector<StatusListener>) listeners) {
                l.statusChanged("Connecting...");
            }
            batteryAbort = false;
            bufferPos = 0;
            buffer = new char[16];
            index = 0;
            idBuffer = new char[8];
            idBuffer2 = new char[8];
            port.removeConnectionListener(this);
            port.addConnectionListener(this);
            port.setBaudRate(Global.baudLow);
            Global.logger.log("Configure Bootloader Settings...", Color.yellow);
            erasing = false;
            probeOnly = false;
            busy = false;
            bootSettings = true;
            connecting = true;
            state = 0;

            timer.start();
            pulseReset();
        } else {
            Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
        }
        Global.logger.flush();
    }

    /**
     * Configure WIFI module NETWORK settings, loading settings from specified file
     *
     * @param settingsName The filename of the settings file to load
     */
    public final void startWifiConfigure(String settingsName) {
        // Stores the settings name in wifiSettings. With no pendingConfig, state 7 then calls
        // runSettingsScript.
        if (port.isOpen()) {
            wifiSettings = settingsName;
            for (StatusListener l : (Vector<StatusListener>) listeners) {
                l.statusChanged("Connecting...");
            }
            batteryAbort = false;
            bufferPos = 0;
            buffer = new char[16];
            index = 0;
            idBuffer = new char[8];
            idBuffer2 = new char[8];
            port.removeConnectionListener(this);
            port.addConnectionListener(this);
            port.setBaudRate(Global.baudLow);
            Global.logger.log("Configure WIFI...", Color.yellow);
            erasing = false;
            probeOnly = false;
            busy = false;
            connecting = true;
            configureWifi = true;
            state = 0;

            timer.start();
            pulseReset();
        } else {
            Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
        }
        Global.logger.flush();
    }

    /**
     * Start firmware update for wlan module
     */
    public final void startWifiFirmwareUpdate() {
        // updateWifiFirmware makes state 7 send byte 18 and start FirmwareUpdateTask once the
        // board is identified.
        if (port.isOpen()) {
            for (StatusListener l : (Vector<StatusListener>) listeners) {
                l.statusChanged("Connecting...");
            }
            batteryAbort = false;
            bufferPos = 0;
            buffer = new char[16];
            index = 0;
            idBuffer = new char[8];
            idBuffer2 = new char[8];
            port.removeConnectionListener(this);
            port.addConnectionListener(this);
            port.setBaudRate(Global.baudLow);
            Global.logger.log("UPDATE WIFI FIRMWARE...", Color.yellow);
            erasing = false;
            probeOnly = false;
            busy = false;
            connecting = true;
            updateWifiFirmware = true;
            state = 0;

            timer.start();
            pulseReset();
        } else {
            Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
        }
        Global.logger.flush();
    }

    /**
     * Configure WIFI Module using a vector of configuration tasks.
     *
     * @param commands The Vector instance containing the configuration tasks.
     */
    public final void startWifiConfigureTasks(Vector commands) {
        // pendingConfig holds the commands until state 7 passes them to WifiConfigTask and clears
        // the field.
        if (port.isOpen()) {
            pendingConfig = commands;
            for (StatusListener l : (Vector<StatusListener>) listeners) {
                l.statusChanged("Connecting...");
            }
            batteryAbort = false;
            bufferPos = 0;
            buffer = new char[16];
            index = 0;
            idBuffer = new char[8];
            idBuffer2 = new char[8];
            port.removeConnectionListener(this);
            port.addConnectionListener(this);
            port.setBaudRate(Global.baudLow);
            Global.logger.log("Configure WIFI...", Color.yellow);
            erasing = false;
            probeOnly = false;
            busy = false;
            connecting = true;
            configureWifi = true;
            state = 0;

            timer.start();
            pulseReset();
        } else {
            Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
        }
        Global.logger.flush();
    }

    /**
     * Reset the wlan module
     */
    public final void startWifiReset() {
        // resetWifi makes state 7 send byte 19 once the board is identified.
        if (port.isOpen()) {
            for (StatusListener l : (Vector<StatusListener>) listeners) {
                l.statusChanged("Reset WIFI...");
            }
            batteryAbort = false;
            bufferPos = 0;
            buffer = new char[16];
            index = 0;
            idBuffer = new char[8];
            idBuffer2 = new char[8];
            port.removeConnectionListener(this);
            port.addConnectionListener(this);
            port.setBaudRate(Global.baudLow);
            probeOnly = false;
            Global.logger.log("Reset WIFI Module...", Color.yellow);
            erasing = false;
            busy = true;
            connecting = true;
            resetWifi = true;
            state = 0;

            timer.start();
            pulseReset();
        } else {
            Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
        }
        Global.logger.flush();
    }

    /**
     * Sends the next data block (256 bytes, padded with 0xFF) together with its address and CRC16 to the target.
     */
    private void sendBlock() {
        // The frame is 0xaa, blockSize, the address high and low bytes, 256 data bytes, CRC low
        // and high, then 0xaa. The CRC starts at 0xffff and covers the leading 0xaa, the header
        // and the data, but not the closing 0xaa.
        int count = 0;
        boolean lastEntry = false;
        port.writeByte(0xaa);
        char crc = crc16((char) 0xffff, (char) 0xaa);
        // With nothing left, only the leading 0xaa is written and address does not change.
        if (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            // lastEntry marks the entry in hand as the final one, so that entry is still written
            // before padding begins.
            lastEntry = !entryIterator.hasNext();
            // blockKey records where this block began, so state 5 can rebuild the iterator from
            // it.
            blockKey = entry.getKey();
            char addrHigh;
            // Only boards whose memEnd exceeds 0xffff send bits 16 to 23 of the address; others
            // send 0.
            if (board.memEnd > 0xffff) {
                addrHigh = (char) (address >> 16 & 0xff);
            } else {
                addrHigh = 0;
            }
            // Bits 8 to 15 of address. Bits 0 to 7 are never sent, so blocks are addressed in
            // 256-byte pages: address 0x12300 on a large board sends 0x01 and 0x23.
            char addrLow = (char) (address >> 8 & 0xff);
            port.writeByte(blockSize);
            port.writeByte(addrHigh);
            port.writeByte(addrLow);
            crc = crc16(crc16(crc16(crc, (char) blockSize), addrHigh), addrLow);
            // Map values are written one after another in key order, and keys only set blockKey,
            // so gaps between keys do not move the data. With 300 entries, the first block gets
            // 256 values and the second 44 values plus 212 bytes of 0xff.
            while (count < 256) {
                // Padding starts only after the final entry has been written: the iterator is
                // empty and lastEntry has been cleared.
                if (!entryIterator.hasNext() && !lastEntry) {
                    // no more data, pad the block
                    crc = crc16(crc, (char) 0xff);
                    port.writeByte(0xff);
                    count++;
                    continue;
                }
                char value = (char) ((Integer) entry.getValue()).intValue();
                crc = crc16(crc, value);
                port.writeByte(value);
                // At the 256th byte, the entry just written counts as consumed and the next one
                // stays in the iterator for the next block.
                if (++count < 256 && !lastEntry) {
                    entry = (Map.Entry) entryIterator.next();
                    lastEntry = !entryIterator.hasNext();
                } else {
                    lastEntry = false;
                }
            }
            if (!Global.consoleMode) {
                Global.logger.debug("Write 256b @" + address + " ; CRC16: 0x" + Integer.toHexString(crc).toUpperCase());
            } else {
                Global.logger.info("Write 256b @" + address + " ; CRC16: 0x" + Integer.toHexString(crc).toUpperCase());
            }
            // count is 256 here, which state 5 relies on when it rewinds.
            address += count;
            // CRC low byte first, then high byte, then the closing 0xaa.
            port.writeByte(crc & 0xff);
            port.writeByte(crc >> 8 & 0xff);
            port.writeByte(0xaa);
            port.flush();
        }
    }

    /**
     * Updates the CRC16 checksum with one data byte.
     *
     * @param crc	Current crc SUM value
     * @param c		The data byte
     * @return		The new CRC16 checksum
     */
    static public char crc16(char crc, char c) {
        // Byte-wise, table-free update for the reflected CCITT polynomial 0x8408; callers start
        // from 0xffff. The masks keep c to eight bits, because char is 16 bits wide.
        c &= 0xff;
        c = (char) (c ^ (crc & 0xff));
        // Folds the low four bits of c into its high four bits, and the shifts by 8, 4 and 3 on
        // the next line spread that byte over the new 16-bit value.
        c = (char) ((c ^ (c << 4)) & 0xff);
        return (char) (((c << 8) | ((crc >> 8) & 0xff)) ^ (c >> 4) ^ (c << 3));
    }

    /**
     * Pulse the reset line of the serial port, thus restarting the target
     */
    public final synchronized void pulseReset() {
        // Holds reset for 100 ms. The method is synchronized so that two pulses from different
        // threads cannot overlap.
        port.setReset(true);
        try {
            Thread.sleep(100);
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
        port.setReset(false);
    }

    /**
     * Set the serial port to the one specified in the method call. This needs to be done prior to any uploads or connects etc.
     *
     * @param port The <code>SerialDriver</code> instance. It is now used for any transfer.
     */
    public final void setPort(SerialDriver port) {
        Global.logger.info("Set Comport...");
        // Unregisters from the old port so it stops delivering characters here.
        if (this.port != null) {
            this.port.removeConnectionListener(this);
        }
        this.port = port;
        // Every new port starts at Global.baudLow.
        this.port.setBaudRate(Global.baudLow);
        this.port.addConnectionListener(this);
        Global.logger.info("OK!");
    }

    /**
     * Port open and close events need no action here.
     */
    @Override
    public final void onPortOpened() {
    }

    @Override
    public final void onPortClosed() {
    }

    /**
     * Add a listener to the list of listeners 
     * @param l The new listener to add
     */
    public final void addListener(StatusListener l) {
        // Ignores null and any listener already in the list.
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * counter to wait/trigger for internal events.
     */
    private int timeoutCounter = 0;
    /**
     * wait state, greater than 0 while waiting for a response
     */
    private int waitState = 0;
    /**
     * expected length of the response
     */
    private int expectedLength = 0;
    /**
     * State/Data fields for communication with WIFI target.
     */
    private String expectedResponse = "";
    /**
     * State/Data fields for communication with WIFI target.
     */
    private String alternateResponse;
    /**
     * State/Data fields for communication with WIFI target.
     */
    private int responseRetries = 0;

    /**
     * Set initial state to the wait state fields.
     */
    public final void resetResponseState() {
        // Setting waitState to 0 ends a wait running on another thread as a success. The expected
        // texts are left as they are.
        timeoutCounter = 0;
        waitState = 0;
        expectedLength = 0;
        responseBuffer = new StringBuffer();
    }

    /**
     * Wait for an "either" response from the wifi target. 
     * 
     * @param response0 The expected "expectedResponse" 
     * @param response1 The expected "alternateResponse" 
     * @return The <i>index Number</i> of the <b>found</b> response, i.e. allows to identify which of the 
     * cases was triggered.
     */
    public final int waitForEitherResponse(String response0, String response1) {
        // Blocks the calling thread until onCharReceived clears waitState, so it must run on a
        // thread other than the one that delivers characters. expectedLength 1 requires at least
        // two characters from the start of the match.
        responseBuffer = new StringBuffer();
        expectedResponse = response0;
        alternateResponse = response1;
        responseIndex = 0;
        retryLimit = 0;
        timeoutCounter = 0;
        waitState = 1;
        expectedLength = 1;

        Global.logger.debug("W{" + response0 + " : " + response1);

        while (true) {
            if (waitState <= 0) {
                Global.logger.debug("}W");
                // An alternate match returns 2; anything else that ended the wait returns 1.
                if (responseIndex == 1) {
                    return 2;
                }
                return 1;
            } else {
                try {
                    Thread.yield();
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            timeoutCounter++;
            // 220 polls of about 100 ms each give roughly 22 seconds before -1 is returned.
            if (timeoutCounter > 220) {
                Global.logger.info("WAIT RESPONSE_TIMEOUT!!!! ");
                timeoutCounter = 0;
                return -1;
            }
        }
    }

    /**
     * Wait for a response from wifi target
     * 
     * @param response The expected response
     * @param timeout Timeout to wait, in steps of 50 ms
     * @param retries Number of additional responses to accept when no response text is given
     * @return 1 on success or -1 on failure
     */
    public final int waitForResponse(String response, int timeout, int retries) {
        // timeout counts 50 ms polls, and the wait gives up after timeout + 1 of them, so 60 means
        // about 3 seconds.
        responseBuffer = new StringBuffer();
        expectedResponse = response;
        alternateResponse = null;
        retryLimit = retries;
        timeoutCounter = 0;
        waitState = 1;
        // -1 lets a match end the wait as soon as the buffer is longer than the expected text.
        expectedLength = -1;

        Global.logger.debug("W{" + response);

        while (true) {
            if (waitState <= 0) {
                Global.logger.debug("}W");
                return 1;
            } else {
                try {
                    Thread.yield();
                    Thread.sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            timeoutCounter++;
            if (timeoutCounter > timeout) {
                Global.logger.info("WAIT RESPONSE_TIMEOUT!!!! ");
                timeoutCounter = 0;
                return -1;
            }
        }
    }

    /**
     * Wait for a (Ok) response from wifi target
     * 
     * @param response The expected response
     * @return 1 on success or -1 on failure 
     */
    public final int waitForOkResponse(String response) {
        // 60 polls of 50 ms, about 3 seconds, with no extra retries.
        return waitForResponse(response, 60, 0);
    }

    /**
     * Wait for the expected response followed by more than the given number of characters, retrying up to three times.
     * 
     * @param response The expected response
     * @param length The number of characters that must be received from the start of the response on.
     * @return The received text on success or an empty <i>String</i> on failure 
     */
    public final String getResponse(String response, int length) {
        // responseBuffer is not renewed here, so characters left from the previous wait count
        // toward the match; resetResponseState clears them beforehand.
        expectedResponse = response;
        alternateResponse = null;
        waitState = 2;
        responseRetries = 0;
        timeoutCounter = 0;
        expectedLength = length;
        Global.logger.debug("G{" + response);
        while (waitState > 0) {
            try {
                Thread.yield();
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
            timeoutCounter++;
            // 70 polls make about 3.5 seconds per attempt. Up to three extra attempts make four in
            // all, about 14 seconds, before "" is returned.
            if (timeoutCounter > 70) {
                // Retry?
                if (responseRetries < 3) {
                    Global.logger.info("GET RESPONSE_TIMEOUT!!!! Try again #" + responseRetries);
                    timeoutCounter = 0;
                    try {
                        Thread.yield();
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A retry sends nothing: it only restores the wait fields and keeps listening.
                    expectedResponse = response;
                    waitState = 2;
                    expectedLength = length;
                    responseRetries++;
                } else {
                    Global.logger.info("GET RESPONSE_TIMEOUT!!!! RETRY FAILURE!  Please run again manually! ");
                    responseRetries = 0;
                    timeoutCounter = 0;
                    return "";
                }
            }
        }

        Global.logger.debug("}G");
        // Returns the received buffer text that onCharReceived stored in expectedResponse.
        return expectedResponse;
    }

    public static void enterWifiCommandMode() {
        // Uses Global.serialPort rather than this instance's port, and does nothing while that
        // port is closed. Two carriage returns and "exit" go out first, then "$$$" with about 300
        // ms of quiet before and after it.
        if (Global.serialPort.isOpen()) {
            Global.serialPort.writeString("\r");

            try {
                Thread.yield();
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Global.serialPort.writeString("\r");
            Global.serialPort.flush();
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Global.serialPort.writeString("exit\r");

            Global.serialPort.flush();

            try {
                Thread.yield();
                Thread.sleep(150);
                Thread.yield();
                Thread.sleep(150);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Global.serialPort.writeString("$$$");
            Global.serialPort.flush();
            try {
                Thread.yield();
                Thread.sleep(150);
                Thread.yield();
                Thread.sleep(150);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String sendWifiCommand(String command) {
        // response is never assigned, so callers get null and read replies through the wait
        // methods.
        String response = null;
        
        try {
            Thread.sleep(50);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The command is written 50 ms after the call, as given, with no line ending added.
        Global.serialPort.writeString(command);

        Global.serialPort.flush();
        return response;
    }

    public static void exitWifiCommandMode() {

        try {
            Thread.sleep(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A carriage return and "exit" follow a 10 ms pause, and the 250 ms wait after them holds
        // the caller before its next write.
        Global.serialPort.writeString("\r");
        Global.serialPort.flush();
        Global.serialPort.writeString("exit\r");

        Global.serialPort.flush();
        try {
            Thread.sleep(250);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Defaults to Global.wifiInitBaudrateFile; startWifiSettings and startWifiConfigure replace
     * it.
     */
    String wifiSettings = Global.wifiInitBaudrateFile;
    
    /**
     * Set from pendingConfig just before WifiConfigTask starts in state 7.
     */
    Vector wifiCommands; 
    

    private void runSettingsScript() {
        // Setting pendingConfig to null makes a later configure run without a task list take this
        // path again. WifiResponseTask runs on its own thread because its waits depend on
        // onCharReceived clearing waitState.
        pendingConfig = null;
        new Thread(new WifiResponseTask(this)).start();
    }

}
