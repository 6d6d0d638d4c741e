package rp6.console;

import javax.swing.JTextPane;

/**
 * Creates one non-wrapping pane per session and passes it, with the logger, to a ConsoleWriter.
 */
public final class ConsoleSession
{    
    public JTextPane pane;
    public ConsoleWriter writer;
    public SystemLogger console;
    
    public ConsoleSession(SystemLogger console)
    {
        this.pane=new NoWrapTextPane();
        this.console=console;
        this.writer=new ConsoleWriter(this.console, this.pane);
    }
}
