/*
 * Implements the terminal tab: each line typed into the input field is echoed into a styled output
 * document and then either handled as a dot-command (.help, .clear, .n followed by numbers) or
 * sent out through the serial port in mode 0 or the network loader in mode 1. All output goes
 * through printToConsole, which maps colors to the theme, trims the document once it passes 131072
 * characters and then calls updateLayout. A pending-newline prefix shared by printLine and
 * printToConsole decides where lines break. setTheme must run before anything is printed, because
 * printToConsole reads the theme string.
 */
package milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Console tab that echoes typed lines and sends them through Global.serialPort (mode 0) or the
 * network link Global.loader (mode 1). Output goes into
 * one styled document, and the input row sits below it in a panel without a layout manager,
 * positioned by updateLayout.
 */
public
final class Terminal
extends BasePanel
implements ActionListener,
           AdjustmentListener,
           ComponentListener,
           FocusListener,
           KeyListener,
           MouseListener {

    /**
     * outerPanel holds the scroll pane, contentPanel (which has no layout manager) holds the
     * output pane and the input row, and inputPanel puts the prompt to the left of the input
     * field.
     */
    private JPanel outerPanel = new JPanel();
    private JPanel contentPanel = new JPanel();
    private JPanel inputPanel = new JPanel();

    /**
     * The field is created with 2 columns; its real width comes from the preferred size that
     * updateLayout sets.
     */
    private JTextField inputField = new JTextField("",2);
    public JTextPane outputPane = new JTextPane();
    private JScrollPane scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                     ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    /**
     * All terminal output is inserted into this document, so its length is what the size cap in
     * printToConsole checks.
     */
    private DefaultStyledDocument document = (DefaultStyledDocument) outputPane.getStyledDocument();
    /**
     * One attribute set is shared: printToConsole overwrites its foreground on every call, and
     * setTheme reuses it to recolor existing text.
     */
    private SimpleAttributeSet attributes = new SimpleAttributeSet();

    private JTextField promptField = new JTextField("# ");

    /**
     * Holds "\n" after printLine and "" otherwise. Each print inserts it before its own text, so a
     * line is only ended when the next print arrives. For example, printLine("a") followed by
     * printToConsole("b") appends "a" and then "\nb".
     */
    private String lastLinePrefix = new String();
    /**
     * True after a print that had no pending "\n" in front of it, meaning the current line is
     * still open; keyTyped then puts an extra "\n" in front of its echo.
     */
    private boolean lastActionWasNewline = false;

    /**
     * Default color for printLine(String); setTheme sets it.
     */
    private Color lastPrintColor = Color.LIGHT_GRAY;
    private Color bannerColor = Color.WHITE;

    private String theme;

    private JFileChooser fileChooser = new JFileChooser();
    /**
     * Its color field is set by each branch of setTheme.
     */
    private ColoredCaret caret = new ColoredCaret();

    /* colors for the light-blue themes */
    private Color terminalTEXTBackgroundColor = new Color( 225, 235, 240 );
    private Color terminalTEXTForegroundColor = new Color(   0,   0,   0 );
    private Color terminalPROMPTForegroundColor = new Color( 0, 0,   0 );

    /**
     * Started when printToConsole trims the document; while it runs, printToConsole skips its own
     * updateLayout call.
     */
    Timer scrollTimer = new Timer(250,new ScrollTimerListener(this));

    /** 0 = serial port, 1 = network link. */
    private int mode;

    public
    Terminal ( int mode ) {
        super();
        this.mode = mode;

       // Runs first so that theme, lastPrintColor and bannerColor are set before the banner is
       // printed.
       this.setTheme(Global.terminalTheme);
       this.inputField.setEditable(true);
       this.inputField.setCaret(caret);
       this.inputField.addKeyListener(this);
       this.inputField.setFont(new Font("Monospaced", Font.PLAIN, 11));
       this.inputField.setBorder(BorderFactory.createEmptyBorder());
       this.outputPane.setFont(new Font("Monospaced", Font.PLAIN, 11));
       this.outputPane.setEditable(false);
       this.outputPane.addMouseListener(this);
       // Only when selection is disabled does focus on the output pane go to focusGained, which
       // sends it on to the input field unless text is selected.
       if ( !Global.allowTextSelection )
       this.outputPane.addFocusListener(this);
       this.addFocusListener(this);

       this.inputPanel.setLayout(new BorderLayout());
       this.promptField.setBorder(new EmptyBorder(0,3,0,0));
       this.promptField.setEditable(false);
       this.promptField.setPreferredSize(new Dimension(16,10));
       this.promptField.setBounds(0,0,16,10);
       this.promptField.setFont(new Font("Monospaced", Font.PLAIN, 11));
       this.inputPanel.add(this.promptField,BorderLayout.WEST);
       this.inputPanel.add(this.inputField,BorderLayout.CENTER);

       // With a null layout, children get no size unless updateLayout sets their bounds.
       this.contentPanel.setLayout(null);
       this.contentPanel.add(this.outputPane);
       this.outputPane.setAutoscrolls(true);
       this.contentPanel.add(this.inputPanel);
       this.contentPanel.setAutoscrolls(true);

       this.scrollPane.setViewportView(this.contentPanel);
       this.scrollPane.setAutoscrolls(true);
       this.scrollPane.setDoubleBuffered(true);

       this.outerPanel.setLayout(new BorderLayout());
       this.outerPanel.add(this.scrollPane,BorderLayout.CENTER);
       this.setLayout(new GridLayout(1,1));
       this.add(this.outerPanel);

       // componentResized only reacts when the source is this panel, so resizing the output pane
       // itself does not run updateLayout.
       this.addComponentListener(this);
       this.outputPane.addComponentListener(this);

       this.scrollPane.updateUI();
       this.scrollPane.getViewport().updateUI();

       this.scrollPane.getVerticalScrollBar().setBlockIncrement(25);
       this.scrollPane.getVerticalScrollBar().setUnitIncrement(10);
       this.promptField.repaint();
       this.promptField.updateUI();

       this.outerPanel.addFocusListener( this );
       this.promptField.addFocusListener( this );

       this.contentPanel.addMouseListener( this );
       this.outerPanel.addMouseListener( this );
       this.addMouseListener( this );

       this.outputPane.setText("");
       this.inputField.setText("");
       // bannerColor is the banner text color chosen by setTheme.
       this.printToConsole("RobotLoader Terminal",this.bannerColor);
       this.printLine(" - type \".help\" for command list!");

       // Saves start in the working directory, and the filter shows folders and .txt files.
       this.fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
       this.fileChooser.setFileFilter(new TextFileFilter());
    }

    /**
     * Recolors the prompt, input, output and background, and resets the caret, default print color
     * and banner color. Any theme name other than the two light-blue ones falls into the black
     * branch. Null calls this method again with "Black/White (Standard)", which lands in that
     * branch, so theme is never left null.
     */
    public final
    void setTheme ( String theme )
    {
        this.theme = theme;

        if ( this.theme != null ) {
            if ( this.theme.equals("Light-Blue/Black") ) {

               this.inputField.setBackground(this.terminalTEXTBackgroundColor);
               this.inputField.setForeground(this.terminalPROMPTForegroundColor);
               this.inputField.setCaretColor(this.terminalPROMPTForegroundColor);
               this.outputPane.setBackground(this.terminalTEXTBackgroundColor);
               this.outputPane.setForeground(this.terminalTEXTForegroundColor);
               this.outputPane.setCaretColor(this.terminalTEXTForegroundColor);
               this.promptField.setForeground(this.terminalPROMPTForegroundColor);              
               this.promptField.setBackground(this.terminalTEXTBackgroundColor);
               this.contentPanel.setBackground(this.terminalTEXTBackgroundColor);
               this.inputPanel.setBackground(this.terminalTEXTBackgroundColor);
               this.lastPrintColor = this.terminalTEXTForegroundColor;
               // In this theme the banner takes the prompt color.
               this.bannerColor = this.terminalPROMPTForegroundColor;
               this.caret.color = this.terminalTEXTForegroundColor;

               StyleConstants.setForeground(this.attributes,Color.BLACK);
               // Replacing the attributes over the whole document (replace = true) gives all
               // existing text one color, including runs that were printed red, yellow or green.
               this.document.setCharacterAttributes(0,this.document.getLength(),this.attributes,true);
            }
            else if ( this.theme.equals("Blue/White") ) {

               this.inputField.setBackground(this.terminalTEXTBackgroundColor);
               this.inputField.setForeground(this.terminalPROMPTForegroundColor);
               this.inputField.setCaretColor(this.terminalPROMPTForegroundColor);
               this.outputPane.setBackground(this.terminalTEXTBackgroundColor);
               this.outputPane.setForeground(this.terminalTEXTForegroundColor);
               this.outputPane.setCaretColor(this.terminalTEXTForegroundColor);
               this.promptField.setForeground(this.terminalPROMPTForegroundColor);
               this.promptField.setBackground(this.terminalTEXTBackgroundColor);
               this.contentPanel.setBackground(this.terminalTEXTBackgroundColor);
               this.inputPanel.setBackground(this.terminalTEXTBackgroundColor);
               this.lastPrintColor = this.terminalTEXTForegroundColor;
               this.bannerColor = this.terminalPROMPTForegroundColor;
               this.caret.color = this.terminalTEXTForegroundColor;

               StyleConstants.setForeground(this.attributes,Color.WHITE);
               this.document.setCharacterAttributes(0,this.document.getLength(),this.attributes,true);
            }
            else {
               this.inputField.setBackground(Color.BLACK);
               this.inputField.setForeground(Color.GRAY);
               this.inputField.setCaretColor(Color.GRAY);
               this.outputPane.setBackground(Color.BLACK);
               this.outputPane.setForeground(Color.WHITE);
               this.outputPane.setCaretColor(Color.white);
               this.promptField.setForeground(Color.GRAY);
               this.promptField.setBackground(Color.BLACK);
               this.contentPanel.setBackground(Color.BLACK);
               this.inputPanel.setBackground(Color.BLACK);
               this.lastPrintColor = Color.LIGHT_GRAY;
               this.bannerColor = Color.WHITE;
               this.caret.color = Color.WHITE;

               StyleConstants.setForeground(this.attributes,Color.LIGHT_GRAY);
               this.document.setCharacterAttributes(0,this.document.getLength(),this.attributes,true);
            }
        } else {
            this.setTheme("Black/White (Standard)");
        }
    }

    public final
    void printToConsole( String text , Color c )
    {
       // In the Light-Blue/Black theme, white and light gray become the text color and gray
       // becomes the prompt color, so that text stays readable on the light background. Any other
       // color passes through unchanged; for example, the gray echo in keyTyped comes out in the
       // prompt color.
       if ( this.theme.equals("Light-Blue/Black") ) {
           if ( c.equals(Color.WHITE) )        { c = this.terminalTEXTForegroundColor;   }
           else if ( c.equals(Color.GRAY) )      { c = this.terminalPROMPTForegroundColor; }
           else if ( c.equals(Color.lightGray) ) { c = this.terminalTEXTForegroundColor;   }
       }

       StyleConstants.setForeground(this.attributes,c);
       try {

          // Each text is logged with the "TERMINAL: " prefix before any trimming or insert.
          Global.logger.logPlain("TERMINAL: " + text);

          // Once the document is longer than 131072 characters, the first tenth plus the length of
          // the new text is cut. At a length of 140000 and a 20-character text, that removes 14020
          // characters from the start. The log is then saved and the scroll timer started.
          if ( this.document.getLength() > 131072 ) {
             this.document.getText(0,this.document.getLength()/10);
             int toVanish = this.document.getLength()/10+text.length();
             this.document.remove(0,toVanish);
             Global.logger.saveLog();
             scrollTimer.start();
          }
          // The pending prefix comes before the text, which finishes the previous printLine's
          // line.
          this.document.insertString(this.document.getLength(),this.lastLinePrefix + text,this.attributes);

          // The prefix is read here before it is cleared; printLine sets it again after this
          // method returns.
          this.lastActionWasNewline = this.lastLinePrefix.equals("");
          this.lastLinePrefix = "";
          // While the scroll timer runs, the layout update is left out.
          if ( !scrollTimer.isRunning() )
              this.updateLayout();

       } catch (Exception e) { Global.logger.logException(e,"RP6Console->printToConsole->Exception"); }
    }

    /**
     * Prints the text and then marks a newline as pending for the next print, so the text is not
     * followed by "\n" until something else is printed.
     */
    private void
    printLine ( String msg , Color c )
    {
        this.printToConsole(msg,c);
        this.lastLinePrefix = "\n";
    }

    private void
    printLine ( String msg )
    {
        this.printToConsole(msg,this.lastPrintColor);
        this.lastLinePrefix = "\n";
    }

    private
    void clearTerminal () {
       // This empties the document directly; later prints still put the pending prefix in front.
       this.outputPane.setText("");
       this.printLine( "Terminal cleared!" );
    }

    /**
     * SAVE_TERM writes the pane's plain text to the chosen file, so colors are not kept.
     * CLEAR_TERM empties the terminal. The two checks are separate ifs.
     */
    public final void actionPerformed( ActionEvent evt )
    {
        Global.logger.logTimestamped("RP6Terminal.actionPerformed: " + evt.getActionCommand());

        if ( evt.getActionCommand().equals("SAVE_TERM") ) {
           if ( this.fileChooser.showSaveDialog( Global.mainFrame ) == JFileChooser.APPROVE_OPTION ) {
              TextFileSaver.saveText(this.outputPane.getText(),this.fileChooser.getSelectedFile());
           }
        }

        if ( evt.getActionCommand().equals("CLEAR_TERM") ) {
           this.clearTerminal();
        }
    }

    public final void keyPressed( KeyEvent evt ) { }

    public final void keyReleased( KeyEvent evt ) {  }

    /**
     * Only Enter does anything. The echo keeps the user's original case, while command matching
     * uses a lowercased copy, so ".HELP" also shows the help.
     */
    public final void keyTyped( KeyEvent evt ) {

       if ( evt.getKeyChar() == '\n' ){
          String emptyLine = new String();
          if ( this.lastActionWasNewline )
               emptyLine = "\n";
          // The echo is gray and ends its line with a pending newline, so the command output that
          // follows starts on a new line.
          this.printLine(emptyLine + "# " + this.inputField.getText(),Color.gray);
          this.lastActionWasNewline = false;
          String command;
          if ( (command = this.inputField.getText().toLowerCase()) != null ) {

             if ( command.equals(".help") ) {
                this.printLine( "Terminal - HELP" );
                this.printLine( "" );
                this.printLine( "Command:" );
                this.printLine( "1.> .help  - display this message" );
                this.printLine( "2.> .clear  - clear the terminal" );
                this.printLine( "3.> .n<number>  - write number to Port.\n" +
                                "Number in hexadecimal, decimal or octal format!\n" +
                                "The Numbers should be in range of 0 - 255!" );
                this.printLine( "Hint: Numbers can be separated by commas and will be\ntransmitted sequencially!" );
                this.printLine( "Example: .n0x44,0x88,0xFA,0xCD,0x00,255,0,128,077" );
                this.printLine( "" );
                this.printLine( "Take care of the \".\" in front of the commands!" );
                this.printLine( "Any other string will be transmitted over the selected\n" +
                                "comport when you hit return!" );
                this.printLine( " ",Color.gray );
             }
             else if ( command.equals(".clear") ) {
                this.clearTerminal();
             }
             else if ( command.trim().startsWith(".n") ) {
                int[] numbers;

                // Numbers are only sent when every element parses and Global.serialPort is
                // non-null; otherwise nothing more happens here apart from the error parseNumbers
                // prints.
                if ( (numbers = parseNumbers(command)) != null && Global.serialPort != null ) {
                   this.printToConsole("TX:",Color.BLUE);
                   boolean tooGreat = false;
                   boolean negative = false;
                   boolean portNotOpen = false;
                   // Each number is printed after "TX:". Red means the link is not connected, and
                   // the byte is not written. Yellow means the value is outside 0 to 255; it is
                   // still written. Green means a normal write. For example, ".n300" prints "
                   // ->300" in yellow and shows the greater-than-255 warning.
                   for ( int number : numbers ) {
                      if ( number > 255 ) tooGreat = true;
                      if ( number < 0 )   negative = true;
                      if ( !this.isConnected() ) {
                         this.printToConsole(" ->" + number,Color.RED);
                         portNotOpen = true;
                      } else {
                         this.printToConsole(
                                             " ->" + number,(number < 0 || number > 255 ? Color.YELLOW : Color.GREEN)
                                            );
                         this.writeByte(number);
                      }
                   }
                   // After the loop the line ending goes out through send, and printLine("") ends
                   // the TX line.
                   this.send(this.lineEnding());
                   this.printLine("");
                   if ( tooGreat )     this.printLine("Warning: One or more numbers are greater than 255!\n" +
                                                      "Correct Data Transmission can not be guaranteed.",Color.YELLOW);
                   if ( negative )     this.printLine("Warning: One or more numbers are negative!\n" +
                                                      "Correct Data Transmission can not be guaranteed.",Color.YELLOW);
                   if ( portNotOpen )  this.printLine("Error: Comport is not open!",Color.RED);
                }
             } else {
                 // Plain text needs a live link; without one the user gets an error dialog and
                 // nothing is sent.
                 if ( !this.isConnected() )  {
                     Global.showErrorDialog(
                                            Global.messages.getString("boot.error.portNotOpen"),
                                            Global.messages.getString("error.msgTitle"),
                                            223
                                            );
                 }
                 else {
                     // The raw input is sent, not the lowercased copy, so the case the user typed
                     // is kept.
                     String buffer = this.inputField.getText();
                     if( Global.serialPort != null ) {
                         this.send(buffer + this.lineEnding());
                     }
                 }
             }
          }

          // The input is cleared after every Enter, whatever branch ran.
          this.inputField.setText("");
       }
    }

    /**
     * In mode 0 the serial port must exist and be open; in any other mode the WiFlyConnection
     * state is used.
     */
    private boolean isConnected() {
        return this.mode == 0 ? Global.serialPort != null && Global.serialPort.isOpen() : WiFlyConnection.isConnected();
    }

    private void writeByte(int number) {
        // In serial mode the port is flushed after every byte, so each number goes out at once.
        if ( this.mode == 0 ) { Global.serialPort.writeByte(number); Global.serialPort.flush(); }
        else Global.loader.writeChar(number);
    }

    private void send(String text) {
        if ( this.mode == 0 ) { Global.serialPort.write(text); Global.serialPort.flush(); }
        else Global.loader.write(text);
    }

    /**
     * Serial and network links take their line endings from separate Global settings.
     */
    private String lineEnding() {
        return this.mode == 0 ? Global.getLineEnding() : Global.getNetLineEnding();
    }

    /**
     * Drops the first two characters of the trimmed input (".n") and decodes each comma-separated
     * part with Integer.decode, which accepts hex, decimal and octal. For example,
     * ".n0x44,255,077" gives [68, 255, 63]. A space after a comma makes that part fail, and so
     * does a bare ".n", whose single part is empty. On the first failure it prints an error and
     * returns null, so nothing is sent.
     */
    private
    int[] parseNumbers(String input) {
       String[] buffer = input.trim().substring(2).split("\\,");
       int[] numbers = new int[buffer.length];
       for ( int i=0; i<buffer.length; i++ ) {
          try {
             numbers[i] = Integer.decode(buffer[i]).intValue();
          } catch (NumberFormatException e) {
             Global.logger.appendException(e,"Wrong Number Format in Terminal input!");
             this.printLine("ERROR: WRONG NUMBER FORMAT!",Color.RED);
             return null;
          }
       }
       return numbers;
    }

    /**
     * Places the children of the layout-free content panel by hand. The content area is as wide as
     * the output pane's viewport size, and as tall as the output pane plus 18 pixels for the input
     * row. The output pane fills the width at its preferred height. The 18-pixel-high input row is
     * placed 4 pixels above the bottom of the output text. Any exception is shown and logged
     * instead of being thrown to the caller.
     */
    protected final
    void updateLayout( ) {

      try {
        if ( this.outputPane != null && this.inputField != null &&
             this.contentPanel != null && this.inputPanel != null &&
             this.scrollPane.getViewport() != null &&
             this.outputPane.getPreferredSize() != null &&
             this.outputPane.getPreferredScrollableViewportSize() != null ) {

           try {
              this.contentPanel.setPreferredSize(
                 new Dimension( this.outputPane.getPreferredScrollableViewportSize().width,
                                this.outputPane.getPreferredScrollableViewportSize().height + 16 )
                                                );

              this.contentPanel.setBounds(
                 0,0,
                 contentPanel.getPreferredSize().width,
                 this.outputPane.getPreferredSize().height + 18
                                         );

              this.outputPane.setBounds (
                 0,0,
                 this.contentPanel.getWidth(),
                 this.outputPane.getPreferredSize().height
                                        );

              this.contentPanel.setPreferredSize(
                 new Dimension( this.outputPane.getPreferredScrollableViewportSize().width,
                                this.outputPane.getPreferredScrollableViewportSize().height + 16 )
                                                );

              this.contentPanel.setBounds(
                 0,0,
                 contentPanel.getPreferredSize().width,
                 this.outputPane.getPreferredSize().height + 18
                                         );

              this.outputPane.setBounds(
                 0,0,
                 this.contentPanel.getWidth(),
                 this.outputPane.getPreferredSize().height
                                        );

              // Makes the input field 36 pixels wider than the output pane's preferred width.
              this.inputField.setPreferredSize( new Dimension(
                                                              this.outputPane.getPreferredSize().width + 36,
                                                              this.inputField.getPreferredSize().height
                                                              )
                                              );

             this.inputPanel.setBounds(
                   0,
                   this.outputPane.getPreferredSize().height - 4,
                   this.contentPanel.getWidth() - 18,
                   18
                                      );

              this.inputField.repaint();
              this.promptField.repaint();

              // Sets the view's y position to the scrollbar maximum, which scrolls to the bottom
              // so the newest output and the input row are visible.
              this.scrollPane.getViewport().setViewPosition(
                                                            new Point(
                                                                      0,this.scrollPane.getVerticalScrollBar().getMaximum()
                                                                      )
                                                );

               this.scrollPane.repaint();
           } catch (ArrayIndexOutOfBoundsException e) {
              Global.logger.showMessage("ERROR WHILE UPDATING TERMINAL OUTPUT!",Color.RED);
              Global.logger.appendException(e,"ERROR WHILE UPDATING TERMINAL OUTPUT!");
           }
       }
      } catch (Exception ex) {
         Global.logger.showMessage("ERROR WHILE UPDATING TERMINAL OUTPUT!",Color.RED);
         Global.logger.appendException(ex,"ERROR WHILE UPDATING TERMINAL OUTPUT!");
      }

    }

   public final
   void focusGained ( FocusEvent e ) {
      // Focus that lands on the output pane goes on to the input field only when no text is
      // selected, so a user selection is not lost; focus landing anywhere else is always
      // redirected.
      if ( e.getSource().equals(this.outputPane) ) {
            if ( this.outputPane.getSelectedText() == null || this.outputPane.getSelectedText().length() == 0 ) {
               this.inputField.requestFocus();
            }
      } else {
            this.inputField.requestFocus();
        }
   }

   public final void focusLost  ( FocusEvent e ) {
   }

   public final void  componentHidden  (ComponentEvent e) {}

   public final void componentMoved(ComponentEvent e) {}

   public final
   void     componentResized (ComponentEvent e) {
      if ( e.getSource() == this ) {
          this.updateLayout();
      }
   }    

     /**
      * When the tab becomes visible, focus moves to the input (unless output text is selected) and
      * the layout is rebuilt for the current size.
      */
     public final void componentShown (ComponentEvent e) {
        if ( this.outputPane.getSelectedText() == null || this.outputPane.getSelectedText().length() == 0 )
        this.inputField.requestFocus();
        this.updateLayout();
     }

   public final void adjustmentValueChanged ( AdjustmentEvent evt ) {
      Object sender = evt.getSource();
      // Repaints the input row when either scrollbar moves, so the row is redrawn at its new
      // position.
      if ( sender == this.scrollPane.getHorizontalScrollBar() ||
           sender == this.scrollPane.getVerticalScrollBar() ) {
             this.inputField.repaint();
             this.promptField.repaint();
      }
   }

   /**
    * A click on any component this panel listens to moves the keyboard focus to the input field.
    */
   public final void mouseClicked  (MouseEvent e) {
       this.inputField.requestFocus();
   }

   public final void    mouseEntered (MouseEvent evt) {  }

   public final void mouseExited  ( MouseEvent e ) {}

   public final void mousePressed  ( MouseEvent e ) {}

   public final void    mouseReleased (MouseEvent evt) {}

}
