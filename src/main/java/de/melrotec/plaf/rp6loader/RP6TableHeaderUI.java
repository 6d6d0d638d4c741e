package de.melrotec.plaf.rp6loader;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;

/**
 * RP6TableHeaderUI.java
 * Table header UI of the RP6 look and feel: the basic one (Metal has none of its own).
 */
public class RP6TableHeaderUI extends BasicTableHeaderUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new RP6TableHeaderUI();
	}
}
