/*
 * Fills the area of a component that lies inside a set of insets with that component's background
 * color. Both painting paths build a rectangle and hand it to fillBackground, which subclasses can
 * override.
 */
package milerex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * Handles Insets and fills their background with the backgorund color of the
 * component
 */
public class InsetPainter {

    private boolean useCustomInsets = true;
    private Insets insets = new Insets(0, 0, 0, 0);

    public InsetPainter() {
    }

    /**
     *
     * Fills the given area with the background color of the given component.
     *
     */
    public void fillBackground(Component inComponent, Graphics inGraphics, Rectangle inBackgroundArea) {
        inGraphics.setColor(inComponent.getBackground());

        inGraphics.fillRect(inBackgroundArea.x, inBackgroundArea.y, inBackgroundArea.width, inBackgroundArea.height);
    }

    public final void paintContainer(Container inContainer, Graphics inGraphics) {
        Insets theInsets = inContainer.getInsets();
        // The flag starts true and only setInsets writes it, so the stored insets replace the
        // container's own. By default these are all zero and the whole container is filled.
        if (useCustomInsets) {
            theInsets = insets;
        }

        int x = theInsets.left;
        int y = theInsets.top;
        // Example: a 100x50 container with top 2, left 3, bottom 4 and right 5 fills x=3, y=2,
        // width 100-(3+5)=92, height 50-(2+4)=44.
        int width = inContainer.getWidth() - (theInsets.left + theInsets.right);
        int height = inContainer.getHeight() - (theInsets.top + theInsets.bottom);

        Rectangle theBackgroundArea = new Rectangle(x, y, width, height);

        fillBackground(inContainer, inGraphics, theBackgroundArea);
    }

    public final void fillBackgroundArea(Component inContainer, Graphics inGraphics, int x, int y, int width, int height) {
        Rectangle theBackgroundArea = new Rectangle(x, y, width, height);

        fillBackground(inContainer, inGraphics, theBackgroundArea);
    }

    public final void setInsets(Insets inInsets) {
        // The object is kept by reference, so later changes to it affect the next paint.
        insets = inInsets;
        useCustomInsets = true;
    }
}
