/*
 * Turns characters from the serial port into display frames and display updates, and passes all
 * other text on as plain output. Each character is appended to incoming, and once a newline is
 * held, frames of the form <%(...)%> plus newline are cut out while the text before each frame
 * moves to pending. A CONNECT frame starts a fresh registry, CREATE frames fill it, and START
 * swaps it in for displays unless every display matches; any other frame carries data for a
 * registered display. errorCount caps on-screen error reports at ten until errorTimer's
 * ResetListener sets it back to zero.
 */
package milerex;

import java.awt.Color;
import java.util.Collection;
import java.util.StringTokenizer;

import javax.swing.Timer;

public final class DisplayReceiver implements ConnectionListener
{

    /**
     * Displays in use; START can replace its entries, and any format error hides them all and
     * clears it.
     */
    public ValueRegistry displays = new ValueRegistry();
    /**
     * Counts framing and parse errors. Below 10 each error is shown as a red message; from 10 on
     * it is only logged and errorTimer is restarted.
     */
    int errorCount = 0;

    /**
     * Characters not yet parsed; a frame whose end marker has not arrived waits here.
     */
    private StringBuffer incoming = new StringBuffer ();
    /**
     * Plain text cut out of incoming, in the order it was received, waiting to be passed on.
     */
    StringBuffer pending = new StringBuffer ();

    /**
     * While this is true, onCharReceived waits in 5 ms sleeps before appending to incoming.
     */
    boolean busy = false;


    /**
     * Both timers are given this receiver. transferTimer is started whenever text is added to
     * pending. errorTimer is restarted on each error from the tenth on, so ResetListener zeroes
     * the count once 400 ms pass with no new error.
     */
    Timer transferTimer = new Timer (50,new FlushListener(this));
    Timer errorTimer = new Timer (400,new ResetListener(this));

    /**
     * Registry built between CONNECT and START; it stays null until the first CONNECT frame.
     */
    private ValueRegistry newDisplays;

    /**
     * Registers with the shared serial port, so Global.serialPort must already be set when a
     * receiver is built.
     */
    public DisplayReceiver ()
    {

         // Registering here makes the port hand each received byte to onCharReceived.
         Global.serialPort.addListener(this);
    }


