/*
 * Look for combo boxes that turns off the component's opaque flag when createUI installs it, so
 * Swing will not fill the background behind it, and gives the box its own arrow button. The arrow
 * button shows Metal's combo icon and is built from the box's editable state, value pane and popup
 * list.
 */
package de.melrotec.plaf.rp6loader;

import milerex.ComboBoxArrowButton;
import milerex.ImageBorder;
import milerex.BorderPainter;

import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalComboBoxIcon;
import javax.swing.plaf.metal.MetalComboBoxUI;

public class RP6ComboBoxUI extends MetalComboBoxUI {

    private ImageBorder image = null;
      private BorderPainter painter = null;

    public RP6ComboBoxUI () {
	    super ();
	    try 
	    {
		image = new ImageBorder (RP6LookAndFeel.bg3Image);
		image.setInsets (new Insets (0, 0, 0, 0));
		painter = new BorderPainter (image, RP6LookAndFeel.bg3Image.getWidth(), RP6LookAndFeel.bg3Image.getHeight());
		painter.setInsets (new Insets (0, 0, 0, 0));
	    } 
	    catch (Exception ex) 
	    {
		ex.printStackTrace();
	    }
    }
    
    public static ComponentUI createUI (JComponent c) {
	    // Runs on the component itself before the delegate is built, so each combo box that gets
	    // this UI ends up non-opaque.
	    c.setOpaque (false);
	    return new RP6ComboBoxUI ();
    }
    
    @Override
    protected JButton createArrowButton (){
      ComboBoxArrowButton button = new ComboBoxArrowButton(comboBox, new MetalComboBoxIcon(),
                                                           comboBox.isEditable(), currentValuePane, listBox);
      // Padding for the arrow button: 0 at the top, 1 on the left, 1 at the bottom and 3 on the
      // right.
      button.setMargin (new Insets (0, 1, 1, 3));
      return button;
    }
  
}
