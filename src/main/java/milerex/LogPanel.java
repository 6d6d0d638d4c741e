package milerex;

import java.awt.Color;
import java.util.Vector;

import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Writes console text into the attached styled document. Until both textPane and document are set,
 * printColored goes to standard output and print drops the text.
 */
public final class LogPanel
{
    private Logger logger;
    public DefaultStyledDocument document;
    public JTextPane textPane;
    private SimpleAttributeSet attributes=new SimpleAttributeSet();
    public Vector listeners=new Vector();

    public LogPanel(Logger logger)
    {
        this.logger=logger;
    }

    /**
     * Both print methods are synchronized because they share one attribute set, so one call cannot
     * change the color while another is inserting.
     */
    public final synchronized void printColored(String text, Color color)
    {
        if ((this.textPane==null) || (this.document==null))
        {
            System.out.print(text);
        }
        else
        {
            StyleConstants.setForeground(attributes, color);
            try
            {
                this.document.insertString(this.document.getLength(), text, attributes);
                // Every registered listener must be a BootPanel. Any other object throws a
                // ClassCastException, which the catch below prints.
                for (Object listener : listeners)
                {
                    BootPanel bootPanel = ((BootPanel) listener);
                    bootPanel.scrollToBottom();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            // Runs even if the insert failed, so the logger still receives the text.
            this.logger.appendRaw(text);
        }
    }

    public final synchronized void print(String text)
    {
        if ((this.textPane==null) || (this.document==null))
        {
            return;
        }
        // Resets the shared attributes, because printColored may have left another color in them.
        StyleConstants.setForeground(this.attributes, Color.LIGHT_GRAY);
        try
        {
            this.document.insertString(this.document.getLength(), text, this.attributes);

            for (Object listener : listeners)
            {
                BootPanel bootPanel = ((BootPanel) listener);
                bootPanel.scrollToBottom();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
