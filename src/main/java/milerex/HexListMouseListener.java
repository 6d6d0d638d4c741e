package milerex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * HexListMouseListener.java
 *
 * Shows MilerexPanel's popup menu on the hex file list, for the entry under the mouse.
 */
final class HexListMouseListener extends MouseAdapter {

	private MilerexPanel panel;

	HexListMouseListener(MilerexPanel panel) {
		this.panel = panel;
	}

	public final void mousePressed(MouseEvent e) {
		showPopup(e);
	}

	public final void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	private void showPopup(MouseEvent e) {
		int index = panel.hexList.locationToIndex(e.getPoint());
		if (e.isPopupTrigger() && index >= 0) {
			panel.hexList.setSelectedIndex(index);
			panel.hexPopupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
