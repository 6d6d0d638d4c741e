package de.melrotec.plaf.rp6loader;

import milerex.TiledBorder;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.border.Border;

/**
 * Builds image-sliced borders from one image path, the source rectangles to cut from it and, per
 * rectangle, whether that piece is tiled.
 */
public class BorderHelper {

    //
    // Fields
    //

    private String imagePath;
    private Rectangle[] rectangles;
    private boolean[] tiles;

    //
    // Constructors
    //
    public BorderHelper (String imagePath, Rectangle[] rect, boolean[] tiles) {
	this.imagePath = imagePath;
	this.rectangles = rect;
	this.tiles = tiles;
    }

    //
    // Accessor methods
    //

    /**
     * Get the value of imagePath.
     * @return value of imagePath.
     */
    public String getImagePath ()  {
	return imagePath;
    }
    
    /**
     * Get the value of rectangles.
     * @return value of rectangles.
     */
    public Rectangle[] getRectangles ()  {
	return rectangles;
    }
    
    /**
     * Get the value of tiles.
     * @return value of tiles.
     */
    public boolean[] getTiles ()  {
	return tiles;
    }

    //
    // Other methods
    //

    /**
     * @param path system resource path of the border image
     */
    public Border getBorder (String path) {
	return getBorder (new ImageIcon (ClassLoader.getSystemResource (path)).getImage());
    }
    
    /**
     * @param image border image, copied into an ARGB buffer
     */
    public Border getBorder (Image image) {
	// With a null observer these return -1 if the image is not yet loaded, which makes the
	// BufferedImage constructor throw.
	int w = image.getWidth (null);
	int h = image.getHeight (null);
	// Drawing into an ARGB buffer gives a BufferedImage with an alpha channel whatever the type of
	// the source Image.
	BufferedImage bimg = new BufferedImage (w, h, BufferedImage.TYPE_INT_ARGB);
	Graphics g = bimg.getGraphics();
	g.drawImage (image, 0, 0, null);
	g.dispose();
	return new TiledBorder (bimg, getRectangles(), getTiles ());
    }
    
    /**
     * Loads from a file path, unlike getBorder(String), which resolves a system class loader
     * resource.
     */
    public Border getBorder () {
	return getBorder (new ImageIcon (getImagePath()).getImage());
    }
    

}
