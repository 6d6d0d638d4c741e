/*
 * Swing action that takes its label from the look-and-feel's localized close title, in the
 * RootFrame's locale, and shuts that frame down when fired.
 */
package de.melrotec.plaf.rp6loader;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.UIManager;

final class CloseAction extends AbstractAction {

     private RootFrame titlePane;
    
    /**
     * Creates a CloseAction.
     */
    public CloseAction(RootFrame titlePane){
	// The label is read once here, so a later locale change does not relabel the action.
	super(UIManager.getString("MetalTitlePane.closeTitle",
					  titlePane.getLocale()));
	this.titlePane = titlePane;
    }

    /**
     * Closes the frame.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        titlePane.shutdown();
	
    }

}
