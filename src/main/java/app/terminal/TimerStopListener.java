package app.terminal;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * When the timer fires, closes the log and clears the parser's error count. It then stops the
 * timer, so it runs only once.
 */
final class TimerStopListener
  implements ActionListener
{
  private SerialDisplayParser parser;
  /**
   *
   * @param  w   parser whose error counter and timer are reset
   */
  TimerStopListener(SerialDisplayParser w)
  {
    parser = w;
  }

  /**
   * Invoked if the timer timed out.
   * @param ae ActionEvent
   */
  public final void actionPerformed(ActionEvent ae)
  {
    AppContext.console.closeLogFile();
    parser.errorCount = 0;
    parser.errorTimer.stop();
  }
}
