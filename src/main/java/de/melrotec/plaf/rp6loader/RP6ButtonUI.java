/*
 * Metal button delegate that draws image backgrounds chosen by the button's container. The
 * constructor looks at the parent once, when createUI is called: toolbar buttons get the bg3/bg7
 * pair with a -4 top inset, ButtonBar and ButtonContainer children keep bg9/bg8 with -2 or -3, and
 * any other parent keeps bg9/bg8 with zero insets. paint draws the normal or pressed background
 * first and then lets Metal draw text and icon on top of it.
 */
package de.melrotec.plaf.rp6loader;

import milerex.ButtonBar;
import milerex.ButtonContainer;
import milerex.BorderPainter;
import milerex.ImageBorder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalButtonUI;

/**
 * Each button gets its own instance, because the chosen images depend on that button's parent.
 */
public class RP6ButtonUI extends MetalButtonUI {
  private ImageBorder normalImage = null;
  private BorderPainter normalPainter = null;
  private ImageBorder pressedImage = null;
  private BorderPainter pressedPainter = null;
  /**
   * The button passed to createUI; paintButtonPressed checks this field's parent, not the button
   * argument.
   */
  private javax.swing.JComponent component = null;

  private RP6ButtonUI(javax.swing.JComponent c) {
    super();
    try {
      component = c;
      normalImage = new ImageBorder(RP6LookAndFeel.bg9Image);
      normalPainter = new BorderPainter(normalImage, RP6LookAndFeel.bg9Image.getWidth(), RP6LookAndFeel.bg9Image.getHeight());
      normalImage.setInsets(new Insets(0, 0, 0, 0));
      normalPainter.setInsets(new Insets(0, 0, 0, 0));

      pressedImage = new ImageBorder(RP6LookAndFeel.bg8Image);
      pressedPainter = new BorderPainter(pressedImage, RP6LookAndFeel.bg8Image.getWidth(), RP6LookAndFeel.bg8Image.getHeight());
      pressedImage.setInsets(new Insets(0, 0, 0, 0));
      pressedPainter.setInsets(new Insets(0, 0, 0, 0));

      // If the button has no parent yet, none of the instanceof checks match, so the zero-inset
      // defaults stay in place.
      Container parent = component.getParent();

      if (parent instanceof JToolBar) {

        // Toolbar buttons replace both defaults, so the earlier zero insets are overwritten just
        // below.
        normalImage = new ImageBorder(RP6LookAndFeel.bg3Image);
        normalPainter = new BorderPainter(normalImage, RP6LookAndFeel.bg3Image.getWidth(), RP6LookAndFeel.bg3Image.getHeight());

        pressedImage = new ImageBorder(RP6LookAndFeel.bg7Image);
        pressedPainter = new BorderPainter(pressedImage, RP6LookAndFeel.bg7Image.getWidth(), RP6LookAndFeel.bg7Image.getHeight());

        normalImage.setInsets(new Insets(-4, 0, 0, 0));
        normalPainter.setInsets(new Insets(-4, 0, 0, 0));
        pressedImage.setInsets(new Insets(-4, 0, 0, 0));
        pressedPainter.setInsets(new Insets(-4, 0, 0, 0));
        // Each branch returns so that later parent checks cannot override its insets.
        return;
      }
      if (parent instanceof ButtonBar) {
        normalImage.setInsets(new Insets(-2, 0, 0, 0));
        normalPainter.setInsets(new Insets(-2, 0, 0, 0));
        pressedImage.setInsets(new Insets(-2, 0, 0, 0));
        pressedPainter.setInsets(new Insets(-2, 0, 0, 0));
        return;
      }
      if (parent instanceof ButtonContainer) {
        normalImage.setInsets(new Insets(-3, 0, 0, 0));
        normalPainter.setInsets(new Insets(-3, 0, 0, 0));
        pressedImage.setInsets(new Insets(-3, 0, 0, 0));
        pressedPainter.setInsets(new Insets(-3, 0, 0, 0));
        return;
      }
    }
    catch (Exception ex) {
      // Any failure is only printed, so fields set before it keep their values and later ones stay
      // null.
      ex.printStackTrace();
    }
  }

  public static ComponentUI createUI(JComponent c) {
    return new RP6ButtonUI(c);
  }

  @Override
  protected void paintButtonPressed(Graphics g, AbstractButton b) {
    // ButtonBar and ButtonContainer buttons are excluded here because paint already draws the
    // pressed image for them through the "paintActive" client property.
    if (b.isContentAreaFilled() &&
        !(component.getParent() instanceof ButtonBar) &&
        !(component.getParent() instanceof ButtonContainer)) {
      pressedPainter.paint(component, g);
    }
  }

  @Override
  public void paint(Graphics g, JComponent c) {
    // The parent is read again on every paint, so the branch can differ from the one the
    // constructor used.
    Component parent = c.getParent();

    if (parent instanceof JToolBar) {
      int orientation = ( (javax.swing.JToolBar) parent).getOrientation();
      if (orientation == javax.swing.SwingConstants.HORIZONTAL) {
        normalPainter.paint(c, g);
      }
      else {
        normalPainter.paint(c, g);
      }
    }
    else if (parent instanceof ButtonBar) {
      JButton button = (javax.swing.JButton) c;

      // The client property must be exactly Boolean.TRUE; any other value, or none, gives the
      // normal image.
      if (button.getClientProperty("paintActive") == Boolean.TRUE) {
        pressedPainter.paint(c, g);
      }
      else {
        normalPainter.paint(c, g);
      }
    }
    else if (parent.getParent() instanceof JLayeredPane) {
      JButton button = (javax.swing.JButton) c;

      if (button.getClientProperty("paintActive") == Boolean.TRUE) {
        pressedPainter.paint(c, g);
      }
      else {
        normalPainter.paint(c, g);
      }
    }
    else if (parent instanceof JPanel) {
      normalPainter.paint(c, g);
    }

    // Runs last so Metal draws the label and icon over the image background.
    super.paint(g, c);
  }


  @Override
  protected void paintText(Graphics g, JComponent c,
                           Rectangle textRect, String text) {
    super.paintText(g, c, textRect, text);
  }

}
