/*
 * Menu bar delegate that lets Basic paint the bar and then draws the bg3 image over it through a
 * BorderPainter sized to that image.
 */
package de.melrotec.plaf.rp6loader;

import milerex.BorderPainter;
import milerex.ImageBorder;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuBarUI;

public class RP6MenuBarUI extends BasicMenuBarUI
{
	private ImageBorder borderImage = null;
	private BorderPainter borderPainter = null;

	public RP6MenuBarUI()
	{
		try
		{
			this.borderImage = new ImageBorder(RP6LookAndFeel.bg3Image);
			this.borderImage.setInsets(new Insets(0, 0, 0, 0));
			this.borderPainter = new BorderPainter(this.borderImage, RP6LookAndFeel.bg3Image.getWidth(), RP6LookAndFeel.bg3Image.getHeight());
			this.borderPainter.setInsets(new Insets(0, 0, 0, 0));
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public static ComponentUI createUI(JComponent c)
	{
		return new RP6MenuBarUI();
	}

	public void paint(Graphics g, JComponent c)
	{
		super.paint(g, c);
		// Drawn after super.paint, so the image covers the background that Basic fills for an
		// opaque bar.
		this.borderPainter.paint(c, g);
	}
}
