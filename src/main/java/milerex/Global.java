package milerex;

import de.melrotec.rp6loader.Init;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class Global
{

	// RobotLoader Info
	private static String buildDate = "01.06.2012";
	public static String version    = "2.3a";
	

	// Configuration
	public static String themeDir = "themes/metal/";
	public static String configDir = "config";
	private static String loaderConfigFile = configDir + "/rp6loader.cfg";
	private static String fileListConfigFile = configDir + "/files.cfg";
	private static String fileListNetConfigFile = configDir + "/files_net.cfg";
	private static String boardsConfigFile = configDir + "/boards.cfg";
	public static String wifiInitBaudrateFile = configDir + "/wifi_init_config_baudrate.txt";
	public static String wifiDefaultsFile = configDir + "/wifi_defaults.txt";
	public static String wifiDefaultsFactoryFile = configDir + "/wifi_defaults_FACTORY.txt";
	public static String wifiDefaultsFlowFactoryFile = configDir + "/wifi_defaults_flow_FACTORY.txt";
	public static String wifiInitFlowFile = configDir + "/wifi_init_config_flow.txt";
	public static String wifiDefaultsFlowFile = configDir + "/wifi_defaults_flow.txt";
	public static String wifiDefaultsBasicFile = configDir + "/wifi_defaults_basic.txt";
	private static String wifiConfigFile = configDir + "/wifi.cfg";
	private static ConfigFile config = new ConfigFile();
	public static boolean networkEnabled = true;
	public static String logDir = "logfiles";
	public static PropertyResourceBundle messages = null;
	public static String language = "en_EN";
	private static String i18nDir = "i18n/";
	private static String i18nConfigFile = "i18n/i18n.cfg";
	public static Vector languageCodes;
	public static Vector languageNames;
	public static TreeMap boards;

	// Own Components and others
	private static String osType = "WIN"; // Standard is Windows
	public static SerialDriver serialPort; // Our serial port we are using
	public static WiFlyConnection loader; // The main loader object
	public static Logger logger; // Our main Logger
	public static Image icon;
	public static MainFrame dialogParent;
	public static HexUploadPanel fileListPanel;
	public static MilerexPanel netFileListPanel;
	public static NetPanel hexPanel;
	public static Terminal terminalA;
	public static Terminal terminalB;
	public static BootPanel bootPanel;
	public static ConsoleWindow consoleWindow;
	public static MainFrame mainFrame;
	
	
	// Timer
	private static boolean timerRunning = false;
	public static long timerMillis = 0;
	
	// Flags
	public static int baudLow = 38400;
	public static int baudHigh = 500000;
	public static boolean forceLowSpeed = false;

	public static boolean invertReset = false;

	public static String defaultPort = null;
	public static int defaultCategory = -1;
	public static int defaultCategoryNet = -1;
	public static String lastDirectory = System.getProperty("user.dir");
	public static int timeout = 3000;
	public static int retryWrite = 5;

	private static String nativeLib = "RXTX";

	private static String winNativeLib = "JD2XX";
	private static String linuxNativeLib = "RXTX";
	private static String otherNativeLib = "RXTX";
	
	public static String terminalTheme = "Black/White (Standard)";


	public static boolean allowSoftwareStart = true;
	

	public static String sendOnEnter    = "LF";
	public static String sendOnEnterNet = "LF";

	public static boolean useUSBReset = false;
	public static boolean allowTextSelection = false;

	public static boolean verbose = false;

	public static String lastIP = "192.168.10.171:2000"; // default WiFi Address and port
	public static String dateStamp = "0";
	public static int sessionCounter = 0;

	// Updater
	public static Updater updater;
	
	// Default last IP
	public static int lastTestIp = 30;
	
	
	public static WifiConfigFrame wifiPanelSettings;
	public static SelftestWindow selftestWindow;
	
	public Global(Init init)
	{
		this(init, false);
	}// End Init

	
	// CONSOLE ONLY VARIABLES
	public static boolean consoleMode = false;
	public static String[] consoleArgs;
	private static ConsoleMode console;
	
	public Global(Init init, boolean consoleMode)
	{
		Global.consoleMode = consoleMode; 
		
		try
		{
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			sdf.setTimeZone(TimeZone.getDefault());
			dateStamp = sdf.format(date);
			
			logger.logInfo("Initializing...");

			if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1)
			{
				osType = "WIN";
			}
			else if (System.getProperty("os.name").toLowerCase().indexOf("xp") != -1)
			{
				osType = "WIN";
			}
			else if (System.getProperty("os.name").toLowerCase().indexOf("microsoft") != -1)
			{
				osType = "WIN";
			}
			else if (System.getProperty("os.name").toLowerCase().indexOf("linux") != -1)
			{
				osType = "LINUX";
			}
			else if (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1)
			{
				osType = "MAC";
			}
			else if (System.getProperty("os.name").toLowerCase().indexOf("apple") != -1)
			{
				osType = "MAC";
			}
			
			
			
			loaderConfigFile = configDir + "/rp6loader.cfg";
			fileListConfigFile = configDir + "/files.cfg";
			fileListNetConfigFile = configDir + "/files_net.cfg";
			boardsConfigFile = configDir + "/boards.cfg";
			wifiInitBaudrateFile = configDir + "/wifi_init_config_baudrate.txt";
			wifiDefaultsFile = configDir + "/wifi_defaults.txt";
			wifiConfigFile = configDir + "/wifi.cfg";
			wifiInitFlowFile = configDir + "/wifi_init_config_flow.txt";
			wifiDefaultsFlowFile = configDir + "/wifi_defaults_flow.txt";
			
		}
		catch (Exception x)
		{
			logger.logError(x, "Global->Init.1");
		}

		if(Global.consoleMode == true)
		{
			try
			{
				logger.logBlank();

				loadConfig();
				
				loadLocalizedText();

				loadBoards();

				initSerialDriver();
				
				logger.logBlank();


				loader = new WiFlyConnection();

				logger.logBlank();
				logger.logInfo("OS:" + osType);

				logger.logInfo("Initializing native communication library: " + nativeLib);

	
				logger.logInfo("Init.3 done.");
				logger.logBlank();			
	
			}
			catch (Exception x)
			{
				logger.logError(x, "Global->Init.3");
				return;
			}
			
			try
			{
				console = new ConsoleMode();
				console.start(consoleArgs);
				console.execute();
			}
			catch(Exception iex)
			{
				logger.logError(iex, "Global->Console");
			}
			
			
		}
		else
		{

		try
		{
			// ICON
			icon = Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("themes/metal/icons/main_icon.gif"));
			
			logger.logBlank();


			loadConfig();
			
			loadLocalizedText();
			
			loadBoards();

			initSerialDriver();
			
			logger.logBlank();


			loader = new WiFlyConnection();

			logger.logBlank();
			logger.logDebug("OS:" + osType);
			
			logger.logDebug("Initializing native communication library: " + nativeLib);



			bootPanel = new BootPanel();
			fileListPanel = new HexUploadPanel();
			netFileListPanel = new MilerexPanel();
			wifiPanelSettings = new WifiConfigFrame();
			mainFrame = new MainFrame();

			updater = new Updater();
			
			// Connections
			if(Global.netFileListPanel != null)
			{
				// load lastIPs
				int max = config.getInt("NetConnections.num", 0);
				// NetConnections
				for(int i = 0; i < max; i++)
				{
					Global.netFileListPanel.addConnection(config.getString("NetConnections." + i,null));
				}
			}
			// Select Last IP
			if(lastIP != null)
			{
				netFileListPanel.connectionList.setSelectedValue(lastIP, true);
			}
			hexPanel = new NetPanel();
	
			terminalA = new Terminal(0);
			terminalB = new Terminal(1);

			consoleWindow = new ConsoleWindow();

			loadFileList();
			loadFileListNet();

			// WIFI CONFIG
			loadWifiConfig();

		
			logger.logInfo("Init.2 done.");
			logger.logBlank();			
		}
		catch (Exception x)
		{
			logger.logError(x, "Global->Init.2");
		}
		// End init
	}
	}

	// END CONSTRUCTOR

	private static synchronized void initSerialDriver()
	{
		if (nativeLib.equals("RXTX"))
		{
			try
			{
				serialPort = new RxtxDriver();
			}
			catch (UnsatisfiedLinkError x)
			{
				logger.logError(x, "Could not load RXTX libraries!\nIs the driver installed properly and the correct rxtxSerial library file in the RobotLoader ./lib folder?\n\n");
				logger.logBlank();
			}
		}
		else if (nativeLib.equals("JAVACOMM"))
		{
			try
			{
				serialPort = new JavaCommDriver();
			}
			catch (UnsatisfiedLinkError x)
			{
				logger.logError(x, "Could not load javax.comm libraries!\nIs the driver installed properly and the correct win32com.dll library file in the RobotLoader ./lib folder?\n\n");
				logger.logBlank();
			}
		}
		else if (nativeLib.equals("JD2XX"))
		{
			try
			{
				serialPort = new D2xxDriver();
			}
			catch (UnsatisfiedLinkError x)
			{
				logger.logWarning(x, "Could not load D2XX libraries!\nIs the driver installed properly and the correct JD2XX.dll file in the RobotLoader ./lib folder?\n\n");

				showErrorDialog(Global.messages.getString("error.loadD2XXfailed"), Global.messages.getString("error.msgTitle"), 43);

				logger.logBlank();
				logger.logDebug("Loading D2XX Drivers failed! --> Trying to use RXTX instead!");
				logger.logBlank();
				try
				{
					serialPort = new RxtxDriver();
				}
				catch (UnsatisfiedLinkError x2)
				{
					logger.logError(x2, "Could not load RXTX libraries!\nIs the driver installed properly and the correct rxtxSerial library file in the RobotLoader ./lib folder?\n\n");
					logger.logDebug("Using RXTX failed!");
					logger.logBlank();
				}
			}
		}
		else // default RXTX
		{
			try
			{
				serialPort = new RxtxDriver();
			}
			catch (UnsatisfiedLinkError x)
			{
				logger.logError(x, "Could not load RXTX libraries!\nIs the driver installed properly and the correct rxtxSerial library file in the RobotLoader ./lib folder?\n\n");
				logger.logBlank();
			}
		}
	}

	// END initSerialDriver()

	private static synchronized void loadConfig()
	{
		try
		{
			logger.logInfo("RobotLoader Version: " + version);
			logger.logInfo("Last build: " + buildDate);
			
			logger.logInfo("Loading Configuration...");

			config.loadFile(new File(loaderConfigFile));
			
			// Language
			language = config.getString("Global.lang", language);
			

			if (osType.equals("WIN"))
			{
				defaultPort = config.getString("BootLoader.defaultPort.windows", defaultPort);
			}
			else
				if (osType.equals("LINUX"))
				{
					defaultPort = config.getString("BootLoader.defaultPort.linux", defaultPort);
				}
				else
				{
					defaultPort = config.getString("BootLoader.defaultPort.other", defaultPort);
				}
			forceLowSpeed = config.getBoolean("BootLoader.forceLowSpeed", forceLowSpeed);
			invertReset = config.getBoolean("BootLoader.invertReset", invertReset);
			allowSoftwareStart = config.getBoolean("BootLoader.allowSoftwareStart", allowSoftwareStart);
			allowTextSelection = config.getBoolean("BootLoader.allowTextSelection", allowTextSelection);

			sendOnEnter = config.getString("BootLoader.sendOnEnter", sendOnEnter);
			sendOnEnterNet = config.getString("BootLoader.sendOnEnter_net", sendOnEnterNet);
			useUSBReset = config.getBoolean("BootLoader.useUSBReset", useUSBReset);
			timeout = config.getInt("BootLoader.timeout", timeout);
			if (timeout < 1000) timeout = 1000;
			if (timeout > 10000) timeout = 10000;

			retryWrite = config.getInt("BootLoader.retryWrite", retryWrite);
			if(retryWrite < 1) retryWrite = 1;
			if(retryWrite > 20) retryWrite = 20;

			// Last Test IP
			lastTestIp = config.getInt("BootLoader.last_test_ip", lastTestIp);


			winNativeLib = config.getString("BootLoader.useNativeLib.windows", winNativeLib);
			linuxNativeLib = config.getString("BootLoader.useNativeLib.linux", linuxNativeLib);
			otherNativeLib = config.getString("BootLoader.useNativeLib.other", otherNativeLib);
			
			if (osType.equals("WIN"))
			{
				nativeLib = winNativeLib;
			}
			else if (osType.equals("LINUX"))
			{
				nativeLib = linuxNativeLib;
			}
			else
			{
				nativeLib = otherNativeLib;
			}

			// Terminal Theme
			terminalTheme = config.getString("BootLoader.terminalTheme", terminalTheme);
				

			baudHigh = config.getInt("BootLoader.baudHigh", baudHigh);
			baudLow = config.getInt("BootLoader.baudLow", baudLow);

			lastIP = config.getString("NetConnections.lastIP","192.168.10.171:2000");
			
			logger.logInfo("Done!");

		}
		catch (Exception x)
		{
			logger.logError(x, "Global->loadConfig failed!");
		}
	}

	// END loadConfig()

	public static synchronized void saveConfig()
	{
		try
		{

			logger.logInfo("Saving configuration...");

			FileOutputStream fos = new FileOutputStream(loaderConfigFile);

			// Language
			config.setProperty("Global.lang", language);


			if (Global.defaultPort != null) 
			{
				if (osType.equals("WIN")) 
				{
					config.setProperty("BootLoader.defaultPort.windows", Global.defaultPort);
				}
				else if (osType.equals("LINUX")) 
				{
					config.setProperty("BootLoader.defaultPort.linux", Global.defaultPort);
				}
				else 
				{
					config.setProperty("BootLoader.defaultPort.other", Global.defaultPort);
				}	
			}
			config.setProperty("BootLoader.forceLowSpeed", Boolean.toString(Global.forceLowSpeed));
			config.setProperty("BootLoader.invertReset", Boolean.toString(Global.invertReset));
			config.setProperty("BootLoader.allowSoftwareStart", Boolean.toString(Global.allowSoftwareStart));
			config.setProperty("BootLoader.allowTextSelection", Boolean.toString(Global.allowTextSelection));
			config.setProperty("BootLoader.timeout", Integer.toString(timeout));
			config.setProperty("BootLoader.retryWrite", Integer.toString(retryWrite));

			// Last Test IP			
			config.setProperty("BootLoader.last_test_ip", Integer.toString(lastTestIp));


			config.setProperty("BootLoader.useNativeLib.windows", winNativeLib);
			config.setProperty("BootLoader.useNativeLib.linux", linuxNativeLib);
			config.setProperty("BootLoader.useNativeLib.other", otherNativeLib);

			config.setProperty("BootLoader.sendOnEnter", sendOnEnter);
			config.setProperty("BootLoader.sendOnEnter_net", sendOnEnterNet);
			config.setProperty("BootLoader.useUSBReset", Boolean.toString(useUSBReset));
			
			
			// Store Terminal Theme
			config.setProperty("BootLoader.terminalTheme", terminalTheme);

			
			config.setProperty("BootLoader.baudHigh", Integer.toString(baudHigh));
			config.setProperty("BootLoader.baudLow", Integer.toString(baudLow));

			if(netFileListPanel != null)
			{
				// remove the previously stored connections
				int max = config.getInt("NetConnections.num", 0);
				// NetConnections
				for(int i = 0; i < max; i++)
				{
					config.remove("NetConnections." + i);
				}
			}
			if(Global.netFileListPanel != null && Global.netFileListPanel.connections != null)
			{
				config.setProperty("NetConnections.num", "" + Global.netFileListPanel.connections.size());
				// NetConnections
				for(int i = 0; i < Global.netFileListPanel.connections.size(); i++)
				{
					config.setProperty("NetConnections." + i, ((String)Global.netFileListPanel.connections.get(i)).toString());
				}
			}
			// Last Connection
			if(lastIP != null)
			{
				config.setProperty("NetConnections.lastIP", lastIP);
			}

			
			config.store(fos, "This configuration file has been created automatically!");

			fos.close();

			logger.logInfo("Done!");

		}
		catch (Exception x)
		{
			logger
					.logError(x, "Global->saveConfig failed!");
		}
	}

	// END saveConfig()



	private static synchronized void loadWifiConfig()
	{
		try
		{
			logger.logInfo("Loading WIFI Configuration...");

			ConfigFile file = new ConfigFile();
			file.loadFile(new File(wifiConfigFile));

			// Load selftest settings
			wifiPanelSettings.testSsid = file.getString("wifi.selftest.ssid", wifiPanelSettings.testSsid);
			wifiPanelSettings.testPassphrase = file.getString("wifi.selftest.passphrase", wifiPanelSettings.testPassphrase);
			wifiPanelSettings.fixedIp = file.getString("wifi.selftest.fixed_ip", wifiPanelSettings.fixedIp);
			wifiPanelSettings.testModeIndex = file.getInt("wifi.selftest.factory_mode", wifiPanelSettings.testModeIndex);
			wifiPanelSettings.subnetPrefix = file.getString("wifi.selftest.ip_subnet", wifiPanelSettings.subnetPrefix);
			wifiPanelSettings.testNetmask = file.getString("wifi.selftest.netmask", wifiPanelSettings.testNetmask);
			wifiPanelSettings.firmwareModeIndex = file.getInt("wifi.selftest.firmware_update_mode", wifiPanelSettings.firmwareModeIndex);
			wifiPanelSettings.securityModeIndex = file.getInt("wifi.selftest.auth_mode", wifiPanelSettings.securityModeIndex);

			// Update gui
			try
			{
				wifiPanelSettings.subnetField.setText(wifiPanelSettings.subnetPrefix);
				wifiPanelSettings.fixedIpField.setText(wifiPanelSettings.fixedIp);
				wifiPanelSettings.testNetmaskField.setText(wifiPanelSettings.testNetmask);
				wifiPanelSettings.testSsidField.setText(wifiPanelSettings.testSsid);
				wifiPanelSettings.testPassphraseField.setText(wifiPanelSettings.testPassphrase);
				wifiPanelSettings.testModeCombo.setSelectedIndex(wifiPanelSettings.testModeIndex);
				wifiPanelSettings.firmwareModeCombo.setSelectedIndex(wifiPanelSettings.firmwareModeIndex);
				wifiPanelSettings.testSecurityCombo.setSelectedIndex(wifiPanelSettings.securityModeIndex);
			}
			catch(Exception iex)
			{
				logger.logError(iex, "Error initializing WIFI selftest settings!");
			}
			
			wifiPanelSettings.ipField.setText(file.getString("wifi.conf.ip", "192.168.10.171"));
			wifiPanelSettings.netmaskField.setText(file.getString("wifi.conf.netmask", "255.255.255.0"));
			wifiPanelSettings.gatewayField.setText(file.getString("wifi.conf.gateway", "192.168.10.1"));
			wifiPanelSettings.deviceIdField.setText(file.getString("wifi.conf.device_id", "RP6v2-M256-WIFI"));
			wifiPanelSettings.dnsField.setText(file.getString("wifi.conf.dns_server", "192.168.10.1"));
			wifiPanelSettings.localPortField.setText(file.getString("wifi.conf.port", "2000"));
			wifiPanelSettings.ssidField.setText(file.getString("wifi.conf.ssid", "M256TST"));
			
			wifiPanelSettings.staticModeCombo.setSelectedIndex(file.getInt("wifi.conf.dhcp_mode", 0));
			wifiPanelSettings.joinModeCombo.setSelectedIndex(file.getInt("wifi.conf.wlan_join", 1));
			wifiPanelSettings.securityCombo.setSelectedIndex(file.getInt("wifi.conf.security_mode", 3));
			wifiPanelSettings.channelCombo.setSelectedIndex(file.getInt("wifi.conf.wlan_channel", 0));
			
			logger.logInfo("Done!");
		}
		catch (Exception x)
		{
			logger.logError(x, "Global->loadWIFIConfig failed!");
		}
	}


	public static synchronized void saveWifiConfig()
	{
		try
		{

			logger.logInfo("Saving WIFI configuration...");

			FileOutputStream fos = new FileOutputStream(wifiConfigFile);

			ConfigFile file = new ConfigFile();
			
			// SelfTest settings
			file.setProperty("wifi.selftest.ssid", wifiPanelSettings.testSsid);
			file.setProperty("wifi.selftest.passphrase", wifiPanelSettings.testPassphrase);
			file.setProperty("wifi.selftest.fixed_ip", wifiPanelSettings.fixedIp);
			file.setProperty("wifi.selftest.factory_mode", Integer.toString(wifiPanelSettings.testModeIndex));
			file.setProperty("wifi.selftest.ip_subnet", wifiPanelSettings.subnetPrefix);
			file.setProperty("wifi.selftest.netmask", wifiPanelSettings.testNetmask);
			file.setProperty("wifi.selftest.firmware_update_mode", Integer.toString(wifiPanelSettings.firmwareModeIndex));
			file.setProperty("wifi.selftest.auth_mode", Integer.toString(wifiPanelSettings.securityModeIndex));
			
			// Configuration Settings
			file.setProperty("wifi.conf.ip", wifiPanelSettings.ipField.getText());
			file.setProperty("wifi.conf.netmask", wifiPanelSettings.netmaskField.getText());
			file.setProperty("wifi.conf.gateway", wifiPanelSettings.gatewayField.getText());
			file.setProperty("wifi.conf.device_id", wifiPanelSettings.deviceIdField.getText());
			file.setProperty("wifi.conf.dns_server", wifiPanelSettings.dnsField.getText());
			file.setProperty("wifi.conf.port", wifiPanelSettings.localPortField.getText());
			file.setProperty("wifi.conf.ssid", wifiPanelSettings.ssidField.getText());
			file.setProperty("wifi.conf.dhcp_mode", Integer.toString(wifiPanelSettings.staticModeCombo.getSelectedIndex()));
			file.setProperty("wifi.conf.wlan_join", Integer.toString(wifiPanelSettings.joinModeCombo.getSelectedIndex()));
			file.setProperty("wifi.conf.security_mode", Integer.toString(wifiPanelSettings.securityCombo.getSelectedIndex()));
			file.setProperty("wifi.conf.wlan_channel", Integer.toString(wifiPanelSettings.channelCombo.getSelectedIndex()));

			// Store
			file.store(fos, "This configuration file has been created automatically!");

			fos.close();

			logger.logInfo("Done!");
		}
		catch (Exception x)
		{
			logger.logError(x, "Global->saveWIFIConfig failed!");
		}
	}


	// END saveWifiConfig


	private static synchronized void loadBoards()
	{

		logger.logInfo("Loading Board Library...");
		try
		{

			ConfigFile bc = new ConfigFile();
			
			bc.loadFile(new File(boardsConfigFile));
			
			int boardCount = bc.getInt("Boards.count", 0);

			boards = new TreeMap();
			
			for(int i = 0; i < boardCount; i++)
			{
				BoardInfo bi = new BoardInfo();
				bi.name = bc.getString("Boards." + i + ".name", null);
				bi.id     = bc.getInt("Boards." + i + ".id", 0);
				bi.processor= bc.getString("Boards." + i + ".processor", null);
				bi.memStart = bc.getInt("Boards." + i + ".memStart", 0);
				bi.memEnd   = bc.getInt("Boards." + i + ".memEnd", 0);
				bi.highspeed=bc.getBoolean("Boards." + i + ".highspeed", false);
				bi.batteryWarning = Float.parseFloat(bc.getString("Boards." + i + ".battery_warning", "0.0"));
				
				boards.put(bi.id, bi);
			}
			
			logger.logInfo("Done!");
		}

		catch (Exception x)
		{
			logger.logError(x, "Could not open File: " + boardsConfigFile);
		}
	}

	// END loadBoards()

	
	private static synchronized void loadFileList()
	{

		logger.logInfo("Loading File List...");
		try
		{
			ConfigFile fileconfig = new ConfigFile();

			fileconfig.loadFile(new File(fileListConfigFile));

			lastDirectory = fileconfig.getString("Files." + osType + ".lastDirectory",
					lastDirectory);
			fileListPanel.fileChooser.setCurrentDirectory(new File(lastDirectory));

			int categoryCount = fileconfig.getInt("Files." + osType + ".categories",
					0);
			defaultCategory = fileconfig.getInt("Files." + osType
					+ ".categories.default", 0);
			int count;
			String categoryName;
			String filename;

			fileListPanel.catFileNames = new Vector();
			fileListPanel.catCombo.removeAllItems();
			fileListPanel.catSelections = new Vector();

			if (categoryCount == 0)
			{
				fileListPanel.catCombo.addItem(messages.getString("mod.loader.dialog.addCatFirst"));
			}

			// Look for categories
			for (int cat = 0; cat < categoryCount; cat++)
			{
				categoryName = fileconfig.getString("Files." + osType + ".cat." + cat,
						null);
				fileListPanel.catSelections.add(cat,
						Integer.valueOf(fileconfig.getInt("Files." + osType + ".cat."
								+ cat + ".default", 0)));
				if (categoryName != null)
				{
					fileListPanel.catNames.add(categoryName);
					fileListPanel.catCombo.addItem(categoryName);
					fileListPanel.catFileNames.add(cat, new Vector());
					fileListPanel.catFiles.add(cat, new Vector());

					count = fileconfig.getInt("Files." + osType + ".cat." + cat
							+ ".count", 0);

					for (int i = 0; i < count; i++)
					{
						filename = fileconfig.getString("Files." + osType + ".cat."
								+ cat + ".list." + i, null);
						if (filename != null)
						{
							File actentry = new File(filename);
							((Vector) fileListPanel.catFiles.get(cat))
									.add(actentry);
							((Vector) fileListPanel.catFileNames.get(cat))
									.add(actentry.getName());
						}
					}
				}
			}

			if (categoryCount > 0)
			{
				// The combo first, so the panel's current category is the one whose selection is set.
				fileListPanel.catCombo.setSelectedIndex(defaultCategory);
				fileListPanel.hexList
						.setListData((Vector) fileListPanel.catFileNames
								.get(defaultCategory));
				fileListPanel.hexList.setSelectedIndex(((Integer) fileListPanel.catSelections
						.get(defaultCategory)).intValue());
			}

			logger.logInfo("Done!");

		}

		catch (Exception x)
		{
			logger.logError(x, "Could not open File: " + fileListConfigFile);
		}
	}

	// END loadFileList()

	public static synchronized void saveFileList()
	{

		logger.logInfo("Saving File List...");

		if (Global.fileListPanel != null && Global.fileListPanel.catFiles != null && Global.fileListPanel.catNames != null)
		{
			try
			{
				ConfigFile fileconfig = new ConfigFile();

				fileconfig.setProperty("Files." + osType + ".lastDirectory",
						lastDirectory);
				fileconfig.setProperty("Files." + osType + ".categories",
						((Integer) fileListPanel.catNames.size()).toString());
				fileconfig.setProperty("Files." + osType + ".categories.default",
						((Integer) defaultCategory).toString());
				File tmp;
				for (int cat = 0; cat < fileListPanel.catNames.size(); cat++)
				{
					fileconfig.setProperty("Files." + osType + ".cat." + cat,
							(String) fileListPanel.catNames.get(cat));
					fileconfig.setProperty("Files." + osType + ".cat." + cat
							+ ".count", ((Integer) ((Vector) fileListPanel.catFiles
							.get(cat)).size()).toString());
					fileconfig.setProperty("Files." + osType + ".cat." + cat
							+ ".default", "" + fileListPanel.catSelections
							.get(cat));

					for (int i = 0; i < ((Vector) fileListPanel.catFiles
							.get(cat)).size(); i++)
					{
						tmp = (File) ((Vector) fileListPanel.catFiles
								.get(cat)).get(i);
						fileconfig.setProperty("Files." + osType + ".cat." + cat
								+ ".list." + i, tmp.getPath());
					}
				}

				FileOutputStream fileos = new FileOutputStream(fileListConfigFile);

				fileconfig.store(fileos,
						"This configuration file has been created automatically! DO NOT EDIT!");

				fileos.close();

				logger.logInfo("Done!");

			}

			catch (Exception x)
			{
				logger.logError(x, "Could not open File: " + fileListConfigFile);
			}

		}

	}


	// END saveFileList()


	
	private static synchronized void loadFileListNet()
	{

		logger.logInfo("Loading File List Network...");
		try
		{
			ConfigFile fileconfig = new ConfigFile();

			fileconfig.loadFile(new File(fileListNetConfigFile));

			lastDirectory = fileconfig.getString("Files." + osType + ".lastDirectory",
					lastDirectory);
			netFileListPanel.fileChooser.setCurrentDirectory(new File(lastDirectory));

			int categoryCount = fileconfig.getInt("Files." + osType + ".categories",
					0);
			defaultCategoryNet = fileconfig.getInt("Files." + osType
					+ ".categories.default", 0);
			int count;
			String categoryName;
			String filename;

			netFileListPanel.hexNamesByCategory = new Vector();
			netFileListPanel.categoryCombo.removeAllItems();
			netFileListPanel.selectedItemIndexes = new Vector();

			if (categoryCount == 0)
			{
				netFileListPanel.categoryCombo.addItem(messages.getString("mod.loader.dialog.addCatFirst"));
			}

			// Look for categories
			for (int cat = 0; cat < categoryCount; cat++)
			{
				categoryName = fileconfig.getString("Files." + osType + ".cat." + cat,
						null);
				netFileListPanel.selectedItemIndexes.add(cat,
						Integer.valueOf(fileconfig.getInt("Files." + osType + ".cat."
								+ cat + ".default", 0)));
				if (categoryName != null)
				{
					netFileListPanel.categories.add(categoryName);
					netFileListPanel.categoryCombo.addItem(categoryName);
					netFileListPanel.hexNamesByCategory.add(cat, new Vector());
					netFileListPanel.hexFilesByCategory.add(cat, new Vector());

					count = fileconfig.getInt("Files." + osType + ".cat." + cat
							+ ".count", 0);

					for (int i = 0; i < count; i++)
					{
						filename = fileconfig.getString("Files." + osType + ".cat."
								+ cat + ".list." + i, null);
						if (filename != null)
						{
							File actentry = new File(filename);
							((Vector) netFileListPanel.hexFilesByCategory.get(cat))
									.add(actentry);
							((Vector) netFileListPanel.hexNamesByCategory.get(cat))
									.add(actentry.getName());
						}
					}
				}
			}

			if (categoryCount > 0)
			{
				// The combo first, so the panel's current category is the one whose selection is set.
				netFileListPanel.categoryCombo.setSelectedIndex(defaultCategoryNet);
				netFileListPanel.hexList
						.setListData((Vector) netFileListPanel.hexNamesByCategory
								.get(defaultCategoryNet));
				netFileListPanel.hexList.setSelectedIndex(((Integer) netFileListPanel.selectedItemIndexes
						.get(defaultCategoryNet)).intValue());
			}

			logger.logInfo("Done!");

		}

		catch (Exception x)
		{
			logger.logError(x, "Could not open File: " + fileListNetConfigFile);
		}
	}

	// END loadFileListNet()

	public static synchronized void saveFileListNet()
	{

		logger.logInfo("Saving File List Network...");

		if (Global.netFileListPanel != null && Global.netFileListPanel.hexFilesByCategory != null && Global.netFileListPanel.categories != null)
		{
			try
			{
				ConfigFile fileconfig = new ConfigFile();

				fileconfig.setProperty("Files." + osType + ".lastDirectory",
						lastDirectory);
				fileconfig.setProperty("Files." + osType + ".categories",
						((Integer) netFileListPanel.categories.size()).toString());
				fileconfig.setProperty("Files." + osType + ".categories.default",
						((Integer) defaultCategoryNet).toString());
				File tmp;
				for (int cat = 0; cat < netFileListPanel.categories.size(); cat++)
				{
					fileconfig.setProperty("Files." + osType + ".cat." + cat,
							(String) netFileListPanel.categories.get(cat));
					fileconfig.setProperty("Files." + osType + ".cat." + cat
							+ ".count", ((Integer) ((Vector) netFileListPanel.hexFilesByCategory
							.get(cat)).size()).toString());
					fileconfig.setProperty("Files." + osType + ".cat." + cat
							+ ".default", "" + netFileListPanel.selectedItemIndexes
							.get(cat));

					for (int i = 0; i < ((Vector) netFileListPanel.hexFilesByCategory
							.get(cat)).size(); i++)
					{
						tmp = (File) ((Vector) netFileListPanel.hexFilesByCategory
								.get(cat)).get(i);
						fileconfig.setProperty("Files." + osType + ".cat." + cat
								+ ".list." + i, tmp.getPath());
					}
				}

				FileOutputStream fileos = new FileOutputStream(fileListNetConfigFile);

				fileconfig.store(fileos,
						"This configuration file has been created automatically! DO NOT EDIT!");

				fileos.close();

				logger.logInfo("Done!");

			}

			catch (Exception x)
			{
				logger.logError(x, "Could not open File: " + fileListNetConfigFile);
			}

		}

	}
	// END saveFileListNet()


	public static String getLineEnding()
	{
		if (sendOnEnter.equals("LF"))
		{
			return "\n";
		}
		else
			if (sendOnEnter.equals("CR"))
			{
				return "\r";
			}
			else
				if (sendOnEnter.equals("CR+LF"))
				{
					return "\r\n";
				}
				else // none
				{
					return "";
				}
	}

	// END getLineEnding()

	public static String getNetLineEnding()
	{
		if (sendOnEnterNet.equals("LF"))
		{
			return "\n";
		}
		else
			if (sendOnEnterNet.equals("CR"))
			{
				return "\r";
			}
			else
				if (sendOnEnterNet.equals("CR+LF"))
				{
					return "\r\n";
				}
				else // none
				{
					return "";
				}
	}
	
	// END getNetLineEnding()


	
	public static synchronized void startTimer()
	{

		timerRunning = true;
		timerMillis = System.currentTimeMillis();
	}

	// END startTimer()

	
	public static synchronized void stopTimer()
	{

		if (timerRunning)
		{
			timerMillis = System.currentTimeMillis() - timerMillis;
			timerRunning = false;
		}
	}

	// END stopTimer()


	
	public static synchronized void stub()
	{
	}
	// END stub()



	
	private static void loadLocalizedText()

	{
		logger.logInfo("Global->loadLocalizedText");
		
		try
		{
			// Load language packs
			ConfigFile confLang = new ConfigFile();
			URL url = ClassLoader.getSystemResource(i18nConfigFile);
			InputStream input = url.openStream();
			confLang.load(input);
			input.close();
			

			int num = confLang.getInt("Lang.count", 0);

			languageCodes = new Vector();
			languageNames = new Vector();
			
			for(int i = 0; i < num; i++)
			{
				languageCodes.add(confLang.getString("Lang." + i + ".code", null));
				languageNames.add(confLang.getString("Lang." + i + ".name", null));
			}
			
		}
		catch (Exception e)
		{
			logger.logError(e, "Error while loading language pack list...");
		}
		
		
		try
		{
			URL url = ClassLoader.getSystemResource(i18nDir + language + ".i18n");
			InputStream input = url.openStream();
			messages = new PropertyResourceBundle(input);
			input.close();
		}
		catch (Exception x)
		{
			logger
					.logError(x, "Global->loadLocalizedText failed! Message File \"" + i18nDir + language + ".i18n\" could not be found! Terminating...");
		}
	}

	// END loadLocalizedText()


	// Shared with the dialog tasks
	static String dialogMessage;
	static String dialogTitle;
	static int dialogErrorCode;

	public static void showErrorDialog(String text, String title, int errorCode)
	{
		logger.logColored(title + " (" + errorCode + ") " + " ||| " + text, Color.RED);
		logger.logBlank();
		dialogMessage = text;
		dialogTitle = title;
		dialogErrorCode = errorCode;
		if(consoleMode == false)
		{
		try
		{
			Thread.yield();
			SwingUtilities.invokeLater(new ErrorDialogTask());
			Thread.sleep(50);
			Thread.yield();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		}
	}


	public static void showWarningDialog(String text, String title)
	{
		logger.logColored(title + " ||| " + text, Color.YELLOW);
		logger.logBlank();
		dialogMessage = text;
		dialogTitle = title;
		if(consoleMode == false)
		{
		try
		{
			Thread.yield();
			SwingUtilities.invokeLater(new WarningDialogTask());
			Thread.sleep(50);
			Thread.yield();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		}
	}


	public static void showInfoDialog(String text, String title)
	{
		logger.logColored(title + " ||| " + text, Color.BLUE);
		logger.logBlank();
		dialogMessage = text;
		dialogTitle = title;

		if(consoleMode == false)
		{
		try
		{
			Thread.yield();
			SwingUtilities.invokeLater(new InfoDialogTask());
			Thread.sleep(50);
			Thread.yield();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		}
	}

	// END showXXDialogs()


	
	public static boolean askYesNo(String message, String title)
	{
		if(consoleMode == false)
		{
		try
		{
			Thread.yield();
			Thread.sleep(50);

				Object[] options =
					{ messages.getString("dialog.yes"),
						messages.getString("dialog.no") };
				int n = JOptionPane.showOptionDialog(Global.dialogParent,

						message, title, JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, // no custom icon
						options, // titles of buttons
						options[1]);

				Thread.yield();
				String answer = "no!";
				if (n == 0)
				{
					answer = "yes!";
				}

				logger.logInfo(title + " ||| "
	
								+ message + " => " + answer);
				logger.logBlank();

				if (n == 0)
				{
					return true;
				}
				else
				{
					return false;
				}
		}
				catch (Exception e)
		{
			e.printStackTrace();
			}
		}
		return false;

	}
	// END askYesNo();


	
	public static String askInputWithDefault(String message, String title,
			String defaultInputText)
	{
		try
		{
			Thread.yield();
			Thread.sleep(50);
			Thread.yield();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Object[] options =
			{ messages.getString("dialog.ok"), messages.getString("dialog.cancel") };

		JOptionPane optionPane = new JOptionPane(message,
				JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		optionPane.setWantsInput(true);
		optionPane.setSelectionValues(null);
		optionPane.setOptions(options);
		if (defaultInputText != null)
		{
			optionPane.setInitialSelectionValue(defaultInputText);
		}
		optionPane.setInitialValue(options[0]);

		JDialog dialog = optionPane.createDialog(Global.dialogParent, title);

		try
		{
			dialog.setVisible(true);
		}
		catch (Exception x)
		{
			logger.logBlank();
			x.printStackTrace();
			logger.logBlank();
		}

		String editedInputText = (String) optionPane.getInputValue();

		String ret = editedInputText;

		// getValue() is null when the dialog is closed without pressing a button
		if (!options[0].equals(optionPane.getValue()))
		{
			ret = null;
		}
		else if (editedInputText.trim().equals(""))
		{
			ret = null;
		}
		logger.logColored(title + " ||| " + message + " => " + ret, Color.BLUE);
		logger.logBlank();

		return ret;

	}
	// END askInputWithDefault()

	public static String askInput(String message, String title)
	{
		return askInputWithDefault(message, title, null);
	}
	// END askInput(String, String)



	public static InetAddress findLocalAddress(int m1, int m2, int m3, int maxHigh) throws SocketException, UnknownHostException
	{
		Enumeration<InetAddress> addresses;
		NetworkInterface iface;
		InetAddress address;
		InetAddress hostIP;

		String osName = System.getProperty("os.name").toLowerCase();
		
		logger.logDebug("Searching for IP Address matching subnet: " + m1 + "." + m2 + "." + m3 + "...");

		if ((osName.indexOf("nix") >= 0 || osName.indexOf("nux") >= 0) && NetworkInterface.getByName("eth0") != null)
		{
			// Linux
			logger.logDebug("Linux Network interfaces --> Warning this uses eth0 by default!");
			
			iface = NetworkInterface.getByName("eth0");

			logger.logDebug("+ " + iface.getDisplayName()
					+ " ; " + iface.getInetAddresses() + " ; ");
			
			iface.getInetAddresses();
			addresses = iface.getInetAddresses();
			while (addresses.hasMoreElements())
			{
				address = (InetAddress) addresses.nextElement();
				logger.logDebug("-" + address.getHostAddress() + " ; " + address.getHostName());				
			}
			
			
			addresses = iface.getInetAddresses();
			while (addresses.hasMoreElements())
			{
				int i1, i2, i3;
				
				address = (InetAddress) addresses.nextElement();
				
				logger.logDebug("*" + address.getHostName() + " / "
							+ address.getHostAddress());

				String ad = address.getHostAddress();
				if(!(address.isLoopbackAddress()) && address.isSiteLocalAddress() && address instanceof Inet4Address)
				{
					int i5 = ad.indexOf(".");
					i1 = Integer.parseInt(ad.substring(0,i5));
					ad = ad.substring(i5+1, ad.length());
					i5 = ad.indexOf(".");
					i2 = Integer.parseInt(ad.substring(0,i5));
					ad = ad.substring(i5+1, ad.length());
					i5 = ad.indexOf(".");
					i3 = Integer.parseInt(ad.substring(0,i5));
					
					
					logger.logDebug(" *** " + i1 + "." + i2 + "." + i3);
					
					if(i1 == m1 && i2 == m2 && i3 == m3)
					{
						logger.logDebug("Using IP: " + address.getHostAddress());
						return address;
					}		
				}
				
				
			}
			logger.logDebug("No matching subnet, using other address...");
			
			
			addresses = iface.getInetAddresses();
			// Last ressort
			while (addresses.hasMoreElements())
			{
				address = (InetAddress) addresses.nextElement();
				
				logger.logDebug("*" + address.getHostAddress() + " ; " + address.getHostName());				
				
						
				if(!(address.isLoopbackAddress()) && address.isSiteLocalAddress() && address instanceof Inet4Address)
				{
					logger.logDebug("Using IP: " + address.getHostAddress());
					return address;
				}				
			}
			
			// Any site local address, IPv6 included
			addresses = iface.getInetAddresses();
			while (addresses.hasMoreElements())
			{
				address = (InetAddress) addresses.nextElement();
				
				logger.logDebug("*" + address.getHostAddress() + " ; " + address.getHostName());				
				
				if(!(address.isLoopbackAddress()) && address.isSiteLocalAddress())
				{
					logger.logDebug("Using IP: " + address.getHostAddress());
					return address;
				}				
			}
		}

		// default: windows or mac, also Linux without a usable eth0 address
			
		hostIP = InetAddress.getLocalHost();

		InetAddress[] addy = InetAddress.getAllByName(hostIP.getHostName());
		int i1, i2, i3;

		for(int i = 0; i < addy.length; i++)
		{
			logger.logDebug("-" + hostIP.getHostName() + " / " + addy[i].getHostAddress());				
		}
		
		for(int i = 0; i < addy.length; i++)
		{
				logger.logDebug("*" + hostIP.getHostName() + " / " + addy[i].getHostAddress());				

			String ad = addy[i].getHostAddress();
			if(!(addy[i].isLoopbackAddress()) && addy[i].isSiteLocalAddress() && addy[i] instanceof Inet4Address)
			{
				int i5 = ad.indexOf(".");
				i1 = Integer.parseInt(ad.substring(0,i5));
				ad = ad.substring(i5+1, ad.length());
				i5 = ad.indexOf(".");
				i2 = Integer.parseInt(ad.substring(0,i5));
				ad = ad.substring(i5+1, ad.length());
				i5 = ad.indexOf(".");
				i3 = Integer.parseInt(ad.substring(0,i5));
				
				if(i1 == m1 && i2 == m2 && i3 == m3)
				{
					logger.logDebug("Using IP: " + addy[i].getHostAddress());				
					return addy[i];
				}
				for (int high = 0; high < maxHigh; high++)
				{
					if(i1 == m1 && i2 == m2 && i3 == high)
					{
						logger.logDebug("Subnet range using IP: " + addy[i].getHostAddress());				
						return addy[i];
					}
				}					
			}
		}
		// Second run - check if IP is in max allowed range
		for(int i = 0; i < addy.length; i++)
		{
			logger.logDebug("*" + hostIP.getHostName() + " / " + addy[i].getHostAddress());				

			String ad = addy[i].getHostAddress();
			if(!(addy[i].isLoopbackAddress()) && addy[i].isSiteLocalAddress() && addy[i] instanceof Inet4Address)
			{
				int i5 = ad.indexOf(".");
				i1 = Integer.parseInt(ad.substring(0,i5));
				ad = ad.substring(i5+1, ad.length());
				i5 = ad.indexOf(".");
				i2 = Integer.parseInt(ad.substring(0,i5));
				ad = ad.substring(i5+1, ad.length());
				i5 = ad.indexOf(".");
				i3 = Integer.parseInt(ad.substring(0,i5));
				
				for (int high = 0; high < maxHigh; high++)
				{
					if(i1 == m1 && i2 == m2 && i3 == high)
					{
						logger.logDebug("Using IP from valid subnet range: " + addy[i].getHostAddress());				
						return addy[i];
					}
				}					
			}
		}

		
		logger.logDebug("No matching subnet, using other address...");
		logger.logDebug("Using IP: " + InetAddress.getLocalHost().getHostAddress());
	
		return InetAddress.getLocalHost();
	}

	
 
	
}

// END Global CLASS
/* End Global.java */
