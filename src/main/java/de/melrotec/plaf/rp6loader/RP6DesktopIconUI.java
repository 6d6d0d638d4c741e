package de.melrotec.plaf.rp6loader;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicDesktopIconUI;

/**
 * RP6DesktopIconUI.java
 * Desktop icon UI of the RP6 look and feel: a button with the frame's title and icon that restores
 * the frame (RestoreAction).
 */
public class RP6DesktopIconUI extends BasicDesktopIconUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new RP6DesktopIconUI();
	}

	protected void installComponents()
	{
		JInternalFrame frame = desktopIcon.getInternalFrame();
		JButton button = new JButton(frame.getTitle(), frame.getFrameIcon());
		button.addActionListener(new RestoreAction(this));
		// iconPane is what the base class sizes and removes again.
		iconPane = button;
		desktopIcon.setLayout(new BorderLayout());
		desktopIcon.add(iconPane, BorderLayout.CENTER);
	}
}
