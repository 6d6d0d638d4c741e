/*
 * Lays out the display's content, then scrolls the viewport right to the content's full width
 * while keeping the current vertical offset, and finally stops the display's scroll timer.
 */
package app.terminal;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ScrollResetListener
  implements ActionListener
{
  private GraphDisplay scrollHolder;

  ScrollResetListener(GraphDisplay s)
  {
    scrollHolder = s;
  }

  public final void actionPerformed(ActionEvent ae)
  {
    scrollHolder.content.validate();
    scrollHolder.scrollPane.getViewport().setViewPosition(
      new Point((int)scrollHolder.content.getSize().getWidth()
                , scrollHolder.scrollPane.getVerticalScrollBar().getValue()));
    scrollHolder.scrollTimer.stop();
  }
}
