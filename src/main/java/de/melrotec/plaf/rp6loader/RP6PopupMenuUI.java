/*
 * Popup menu delegate that lets Basic paint the popup and then draws the bg4 image over it through
 * a BorderPainter sized to that image; createUI makes one instance per popup.
 */
package de.melrotec.plaf.rp6loader;

import milerex.BorderPainter;
import milerex.ImageBorder;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

public class RP6PopupMenuUI extends BasicPopupMenuUI
{
	private ImageBorder borderImage = null;
	private BorderPainter borderPainter = null;

	public RP6PopupMenuUI()
	{
		try
		{
			this.borderImage = new ImageBorder(RP6LookAndFeel.bg4Image);
			this.borderImage.setInsets(new Insets(0, 0, 0, 0));
			this.borderPainter = new BorderPainter(this.borderImage, RP6LookAndFeel.bg4Image.getWidth(), RP6LookAndFeel.bg4Image.getHeight());
			this.borderPainter.setInsets(new Insets(0, 0, 0, 0));
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public static ComponentUI createUI(JComponent c)
	{
		return new RP6PopupMenuUI();
	}

	public void paint(Graphics g, JComponent c)
	{
		super.paint(g, c);
		// Painted after super.paint, so the image lies on top of Basic's background.
		this.borderPainter.paint(c, g);
	}
}
