package milerex;

import javax.swing.JTextPane;

/**
 * Holds one non-wrapping pane per session and the logger; Init creates the error window
 * (ConfigBinder) on them once the look and feel is installed, and never in command-line mode.
 */
public final class LoaderContext
{    
    public JTextPane config;
    public ConfigBinder window;
    public Logger tools;
    
    public LoaderContext(Logger console)
    {
        this.config=new NoWrapTextPane();
        this.tools=console;
    }
}
