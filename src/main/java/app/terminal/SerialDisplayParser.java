/*
 * Splits an incoming serial character stream into plain terminal text and framed display packets
 * that create and update display windows. Each character arrives through onChar and is buffered in
 * pending; once a line end is present, complete "<%(...)%>\n" packets are cut out and interpreted,
 * and the text around them moves to parsed for the 50 ms flush timer. A CONNECT packet starts a
 * new pending display list, CREATE packets fill it, and START keeps the current displays if the
 * list is identical, otherwise hides them and adopts the new list. Other packets address an
 * existing display by name, and any malformed packet hides and clears every display.
 */
package app.terminal;

import java.awt.Color;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.Timer;

public final class SerialDisplayParser implements SerialListener {
	public ItemRegistry displays = new ItemRegistry();
	/**
	 * Counts reception and format errors; below ten each error is logged in full, and from ten on
	 * only a short warning is logged and errorTimer is (re)started.
	 */
	int errorCount = 0;
	/**
	 * Raw characters not yet classified as terminal text or packet data.
	 */
	StringBuffer pending = new StringBuffer();
	/**
	 * Terminal text already separated from packets, waiting for the flush timer started alongside
	 * each append.
	 */
	StringBuffer parsed = new StringBuffer();
	/**
	 * While set, onChar spins in 5 ms sleeps before appending, so the receiving thread blocks
	 * until it is cleared elsewhere.
	 */
	boolean paused = false;
	Timer flushTimer = new Timer(50, new FlushAction(this));
	Timer lineTimeout = new Timer(250, new LineTimeoutAction(this));
	Timer errorTimer = new Timer(400, new TimerStopListener(this));
	/**
	 * Display list being assembled between a CONNECT and a START packet; it stays null until the
	 * first CONNECT, so a START or CREATE before that throws and takes the format-error path.
	 */
	private ItemRegistry pendingDisplays;

	public SerialDisplayParser() {
		// Registers with the shared serial port so every received character reaches onChar.
		AppContext.serialPort.addListener(this);
	}

