/*
 * Paints a tab-shaped icon for an ActionButton from its left, middle and right images, stretches
 * the middle image to suit the button text, and then draws the text over them. The middle width is
 * recomputed on each paint and stored in textOffset. Painting is synchronized, so concurrent calls
 * don't interleave updates to that field.
 */
package app.terminal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.ImageIcon;

public final class TabIcon extends ImageIcon
{
	private int				textOffset	= 0;
	private Font			titleFont	= new Font("Dialog", Font.BOLD, 12);
	private ActionButton	tab;

	public TabIcon(ActionButton tab)
	{
		super();
		this.tab = tab;
	}

	public final synchronized void paintIcon(Component component, Graphics graphics, int x, int y)
	{
		// everything below is drawn relative to the icon position x, y
		graphics.translate(x, y);
		graphics.setColor(Color.BLACK);
		graphics.fillRect(0, 0, getIconWidth(), getIconHeight());
		graphics.setFont(titleFont);
		FontMetrics f_metrics = tab.getFontMetrics(graphics.getFont());
		int leftWidth = tab.leftImage.getWidth();
		tab.middleImage.getWidth();
		int rightWidth = tab.rightImage.getWidth();
		// The middle width is the text width minus a third of each end image. For example, text of
		// 80 px with ends of 30 and 24 gives 80 - (10 + 8) = 62.
		textOffset = f_metrics.stringWidth(tab.text) - (leftWidth / 3 + rightWidth / 3);
		// the stretched middle part is at least 2 pixels wide
		if(textOffset <= 0)
		{
			textOffset = 2;
		}
		// no middle part if the button is not stretchable
		if(!tab.stretchable)
		{
			textOffset = 0;
		}
		// Filling with part of left image, middle & right
		if(getImageObserver() == null)
		{
			graphics.drawImage(tab.leftImage, 0, 0, component);
			if(tab.stretchable)
			{
				graphics.drawImage(tab.middleImage, leftWidth, 0, textOffset, tab.middleImage.getHeight(), component);
			}
			graphics.drawImage(tab.rightImage, leftWidth + textOffset, 0, component);
		}
		else
		{
			graphics.drawImage(tab.leftImage, 0, 0, getImageObserver());
			if(tab.stretchable)
			{
				graphics.drawImage(tab.middleImage, leftWidth, 0, textOffset, tab.middleImage.getHeight(), getImageObserver());
			}
			graphics.drawImage(tab.rightImage, leftWidth + textOffset, 0, getImageObserver());
		}
		// The text is centred across left + middle + right, with its baseline at half the middle
		// image's height plus textYOffset.
		graphics.drawString(tab.text, (leftWidth + textOffset + rightWidth) / 2
				- f_metrics.stringWidth(tab.text) / 2, tab.middleImage.getHeight() / 2 + tab.textYOffset);
		// Reversing the translation restores the caller's origin.
		graphics.translate(-x, -y);
	}
}
