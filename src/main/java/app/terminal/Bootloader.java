/*
 * Drives a serial bootloader session with a target board as a state machine fed one received
 * character at a time. A start method (upload, erase, connect, LED setting, a WIFI or
 * boot-settings mode) sets mode flags, registers this object with the SerialPort, starts a Swing
 * Timer and pulses reset. After that every character enters receiveChar, which checks the target's
 * header and board ID, may read a battery voltage and may raise the baud rate. For uploads it
 * sends the data in 256-byte CRC16-protected pages and resends a page after a CRC failure.
 * Separately, waitForResponse and getResponse let background WIFI tasks block until receiveChar
 * has collected an expected reply, and stopBoot ends any session.
 */
package app.terminal;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Timer;

public final class Bootloader implements SerialListener {
	
	private SerialPort port;
	/**
	 * Current step of the receiveChar state machine. Start methods set 0 and stopBoot sets 16,
	 * where every character is ignored; 22 follows only the WIFI header.
	 */
	private int state = 0;
	private FlashImage range;
	/**
	 * Image contents for the current upload or erase, taken from range.data. writePage casts each
	 * value to int, so values must be Integer, and the TreeMap hands them out in ascending key
	 * order.
	 */
	private TreeMap data;
	/**
	 * Shared cursor over data: writePage advances it, state 3 checks it for remaining entries, and
	 * state 5 rebuilds it from pageKey to resend a page.
	 */
	private Iterator dataIterator;
	private Object pageKey; // key of the first entry of the page written last
	/**
	 * Address of the next page. writePage adds 256 after each page and state 5 subtracts 256
	 * before a resend, so it keeps the alignment of the start address.
	 */
	private int address = 0;
	/**
	 * Resends of the current page; cleared when the target accepts a page with 'B' and when
	 * App.maxRetries is exceeded.
	 */
	private int retryCount = 0;
	/**
	 * While this or detecting is true, receiveChar runs the state machine; the configure methods
	 * leave it false and rely on detecting alone.
	 */
	public boolean active = false;
	/**
	 * Makes state 11 replace range with a FlashImage spanning startAddress..endAddress before any
	 * page is sent.
	 */
	private boolean erasing = false;
	/**
	 * Each of these mode flags is set by one start method and acted on at the end of ID handling
	 * in state 7; stopBoot, called right after, clears them all.
	 */
	private boolean configuring = false;
	private boolean resettingWifi = false;
	private boolean passthroughMode = false;
	private boolean resetWifiPassthrough = false;
	private boolean wifi9600Mode = false;
	private boolean wifiInfoMode = false;
	private boolean bootSettingsMode = false;
	/**
	 * Sent right after the opening 0xAA of each page and included in its CRC; every start method
	 * that sets it uses 128.
	 */
	private int blockSize = 128;
	/**
	 * Marks a session that only identifies the target, plus any link or WIFI commands, and stops
	 * after ID and voltage handling without uploading; it also stops the progress counter updates.
	 */
	boolean detecting = false;
	/**
	 * Bounds of the identified board, copied from its BoardInfo in state 7; endAddress caps
	 * range.end in state 11 and is the counter value shown when an erase finishes.
	 */
	private int startAddress = 0;
	private int endAddress = 0x7780;
	/**
	 * Position counter shared by the ID reads in states 7 and 10 and the voltage read in state 15;
	 * those states increment it after each character.
	 */
	private int index = 0;
	/**
	 * Nine ID characters: 0-3 are printed as text, 4 is the board ID looked up in App.boards, 5
	 * and 6 the firmware version, 7 the board revision. idBufferCheck holds the copy read again at
	 * the new baud rate.
	 */
	private char idBuffer[] = new char[9];
	private char idBufferCheck[] = new char[9];
	private int headerPos = 0;
	/**
	 * Holds the header read in state 0; only positions 0-10 are filled.
	 */
	private char headerBuffer[] = new char[16];
	/**
	 * The two battery bytes of state 15, low byte first.
	 */
	private char voltageBuffer[];
	/**
	 * BoardInfo of the identified board. writePage uses its end to choose 24-bit addressing, and
	 * state 15 uses its boardId, name, batteryLimit and highSpeed.
	 */
	private BoardInfo boardType;
	/**
	 * BootListener objects that get link messages, loader events and upload completion;
	 * addListener keeps out null and duplicates.
	 */
	Vector listeners = new Vector();
	/**
	 * True only after the user chose to go on despite a low battery. The next ID pass then skips
	 * the voltage read, and that pass clears it again.
	 */
	private boolean continueAnyway = false;
	/**
	 * At 0 the wrong-ID dialog is shown in states 0 and 7; any other value suppresses it there,
	 * while state 10 shows it regardless.
	 */
	public int dialogMode = 0;
	
	/**
	 * receiveChar restarts this timer on each character while a session runs, so it fires only
	 * after App.timerDelay of silence.
	 */
	Timer timer = new Timer(App.timerDelay, new BootTimeoutListener(this));
	
	/**
	 * Filled by receiveChar whenever waitState > 0, independently of active and state, so tasks
	 * can wait for replies after stopBoot.
	 */
	private StringBuffer responseBuffer = new StringBuffer();
	/**
	 * 0 for none; setLeds sets 2 for enable and 1 for disable, and states 7 and 15 send one of two
	 * command bytes accordingly.
	 */
	private int linkMode = 0;
	/**
	 * List given to configureWifiList. State 7 moves it to configList for WifiConfigRunner; null
	 * selects the default WifiSetupTask.
	 */
	private Vector pendingConfig = null;
	
	/**
	 * Wait bookkeeping. expectedResponse is the text to find (null waits only for expectedLength
	 * characters) and is replaced by the whole buffer once satisfied; waitState > 0 means a wait
	 * is open; waitCounter counts 50 ms polls.
	 */
	private String expectedResponse = "";
	private int waitCounter = 0;
	private int waitState = 0;
	private int expectedLength = 0;
	private int responseRetries = 0;
	
	public String filePath;
	public String fileName;
	public String fileType;
	Vector configList;
	
	/**
	 * Replaced by configureWifi and configureWifiPassthroughOnly before their setup starts.
	 */
	String wifiName = App.defaultWifiName;
    
