package milerex;

import java.awt.Color;
import java.util.Vector;

/**
 * Works through wifiCommands in order. "### DELAY" pauses 200 ms, "### WAIT_FOR:<text>" waits for
 * that reply, and any other line is sent with a carriage return.
 */
final class WifiConfigTask
implements Runnable
{
	private WlanConfigurator session;

	WifiConfigTask(WlanConfigurator session)
	{
		this.session = session;
	}

	public final void run()
	{
		// INFO: run commands...
		Global.logger.info("### Run WIFI configure commands...");
		WlanConfigurator.enterWifiCommandMode();
		WlanConfigurator.sendWifiCommand("\r");
		WlanConfigurator.sendWifiCommand("\r");

		for(String command : (Vector<String>) session.wifiCommands)
		{
			if(command.indexOf("### DELAY") == 0) 
			{
				Global.logger.info("Delay...");
				try
				{
					Thread.yield();
					Thread.sleep(200);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			} else {
				if(command.indexOf("### WAIT_FOR:") == 0) {
					// 13 is the length of "### WAIT_FOR:", so "### WAIT_FOR:OK" waits for "OK".
					String res = command.substring(13, command.length());
					// A negative result ends the whole script. The session is finished and listeners
					// get "CONFIGURE FAILED!".
					if(session.waitForOkResponse(res) < 0)
					{
						Global.logger.log("Issue Command wait for response \"" + res + "\" FAILURE, script aborted!", Color.red);
						
						session.resetResponseState();
						session.finish();
	
						// inform all registered StatusListeners:
						for(StatusListener l : (Vector<StatusListener>) session.listeners)
						{
							l.taskFinished("CONFIGURE FAILED!");
						}
						return;
					}
					else
					{
						Global.logger.log("OK!", Color.green);
					}
	
				} else {
					// INFO: issue next command
					Global.logger.info("WIFI issue command: " + command);
	
					WlanConfigurator.sendWifiCommand(command + "\r");
				}
			}
			// Restarted after every line, so the timeout counts from the last step rather than
			// from the start of the script.
			session.timer.restart();
		}

		WlanConfigurator.exitWifiCommandMode();

		Global.logger.info("### WIFI configure commands DONE!");
		session.finish();

		// inform all registered StatusListeners:
		for(StatusListener l : (Vector<StatusListener>) session.listeners)
		{
			l.taskFinished("CONFIGURE DONE!");
		}

		Global.logger.flush();
	}

}
