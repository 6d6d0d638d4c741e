package milerex;

import java.io.File;
import java.util.Vector;

/**
 * FirmwareUpdateTask.java
 *
 * Points the FTP update of the WIFI module at the local Updater (this machine's address in the
 * module's network) and has the module fetch the firmware file from config/ftp_home/public.
 */
final class FirmwareUpdateTask implements Runnable
{
	private WlanConfigurator session;

	FirmwareUpdateTask(WlanConfigurator session)
	{
		this.session = session;
	}

	public final void run()
	{
		boolean ok = false;
		// The download may keep the module silent for longer than the bootloader timeout, and its
		// answers are read here, not by the bootloader state machine.
		session.connecting = false;
		session.stopTimer();
		WlanConfigurator.enterWifiCommandMode();
		try
		{
			// The module is reached at Global.lastIP, so the local address of that subnet is the
			// one it can reach the Updater at.
			String[] ip = Global.lastIP.split("[.:]");
			String local = Global.findLocalAddress(Integer.parseInt(ip[0]), Integer.parseInt(ip[1]), Integer.parseInt(ip[2]), 0).getHostAddress();
			String[] files = new File(Global.configDir + "/ftp_home/public").list();
			String file = "";
			for (int i = 0; files != null && i < files.length; i++)
			{
				if (!files[i].startsWith("."))
				{
					file = files[i];
				}
			}
			Global.logger.info("WIFI Firmware update from ftp://" + local + "/" + file);
			WlanConfigurator.sendWifiCommand("set ftp address " + local + "\r");
			if (session.waitForOkResponse("AOK") > 0)
			{
				WlanConfigurator.sendWifiCommand("ftp update " + file + "\r");
				ok = session.waitForEitherResponse("UPDATE OK", "UPDATE FAILED") == 1;
			}
		}
		catch (Exception e)
		{
			Global.logger.error(e, "WIFI Firmware update failed!");
		}
		WlanConfigurator.exitWifiCommandMode();

		for (StatusListener l : (Vector<StatusListener>) session.listeners)
		{
			l.taskFinished(ok ? "FIRMWARE UPDATE DONE!" : "UPDATE FAILED!");
		}
		session.finish();
	}
}
