package rp6.console;

import de.melrotec.plaf.rp6loader.RP6LookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.plaf.UIResource;

/**
 * Icon that draws a button image with a small cross or square symbol.
 *
 */
final class ButtonDecorationIcon implements Icon, UIResource
    {

    private BufferedImage normalImage, pressedImage, activeImage,
        activePressedImage;
    /**
     * 0 draws no symbol, 1 a cross, 2 a 5x5 square outline and 3 a 3x3 square. Any other value
     * draws only the button image.
     */
    private int mode = 0;

    public ButtonDecorationIcon(int mode)
        {
        super();
        this.mode = mode;
        // The images are read from RP6LookAndFeel's static fields at construction, so they must be
        // loaded before any icon is built. getIconWidth and getIconHeight read normalImage.
        this.normalImage = RP6LookAndFeel.iconButtonLowImage;
        this.pressedImage = RP6LookAndFeel.iconButtonDownImage;
        this.activeImage = RP6LookAndFeel.iconButtonLowDarkImage;
        this.activePressedImage = RP6LookAndFeel.iconButtonDownDarkImage;
        }

    public final void paintIcon(Component c, Graphics g, int x, int y)
        {
        // The icon only works on a JButton; any other component throws ClassCastException here.
        JButton button = (JButton) c;
        ButtonModel model = button.getModel();

        // move to button's coordinates
        g.translate(x, y);

        // check if button is in active window
        if (button.getClientProperty("paintActive") != Boolean.TRUE)
            // if window is inactive, draw background and icon in black
            {
            // Black is used unless the paintActive client property is the Boolean.TRUE instance
            // itself; a missing property counts as inactive. The pressed image shows only while
            // the button is both pressed and armed, so dragging off it with the mouse held shows
            // the raised image again.
            g.setColor(Color.BLACK);

            // if button is pressed...
            if (model.isPressed() && model.isArmed())
                {
                // draw pressed button image and shift icon
                g.drawImage(pressedImage, 0, 0, c);

                // add some decoration
                switch (mode)
                    {
                    case 0:
                        break;

                    case 1:
                        // Pressed symbols sit one pixel lower than raised ones (y 5 to 9 instead
                        // of 4 to 8), so the mark moves with the pushed-in face.
                        g.drawLine(5, 5, 9, 9);
                        g.drawLine(5, 9, 9, 5);
                        break;

                    case 2:
                        g.drawRect(5, 5, 4, 4);
                        break;

                    case 3:
                        g.drawRect(6, 6, 2, 2);
                        break;
                    }
                }
            else
                {
                // else draw raised button image
                g.drawImage(normalImage, 0, 0, c);

                // add some decoration
                switch (mode)
                    {
                    case 0:
                        break;

                    case 1:
                        g.drawLine(5, 4, 9, 8);
                        g.drawLine(5, 8, 9, 4);
                        break;

                    case 2:
                        g.drawRect(5, 4, 4, 4);
                        break;

                    case 3:
                        g.drawRect(6, 5, 2, 2);
                        break;
                    }
                }
            }
        else
            // if window is active, draw background and icon in white
            {
            // This branch mirrors the inactive one: same symbol coordinates, drawn in white over
            // the active images.
            g.setColor(Color.WHITE);

            // if button is pressed..
            if (model.isPressed() && model.isArmed())
                {
                // draw pressed button image and shift icon
                g.drawImage(activePressedImage, 0, 0, c);

                // add some decoration
                switch (mode)
                    {
                    case 0:
                        break;

                    case 1:
                        g.drawLine(5, 5, 9, 9);
                        g.drawLine(5, 9, 9, 5);
                        break;

                    case 2:
                        g.drawRect(5, 5, 4, 4);
                        break;

                    case 3:
                        g.drawRect(6, 6, 2, 2);
                        break;
                    }
                }
            else
                {
                // else draw raised button image
                g.drawImage(activeImage, 0, 0, c);

                // add some decoration
                switch (mode)
                    {
                    case 0:
                        break;

                    case 1:
                        g.drawLine(5, 4, 9, 8);
                        g.drawLine(5, 8, 9, 4);
                        break;

                    case 2:
                        g.drawRect(5, 4, 4, 4);
                        break;

                    case 3:
                        g.drawRect(6, 5, 2, 2);
                        break;
                    }
                }
            }

        // move back to origin
        g.translate(-x, -y);
        }

    public final int getIconWidth()
        {
        // The size comes from the normal image only. All four images are drawn at the same origin
        // without scaling.
        return this.normalImage.getWidth();
        }

    public final int getIconHeight()
        {
        return this.normalImage.getHeight();
        }

    } // END OF CLASS
