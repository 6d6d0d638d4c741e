package app.terminal;

import java.awt.Color;

/**
 * Pushes connection state, buffered received text and pending timeouts to the UI. State callbacks
 * fire only when the state differs from the last one seen.
 */
final class ConnectionStatusUpdater
  implements Runnable
{
  private NetworkConnection connection;

  ConnectionStatusUpdater(NetworkConnection c)
  {
    connection = c;
  }

  public final void run()
  {
    // state is static and shared by all connections, while lastState belongs to this connection.
    if(connection.lastState != NetworkConnection.state)
    {
      connection.lastState = NetworkConnection.state;
      
      // Only states 4 and 1 notify listeners. Any other change is recorded without a callback.
      if(NetworkConnection.state == 4)
      {
        for(BootStatusListener l : connection.listeners)
        {
          l.onConnected();
        }
      }
      
      else if(NetworkConnection.state == 1)
      {
        for(BootStatusListener l : connection.listeners)
        {
          l.onConnecting();
        }
      }
    }

    if(connection.stream != null && connection.receiveBuffer.length() > 0)
    {
      AppContext.terminal.print(connection.receiveBuffer.toString(), Color.lightGray);
      // Cleared after printing so the same text is not printed twice.
      connection.receiveBuffer.setLength(0);
    }

    if(connection.timeoutType == 1)                                             // Wait-Response-timeout
    {
      // Cleared before listeners are notified so the next run does not report the same timeout
      // again.
      connection.clearTimeout();

      // inform all registered listeners:
      for(BootStatusListener l : connection.listeners)
      {
        l.onTimeout("WAIT RESPONSE TIMEOUT!");
      }
    }
    else if(connection.timeoutType == 2)                                        // GET-Response-timeout
    {
      connection.clearTimeout();

      // inform all registered listeners:
      for(BootStatusListener l : connection.listeners)
      {
        l.onTimeout("GET RESPONSE TIMEOUT!");
      }
    }
  }

}
