/*
 * Button delegate that keeps Metal's normal painting but fills the whole button with the select
 * color while it is pressed. createUI makes a new instance for each button.
 */
package de.melrotec.plaf.rp6loader;

import milerex.BorderPainter;
import milerex.ImageBorder;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalButtonUI;

public class RP6ImageButtonUI extends MetalButtonUI {

    private ImageBorder image = null;
    private BorderPainter painter = null;

    private RP6ImageButtonUI () {
	    super();
	    try 
	    {
		image = new ImageBorder (RP6LookAndFeel.bg3Image);
		painter = new BorderPainter (image, RP6LookAndFeel.bg3Image.getWidth(), RP6LookAndFeel.bg3Image.getHeight());
		image.setInsets (new Insets (0, 0, 0, 0));
		painter.setInsets (new Insets (0, 0, 0, 0));
	    } 
	    catch (Exception ex) 
	    {
		ex.printStackTrace();
	    }
    }
    
    public static ComponentUI createUI (JComponent c) {
	    return new RP6ImageButtonUI ();
    }
    
    @Override
    protected void paintButtonPressed(Graphics g, AbstractButton b){
	    // Buttons with setContentAreaFilled(false) get no pressed fill at all.
	    if (b.isContentAreaFilled()){
		    Dimension size = b.getSize();
	            // The fill covers the full button size, from 0,0, regardless of its insets.
	            g.setColor (getSelectColor ());
		    g.fillRect (0, 0, size.width, size.height);
		}
	}
    
    @Override
    public void paint(Graphics g, JComponent c) {
	    // Only delegates, so what is painted here depends on MetalButtonUI and on
	    // paintButtonPressed above.
	    super.paint (g, c);
    }
}
