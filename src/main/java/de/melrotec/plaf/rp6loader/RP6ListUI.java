/*
 * List delegate that paints the bg15 image as the list background and then lets BasicListUI paint
 * the cells over it. paintCell lets that image show through unselected cells.
 */
package de.melrotec.plaf.rp6loader;

import milerex.BorderPainter;
import milerex.ImageBorder;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicListUI;

public class RP6ListUI extends BasicListUI {

  //
  // Fields
  //
  private ImageBorder image = null;
  private BorderPainter painter = null;

  //
  // Constructors
  //
  public RP6ListUI() {
    super();
    try {
      image = new ImageBorder(RP6LookAndFeel.bg15Image);
      image.setInsets(new Insets(0, 0, 0, 0));
      painter = new BorderPainter(image, RP6LookAndFeel.bg15Image.getWidth(), RP6LookAndFeel.bg15Image.getHeight());
      painter.setInsets(new Insets(0, 0, 0, 0));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static ComponentUI createUI(JComponent c) {
    return new RP6ListUI();
  }

  //
  // Other methods
  //

  @Override
  public void update(Graphics g, JComponent c) {
    // The image goes down first; paint then draws the cells on top. Swing's usual background fill
    // is not done here.
    painter.paint(c, g);
    paint(g, c);
  }

  /**
   * Unselected cells whose renderer uses the default background are painted
   * transparently so the list background shows through.
   */
@Override
protected void paintCell(Graphics g, int row, Rectangle rowBounds,
          ListCellRenderer cellRenderer, ListModel dataModel, ListSelectionModel selModel,
          int leadIndex) {

    // Selected rows, and renderers that are not components, are painted unchanged so their
    // highlight stays opaque.
    if ((cellRenderer instanceof JComponent) && !selModel.isSelectedIndex(row)){
      JComponent component = (JComponent)cellRenderer;
      // Only default look-and-feel backgrounds count; a renderer whose background was set to a
      // plain Color keeps painting it.
      if(component.getBackground() instanceof ColorUIResource && component.isOpaque()){
           component.setOpaque(false);
           super.paintCell(g,row,rowBounds,cellRenderer,dataModel,selModel,leadIndex);
           // The renderer is usually shared by every row, so its opaque flag is set back right
           // after painting this cell.
           component.setOpaque(true);
           return ;
     
       }
     
 }
    super.paintCell(g,row,rowBounds,cellRenderer,dataModel,selModel,leadIndex);
    }



}