	@Override
	public final void onChar(char input) {
		try {
			// While the bootloader is active, characters are dropped, but the parsing below still
			// runs over whatever is already pending.
			if (!AppContext.config.bootloader.active) {
				// control characters below tab are shown as a placeholder box
				if (input < 9) {
					while (paused) {
						try {
							Thread.sleep(5);
						} catch (Exception e) {
						}
					}
					pending.append('\u25A1');
				} else {
					while (paused) {
						try {
							Thread.sleep(5);
						} catch (Exception e) {
						}
					}
					pending.append(input);
				}
			}
		} catch (Exception exception) {
			AppContext.logger.error(exception, "Serial reception parser Exception!");
		}
		try {
			// Nothing is parsed until a line end is buffered, because a packet trailer ends in
			// '\n'.
			if (pending.indexOf("\n") > -1 || pending.indexOf("\r") > -1) {
				// display packets are framed as "<%(" ... ")%>\n"
				int packetStart;
				int packetEnd = pending.indexOf(")%>\n");
				if ((packetStart = pending.indexOf("<%(")) > -1) {
					// Loops while both an opener and a trailer remain, re-searching after each
					// removal, so several packets arriving in one burst are all handled in order.
					for (; packetEnd > -1 && packetStart > -1; packetStart = pending.indexOf("<%("), packetEnd = pending.indexOf(")%>\n")) {
						// A trailer before the first opener is a stray fragment: e.g. pending
						// "a)%>\nxx<%(" has packetEnd 1 and packetStart 7; deleting the trailer
						// gives "axx<%(", the opener is now at 3, "axx" goes to parsed and "<%("
						// stays pending.
						if (packetStart > packetEnd) {
							if (errorCount < 10) {
								AppContext.logger.colored("DISPLAY RECEPTION ERROR! " + pending, Color.RED);
							} else {
								if (errorTimer.isRunning()) {
									errorTimer.restart();
								} else {
									errorTimer.start();
								}
								AppContext.logger.warning("DISP ERR 10");
							}
							pending.delete(packetEnd, packetEnd + 4);
							// the opener has moved four places left with the trailer gone
							packetStart -= 4;
							parsed.append(pending.substring(0, packetStart));
							pending.delete(0, packetStart);
							if (!flushTimer.isRunning()) {
								flushTimer.start();
							}
							errorCount++;
							// Leaves the loop after one stray trailer; a later character arrival
							// resumes parsing the remaining buffer.
							break;
						}
						try {
							// For pending "hi<%(V,5)%>\n", packetStart is 2 and packetEnd is 8, so
							// data is "V,5"; deleting 2 through 11 leaves "hi", which moves to
							// parsed, and pending becomes empty.
							String data = pending.substring(packetStart + 3, packetEnd);
							// The packet is removed before interpretation, so a packet that later
							// fails to parse is dropped rather than retried.
							pending.delete(packetStart, packetEnd + 4);
							parsed.append(pending.substring(0, packetStart));
							pending.delete(0, packetStart);
							if (!flushTimer.isRunning()) {
								flushTimer.start();
							}
							StringTokenizer tokenizer;
							if ((tokenizer = new StringTokenizer(data, ",")).hasMoreElements()) {
								String displayName = tokenizer.nextToken();
								Display display = null;
								if (displayName.equals("CONNECT")) {
									AppContext.logger.info("GOT DISPLAY CONNECT SIGNAL!");
									pendingDisplays = new ItemRegistry();
								} else if (displayName.equals("CREATE")) {
									// CREATE needs five fields in the order id, label, format,
									// unit, name; any missing field throws, and extra trailing
									// fields are discarded.
									if (tokenizer.hasMoreElements()) {
										int id = Integer.parseInt(tokenizer.nextToken());
										if (tokenizer.hasMoreElements()) {
											String label = tokenizer.nextToken();
											if (tokenizer.hasMoreElements()) {
												int format = Integer.parseInt(tokenizer.nextToken());
												if (tokenizer.hasMoreElements()) {
													String unit = tokenizer.nextToken();
													if (tokenizer.hasMoreElements()) {
														String name = tokenizer.nextToken();
														while (tokenizer.hasMoreElements()) {
															tokenizer.nextToken();
														}
														AppContext.logger.info("CREATE DISPLAY: " + id + ", " + label + ", " + format + ", " + unit + ", " + name);
														// Format codes 0 to 4 select the display class; any
														// other code leaves display null, so the entry is
														// silently skipped.
														if (format == 0) {
															display = new TextDisplay(id, label, "0", unit, name);
														}
														if (format == 1) {
															display = new ValueDisplay(id, label, "0", unit, name);
														}
														if (format == 2) {
															display = new CounterDisplay(id, label, "0", unit, name);
														}
														if (format == 3) {
															display = new GraphDisplay(id, label, "0", unit, name);
														}
														if (format == 4) {
															display = new BarDisplay(id, label, "0", unit, name);
														}
														if (display != null) {
															pendingDisplays.putEntry(id, display);
														}
													} else {
														throw new DisplayFormatException("Unknown Display Data Format: " + input);
													}
												} else {
													throw new DisplayFormatException("Unknown Display Data Format: " + input);
												}
											} else {
												throw new DisplayFormatException("Unknown Display Data Format: " + input);
											}
										} else {
											throw new DisplayFormatException("Unknown Display Data Format: " + input);
										}
									} else {
										throw new DisplayFormatException("Unknown Display Data Format: " + input);
									}
								} else if (displayName.equals("START")) {
									boolean match;
									AppContext.logger.info("GOT DISPLAY START DATA TRANSFER SIGNAL!");
									// the list is unchanged only if every current display has an identical pending one
									if ((match = pendingDisplays.entries.size() == displays.entries.size())) {
										Display oldDisplay;
										Display pendingDisplay;
										Iterator iterator = displays.entries.values().iterator();
										Display display2;
										while (iterator.hasNext()) {
											display2 = (Display) iterator.next();
											if (pendingDisplays.getEntry(display2.id) == null) {
												match = false;
												break;
											}
											pendingDisplay = pendingDisplays.getEntry(display2.id);
											oldDisplay = display2;
											// An entry counts as unchanged only if id, name,
											// label, unit and format match, with a null field
											// matching only another null, so a null on the old
											// side and a value on the pending side counts as a
											// change.
											if (!(oldDisplay.getName() == null && pendingDisplay.getName() != null
													|| oldDisplay.label == null && pendingDisplay.label != null
													|| oldDisplay.unit == null && pendingDisplay.unit != null
													|| oldDisplay.format == null && pendingDisplay.format != null)
													&& oldDisplay.id == pendingDisplay.id
													&& (oldDisplay.getName() == null && pendingDisplay.getName() == null || oldDisplay.getName().equals(pendingDisplay.getName()))
													&& (oldDisplay.label == null && pendingDisplay.label == null || oldDisplay.label.equals(pendingDisplay.label))
													&& (oldDisplay.unit == null && pendingDisplay.unit == null || oldDisplay.unit.equals(pendingDisplay.unit))
													&& (oldDisplay.format == null && pendingDisplay.format == null || oldDisplay.format.equals(pendingDisplay.format))) {
												continue;
											}
											match = false;
											break;
										}
									}
									// On any difference, every old display is hidden before the
									// registry is cleared and switched to the pending entries, so
									// no window from the previous list stays visible.
									if (!match) {
										AppContext.logger.info("New Display list - closing old displays (if any)...");
										for (Display display3 : (Collection<Display>) displays.entries.values()) {
											Display oldDisplay;
											if ((oldDisplay = display3) != null) {
												AppContext.logger.info("Closing: " + oldDisplay.getName());
												oldDisplay.setVisible(false);
											}
										}
										displays.clear();
										// The registry now shares the pending list's entry map, so
										// a later CREATE before the next CONNECT adds to the live
										// displays as well.
										displays.entries = pendingDisplays.entries;
										AppContext.logger.info("Done!");
									} else {
										AppContext.logger.info("Display list has not changed.");
									}
								} else if (displays.entries.containsKey(displayName)) {
									// Counter packets carry two integers, count then total;
									// missing either throws.
									if (displays.getEntryByName(displayName) instanceof CounterDisplay) {
										if (tokenizer.hasMoreElements()) {
											((CounterDisplay) displays.getEntryByName(displayName)).count = Integer.parseInt(tokenizer.nextToken());
											if (tokenizer.hasMoreElements()) {
												((CounterDisplay) displays.getEntryByName(displayName)).total = Integer.parseInt(tokenizer.nextToken());
											} else {
												throw new DisplayFormatException("Unknown Display Data Format: " + input);
											}
										} else {
											throw new DisplayFormatException("Unknown Display Data Format: " + input);
										}
									} else if (displays.getEntryByName(displayName) instanceof BarDisplay) {
										// Bar packets carry a sample count followed by that many
										// value,time pairs; for "B,2,10,1,20,2" two samples are
										// added, and any short pair throws after the earlier
										// samples were already added.
										int noOfSamples;
										float value = 0;
										int time = 0;
										if (tokenizer.hasMoreElements()) {
											noOfSamples = Integer.parseInt(tokenizer.nextToken());
											while (noOfSamples > 0) {
												if (tokenizer.hasMoreElements()) {
													value = Integer.parseInt(tokenizer.nextToken());
													if (tokenizer.hasMoreElements()) {
														time = Integer.parseInt(tokenizer.nextToken());
														((BarDisplay) displays.getEntryByName(displayName)).samples.add(new Sample(value, time));
														noOfSamples--;
													} else {
														throw new DisplayFormatException("Unknown Display Data Format: " + input);
													}
												} else {
													throw new DisplayFormatException("Unknown Display Data Format: " + input);
												}
											}
											((BarDisplay) displays.getEntryByName(displayName)).clear();
										} else {
											throw new DisplayFormatException("Unknown Display Data Format: " + input);
										}
									} else if (displays.getEntryByName(displayName) instanceof GraphDisplay) {
										float value = 0;
										if (tokenizer.hasMoreElements()) {
											// Graph values are parsed as integers and stored as
											// floats, so a decimal value such as "1.5" throws a
											// NumberFormatException and takes the error path.
											value = Integer.parseInt(tokenizer.nextToken());
											if (tokenizer.hasMoreElements()) {
												GraphDisplay graphDisplay = (GraphDisplay) displays.getEntryByName(displayName);
												Sample sample = new Sample(value, Integer.parseInt(tokenizer.nextToken()));
												graphDisplay.samples.add(sample);
												graphDisplay.setValue(Float.toString(sample.value));
												// Starts the graph's own timer on its first sample,
												// leaving it running for later samples.
												if (!graphDisplay.timer.isRunning()) {
													graphDisplay.timer.start();
												}
											} else {
												throw new DisplayFormatException("Unknown Display Data Format: " + input);
											}
										} else {
											throw new DisplayFormatException("Unknown Display Data Format: " + input);
										}
									} else if (tokenizer.hasMoreElements()) {
										// Any other display type takes the next field as its value
										// verbatim.
										displays.getEntryByName(displayName).setValue(tokenizer.nextToken());
									} else {
										throw new DisplayFormatException("Unknown Display Data Format: " + input);
									}
								} else {
									// A packet naming no known display is treated as a format
									// error, which also closes all current displays.
									throw new DisplayFormatException("Unknown Display: " + displayName);
								}
								while (tokenizer.hasMoreElements()) {
									tokenizer.nextToken();
								}
							}
						} catch (Exception exception) {
							// Every interpretation failure hides and clears all displays, so the
							// device must resend CONNECT, CREATE and START to restore them.
							try {
								AppContext.logger.info("Display format error, closing Displays...");
								if (displays.entries.size() > 0) {
									for (Display display : (Collection<Display>) displays.entries.values()) {
										Display oldDisplay;
										if ((oldDisplay = display) != null) {
											AppContext.logger.info("Closing: " + oldDisplay.getName());
											oldDisplay.setVisible(false);
										}
									}
									displays.clear();
								}
							} catch (Exception exception2) {
								AppContext.logger.error(exception2, "Display format error 11");
							}
							if (errorCount < 10) {
								AppContext.logger.colored("DISPLAY FORMAT RECEPTION ERROR! " + pending, Color.RED);
								AppContext.logger.info(exception, "DISPLAY FORMAT RECEPTION ERROR!");
							} else {
								if (errorTimer.isRunning()) {
									errorTimer.restart();
								} else {
									errorTimer.start();
								}
								AppContext.logger.warning("DISPLAY FORMAT RECEPTION ERROR! " + pending);
								AppContext.logger.info(exception, "DISP FORMAT ERR 10");
							}
							errorCount++;
						}
					}

				} else {
					// Without an opener, everything through the last '\n', or the last '\r' when
					// there is no '\n', becomes terminal text, and a trailing partial line stays
					// pending.
					int lastNewlineIndex = pending.lastIndexOf("\n");
					int lastCarriageReturnIndex = pending.lastIndexOf("\r");
					if (lastNewlineIndex > -1) {
						parsed.append(pending.substring(0, lastNewlineIndex + 1));
						pending.delete(0, lastNewlineIndex + 1);
					} else if (lastCarriageReturnIndex > -1) {
						parsed.append(pending.substring(0, lastCarriageReturnIndex + 1));
						pending.delete(0, lastCarriageReturnIndex + 1);
					}
					if (!flushTimer.isRunning()) {
						flushTimer.start();
					}
				}
				int firstDisplayMarkerIndex;
				// The opener search is skipped while the first '<' is among the last three
				// characters, since an opener there may still be arriving; otherwise text before
				// the opener moves to parsed so pending starts at the next packet.
				if (pending.indexOf("<") < pending.length() - 3) {
					if ((firstDisplayMarkerIndex = pending.indexOf("<%(")) > -1) {
						parsed.append(pending.substring(0, firstDisplayMarkerIndex));
						pending.delete(0, firstDisplayMarkerIndex);
						if (!flushTimer.isRunning()) {
							flushTimer.start();
						}
					}
				}
				// Each line end restarts a running lineTimeout, while a chunk with no line end
				// starts it if stopped, so the timer tracks how long text has waited without a
				// line end.
				if (lineTimeout.isRunning()) {
					lineTimeout.restart();
				}
			} else if (!lineTimeout.isRunning()) {
				lineTimeout.start();
			}
		} catch (Exception exception) {
			// Rate-limited the same way as packet errors: full logging for the first ten errors,
			// then a brief message and an errorTimer restart.
			if (errorCount < 10) {
				AppContext.logger.error(exception, "Display parser Exception!");
			} else {
				if (errorTimer.isRunning()) {
					errorTimer.restart();
				} else {
					errorTimer.start();
				}
				AppContext.logger.info(exception, "DISP PARSE ERR 10");
			}
			errorCount++;
		}
	}

	@Override
	public final void onOpen() {
	}

	@Override
	public final void onClose() {
	}
}
