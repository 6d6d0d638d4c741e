package milerex;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * This class represents a painter which paints an image scaled to the target
 * rectangle.
 */
public final class ImageBorder extends InsetPainter
{
	private BufferedImage		image;
	/**
	 * Holds up to eight scaled copies, which are found by width and height only.
	 */
	private BufferedImage[]	scaledCache	= new BufferedImage[8];
	private int					nextSlot	= 0;

	/**
	 * Creates a painter painting the given image. If the target painting area
	 * has a different size, the image is scaled.
	 * 
	 * @param image
	 *            The image to paint
	 */
	public ImageBorder(BufferedImage image)
	{
		this.image = image;
	}

	/**
	 * Creates a painter without image.
	 */
	public ImageBorder()
	{
		image = null;
	}

	@Override
	public final void fillBackground(Component component, Graphics graphics, Rectangle targetRect)
	{
		// A painter without image paints nothing.
		if(image != null && targetRect.width > 0 && targetRect.height > 0)
		{
			int width = targetRect.width;
			int height = targetRect.height;
			BufferedImage paintImage = image;
			// The image is drawn as is only when the target has exactly its size; otherwise a
			// cached or new scaled copy is used.
			if(width != (image == null ? -1 : image.getWidth()) || height != (image == null ? -1 : image.getHeight()))
			{
				paintImage = findCachedImage(component, width, height);
				if(paintImage == null)
				{
					paintImage = scaleImage(component, width, height);
				}
			}
			graphics.drawImage(paintImage, targetRect.x, targetRect.y, component);
		}
	}

	private BufferedImage findCachedImage(Component component, int width, int height)
	{
		// Slots fill from index 0 without gaps, so the search stops at the first empty one.
		for(int index = 0; index < scaledCache.length && scaledCache[index] != null; index++)
		{
			if(scaledCache[index].getWidth(component) == width && scaledCache[index].getHeight(component) == height)
			{
				return scaledCache[index];
			}
		}
		return null;
	}

	private BufferedImage scaleImage(Component component, int width, int height)
	{
		BufferedImage result = component.getGraphicsConfiguration().createCompatibleImage(width, height, Transparency.TRANSLUCENT);
		// use a free cache slot, or replace the entries in turn if the cache is full
		boolean cacheFull = true;
		for(int index = 0; index < scaledCache.length; index++)
		{
			if(scaledCache[index] == null)
			{
				scaledCache[index] = result;
				cacheFull = false;
				break;
			}
		}
		// With no free slot, nextSlot cycles 0 to 7, replacing the oldest
		// copy first.
		if(cacheFull)
		{
			scaledCache[nextSlot] = result;
			nextSlot = (nextSlot + 1) % scaledCache.length;
		}
		Graphics g = result.getGraphics();
		int origWidth = image.getWidth();
		int origHeight = image.getHeight();
		// The whole source is stretched and its aspect ratio is not kept: 100x50 into 200x200
		// doubles the width and quadruples the height.
		g.drawImage(image, 0, 0, width, height, 0, 0, origWidth, origHeight, null);
		g.dispose();
		return result;
	}
}
