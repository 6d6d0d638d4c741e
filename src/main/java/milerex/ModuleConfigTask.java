/*
 * Turns the WifiConfigFrame's fields into twelve module commands and runs them through a new
 * WlanConfigurator, which is stored as the frame's loader and reports to the frame.
 */
package milerex;

/**
 * ModuleConfigTask.java
 *
 * Builds the WIFI module commands from the fields of the WifiConfigFrame and runs them on the
 * module through a new WlanConfigurator.
 */
final class ModuleConfigTask implements Runnable
{
	private WifiConfigFrame frame;

	ModuleConfigTask(WifiConfigFrame frame)
	{
		this.frame = frame;
	}

	public final void run()
	{
		// Combo boxes send their selected index, so the second entry gives "set ip dhcp 1". Text
		// fields are sent as typed.
		String[] commands = {
			"set ip dhcp " + frame.staticModeCombo.getSelectedIndex(),
			"set ip adr " + frame.ipField.getText(),
			"set ip netmask " + frame.netmaskField.getText(),
			"set ip gateway " + frame.gatewayField.getText(),
			"set dns addr " + frame.dnsField.getText(),
			"set ip localport " + frame.localPortField.getText(),
			"set wlan ssid " + frame.ssidField.getText(),
			"set wlan phrase " + frame.passphraseField.getText(),
			"set wlan join " + frame.joinModeCombo.getSelectedIndex(),
			"set wlan auth " + frame.securityCombo.getSelectedIndex(),
			"set wlan channel " + frame.channelCombo.getSelectedIndex(),
			"set opt deviceid " + frame.deviceIdField.getText()};
		// Each run replaces the frame's earlier loader.
		frame.loader = new WlanConfigurator();
		frame.loader.setPort(Global.serialPort);
		// The frame is registered before the tasks start, so it can receive their reports.
		frame.loader.addListener(frame);
		frame.loader.startWifiConfigureTasks(LoaderThread.commands(commands));
	}
}
