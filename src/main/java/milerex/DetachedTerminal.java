package milerex;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * DetachedTerminal.java
 *
 * Window that holds a terminal taken out of the main window's tabs. Closing it puts the terminal
 * back as a tab.
 */
public final class DetachedTerminal extends JFrame
{
  private JComponent content;

  public DetachedTerminal()
  {
    setIconImage(Global.icon);
    setSize(640, 480);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        if (content == Global.terminalA) Global.dialogParent.reattachTerminal();
        else if (content == Global.terminalB) Global.dialogParent.reattachNetTerminal();
      }
    });
  }

  public final void setContent(JComponent c)
  {
    content = c;
    getContentPane().add(c, BorderLayout.CENTER);
    validate();
  }

  public final void clearContent()
  {
    getContentPane().removeAll();
    content = null;
    repaint();
  }
}
