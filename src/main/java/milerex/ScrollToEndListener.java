/*
 * Scrolls a trend display's viewport once to the right end of its graph and keeps the vertical
 * position; validate runs first so the width it reads reflects the graph's latest layout, then the
 * timer stops.
 */
package milerex;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ScrollToEndListener implements ActionListener
{
    private TrendDisplayFrame view;

     ScrollToEndListener(TrendDisplayFrame v)
    {
        view = v;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        view.graph.validate();
        view.scrollPane.getViewport().setViewPosition(new Point((int)view.graph.getSize().getWidth(), view.scrollPane.getVerticalScrollBar().getValue()));
        view.timer.stop();
    }

}
