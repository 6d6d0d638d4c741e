/*
 * Drives a target's bootloader over a SerialConnection as a state machine: each received char
 * enters writeChar, which acts on the current state and moves it on. The start methods set active
 * and state 0, start the timeout timer and call pulseReset. The reply is then checked for the boot
 * banner, the target ID is read and looked up in Global.boards, and the battery may be read.
 * Uploads go on to a link test and a loop of 256-byte pages with CRC16, each acknowledged by the
 * target. abortBoot or finishUpload returns to idle, and attachPort must run before any start
 * method, since each one uses port.
 */
package rp6.console;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Timer;

/**
 * RP6 Bootloader controller.
 * An instance of this class is able to receive and process
 * target messages and write program data to the target for booting
 * or read the boards ID and dis/enable the LEDs
 */
public final class Bootloader implements CharSink {

  private SerialConnection port;
  /**
   * The reply writeChar expects next: 0 banner, 7 target ID, 15 battery voltage, 9, 8 and 10 speed
   * setup and echo test, 11 upload start, 1, 2 and 3 page prompt, acknowledge and completion, 5
   * retry, 4 end of upload, 6 erase replies. State 16 has no case, so chars arriving in it do
   * nothing.
   */
  private int state = 0;
  /**
   * Program being sent. Its data map feeds the page loop, and its start and end addresses drive
   * the progress bar and the range check in state 11.
   */
  private MemoryImage image;

  /**
   * Image data in key order as a TreeMap. sendPage casts each value to Integer and sends its low
   * byte.
   */
  private TreeMap segments;
  /**
   * Shared across pages: each sendPage call resumes where the previous page stopped, and a retry
   * replaces it with one that restarts at pageKey.
   */
  private Iterator segmentIterator;
  private Object pageKey; // key of the first entry of the page sent last
  /**
   * Target address of the next page, sent as two bytes in the page header. It starts at
   * image.startAddress and grows by 256 per page sent.
   */
  private int address = 0;
  private int retryCount = 0;
  public boolean active = false;
  private boolean erasing = false;
  /**
   * Written as the size byte of every page header. The upload and erase starts set it to 128.
   */
  private int pageSize = 128;
  /**
   * Set by startGetId and setLedsEnabled. The session then ends after the ID and battery steps
   * instead of uploading, and the progress bar is not updated.
   */
  private boolean infoMode = false;
  /**
   * Defaults until a board is identified; state 7 copies the board's own range in. Progress is
   * shown relative to memStart, and state 11 compares the image end with memEnd.
   */
  private int memStart = 0;
  private int memEnd = 30656;
  /**
   * Position inside idBuffer, verifyBuffer or batteryBuffer, whichever the current state is
   * filling.
   */
  private int byteIndex = 0;

  /**
   * Nine chars: four of text, board ID, firmware major and minor, board revision, and one more
   * that is stored but never printed.
   */
  private char[] idBuffer = new char[9];
  private char[] verifyBuffer = new char[9];
  /**
   * Position inside rxBuffer while the banner arrives in state 0.
   */
  private int bufIndex = 0;
  private char[] rxBuffer = new char[16];
  private char[] batteryBuffer;

  private BoardInfo board;

  /**
   * Holds HexLoaderPanel objects only; every loop over it casts each element to that type.
   */
  Vector listeners = new Vector();

  /**
   * Set when the user accepts a low battery. It makes the next ID pass in state 7 skip the battery
   * read and is cleared right after that pass, by abortBoot and by each start method.
   */
  private boolean continueAnyway = false;
  /**
   * Restarted on every char received while active, so the timeout counts from the last byte. It is
   * stopped by abortBoot and finishUpload.
   */
  Timer timeoutTimer = new Timer(Global.timeout, new TimeoutListener(this));
  private int ledMode = 0; //0=do nothing, 1=switch off leds, 2=switch on leds

