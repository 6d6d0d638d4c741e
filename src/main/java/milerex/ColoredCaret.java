/*
 * Draws a blinking caret (every 0.4 seconds) as a filled block in a settable color, and adds a
 * small triangle when the document holds mixed-direction text. The overridden damage widens the
 * caret's own bounds, which are inherited from DefaultCaret, so that a repaint clears the whole
 * block. paint then uses those bounds to decide whether the old position still needs clearing.
 */
package milerex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.plaf.TextUI;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

public final class ColoredCaret extends DefaultCaret {

	public Color color = Color.white;
	
	public ColoredCaret() {
		super();
		this.setBlinkRate(400); // 0.4 second
	}
	
	protected final synchronized void damage(Rectangle r) {
		if (r != null) {
            // Bounds run from 4 pixels left of the position to 10 pixels right of it, which covers
            // the 7-pixel block and the 4-pixel triangle on its left; for example, r.x 100 gives x
            // 96 and width 14.
            x = r.x - 4;
            y = r.y;
            width = 14;
            height = r.height;
            repaint();
        }
	}
	
	public final void paint(Graphics g) {
		if (isVisible()) {
			try {
				JTextComponent component = getComponent();
				TextUI mapper = component.getUI();
				Rectangle r = null;

				r = mapper.modelToView(component, getDot(), Position.Bias.Forward);

				// if r == null, paint nothing
				if (r == null || (r.width == 0 && r.height == 0)) return;

				if (width > 0 && height > 0 && !this.contains(r)) {
					// the caret left its previous bounds; repaint them unless the clip covers them
					Rectangle clip = g.getClipBounds();

					if (clip != null && !clip.contains(this)) repaint();
				}

				g.setColor(color);

				g.fillRect(r.x, r.y, 7, r.height - 1);

				// mark bidirectional text with a small triangle
				Document doc = component.getDocument();
				Element bidiRoot;
				// More than one child of the bidi root means the text has runs of more than one
				// direction.
				if (doc instanceof AbstractDocument && (bidiRoot = ((AbstractDocument) doc).getBidiRootElement()) != null && bidiRoot.getElementCount() > 1) {
					int[] xp = new int[3];
					int[] yp = new int[3];
					xp[0] = r.x;
					yp[0] = r.y;
					xp[1] = r.x;
					yp[1] = r.y + 4;

					yp[2] = r.y;
					xp[2] = r.x - 4;

					g.fillPolygon(xp, yp, 3);
				}
				return;
			}

			catch (BadLocationException e) {
				System.err.println("Can't render cursor");
				return;
			}
		}
	}
}
