/*
 * Handles the boot timeout timer: if the bootloader is still active, it aborts the boot, shows a
 * timeout error dialog and sets every registered panel's status to a timeout message, and in
 * either case it stops the timer.
 */
package rp6.console;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

final class TimeoutListener implements ActionListener
{

    private Bootloader bl;

     TimeoutListener(Bootloader bl)
    {
        this.bl = bl;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        if (bl.active)
        {
            bl.abortBoot();
            Global.showErrorDialog(Global.messages.getString("boot.error.timeout"), Global.messages.getString("error.msgTitle"), 1);

            for (HexLoaderPanel element : (Vector<HexLoaderPanel>)bl.listeners)
                element.setStatus("Timeout!\nTarget did not respond!");
        }

        bl.timeoutTimer.stop();
    }

}
