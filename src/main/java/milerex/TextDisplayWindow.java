/*
 * Shows a string value in a read-only, scrolling, white-on-black text pane inside a DisplayFrame.
 * repaintContent reads the frame's data, styles it with the current colorIndex and fontSize, logs
 * it, replaces the pane's text with it and scrolls to the end. Callers set those two public fields
 * before calling repaintContent, since they are read only there.
 */
package milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public final class TextDisplayWindow extends DisplayFrame
{
    private JTextPane textPane;
    private DefaultStyledDocument document;
    private SimpleAttributeSet attributes = new SimpleAttributeSet();
    private JScrollPane scrollPane;
    /**
     * Applied as the font size of the inserted text on every repaint.
     */
    public int fontSize = 0;
    /**
     * Values 1 to 7 pick light gray, gray, red, green, blue, yellow or cyan; any other value,
     * including the default 0, gives white.
     */
    public int colorIndex = 0;

    public TextDisplayWindow(int id, String title, Object value, Object prefix, Object unit)
    {
        super(id, title, value, prefix, unit);

        this.textPane = new JTextPane();
        this.scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Holding the document lets repaintContent insert text with per-insert attributes rather
        // than the pane's plain font.
        this.document = ((DefaultStyledDocument) this.textPane.getStyledDocument());
        this.attributes = new SimpleAttributeSet();
        this.titlePrefix = "Text Display";
        this.setBounds(30, 30, 250, 200);
        this.textPane.setFont(new Font("Monospaced", Font.BOLD, 16));
        this.textPane.setBackground(Color.BLACK);
        this.textPane.setForeground(Color.WHITE);
        this.textPane.setEditable(false);
        this.textPane.setCaretColor(Color.white);
        this.textPane.setAutoscrolls(true);
        this.textPane.setText("");
        this.scrollPane.setViewportView(this.textPane);
        this.scrollPane.setAutoscrolls(true);
        this.scrollPane.updateUI();
        this.scrollPane.getViewport().updateUI();
        // Paging and line-scroll steps for the vertical bar, in pixels.
        this.scrollPane.getVerticalScrollBar().setBlockIncrement(25);
        this.scrollPane.getVerticalScrollBar().setUnitIncrement(10);
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(this.scrollPane);
    }

    public final void repaintContent()
    {
        // data must hold a String; any other type throws ClassCastException here, outside the try,
        // so it reaches the caller.
        String text = ((String)this.data);
        int fontSize = this.fontSize;
        int colorIndex = this.colorIndex;
        switch (colorIndex)
        {
            case 1:
                StyleConstants.setForeground(this.attributes, Color.LIGHT_GRAY);
                break;
            case 2:
                StyleConstants.setForeground(this.attributes, Color.GRAY);
                break;
            case 3:
                StyleConstants.setForeground(this.attributes, Color.RED);
                break;
            case 4:
                StyleConstants.setForeground(this.attributes, Color.GREEN);
                break;
            case 5:
                StyleConstants.setForeground(this.attributes, Color.BLUE);
                break;
            case 6:
                StyleConstants.setForeground(this.attributes, Color.YELLOW);
                break;
            case 7:
                StyleConstants.setForeground(this.attributes, Color.CYAN);
                break;
            default:
                StyleConstants.setForeground(this.attributes, Color.WHITE);
                break;
        }
        // The same attribute set is reused across calls, so color and size always reflect the
        // latest field values.
        StyleConstants.setFontSize(this.attributes, fontSize);
        try
        {
            Global.logger.logPlain("TEXT DISPLAY: " + text);
            // Clearing first makes each call replace the shown text instead of appending, so
            // inserting at offset 0 fills an empty document.
            this.textPane.setText("");
            this.document.insertString(0, text, attributes);
            // scroll the view to the end of the new text
            if (this.textPane != null && this.scrollPane != null && this.scrollPane.getViewport() != null)
            {
                try
                {
                    this.scrollPane.updateUI();
                    this.scrollPane.getViewport().updateUI();
                    // Setting the view's y to the scroll bar maximum brings the last lines into
                    // view.
                    this.scrollPane.getViewport().setViewPosition(new Point(0, this.scrollPane.getVerticalScrollBar().getMaximum()));
                } catch (Exception ex)
                {
                    // A scrolling failure is reported in red and logged, but the new text stays in
                    // the pane.
                    Global.logger.showMessage("ERROR WHILE UPDATING TEXT DISPLAY OUTPUT!", Color.RED);
                    Global.logger.appendException(ex, "ERROR WHILE UPDATING TEXT DISPLAY OUTPUT!");
                }
            }
        } catch (Exception ex)
        {  
            // Failures in logging or inserting the text land here and are only logged; the pane
            // may be left empty after the clear.
            Global.logger.logException(ex,"RP6Console->printToConsole->Exception");    
        }
    }
}
