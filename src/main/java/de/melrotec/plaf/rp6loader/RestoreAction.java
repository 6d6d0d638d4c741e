package de.melrotec.plaf.rp6loader;

import de.melrotec.plaf.rp6loader.RP6DesktopIconUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * RestoreAction.java</p>
 * Implements action listener for minimizedFrames exposing them again 
 */

public final class RestoreAction implements ActionListener {

    /** reference to parent pluggable look and feel class.*/
    private RP6DesktopIconUI ui;
    
    /**
     * Constructor
     * @param thePUI
     */
    public RestoreAction(final RP6DesktopIconUI thePUI) {

        // ui must be non-null, as every action calls it.
        this.ui = thePUI;
        
    }// end constructor

    
    /**
     * On mouse click, exposes hidden frame again.
     */
    public final void actionPerformed(final ActionEvent e) {
        
        // Every event calls this, whatever its source or command.
        this.ui.deiconize();
    
    }// end actionPerformed

}// end class RestoreAction
