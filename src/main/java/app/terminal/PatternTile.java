/*
 * Builds a 64x64 image, painted once in the constructor, with a two-colour dot pattern over a
 * background, and keeps it with its inputs so that matches can test whether a tile fits a given
 * configuration and colour triple. Without a GraphicsConfiguration, the image is 8-bit indexed
 * with just the three colours.
 */
package app.terminal;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;

final class PatternTile
{
	private static Dimension	size	= new Dimension(64, 64);
	private transient Image		image;
	private Color				lightColor;
	private Color				darkColor;
	private Color				backgroundColor;
	private GraphicsConfiguration	gc;

	public PatternTile(GraphicsConfiguration gc, Color lightPattern, Color darkPattern, Color bgColor)
	{
		this.gc = gc;
		lightColor = lightPattern;
		darkColor = darkPattern;
		backgroundColor = bgColor;
		if(this.gc != null)
		{
			image = this.gc.createCompatibleImage(64, 64);
		}
		else
		{
			int[] rgbs = new int[] { backgroundColor.getRGB(), lightColor.getRGB(), darkColor.getRGB() };
			// Palette index 0 holds the background, 1 the light colour and 2 the dark colour, with
			// no alpha and no transparent index (-1).
			IndexColorModel colorModel = new IndexColorModel(8, 3, rgbs, 0, false, -1, DataBuffer.TYPE_BYTE);
			image = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_INDEXED, colorModel);
		}
		paintPattern();
	}

	public final boolean matches(GraphicsConfiguration gcfg, Color lightPattern, Color darkPattern, Color bgColor)
	{
		// A stored null configuration matches only a null argument.
		if(gc != null)
		{
			if(!gc.equals(gcfg))
			{
				return false;
			}
		}
		else
		{
			if(gcfg != null)
			{
				return false;
			}
		}
		if(lightColor.equals(lightPattern) && darkColor.equals(darkPattern) && backgroundColor.equals(bgColor))
		{
			return true;
		}
		return false;
	}

	public final Image getImage()
	{
		return image;
	}

	public static Dimension getSize()
	{
		return size;
	}

	private void paintPattern()
	{
		Graphics g = image.getGraphics();
		g.setColor(backgroundColor);
		g.fillRect(0, 0, 64, 64);
		g.setColor(lightColor);
		// A line with equal end points draws one pixel. In each 4x4 cell, light pixels go at
		// offsets (0,0) and (2,2), and the later dark pass puts pixels at (1,1) and (3,3). For
		// example, the cell at x=4, y=8 gets light (4,8) and (6,10), and dark (5,9) and (7,11).
		for(int x = 0; x < 64; x += 4)
		{
			for(int y = 0; y < 64; y += 4)
			{
				g.drawLine(x, y, x, y);
				g.drawLine(x + 2, y + 2, x + 2, y + 2);
			}
		}
		g.setColor(darkColor);
		for(int x = 0; x < 64; x += 4)
		{
			for(int y = 0; y < 64; y += 4)
			{
				g.drawLine(x + 1, y + 1, x + 1, y + 1);
				g.drawLine(x + 3, y + 3, x + 3, y + 3);
			}
		}
		g.dispose();
	}
}
