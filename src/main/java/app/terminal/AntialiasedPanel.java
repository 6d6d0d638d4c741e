/*
 * Makes the inherited panel always paint with antialiasing; the constructor passes fixed leading
 * and two zero arguments to the superclass, along with the title, background image path and active
 * and inactive colours.
 */
package app.terminal;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import milerex.ProgressIndicator;

final class AntialiasedPanel extends ProgressIndicator
{
	AntialiasedPanel(String title, String backImagePath, Color titleColorActive, Color backDarkColorActive, Color backLightColorActive, Color titleColorInactive, Color backDarkColorInactive, Color backLightColorInactive)
	{
		super(190, 40, 255, true, title, backImagePath, titleColorActive, backDarkColorActive, backLightColorActive, titleColorInactive, backDarkColorInactive, 0, 0, backLightColorInactive);
	}

	/**
	 * Paints with antialiasing switched on.
	 * 
	 * @param g
	 */
	public final void paint(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The hint is set on the same Graphics that is passed down, so all of the superclass
		// drawing uses it.
		super.paint(g2);
	}
}
