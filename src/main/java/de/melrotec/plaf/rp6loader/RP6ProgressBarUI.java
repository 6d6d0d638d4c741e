/*
 * MetalProgressBarUI subclass without changes; createUI returns a new instance for each progress
 * bar.
 */
package de.melrotec.plaf.rp6loader;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalProgressBarUI;

public class RP6ProgressBarUI extends MetalProgressBarUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new RP6ProgressBarUI();
	}
}
