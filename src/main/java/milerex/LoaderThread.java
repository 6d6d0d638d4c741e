package milerex;

import java.util.Vector;

import javax.swing.JFileChooser;

/**
 * LoaderThread.java
 *
 * Runs the step of a multi-step WifiConfigFrame job that pendingAction names, each on a new
 * WlanConfigurator.
 */
final class LoaderThread implements Runnable
{
	private WifiConfigFrame frame;

	LoaderThread(WifiConfigFrame frame)
	{
		this.frame = frame;
	}

	public final void run()
	{
		int step = frame.pendingAction;
		WlanConfigurator loader = new WlanConfigurator();
		loader.setPort(Global.serialPort);
		loader.addListener(frame);
		frame.loader = loader;
		Global.logger.info("Loader step " + step);

		switch (step)
		{
			case 1: // WLAN infos, then step 2
				loader.startWifiInfo();
				break;
			case 2: // upload the 2nd stage bootloader image, then step 3 (onUploadComplete)
				JFileChooser chooser = new JFileChooser(Global.lastDirectory);
				chooser.setFileFilter(new HexFileFilter());
				try
				{
					if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
					{
						frame.hexLoader.load(chooser.getSelectedFile().getAbsolutePath());
						loader.startUpload(frame.hexLoader.data);
						break;
					}
				}
				catch (Exception e)
				{
					Global.logger.error(e, "WRONG HEX FORMAT ERROR");
				}
				frame.pendingAction = 0;
				break;
			case 8: // autostart on/off and boot wait time
				char[] settings = new char[30];
				settings[6] = (char) (frame.autostartEnabled ? 1 : 0);
				settings[10] = (char) Integer.parseInt(frame.bootWaitField.getText().trim());
				Vector<Integer> indices = new Vector<Integer>();
				indices.add(6);
				indices.add(10);
				loader.settings = settings;
				loader.settingsIndices = indices;
				loader.reconfigure = true;
				loader.startBootSettings();
				break;
			case 9: // module firmware from the local Updater
				loader.startWifiFirmwareUpdate();
				break;
			case 10: // module UART rate, then reset and step 11
				loader.startWifiConfigureTasks(commands("set uart raw " + frame.baudrateTable[frame.baudrateCombo.getSelectedIndex()][0]));
				break;
			case 11: // MCU passthrough rate to match
				loader.startWifiBaud(frame.baudrateTable[frame.baudrateCombo.getSelectedIndex()][1], 0);
				frame.pendingAction = 0;
				break;
			case 12: // command mode by GPIO on/off, then step 13
				loader.startWifiConfigureTasks(commands("set sys iofunc " + (frame.cmdGpioEnabled ? "0x40" : "0x0")));
				break;
			default: // 3, 13: restart the target, job done
				loader.pulseReset();
				frame.pendingAction = 0;
				break;
		}
	}

	/**
	 * Module settings, each waiting for its AOK, then stored and the module rebooted.
	 */
	static Vector<String> commands(String... commands)
	{
		Vector<String> list = new Vector<String>();
		list.add("### DELAY");
		for (String command : commands)
		{
			list.add(command);
			list.add("### WAIT_FOR:AOK");
		}
		list.add("save");
		list.add("### DELAY");
		list.add("### DELAY");
		list.add("### DELAY");
		list.add("reboot");
		list.add("### DELAY");
		list.add("### DELAY");
		return list;
	}
}
