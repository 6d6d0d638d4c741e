package de.melrotec.plaf.rp6loader;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTabbedPaneUI;

/**
 * RP6TabbedPaneUI.java
 * Tabbed pane UI of the RP6 look and feel: Metal's, one instance per tabbed pane.
 */
public class RP6TabbedPaneUI extends MetalTabbedPaneUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new RP6TabbedPaneUI();
	}
}
