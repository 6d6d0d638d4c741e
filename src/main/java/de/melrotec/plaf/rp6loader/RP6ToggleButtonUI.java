package de.melrotec.plaf.rp6loader;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalToggleButtonUI;

/**
 * RP6ToggleButtonUI.java
 * Toggle button UI of the RP6 look and feel: Metal's, one instance per button.
 */
public class RP6ToggleButtonUI extends MetalToggleButtonUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new RP6ToggleButtonUI();
	}
}
