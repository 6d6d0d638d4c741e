package de.melrotec.plaf.rp6loader;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalToolBarUI;

/**
 * RP6ToolBarUI.java
 * Tool bar UI of the RP6 look and feel: Metal's, one instance per tool bar.
 */
public class RP6ToolBarUI extends MetalToolBarUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new RP6ToolBarUI();
	}
}
