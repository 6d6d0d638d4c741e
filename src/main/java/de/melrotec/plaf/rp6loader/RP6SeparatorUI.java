package de.melrotec.plaf.rp6loader;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalSeparatorUI;

/**
 * RP6SeparatorUI.java
 * Separator UI of the RP6 look and feel: Metal's, drawn in the theme's separator colours.
 */
public class RP6SeparatorUI extends MetalSeparatorUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new RP6SeparatorUI();
	}
}
