/*
 * Option pane delegate that adds nothing to BasicOptionPaneUI; createUI gives each pane its own
 * instance.
 */
package de.melrotec.plaf.rp6loader;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicOptionPaneUI;

public class RP6OptionPaneUI extends BasicOptionPaneUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new RP6OptionPaneUI();
	}
}
