package milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Timer callback that aborts a boot or detection that has stopped answering.
 */
final class TimerAction
  implements ActionListener
{
  private WlanConfigurator session;

  TimerAction(WlanConfigurator session)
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
    if(session.busy || session.connecting)
    {
      // abort bootload
      session.finish();
      
      // Only silent 0 shows a message box. Listeners are notified in every mode.
      if(session.silent == 0)
      {
        Global.showErrorDialog(Global.messages.getString("boot.error.timeout"),
                     Global.messages.getString("error.msgTitle"),
                     1);
                     
      }

      // inform all StatusListeners about Bootload Error:
      for(StatusListener l : (java.util.Vector<StatusListener>) session.listeners)
      {
        l.statusChanged("Timeout!\nTarget did not respond!");
      }

      // The log is saved after statusChanged and before taskFinished.
      Global.logger.flush();

      for(StatusListener l : (java.util.Vector<StatusListener>) session.listeners)
      {
        l.taskFinished("BOOTLOAD TIMEOUT ERROR!");
      }

    }
    session.timer.stop();
  }
}