    @Override
    public final void receiveChar(char c) {
    	try {
    		// Reply collection runs before and apart from the state machine, so a wait by another
    		// thread completes even when no session is active.
    		if(waitState > 0) {
    			responseBuffer.append(c);
    			// With no text to find, the wait completes once expectedLength characters are
    			// buffered; getResponse(null, 5) completes on the fifth character.
    			if(expectedResponse == null) {
    				if(responseBuffer.length() >= expectedLength) {
    					App.log.info("Response was:" + responseBuffer);
    					expectedResponse = responseBuffer.toString();
    					waitState = 0;
    				}
    			} else {
    				// The buffer must be longer than the text before it is searched, and the part
    				// from the match on must exceed expectedLength. For waitForResponse("OK") that
    				// length is -1, so "OK" alone is not enough but "OK\r" completes;
    				// getResponse("OK", 3) needs four characters from the O on.
    				if(responseBuffer.length() > expectedResponse.length()) {
    					int index = responseBuffer.indexOf(expectedResponse);
    					if(index >= 0) {
    						if(responseBuffer.substring(index).length() > expectedLength) {
    							App.log.info("Got expected Response:" + responseBuffer);
    							expectedResponse = responseBuffer.toString();
    							waitState = 0;
    						}
    					}
    				}
    			}
    		}
    		if(active || detecting) {
    	    	timer.restart();
        		// Shows the bytes sent so far as address minus startAddress.
        		if(!detecting)
        			App.counter.setCount(address - startAddress);
		    	switch (state) {
			    	case 0: // Write BOOTLOADER ID string to byte buffer
				       	// headerPos 0 starts a fresh buffer, so a header read after a new reset
				       	// pulse never mixes with an earlier one.
				       	if(headerPos==0) {
				    		headerBuffer = new char[16];
				    	}
				    	headerBuffer[headerPos] = c;
				    	// On the eleventh character (headerPos 10) characters 1 to 10 are compared
				    	// with the two accepted IDs; the first received character is not part of
				    	// the comparison.
				    	if(headerPos > 9) {
				    		headerPos = 0;
				    		index = 0;
				    		StringBuffer hb = new StringBuffer();
				            hb.append(headerBuffer, 1, 10);
				            App.log.info("Bootloader active \"" + hb.toString() + "\"");
				            // The first ID includes its line end, so the board ID can be requested
				            // at once. The WIFI ID is ten characters without it, so state 22 first
				            // waits for the line end.
				            if(hb.toString().equals("[RP6BOOT]\n")) {
								App.log.append("Connected to target!", Color.green);
					    		port.writeByte((char)72);
					    		port.flush();
						    	state = 7;
				            } else if(hb.toString().equals("[WIFIBOOT]")) {
								App.log.append("Connected to [WIFI] target!", Color.green);
					    		state = 22;
				            } else {
				            	App.log.append("Connection error, wrong ID received!", Color.magenta);
				    			// Listeners get the link message before stopBoot and the loader
				    			// event after it.
				    			Iterator i = listeners.iterator();
				    			while (i.hasNext()) {
				    				BootListener bL = (BootListener) i.next();
				    				bL.onLinkMessage("Communication Error!");
				    			}
				            	stopBoot();
				    			i = listeners.iterator();
				    			while (i.hasNext()) {
				    				BootListener bL = (BootListener) i.next();
				    				bL.onLoaderEvent("BOOTLOAD ERROR, WRONG ID!");
				    			}
				    	     	if(dialogMode == 0) {
					    			App.showDialog(App.messages.getString("boot.error.wrongId"), App.messages.getString("error.msgTitle"), 2);
				    			}
				            }
				    	} else {
				    		headerPos++;
				    	}
			    	break;
			    	case 1: // SYNC (after receiving a block)
						// Each page goes out only after the target sends '['; state 2 then waits
						// for its verdict on that page.
						if(c == '[') {			// SYNCHRONIZE
							writePage();		// WRITE NEXT 256 BYTES
							state = 2;
						}
			    	break;
			    	case 2: // WAIT FOR INPUT
			    		// 'B' accepts the page and 'M' reports a CRC mismatch; any other character
			    		// is ignored.
			    		if(c == 'B') {
							state = 3;		// BLOCK OK
							if(retryCount > 0) {
								App.log.append("Retry OK!", Color.GREEN);
								retryCount = 0;
							}

						} else if( c == 'M') {	// ERROR: CRC16
							App.log.append("Error 2: CRC16 check failure!", Color.RED);
							state = 5;
						}
					break;
			    	case 3: // AFTER SENDING A BLOCK
			    		if(c == ']') {			// SYNCHRONIZE
			    			// ']' closes a page exchange. With entries left, state 1 sends the
			    			// next page on the following '['; otherwise state 4 waits for the
			    			// final '['.
			    			if(!dataIterator.hasNext())
			    				state = 4;
			    			else
			    				state = 1;
							break;
			    		} else if(c == (char)216) {	// ERROR: $D8
							port.writeByte((char)0);
			        		port.flush();
			    			App.counter.setCount(range.end - range.start);
					    	stopBoot();
			    	     	App.showDialog(App.messages.getString("boot.error.flashMem"), App.messages.getString("error.msgTitle"), 3);
					    	break;
			    		} else if(c == 'c') { 	// ERROR: $63
			    			App.counter.setCount(range.end - range.start);
					    	stopBoot();
			    	     	App.showDialog(App.messages.getString("boot.error.adrOutOfRange"), App.messages.getString("error.msgTitle"), 4);
					    	break;
			    		}
			    	break;
			    	case 4: // AFTER SENDING EOT
						if(c == '[') { // synchronize
					    	// Byte 0 is written once at the current rate and once more after the
					    	// port returns to App.baudRate; success is then reported and the
					    	// session stopped.
					    	App.releaseBusy();
			    			App.counter.setCount(range.end - range.start);
							port.writeByte((char)0); // EXIT BOOTLOADER $00
							port.flush();
							port.setBaudRate(App.baudRate);
							port.writeByte((char)0);
							port.flush();
							reportSuccess();
						}
			    	break;
			    	case 5: // IF BLOCK HAS BEEN SENT INCORRECTLY
			    		if(c == '[') {				// SYNCHRONIZE
			    			// A resend waits for the target's '['. Above App.maxRetries the upload
			    			// stops with a flash-memory error and listeners get a loader event.
			    			retryCount++;
			    			if(retryCount > App.maxRetries) {
			    				App.log.append("--> To many times... #" + retryCount, Color.RED);
			    				retryCount = 0;
			    				App.showDialog(App.messages.getString("boot.error.flashMem"), App.messages.getString("error.msgTitle"), 22);
			    				stopBoot();
				    			Iterator i = listeners.iterator();
				    			while (i.hasNext()) {
				    				BootListener bL = (BootListener) i.next();
				    				bL.onLoaderEvent("BOOTLOAD ERROR, FLASH MEM!");
				    			}
				    			break;
			    			}
			    			App.log.append("--> Retry write: Try #" + retryCount, Color.YELLOW);
			    			// The same page again: back to its address and its first entry.
			    			address -= 256;
			    			// tailMap includes pageKey itself, so the rebuilt iterator starts at
			    			// the page's first entry and continues over all later ones.
			    			dataIterator = data.tailMap(pageKey).entrySet().iterator();
			    			writePage();			// WRITE THE SAME 256 BYTES AGAIN
			    			state = 2;
			    		}
			    	break;
			    	case 6: // IF ERASING FLASH
			    		// 'x' only logs progress; 'd' sets the counter to endAddress and reports
			    		// success.
			    		if(c == 'x') {
			    			App.log.append("ERASE IN PROGRESS... ", Color.yellow);
			    		}
			    		if(c == 'd') {
	    					App.counter.setCount(endAddress);
			    			reportSuccess();
			    		}
			    	break;
			    	case 7: // STORE BOARD ID INFORMATION
				    	if(index == 0) {
				    		idBuffer = new char[9];
				    	}
				    	idBuffer[index] = c;
				    	// The ninth character (index 8) completes the ID.
				    	if(index > (9 - 2)) {
				    		App.log.append("Target ID received:", Color.blue);
				    		StringBuffer idMsg = new StringBuffer();
				    		idMsg.append(idBuffer, 0, 4);
				    		idMsg.append(" Board ID " + Integer.toString(idBuffer[4]) + ", Firmware Version ");
				    		idMsg.append(Integer.toString(idBuffer[5]) + ".");
				    		idMsg.append(Integer.toString(idBuffer[6]));
				    		idMsg.append(", Board Rev.: " + Integer.toString(idBuffer[7]));
				    		App.log.append(idMsg.toString(), Color.blue);
				    		// get board info:
				    		idMsg = new StringBuffer();
				    		App.batterySensor.setEnabled(false);
				    		// The board ID byte selects the BoardInfo. An unknown ID takes the
				    		// wrong-ID branch below, which returns before index is advanced.
				    		BoardInfo bi = (BoardInfo)App.boards.get((int)(idBuffer[4]));
				    		if(bi != null) {
				    			boardType = bi;
				    			idMsg.append(bi.toString());
				    			App.log.append(idMsg.toString(), Color.cyan);
				    			App.log.info("Board Memory: " + bi.start + " to " + bi.end + " ");
				    			startAddress = bi.start;
				    			endAddress = bi.end;
				    	    	if(detecting) {
					    			Iterator i = listeners.iterator();
					    			while (i.hasNext()) {
					    				((BootListener) i.next()).onLinkMessage("Connected to:\n\"" + bi.name + "\"\nFW Version: " + Integer.toString(idBuffer[5]) + "." + Integer.toString(idBuffer[6]));
					    			}
				    	    	}
				    			// Four board names route to state 15 for a battery reading. The
				    			// battery sensor is enabled for two names and disabled otherwise.
				    			// Boards matched by none of the four keep state 7 and go straight
				    			// to the link or upload step.
				    			if(bi.name.equals("RP6 Robot Base")) {
				    				App.batterySensor.setEnabled(true);
				    				state = 15;
				    			} else if(bi.name.equals("Caterpillar Robot")) {
				    				App.batterySensor.setEnabled(false);
				    				state = 15;
				    			} else if(bi.name.equals("Robot Arm")) {
				    				App.batterySensor.setEnabled(false);
				    				state = 15;
				    			} else if(bi.name.equals("Wild Thumper MAIN")) {
				    				App.batterySensor.setEnabled(false);
				    				state = 15;
				    			} else if(bi.name.equals("RP6 Control")) {
				    				App.batterySensor.setEnabled(true);
				    			} else {
				    				App.batterySensor.setEnabled(false);
				    			}
				    			// index -1 becomes 0 through the increment at the end of this
				    			// state, so state 15 fills voltageBuffer from position 0.
				    			if(state == 15 && !continueAnyway) {
					    			App.log.append("Board with Battery Sensor --> Reading Battery voltage...", Color.cyan);
					    			index = -1;
						    		port.writeByte(149);
				    			} else {
				    				if(detecting) {
						    			// After the command byte chosen by linkMode, a 450 ms
						    			// pause and a 150 ms reset pulse follow.
						    			if(linkMode != 0) {
						    				if(linkMode == 2) {
						    					port.writeByte(147);
						    				} else {
						    					port.writeByte(145);
						    				}
						    				port.flush();
						    				try {Thread.sleep(450);} catch(Exception e){e.printStackTrace();};
						    				port.setReset(true);
										    try {Thread.sleep(150);} catch(Exception e){e.printStackTrace();};
										    port.setReset(false);
						    			}
						    			// The mode commands are checked in this fixed order. Every
						    			// sleep blocks inside receiveChar, so no further character
						    			// is handled by this call meanwhile.
						    			if(passthroughMode) {
						    				App.log.append("Activate WIFI passthrough mode!", Color.yellow);
						    				port.writeByte(18); // Activate WIFI passthrough mode
						    				port.flush();
	        								try {Thread.sleep(100);} catch(Exception e){e.printStackTrace();};
						    			}
						    			if(resettingWifi) {
						    				App.log.append("Reset WIFI!", Color.yellow);
						    				port.writeByte(19); // Reset WIFI
						    				port.flush();
	        								try {Thread.sleep(100);} catch(Exception e){e.printStackTrace();};
						    			}
						    			if(resetWifiPassthrough) {
						    				App.log.append("Reset WIFI and activate passthrough mode!", Color.yellow);
						    				port.writeByte(20); // Reset WIFI + Activate WIFI passthrough mode
						    				port.flush();
	        								try {Thread.sleep(100);} catch(Exception e){e.printStackTrace();};
						    			}
						    			if(wifiInfoMode) {
						    				App.log.append("Reset WIFI, activate passthrough mode and get Infos!", Color.yellow);
						    				port.writeByte(20); // Reset WIFI + Activate WIFI passthrough mode
						    				port.flush();
	        								try {Thread.sleep(200);} catch(Exception e){e.printStackTrace();};
						    				// The info task starts 200 ms after the
						    				// reset-plus-passthrough command and runs on its own
						    				// thread while this session stops below.
						    				Thread t = new Thread(new WifiInfoTask(this));
						    				t.start();
						    			}
						    			if(wifi9600Mode) {
						    				App.log.append("Reset WIFI and activate passthrough mode with 9600 Baud!", Color.yellow);
						    				port.writeByte(21); // Reset WIFI + Activate WIFI 9600Baud passthrough mode
						    				port.flush();
	        								try {Thread.sleep(10);} catch(Exception e){e.printStackTrace();};
						    				port.writeByte(0); // Send dummy byte
						    				port.flush();
						    				port.writeByte('g'); // Send another dummy byte ('g')
						    				port.flush();
	        								try {Thread.sleep(10);} catch(Exception e){e.printStackTrace();};
						    				port.writeByte(18); // Activate WIFI passthrough mode
						    				port.flush();
	        								try {Thread.sleep(200);} catch(Exception e){e.printStackTrace();};
						    				// Start Thread to configure WIFI with default settings...
						    				startDefaultSetupThread();
						    			}
						    			if(configuring) {
						    				App.log.append("Configure WIFI passthrough mode!", Color.yellow);
						    				port.writeByte(18); // Activate WIFI passthrough mode
						    				port.flush();
	        								try {Thread.sleep(100);} catch(Exception e){e.printStackTrace();};
						    				// Start Thread to configure WIFI...
						    				if(pendingConfig != null) {
						    					// configList is assigned before start(), so the
						    					// runner works on this list. Clearing pendingConfig
						    					// makes a later configure use defaults unless a new
						    					// list is given.
						    					Thread t = new Thread(new WifiConfigRunner(this));
						    					configList = pendingConfig;
						    					t.start();
						    					pendingConfig = null;
						    				} else { // Default config 
						    					startDefaultSetupThread();
						    				}
						    			}
						    			if(bootSettingsMode) {
						    				App.log.append("Get current Boot settings!", Color.yellow);
						    				// Fixed sequence: request the current settings, enter
						    				// configuration, send a fixed block opened by '*',
						    				// then store. Each step is followed by a 100 ms pause
						    				// and no reply is checked.
						    				port.writeByte(0x18); // Get current Bootloader Settings
						    				port.flush();
	        								try {Thread.sleep(100);} catch(Exception e){e.printStackTrace();};
						    				// Store Settings:
						    				App.log.append("Configure Boot settings!", Color.yellow);
						    				port.writeByte('_'); // Configure boot settings
						    				port.flush();
	        								try {Thread.sleep(100);} catch(Exception e){e.printStackTrace();};
						    				// Settings block:
						    				port.writeByte('*');
						    				port.writeByte(0x00);
						    				port.writeByte(0x00);
						    				port.writeByte(0x00);
						    				port.writeByte(0xd0);
						    				port.writeByte(0x01);
						    				port.writeByte(0x00);
						    				port.writeByte(0x01);
						    				port.writeByte(0x00);
						    				port.writeByte(0x01);
						    				port.writeByte(0x00);
						    				port.writeByte(0x00);
						    				port.writeByte(0xff);
						    				port.writeByte(0x00);
						    				port.writeByte(0x00);
						    				port.writeByte(0x00);
						    				port.writeByte(0x00);
						    				port.writeByte(0x00);
						    				port.writeByte(0x00);
						    				port.writeByte(0x00);
						    				port.writeByte(0x00);
						    				port.writeByte(0x00);
						    				port.writeByte(0x00);
						    				port.writeByte(0xa0);
						    				port.writeByte(0xbf);
						    				port.writeByte(0xbd);
						    				port.writeByte(0x00);
						    				port.writeByte(0xfa);
						    				port.writeByte(0x2f);
						    				port.writeByte(0xff);
						    				port.flush();
	        								try {Thread.sleep(100);} catch(Exception e){e.printStackTrace();};
						    				App.log.append("Store new settings!", Color.yellow);
						    				port.writeByte(' '); // Store new settings
						    				port.flush();
	        								try {Thread.sleep(100);} catch(Exception e){e.printStackTrace();};
						    			}
						    			// Sessions that only identify the target end here after
						    			// their commands. Started tasks carry on, and their reply
						    			// waits still work because reply collection ignores the
						    			// session state.
						    			stopBoot();
				    				} else {
				    					// Upload path: App.forceLowSpeed and two named boards keep
				    					// the normal rate via 'I' and state 11; all others try
				    					// high speed with '5' and state 9.
				    					if(App.forceLowSpeed) {
				    						App.log.append("Force Low Upload Speed is enabled!", Color.yellow);
				    			    		state = 11;
				    			    		port.writeByte('I');
				    					} else if(bi.name.equals("Wild Thumper MAIN") || bi.name.equals("Wild Thumper MOTOR")) {
							    			App.log.append("Highspeed Upload is disabled for this Board!", Color.yellow);
							    			state = 11;
						    				port.writeByte('I');
				    	    			} else {
				    	    				App.log.append("Setup High Speed...", Color.green);
						    				state = 9;
						    				port.writeByte('5');
				    	    			}
				    				}
					    			
				    			}
				    			continueAnyway = false;
				    		} else {
				    			Iterator i = listeners.iterator();
				    			while (i.hasNext()) {
				    				((BootListener) i.next()).onLinkMessage("Communication Error, wrong ID!");
				    			}
				    			stopBoot();
				    			i = listeners.iterator();
				    			while (i.hasNext()) {
				    				BootListener bL = (BootListener) i.next();
				    				bL.onLoaderEvent("BOOTLOAD ERROR, WRONG ID!");
				    			}
				    			if(dialogMode == 0) {
				    				App.showDialog(App.messages.getString("boot.error.wrongId"), App.messages.getString("error.msgTitle"), 2);
				    			}
				    			return;
				    		}
				    	}
				    	index++;
			     	break;
			    	case 8: // Wait for new Baud Settings ACK
			    		// After the preamble the target confirms with 'V'; a 170 byte before that
			    		// is only logged. On 'V' the ID is requested again and state 10 reads it
			    		// at the new rate.
			    		if(c == 'V') {
				    		App.log.info("Got Speed change OK!");
				    		index = 0;
						    state = 10;
						    port.writeByte('H');
						    index = 0;
			    		} else if(c == 170) {
			    			App.log.info("Got Preamble...");
			    		}
			    	break;
			    	case 9: // Wait for Hi Speed Responce
				    	// On 'F' the port switches to App.highSpeedBaud and sends five 170 bytes
				    	// and one 0x99 with 1 ms pauses. Thread.sleep here can throw, and the
				    	// outer catch logs it.
				    	if(c == 'F'){
				    		App.log.info("Speed ACK!");
					    	port.setReset(false);
				    		port.setBaudRate(App.highSpeedBaud);
				    		port.setReset(false);
					    	Thread.sleep(1);
							port.writeByte(170);
					    	Thread.sleep(1);
							port.writeByte(170);
					    	port.writeByte(170);
							port.writeByte(170);
					    	Thread.sleep(1);
							port.writeByte(170);
							port.writeByte(0x99);
					    	state = 8;
				    	 }
			    	break;
			    	case 10: // Check ID string again to see if selected baudrate is OK...
			    		if(index == 0) {
				    		idBufferCheck = new char[9];
				    	}
				    	idBufferCheck[index] = c;
				    	// All idBuffer.length characters must match the first reading. Any
				    	// difference stops the session with a wrong-ID error, and this dialog
				    	// appears whatever dialogMode is.
				    	if(index >= (9 - 1)) {
				    		App.log.info("Link test - Target ID received again:");
				    		StringBuffer idMsg = new StringBuffer();
				    		idMsg.append(idBufferCheck, 0, 4);
				    		idMsg.append(" Board ID " + Integer.toString(idBufferCheck[4]) + ", Firmware Version ");
				    		idMsg.append(Integer.toString(idBufferCheck[5]) + ".");
				    		idMsg.append(Integer.toString(idBufferCheck[6]));
				    		idMsg.append(", Board Rev.: " + Integer.toString(idBufferCheck[7]));
				    		App.log.info(idMsg.toString());
				    		// Compare IDs:
				    		boolean idsMatch = true;
				    		for(int n=0;n<idBuffer.length;n++) {
				    			if(idBuffer[n] != idBufferCheck[n]) {
				    				idsMatch = false;
				    			}
				    		}
				    		if(idsMatch) {
								App.log.append("Setup OK!", Color.green);
								port.writeByte('I');
								state = 11;
				    		} else {
		    					App.counter.setCount(range.end - range.start);
						    	stopBoot();
				    			Iterator i = listeners.iterator();
				    			while (i.hasNext()) {
				    				BootListener bL = (BootListener) i.next();
				    				bL.onLoaderEvent("BOOTLOAD ERROR, WRONG ID!");
				    			}
				    			App.showDialog(App.messages.getString("boot.error.wrongId"), App.messages.getString("error.msgTitle"), 2);
				    		}
				    	}
			    		index++;
			    	break;
			    	case 11:
			    		// 'g' starts the page transfer: 'K' is sent and state 1 waits for the
			    		// first '['.
			    		if(c == 'g') {
							App.log.append("Upload in progress...", Color.YELLOW);
							port.writeByte('K');
							state = 1;
							if(erasing) {
								FlashImage to = new FlashImage();
								to.setRange(startAddress, endAddress);
								range = to;
			    				App.log.append("Erasing Program memory; Range: " + Integer.toHexString(range.start) + " - " + Integer.toHexString(range.end), Color.yellow);
			    				// The counter total is end minus start plus one, so the whole
			    				// range counts as work.
			    				App.counter.setTotal(1 + (range.end - range.start));
								data = range.data;
								dataIterator = data.entrySet().iterator();
								address = range.start;
							}
							// An image ending past the board's endAddress aborts by clearing
							// active, so receiveChar's state machine ignores further input; state
							// keeps its value.
							if(range.end > endAddress) {
								App.showDialog(App.messages.getString("boot.error.endAdr"), App.messages.getString("error.msgTitle"), 6);
								App.releaseBusy();
								active = false;
								return;
							}
			    		}
			    	break;
			    	case 12: // Erase if baud rate ACK
			    		if(c=='g') {
			        		port.writeByte((char)194);
			        		port.writeByte((char)'S');
				    		state = 6;
			    		}
			    	break;
			    	case 15: // Wait for Battery Voltage
			    		// index is 0 here when entered from state 7 and 1 on the second byte.
			    		if(index <= 0) {
			        		index = 0;
			    			voltageBuffer = new char[10];
			    		}
			    		voltageBuffer[index] = c;
			        	if(index >= (2 - 1)) {
			        		try {
					    		index = 0;
					    		// The two bytes, low first, form one value scaled by vmax/1024.
					    		// For board IDs 4 and 5 a raw 820 gives 5*820/1024 + 0.1 = 4.10 V;
					    		// ID 6 uses 12.56 without the offset, all others 10 plus 0.1.
					    		char batByte = (char)(voltageBuffer[1] << 8);
					    		batByte = (char)(batByte + voltageBuffer[0]);
					    		float vmax = 0;
					    		float voltage = 0;
					    		if(boardType.boardId == 0x05 || boardType.boardId == 0x04) {
					    			vmax = 5;
					    			voltage = vmax * batByte;
					    			voltage = voltage / 1024;
						    		voltage = voltage + 0.1f;
					    		} else if(boardType.boardId == 0x06) { 
					    			vmax = 12.56f;
					    			voltage = vmax * batByte;
					    			voltage = voltage / 1024;
					    		} else {
					    			vmax = 10;
					    			voltage = vmax * batByte;
					    			voltage = voltage / 1024;
						    		voltage = voltage + 0.1f;
					    		}
					    		// Get board info:
			    	    		if(boardType != null) {
			    	    			String vstr = Float.toString(voltage);
			    	    			// Keeps four characters: 4.1039 prints as 4.10 and 12.345 as
			    	    			// 12.3.
			    	    			if(vstr.length() > 4)
			    	    				vstr = vstr.substring(0, 4);
					    			Iterator i = listeners.iterator();
					    			while (i.hasNext()) {
					    				((BootListener) i.next()).onLinkMessage("Connected to:\n\"" + boardType.name + "\"\nFW Version: " + Integer.toString(idBuffer[5]) + "." + Integer.toString(idBuffer[6]) + "\n" + "Battery Voltage: " + vstr + "V");
					    			}
					    			App.log.append("Voltage read: " + vstr + "V", Color.blue);
					    			// Battery Voltage check now:
					    			if(boardType.batteryLimit > 0) {
					    				if(voltage <= boardType.batteryLimit) {
					    					String warningStr = Float.toString(voltage);
					    					if(warningStr.length() > 4)
					    						warningStr = warningStr.substring(0, 4);
					    					if(detecting) {
				    			    			stopBoot();
				    			    	     	App.showMessage(App.messages.getString("boot.error.batLow1") + warningStr + App.messages.getString("boot.error.batLow2") + boardType.batteryLimit + App.messages.getString("boot.error.batLow3"), App.messages.getString("warning.msgTitle"));
				    			    	     	break;
					    					} else {
					    						port.setReset(true);
					    						App.releaseBusy();
					    						state = 16;
					    	    				if(timer.isRunning())
					    		    				timer.stop();
					    	    				continueAnyway = App.confirm(App.messages.getString("boot.error.batLow1") + warningStr + App.messages.getString("boot.error.batLow2") + boardType.batteryLimit + App.messages.getString("boot.error.batLow3") + App.messages.getString("boot.error.batLow4"), App.messages.getString("warning.msgTitle"));
						    					App.log.append("Battery Voltage is low!", Color.yellow);
					    	    				// Going on restarts from state 0 with a new reset
					    	    				// pulse, and continueAnyway makes state 7 skip the
					    	    				// voltage read next time. These breaks leave the
					    	    				// switch, so the link and upload steps below are
					    	    				// skipped.
					    	    				if(continueAnyway) {
					    	    					App.log.append("Continue anyway... ", Color.red);
						    						App.markBusy();
											    	timer.start();
											    	state = 0;
												    headerPos = 0;
												    pulseReset();
												    break;
					    	    				} else {
					    	    					App.log.append("Aborted!", Color.red);
							    					stopBoot();
							    					port.setReset(false);
						    	    				break;
					    	    				}
					    					}
					    				} else {
						    				App.log.append("Battery Voltage is in acceptable range.", Color.green);
					    				}
					    			}
				    			}
			        		} catch(Exception ex) {
			        			// A failed reading is only logged; the link or upload step below
			        			// still runs.
			        			App.log.error(ex, "There was an error reading the Battery Voltage!");
			        		}
		    				// In this path only linkMode is acted on before the session stops.
		    				if(detecting) {
				    			if(linkMode != 0) {
				    				if(linkMode == 2) {
				    					port.writeByte(147);
				    				} else {
				    					port.writeByte(145);
				    				}
				    				port.flush();
				    				try {Thread.sleep(450);} catch(Exception e){e.printStackTrace();};
						    		port.setReset(true);
								    try {Thread.sleep(150);} catch(Exception e){e.printStackTrace();};
								    port.setReset(false);
				    			}
		    					stopBoot();
		    				} else {
				    			// Here the speed choice follows BoardInfo.highSpeed, whereas the
				    			// state 7 path decides by board name.
				    			if(App.forceLowSpeed) {
				    				App.log.append("Force Low Upload Speed is enabled!", Color.yellow);
				    	    		state = 11;
				    	    		port.writeByte('I');
				    			} else if(boardType.highSpeed) {
					    			App.log.append("Setup High Speed...", Color.green);
			        				state = 9;
			        				port.writeByte('5');
			        			} else {
					    			App.log.append("Highspeed Upload is disabled for this Board!", Color.yellow);
					    			state = 11;
				    				port.writeByte('I');
			        			}
		    				}
			        	}
			        	index++;
			     	break;
			    	case 16: // User aborted mission / wait for reset
			    		// Do nothing...
			     	break;
			    	case 22: // Wait for [WIFIBOOT] (rest of string)...
		    			// Discards the rest of the WIFI header; the line end triggers the same ID
		    			// request as the first header.
		    			if(c=='\n') {
		    				App.log.append("Connected to target!", Color.green);
		    	    		port.writeByte((char)72);
		    	    		port.flush();
		    		    	state = 7;
		    			}
		    			break;
		    		default:
			    		break;
		    	}
    		}
    		// Flushing after every character sends any byte written in the states above at once.
    		port.flush();
		} catch (Exception ex) {
			// Any exception is logged and ends handling of this character; state keeps whatever
			// value it had reached.
			App.log.error(ex, "Unknown Bootloader Error!");
		}
    }
    
    
    
