/*
 * Push button drawn from a left, a centre and a right image, each in a normal, hover and pressed
 * form taken from RP6LookAndFeel. The mouse handlers swap the three current images and
 * pressOffset. updateSize derives one fixed size from the label's width in Dialog bold 12 and the
 * image widths. The UI comes from UIManager under "ImageButtonUI", and the label is held in its
 * own field rather than in the button text.
 */
package milerex;

import de.melrotec.plaf.rp6loader.RP6LookAndFeel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ButtonUI;

public 
final class CommandButton
extends JButton
implements MouseListener {

   /**
    * Text whose width sets the button size; the inherited button text is never set here.
    */
   String label;
   /**
    * 2 normally and 5 while the mouse button is held down (mousePressed).
    */
   int pressOffset = 2;
   /**
    * When false, updateSize leaves no room for the label.
    */
   boolean autoSize = true;

   private BufferedImage
   normalLeftImage    = RP6LookAndFeel.buttonLeftLowImage,
   hoverLeftImage     = RP6LookAndFeel.buttonLeftHighImage,
   pressedLeftImage   = RP6LookAndFeel.buttonLeftDownImage;
   private BufferedImage
   normalCenterImage  = RP6LookAndFeel.buttonMiddleLowImage,
   hoverCenterImage   = RP6LookAndFeel.buttonMiddleHighImage,
   pressedCenterImage = RP6LookAndFeel.buttonMiddleDownImage;
   private BufferedImage
   normalRightImage   = RP6LookAndFeel.buttonRightLowImage,
   hoverRightImage    = RP6LookAndFeel.buttonRightHighImage,
   pressedRightImage  = RP6LookAndFeel.buttonRightDownImage;

   /**
    * The images in use now; updateSize measures them and the mouse handlers replace them.
    */
   BufferedImage leftImage;
   BufferedImage centerImage;
   BufferedImage rightImage;

   private
   TabLabelIcon icon = new TabLabelIcon(this);

   public
   CommandButton ( String lab , byte ignored ) {
       this(lab);
   }

   private
   CommandButton ( String lab ) {
       super();
       this.label = lab;
       this.autoSize = true;
       // With no border, margin, focus ring or painted border, the images alone set the look and
       // size.
       this.setBorder( new EmptyBorder(0,0,0,0));
       this.setMargin( new Insets(0,0,0,0) );
       this.setFocusPainted(false);
       this.setBorderPainted(false);
       this.addMouseListener(this);

       try {
        this.leftImage = this.normalLeftImage;
        this.centerImage = this.normalCenterImage;
        this.rightImage = this.normalRightImage;
       } catch (Exception e) { e.printStackTrace(); }

       this.setIcon(icon);
       // Runs after the current images are set, because it measures them.
       this.updateSize();
   }

   public final
   void updateUI () {
     this.setUI(
                (ButtonUI)
                UIManager.getUI( this )
                );
    }

    public final
    String getUIClassID () {
        return "ImageButtonUI";
    }

   private
   void updateSize() {
        // The left image's Graphics only carries the font whose metrics measure the label.
        Graphics g;
        (g = this.leftImage.getGraphics()).
        setFont(new Font("Dialog",Font.BOLD,12));

        FontMetrics metr = this.getFontMetrics(
                                                   g.getFont()
                                               );
        g.dispose();

        int width = this.leftImage.getWidth();

        width += this.centerImage.getWidth();

        width += this.rightImage.getWidth();

        // A third of each end image's width counts toward the label. For example, a 60 px label
        // with 30 px ends gives 60 - (10 + 10) = 40 and a width of 30 + 40 + 30 = 100; a 10 px
        // label gives -10, which is raised to 2, for a width of 62.
        int free = metr.stringWidth(label) - (
                                              (this.leftImage.getWidth()/3) +
                                              (this.rightImage.getWidth()/3)
                                             );
        if ( free <= 0) free = 2;
        // Without autoSize the width is the two end images only, for example 30 + 30 = 60.
        if ( !this.autoSize  ) free = 0;

        // Minimum, preferred and current size are all the same, so layouts keep the button at this
        // size; the height is the left image's.
        this.setMinimumSize(
                            new Dimension(
                            this.leftImage.getWidth() +
                            free +
                            this.rightImage.getWidth(),
                            this.leftImage.getHeight()
                            )
        );

        this.setPreferredSize(
                            new Dimension(
                            this.leftImage.getWidth() +
                            free +
                            this.rightImage.getWidth(),
                            this.leftImage.getHeight()
                            )
        );

        this.setSize(
                            new Dimension(
                            this.leftImage.getWidth() +
                            free +
                            this.rightImage.getWidth(),
                            this.leftImage.getHeight()
                            )
        );

        this.repaint();
    }

   public final void mouseExited(MouseEvent e) { this.leftImage = this.normalLeftImage;
                                           this.centerImage = this.normalCenterImage;
                                           this.rightImage = this.normalRightImage;
                                           this.pressOffset = 2; this.repaint();}

   public final void mouseEntered(MouseEvent e) { this.leftImage = this.hoverLeftImage;
                                            this.centerImage = this.hoverCenterImage;
                                            this.rightImage = this.hoverRightImage;
                                            this.pressOffset = 2; this.repaint();}

   public final void mouseClicked(MouseEvent e) {}

   /**
    * A release returns to the normal images, not the hover ones, even while the pointer is still
    * over the button.
    */
   public final void mouseReleased(MouseEvent e) { this.leftImage = this.normalLeftImage;
                                          this.centerImage = this.normalCenterImage;
                                          this.rightImage = this.normalRightImage;
                                          this.pressOffset = 2;}

   public final void mousePressed(MouseEvent e) {
                                          this.leftImage = this.pressedLeftImage;
                                          this.centerImage = this.pressedCenterImage;
                                          this.rightImage = this.pressedRightImage;
                                          this.pressOffset = 5; }

   public final
   String getLabel() { return this.label; }

   /**
    * Replaces AbstractButton's setLabel: the text goes to the label field, and the size is worked
    * out again.
    */
   public final
   void  setLabel(String text) {
        this.label = text;
        this.updateSize();
   }
}
