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
    private DisplayReceiver receiver;

    FlushListener(DisplayReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        String text;
        // Stopped first, so text added from here on starts it again.
        receiver.transferTimer.stop();
        // busy holds back reception while the text is taken out
        receiver.busy = true;
        synchronized (receiver.pending)
        {
            text = receiver.pending.toString();
            receiver.pending.setLength(0);
        }
        receiver.busy = false;
        if (text.length() > 0) Global.terminalA.printToConsole(text, Color.lightGray);
    }

}
