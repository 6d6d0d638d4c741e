package de.melrotec.plaf.rp6loader;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTextFieldUI;

/**
 * RP6TextFieldUI.java
 * Text field UI of the RP6 look and feel: Metal's, with the theme's text field colours and border.
 */
public class RP6TextFieldUI extends MetalTextFieldUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new RP6TextFieldUI();
	}
}
