/*
 * Drives a Wi-Fi bootloader session on a target board as a state machine that advances one
 * received character at a time. detectTarget, wifiFastStart, upload and eraseFlash reset the
 * module, set busy, register this object as the connection listener and put state to 0, and onData
 * then moves state forward as characters arrive. A session runs from the "[WIFIBOOT]" greeting
 * through an "[ACK]" check and reads of the board ID and memory info, then loops: on each "[P]"
 * prompt sendBlock sends one 512-byte page and the target's single-character replies are handled.
 * state, busy, probing, eraseMode, the receive buffers, dataIter and currentAddr are shared by the
 * entry points and onData, so a new session starts only while busy is false. finish and abort end
 * a session by clearing busy and setting state to 16, and registered StatusListener objects are
 * told of progress, failure and success.
 */
package milerex;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Timer;

public final class MileRex implements WiFlyListener {
	public WiFlyConnection	port;
	/**
	 * Current step of the onData state machine: 0 waits for the greeting, 17 for "[ACK]", 7
	 * collects the board ID, 23 the memory info, 11 waits for 'g', 1 to 5 run the page loop, 6
	 * waits for erase completion, and 16 is the resting value set by abort.
	 */
	int	state = 0;
	/**
	 * Address below which upload and the erase path skip data: the iterator is advanced in steps
	 * of 512 entries until currentAddr reaches it, so a value of 0 sends everything from the range
	 * start.
	 */
	public int resumeOffset = 0;
	private MemRange memRange;
	/**
	 * Address-to-byte map of the current range; sendBlock reads only its values, in iteration
	 * order, and never its keys.
	 */
	private TreeMap dataMap;
	/**
	 * Shared cursor over dataMap; sendBlock consumes it page by page, state 3 checks hasNext to
	 * choose between another page and the end sequence, and the resume loops advance it.
	 */
	private Iterator dataIter;
	/**
	 * Address of the next page; sendBlock builds the page address bytes from it and adds 512 after
	 * each page, and onData reports currentAddr - memStart as progress.
	 */
	public int currentAddr = 0;
	/**
	 * Counts resends of the same page in states 5 and 20; it returns to 0 after a 'B' reply that
	 * follows a retry, or when it passes Global.retryWrite.
	 */
	private int retries = 0;
	/**
	 * True while a session runs; onData skips every character while it is false, and the entry
	 * points refuse to start while it is true.
	 */
	boolean busy = false;
	private boolean eraseMode = false;
	/**
	 * Placed after the leading 0xAA of each packet as the command byte; upload and eraseFlash set
	 * it to 128.
	 */
	private int commandCode = 128;
	/**
	 * Set by detectTarget and wifiFastStart so the session ends after the board ID in state 7, and
	 * so onData reports no progress.
	 */
	private boolean probing = false;
	/**
	 * memStart and memEnd bound writable memory: state 7 takes them from the board entry, state 23
	 * then replaces them with 0 and the protection address, and the erase path uses both as its
	 * range.
	 */
	private int memStart = 0;
	private int memEnd = 0x77C0;
	/**
	 * Receive buffers: infoBytes for the memory info (state 23), idBytes for the board ID (state
	 * 7), rxBuffer for the greeting and "[ACK]" text (states 0 and 17); each index counts
	 * characters collected so far, and the array is reallocated when its index is 0.
	 */
	private int infoIndex = 0;
	private char[] infoBytes = new char[9];
	private int idIndex = 0;
	private char[] idBytes = new char[9];
	private int rxIndex = 0;
	private char[] rxBuffer = new char[16];
	private BoardInfo board;
	Vector listeners;
	/**
	 * When true, as wifiFastStart sets it, state 7 writes the value 15 to the port before ending
	 * the probe.
	 */
	private boolean fastStart = false;
	/**
	 * Read here only to limit the wrong-ID dialogs to values below 3 and to show "Timeout..." only
	 * at 0.
	 */
	public int errorCount = 0;;
	
	/**
	 * Restarted on every character received while busy, so TimeoutAction fires only after
	 * Global.timeout + 1000 ms without input, not after a fixed session length.
	 */
	Timer timeoutTimer;
	/**
	 * Fires PollAction after 3000 ms unless restarted; the page loop restarts it on each prompt
	 * and each accepted reply.
	 */
	Timer ackTimer;
	
    /**
     * Set to 1 once a chunk contains "[WIFIBOOT]"; until then onData drops whole chunks. Each
     * entry point sets it back to 0 so a new session waits for a new greeting.
     */
    private int wifiBootSeen = 0;
    /**
     * Makes the character loop jump to the marker position once, in the chunk where the marker was
     * found.
     */
    private int wifiBootPending = 0;

	public MileRex() {
		listeners = new Vector();
		// Neither timer is started here; the entry points start timeoutTimer after a successful
		// reset, and state 11 starts ackTimer.
		this.timeoutTimer = new Timer(Global.timeout + 1000, new TimeoutAction(this));
		this.ackTimer = new Timer(3000, new PollAction(this));
	}

	/**
	 * Stops only timeoutTimer; ackTimer and the timer behind Global.startTimer are left as they
	 * are.
	 */
	public final void stopTimeout() {
		if (this.timeoutTimer.isRunning())
			this.timeoutTimer.stop();
	}

