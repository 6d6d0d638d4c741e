package milerex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.ImageIcon;

/**
 * Icon class to resize tab labels
 */

public final class TabLabelIcon extends ImageIcon
{
        
    private CommandButton button; 

    /** Width of text between the two parts of the tab */
    private int textGap  = 0;

    /** Font for Tab label */
    private Font font = new Font( "Dialog", Font.BOLD, 12 );

    /**
     * Constuctur
     *
     */     
    
    public TabLabelIcon( final CommandButton parentButton ) {
        
        super();
        this.button = parentButton;
        
    }// end constructor

    /**
     * The icon covers its button, which updateSize sized to the caps and the label.
     */
    public final int getIconWidth() {
        return this.button.getWidth();
    }

    public final int getIconHeight() {
        return this.button.getHeight();
    }
    
    
    /**
     * equiv. to paint method
     * @param c
     * @param g
     * @param x
     * @param y
     */
    public synchronized final void paintIcon(final Component c, Graphics g, final int x, final int y) {
        
        g.setColor(Color.BLACK);
        // Drawing is placed at 0,0; the x and y arguments are not used.
        g.fillRect(0,0,this.getIconWidth(),this.getIconHeight());
        
        g.setFont(  this.font ); 
        
        final FontMetrics fontMetric = this.button.getFontMetrics( g.getFont() );
        final int leftWidth    = this.button.leftImage.getWidth();                
        int centerWidth        = this.button.centerImage.getWidth();
        final int rightWidth   = this.button.rightImage.getWidth();
        
        // try to determine necessary size to diplay icon label properly
        this.textGap =  ( fontMetric.stringWidth( this.button.label )  ) 
                         - ( leftWidth / 3 + rightWidth / 3 );

        // The gap is the text width less a third of each end image. Text 60 wide with 30-wide ends
        // gives 60 - 20 = 40. A result of 0 or less becomes 2.
        if (this.textGap <= 0) {
            
            this.textGap = 2;
        
        }// end if
        
        // no gap unless in autosize mode
        if ( !this.button.autoSize ) {
            
            // Without autosize the right image sits right after the left one, and no centre piece
            // is drawn.
            this.textGap = 0;
            
        }// end if
        
        // With no observer set, the component c observes image loading.
        if(this.getImageObserver() == null ) {
            
            g.drawImage(
                    this.button.leftImage, 
                    0,0,
                    c);
                    
            if (this.button.autoSize) {
                
                 // The centre image is stretched to textGap wide.
                 g.drawImage(
                    this.button.centerImage,   
                    leftWidth,  0, 
                    this.textGap, this.button.centerImage.getHeight(), 
                    c);    
                 
            }// end if
                        
            g.drawImage(
                    this.button.rightImage,
                    leftWidth + this.textGap, 0, 
                    c);
                    
        } else {
            
            g.drawImage(
                    this.button.leftImage, 
                    0,0,
                    this.getImageObserver());
                    
            if ( this.button.autoSize ) {
                
                g.drawImage(
                    this.button.centerImage, 
                    leftWidth,0, 
                    this.textGap, this.button.centerImage.getHeight(),
                    this.getImageObserver());
                    
            }// end if
                    
            g.drawImage(
                    this.button.rightImage, 
                    leftWidth + this.textGap, 0, 
                    this.getImageObserver());
        
        }// end if
                   
        // The text is centred on the combined width. The y is the baseline, at half the centre
        // image height plus pressOffset.
        g.drawString(this.button.label,
                (leftWidth + this.textGap + rightWidth) / 2  - fontMetric.stringWidth(this.button.label)/2 ,
                this.button.centerImage.getHeight() / 2 + this.button.pressOffset );
    
    }// end paintIcon
    
}// end class TabLabelIcon
