/*
 * Paints a button icon from one of four shared look-and-feel images, chosen by whether the button
 * is marked active and whether it is pressed, and draws an optional small mark on top. The image
 * references are taken once in the constructor. The icon's size always comes from the normal
 * image. Implementing UIResource marks the icon as supplied by the look and feel.
 */
package milerex;

import de.melrotec.plaf.rp6loader.RP6LookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.plaf.UIResource;

final class ButtonIcon implements Icon, UIResource
{
  private BufferedImage normalImage;
  private BufferedImage pressedImage;
  private BufferedImage activeImage;
  private BufferedImage activePressedImage;
  /**
   * 1 draws an x, 2 a square and 3 a dot; any other value draws only the image.
   */
  private int markStyle = 0;

  public ButtonIcon(int markStyle)
  {
    this.markStyle         = markStyle;
    this.normalImage       = RP6LookAndFeel.iconButtonLowImage;
    this.pressedImage      = RP6LookAndFeel.iconButtonDownImage;
    this.activeImage       = RP6LookAndFeel.iconButtonLowDarkImage;
    this.activePressedImage = RP6LookAndFeel.iconButtonDownDarkImage;
  } // Constructor

  
  /* (non-Javadoc)
   * @see javax.swing.Icon#getIconHeight()
   */
  public final int getIconHeight() {
    return normalImage.getHeight();
  }

  
  /* (non-Javadoc)
   * @see javax.swing.Icon#getIconWidth()
   */
  public final int getIconWidth() {
    return normalImage.getWidth();
  }

  
  
  /* (non-Javadoc)
   * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
   */
  public final void paintIcon(Component c, Graphics g, int x, int y)
  {
    // The component must be a JButton, or the cast throws ClassCastException.
    JButton b = (JButton)c;
    ButtonModel model  = b.getModel();

    // Translating makes every mark coordinate relative to the icon's top-left corner; the closing
    // translate undoes it, so the caller's Graphics is left as it was.
    g.translate(x, y);
    
    // Active buttons get the dark images with a white mark, the others a black mark; the client
    // property is compared by reference to Boolean.TRUE.
    if (b.getClientProperty("paintActive") == Boolean.TRUE)
    {
      g.setColor(Color.WHITE);      
      // Pressed and armed draws each mark one pixel lower, for example the square at y 5 instead
      // of 4; the x spans pixels 5 to 9 both ways, and drawRect(6, 6, 2, 2) outlines a 3 by 3 dot.
      if (model.isPressed() && model.isArmed())
      {
        g.drawImage(activePressedImage, 0, 0, c);
        switch (markStyle)
        {
          case 1: // x
            g.drawLine( 5,  5,  9,  9);
            g.drawLine( 5,  9,  9,  5);
            break;
          
          case 2: // square
            g.drawRect( 5, 5, 4, 4);
            break;
          
          case 3: // dot
            g.drawRect( 6, 6, 2, 2);
            break;
        }
      } // pressed
      else
      {
        g.drawImage(activeImage, 0, 0, c);
        switch (markStyle)
        {
          case 1: // x
            g.drawLine( 5,  4,  9,  8);
            g.drawLine( 5,  8,  9,  4);
            break;
          
          case 2: // square
            g.drawRect( 5, 4, 4, 4);
            break;
          
          case 3: // dot
            g.drawRect( 6, 5, 2, 2);
            break;
        }        
      } // not pressed
    }
    else
    {
      g.setColor(Color.BLACK);      
      if (model.isPressed() && model.isArmed())
      {
        g.drawImage(pressedImage, 0, 0, c);
        switch (markStyle)
        {
          case 1: // x
            g.drawLine( 5,  5,  9,  9);
            g.drawLine( 5,  9,  9,  5);
            break;
          
          case 2: // square
            g.drawRect( 5, 5, 4, 4);
            break;
          
          case 3: // dot
            g.drawRect( 6, 6, 2, 2);
            break;
        }
      } // pressed
      else
      {
        g.drawImage(normalImage, 0, 0, c);
        switch (markStyle)
        {
          case 1: // x
            g.drawLine( 5,  4,  9,  8);
            g.drawLine( 5,  8,  9,  4);
            break;
          
          case 2: // square
            g.drawRect( 5, 4, 4, 4);
            break;
          
          case 3: // dot
            g.drawRect( 6, 5, 2, 2);
            break;
        }        
      } // not pressed
    }
    
    g.translate(-x, -y);
  } // paintIcon
} // *** ButtonIcon
