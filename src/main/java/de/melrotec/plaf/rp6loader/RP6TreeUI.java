package de.melrotec.plaf.rp6loader;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTreeUI;

/**
 * RP6TreeUI.java
 * Tree UI of the RP6 look and feel: Metal's, one instance per tree.
 */
public class RP6TreeUI extends MetalTreeUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new RP6TreeUI();
	}
}
