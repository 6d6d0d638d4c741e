/*
 * Combo box arrow button that takes its UI from UIManager under its own key, "ComboBoxButtonUI".
 * When it shows the selected value, it paints it with the combo's renderer briefly made
 * see-through.
 */
package milerex;

import java.awt.Graphics;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalComboBoxButton;

public final class ComboBoxArrowButton extends MetalComboBoxButton
{
    public ComboBoxArrowButton(JComboBox box, Icon icon, boolean onlyIcon, CellRendererPane pane, JList list) 
    {
        super(box, icon, onlyIcon, pane, list);
        // Looks the UI up again once the super constructor has run and stored the combo box,
        // renderer pane and list.
        this.updateUI();
    }
    
    public final void updateUI()
    {
        super.setUI((ButtonUI)UIManager.getUI(this));
    }
    
    public final ButtonUI getUI()
    {
        return (ButtonUI) this.ui;
    }
    
    public final void setUI(ButtonUI buttonUI)
    {
        super.setUI(buttonUI);
    }
    
    public final String getUIClassID()
    {
        // UIManager.getUI uses this key to find the UI class in the look and feel defaults.
        return ("ComboBoxButtonUI");
    }
    
    public final void paintComponent(Graphics graphics)
    {
        if(!iconOnly&&(comboBox!=null))
        {
            // temporarily make a default-colored opaque renderer transparent while painting
            boolean madeTransparent = false;
            ListCellRenderer renderer;
            JComponent coreRenderer;
            // Only a renderer still on a default ColorUIResource background loses its opacity; a
            // background the application chose is painted as it was set.
            if(((renderer = this.comboBox.getRenderer()) instanceof JComponent)&&(coreRenderer = (JComponent)renderer).isOpaque()&&(coreRenderer.getBackground() instanceof ColorUIResource))
            {
                coreRenderer.setOpaque(false);
                madeTransparent = true;
            }
            super.paintComponent(graphics);
            // Opacity is restored straight after painting, so the renderer is opaque again
            // wherever else it draws.
            if(madeTransparent)
            {
                ((JComponent)renderer).setOpaque(true);
            }
        }
        else
        {
            super.paintComponent(graphics);
        }
    }
}
