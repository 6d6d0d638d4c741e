package app.terminal;

import java.awt.Color;

/**
 * Works through configList in order. "### DELAY" pauses 200 ms, "### WAIT_FOR:<text>" waits for
 * that reply, and any other line is sent with a carriage return.
 */
final class WifiConfigRunner
implements Runnable
{
	private Bootloader session;

	WifiConfigRunner(Bootloader b)
	{
		session = b;
	}

	public final void run()
	{
		Bootloader bl2 = this.session;

		// INFO: run commands...
		AppContext.console.println("### Run WIFI configure commands...");
		Bootloader.exitCommandMode();
		Bootloader.sendCommand("\r");
		Bootloader.sendCommand("\r");

		for(String command : bl2.configList)
		{
			if(command.indexOf("### DELAY") == 0) 
			{
				AppContext.console.println("Delay...");
				try
				{
					Thread.yield();
					Thread.sleep(200);
				}
				catch(Exception e4)
				{
					e4.printStackTrace();
				}
			} else {
				if(command.indexOf("### WAIT_FOR:") == 0) {
					// 13 is the length of "### WAIT_FOR:", so "### WAIT_FOR:OK" waits for "OK".
					String res = command.substring(13, command.length());
					// A negative result ends the whole script. The session is reset and listeners
					// get "CONFIGURE FAILED!", but the log is left open.
					if(bl2.waitForResponse(res) < 0)
					{
						AppContext.console.print("Issue Command wait for response \"" + res + "\" FAILURE, script aborted!", Color.red);
						
						bl2.reset();
	
						// inform all registered BootListeners:
						for(BootListener l : bl2.listeners)
						{
							l.onFinished("CONFIGURE FAILED!");
						}
						return;
					}
					else
					{
						AppContext.console.print("OK!", Color.green);
					}
	
				} else {
					// INFO: issue next command
					AppContext.console.println("WIFI issue command: " + command);
	
					Bootloader.sendCommand(command + "\r");
				}
			}
			// Restarted after every line, so the timeout counts from the last step rather than
			// from the start of the script.
			bl2.timer.restart();
		}

		Bootloader.resetWifiCommandMode();

		AppContext.console.println("### WIFI configure commands DONE!");

		// inform all registered BootListeners:
		for(BootListener l : bl2.listeners)
		{
			l.onFinished("CONFIGURE DONE!");
		}

		AppContext.console.closeLogFile();
	}

}
