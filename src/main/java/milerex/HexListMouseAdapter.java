package milerex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * HexListMouseAdapter.java
 *
 * Shows the popup menu of the hex file list of the HexUploadPanel on the entry clicked.
 */
final class HexListMouseAdapter extends MouseAdapter
{
	private HexUploadPanel panel;

	HexListMouseAdapter(HexUploadPanel panel)
	{
		this.panel = panel;
	}

	public final void mousePressed(MouseEvent e)
	{
		showPopup(e);
	}

	public final void mouseReleased(MouseEvent e)
	{
		showPopup(e);
	}

	private void showPopup(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			int index = panel.hexList.locationToIndex(e.getPoint());
			if (index >= 0)
			{
				panel.hexList.setSelectedIndex(index);
			}
			panel.hexPopup.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
