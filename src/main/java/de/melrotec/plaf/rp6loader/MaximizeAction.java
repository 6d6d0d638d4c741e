/*
 * Swing action for a frame's maximize command: its name is the look-and-feel's localized
 * title-pane maximize string for the frame's locale, and running it calls doCustomMaximize.
 */
package de.melrotec.plaf.rp6loader;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.UIManager;

final class MaximizeAction extends AbstractAction
{
    private RootFrame rf;

    public MaximizeAction(RootFrame rf)
    {
        super(UIManager.getString("MetalTitlePane.maximizeTitle", rf.getLocale()));
        this.rf = rf;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        rf.doCustomMaximize();
    }

}
