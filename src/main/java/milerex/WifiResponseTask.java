package milerex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

/**
 * WifiResponseTask.java
 *
 * Runs the WIFI module command script named by WlanConfigurator.wifiSettings (one command a
 * line, "### DELAY", "### WAIT_FOR:text") the way WifiConfigTask runs a command list.
 */
final class WifiResponseTask implements Runnable
{
	private WlanConfigurator session;

	WifiResponseTask(WlanConfigurator session)
	{
		this.session = session;
	}

	public final void run()
	{
		Vector<String> lines = new Vector<String>();
		try
		{
			BufferedReader in = new BufferedReader(new FileReader(session.wifiSettings));
			for (String line; (line = in.readLine()) != null; )
			{
				if (line.trim().length() > 0)
				{
					lines.add(line.trim());
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			Global.logger.error(e, "Could not read WIFI config script " + session.wifiSettings);
			session.finish();
			for (StatusListener l : (Vector<StatusListener>) session.listeners)
			{
				l.taskFinished("CONFIGURE FAILED!");
			}
			return;
		}
		session.wifiCommands = lines;
		new WifiConfigTask(session).run();
	}
}