    public final void eraseFlash() {
    	// The erase image is built in state 11 from the board's bounds, so only flags and the baud
    	// rate are set here. The reset pulse comes last, after the listener is registered and the
    	// timer started, so the first header character finds state 0. App.log.clear() runs whether
    	// or not the port is open.
    	if(port.isOpen()) {
			Iterator i = listeners.iterator();
			while (i.hasNext()) {
				((BootListener) i.next()).onLinkMessage("Erasing Flash...");
			}
	    	App.log.append("Erasing Flash...", Color.YELLOW);
	    	this.blockSize = 128;
	    	port.setBaudRate(App.baudRate);
	    	continueAnyway = false;
	    	active = true;
	    	port.addListener(this);
	     	port.attach(this);
	    	erasing = true;
	    	state = 0;
	     	App.markBusy();
			timer.start();
			pulseReset();
    	} else {
    		App.showDialog(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
    	}
    	App.log.clear();
    }
    
    
    
    public final void uploadProgram(FlashImage flashImage) {
    	// A null image starts nothing. Iterator and start address are set before the reset pulse
    	// so writePage can run as soon as the target asks; a range of 0 to 0x1FFF gives a counter
    	// total of 8192.
    	if(port.isOpen()) {
        	if(flashImage != null) {
		    	continueAnyway = false;
				Iterator i = listeners.iterator();
				while (i.hasNext()) {
					((BootListener) i.next()).onLinkMessage("Upload in progress...");
				}
		    	blockSize = 128;
		    	port.setBaudRate(App.baudRate);
			    
			    App.log.append("Uploading new program to target device; Range: " + Integer.toHexString(flashImage.start) + " - " + Integer.toHexString(flashImage.end), Color.yellow);
			    erasing = false;
		    	active = true;
			    range = flashImage;
			    
			    App.counter.setTotal(1 + (range.end - range.start));
			    
			    port.addListener(this);
			 	port.attach(this);
			 	
			    data = flashImage.data;
		    	dataIterator = data.entrySet().iterator();
		    	address = flashImage.start;
		    		    	
		    	state = 0;
		     	App.markBusy();
				timer.start();
				pulseReset();
        	}
    	} else {
    		App.showDialog(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
    	}
    	App.log.clear();
    }
    
    
    
    public final void connect() {
    	// Identification only: detecting makes the session stop after ID and voltage handling.
    	// Header and ID buffers are reset so no characters from an earlier session remain, and
    	// busy is not marked.
    	if(port.isOpen()) {
			Iterator i = listeners.iterator();
			while (i.hasNext()) {
				((BootListener) i.next()).onLinkMessage("Connecting...");
			}
	    	continueAnyway = false;
		    headerPos = 0;
	    	headerBuffer = new char[16];
	    	index = 0;
	    	idBuffer = new char[9];
	    	idBufferCheck = new char[9];
	    	port.setBaudRate(App.baudRate);
	    	App.log.append("Try to get ID...", Color.yellow);
	    	erasing = false;
	    	active = true;
	    	detecting = true;
		    
		    port.addListener(this);
		 	port.attach(this);
		 			    	
	    	state = 0;
			timer.start();
			pulseReset();
    	} else {
    		App.showDialog(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
    	}
    	App.log.clear();
    }

    
    
    public final void setLeds(boolean enable) {
    	// Runs like connect, but linkMode makes state 7 or 15 send one of two command bytes and
    	// pulse reset before stopping; true selects mode 2, false mode 1.
    	if(port.isOpen()) {
	    	continueAnyway = false;
			Iterator i = listeners.iterator();
			while (i.hasNext()) {
				((BootListener) i.next()).onLinkMessage("Enable/Disable LEDs...");
			}
		    headerPos = 0;
	    	headerBuffer = new char[16];
	    	index = 0;
	    	idBuffer = new char[9];
	    	idBufferCheck = new char[9];
	    	port.setBaudRate(App.baudRate);
	    	if(enable)
	    		App.log.append("Enabling LEDs / LCD during boot on RP6RobotBase / RP6Control", Color.yellow);
	    	else
	    		App.log.append("Disabling LEDs / LCD during boot on RP6RobotBase / RP6Control", Color.yellow);
	    	erasing = false;
	    	active = true;
	    	if(enable) {
	    		linkMode = 2;
	    	} else {
	    		linkMode = 1;
	    	}
	    	detecting = true;
		    
		    port.addListener(this);
		 	port.attach(this);
		 			    	
	    	state = 0;
			timer.start();
			pulseReset();
    	} else {
    		App.showDialog(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
    	}
    	App.log.clear();
    }
   
    
    
    /**
     * Ends any session; with state 16, further input is ignored. Mode flags and linkMode are
     * cleared, so a later session sends none of their commands; the baud rate is left as it is.
     */
    final void stopBoot() {
		continueAnyway = false;
		configuring = resettingWifi = passthroughMode = resetWifiPassthrough = false;
		wifi9600Mode = wifiInfoMode = bootSettingsMode = false;
		linkMode = 0;
    	// Called even for sessions that never marked busy, such as connect.
    	App.releaseBusy();
    	active = false;
		if(timer.isRunning())
			timer.stop();
    	App.counter.setActive(false);
    	erasing = false;
    	detecting = false;
    	state = 16;
    	App.log.clear();
    }
	
	
    
	// Meldet einen erfolgreichen Abschluss von Flash-Aktionen:	
	private void reportSuccess() {
		// Report success:
		String crcStr = Integer.toHexString(range.crc).toUpperCase();
		// Pads the CRC to four hex digits: 0x3A7 becomes 03A7. The size shown is range.end; each
		// listener gets the message and then onUploadComplete.
		while(crcStr.length() < 4) {
			crcStr = "0" + crcStr;
		}
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			BootListener bL = (BootListener) i.next();
			bL.onLinkMessage("Task completed successfully!\nSize: " + range.end + " bytes, CRC16: 0x" + crcStr + "\nFile: " + range.file.getName() + "\nTime: " + App.elapsedMs + "ms");
			bL.onUploadComplete();
		}
		App.releaseBusy();
		
		if(timer.isRunning())
			timer.stop();
		App.log.append("Task completed successfully! Time needed: " + App.elapsedMs + "ms", Color.green);
    	stopBoot();
	}

	
	
	/*
	 * WIFI Stuff: --------------------------------------------------------------------
	 */
	
	public final void activateWifiPassthroughAndReset() {
    	// Sets resetWifiPassthrough, so after identification state 7 sends the
    	// reset-plus-passthrough command and stops.
    	if(port.isOpen()) {
	    	continueAnyway = false;
			App.log.warn("Activate WIFI Passthrough + Reset WIFI Module...");
			Iterator i = listeners.iterator();
			while (i.hasNext()) {
				((BootListener) i.next()).onLinkMessage("Activate WIFI Passthrough + Reset WIFI Module...");
			}
	    	port.setBaudRate(App.baudRate);
	    	erasing = false;
	    	active = true;
	    	resetWifiPassthrough = true;
	    	detecting = true;
		    
		    port.addListener(this);
		 	port.attach(this);
			
	    	state = 0;
			timer.start();
			pulseReset();
    	} else {
    		App.showDialog(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
    	}
    	App.log.clear();
	}

	
	
	public final void activateWifiPassthroughAndInfo() {
    	// Sets wifiInfoMode: state 7 sends the same reset-plus-passthrough command, waits 200 ms
    	// and starts WifiInfoTask.
    	if(port.isOpen()) {
	    	continueAnyway = false;
			App.log.warn("Activate WIFI Passthrough + Reset WIFI Module + Get Infos...");
			Iterator i = listeners.iterator();
			while (i.hasNext()) {
				((BootListener) i.next()).onLinkMessage("Activate WIFI Passthrough + Reset WIFI Module + Get Infos...");
			}
	    	port.setBaudRate(App.baudRate);
	    	erasing = false;
	    	active = true;
	    	wifiInfoMode = true;
	    	detecting = true;
		    
		    port.addListener(this);
		 	port.attach(this);
			
	    	state = 0;
			timer.start();
			pulseReset();
    	} else {
    		App.showDialog(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
    	}
    	App.log.clear();
	}

	
	
	public final void activateWifiPassthrough() {
    	// Clears wifi9600Mode, so of these two flags only the plain passthrough command is sent
    	// after identification.
    	if(port.isOpen()) {
	    	continueAnyway = false;
			Iterator i = listeners.iterator();
			while (i.hasNext()) {
				((BootListener) i.next()).onLinkMessage("Activate WIFI Passthrough...");
			}
	    	port.setBaudRate(App.baudRate);
	    	erasing = false;
	    	active = true;
	    	passthroughMode = true;
	    	wifi9600Mode = false;
	    	detecting = true;
		    
		    port.addListener(this);
		 	port.attach(this);
			
	    	state = 0;
			timer.start();
			pulseReset();
    	} else {
    		App.showDialog(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
    	}
    	App.log.clear();
	}
	
	
	
	public final void configureWifi9600() {
    	// Clears passthroughMode; state 7 then sends the 9600-baud sequence and starts the default
    	// setup task.
    	if(port.isOpen()) {
	    	continueAnyway = false;
			Iterator i = listeners.iterator();
			while (i.hasNext()) {
				((BootListener) i.next()).onLinkMessage("Configure WIFI in Passthrough mode with 9600 Baud...");
			}
		    port.setBaudRate(App.baudRate);
	    	erasing = false;
	    	active = true;
	    	passthroughMode = false;
	    	wifi9600Mode = true;
	    	detecting = true;
		    
		    port.addListener(this);
		 	port.attach(this);
		 	
	    	state = 0;
			timer.start();
			pulseReset();
    	} else {
    		App.showDialog(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
    	}
		App.log.clear();
	}
	
	
	
	public final void configureWifiPassthroughOnly(String name) {
    	// Skips identification: no reset pulse or timer, state 16 keeps the state machine idle,
    	// and WifiSetupTask starts at once with default settings. It relies on receiveChar's reply
    	// collection, which runs in any state.
    	if(port.isOpen()) {
	    	continueAnyway = false;
			Iterator i = listeners.iterator();
			while (i.hasNext()) {
				((BootListener) i.next()).onLinkMessage("Configure WIFI, MCU is assumed to be in passthrough mode!");
			}
		    port.setBaudRate(App.baudRate);
	    	erasing = false;
		    
		    port.addListener(this);
		 	port.attach(this);
		 	
	    	state = 16; // Don't react anymore...
	    	
	    	// Start Thread to configure WIFI...
			pendingConfig = null;
			wifiName = name;
			new Thread(new WifiSetupTask(this)).start();
    	} else {
    		App.showDialog(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
    	}
		App.log.clear();
	}
	
	
	
	public final void configureBootSettings() {
    	// active stays false; detecting alone keeps the state machine running, and
    	// bootSettingsMode makes state 7 send the fixed settings sequence. Busy is not marked.
    	if(port.isOpen()) {
			Iterator i = listeners.iterator();
			while (i.hasNext()) {
				((BootListener) i.next()).onLinkMessage("Connecting...");
			}
	    	continueAnyway = false;
		    headerPos = 0;
	    	headerBuffer = new char[16];
	    	index = 0;
	    	idBuffer = new char[8];
	    	idBufferCheck = new char[8];
	    	port.setBaudRate(App.baudRate);
	    	App.log.append("Configure Bootloader Settings...", Color.yellow);
	    	erasing = false;
	    	active = false;
	    	bootSettingsMode = true;
	    	detecting = true;
		    
		    port.addListener(this);
		 	port.attach(this);
		 			    	
	    	state = 0;
			timer.start();
			pulseReset();
    	} else {
    		App.showDialog(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
    	}
    	App.log.clear();
	}
	
	
	
	public final void configureWifi(String name) {
    	// configuring without pendingConfig makes state 7 start the default setup task after the
    	// passthrough command.
    	if(port.isOpen()) {
    		wifiName = name;
			Iterator i = listeners.iterator();
			while (i.hasNext()) {
				((BootListener) i.next()).onLinkMessage("Connecting...");
			}
	    	continueAnyway = false;
		    headerPos = 0;
	    	headerBuffer = new char[16];
	    	index = 0;
	    	idBuffer = new char[8];
	    	idBufferCheck = new char[8];
	    	port.setBaudRate(App.baudRate);
	    	App.log.append("Configure WIFI...", Color.yellow);
	    	erasing = false;
	    	active = false;
	    	detecting = true;
	    	configuring = true;
		    
		    port.addListener(this);
		 	port.attach(this);
		 			    	
	    	state = 0;
			timer.start();
			pulseReset();
    	} else {
    		App.showDialog(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
    	}
    	App.log.clear();
	}
	
	
	
	public final void configureWifiList(Vector configData) {
    	// Same as configureWifi, but pendingConfig is handed by state 7 to WifiConfigRunner
    	// instead of the default task.
    	if(port.isOpen()) {
    		pendingConfig = configData;
			Iterator i = listeners.iterator();
			while (i.hasNext()) {
				((BootListener) i.next()).onLinkMessage("Connecting...");
			}
	    	continueAnyway = false;
		    headerPos = 0;
	    	headerBuffer = new char[16];
	    	index = 0;
	    	idBuffer = new char[8];
	    	idBufferCheck = new char[8];
	    	port.setBaudRate(App.baudRate);
	    	App.log.append("Configure WIFI...", Color.yellow);
	    	erasing = false;
	    	active = false;
	    	detecting = true;
	    	configuring = true;
		    
		    port.addListener(this);
		 	port.attach(this);
		 			    	
	    	state = 0;
			timer.start();
			pulseReset();
    	} else {
    		App.showDialog(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
    	}
    	App.log.clear();
	}

	
	public final void resetWifi() {
    	// Sets resettingWifi, so state 7 sends the WIFI reset command after identification and
    	// stops.
    	if(port.isOpen()) {
			Iterator i = listeners.iterator();
			while (i.hasNext()) {
				((BootListener) i.next()).onLinkMessage("Reset WIFI...");
			}
	    	continueAnyway = false;
		    headerPos = 0;
	    	headerBuffer = new char[16];
	    	index = 0;
	    	idBuffer = new char[8];
	    	idBufferCheck = new char[8];
	    	port.setBaudRate(App.baudRate);
	    	App.log.append("Reset WIFI Module...", Color.yellow);
	    	erasing = false;
	    	active = true;
	    	detecting = true;
	    	resettingWifi = true;
		    
		    port.addListener(this);
		 	port.attach(this);
		 			    	
	    	state = 0;
			timer.start();
			pulseReset();
    	} else {
    		App.showDialog(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
    	}
    	App.log.clear();
	}
	
	
	
	
	/*
	 * PRIVATE -----------------------------------------------------------------------------------
	 */
	
	
	
    
    // Schreibt die nächsten 256 Bytes aus "data" in den Programmspeicher:
    private void writePage() {
    	// Sends one page frame: 0xAA, blockSize, two address bytes, 256 data bytes, CRC low then
    	// high byte, and a closing 0xAA. The CRC starts at 0xFFFF and covers everything before the
    	// CRC bytes, the opening 0xAA included.
    	int i = 0;
    	boolean lastEntryPending = false; // true while the last data entry is still to be written
    	int crc = 0xFFFF;

    	port.writeByte((char)0xAA);
    	
    	crc = crcUpdate((char)crc, (char)0xAA);

    	// With the iterator already empty, only the opening 0xAA is sent.
    	if(dataIterator.hasNext()) {
    		// The first key is kept only to resend the page. Bytes go out in ascending key order,
    		// and the page address comes only from the running address field.
    		Map.Entry entry = (Map.Entry) dataIterator.next();
    		pageKey = entry.getKey();
    		lastEntryPending = !dataIterator.hasNext(); // the page may start with the last entry
    		char adrHi; // Higher byte of address for accessing memory > 64kb
    		char adrMid;
    		
	    	// Only address bits 8-23 are sent, so the low byte is taken as 0. Address 0x12300 on a
	    	// board whose end exceeds 0xFFFF gives adrHi 0x01 and adrMid 0x23; smaller boards
	    	// always send adrHi 0.
	    	if(boardType.end > 0xFFFF) { // Use 24 bit address
	        	adrHi = (char)(0xff & (address >> 16));
	    	} else {
	            adrHi = 0x00;
	    	}
	    	
	    	adrMid = (char)(0xff & address >> 8);
	    	
	    	// Send blocksize:
	    	port.writeByte((char)this.blockSize);
	    	
	    	port.writeByte(adrHi); // Address
	    	port.writeByte(adrMid); // Address
	    	crc = crcUpdate((char)crc, (char)this.blockSize);	//crc update (blocksize)!!
	    	crc = crcUpdate((char)crc, adrHi);					//crc update (address)!!
	    	crc = crcUpdate((char)crc, adrMid);					//crc update (address)!!
	        
	    	// With two entries left, e1 is written and e2 fetched with lastEntryPending set. e2 is
	    	// then written although the iterator is empty, the flag drops, and the remaining 254
	    	// bytes are 0xFF.
	    	while(i < 256) {
	    		// Once the image is used up, the page is padded with 0xFF to a full 256 bytes.
	    		// lastEntryPending holds off the padding until the entry fetched last has itself been written.
	    		if(!dataIterator.hasNext() && !lastEntryPending) { // Added to write rest of page
	    			//CRC16 Update:
	    			crc = crcUpdate((char)crc, (char)0xff);
	    			port.writeByte((char)0xff);
	    			i++;
	    			continue;
	    		}
	    		//Calc. CRC16:
	    		crc = crcUpdate((char)crc, (char)(int)entry.getValue());
	    		
	    		port.writeByte((char)(int)entry.getValue());
	    		// When the page fills (i reaches 256) no further entry is fetched, so the next
	    		// page begins with the next unread entry.
	    		if((++i < 256) & !lastEntryPending) {
	    			// Prepare to write next byte
	    			entry = (Map.Entry) dataIterator.next();
	    			if(!dataIterator.hasNext()) {
	    				lastEntryPending = true;
	    			} else {
	    				lastEntryPending = false;
	    			}
	    		} else {
	    			lastEntryPending = false;
	    		}
	    	}
    		
    		App.log.info("Write 256b @" + address + " ; CRC16: 0x" + Integer.toHexString(crc).toUpperCase() );
    		
    		// i is always 256 here, so address advances by one full page.
    		address += i;
			
    		// CRC Check Sequence!
    		port.writeByte((char)(crc & 0xFF));
    		port.writeByte((char)(crc >> 8 & 0xFF));
    		
    		// The closing 0xAA is written after the CRC and is not part of it.
    		port.writeByte((char)0xAA);
    		port.flush();
    	}
    }
    
    
    
    
/**
     * Calculates the CRC16 checksum of the input data
     * the CRC16 checksum is is calculated with the polynomial x^16+x^12+x^5+1
     *
     * @param oldCrc Input value on which the checksum has to be added
     * @param val    New byte which should be added to the checksum
     * @return CRC16 checksum based on the old checksum and the new byte
     */
    public static char crcUpdate(char oldCrc, char val) {
        // The incoming byte is XORed into the CRC's low byte, mixed with itself shifted left by 4,
        // then combined with the old high byte. Worked: crcUpdate(0xFFFF, 0xAA) gives modVal 0x55
        // and mixed low byte 0x05, then 0x05FF, then 0x05D7.
        char modVal = (char) ((val & 0xFF) ^ (oldCrc & 0xFF));
        char mixed = (char) (modVal ^ (modVal << 4));
        // Only mixed's low byte is used; char arithmetic keeps the result to 16 bits.
        char newCrc = (char) ((mixed & 0xFF) << 8 | ((char)(oldCrc >> 8 & 0xFF)));
        newCrc ^= ((mixed & 0xFF) >> 4);
        newCrc ^= (mixed & 0xFF) << 3;
        return newCrc;
    }

    
    
    private void pulseReset() {
    	// Holds reset for 100 ms on the calling thread.
    	port.setReset(true);
		try {Thread.sleep(100);} catch(Exception e){e.printStackTrace();};
		port.setReset(false);
    }
    

    
    
    /**
	 * Attach a Serialport:
	 */
	public final void setPort(SerialPort sPort) {
		// Every start method dereferences port, so this must come first.
		port = sPort;
		port.attach(this);
	}

	
	
	@Override
	public final void onReady() {}
	
	
	
	
	// Bootloader COM Support:
	
	@Override
	public final void onClosed() {}
	
	
	
    
    public final void addListener(BootListener bootListener) {
		// contains compares with equals, so an equal listener is not added twice.
		if(!(bootListener == null)) {
			if(!listeners.contains(bootListener))
				listeners.add(bootListener);
		}
    }
	
	public final void reset() {
		// Clears the buffer and stops reply collection. waitCounter at 1000 is past the 70-poll
		// limit, so a wait loop that reaches its timeout check before zeroing the counter gives up
		// there.
		waitCounter = 1000;
		waitState = 0;
		expectedLength = 0;
		responseBuffer = new StringBuffer();
	}
	
	
	/**
	 * @param response
	 * @return 1 if success, -1 otherwise
	 */
	public final int waitForResponse(String response) { // with given string
		// Clearing the buffer first means only characters arriving after this call can match. With
		// expectedLength -1, the wait ends once the text is found with at least one character
		// more.
		responseBuffer = new StringBuffer();
		expectedResponse = response;
		waitState = 1;
		expectedLength = -1;
		
		App.log.info("W{" + response);
		
		// Polls every 50 ms. waitCounter is zeroed on success and on timeout, so each wait has its
		// own budget of 70 polls, about 3.5 s.
		do {
			if(waitState <= 0) {
        		App.log.info("}W");
        		waitCounter = 0;
				return 1;
			}
			try {Thread.yield(); Thread.sleep(50);} catch(Exception e){e.printStackTrace();};
			waitCounter++;
			if(waitCounter > 70) {
	    		App.log.warn("WAIT RESPONSE_TIMEOUT!!!! ");
	    		waitCounter = 0;
				return -1;
			}
		} while(true);

	}
	
	
	/**
	 * @param response
	 * @param length
	 * @return the received response, or an empty string if it timed out
	 */
	public final String getResponse(String response, int length) { // with given string
		// responseBuffer is not cleared here, so characters already in it take part in the match;
		// reset() gives a fresh buffer. The return value is the whole buffer that receiveChar
		// stored in expectedResponse.
		expectedResponse = response;
		waitState = 2;
		responseRetries = 0;
		expectedLength = length;
		
		App.log.info("G{" + response);
		
		do {
			if(waitState <= 0) {
        		App.log.info("}G");
        		waitCounter = 0;
				return expectedResponse;
			}
			try {Thread.yield(); Thread.sleep(50);} catch(Exception e){e.printStackTrace();};
			waitCounter++;
			if(waitCounter > 70) {
				// Up to three retries re-arm the same wait after a 100 ms pause, each with a fresh
				// 70-poll budget. After that the result is an empty string.
				if(responseRetries < 3) {
		    		App.log.warn("GET RESPONSE_TIMEOUT!!!! Try again #" + responseRetries);

		    		// Retry
		    		waitCounter = 0;
		    		try {Thread.yield(); Thread.sleep(100);} catch(Exception e){e.printStackTrace();};
					expectedResponse = response;
					waitState = 2;
					expectedLength = length;
					responseRetries++;
				} else {
					// Give up
					App.log.warn("GET RESPONSE_TIMEOUT!!!! RETRY FAILURE!  Please run again manually! ");
					responseRetries = 0;
					waitCounter = 0;
					return "";
				}
			}
		} while(true);

	}
	
	
	// Sends "\r", "exit\r" and "$$$" to the UART:
	public final static void exitCommandMode() {
    	// Uses App.serial rather than this loader's port and does nothing when it is closed; the
    	// pauses add up to about 700 ms.
    	if(App.serial.isOpen()) {
    		App.serial.write("\r");
			try {Thread.yield(); Thread.sleep(50);} catch(Exception e){e.printStackTrace();};
    		App.serial.write("\r");
			App.serial.flush();
			try {Thread.sleep(50);} catch(Exception e){e.printStackTrace();};
    		App.serial.write("exit\r");
    		App.serial.flush();
			try {Thread.yield(); Thread.sleep(150); Thread.yield(); Thread.sleep(150);} catch(Exception e){e.printStackTrace();};
    		App.serial.write("$$$");
    		App.serial.flush();
			try {Thread.yield(); Thread.sleep(150); Thread.yield(); Thread.sleep(150);} catch(Exception e){e.printStackTrace();};
    	}
    }
	
	
	
	// Send a command to UART:
	public final static String sendCommand(String command) {
		// The 50 ms pause spaces out commands sent back to back. No reply is read, and the result
		// is always null.
		try {Thread.sleep(50);} catch(Exception e){e.printStackTrace();};
    	App.serial.write(command);
    	App.serial.flush();
		return null;
	}
	
	
	
	
	public final static void resetWifiCommandMode() {
		// Unlike exitCommandMode it does not check that App.serial is open; the 250 ms pause
		// follows the exit command.
		try {Thread.sleep(10);} catch(Exception e){e.printStackTrace();};
    	App.serial.write("\r");
    	App.serial.flush();
    	App.serial.write("exit\r");
    	App.serial.flush();
		try {Thread.sleep(250);} catch(Exception e){e.printStackTrace();};
	}
	
	
	
	
	/*
	 * PRIVATE ----------------------------------------------------
	 */
	
	
    // Starts the task "WifiSetupTask" with default settings
    private void startDefaultSetupThread() {
		pendingConfig = null; // Use default settings
		// The task runs on a new thread, so this returns at once while setup goes on.
		new Thread(new WifiSetupTask(this)).start();
    }

}
