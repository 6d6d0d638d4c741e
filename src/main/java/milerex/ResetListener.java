package milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Bound to errorTimer. It saves the log, resets errorCount so errors are shown again, and stops
 * the timer so it runs only once.
 */
final class ResetListener implements ActionListener
{
    private DisplayReceiver of;

    ResetListener(DisplayReceiver of)
     {
        super();
        this.of = of;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        Global.logger.saveLog();
        of.errorCount = 0;
        of.errorTimer.stop();
    }

}