  @Override
  final public void writeChar(char chr) {
    // Any exception in a state step, including an interrupted sleep, is caught at the bottom and
    // logged, so it never reaches the caller delivering the char.
    try {
      if (Global.verbose) { Global.logger.appendMessage(" <<" +chr +":" + (int)chr +"| " , false, false); }
      // While inactive, a char is at most logged in verbose mode, but the port.open at the end
      // still runs.
      if(!active) {} // ignore chars...

      else {
        timeoutTimer.restart();
        if(!infoMode) {
          // Bytes sent so far, counted from the board's memory start. In info mode there is no
          // upload to show, so this is skipped.
          Global.fileView.setValue(address - memStart);
        }

        switch(state) {
          case 0: //connecting: sync;  reciving ID string
            // Eleven chars are stored at indices 0 to 10 before the check runs. When bufIndex
            // reaches 10, chars 1 to 9 are compared with the banner, so the first and the eleventh
            // chars are left out.
            if (bufIndex == 0) {
              rxBuffer = new char[16];
            }

            rxBuffer[bufIndex] = chr;

            if (bufIndex > 9) { //target responded OK, has bootloader
              bufIndex = 0;
              byteIndex = 0;

              StringBuffer sb = new StringBuffer();

              sb.append(rxBuffer,1,9);

              Global.logger.logPlain("Bootloader active \"" + sb.toString() + "\"");
              if (sb.toString().equals("[RP6BOOT]")) { // Bootloader found!

                Global.logger.showMessage("Connected to target!", Color.green);
                // 'H' asks for the ID, which state 7 reads into idBuffer starting from the
                // byteIndex of 0 set just above.
                port.writeByte('H');
                port.open(); // Ensure - write all bytes at once!
                state = 7;
              }
              else {
                Global.logger.showMessage("Connection error!!!!", Color.magenta);
                for(Iterator it = listeners.iterator();it.hasNext();) {
                  HexLoaderPanel lis = (HexLoaderPanel)it.next();
                  lis.setStatus("Communication Error!");
                }
                abortBoot();
                Global.showErrorDialog(Global.messages.getString("boot.error.wrongId"), Global.messages.getString("error.msgTitle"), 2);
              }
            }
            else bufIndex++;
            break;

          case 1: //sending next page
            // Each page waits for the target's '[' prompt. After sending, state 2 waits for the
            // verdict on that page.
            if (chr == '[') {
              sendPage();
              state = 2;
            }
            break;

          case 2: //waiting for target response
            // Any char other than 'B' or 'M' is ignored here. A 'B' after one or more retries also
            // clears retryCount, so the limit applies per page.
            if (chr == 'B') {
              state = 3;
              if(retryCount>0) {
                Global.logger.showMessage("Retry OK!", Color.GREEN);
                retryCount = 0;
              }
            }

            else if (chr == 'M') {
              // State 5 waits for the next '[' and then resends the same page.
              Global.logger.showMessage("Error 2: CRC16 check failure!", Color.RED);
              state = 5;
            }
            break;

          case 3: //waiting for task finish

            if (chr == ']') {
              // ']' means the page is done. The iterator decides whether another page follows or
              // state 4 waits for the closing '['.
              if (segmentIterator.hasNext()) {
                state = 1;
              }

              else {
                state = 4;
              }
            }
            else if (chr == (char)216) { //probably error

              // Char 216 ends the upload with the flash error: 0 is written, the progress bar is
              // set to full and the session aborted.
              port.writeByte((char)0);
              port.open();

              Global.fileView.setValue(image.endAddress - image.startAddress);
              abortBoot();

              Global.showErrorDialog(Global.messages.getString("boot.error.flashMem"), Global.messages.getString("error.msgTitle"), 3);
            }
            else if (chr=='c') {


              // 'c' ends the upload with the address-range error, without writing anything to the
              // port.
              Global.fileView.setValue(image.endAddress - image.startAddress);
              abortBoot();

              Global.showErrorDialog(Global.messages.getString("boot.error.adrOutOfRange"), Global.messages.getString("error.msgTitle"), 4);
            }
            break;

          case 4: //end upload
            // The '[' that follows the last page closes the upload: the timer stops, the progress
            // bar fills, Global.baudLow goes to port.onByte, 0 is written, and finishUpload
            // reports and resets.
            if(chr!='[') {} // no action
            else {
              Global.stopTimer();
              Global.fileView.setValue(image.endAddress - image.startAddress);
              port.onByte(Global.baudLow);
              port.writeByte(0);
              port.open();
              finishUpload(); //automatically sets the bootloader inactive and closes everything
            }
            break;

          case 5: //retry the current page
            if(chr!='[') {} // no action
            else {
              // The count grows before the check. With Global.retryWrite at 3, the first three '['
              // prompts after a CRC failure resend the page, and the fourth aborts with the flash
              // error.
              retryCount++;

              if(retryCount>Global.retryWrite) {
                Global.logger.showMessage("--> To many times... #" + retryCount, Color.RED);
                retryCount = 0;
                Global.showErrorDialog(Global.messages.getString("boot.error.flashMem"), Global.messages.getString("error.msgTitle"), 22);
                this.abortBoot();
                break;
              }

              Global.logger.showMessage("--> Retry write: Try #" + retryCount, Color.YELLOW);
              // the same page again: back to its address and its first entry
              address -= 256;
              // tailMap includes pageKey itself, so the new iterator yields the failed page's
              // first entry again.
              segmentIterator = segments.tailMap(pageKey).entrySet().iterator();
              sendPage();
              state = 2;
            }
            break;

          case 6: //erasing process
            // 'x' only reports progress, and 'd' finishes the erase through finishUpload.
            if(chr=='x')
            {
              Global.logger.showMessage("ERASE IN PROGRESS... ", Color.yellow);
            }
            if(chr=='d')
            {
              Global.fileView.setValue(memEnd);
              finishUpload();
            }
            break;

          case 7: //making a connection to the bootloader: reading target ID
            // A fresh nine-char buffer is made at byteIndex 0, and the chars fill indices 0 to 8.
            // The report below runs when index 8 is stored.
            if (byteIndex == 0) {
              idBuffer = new char[9];
            }

            idBuffer[byteIndex] = chr;

            if (byteIndex > 7) {

              Global.logger.showMessage("Target ID received:", Color.blue);

              StringBuffer sb = new StringBuffer();
              sb.append(idBuffer,0,4);
              // Integer.toString on a char prints its numeric code, so a board ID char of value 3
              // shows as "3".
              sb.append(" Board ID " + Integer.toString(idBuffer[4]) + ", Firmware Version ");
              sb.append(Integer.toString(idBuffer[5]) + ".");
              sb.append(Integer.toString(idBuffer[6]));
              sb.append(", Board Rev.: " + Integer.toString(idBuffer[7]));

              Global.logger.showMessage(sb.toString(), Color.blue);

              StringBuffer tb = new StringBuffer();

              Global.mainFrame.setLedMenusEnabled(false);

              BoardInfo tempInfo;
              // The board ID char is used as a number to look up the board. An unknown ID aborts,
              // and the break skips the shared byteIndex increment; state 0 resets byteIndex once
              // a later banner completes.
              if((tempInfo=(BoardInfo)Global.boards.get((int) idBuffer[4]))==null) {
                for(Iterator it = listeners.iterator();it.hasNext();) {
                  HexLoaderPanel lis = (HexLoaderPanel)it.next();
                  lis.setStatus("Communication Error!");
                }
                abortBoot();
                Global.showErrorDialog(Global.messages.getString("boot.error.wrongId"), Global.messages.getString("error.msgTitle"), 2);
                break; // no speed change or start follows the abort
              }
              else {
                //boardinfo exists
                board = tempInfo;

                tb.append(tempInfo.toString());
                Global.logger.showMessage(tb.toString(), Color.cyan);
                Global.logger.logPlain("Board Memory: " + tempInfo.memStart + " to " + tempInfo.memEnd + " ");
                // From here on, the progress bar and the end-address check in state 11 use the
                // identified board's range.
                memStart = tempInfo.memStart;
                memEnd = tempInfo.memEnd;

                if(infoMode) {
                  for(Iterator it = listeners.iterator();it.hasNext();) {
                    HexLoaderPanel lis = (HexLoaderPanel)it.next();
                    lis.setStatus("Connected to:\n" + "\"" + tempInfo.name+"\"" + "\nFW Version: " + Integer.toString(idBuffer[5]) + "." + Integer.toString(idBuffer[6]));
                  }
                }

                //check board - limit to boards with battery sensors (Battery-Low Check)...
                if(tempInfo.name.equals("RP6 Robot Base")){
                  // Three board names select a battery read by setting state 15, which the test
                  // below treats as a flag. The LED menus end up enabled only for RP6 Robot Base
                  // and RP6 Control.
                  Global.mainFrame.setLedMenusEnabled(true);
                  state = 15;
                }
                else if(tempInfo.name.equals("Caterpillar Robot")){
                  Global.mainFrame.setLedMenusEnabled(false);
                  state = 15;
                }
                else if(tempInfo.name.equals("Robot Arm")){
                  Global.mainFrame.setLedMenusEnabled(false);
                  state = 15;
                }
                else if(tempInfo.name.equals("RP6 Control")){
                  Global.mainFrame.setLedMenusEnabled(true);
                }
                else {
                  Global.mainFrame.setLedMenusEnabled(false);
                }
              }

              // When continueAnyway is set, the user has already accepted a low battery in this
              // session, so the read is skipped once. The flow then goes straight on to the LED
              // command, low speed or high speed.
              if((state!=15) || (continueAnyway)) {
                if(infoMode) {
                  // The LED command byte is written, and after 450 ms port.onStateChanged is set
                  // true for 150 ms and then false again. State 15 repeats the same sequence.
                  if(ledMode!=0) {
                    if(ledMode==2)port.writeByte(147);
                    else port.writeByte(145);
                    port.open();
                    try{
                      Thread.sleep(450);
                    }catch(Exception e){e.printStackTrace();}
                    port.onStateChanged(true);
                    try{
                      Thread.sleep(150);
                    }catch(Exception e){e.printStackTrace();}
                    port.onStateChanged(false);
                  }
                  abortBoot();
                }
                else if(Global.forceLowSpeed) {
                  Global.logger.showMessage("Force Low Upload Speed is enabled!", Color.yellow);
                  state = 11;
                  port.writeByte('I');

                }
                else {
                  // '5' starts the speed change, and state 9 waits for the target's 'F'.
                  Global.logger.showMessage("Setup High Speed...", Color.green);
                  state = 9;
                  port.writeByte('5');
                }
              }
              else {
                Global.logger.showMessage("Board with Battery Sensor --> Reading Battery voltage...", Color.cyan);
                // Set to -1 so the shared increment below leaves 0, the first slot state 15 fills.
                byteIndex = -1;
                port.writeByte((char)0x95);
              }
              // continueAnyway is a one-shot: it affects only the ID pass that follows the user's
              // answer.
              continueAnyway = false;
            }
            byteIndex++;
            break;

          case 8: //waiting for sync match
            // 0x56 completes the sync. 'H' then asks for the ID again, and state 10 compares it
            // with the one read earlier.
            if (chr == (char)0x56) { //ok!
              Global.logger.logPlain("Got Speed change OK!");

              byteIndex = 0;
              state = 10;
              port.writeByte('H');
              byteIndex = 0;

            }
            else if (chr == (char)0xaa) { // is preamble
              Global.logger.logPlain("Got Preamble...");
            }
            break;

          case 9: //waiting for ACK

            // After 'F', Global.baudHigh is passed to port.onByte, then five 0xaa bytes and one
            // 0x99 are written. State 8 waits for the 0x56 answer, logging any 0xaa preamble
            // bytes.
            if(chr=='F') {
              Global.logger.logPlain("Speed ACK!");
              port.onStateChanged(false);
              port.onByte(Global.baudHigh);
              port.onStateChanged(false);
              Thread.sleep(1);
              port.writeByte((char)0xaa);
              Thread.sleep(1);
              port.writeByte((char)0xaa);
              port.writeByte((char)0xaa);
              port.writeByte((char)0xaa);
              Thread.sleep(1);
              port.writeByte((char)0xaa);
              port.writeByte((char)0x99);
              state = 8;
            }
            break;

          case 10: //sync test looking for echo
            if (byteIndex == 0) {
              verifyBuffer = new char[9];
            }

            verifyBuffer[byteIndex] = chr;

            // Nine chars, indices 0 to 8, as in state 7.
            if (byteIndex >= 8) { //finished

              Global.logger.logPlain("Link test - Target ID received again:");

              StringBuffer sb = new StringBuffer();
              sb.append(verifyBuffer,0,4);
              sb.append(" Board ID " + Integer.toString(verifyBuffer[4]) + ", Firmware Version ");
              sb.append(Integer.toString(verifyBuffer[5]) + ".");
              sb.append(Integer.toString(verifyBuffer[6]));
              sb.append(", Board Rev.: " + Integer.toString(verifyBuffer[7]));

              Global.logger.logPlain(sb.toString());

              int matches = 1;

              // All positions must match. A single differing char aborts with the wrong-ID error
              // instead of starting the upload.
              for (int i = 0; i < idBuffer.length; i++) {
                if (idBuffer[i] != verifyBuffer[i]) {
                  matches = 0;
                }
              }

              if (matches==1) {
                Global.logger.showMessage("Setup OK!", Color.green);
                port.writeByte('I');
                state = 11;
              }

              else {
                Global.fileView.setValue(image.endAddress - image.startAddress);
                abortBoot();
                Global.showErrorDialog(Global.messages.getString("boot.error.wrongId"), Global.messages.getString("error.msgTitle"), 2);
              }



            }

            byteIndex++;
            break;

          case 11: //send new page
            // 'g' starts the transfer: 'K' is written, and state 1 waits for the '[' prompt of the
            // first page.
            if(chr!='g') {}
            else {
              Global.logger.showMessage("Upload in progress...", Color.YELLOW);

              port.writeByte('K');
              state = 1;

              // When erasing, a new MemoryImage initialised over memStart to memEnd is sent
              // instead of a program. Segments, iterator and address are reset to it.
              if(erasing) {
                image = new MemoryImage();
                image.initRange(memStart, memEnd);
                Global.logger.showMessage("Erasing Program memory; Range: "
                                                    + Integer.toHexString(image.startAddress) + " - "
                                                    + Integer.toHexString(image.endAddress), Color.yellow);
                Global.fileView.setMaxValue(image.endAddress + 1 - image.startAddress);
                segments = image.data;
                segmentIterator = segments.entrySet().iterator();
                address = image.startAddress;
              }

              // This path does not call abortBoot: only the global timer and active are cleared,
              // and the return also skips the port.open at the end.
              if(image.endAddress > memEnd) {
                Global.showErrorDialog(Global.messages.getString("boot.error.endAdr"), Global.messages.getString("error.msgTitle"), 6);
                Global.stopTimer();
                active = false;
                return;
              }

            }
            break;

          case 12:
            if(chr!='g') {}
            else {
              port.writeByte(0xc2);
              port.writeByte('S');
              state = 6;
            }
            break;

          case 15: //reading battery voltage
            int value;

            // Covers both the -1 left by state 7 and a plain 0, so the two voltage bytes always
            // land at indices 0 and 1.
            if(byteIndex<=0) {
              byteIndex=0;
              batteryBuffer = new char[10];
            }

            batteryBuffer[byteIndex] = chr;

            if (byteIndex >= 1) { //finished

              try {
                byteIndex = 0;
                // The low byte arrives first. Bytes 0x20 then 0x03 give 800. Board types 4 and 5
                // scale by 5/1024, giving 3.906, plus 0.1 shown as "4.00"; other boards scale by
                // 10/1024, giving 7.8125, plus 0.1 shown as "7.91".
                value = (char) ((batteryBuffer[1] << 8) + batteryBuffer[0]);

                float result = 0;

                if((board.type == 5) || (board.type == 4))
                  result = (float) (value * 5) / 1024;
                else
                  result = (float) (value * 10) / 1024;

                result+=0.1f;

                if(board!=null) {
                  String s = Float.toString(result);
                  // Cut to four chars for the status text and log. The dialog below uses up to
                  // five.
                  if(s.length()>4) s=s.substring(0,4);
                  for(Iterator it = listeners.iterator();it.hasNext();) {
                    HexLoaderPanel lis = (HexLoaderPanel)it.next();
                    lis.setStatus("Connected to:\n" + "\"" + board.name+"\"" +
                                                "\nFW Version: " + Integer.toString(idBuffer[5]) + "."
                                                + Integer.toString(idBuffer[6]) + "\n" + "Battery Voltage: "
                                                + s + "V");
                  }

                  Global.logger.showMessage("Voltage read: " + s +"V", Color.blue);

                  // A lowVoltage of zero or less turns the low-battery check off for that board.
                  if(board.lowVoltage>0) {
                    if(result <= board.lowVoltage) {
                      String rString = Float.toString(result);
                      if(rString.length()>5) rString = rString.substring(0,5);
                      // During an upload, the timers stop and state 16 leaves the state machine
                      // idle while the yes/no question is open.
                      if(!infoMode) {
                        // Bootloading...
                        port.onStateChanged(true);

                        Global.stopTimer();

                        state = 16;

                        if(timeoutTimer.isRunning()) timeoutTimer.stop();

                        continueAnyway = Global.askYesNo(Global.messages.getString("boot.error.batLow1") + rString +
                                                        Global.messages.getString("boot.error.batLow2") + board.lowVoltage +
                                                        Global.messages.getString("boot.error.batLow3") + Global.messages.getString("boot.error.batLow4"),
                                                        Global.messages.getString("warning.msgTitle"));

                        Global.logger.showMessage("Battery Voltage is low!", Color.yellow);
                        // Yes restarts the whole connection from the banner with a reset pulse.
                        // Because continueAnyway is set, the next ID pass skips this battery read.
                        if(continueAnyway) {
                          Global.logger.showMessage("Continue anyway... ", Color.red);
                          Global.startTimer();
                          timeoutTimer.start();
                          state = 0;
                          bufIndex = 0;
                          pulseReset();
                          // This break leaves the switch, so the follow-up below and the byteIndex
                          // increment are skipped. The same holds for the two breaks after it.
                          break;
                        }
                        else {
                          Global.logger.showMessage("Aborted!", Color.red);
                          abortBoot();
                          port.onStateChanged(false);
                          break;
                        }
                      }
                      else {
                        // Only info!
                        abortBoot();
                        Global.showWarningDialog(Global.messages.getString("boot.error.batLow1") + rString +
                                                             Global.messages.getString("boot.error.batLow2") + board.lowVoltage +
                                                             Global.messages.getString("boot.error.batLow3"), Global.messages.getString("warning.msgTitle"));
                        break;
                      }
                    }
                    else {
                      Global.logger.showMessage("Battery Voltage is in acceptable range.", Color.green);
                    }
                  }
                }
              } catch(Exception e) {
                // A failure while reading is only logged, and the flow still reaches the follow-up
                // below.
                Global.logger.logException(e,"There was an error reading the Battery Voltage!");
              }

              // Same follow-up as after the ID in state 7: an info run ends, with the LED command
              // if one was requested, and an upload picks low or high speed.
              if(infoMode) {
                if(ledMode!=0) {
                  if(ledMode==2)port.writeByte(147);
                  else port.writeByte(145);
                  port.open();
                  try{
                    Thread.sleep(450);
                  }catch(Exception e){e.printStackTrace();}
                  port.onStateChanged(true);
                  try{
                    Thread.sleep(150);
                  }catch(Exception e){e.printStackTrace();}
                  port.onStateChanged(false);
                }
                abortBoot();
              }
              else {// Bootload: continue...
                // Boot:
                if(Global.forceLowSpeed) {
                  Global.logger.showMessage("Force Low Upload Speed is enabled!", Color.yellow);
                  state = 11;
                  port.writeByte('I');
                }
                else {
                  Global.logger.showMessage("Setup High Speed...", Color.green);
                  state = 9;
                  port.writeByte('5');
                }
              }
            }

            byteIndex++;

            break;

        }
      }
      // Runs after every char, including chars ignored while inactive.
      port.open();//ensure
    }

    catch (Exception e) {
      Global.logger.logException(e,"Unknown Bootloader Error!");
    }

  }

/**
 * Initiate Flash-Reset
 */
  public final void startErase() {
    // Nothing starts without a connected port; the error dialog is shown instead. The log is saved
    // in either case.
    if(port.isConnected()) {
        for(Iterator it = listeners.iterator();it.hasNext();) {
          HexLoaderPanel lis = (HexLoaderPanel)it.next();
          lis.setStatus("Erasing Flash...");
        }
        Global.logger.showMessage("Erasing Flash...", Color.YELLOW);
        this.pageSize = 128;
        port.onByte(Global.baudLow);
        continueAnyway = false;
        active = true;
        port.removeListener(this);
        port.addListener(this);
        // erasing makes state 11 swap in a blank MemoryImage over the board's range before the
        // pages are sent.
        erasing = true;
        this.state = 0;

        Global.startTimer();
        timeoutTimer.start();

        pulseReset();
    }
    else {
        Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
    }
    Global.logger.saveLog();
  }

/**
 * Initiate a Program upload to the target
 * @param image
 */
  public final void startUpload(MemoryImage image) {
    if(port.isConnected()) {
      // A null image starts nothing. Only the log save below runs.
      if(image!=null) {
        continueAnyway = false;

        for(Iterator it = listeners.iterator();it.hasNext();) {
          HexLoaderPanel lis = (HexLoaderPanel)it.next();
          lis.setStatus("Upload in progress...");
        }

        pageSize = 128;
        port.onByte(Global.baudLow);
        Global.logger.showMessage("Uploading new program to target device; Range: "
                                            +Integer.toHexString(image.startAddress) + " - " + Integer.toHexString(image.endAddress), Color.yellow);
        erasing = false;
        active = true;
        this.image = image;

        // An image from 0x0000 to 0x01FF gives a maximum of 512, matching the address minus
        // memStart progress in writeChar when memStart is 0.
        Global.fileView.setMaxValue(image.endAddress+1 - image.startAddress);

        port.removeListener(this);
        port.addListener(this);
        segments = image.data;
        // The page loop consumes this iterator one page per sendPage call.
        segmentIterator = segments.entrySet().iterator();
        address = image.startAddress;
        this.state = 0;
        Global.startTimer();
        timeoutTimer.start();

        pulseReset();
      }
    }
    else {
      Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
    }
    Global.logger.saveLog();
  }

/**
 * Initiate a Get-ID
 */
  public final void startGetId() {
    if(port.isConnected()) {
        for(Iterator it = listeners.iterator();it.hasNext();) {
          HexLoaderPanel lis = (HexLoaderPanel)it.next();
          lis.setStatus("Connecting...");
        }
        continueAnyway = false;

        bufIndex = 0;
        rxBuffer = new char[16];
        byteIndex = 0;
        idBuffer = new char[8];
        verifyBuffer = new char[8];

        port.onByte(Global.baudLow);
        Global.logger.showMessage("Try to get ID...", Color.yellow);

        erasing = false;
        active = true;
        // Info mode ends the session after the ID and battery steps. Unlike an upload start, the
        // global timer is not started.
        infoMode = true;
        port.removeListener(this);
        port.addListener(this);
        this.state = 0;

        timeoutTimer.start();

        pulseReset();
    }
    else {
        Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
    }
    Global.logger.saveLog();
  }

/**
 * Switch LEDs on /off.
 * Available on RP6RobotBase Boards
 */
  public final void setLedsEnabled(boolean enabled) {
    if(port.isConnected()) {
        continueAnyway = false;

        for(Iterator it = listeners.iterator();it.hasNext();) {
          HexLoaderPanel lis = (HexLoaderPanel)it.next();
          lis.setStatus("Enable/Disable LEDs...");
        }

        bufIndex = 0;
        rxBuffer = new char[16];
        byteIndex = 0;
        idBuffer = new char[8];
        verifyBuffer = new char[8];

        port.onByte(Global.baudLow);

        if(enabled)
          Global.logger.showMessage("Enabling LEDs / LCD during boot on RP6RobotBase / RP6Control", Color.yellow);
        else
          Global.logger.showMessage("Disabling LEDs / LCD during boot on RP6RobotBase / RP6Control", Color.yellow);

        erasing = false;
        active = true;
        // Read by the info-mode follow-up after the ID: 2 sends the switch-on byte and 1 the
        // switch-off byte.
        ledMode = enabled?2:1;
        infoMode = true;
        port.removeListener(this);
        port.addListener(this);
        this.state = 0;

        timeoutTimer.start();

        pulseReset();
    }
    else {
        Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 7);
    }
    Global.logger.saveLog();
  }

  /**
   * Returns to idle with state 0 and active, erasing, infoMode and ledMode cleared, so later
   * bytes are ignored until the next start.
   */
  final void abortBoot() {
    continueAnyway = false;
    Global.stopTimer();
    active = false;
    if(timeoutTimer.isRunning())timeoutTimer.stop();
    Global.fileView.setActive(false);
    erasing = false;
    infoMode = false;
    ledMode = 0;
    this.state = 0;

    Global.logger.saveLog();
  }

  private void finishUpload() {
      // The checksum is padded to four hex digits, so 0x3A shows as "003A".
      String crcString = Integer.toHexString(image.checksum).toUpperCase();
      while(crcString.length()<4) {
        crcString = '0' + crcString;
      }

      for(Iterator it = listeners.iterator();it.hasNext();) {
        HexLoaderPanel lis = (HexLoaderPanel)it.next();
        lis.setStatus("Task completed successfully!\nSize: " + image.endAddress
                                                    + " bytes, CRC16: 0x" + crcString
                                                    + "\nFile: " + image.file.getName() + "\nTime: " + Global.elapsedTime + "ms");
        // Autostart happens only for panels with uploadPending and only when
        // Global.allowSoftwareStart is set. After a 550 ms pause, the reset box is unticked and
        // port.onStateChanged(false) is called if the serial port is open.
        if(lis.uploadPending) {
          if(Global.allowSoftwareStart) {
            try{
              Thread.sleep(550);
            }catch(InterruptedException e){}
    
            if(Global.serialPort.isOpen()) {
              lis.holdInResetBox.setSelected(false);
              Global.serialPort.onStateChanged(false);
              lis.startPending = true;
            }
            // Waits while startPending stays true, at most eleven sleeps of 100 ms, then sends the
            // start line regardless.
            int count=0;
            try{
              while(lis.startPending){
                Thread.sleep(100);
                if(++count>10)
                  break;
              }
            } catch (Exception e) {e.printStackTrace();}
            Global.logger.logPlain("Autostart after upload...");

            Global.serialPort.onLine("s"); // App start!
            Global.serialPort.open();
          }
          // Cleared whether or not the autostart ran.
          lis.uploadPending = false;
        }
      }

      Global.stopTimer(); // Be sure that the timer has been stopped correctly!
      if(timeoutTimer.isRunning())timeoutTimer.stop();

      Global.logger.showMessage("Task completed successfully! Time needed: " + Global.elapsedTime + "ms", Color.green);
      // abortBoot clears active, the mode flags and state, so later chars are ignored.
      abortBoot();
  }

  /**
   * A page frame is 0xAA, the size byte, address low and high, 256 data bytes, CRC low and high,
   * then 0xAA. Nothing but the leading 0xAA is written when the iterator is already empty.
   */
  private void sendPage() {
    int bcount = 0;
    char crc = 0;
    boolean finish = false;

    port.writeByte((char)0xAA);
    // The CRC starts from 0xFFFF and covers the leading 0xAA, the header and the data, but not the
    // CRC bytes or the closing 0xAA.
    crc = crc16Update((char)0xFFFF, (char)0xAA);

    if (segmentIterator.hasNext()) {

      Map.Entry entry = (Map.Entry) segmentIterator.next();
      pageKey = entry.getKey();
      // finish means that the entry held in entry is the last one and still has to be written.
      finish = !segmentIterator.hasNext(); // the page may start with the last entry

      int addrLow;
      int addrHigh;
      int ps = 0;

        // Only 16 address bits are sent; address 0x1234 goes out as 0x34, then 0x12.
        addrLow = ((address) & 0xFF);
        addrHigh = ((address >>  8) & 0xFF);

        port.writeByte((char)pageSize);
      port.writeByte((char)addrLow);
      port.writeByte((char)addrHigh);

        crc = crc16Update(crc, (char)pageSize);
        crc = crc16Update(crc, (char)addrLow);
        crc = crc16Update(crc, (char)addrHigh);

        // Values go out in key order and the gaps between keys are not filled. With two entries A
        // and B left, the loop writes A, advances to B and sets finish, writes B, clears finish,
        // then pads the remaining 254 bytes with 0xFF. On a full page, the 256th value is written
        // without advancing, so the next page starts at the following entry.
        while(bcount<256) {
          if(!segmentIterator.hasNext() && !finish) {
            crc = crc16Update(crc, (char)0xFF);
            port.writeByte((char)0xFF);
            bcount++;
          }
          else {
            crc = crc16Update(crc, (char)((Integer)entry.getValue()).intValue());
            port.writeByte((char)((Integer)entry.getValue()).intValue());

            // The single & evaluates both sides, so bcount is incremented on every write even when
            // finish is true.
            if(((bcount++ < 255) & !finish)) { //< 256
              entry = (Map.Entry) segmentIterator.next();

               if(!segmentIterator.hasNext()) {
                  finish = true;
                }
               else finish = false;
            }
            else {
              finish=false;
            }
          }
        }

      Global.logger.logPlain("Write 256b @" + address + " ; CRC16: 0x" + Integer.toHexString(crc).toUpperCase());

      // bcount always ends at 256, so each page advances address by 256. That is the amount state
      // 5 takes back for a retry.
      address += bcount;
      port.writeByte((char)(crc & 0xFF));
      port.writeByte((char)((crc >> 8) & 0xFF));
      port.writeByte((char)0xAA);

      port.open();

    }

  }

  /**
   * Byte-wise update of the reflected CRC-16-CCITT (polynomial 0x8408). Example: crc 0xFFFF and
   * byte 0xAA give uint8 0x55 and temp 0x05. Then (0x05 << 8 | 0xFF) ^ 0 ^ 0x28 returns 0x05D7.
   */
  public static char crc16Update(char crc, char a) {
    char uint8;
    char temp;

    // Only the low byte of a counts. char is unsigned, so the right shifts below bring in no sign
    // bits.
    a = (char)(a & 0x00FF);
    uint8 = (char)((crc & 0x00FF) ^ a);

    uint8 = (char)(uint8 & 0x00FF);
    temp = (char)(uint8 ^ (uint8 << 4));

    temp = (char)(temp & 0x00FF);

    char t1,t2,t3;
    t1 = (char)((temp & 0x00FF) << 8);
    t2 = (char)((crc >> 8) & 0x00FF);
    t1 = (char)(t1 | t2);

    t2 = (char)(((temp) & 0x00FF) >> 4);
    t3 = (char)((temp & 0x00FF) << 3);

    t1 = (char)(t1 ^ t2);
    t2 = (char)(t1 ^ t3);

    return t2;

  }

/**
 * Pulse RST
 */
  private void pulseReset() {
    // port.onStateChanged is set true for 100 ms and then false. An interrupted sleep is printed,
    // and the false call still runs.
    port.onStateChanged(true);
    try{
      Thread.sleep(100);
    }catch(Exception e){e.printStackTrace();}
    port.onStateChanged(false);
  }

//CharSink Implementation

/**
 * Dummy
 */
  @Override
  public final void flush() {}

/**
 * Dummy
 */
  @Override
  public final void clear() {}

/**
 * Connect to com port
 * @param port
 */
  public final void attachPort(SerialConnection port) {
    // Registers this object to receive the port's chars through writeChar.
    this.port = port;
    this.port.addListener(this);
  }

  public final void addListener(HexLoaderPanel hl) {
    // Null panels and panels already in the list are ignored, so each panel gets every status
    // message once.
    if(hl!=null && !listeners.contains(hl))
      listeners.add(hl);
  }
}
