/*
 * Swing action labelled with the look and feel's localized maximize title for the frame's locale;
 * firing it asks the given RootFrame to maximize itself.
 */
package app.terminal;

import de.melrotec.plaf.rp6loader.RootFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.UIManager;

final class MaximizeAction
  extends AbstractAction
{
  private RootFrame frame;

  public MaximizeAction(RootFrame _frame)
  {
    super(UIManager.getString("MetalTitlePane.maximizeTitle", _frame.getLocale()));
    frame = _frame;
  }

  public final void actionPerformed(ActionEvent evt)
  {
    frame.doCustomMaximize();
  }
}
