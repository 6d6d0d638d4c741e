/*
 * A two-state button that shows an on or off icon from the theme directory next to its label, with
 * the icon pair picked by style 0 or 1. The icon is swapped on every setSelected call and, while
 * listening, on every item event. detach stops the button from reacting to the mouse and to item
 * events.
 */
package milerex;

import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public final class PrefCheckBox extends JToggleButton implements ItemListener, MouseListener
{
    /**
     * Picks the icon pair: 0 uses the button images and 1 uses the checkbox images. For any other
     * value both icon paths stay null.
     */
    private int style=0;
    private String onIconPath;
    private String offIconPath;
    private String label;
    private FontMetrics metrics;
    private boolean listening;
    
    public PrefCheckBox(boolean checked, String label,int style)
    {
        super(label);
        this.listening=true;
        this.metrics=this.getFontMetrics(this.getFont());
        this.label=label;
        this.style=style;
        // The icon paths must be set before setSelected runs on the next lines, because the
        // override below reads them to load an icon.
        if(this.style==0)
        {
            this.offIconPath="buttons/icon_buttons/giconbutton_low.png";
            this.onIconPath="buttons/icon_buttons/giconbutton_high.png";
        }
        if(this.style==1)
        {
            this.offIconPath="buttons/icon_buttons/icon_checkbox2_false.png";
            this.onIconPath="buttons/icon_buttons/icon_checkbox2_true.png";
        }
        this.setSelected(checked);
        this.addMouseListener(this);
        this.addItemListener(this);
        this.setBorderPainted(false);
        this.setFocusPainted(false);
        if(checked)
        {
            this.setIcon(new ImageIcon(ClassLoader.getSystemResource(Global.themeDir+this.onIconPath)));
        }
        else
        {
            this.setIcon(new ImageIcon(ClassLoader.getSystemResource(Global.themeDir+this.offIconPath)));            
        }
        // The size is the icon plus the label text plus 20 pixels of width, and 2 pixels of
        // height. For example, a 16x16 icon and a 40-pixel label give 76x18.
        this.setSize(this.getIcon().getIconWidth()+this.metrics.stringWidth(this.label)+20, this.getIcon().getIconHeight()+2);            
        this.setMargin(new Insets(0,0,0,0));
    }   

    public final void detach()
    {
        // Cleared before the listeners are removed, so itemStateChanged takes its reverting branch
        // from here on.
        this.listening=false;
        this.removeMouseListener(this);
        this.removeItemListener(this);
    }

    public final void mouseClicked(MouseEvent e)
    {
    }

    public final void mouseEntered(MouseEvent e)
    {
    }

    public final void mouseExited(MouseEvent e)
    {
    }

    public final void mousePressed(MouseEvent e)
    {   
    }

    public final void mouseReleased(MouseEvent e)
    {
    }

    /**
     * Loads the matching icon after the model state is set, so calling code that changes the state
     * gets the right image even with no item event.
     */
    public final void setSelected(boolean selected)
    {
        super.setSelected(selected);
        if(this.isSelected())
        {
            this.setIcon(new ImageIcon(ClassLoader.getSystemResource(Global.themeDir+this.onIconPath)));
        }
        else
        {
            this.setIcon(new ImageIcon(ClassLoader.getSystemResource(Global.themeDir+this.offIconPath)));            
        }
    }

    public final void itemStateChanged(ItemEvent e)
    {
        if(!this.listening)
        {
            // a detached button reverts every state change
            this.setSelected(!this.isSelected());
        }
        else
        {
            // Reads the state after the change, so the icon always follows the new state.
            if(this.isSelected())
            {
                this.setIcon(new ImageIcon(ClassLoader.getSystemResource(Global.themeDir+this.onIconPath)));
            }
            else
            {
                this.setIcon(new ImageIcon(ClassLoader.getSystemResource(Global.themeDir+this.offIconPath)));            
            }
        }
    }
}