    /**
     * Holds the last packet built by sendBlock, so states 5 and 20 can resend the same page
     * unchanged.
     */
    private StringBuffer packetBuf = new StringBuffer();

    /**
     * Feeds one chunk from the connection through the state machine character by character; a
     * session's replies are spread over many calls, and indices such as rxIndex carry partial
     * input from one chunk to the next. An exception on one character is logged and the loop goes
     * on with the next.
     */
    @Override
    public final void onData(String data) {
    	int index = -1;
    	
        //If WiFlyConnector is sending unsolicited messages, disable packet
		//handling until [WIFIBOOT] is seen.
		//----------------------------------------
		if((index = data.indexOf("[WIFIBOOT]")) >= 0) {
			wifiBootSeen = 1;
			wifiBootPending = 1;
			Global.logger.printStatus(" GOT WIFIBOOT! ",true,false);
		} else if(wifiBootSeen != 1) {
			return;
		}
    	
        for(int n=0; n< data.length(); n++) {
			//If we've just received [WIFIBOOT], we use the saved position
		    //from the above search.
			//---------------------
        	if(wifiBootPending == 1) {
				// Example: for the chunk "xx[WIFIBOOT]" index is 2, so the first pass jumps n to 2
				// and the two characters before the marker never reach the switch.
				n=index;
				wifiBootPending = 0;
			}
        	char c = data.charAt(n); 
        	try{
        		// Characters that arrive while no session runs are consumed with no effect, which
        		// includes everything after abort or during refreshRssi.
        		if(!busy) continue;
        		
        		// Restarting on each character makes the timeout measure the gap between
        		// characters.
        		timeoutTimer.restart();
        		
        		if(!probing) Global.netFileListPanel.setProgress(currentAddr - memStart);
        		
        		switch(state) {
					case 0:    // Try to catch the bootloader string
						// Sizing from the chunk length plus 16 always leaves room for the 11
						// characters read here, since a chunk that reaches this line has at least
						// one character.
						if(rxIndex == 0) rxBuffer = new char[data.length() + 16];
						rxBuffer[rxIndex] = c;
						// Indices 0 to 10 are filled before the check, so the greeting is judged
						// on exactly 11 characters, which may come from several chunks.
						if(rxIndex > 9) {
							rxIndex = 0;
							idIndex = 0;
							//Check if we have the boot loader...
							StringBuffer resp = new StringBuffer();
							resp.append(rxBuffer, 0, 11);
							Global.logger.debug("Bootloader active \"" + resp.toString() + "\"");
							Global.logger.newLine();
							// On a mismatch abort sets state 16 and clears busy, so the rest of
							// the chunk is ignored.
							if (resp.toString().indexOf("[WIFIBOOT]") < 0)  {   // Wrong ID bytes received!
								Global.logger.print("Connection error, WRONG ID RECEIVED!", Color.magenta);
								for (Iterator it = this.listeners.iterator(); it.hasNext();)
									((StatusListener)it.next()).statusChanged("Communication Error!");
								abort();
								for (Iterator it = this.listeners.iterator(); it.hasNext();) {
									((StatusListener)it.next()).taskFinished("WLAN CONNECTION ERROR!");
								}
								if (errorCount < 3){
									Global.showErrorDialog(Global.messages.getString("boot.error.wrongId"), Global.messages.getString("error.msgTitle"), 2);
								}
								
							}	
							else  {
								Global.logger.print("Connected to target!", Color.green);
								// After the start request the next characters are collected in
								// state 17 and checked for "[ACK]".
								port.write("[WIFIBOOT_START]\n");
								// Blocks the calling thread for 50 ms; an InterruptedException
								// would go to the catch below.
								Thread.sleep(50);
								state = 17;
							}
								Global.logger.newLine();
						} else {
							rxIndex++;
						}
						break;
					case 1:
						// Wait for prompt  
						if(c == '['){
							Global.stub();
							Global.loader.send("[P]\n");
							ackTimer.restart();
							sendBlock();
							state = 2;
						}
						break;
					case 2:
						// We got a character response [P] from Client
						if(c == 'B'){
							this.ackTimer.restart();
							state = 3;// Upload and CRC16 check ok
							if(retries > 0) {
								Global.logger.print("Retry OK!",Color.GREEN);
								retries = 0;
							}
							
						} else if(c == 'M') {
							Global.logger.print("Error 2: CRC16 check failure!",Color.RED);
							state = 5;
						} 
						else {
							Global.logger.print("Error 41: CRC16 check communication problem!",Color.RED);
							state = 5; //Retry
						}
						break;
					case 3:
						// Characters other than ']', 0xD8 and 'c' leave state 3 unchanged. After
						// ']' the iterator decides: with data left, state 1 sends the next page on
						// the next '['; otherwise state 4 runs the end sequence.
						if(c == ']'){      //OK
							if(!dataIter.hasNext()) state = 4;						
							else              state = 1;
						} else if (c == '\u00d8') {  //ERROR, flash memory
							// A zero is written back before abort, and progress is set to the full
							// range size.
							port.writeChar(0);
							Global.netFileListPanel.setProgress(memRange.end - memRange.start);
							abort();
							Global.showErrorDialog(Global.messages.getString("boot.error.flashMem"), Global.messages.getString("error.msgTitle"), 3);
						} else if(c =='c') {
							Global.netFileListPanel.setProgress(memRange.end - memRange.start);
							abort();
							Global.showErrorDialog(Global.messages.getString("boot.error.adrOutOfRange"), Global.messages.getString("error.msgTitle"), 11);
						}
						break;
					case 4:
						// "[E]" is sent twice before finish; finish stops timeoutTimer and
						// Global's timer, and ackTimer is stopped here.
						if(c == '['){
							Global.stopTimer();
							Global.loader.send("[E]\n");
							Global.loader.send("[E]\n");
							this.ackTimer.stop();
							
							Global.netFileListPanel.setProgress(memRange.end - memRange.start);
							finish();
						}
						break;
					case 5:
						if(c == '['){
							// repeat sending
							retries++;
							// Past Global.retryWrite attempts, abort() clears busy and the page is
							// not sent again.
							if (retries > Global.retryWrite) {
								// Example: with Global.retryWrite at 3, the fourth '[' after
								// failed pages makes retries 4 and ends the session; retries is
								// cleared so a later session starts from 0.
								Global.logger.print("--> To many times... #" + retries, Color.RED);
								retries = 0;
								Global.showErrorDialog(Global.messages.getString("boot.error.flashMem"), Global.messages.getString("error.msgTitle"), 22);
								abort();
								for (Iterator it = this.listeners.iterator(); it.hasNext();)
									((StatusListener)it.next()).taskFinished("WLAN CONNECTION ERROR!");
								break;
							}
							
							Global.logger.print("--> Retry write: Try #" + retries, Color.YELLOW);
							this.ackTimer.restart();
							Global.loader.send("[P]\n");
							port.write(packetBuf.toString());	// the page again: sendBlock() would send the next one
							state = 2;
						}
						break;
					case 6:    // wait for erase to complete
						// 'x' only logs; 'd' sets progress to memEnd and ends the session through
						// finish, and other characters are ignored.
						if(c == 'x')
							Global.logger.print("ERASE IN PROGRESS... ", Color.yellow);
						
						if(c == 'd'){
							
							Global.netFileListPanel.setProgress(memEnd);
							finish();
							break;
						}
						break;
					case 7:    
						// Indices 0 to 8 are filled, so the ID is 9 characters; the log line below
						// reads four text characters, then the board ID, firmware major and minor,
						// and board revision as raw values.
						if(idIndex == 0) idBytes = new char[9];
						idBytes[idIndex] = c;
		
						if(idIndex > 7) {
							Global.logger.info("Target ID received:");
							StringBuffer resp = new StringBuffer();
							resp.append(idBytes, 0, 4);
							resp.append(" Board ID " + Integer.toString((int)(idBytes[4]))+ ", Firmware Version ");
							resp.append(Integer.toString((int)(idBytes[5]))+".");
							resp.append(Integer.toString((idBytes[6])));
							resp.append(", Board Rev.: " + Integer.toString((int)(idBytes[7])));
							Global.logger.info(resp.toString());	
							StringBuffer boardName = new StringBuffer();
							if(!Global.consoleMode) Global.dialogParent.setActive(false);
							// The board table is keyed by the raw ID character. An unknown ID
							// aborts and returns from onData, so the rest of the chunk is dropped.
							BoardInfo newBoard = (BoardInfo)Global.boards.get((int) idBytes[4]);
							if(newBoard == null) {
								for (Iterator it = this.listeners.iterator(); it.hasNext();)
									((StatusListener)it.next()).statusChanged("Communication Error,\nWRONG ID RECEIVED!");
								abort();
								for (Iterator it = this.listeners.iterator(); it.hasNext();)
									((StatusListener)it.next()).taskFinished("WLAN CONNECTION ERROR!");
								if (errorCount < 3){
									Global.showErrorDialog(Global.messages.getString("boot.error.wrongId"), Global.messages.getString("error.msgTitle"), 4);							
								}
								
								return;
							} else {
								this.board = newBoard;
							}
							
							boardName.append(this.board.toString());
							Global.logger.print(boardName.toString(), Color.cyan);
							Global.logger.debug("Board Memory: " + this.board.memStart + " to " + this.board.memEnd + " ");

							//
							//GET RSSI & MAC to open log FILE
							//
							memStart = this.board.memStart;
							memEnd = this.board.memEnd;
						
							String RSSI = new String();
							// Only the first line of each reply goes to listeners; substring needs
							// a newline in the value to succeed.
							if ((port.getRssi() != null) && (port.getRssi().length() > 0)) {
								int rssiPos = port.getRssi().indexOf('\n');
								RSSI = port.getRssi().substring(0, rssiPos);
							}
							String MAC = new String();
							if ((port.getMac() != null) && (port.getMac().length() > 0)) {
								int macPos = port.getMac().indexOf('\n');
								MAC = port.getMac().substring(0, macPos);
							}		
							Global.logger.newLine();
							String mac_start = "Mac Addr=";
							String mac_end = "\n";
							// The text after "Mac Addr=" up to one character before the first
							// newline, with colons turned into underscores, names the per-device
							// log file.
							String macmac = port.getMac().substring(port.getMac().indexOf(mac_start)+mac_start.length(), port.getMac().indexOf(mac_end)-1);
							macmac = macmac.replace(':','_');	
							Global.logger.openLogFile(Global.logDir + "/test_" + macmac + ".log");
							
							Global.logger.writeToFile("New Connection... ");
			//
			//END of Get RSSI section
			//
							for (Iterator it = this.listeners.iterator(); it.hasNext();)
								((StatusListener)it.next()).statusChanged("Connected to:\n\"" + this.board.name + "\"\n" + "FW Version: " + Integer.toString((int)(idBytes[5])) + "." + Integer.toString(idBytes[6]) + "\n" + RSSI + "\n" + MAC);
							
							String temp_rssi = port.getRssi();
							// Example: a first line "RSSI=(-55) dBm" gives pos 7 and end 9, so
							// "55" is parsed and 55 is reported without the minus sign. The
							// indices come from RSSI but cut temp_rssi, whose first line is the
							// same text.
							int pos = RSSI.indexOf("RSSI=(-")+"RSSI=(-".length();
							String _str_rssi = temp_rssi.substring(pos, RSSI.indexOf(") dBm"));
							int rssi = Integer.parseInt(_str_rssi);
							Global.logger.debug("RSSI = " + _str_rssi + " ********** " + rssi);		
							Global.netFileListPanel.updateRssi(rssi);
							
							for (Iterator it = this.listeners.iterator(); it.hasNext();)
								((StatusListener)it.next()).taskFinished("CONNECTION OK!");
								
							Global.logger.newLine();
							// A probe ends here once board and signal are reported; only an upload
							// or erase goes on to read memory info.
							if(probing) {
								if (this.fastStart)
									port.writeChar(15);
								
								abort();
							}
							else{
								Global.logger.print("Get memory info...", Color.green);
								
								this.state = 23;
								// After the value 41 is written, the next characters are collected
								// as memory info in state 23; infoIndex restarts at 0 for that.
								port.writeChar(41);
								this.infoIndex = 0;
							}
						}
						idIndex++;
						break;

					case 11:
						// 'g' starts the transfer: 'K' is written, ackTimer starts, and state 1
						// waits for the first '['. In erase mode the range is built here from
						// memStart and memEnd as set by states 7 and 23, with the same 512-entry
						// resume skip as upload.
						if(c == 'g') {
							// Upload in Progress
							Global.logger.print("Upload in progress...", Color.YELLOW);
							this.ackTimer.start();
							port.writeChar('K');
							state = 1;
							if(eraseMode) {
								MemRange range = new MemRange();
								range.setRange(memStart, memEnd);
								this.memRange = range;
								Global.logger.print("Erasing Program memory; Range: " + (Integer.toHexString(memRange.start)) + " - " + (Integer.toHexString(memRange.end)) , Color.yellow);
								Global.netFileListPanel.setProgressMaximum(1+memRange.end - memRange.start);
								dataMap = memRange.data;
								dataIter = dataMap.entrySet().iterator();
								this.currentAddr = memRange.start;
								if (resumeOffset > 0) {
									while (currentAddr < resumeOffset) {
										int i=0;
										for (i = 0; i < 512; i++) {
											if (dataIter.hasNext()) dataIter.next();
										}
										currentAddr += i;
									}
								}
							}
							
							// The range end is checked against memEnd after 'K' is written; if it
							// lies past the protection address, busy is cleared so later
							// characters are ignored, without abort, so state stays 1.
							if (memRange.end > memEnd) {
								Global.showErrorDialog(Global.messages.getString("boot.error.endAdr"), Global.messages.getString("error.msgTitle"), 6);
								Global.stopTimer(); 
									busy = false;
									break;
								
							}
							
	
					}
						   break;						
					case 12:
						// 'g' here writes 194 and 83 and moves to state 6, where erase progress is
						// awaited.
						if(c == 'g') {
							port.writeChar(194);
							port.writeChar(83);
							state = 6;
						}
						break;	
					case 17:
							// Indices 0 to 5 are filled, so the "[ACK]" check sees six characters;
							// resp takes 10 from the fresh 32-character buffer, and the unfilled
							// ones are zero characters.
							if(rxIndex == 0) rxBuffer = new char[32];
							rxBuffer[rxIndex] = c;
							if(rxIndex > 4) {
								rxIndex = 0;								
								idIndex = 0;
								StringBuffer resp = new StringBuffer();
								resp.append(rxBuffer, 0, 10);
								Global.logger.debug("Bootloader active \"" + resp.toString() + "\"");
								Global.logger.newLine();
								if (resp.toString().indexOf("[ACK]") < 0) {   // Wrong ID bytes received!
									Global.logger.print("Connection error, WRONG ID RECEIVED!", Color.magenta);
									for (Iterator it = this.listeners.iterator(); it.hasNext();)
										((StatusListener)it.next()).statusChanged("Communication Error!");
									abort();
									for (Iterator it = this.listeners.iterator(); it.hasNext();) {
										((StatusListener)it.next()).taskFinished("WLAN CONNECTION ERROR!");
									}
									if (errorCount < 3){
										Global.showErrorDialog(Global.messages.getString("boot.error.wrongId"), Global.messages.getString("error.msgTitle"), 3);
									}
									
								} else {
									Global.logger.print("WIFIBOOT Connection OK!", Color.green);
									// Do Get board infos							
									port.writeChar('H');
									Thread.sleep(10);
									state = 7;	
								}
								Global.logger.newLine();
							}  else {
								rxIndex++;
							}
						break;
					case 20:
						// Same resend handling as state 5: the stored packetBuf goes out again
						// after a fresh "[P]".
						if(c == '['){
							// repeat sending
							retries++;
							if (retries > Global.retryWrite) {
								Global.logger.print("--> To many times... #" + retries, Color.RED);
								retries = 0;
								Global.showErrorDialog(Global.messages.getString("boot.error.flashMem"), Global.messages.getString("error.msgTitle"), 22);
								abort();							
								for (Iterator it = this.listeners.iterator(); it.hasNext();)
									((StatusListener)it.next()).taskFinished("WLAN CONNECTION ERROR!");
								break;
							}	
							Global.logger.print("--> Retry write: Try #" + retries, Color.YELLOW);
							this.ackTimer.restart();
							Global.loader.send("[P]\n");
							port.write(packetBuf.toString());
							state = 2;
						}
						break;
						
					case 23:
						// Bytes are collected until infoIndex passes 4; byte 0 is logged as boot
						// mode, byte 1 as multipoint, bytes 2 and 3 form the protection address,
						// and the following bytes form the start vector.
						if(infoIndex == 0) infoBytes = new char[9];
						infoBytes[infoIndex] = c;
				
						if(infoIndex > 4) {
							// memStart becomes 0 here for every board, replacing board.memStart.
							memStart = 0;
							// Protection address = 192 KiB + byte2 * 256 + byte3. Example: bytes
							// 0x12 and 0x34 give 196608 + 4660 = 0x31234. It is then capped at
							// board.memEnd.
							memEnd = ((192 * 1024) + (infoBytes[2] << 8) + infoBytes[3] );
							if(memEnd > board.memEnd) {
								memEnd = board.memEnd;
							}
							
							Global.logger.info("Memory Protection Address: 0x" + Integer.toHexString(memEnd));
							Global.logger.info("Multipoint:"+(int)infoBytes[1]);
							Global.logger.info("Boot Mode:"+(int)infoBytes[0]);
							Global.logger.info("Start Vector: 0x" + Integer.toHexString((infoBytes[4] << 16) + (infoBytes[5] << 8) + infoBytes[6]));
							// 'I' is written and state 11 waits for 'g' to begin the page loop.
							state = 11;
							port.writeChar('I');
							infoIndex = 0;
						}
						infoIndex++;
					break;
					
        		}	
        	}
        	catch(Exception ex) {
        		// Only the current character is lost; state keeps its value and the loop
        		// continues.
        		Global.logger.printException(ex,"Unknown Bootloader Error!");
        	}
        }
    }
    

