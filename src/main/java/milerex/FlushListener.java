package milerex;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * FlushListener.java</p>
 * ActionListener of DisplayReceiver's transferTimer: moves the pending text, everything that is no
 * display frame, to the serial terminal and stops the timer until more text arrives.
 */
final class FlushListener implements ActionListener
{
    private DisplayReceiver of;

    FlushListener(DisplayReceiver of)
    {
        this.of = of;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        String text;
        // Stopped first, so text added from here on starts it again.
        of.transferTimer.stop();
        // busy holds back reception while the text is taken out
        of.busy = true;
        synchronized (of.pending)
        {
            text = of.pending.toString();
            of.pending.setLength(0);
        }
        of.busy = false;
        if (text.length() > 0) Global.terminalA.printToConsole(text, Color.lightGray);
    }

}
