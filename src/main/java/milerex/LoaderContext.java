package milerex;

import javax.swing.JTextPane;

/**
 * Holds one non-wrapping pane per session and the logger; Init creates the error window
 * (ConfigBinder) on them once the look and feel is installed, and never in command-line mode.
 */
public final class LoaderContext
{    
    public JTextPane pane;
    public ConfigBinder window;
    public Logger logger;
    
    public LoaderContext(Logger logger)
    {
        this.pane=new NoWrapTextPane();
        this.logger=logger;
    }
}
