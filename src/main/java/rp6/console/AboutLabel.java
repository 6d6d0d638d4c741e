/*
 * Draws an about box over an image label. After the label and its icon are painted, a translucent
 * light panel with a black border is drawn below the top 50 pixels. Six lines of text, the program
 * version followed by five fixed strings, are then drawn at fixed heights, each one centered
 * across the label on its own.
 */
package rp6.console;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import milerex.Global;

final class AboutLabel extends JLabel
{

    /**
     * Fixed text lines drawn by paint; each one is measured and centered separately.
     */
    private String copyright = new String("\u00a92007 - 2010");
    private String companyName = new String("EXAMPLE DEVICES");
    private String website = new String("www.vendor.example");
    private String author= new String("created by John Doe");
    private String contactEmail = new String("contact@vendor.example");

    public AboutLabel(ImageIcon icon)
    {
        super(icon);
    }

    @Override
    public final void paint(Graphics g)
    {
        super.paint(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);   // anti aliasing
        // With an alpha of 175 out of 255, the icon still shows through the panel.
        g2.setColor(new Color(230, 240, 250, 175));                 // tweak alpha...
        // The panel starts at x 5 and y 50 and ends 7 pixels short of the right and bottom edges;
        // for example, a 300 by 200 label gets a 288 by 143 rectangle.
        g2.fillRect(5, 50, this.getSize().width - 12, this.getSize().height - 57);
        g2.setColor(Color.BLACK);
        g2.drawRect(5, 50, this.getSize().width - 12, this.getSize().height - 57);
        g2.setFont(new Font("Dialog", Font.BOLD, 13));
        // The font metrics give each string's width, and x is half the label width minus half of
        // that width; for example, at a width of 300 a 100-pixel string starts at x 100.
        FontMetrics fm = getFontMetrics(g2.getFont());
        String versionText = "Version " + Global.version;
        g2.drawString(versionText, (int)(this.getSize().width / 2 - fm.getStringBounds(versionText, g2).getWidth() / 2), 65);
        g2.drawString(copyright, (int)(this.getSize().width / 2 - fm.getStringBounds(copyright, g2).getWidth() / 2), 90);
        g2.drawString(companyName, (int)(this.getSize().width / 2 - fm.getStringBounds(companyName, g2).getWidth() / 2), 105);
        g2.drawString(website, (int)(this.getSize().width / 2 - fm.getStringBounds(website, g2).getWidth() / 2), 120);
        g2.drawString(author, (int)(this.getSize().width / 2 - fm.getStringBounds(author, g2).getWidth() / 2), 145);
        g2.drawString(contactEmail, (int)(this.getSize().width / 2 - fm.getStringBounds(contactEmail, g2).getWidth() / 2), 160);
    }

}
