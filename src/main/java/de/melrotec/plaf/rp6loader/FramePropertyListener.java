/*
 * Keeps an RP6InternalFrameUI in step with the frame it paints. Each change event is cast to its
 * internal frame and dropped unless that frame's current UI is an RP6InternalFrameUI. It is then
 * routed by property name to a frame-type update, the palette flag, or border stripping of the new
 * content pane.
 */
package de.melrotec.plaf.rp6loader;

import de.melrotec.plaf.rp6loader.RP6InternalFrameUI;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JInternalFrame;

/**
 * FramePropertyListener.java</p>
 * Listener for property changes of internal frames that use RP6InternalFrameUI
 */

public final class FramePropertyListener implements PropertyChangeListener {

    /**
     * Method that does the job
     */
    
    public final void propertyChange( final PropertyChangeEvent event ) {

        final String name = event.getPropertyName();
        
        final JInternalFrame frame = (JInternalFrame)event.getSource();
        
        // The UI is read at event time, so a frame using any other UI is left alone.
        if ( !( frame.getUI() instanceof RP6InternalFrameUI) ){
                
                return;         
                
        }// end if
        
        final RP6InternalFrameUI plafUI = (RP6InternalFrameUI) frame.getUI();
        
        if ( name.equals( RP6InternalFrameUI.getFrameTypeKey() ) ) {
            
                // Values that are not Strings are ignored, so the frame type stays as it was.
                if ( event.getNewValue() instanceof String ) {
                
                        RP6InternalFrameUI.setFrameType( plafUI, (String)event.getNewValue() );
                        
                }// end if
                
        } else if ( name.equals( RP6InternalFrameUI.IS_PALETTE_KEY ) ) {
                
                // A null value turns palette mode off; any other value must be a Boolean.
                if ( event.getNewValue() != null ) {
                        
                        plafUI.setPalette( ((Boolean)event.getNewValue()).booleanValue() );
                        
                } else {
                        
                        plafUI.setPalette( false );
                        
                }// end if
                        
        } else if ( name.equals( "contentPane" ) ) {
                
                RP6InternalFrameUI.stripContentBorder( event.getNewValue() );
                
        }// end if
    
    }// end propertyChange
    
}// end class FramePropertyListener
