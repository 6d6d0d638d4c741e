/*
 * Paints a splash image and lays a translucent box over it holding centered text lines. The first
 * line is the program version from Global.version, followed by the fixed strings held in the
 * fields. Each line is centered horizontally by measuring its width in the bold 13-point Dialog
 * font, and each is drawn at its own fixed baseline.
 */
package milerex;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public final class SplashPanel
  extends JLabel
{
  /**
   * Fixed text lines drawn below the version line, top to bottom in field order.
   */
  private String copyrightText   = new String("©2007 - 2012");
  private String companyName     = new String("EXAMPLE ROBOTICS");
  private String websiteText     = new String("www.vendor.example");
  private String authorCredit    = new String("created by Jane Doe");
  private String authorEmail     = new String("contact@vendor.example");

  public SplashPanel(ImageIcon i)
  {
    super(i);
  }

  public final void paint(Graphics g)
  {
    super.paint(g);
    Graphics2D g2 = (Graphics2D)g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
    // Pale blue at alpha 175 of 255, so the image stays partly visible through the box.
    g2.setColor(new Color(230, 240, 250, 175));
    // The box starts 5 px in and 50 px down. On a 300 x 200 label it is 288 wide and 143 tall,
    // ending at x 293 and y 193.
    g2.fillRect(5, 50, this.getSize().width - 12, this.getSize().height - 57);
    g2.setColor(Color.BLACK);
    g2.drawRect(5, 50, this.getSize().width - 12, this.getSize().height - 57);
    g2.setFont(new Font("Dialog", Font.BOLD, 13));
    FontMetrics fm = this.getFontMetrics(g2.getFont());

    // program version:
    String v = new StringBuilder("Version ").append(Global.version).toString();
    // x is half the label width minus half the text width: a 300 px label and 120 px of text give
    // 150 - 60 = 90. The baselines run from 65 down to 160, with wider gaps between groups.
    g2.drawString(v, (int)((double)((this.getSize().width / 2)
                       - (fm.getStringBounds(v, g2)).getWidth() / 2))
                       , 65);
    // copyright:
    g2.drawString(copyrightText, (int)((double)((this.getSize().width / 2)
                                  - (fm.getStringBounds(copyrightText, g2)).getWidth() / 2))
                                  , 90);

    // company:
    g2.drawString(companyName, (int)((double)((this.getSize().width / 2)
                               - (fm.getStringBounds(companyName, g2)).getWidth() / 2))
                               , 105);

    // website:
    g2.drawString(websiteText, (int)((double)((this.getSize().width / 2)
                               - (fm.getStringBounds(websiteText, g2)).getWidth() / 2))
                               , 120);

    // author credit:
    g2.drawString(authorCredit, (int)((double)((this.getSize().width / 2)
                                - (fm.getStringBounds(authorCredit, g2)).getWidth() / 2))
                                , 145);

    // author email:
    g2.drawString(authorEmail, (int)((double)((this.getSize().width / 2)
                               - (fm.getStringBounds(authorEmail, g2)).getWidth() / 2))
                               , 160);
  }
}
