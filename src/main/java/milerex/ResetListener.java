/*
 * When errorTimer fires, saves the log, sets the receiver's error count to zero so errors are
 * shown again, and stops the timer so it fires only once.
 */
package milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetListener implements ActionListener
{
    private DisplayReceiver receiver;

    ResetListener(DisplayReceiver receiver)
     {
        super();
        this.receiver = receiver;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        Global.logger.saveLog();
        receiver.errorCount = 0;
        receiver.errorTimer.stop();
    }

}
