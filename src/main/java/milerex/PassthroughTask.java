package milerex;

import java.util.Vector;

/**
 * PassthroughTask.java
 *
 * Reads version, RSSI and MAC address of the WIFI module in its command mode (the MCU is in
 * passthrough mode) into versionText, rssiText and macText of the WlanConfigurator.
 */
final class PassthroughTask implements Runnable
{
	private WlanConfigurator session;

	PassthroughTask(WlanConfigurator session)
	{
		this.session = session;
	}

	public final void run()
	{
		// The module's answers are read here, not by the bootloader state machine, and the task
		// ends without finish(), whose "FINISHED!" would end a multi-step job of the listeners.
		session.busy = false;
		session.connecting = false;
		session.stopTimer();
		Global.logger.info("### Get WIFI module infos...");
		WlanConfigurator.enterWifiCommandMode();
		session.versionText = read("ver\r", "WiFly", 13);
		session.rssiText = read("show rssi\r", "RSSI=", 10);
		session.macText = read("get mac\r", "Mac Addr=", 27);
		WlanConfigurator.exitWifiCommandMode();

		String result = (session.versionText != null && session.rssiText != null && session.macText != null) ? "GET WLAN INFOS DONE!" : "GET WLAN INFOS FAILED!";
		Global.logger.info(session.versionText + " / " + session.rssiText + " / " + session.macText);
		for (StatusListener l : (Vector<StatusListener>) session.listeners)
		{
			l.taskFinished(result);
		}
		Global.logger.flush();
	}

	/**
	 * Sends a command and returns its answer from the token on (the token and more than length
	 * characters, up to and with the line end if it came: SelftestWindow cuts the MAC before the
	 * CR of "\r\n"), or null if none came.
	 */
	private String read(String command, String token, int length)
	{
		WlanConfigurator.sendWifiCommand(command);
		String reply = session.getResponse(token, length);
		int start = reply.indexOf(token);
		if (start < 0)
		{
			return null;
		}
		int end = reply.indexOf('\n', start);
		return end < 0 ? reply.substring(start) : reply.substring(start, end + 1);
	}
}