    /**
     * Starts an erase session without a range; state 11 builds the range from the board's bounds.
     * A negative return from resetModule repeats abort's resets, sets state 16 and reports "WLAN
     * CONNECTION ERROR!" to the listeners.
     */
    public final void eraseFlash() {
    	if(WiFlyConnection.isConnected() && !busy) {
            this.wifiBootSeen = 0;
    		for (Iterator it = this.listeners.iterator(); it.hasNext();) {
    			((StatusListener)it.next()).statusChanged("MileRex: Erasing Flash...");
    		}
    		Global.logger.print("Erasing Flash...", Color.YELLOW);
    		Global.logger.newLine();
        	this.commandCode = 128;
            this.busy = true;
            port.removeConnectionListener(this);
            port.addConnectionListener(this);
        	this.eraseMode = true;
        	this.state = 0;
        	Global.startTimer();
        	// On success only timeoutTimer starts here; the state machine then waits in state 0
        	// for the greeting.
        	if(port.resetModule(1, Global.useUSBReset) < 0) {
        		Global.logger.print("RESET MCU FAILED! CONNECTION ERROR! ", Color.red);
        		Global.stopTimer();
        		this.busy = false;
        		if(timeoutTimer.isRunning()) this.timeoutTimer.stop();
        		Global.netFileListPanel.setActiveStatus(false);
        		this.eraseMode = false;
        		this.probing = false;
        		this.state = 16;
        		Global.logger.newLine();
        		for (Iterator it = this.listeners.iterator(); it.hasNext();) {
        			((StatusListener)it.next()).taskFinished("WLAN CONNECTION ERROR!");
        		}
        	} else {
        		timeoutTimer.start();
        	}	
        	Global.logger.newLine();
        } else {
        	Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 78);
        }
        Global.logger.newLine();
    }

    /**
     * Starts an upload of range; a null range does nothing beyond a log line, and a running
     * session or a missing connection shows the same error dialog.
     */
    public final void upload(MemRange range) {
        if (WiFlyConnection.isConnected()) {
        	if(!busy) {
        	    if(range != null) {
                    this.wifiBootSeen = 0;
	        	    for (Iterator it = this.listeners.iterator(); it.hasNext();) {
	        	        ((StatusListener)it.next()).statusChanged("MileRex: Upload in progress...");
	        	    }
	        		this.commandCode = 128;
	        	    Global.logger.print("Uploading new program to target device; Range: " + (Integer.toHexString(range.start)) + " - " + (Integer.toHexString(range.end)) , Color.yellow);
	
	        	    this.eraseMode = false;
	                this.busy = true;
	                this.memRange = range;
	                // Example: start 0 and end 0x3FFF give a progress maximum of 16384.
	                Global.netFileListPanel.setProgressMaximum(1 + this.memRange.end - this.memRange.start);
	                port.removeConnectionListener(this);
	                port.addConnectionListener(this);
	                
					dataMap = range.data;
					dataIter = dataMap.entrySet().iterator();
					this.currentAddr = range.start;
					// Example: range start 0 and resumeOffset 1000 give two passes, skipping 1024
					// entries and leaving currentAddr at 1024, because i reaches 512 in each pass
					// even when the iterator runs dry.
					if (resumeOffset > 0) {
						while (currentAddr < resumeOffset) {
							int i=0;
							for (i = 0; i < 512; i++) {
								if (dataIter.hasNext()) dataIter.next();
							}
							currentAddr += i;
						}
					}
		            this.state = 0;
		            
		            Global.startTimer();
		            if(port.resetModule(1, Global.useUSBReset) < 0) {
		            	Global.logger.print("RESET MCU FAILED! CONNECTION ERROR! ", Color.red);
		            	Global.stopTimer();
		            	this.busy = false;
		            	if(timeoutTimer.isRunning()) this.timeoutTimer.stop();
		            	Global.netFileListPanel.setActiveStatus(false);
		            	this.eraseMode = false;
		            	this.probing = false;
		    		    this.state = 16;
		    		    Global.logger.newLine();
		    		    for (Iterator it = this.listeners.iterator(); it.hasNext();) { 
		    		    		((StatusListener)it.next()).taskFinished("WLAN CONNECTION ERROR!");
		    		    }
		            } else {
		    	    		timeoutTimer.start();
		            }	            
		         
		            Global.logger.newLine();
        	    }
        	} else {
        		Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 71);
        	}
        } else {
        	Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 71);
        }
        Global.logger.newLine();
    }
       
    /**
     * Starts a probe: fresh buffers and probing true make state 7 end the session after reporting
     * board and signal, with no upload. Unlike upload it does not call Global.startTimer.
     */
    public final void detectTarget() {
        if(WiFlyConnection.isConnected()) {
        	if(!busy) {
                this.wifiBootSeen = 0;
    	 	    for (Iterator it = this.listeners.iterator(); it.hasNext();) {
    		    		((StatusListener)it.next()).statusChanged("Connecting... please wait!");
    		    }
    	 	    rxIndex = 0;
    		    rxBuffer = new char[16];
    		    idIndex = 0;
    		    idBytes = new char[8];
    	 	    Global.logger.print("Try to get ID...", Color.yellow);
    	 	    this.eraseMode = false;
    	        this.busy = true;
    	        this.fastStart = false;
    	        this.probing = true;
    	        
    	        port.removeConnectionListener(this);
                port.addConnectionListener(this);

	            this.state = 0;
	            if(port.resetModule(1, Global.useUSBReset) < 0) {
		            Global.logger.print("RESET MCU FAILED! CONNECTION ERROR! ", Color.red);
		            Global.stopTimer();
		            this.busy = false;
		            if(timeoutTimer.isRunning()) this.timeoutTimer.stop();
		            Global.netFileListPanel.setActiveStatus(false);
		            this.eraseMode = false;
		            this.probing = false;
	    		    this.state = 16;
	    		    Global.logger.newLine();
	    		    for (Iterator it = this.listeners.iterator(); it.hasNext();) 
	    		    	((StatusListener)it.next()).taskFinished("WLAN CONNECTION ERROR!");		            	
	            } else {
                    timeoutTimer.start();
	            }
        	} else {
        		Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 73);
        	}
        } else {
        	Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 73);
        }
        Global.logger.newLine();
    }
    
    /**
     * Reads RSSI, MAC and version synchronously through readDeviceInfo rather than the state
     * machine; busy stays false, so characters arriving meanwhile are skipped by onData. A
     * negative return reports "WLAN CONNECTION ERROR!" and returns.
     */
    public final void refreshRssi() {
        if(WiFlyConnection.isConnected()) {
            if(!busy) {
                this.wifiBootSeen = 0;
	            for (Iterator it = this.listeners.iterator(); it.hasNext();) {
	                    ((StatusListener)it.next()).statusChanged("Refresh RSSI...");
	            }
	            Global.logger.print("Try to get RSSI...", Color.yellow);
	            this.eraseMode = false;
	            this.busy = false;
	            this.probing = false;
	            
	            port.removeConnectionListener(this);
	            port.addConnectionListener(this);
                
	            if (port.readDeviceInfo()< 0) {
	                for (Iterator it = this.listeners.iterator(); it.hasNext();) {
	                    ((StatusListener)it.next()).taskFinished("WLAN CONNECTION ERROR!");
	                }
	                return;
	            } else {
	                // Each value is cut at its first newline as in state 7, and the MAC also names
	                // the log file the same way.
	                String RSSI = new String();
			        if ((port.getRssi() != null) && (port.getRssi().length() > 0)) {
			        	int rssiPos = port.getRssi().indexOf('\n');
			        	RSSI = port.getRssi().substring(0, rssiPos);
			        }
			        String MAC = new String();
			        if ((port.getMac() != null) && (port.getMac().length() > 0)) {
			        	int macPos = port.getMac().indexOf('\n');
			        	MAC = port.getMac().substring(0, macPos);
			        }	
			        String VER = new String();
			        if ((port.getVersion() != null) && (port.getVersion().length() > 0)) {
			        	int verPos = port.getVersion().indexOf('\n');
			        	VER = port.getVersion().substring(0, verPos);
			        }
			        String macmac = null;
					String mac_start = "Mac Addr=";
					String mac_end = "\n";
					macmac = port.getMac().substring(port.getMac().indexOf(mac_start)+mac_start.length(), port.getMac().indexOf(mac_end)-1);
					macmac = macmac.replace(':','_');	
					
					Global.logger.newLine();
					Global.logger.openLogFile(Global.logDir + "/test_" + macmac + ".log");		
			        for (Iterator it = this.listeners.iterator(); it.hasNext();) {
			            ((StatusListener)it.next()).statusChanged(RSSI + "\n" + MAC + "\n" + VER);
			        }
			        
			        String temp_rssi = port.getRssi();
					
					//Parsing:
					int pos = RSSI.indexOf("RSSI=(-")+"RSSI=(-".length();
										
					// Parsed as in state 7: the number is the RSSI magnitude without its sign.
					String _str_rssi;
					
					_str_rssi = temp_rssi.substring(pos, RSSI.indexOf(") dBm"));
					
					int rssi = Integer.parseInt(_str_rssi);
					
					Global.logger.debug("Ver = " + VER);
					Global.logger.debug("MAC = " + MAC);
					Global.logger.debug("RSSI = " + _str_rssi + " ********** " + rssi);	
					
					Global.netFileListPanel.updateRssi(rssi);
					
					for (Iterator it = this.listeners.iterator(); it.hasNext();) {
						((StatusListener)it.next()).taskFinished("REFRESH RSSI OK!");
					}

	            }
	            Global.logger.newLine();
            } else {
                Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 74);
            }
        } else {
            Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 74);
        }
        Global.logger.newLine();
    }

    /**
     * Same as detectTarget, except fastStart is true, so state 7 writes the value 15 before ending
     * the probe.
     */
    public final void wifiFastStart() {
        if(WiFlyConnection.isConnected()) {
        	if(!busy) {
                this.wifiBootSeen = 0;
        	    for (Iterator it = this.listeners.iterator(); it.hasNext();) {
        	        ((StatusListener)it.next()).statusChanged("WIFI Fast Start...");
        	    }
    	 	    rxIndex = 0;
    		    rxBuffer = new char[16];
    		    idIndex = 0;
    		    idBytes = new char[8];
    	 	    Global.logger.print("WIFI fast start...", Color.yellow);
    	 	    this.eraseMode = false;
    	        this.busy = true;
    	        this.fastStart = true;
    	        this.probing = true;
    	        
    	        port.removeConnectionListener(this);
                port.addConnectionListener(this);
                
	            this.state = 0;
	            if(port.resetModule(1, Global.useUSBReset) < 0) {
		            Global.logger.print("RESET MCU FAILED! CONNECTION ERROR! ", Color.red);
		            Global.stopTimer();
		            this.busy = false;
		            if(timeoutTimer.isRunning()) this.timeoutTimer.stop();
		            Global.netFileListPanel.setActiveStatus(false);
		            this.eraseMode = false;
		            this.probing = false;
	    		    this.state = 16;
	    		    Global.logger.newLine();
	    		    for (Iterator it = this.listeners.iterator(); it.hasNext();) {
	    		    	((StatusListener)it.next()).taskFinished("WLAN CONNECTION ERROR!");
	    		    }              	
	            } else {
                    timeoutTimer.start();
	            }	            
        	} else {
        		Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 75);
        	}
        } else {
        	Global.showErrorDialog(Global.messages.getString("boot.error.comportNA"), Global.messages.getString("error.msgTitle"), 75);
        }
        Global.logger.newLine();
    }
	
    /**
     * Ends any session: clears busy and the mode flags and sets state 16, which no case handles,
     * so onData does nothing until an entry point sets state 0 again.
     */
    public final void abort() {
    	
        Global.stopTimer();
        this.busy = false;
        if(this.timeoutTimer.isRunning()) this.timeoutTimer.stop();
        Global.netFileListPanel.setActiveStatus(false);
         
        this.eraseMode = false;
        this.probing = false;
		this.state = 16;
		Global.logger.newLine();
    }
    
	/**
	 * Ends a successful session and reports size, CRC, file name and time; the summary uses
	 * memRange.end as the size and needs memRange and its file set, which upload and the erase
	 * path in state 11 provide.
	 */
	private void finish() {
	
		// Shows memRange.crc as four hex digits, padded with zeros. Example: 0xAB becomes
		// "00AB".
		String crc = (Integer.toHexString(this.memRange.crc).toUpperCase());
		while(crc.length() < 4) crc =  "0" + crc; 
        Global.stopTimer();
        
		if(this.timeoutTimer.isRunning()) this.timeoutTimer.stop();
		Global.logger.print("Task completed successfully! Time needed: " + Global.timerMillis + "ms", Color.green);
		// abort() runs before the listeners are told, so busy is already false when taskSucceeded() is
		// called.
		abort();
		for (Iterator it = this.listeners.iterator(); it.hasNext();) {
			StatusListener current = (StatusListener)it.next();
			current.statusChanged("Task completed successfully!\nSize: " + this.memRange.end + " bytes, CRC16: 0x" + crc +  "\nFile: " + this.memRange.file.getName() + "\nTime: " + Global.timerMillis + "ms");
			current.taskSucceeded();
		}
    }
    
    // Sends the next 512-byte page: 0xAA, command, address high/low, data, CRC16 (low, high), 0xAA
    private void sendBlock() {
    	packetBuf.setLength(0);
    	char c;
    	char b = 0;
    	int bCount = 0;
    	// True when the entry just taken is the last in the map, so the loop writes it once and
    	// then pads.
    	boolean empty = false;
    	int crc = 0xffff;

    	packetBuf.append('\u00aa');
    	crc = crcUpdate((char) crc, '\u00aa');

        if(dataIter.hasNext()) {
        	Map.Entry entry = (Map.Entry)dataIter.next();
        	if(!dataIter.hasNext()) empty = true; // the page starts with the last entry
        	
        	int pageH = 0;
	    	// Example: currentAddr 0x10200 on a board with memEnd above 0xFFFF gives high byte
	    	// 0x01 and low byte 0x02; on smaller boards the high byte stays 0. The low 8 address
	    	// bits are not sent.
	    	if(this.board.memEnd > 0xFFFF) pageH = (currentAddr >> 16) & 0xff;
		    int pageL = (currentAddr >> 8) & 0xff;
		    c = (char) pageH;                 // Set page high byte
        	b = (char) pageL;                 // Set page low byte
	        
		    packetBuf.append((char) commandCode);
		    packetBuf.append(c);
		    packetBuf.append(b);
        	crc = crcUpdate((char) crc, (char) commandCode);
		    crc = crcUpdate((char) crc, c);
		    crc = crcUpdate((char) crc, b);

        	// Trace with one entry left: it is written with empty true, no further next() is
        	// called, empty turns false, and the remaining 511 bytes are 0xFF. A sent page always
        	// holds 512 data bytes.
        	while(bCount < 512) {
        		// Pad the rest of the page with 0xFF once the data is used up
        		if(!dataIter.hasNext() & !empty) {
        			crc = crcUpdate((char)crc, (char)0xFF);
        			packetBuf.append((char)0xFF);
        			bCount++;
        			continue;
        		}
        		// Only the value is used, cast to a char; keys are ignored, so bytes land at
        		// consecutive addresses in map order whatever their keys.
        		b = (char) ((Integer) entry.getValue()).intValue();
        		crc = crcUpdate((char)crc, b);
        		packetBuf.append(b);

        		bCount++;
        		
	        	// At the 512th byte no entry is fetched, so the next page begins with a fresh
	        	// next() and no entry is skipped.
	        	if((bCount < 512) & !empty) {
	        		entry = (Map.Entry)dataIter.next();
	        		if(!dataIter.hasNext()) empty = true;
	        		else                    empty = false;
	        	} else empty = false; 
	        }
        	Global.logger.debug("Write " + (bCount) + "b @"+ currentAddr + " ; CRC16: 0x" + Integer.toHexString(crc).toUpperCase());

        	currentAddr += bCount;
        	// The CRC covers 0xAA, command, both address bytes and the 512 data bytes; it goes out
        	// low byte first, then the closing 0xAA, 519 characters in all.
        	packetBuf.append((char) (crc & 0xff));
        	crc >>= 8;
        	packetBuf.append((char) (crc & 0xff));
        	packetBuf.append('\u00aa');
        	
        	// When the iterator is empty on entry nothing is written, and packetBuf holds only the
        	// opening 0xAA.
        	port.write(packetBuf.toString());
        }
    }

	// Updates the CRC16 with one data byte
	private static char crcUpdate(char crcVal, char data) {
		// XORs the data with the low CRC byte, folds its low nibble into the high nibble, then
		// combines that byte shifted left 8, right 4 and left 3 with the old high CRC byte;
		// sendBlock starts from 0xFFFF.
		data ^= crcVal & 0xFF;
		data ^= data << 4;
		return (char) ((((data & 0xFF) << 8) | ((crcVal >> 8) & 0xFF)) ^ ((data & 0xFF) >> 4) ^ ((data & 0xFF) << 3));
	}

	/**
	 * Connection events do not change session state; only data and status messages are handled.
	 */
	@Override
	public final void onConnected() {}
	
	@Override
	public final void onDisconnected() {}
	
	@Override
	public final void onStatus(String message) {
        // Only the two timeout messages during a session are acted on; the "Timeout..." notice
        // goes out only while errorCount is 0, and the session is not aborted here.
        if (((message.equals("GET RESPONSE TIMEOUT!")) || (message.equals("WAIT RESPONSE TIMEOUT!"))) && this.busy) {
            Global.logger.print("############# NETLOAD TIMEOUT!", Color.RED);
            if (this.errorCount == 0)
            	for (Iterator it = this.listeners.iterator(); it.hasNext();)
            		((StatusListener)it.next()).statusChanged("Timeout...");
            for (Iterator it = this.listeners.iterator(); it.hasNext();) {
            	it.next();
            }
        }        	
	}
	
	/**
	 * Ignores null and listeners already present, so each listener gets each event once.
	 */
	public final void addListener(StatusListener listener) {
		if ((listener != null) && (!this.listeners.contains(listener)))
			this.listeners.add(listener);
	}
	
}
