/*
 * Swing action that takes its label from the look-and-feel's localized restore title, in the
 * RootFrame's locale, and restores that frame when fired.
 */
package de.melrotec.plaf.rp6loader;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.UIManager;

final class RestoreAction2 extends AbstractAction {

    private RootFrame titlePane;
    
    /**
     * Creates a RestoreAction.
     */
    public RestoreAction2(RootFrame titlePane){
	// The label is read once at construction and is not refreshed afterwards.
	super(UIManager.getString("MetalTitlePane.restoreTitle",
					  titlePane.getLocale()));
	this.titlePane = titlePane;
    }

    /**
     * Restores the frame.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        titlePane.restore();
	
    }

}
