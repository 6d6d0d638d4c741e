/*
 * Menu delegate for JMenu that fills the menu with the given selection color and the bg5 image
 * while the menu is armed or selected, and with its plain background otherwise. createUI makes one
 * instance per menu, and that instance keeps the menu for its painter.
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
import javax.swing.plaf.basic.BasicMenuUI;

/** This class implements the MenuUI delegate for JMenu. **/
public class RP6MenuUI extends BasicMenuUI
{
	private ImageBorder selectedBorderImage = null;
	private BorderPainter selectedBorderPainter = null;
	private ImageBorder normalBorderImage = null;
	private BorderPainter normalBorderPainter = null;

	private JComponent menuComponent = null;

	/**
	 * Builds both painters from the static images; any exception while they are built is only
	 * printed.
	 */
	private RP6MenuUI(JComponent c)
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
		return new RP6MenuUI(c);
	}

	protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor)
	{
		ButtonModel model = menuItem.getModel();
		Color oldColor = g.getColor();

		int menuWidth = menuItem.getWidth();
		int menuHeight = menuItem.getHeight();

		if(menuItem.isOpaque()) {
			// A JMenu's model is selected while that menu is current in the menu selection, so the
			// highlight stays on while its popup is shown.
			if (model.isArmed() ||
				(menuItem instanceof JMenu && model.isSelected())) {
				g.setColor(bgColor);
				g.fillRect(0, 0, menuWidth, menuHeight);
				// Only the highlighted state gets the image.
				this.selectedBorderPainter.paint(this.menuComponent, g);
			}
			else
			{
				// Outside the highlighted state the menu is filled with its background, so a
				// highlight painted before does not stay.
				g.setColor(menuItem.getBackground());
				g.fillRect(0, 0, menuWidth, menuHeight);
			}
			// Puts the Graphics color back so that label painting starts from the color the caller
			// set.
			g.setColor(oldColor);
		}
	}
}
