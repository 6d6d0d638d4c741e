/*
 * A Runnable that relays WiFlyConnection state to the terminal and to the listeners. A state
 * change is reported once, by comparing it with lastState: 4 means connected and 1 means
 * disconnected. Buffered network text goes to terminal B, and a pending timeout code is reported
 * once and then cleared.
 */
package milerex;

import java.awt.Color;
import java.util.Vector;

final class RefreshAction
  implements Runnable
{
  private WiFlyConnection connection;

  RefreshAction(WiFlyConnection c)
  {
    connection = c;
  }

  public final void run()
  {
    if(connection.lastState != WiFlyConnection.state)
    {
      // Stored before the listeners run, so a later run with the same state does not notify them
      // again.
      connection.lastState = WiFlyConnection.state;
      
      if(WiFlyConnection.state == 4)
      {
        // The loop runs over a copy, so a listener may add or remove listeners while it is being
        // called.
        for(WiFlyListener l : new Vector<WiFlyListener>(connection.listeners))
        {
          l.onConnected();
        }
      }
      
      else if(WiFlyConnection.state == 1)
      {
        for(WiFlyListener l : new Vector<WiFlyListener>(connection.listeners))
        {
          l.onDisconnected();
        }
      }
    }

    if(WiFlyConnection.input != null && connection.history.length() > 0)
    {
      String text;
      // Taken and cleared in one step: text the network thread appends while it prints is kept.
      synchronized(connection.history) { text = connection.history.toString(); connection.history.setLength(0); }
      Global.terminalB.printToConsole(text, Color.lightGray);
    }

    if(connection.failure == 1)                                             // Wait-Response-timeout
    {
      // Reset before the notification, so each timeout is reported exactly once, even if a
      // listener throws.
      connection.failure = 0;

      // inform all registered listeners:
      for(WiFlyListener l : new Vector<WiFlyListener>(connection.listeners))
      {
        l.onStatus("WAIT RESPONSE TIMEOUT!");
      }
    }
    else if(connection.failure == 2)                                        // GET-Response-timeout
    {
      connection.failure = 0;

      // inform all registered listeners:
      for(WiFlyListener l : new Vector<WiFlyListener>(connection.listeners))
      {
        l.onStatus("GET RESPONSE TIMEOUT!");
      }
    }
  }

}
