package milerex;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalTheme;

/**
 * UpFolderIcon.java
 *
 * File chooser icon "up one level": a folder with an arrow, drawn in the colours of the theme.
 */

final class UpFolderIcon implements Icon, UIResource {

	private MetalTheme theme;

	UpFolderIcon(MetalTheme theme) {
		this.theme = theme;
	}

	public int getIconWidth() {
		return 18;
	}

	public int getIconHeight() {
		return 18;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.translate(x, y);
		g.setColor(theme.getPrimaryControl());
		g.fillRect(2, 3, 6, 2);
		g.fillRect(2, 5, 14, 10);
		g.setColor(theme.getControlDarkShadow());
		g.drawRect(2, 5, 13, 9);
		g.drawLine(9, 7, 9, 12);
		g.drawLine(6, 10, 9, 7);
		g.drawLine(12, 10, 9, 7);
		g.translate(-x, -y);
	}
}
