package app.terminal;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Timer callback that aborts a boot or detection that has stopped answering.
 */
final class BootTimeoutListener
  implements ActionListener
{
  private Bootloader session;

  BootTimeoutListener(Bootloader session)
  {
    this.session = session;
  }

  /**
   * Invoked if the timer timed out.
   * @param ae ActionEvent
   */
  public final void actionPerformed(ActionEvent ae)
  {
    // Aborts only while a boot or detection is running. The timer is stopped either way.
    if(session.active || session.detecting)
    {
      // abort bootload
      session.stopBoot();
      
      // Only dialogMode 0 shows a message box. Listeners are notified in every mode.
      if(session.dialogMode == 0)
      {
        AppContext.showMessage(AppContext.messages.getString("boot.error.timeout"),
                     AppContext.messages.getString("error.msgTitle"),
                     1);
                     
      }

      // inform all BootListeners about Bootload Error:
      for(BootListener l : session.listeners)
      {
        l.onError("Timeout!\nTarget did not respond!");
      }

      // The log is closed after onError and before onFinished.
      AppContext.console.closeLogFile();

      for(BootListener l : session.listeners)
      {
        l.onFinished("BOOTLOAD TIMEOUT ERROR!");
      }

    }
    session.timer.stop();
  }
}
