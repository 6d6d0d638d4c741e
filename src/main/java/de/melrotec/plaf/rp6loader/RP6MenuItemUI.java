/*
 * Menu item delegate that replaces the background painting. An armed item, or a selected JMenu,
 * gets a fill in the given color with the bg5 image over it, and any other opaque item gets its
 * own background color with the bg4 image. createUI makes one instance per component, and the
 * instance keeps that component so that its painters draw on it.
 */
package de.melrotec.plaf.rp6loader;

import milerex.BorderPainter;
import milerex.ImageBorder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

public class RP6MenuItemUI extends BasicMenuItemUI
{
	private ImageBorder selectedBorderImage = null;
	private BorderPainter selectedBorderPainter = null;
	private ImageBorder normalBorderImage = null;
	private BorderPainter normalBorderPainter = null;

	private JComponent menuComponent = null;

	/**
	 * Private, so instances only come from createUI; any exception while the painters are built is
	 * only printed.
	 */
	private RP6MenuItemUI(JComponent c)
	{
		this.menuComponent = c;

		try
		{
			this.selectedBorderImage = new ImageBorder(RP6LookAndFeel.bg5Image);
			this.selectedBorderImage.setInsets(new Insets(0, 0, 0, 0));
			this.selectedBorderPainter = new BorderPainter(this.selectedBorderImage, RP6LookAndFeel.bg5Image.getWidth(), RP6LookAndFeel.bg5Image.getHeight());
			this.selectedBorderPainter.setInsets(new Insets(0, 0, 0, 0));

			this.normalBorderImage = new ImageBorder(RP6LookAndFeel.bg4Image);
			this.normalBorderImage.setInsets(new Insets(0, 0, 0, 0));
			this.normalBorderPainter = new BorderPainter(this.normalBorderImage, RP6LookAndFeel.bg4Image.getWidth(), RP6LookAndFeel.bg4Image.getHeight());

			this.normalBorderPainter.setInsets(new Insets(0, 0, 0, 0));
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public static ComponentUI createUI(JComponent c)
	{
		return new RP6MenuItemUI(c);
	}

	protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor)
	{
		ButtonModel model = menuItem.getModel();
		Color oldColor = g.getColor();

		int menuWidth = menuItem.getWidth();
		int menuHeight = menuItem.getHeight();

		if(menuItem.isOpaque()) {
			// An item is armed while the pointer or the keyboard selection rests on it. For a
			// JMenu, selected counts as well, so its highlight stays while its popup is open.
			if (model.isArmed() ||
				(menuItem instanceof JMenu && model.isSelected())) {

				g.setColor(bgColor);
				g.fillRect(0, 0, menuWidth, menuHeight);
				this.selectedBorderPainter.paint(this.menuComponent, g);
			}
			else
			{
				g.setColor(menuItem.getBackground());
				g.fillRect(0, 0, menuWidth, menuHeight);
				this.normalBorderPainter.paint(this.menuComponent, g);
			}
			// Restores the caller's color so that text painted after the background does not take
			// the fill color.
			g.setColor(oldColor);
		}
	}
}
