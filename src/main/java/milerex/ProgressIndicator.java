/*
 * A panel that draws a filled bar for a value, with an optional centred text. setValue stores the
 * value and asks for a repaint. paint then reads the panel's current size, clamps the value to
 * plus or minus maxValue and scales the bar to the width. A value of zero or more fills from the
 * left edge, and a negative value fills from the right edge. The text is either prefix, value and
 * suffix, or the public label when showValue is off.
 */
package milerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class ProgressIndicator extends JPanel
{
    /**
     * These colours are used only by paint. backColor and fillColor are already swapped by the
     * constructor when showValue is off.
     */
    Color    borderColor,
            backColor,
            textColor,
            fillColor,
            outlineColor;
    private boolean horizontal = false,
            showValue  = false;
    private int value;
    private int height, width;
    public int maxValue;
    /**
     * This is the value that sets the bar length. setValue stores the raw value here, and paint
     * pulls it back into plus or minus maxValue only when the raw value is outside that range.
     */
    private int clampedValue;
    private String prefix, suffix;
    /**
     * Drawn in place of the value text when showValue is false. If it is null and showValue is
     * false, no text is drawn.
     */
    public String label;
    /**
     * 0 gives decimal and 1 gives uppercase hex. Any other value leaves the text empty apart from
     * the padding zeros.
     */
    public int radix;
    public int minDigits;

    /**
     * maxValue must not be 0, since paint divides by it. Preferred size is width x height. Without
     * showValue the label is drawn instead of the value.
     */
    public ProgressIndicator(int width, int height, int maxValue, boolean showValue, String prefix, String suffix, Color bgColor, Color bdrColor, Color barColor, Color otlColor, Color txtColor, int radix, int minDigits, Color meterColor) 
    {
        super();
        this.clampedValue=0;        
        this.maxValue=100;
        this.value=0;
        this.width=width;
        this.height             = height;
        // Without the value text the bar is a meter: meterColor on barColor.
        this.backColor          = showValue ? bgColor : barColor;
        this.borderColor        = bdrColor;
        this.outlineColor       = otlColor;
        this.textColor          = txtColor;
        this.setPreferredSize(new Dimension(width, height));
        this.horizontal         = true;
        this.showValue          = showValue;
        this.suffix             = suffix;
        this.prefix             = prefix;
        this.fillColor          = showValue ? barColor : meterColor;
        this.radix              = radix;
        this.minDigits          = minDigits;
        this.maxValue           = maxValue;
    }
    
    public final void setValue(int value)
    {
        this.clampedValue = value;
        this.value=value;
        this.repaint();
    }
    
    public final void updateSize()
    {
        // Width and height follow the laid-out size, so the constructor values only serve as the
        // preferred size.
        this.width=(int)this.getSize().width;
        this.height=(int)this.getSize().height;
    }

    public final void refresh()
    {
        this.updateSize();
        this.repaint();
    }

    public void paint(Graphics graphics) 
    {
        this.updateSize();
        Graphics2D g2d = (Graphics2D) graphics;
        // The font is 80% of the height, capped at 200. For example, a height of 30 gives 24
        // points.
        int fntsize=(int)(height*0.8<200?height*0.8:200);
        g2d.setFont(new Font("SansSerif", Font.PLAIN,fntsize));
        g2d.setColor(this.backColor);
        g2d.fillRect(0, 0, width, height);
        g2d.setColor(this.borderColor);
        g2d.drawRect(0, 0, this.width-1, this.height-1);
        // Clamping uses the raw value against the current maxValue. A later setValue puts a raw
        // value back in clampedValue.
        if(value>this.maxValue)
        {
            this.clampedValue=this.maxValue;
        }
        if(value<-this.maxValue)
        {
            this.clampedValue=-this.maxValue;
        }
        int[] x_points=new int[5];
        int[] y_points=new int[5];

        g2d.setColor(this.fillColor);
        if(this.horizontal)
        {
            if(this.clampedValue>=0)
            {
                x_points[0]=0;
                // The bar grows from the left by clampedValue scaled to the width. For example,
                // value 50, maxValue 100 and width 200 give x = 50 * 2.0 = 100.
                x_points[1]=(int)(this.clampedValue*(this.width/(double)this.maxValue));
                x_points[2]=(int)(this.clampedValue*(this.width/(double)this.maxValue));
                x_points[3]=0;
                y_points[0]=0;
                y_points[1]=0;
                y_points[2]=this.height-1;
                y_points[3]=this.height-1;
                g2d.fillPolygon(x_points, y_points, 4);
                g2d.setColor(this.outlineColor);
                g2d.drawPolygon(x_points, y_points, 4);
            }
            else
            {
                // Two negatives cancel, so the bar starts at width minus the scaled magnitude and
                // runs to the right edge. For example, value -25, maxValue 100 and width 200 give
                // a start of 200 - 50 = 150, filling 150 to 199.
                x_points[0]=this.width-(int)(this.clampedValue*(this.width/(double)-this.maxValue));
                x_points[1]=this.width-1;
                x_points[2]=this.width-1;
                x_points[3]=this.width-(int)(this.clampedValue*(this.width/(double)-this.maxValue));
                y_points[0]=0;
                y_points[1]=0;
                y_points[2]=this.height-1;
                y_points[3]=this.height-1;
                g2d.fillPolygon(x_points, y_points, 4);
                g2d.setColor(this.outlineColor);
                g2d.drawPolygon(x_points, y_points, 4);
            }
            if(this.showValue || this.label != null)
            {
                g2d.setColor(this.textColor);
                FontMetrics fm=getFontMetrics(g2d.getFont());
                String valStr="";
                if(this.radix==0)
                {
                    valStr=""+this.value;
                }
                if(this.radix==1)
                {
                    // A negative value prints as its 32-bit two's complement, so -1 shows as
                    // FFFFFFFF.
                    valStr=Integer.toHexString(this.value).toUpperCase();
                }
                if(this.minDigits>0)
                {
                    // Zeros are added on the left until the text reaches minDigits. Text that is
                    // already longer is left as it is.
                    while(valStr.length()<this.minDigits)
                    {
                        valStr="0"+valStr;
                    }
                }
                String fullString=this.showValue ? ""+this.prefix+valStr+""+this.suffix : this.label;
                // Centred across the width. The baseline uses integer arithmetic: height 30 with a
                // font height of 28 gives (15 + 28) / 2 = 21.
                g2d.drawString(fullString, (int) (this.width/2)-(int) (fm.stringWidth(fullString)/2), (int) (this.height/2+fm.getHeight())/2);
            }
        }
        else
        {
            if(this.clampedValue>=0)
            {
                x_points[0]=0;
                x_points[1]=0;
                x_points[2]=this.width-1;
                x_points[3]=this.width-1;
                y_points[0]=this.height-(this.clampedValue*(this.height/this.maxValue));
                y_points[1]=this.height-1;
                y_points[2]=this.height-1;
                y_points[3]=this.height-(this.clampedValue*(this.height/this.maxValue));
                g2d.fillPolygon(x_points, y_points, 4);
                g2d.setColor(this.outlineColor);
                g2d.drawPolygon(x_points, y_points, 4);
            }
            else
            {
                x_points[0]=this.width-1;
                x_points[1]=this.width-1;
                x_points[2]=0;
                x_points[3]=0;
                y_points[0]=0;
                y_points[1]=(this.clampedValue*(this.height/-this.maxValue))-1;
                y_points[2]=(this.clampedValue*(this.height/-this.maxValue))-1;
                y_points[3]=0;
                g2d.fillPolygon(x_points, y_points, 4);
                g2d.setColor(this.outlineColor);
                g2d.drawPolygon(x_points, y_points, 4);
            }
        }
    }
}
