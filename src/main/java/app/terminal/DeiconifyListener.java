/*
 * Calls deiconize on the desktop icon UI given at construction whenever an action fires, ignoring
 * the event's contents.
 */
package app.terminal;

import de.melrotec.plaf.rp6loader.RP6DesktopIconUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the deiconification of the window
 */
public final class DeiconifyListener implements ActionListener
{
	private RP6DesktopIconUI	ui;

	public DeiconifyListener(RP6DesktopIconUI rp6DesktopIconUI)
	{
		ui = rp6DesktopIconUI;
	}

	public final void actionPerformed(ActionEvent e)
	{
		ui.deiconize();
	}
}
