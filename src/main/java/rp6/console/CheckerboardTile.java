/*
 * Builds one 64 by 64 image holding a fine two-color dot pattern over a background. The
 * constructor picks the image type and paintTile draws the pattern once. matches tells whether
 * given settings would produce the same tile, and getImage hands out the painted image.
 */
package rp6.console;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;

/**
 * Checkerboard pattern image tile
 * 
 */

final class CheckerboardTile {

    /** Dimensions of checkerbaord tile */
    private static Dimension tileSize = new Dimension(64, 64);

    /** Image */
    private transient Image image;

    /** pattern color color */
    private Color colorA;

    /** pattern color color */
    private Color colorB;

    /** background color */
    private Color background;

    /** graphic config */
    private java.awt.GraphicsConfiguration config;

    public CheckerboardTile(GraphicsConfiguration config, Color colorA,Color colorB, Color background) {

        this.config = config;
        this.colorA = colorA;
        this.colorB = colorB;

        this.background = background;

        // With a configuration, the image suits that device. Without one, an 8-bit indexed image
        // is made whose palette holds only the three colors, with the background at index 0.
        if (config != null) {
            
            this.image = config.createCompatibleImage(64, 64);
            
        } else {
            
            int[] map = new int[3];

            map[0] = background.getRGB();
            map[1] = colorA.getRGB();
            map[2] = colorB.getRGB();

            IndexColorModel model = new IndexColorModel(8, 3, map, 0, false, -1, DataBuffer.TYPE_BYTE);

            this.image = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_INDEXED, model);
            
        }// end if
        
        this.paintTile();
        
    }// end constructor

    public boolean matches(GraphicsConfiguration config, Color colorA, Color colorB, Color background) {
        
        // Configurations match only when both are null or they are equal.
        if (this.config != null) {
            
            if (!this.config.equals(config)) {
                
                return false;
                
            }// end if
            
        } else if (config != null) {
            
            return false;
            
        }// end if
        
        if (!this.colorA.equals(colorA) || !this.colorB.equals(colorB) || !this.background.equals(background)) {
            
            return false;
            
        }// end if
        
        return true;
        
    }// end matches

    public Image getImage() {
        
        return this.image;
        
    }// end getImage

    /**
     * Returns the shared static Dimension, whose 64 by 64 agrees with the literals used for the
     * image.
     */
    public static Dimension getTileSize() {
        
        return tileSize;
        
    }// end getTileSize

    private void paintTile() {
        
        Graphics g = this.image.getGraphics();
        g.setColor(this.background);
        
        g.fillRect(0, 0, 64, 64);

        g.setColor(this.colorA);
        
        // Each 4 by 4 cell gets colorA at (0,0) and (2,2) and colorB at (1,1) and (3,3); the cell
        // at x=4, y=8 gets A at (4,8) and (6,10) and B at (5,9) and (7,11). A drawLine with equal
        // ends plots one pixel.
        for (int y = 0; y < 64; y += 4) {
            
            for (int x = 0; x < 64; x += 4) {
                
                g.drawLine(x, y, x, y);
                g.drawLine(x + 2, y + 2, x + 2, y + 2);
                
            }// end for
            
        }// end for

        g.setColor(this.colorB);
        
        for (int y = 0; y < 64; y += 4) {
            
            for (int x = 0; x < 64; x += 4) {
                
                g.drawLine(x + 1, y + 1, x + 1, y + 1);
                g.drawLine(x + 3, y + 3, x + 3, y + 3);
                
            }// end for
            
        }// end for
        
        // The graphics object comes from getGraphics and is released once every dot is drawn.
        g.dispose();
        
    }// end paintTile

}// end class CheckerboardTile
