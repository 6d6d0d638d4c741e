/*
 * Paints combo box buttons with the bg3 image, shifted up by three pixels through a -3 top inset.
 * Metal paints the button first and the image is painted after it, so the image lies over Metal's
 * painting.
 */
package de.melrotec.plaf.rp6loader;

import milerex.BorderPainter;
import milerex.ImageBorder;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalButtonUI;

public class RP6ComboBoxButtonUI extends MetalButtonUI {

  //
  // Fields
  //
  private static final RP6ComboBoxButtonUI instance = new RP6ComboBoxButtonUI();

    private ImageBorder image = null;
  private BorderPainter painter = null;



  //
  // Constructors
  //
  public RP6ComboBoxButtonUI () {
    super();
    try {
      image = new ImageBorder (RP6LookAndFeel.bg3Image);
      image.setInsets (new Insets (-3, 0, 0, 0));
      painter = new BorderPainter (image, RP6LookAndFeel.bg3Image.getWidth(), RP6LookAndFeel.bg3Image.getHeight());
      painter.setInsets (new Insets (-3, 0, 0, 0));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
 
  public static ComponentUI createUI(JComponent c) {
	  // Ignores c and returns the shared instance.
	  return instance;
  }
 
  //
  // Other methods
  //

  @Override
  public void paint(Graphics g, JComponent c) {
    super.paint (g, c);
    painter.paint(c, g);
  }

  

}
