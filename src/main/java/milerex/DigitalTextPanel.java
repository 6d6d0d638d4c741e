/*
 * Paints the owner's current data, through toString, as white anti-aliased text centered on a
 * black background, with the font sized to the panel height.
 */
package milerex;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

final class DigitalTextPanel extends JPanel {

	private DigitalDisplayFrame owner;

	public DigitalTextPanel(DigitalDisplayFrame parent) {
		super();
		owner = parent;
		setOpaque(false);
	}

	public final void paint(Graphics g_) {
		String displ = owner.data.toString();
		final double fontScale = 0.8;
		final int sizecap = 200;
		Graphics2D g = (Graphics2D) g_;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The font size is 0.8 of the height, capped at 200: a 100-pixel panel gets 80, and a
		// 300-pixel panel gets 200.
		g.setFont(new Font("SansSerif", Font.PLAIN, (int) ((getHeight() * fontScale <= sizecap) ? getHeight() * fontScale : sizecap)));
		FontMetrics fm = getFontMetrics(g.getFont());
		int textwidth = fm.stringWidth(displ);
		int textheight = fm.getHeight();
		g.setColor(Color.black);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(Color.white);
		// Adding a quarter of the line height moves the baseline below the middle so the glyphs
		// sit roughly centred.
		g.drawString(displ, getWidth() / 2 - textwidth / 2, (getHeight() / 2 + textheight / 4));
	}
}