    /**
     * Runs once per received byte: it stores the character, then, while incoming holds a newline,
     * parses every complete frame in it. Parsing runs on every call after a newline is held, so a
     * frame left over from one call is handled when the next character arrives.
     */
    @Override
    public final void onCharReceived (char chin)
    {
        try
        {
            // Bytes that arrive while the uploader is busy or connecting are dropped instead of
            // stored; parsing still runs on what incoming already holds.
            WlanConfigurator bl = Global.fileListPanel.uploader;
            if (!(bl.busy || bl.connecting))
            {
            // control characters below TAB are stored as an empty square
            if (chin < 9)
            {
                while (busy)
                {
                    // An interrupted sleep is ignored and the loop just checks busy again.
                    try
                    {
                        Thread.sleep(5);
                    }
                    catch (Exception e) {}
                }
                incoming.append ('\u25a1');
            }
            else
            {
                while (busy)
                {
                    try
                    {
                        Thread.sleep(5);
                    }
                    catch (Exception e) {}
                }

                incoming.append (chin);
            }

            }
        }
        catch(Exception e)
        {
             // A failure while storing is only logged; the parse step below still runs.
             Global.logger.logException(e,"Serial reception parser Exception!");
        }

        try
        {
        if (incoming.indexOf("\n") > -1)       // got newline -> parse
        {
            // Example: incoming "ab<%(7,42)%>\n" gives startpos 2 and endpos 9.
            int startpos = incoming.indexOf("<%(");
            int endpos = incoming.indexOf(")%>\n");

            if (startpos > -1)              // start of valid datastring found?
            {
                // Handles frames one after another; the loop ends when no start and end pair is
                // left, or after the first end marker that comes before any start.
                while ((endpos > -1) && (startpos > -1))
                {
                    if (startpos > endpos)      // make sure the start is always BEFORE the end
                    {
                        // Stray end marker: it is reported like a format error, but the displays
                        // stay open.
                        if(errorCount < 10)
                        {
                            Global.logger.showMessage("DISPLAY RECEPTION ERROR! " + incoming,Color.RED);
                        }
                        else
                        {
                            if(errorTimer.isRunning()) errorTimer.restart();
                            else errorTimer.start();
                            Global.logger.logPlain("DISP ERR 10");
                        }

                        // Example: "x)%>\n<%(1,5)%>\n" has endpos 1 and startpos 5; removing the
                        // marker leaves startpos 1, "x" goes to pending, and incoming becomes
                        // "<%(1,5)%>\n", which is parsed on the next received character because
                        // incoming still holds a newline.
                        incoming.delete(endpos, endpos + 4);     // remove ")%>\n"
                        startpos -= 4;                           // the start moved left with it
                        pending.append(incoming.substring(0, startpos));    // put everything before estimated start into output
                        incoming.delete(0, startpos);              // remove this.incoming up to start position

                        if(!transferTimer.isRunning()) transferTimer.start();
                        errorCount++;
                        break;
                    }

                    // Every throw below happens after the frame has been removed from incoming, so
                    // after the error handling the loop goes on to the next frame.
                    try
                    {
                           // With the example above, datastring is "7,42"; the deletes then leave
                           // "ab" in pending and incoming empty.
                           String datastring = incoming.substring(startpos + 3, endpos);    // parse data between start "<%(" and end ")%>\n"


                        incoming.delete(startpos, endpos + 4);      // delete from this.incoming
                         pending.append(incoming.substring(0, startpos));    // put everything before estimated start into output
                        incoming.delete(0, startpos);              // remove this.incoming up to start position

                        if(!transferTimer.isRunning()) transferTimer.start();

                        // Consecutive commas give no empty token, so "1,,5" reads as two tokens,
                        // "1" and "5".
                        StringTokenizer strtok = new StringTokenizer(datastring, ",");     // split at comma
                        if (strtok.hasMoreElements())                               // at least one token?
                        {
                                String arg1 = strtok.nextToken();                            // get first token

                                // *** special strings control the connection handshake ***
                                if (arg1.equals("CONNECT"))
                                {
                                    // CONNECT has to come before CREATE and START, since both work
                                    // on newDisplays.
                                    Global.logger.showInfo("GOT DISPLAY CONNECT SIGNAL!");
                                    newDisplays = new ValueRegistry();
                                }
                                else if (arg1.equals("CREATE"))       // create a new display
                                {
                                    // CREATE,<id>,<name>,<type>,<prefix>,<unit>: any missing field
                                    // throws into the format-error path, and extra fields are read
                                    // and dropped. Example: "CREATE,3,Speed,1,v=,km/h" builds a
                                    // NumericDisplayFrame with id 3.
                                    DisplayFrame df = null;

                                    if (strtok.hasMoreElements())
                                    {
                                        int id = Integer.parseInt(strtok.nextToken());
                                        if (strtok.hasMoreElements())
                                        {
                                            String name = strtok.nextToken();
                                            if (strtok.hasMoreElements())
                                            {
                                                int type = Integer.parseInt(strtok.nextToken());
                                                if (strtok.hasMoreElements())
                                                {
                                                    String prefix = strtok.nextToken();
                                                    if (strtok.hasMoreElements())
                                                    {
                                                        String unit = strtok.nextToken();
                                                        while (strtok.hasMoreElements())        // any additional parameters will be ignored
                                                        {
                                                            strtok.nextToken();
                                                        }

                                                        Global.logger.showInfo("CREATE DISPLAY: " + id + ", " + name + ", " + type + ", " + prefix + ", " + unit);
                                                        // create display
                                                        if (type == 0) df = new DigitalDisplayFrame(id, name, "0", prefix, unit);
                                                        if (type == 1) df = new NumericDisplayFrame(id, name, "0", prefix, unit);
                                                        if (type == 2) df = new TextDisplayWindow(id, name, "0", prefix, unit);
                                                        if (type == 3) df = new TrendDisplayFrame(id, name, "0", prefix, unit);
                                                        if (type == 4) df = new WaveformFrame(id, name, "0", prefix, unit);

                                                        // A type outside 0 to 4 leaves df null, so that
                                                        // display is not registered and no error is
                                                        // reported.
                                                        if (df != null)
                                                        {
                                                            newDisplays.put(id, df);
                                                        }
                                                    }
                                                    else throw new HexFormatException("Unknown Display Data Format: " + chin);
                                                }
                                                else throw new HexFormatException("Unknown Display Data Format: " + chin);
                                            }
                                            else throw new HexFormatException("Unknown Display Data Format: " + chin);
                                        }
                                        else throw new HexFormatException("Unknown Display Data Format: " + chin);
                                    }
                                    else throw new HexFormatException("Unknown Display Data Format: " + chin);
                                }
                                else if (arg1.equals("START"))       // start receiving data
                                {
                                    // START compares the new set with the current one: counts must
                                    // match, and each old display needs a new one with the same
                                    // id, name, unit, prefix and titlePrefix.
                                    Global.logger.showInfo("GOT DISPLAY START DATA TRANSFER SIGNAL!");
                                    // do we have the same number of displays?
                                    boolean unchanged = (newDisplays.entries.size() == displays.entries.size());
                                    // If unchanged stays true, the old frames stay in use and the
                                    // frames built by the CREATE frames are not used.
                                    if (unchanged)
                                    {
                                        for (DisplayFrame dfold : (Collection<DisplayFrame>)displays.entries.values())
                                        {
                                            // Looked up by the old display's id; no match means
                                            // the lists differ.
                                            DisplayFrame dfnew = newDisplays.getByIndex(dfold.id);      // get corresponding display
                                            if (dfnew == null)
                                                { unchanged = false; break; }          // missing corresponding display

                                            // compare displays for any parameter change
                                            unchanged = (dfold.getName() == null && dfnew.getName() != null ? false :
                                                  (dfold.unit == null && dfnew.unit != null ? false :
                                                   (dfold.prefix == null && dfnew.prefix != null ? false :
                                                    (dfold.titlePrefix == null && dfnew.titlePrefix != null ? false :
                                                     dfold.id == dfnew.id && ((dfold.getName() == null && dfnew.getName() == null) || (dfold.getName().equals(dfnew.getName()))) &&
                                                     ((dfold.unit == null && dfnew.unit == null) || (dfold.unit.equals(dfnew.unit))) &&
                                                     ((dfold.prefix == null && dfnew.prefix == null) || (dfold.prefix.equals(dfnew.prefix))) &&
                                                     ((dfold.titlePrefix == null && dfnew.titlePrefix == null) || (dfold.titlePrefix.equals(dfnew.titlePrefix)))))));

                                             // Leaving at the first mismatch keeps unchanged false
                                             // for the step below.
                                             if (!unchanged)
                                             break;                                   // mismatch found
                                        }
                                    }

                                    // unchanged is false here when the counts differ or a display was changed.
                                    if (!unchanged)             // new number of displays
                                    {
                                        // Old frames are hidden and the registry is cleared before
                                        // the new map is assigned; after the assignment displays
                                        // and newDisplays share that one entries map until the
                                        // next CONNECT makes a new registry.
                                        Global.logger.showInfo("New Display list - closing old displays (if any)...");
                                        for (DisplayFrame element : (Collection<DisplayFrame>)displays.entries.values())
                                            if (element != null)
                                            {
                                                Global.logger.showInfo("Closing: " + element.getName());
                                                element.setVisible(false); 
                                            }

                                        displays.clear(); // remove old registered displays

                                        // register new displays
                                        displays.entries = newDisplays.entries;
                                        Global.logger.showInfo("Done!");
                                    }
                                else
                                    Global.logger.showInfo("Display list has not changed.");
                            }
                            else              // real data
                            {                            
                                // Data frame: the first token is the display id as text and is
                                // used as the key; an unknown id throws, which hides every
                                // display.
                                if (displays.entries.containsKey(arg1))      // this should be the id
                                {
                                    // Text frame: <id>,<fontSize>,<textColor>. Both values must be
                                    // integers; the display's text is then shown in that size and color.
                                    if (displays.getByKey(arg1) instanceof TextDisplayWindow)
                                    {
                                        if (strtok.hasMoreElements())
                                            ((TextDisplayWindow)displays.getByKey(arg1)).fontSize = Integer.parseInt(strtok.nextToken());                // set text size

                                        else throw new HexFormatException("Unknown Display Data Format: " + chin);

                                        if (strtok.hasMoreElements())
                                            ((TextDisplayWindow)displays.getByKey(arg1)).colorIndex = Integer.parseInt(strtok.nextToken());                // text color

                                        else throw new HexFormatException("Unknown Display Data Format: " + chin);

                                        ((TextDisplayWindow)displays.getByKey(arg1)).repaintContent();
                                    }
                                    else if (displays.getByKey(arg1) instanceof WaveformFrame)
                                    {
                                        // Waveform frame: <id>,<count>, then count pairs of value
                                        // and time, each added as a Sample to the frame's pending
                                        // list before one repaint. Example: "5,2,10,100,12,200"
                                        // adds (10,100) and (12,200); a count of 0 or less adds
                                        // nothing but still repaints.
                                        int count = 0;
                                        int value = 0;
                                        if (strtok.hasMoreElements())
                                        {
                                            count = Integer.parseInt(strtok.nextToken());           // number of samples
                                            while (count-- > 0)
                                            {
                                                if (strtok.hasMoreElements())
                                                {
                                                    value = Integer.parseInt(strtok.nextToken());   // value
                                                    if (strtok.hasMoreElements())                   // time
                                                        ((WaveformFrame)displays.getByKey(arg1)).pending.add(new Sample((float)value, Integer.parseInt(strtok.nextToken())));
                                                    else throw new HexFormatException("Unknown Display Data Format: " + chin);      // time missing
                                                }
                                                else throw new HexFormatException("Unknown Display Data Format: " + chin);          // value missing
                                            }

                                            ((WaveformFrame)displays.getByKey(arg1)).repaintContent();
                                        }
                                        else throw new HexFormatException("Unknown Display Data Format: " + chin);

                                    }
                                    else if (displays.getByKey(arg1) instanceof TrendDisplayFrame)
                                    {
                                        // Trend frame: <id>,<value>,<time>; the value is parsed as
                                        // an int and widened to float, the sample goes into the
                                        // graph, and the sample's value, formatted by
                                        // Float.toString, becomes the display's text.
                                        float value = 0;
                                        if (strtok.hasMoreElements())
                                            value = (float) Integer.parseInt(strtok.nextToken());               // value
                                        else throw new HexFormatException("Unknown Display Data Format: " + chin);

                                        if (strtok.hasMoreElements())                                         // time
                                        {
                                            TrendDisplayFrame tdf = ((TrendDisplayFrame)displays.getByKey(arg1));
                                            Sample sample = new Sample(value, Integer.parseInt(strtok.nextToken()));
                                            tdf.graph.addSample(sample);
                                            tdf.setData(Float.toString(sample.value));

                                            // Started only when idle, so a stream of samples does
                                            // not keep restarting the frame's timer.
                                            if (!tdf.timer.isRunning()) tdf.timer.start();
                                        }                                     
                                        else throw new HexFormatException("Unknown Display Data Format: " + chin);     // time missing
                                    }
                                    else
                                    {
                                        // Any other display type: <id>,<text>, and the second
                                        // token is passed to setData as it is.
                                        if (strtok.hasMoreElements())
                                            displays.getByKey(arg1).setData(strtok.nextToken());    // set all other data
                                           else throw new HexFormatException("Unknown Display Data Format: " + chin);
                                     }

                                    // skip & ignore the rest of the tokens
                                    while (strtok.hasMoreElements()) strtok.nextToken();
                                }
                                else throw new HexFormatException("Unknown Display: " + arg1);
                            }

                            // next data set...
                        }
                    }

                    catch (Exception e) {
                             
                                // close open displays
                                   try
                                   {
                                        // A failure in any frame hides all displays and empties
                                        // the registry, so later data frames fail as unknown until
                                        // a new START registers displays again.
                                        Global.logger.showInfo("Display format error, closing Displays...");
                                        if (displays.entries.size() > 0)
                                        {
                                            for (DisplayFrame element : (Collection<DisplayFrame>)displays.entries.values())
                                                if (element != null)
                                                {
                                                    Global.logger.showInfo("Closing: " + element.getName());
                                                    element.setVisible(false);
                                                }

                                            displays.clear(); // remove old displays
                                        }
                                     }
                                     catch(Exception ex)
                                    {
                                         Global.logger.logException(ex,"Display format error 11");
                                    }

                                    // The first ten errors are shown along with the unparsed rest
                                    // of incoming; later ones only go to the log, and each of them
                                    // restarts errorTimer.
                                    if(errorCount < 10)
                                    {
                                        Global.logger.showMessage("DISPLAY FORMAT RECEPTION ERROR! " + incoming,Color.RED);
                                        Global.logger.appendException(e,"DISPLAY FORMAT RECEPTION ERROR!");
                                    }
                                    else
                                    {
                                        if(errorTimer.isRunning()) errorTimer.restart();
                                        else errorTimer.start();
                                        Global.logger.logPlain("DISPLAY FORMAT RECEPTION ERROR! " + incoming);
                                        Global.logger.appendException(e,"DISP FORMAT ERR 10");
                                    }
                                    errorCount++;
                    }

                    // Looked up again because incoming has been shortened; after the
                    // "ab<%(7,42)%>\n" example both are -1 and the loop ends.
                    startpos = incoming.indexOf("<%(");     // get another start-point
                    endpos = incoming.indexOf(")%>\n");     // get another end

                    }
            }
            else      // there are newlines but no valid commands, put everything until last newline for output
            {
               // No frame start: everything up to and including the last newline moves to pending.
               // Example: "abc\nde" sends "abc\n" and leaves "de" in incoming.
               int last = incoming.lastIndexOf("\n");
                pending.append(incoming.substring(0, last+1));
                incoming.delete(0, last+1);

                if(!transferTimer.isRunning()) transferTimer.start();
            }

            // we have leftovers? do we have a new start-point??
            if ((incoming.indexOf("<") < (incoming.length()-3))  && (startpos = incoming.indexOf("<%(")) > -1)
            {
                // Text before a frame start that has not been parsed yet moves to pending, so
                // incoming begins at that frame. Example: "xy<%(4,1" sends "xy" and keeps
                // "<%(4,1".
                pending.append(incoming.substring(0, startpos));    // put everything before estimated start into output
                incoming.delete(0, startpos);    // remove all until start

                if(!transferTimer.isRunning()) transferTimer.start();
            }
            }
        }catch (Exception e)			// catches internal parser Exceptions
         {
                // Catches failures outside the handling of a single frame and uses the same
                // ten-error limit as the frame errors.
                if(errorCount < 10)
                {
                    Global.logger.logException(e,"Display parser Exception!");
                }
                else
                {
                     if(errorTimer.isRunning()) errorTimer.restart();
                     else errorTimer.start();
                     Global.logger.appendException(e,"DISP PARSE ERR 10");
                }

                errorCount++;
        }
    }

    /**
     * Nothing to do here. The port calls onPortClosed on disconnect.
     */
    @Override
     public final void onPortClosed()
    {
    }

    /**
     * Nothing to do here. The port calls onPortOpened each time it opens.
     */
    @Override
    public final void onPortOpened()
    {
    }
}
