/*
 * Builds a fixed-size Swing window with four tabs for setting up a WIFI module over the shared
 * Global.serialPort: general network settings, config scripts, boot settings and selftest
 * settings. Each button press arrives in actionPerformed. If the port is closed it first tries
 * Global.fileListPanel.connect, then hands the work to a new WlanConfigurator, a ModuleConfigTask
 * thread or a LoaderThread. Multi-step jobs share the pendingAction field: actionPerformed stores
 * the first step and calls startLoader, and the callbacks taskFinished and taskSucceeded read it
 * to choose and start the next step or to return to idle. The selftest fields are copied into
 * public fields by saveSelftestSettings before Global.saveWifiConfig is called.
 */
package milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public final class WifiConfigFrame extends JFrame implements ConnectionListener, StatusListener, ActionListener, ItemListener, WindowListener
{
   /**
    * Every CommandButton here is built from a label and the byte 0. Buttons that get a listener in
    * the constructor also get an action command string, and actionPerformed, or
    * Global.fileListPanel for two of them, matches on that string.
    */
   private CommandButton configureButton = new CommandButton("Configure WIFI Module!", (byte) 0);
   private CommandButton cancelButton = new CommandButton(Global.messages.getString("dialog.cancel"), (byte) 0);
   private CommandButton storeSettingsButton = new CommandButton("Store Settings (Warning: includes Passphrase)!", (byte) 0);
   private CommandButton runScriptButton = new CommandButton("Run config script...", (byte) 0);
   private CommandButton initialConfigButton = new CommandButton("Run initial WIFI config (BAUDRATE IS 9600)!", (byte) 0);
   private CommandButton defaultConfigButton = new CommandButton("Run default WIFI config!", (byte) 0);
   private CommandButton factoryResetButton = new CommandButton("Run Factory RESET!", (byte) 0);
   private CommandButton resetBootloaderButton = new CommandButton("Reset Bootloader Settings", (byte) 0);
   private CommandButton enableMultipointButton = new CommandButton("Enable Multipoint Mode", (byte) 0);
   private CommandButton disableMultipointButton = new CommandButton("Disable Multipoint Mode", (byte) 0);
   private CommandButton disableLcdButton = new CommandButton("Disable LCD", (byte) 0);
   private CommandButton enableLcdButton = new CommandButton("Enable LCD", (byte) 0);
   private CommandButton disableAutostartButton = new CommandButton("Disable Autostart", (byte) 0);
   private CommandButton enableAutostartButton = new CommandButton("Enable Autostart", (byte) 0);
   private CommandButton enableCmdGpioButton = new CommandButton("Enable CMD Mode by GPIO", (byte) 0);
   private CommandButton disableCmdGpioButton = new CommandButton("Disable CMD Mode by GPIO", (byte) 0);
   private CommandButton install2ndStageBootloaderButton = new CommandButton("Install 2nd Stage Bootloader", (byte) 0);
   private CommandButton deinstall2ndStageBootloaderButton = new CommandButton("DEinstall 2nd Stage Bootloader", (byte) 0);
   private CommandButton triggerWlanFirmwareUpdateButton = new CommandButton("Update Module Firmware", (byte) 0);
   private CommandButton firmwareUpdateButton = new CommandButton("WIFI Firmware Update, LOCAL FTP Server", (byte) 0);
   private CommandButton baudrateButton = new CommandButton("Config Baudrate", (byte) 0);
   /**
    * Filled in the constructor from column 0 of baudrateTable in row order, so combo index i shows
    * the rate in row i of the table.
    */
   JComboBox baudrateCombo = new JComboBox();
   /**
    * Starts with Global.wifiDefaultsFile. Its current text is the script path handed to
    * startWifiConfigure when "Run config script..." is pressed.
    */
   private JTextField scriptPathField = new JTextField(Global.wifiDefaultsFile, 25);
   private JPanel generalPanel = new JPanel();
   private JPanel configScriptsPanel = new JPanel();
   private JPanel bootPanel = new JPanel();
   private JPanel selftestPanel = new JPanel();
   private JPanel contentPanel = new JPanel();
   private JPanel configureButtonPanel = new JPanel();
   private JPanel ssidRow = new JPanel();
   private JPanel ipRow = new JPanel();
   private JPanel netmaskRow = new JPanel();
   private JPanel gatewayRow = new JPanel();
   private JPanel localPortRow = new JPanel();
   private JPanel securityRow = new JPanel();
   private JPanel passphraseRow = new JPanel();
   private JPanel joinModeRow = new JPanel();
   private JPanel channelRow = new JPanel();
   private JPanel staticIpRow = new JPanel();
   private JPanel dnsRow = new JPanel();
   private JPanel scriptPathRow = new JPanel();
   private JPanel initialConfigRow = new JPanel();
   private JPanel defaultConfigRow = new JPanel();
   private JPanel configButtonsPanel = new JPanel();
   private JPanel runScriptRow = new JPanel();
   private JPanel factoryResetRow = new JPanel();
   private JPanel resetBootloaderRow = new JPanel();
   private JPanel bootSettingsPanel = new JPanel();
   private JPanel resetBootloaderButtonRow = new JPanel();
   private JPanel lcdRow = new JPanel();
   private JPanel deviceIdRow = new JPanel();
   private JPanel autostartRow = new JPanel();
   private JPanel bootWaitRow = new JPanel();
   private JPanel firmwareUpdateRow = new JPanel();
   private JPanel subnetRow = new JPanel();
   private JPanel testModeRow = new JPanel();
   private JPanel testSsidRow = new JPanel();
   private JPanel firmwareModeRow = new JPanel();
   private JPanel fixedIpRow = new JPanel();
   private JPanel testNetmaskRow = new JPanel();
   private JPanel selftestSettingsPanel = new JPanel();
   private JPanel testPassphraseRow = new JPanel();
   private JPanel baudrateRow = new JPanel();
   private JPanel testSecurityRow = new JPanel();
   private JPanel updatePanelStore = new JPanel();
   private JPanel buttonpanel = new JPanel();
   private JPanel aboutPanel = new JPanel();
   private JPanel storeSettingsRow = new JPanel();
   private JPanel cmdGpioRow = new JPanel();
   private JPanel baudRateRow = new JPanel();
   private JPanel midPanel = new JPanel();
   private TitledBorder titledBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "");
   private JLabel langageLabel = new JLabel(Global.messages.getString("prefs.lang"));
   private JLabel themeLabel = new JLabel(Global.messages.getString("prefs.terminal_theme"));
   private JLabel timeoutLabel = new JLabel(Global.messages.getString("prefs.timeout"));
   private JLabel timeoutUnitLabel = new JLabel("ms");
   private JLabel sendOnEnterLabel = new JLabel(Global.messages.getString("prefs.sendOnEnter"));
   private JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
   private JComboBox languageCombo = new JComboBox();
   private JComboBox leftCombo = new JComboBox();
   private JComboBox rightCombo = new JComboBox();
   private PrefCheckBox lowSpeedCheckBox = new PrefCheckBox(Global.forceLowSpeed, Global.messages.getString("prefs.forceLowSpeed"), 1);
   private PrefCheckBox invertCheckBox = new PrefCheckBox(Global.invertReset, Global.messages.getString("prefs.invertReset"), 1);
   private PrefCheckBox softwareStartCheckBox = new PrefCheckBox(Global.allowSoftwareStart, Global.messages.getString("prefs.allowSoftwareStart"), 1);
   private JTextField autoscrollSteptime = new JTextField("", 8);
   /**
    * The texts given here are what the General Settings tab shows when the window first opens. The
    * constructor only places these fields into rows.
    */
   public JTextField ssidField = new JTextField("M256TST", 10);
   public JTextField ipField = new JTextField("192.168.10.171", 10);
   public JTextField netmaskField = new JTextField("255.255.255.0", 10);
   public JTextField gatewayField = new JTextField("192.168.10.1", 10);
   public JTextField localPortField = new JTextField("2000", 10);
   public JTextField dnsField = new JTextField("192.168.10.1", 10);
   public JComboBox staticModeCombo = new JComboBox();
   public JComboBox joinModeCombo = new JComboBox();
   public JComboBox channelCombo = new JComboBox();
   public JComboBox securityCombo = new JComboBox();
   /**
    * Starts empty, so no passphrase appears until the user types one.
    */
   JTextField passphraseField = new JTextField("", 10);
   public JTextField deviceIdField = new JTextField("RP6v2-M256-WIFI", 10);
   JTextField bootWaitField = new JTextField("5", 8);
   public JTextField subnetField = new JTextField("192.168.10.", 10);
   private JComboBox userModeCombo = new JComboBox();
   public JComboBox firmwareModeCombo = new JComboBox();
   public JComboBox testModeCombo = new JComboBox();
   public JTextField fixedIpField = new JTextField("192.168.10.171", 10);
   private JTextField testIndexField = new JTextField("LOCAL", 10);
   private JTextField testDeviceIdField = new JTextField("roving", 10);
   private JTextField testPasswordField = new JTextField("Pass123", 10);
   public JTextField testPassphraseField = new JTextField("", 10);
   public JTextField testSsidField = new JTextField("M256TST", 10);
   public JTextField testNetmaskField = new JTextField("255.255.255.0", 10);
   public JComboBox testSecurityCombo = new JComboBox();
   /**
    * Each row pairs a baud rate in column 0 with a value in column 1. The rows run from 500000
    * down to 9615, and only column 0 is shown to the user, in the same order.
    */
   int baudrateTable[][] = new int[][]
       {
           {500000, 0x01},
           {250000, 0x03},
           {166667, 0x05},
           {125000, 0x07},
           {100000, 0x09},
           {83333,  0x0B},
           {71429,  0x0D},
           {62500,  0x0F},
           {45455,  0x15},
           {41667,  0x17},
           {38462,  0x19},
           {33333,  0x1D},
           {31250,  0x1F},
           {25000,  0x27},
           {20000,  0x31},
           {19231,  0x33},
           {15625,  0x3F},
           {12500,  0x4F},
           {10000,  0x63},
           {9615,   0x67}
       };
   /**
    * Set by ENABLE_AUTOSTART and DISABLE_AUTOSTART just before step 8 is started, so the requested
    * state is already in place when the worker thread runs.
    */
   public boolean autostartEnabled = false;
   /**
    * Set by ENABLE_CMD_GPIO and DISABLE_CMD_GPIO just before step 12 is started, in the same way
    * that autostartEnabled is set before step 8.
    */
   public boolean cmdGpioEnabled = false;
   /**
    * Replaced by a fresh WlanConfigurator on most button presses. actionPerformed stops the timer
    * of the previous one first, and taskFinished calls pulseReset on whichever instance is
    * current.
    */
   WlanConfigurator loader;
   HexUploader hexLoader = new HexUploader();
   /**
    * Current step of a multi-step loader job. 0 means idle. It is set in actionPerformed and moved
    * on in taskFinished and taskSucceeded.
    */
   int pendingAction = 0;
   /**
    * The selftest values written by saveSelftestSettings. The constructor gives them the same
    * defaults the matching selftest fields show, so they agree with the fields until a store is
    * made.
    */
   public String subnetPrefix;
   public String fixedIp;
   public String testNetmask;
   public String testSsid;
   public String testPassphrase;
   /**
    * Combo indexes saved by saveSelftestSettings. Each is -1 if its combo had no selection at save
    * time.
    */
   public int testModeIndex;
   public int firmwareModeIndex;
   public int securityModeIndex;

   public WifiConfigFrame()
   {
      // These assignments repeat the selftest field defaults, so the stored values match what the
      // Selftest tab shows before the user stores anything.
      subnetPrefix = "192.168.10.";
      fixedIp = "192.168.10.171";
      testNetmask = "255.255.255.0";
      testSsid = "M256TST";
      testPassphrase = "";
      testModeIndex = 0;
      firmwareModeIndex = 0;
      securityModeIndex = 0;
      this.setTitle(Global.messages.getString("main.program_title") + " - WIFI CONFIG");
      this.setIconImage(Global.icon);
      Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
      // Centres a 486 by 380 window on the screen. For a 1920 by 1080 screen, x = 960 - 243 = 717
      // and y = 540 - 190 = 350.
      this.setBounds(dim.width / 2 - 243, dim.height / 2 - 190, 486, 380);
      // The frame listens to its own window events. windowClosing only hides it, so the same
      // instance and the values in its fields survive until it is shown again.
      this.addWindowListener(this);
      this.setResizable(false);
      generalPanel.setLayout(new BoxLayout(generalPanel, BoxLayout.Y_AXIS));
      generalPanel.setBorder(UiStyles.panelBorder);
      // Each settings row uses a GridLayout of one row and two columns, which gives the label and
      // its field equal halves of the width.
      ssidRow.setLayout(new GridLayout(1, 2));
      JLabel ssidLbl = new JLabel("SSID: ");
      ssidRow.add(ssidLbl);
      ssidRow.add(ssidField);
      generalPanel.add(ssidRow);
      staticModeCombo.addItem("STATIC IP");
      staticModeCombo.addItem("DHCP ON");
      staticModeCombo.addItem("Auto-IP (for Adhoc Networks)");
      staticModeCombo.addItem("DHCP Cache mode");
      staticIpRow.setLayout(new GridLayout(1, 2));
      JLabel comboLbl = new JLabel("Static IP / DHCP: ");
      staticIpRow.add(comboLbl);
      staticIpRow.add(staticModeCombo);
      generalPanel.add(staticIpRow);
      ipRow.setLayout(new GridLayout(1, 2));
      JLabel ipLbl = new JLabel("IP: ");
      ipRow.add(ipLbl);
      ipRow.add(ipField);
      generalPanel.add(ipRow);
      localPortRow.setLayout(new GridLayout(1, 2));
      JLabel localPortLbl = new JLabel("Local Port: ");
      localPortRow.add(localPortLbl);
      localPortRow.add(localPortField);
      generalPanel.add(localPortRow);
      netmaskRow.setLayout(new GridLayout(1, 2));
      JLabel netmaskLbl = new JLabel("Netmask: ");
      netmaskRow.add(netmaskLbl);
      netmaskRow.add(netmaskField);
      generalPanel.add(netmaskRow);
      gatewayRow.setLayout(new GridLayout(1, 2));
      JLabel gatewayLbl = new JLabel("Gateway: ");
      gatewayRow.add(gatewayLbl);
      gatewayRow.add(gatewayField);
      generalPanel.add(gatewayRow);
      dnsRow.setLayout(new GridLayout(1, 2));
      JLabel dnsLbl = new JLabel("DNS Server: ");
      dnsRow.add(dnsLbl);
      dnsRow.add(dnsField);
      generalPanel.add(dnsRow);
      joinModeCombo.addItem("Manual");
      joinModeCombo.addItem("Automatic join SSID");
      joinModeCombo.addItem("Auto join any network");
      joinModeCombo.addItem("Create ADHOC network");
      // Index 1 selects "Automatic join SSID" as the default join mode.
      joinModeCombo.setSelectedIndex(1);
      joinModeRow.setLayout(new GridLayout(1, 2));
      JLabel comboLbl2 = new JLabel("Join Mode: ");
      joinModeRow.add(comboLbl2);
      joinModeRow.add(joinModeCombo);
      generalPanel.add(joinModeRow);
      channelCombo.addItem("0 - Auto scan all channels");

      // The loop adds "1" to "12", since i stops before 13. With the auto-scan entry at index 0,
      // the combo has 13 entries and index i shows channel i.
      for (int i = 1; i < 13; i++)
      {
         channelCombo.addItem("" + (i));
      }

      channelCombo.setSelectedIndex(0);
      channelRow.setLayout(new GridLayout(1, 2));
      JLabel comboLbl3 = new JLabel("WLAN Channel: ");
      channelRow.add(comboLbl3);
      channelRow.add(channelCombo);
      generalPanel.add(channelRow);
      securityCombo.addItem("Open");
      securityCombo.addItem("WEP-128 (NOT SECURE!)");
      securityCombo.addItem("WPA1");
      securityCombo.addItem("Mixed WPA1 & WPA2-PSK");
      securityCombo.addItem("WPA2-PSK");
      // Index 3 selects "Mixed WPA1 & WPA2-PSK" as the default security mode.
      securityCombo.setSelectedIndex(3);
      securityRow.setLayout(new GridLayout(1, 2));
      JLabel comboLbl4 = new JLabel("Security Mode: ");
      securityRow.add(comboLbl4);
      securityRow.add(securityCombo);
      generalPanel.add(securityRow);
      passphraseRow.setLayout(new GridLayout(1, 2));
      JLabel passphraseLbl = new JLabel("WPA Passphrase: ");
      passphraseRow.add(passphraseLbl);
      passphraseRow.add(passphraseField);
      generalPanel.add(passphraseRow);
      deviceIdRow.setLayout(new GridLayout(1, 2));
      JLabel deviceIdLbl = new JLabel("Device ID: ");
      deviceIdRow.add(deviceIdLbl);
      deviceIdRow.add(deviceIdField);
      generalPanel.add(deviceIdRow);
      // The General tab's configure button is handled in actionPerformed as CONFIGURE_WIFI_MODULE,
      // which starts a ModuleConfigTask.
      configureButton.addActionListener(this);
      configureButton.setActionCommand("CONFIGURE_WIFI_MODULE");
      configureButtonPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
      configureButtonPanel.add(configureButton);
      JPanel xPanel = new JPanel();
      xPanel.setSize(10, 10);
      configureButtonPanel.setSize(250, 30);
      generalPanel.add(configureButtonPanel);
      configButtonsPanel.setLayout(new BoxLayout(configButtonsPanel, BoxLayout.Y_AXIS));
      runScriptButton.setActionCommand("WIFI_RUN_SCRIPT");
      runScriptButton.addActionListener(this);
      // These two buttons report to Global.fileListPanel, not to this frame, so their commands
      // are handled there and not in actionPerformed.
      initialConfigButton.setActionCommand("INITIAL_WIFI_CONFIGURE_9600");
      initialConfigButton.addActionListener(Global.fileListPanel);
      defaultConfigButton.setActionCommand("WIFI_CONFIGURE");
      defaultConfigButton.addActionListener(Global.fileListPanel);
      factoryResetButton.setActionCommand("WIFI_FACTORY_RESET");
      factoryResetButton.addActionListener(this);
      enableMultipointButton.setActionCommand("ENABLE_MULTIPOINT_MODE");
      enableMultipointButton.addActionListener(this);
      disableMultipointButton.setActionCommand("DISABLE_MULTIPOINT_MODE");
      disableMultipointButton.addActionListener(this);
      // This row lines up horizontally, so the script path field sits to the right of its label
      // instead of below it.
      scriptPathRow.setLayout(new BoxLayout(scriptPathRow, BoxLayout.X_AXIS));
      JLabel scriptPathLabel = new JLabel("Script Path:   ");
      scriptPathRow.add(scriptPathLabel);
      scriptPathRow.add(scriptPathField);
      runScriptRow.setLayout(new FlowLayout(FlowLayout.LEADING));
      runScriptRow.add(runScriptButton);
      configButtonsPanel.add(scriptPathRow);
      configButtonsPanel.add(runScriptRow);
      defaultConfigRow.setLayout(new FlowLayout(FlowLayout.LEADING));
      defaultConfigRow.add(defaultConfigButton);
      configButtonsPanel.add(defaultConfigRow);
      initialConfigRow.setLayout(new FlowLayout(FlowLayout.LEADING));
      initialConfigRow.add(initialConfigButton);
      configButtonsPanel.add(initialConfigRow);
      factoryResetRow.setLayout(new FlowLayout(FlowLayout.LEADING));
      factoryResetRow.add(factoryResetButton);
      configButtonsPanel.add(factoryResetRow);
      // resetBootloaderButton is added here and added again to resetBootloaderButtonRow further
      // down.
      resetBootloaderRow.setLayout(new FlowLayout(FlowLayout.LEADING));
      resetBootloaderRow.add(resetBootloaderButton);
      configButtonsPanel.add(resetBootloaderRow);
      configScriptsPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
      configScriptsPanel.setBorder(UiStyles.panelBorder);
      configScriptsPanel.add(configButtonsPanel);
      bootSettingsPanel.setLayout(new BoxLayout(bootSettingsPanel, BoxLayout.Y_AXIS));
      // The action command is read when the button is clicked, not when it is added, so setting it
      // after the button was placed in a row still works.
      resetBootloaderButton.setActionCommand("RESET_BOOT_SETTINGS");
      resetBootloaderButton.addActionListener(this);
      enableLcdButton.setActionCommand("ENABLE_LCD");
      enableLcdButton.addActionListener(this);
      disableLcdButton.setActionCommand("DISABLE_LCD");
      disableLcdButton.addActionListener(this);
      enableAutostartButton.setActionCommand("ENABLE_AUTOSTART");
      enableAutostartButton.addActionListener(this);
      disableAutostartButton.setActionCommand("DISABLE_AUTOSTART");
      disableAutostartButton.addActionListener(this);
      enableCmdGpioButton.setActionCommand("ENABLE_CMD_GPIO");
      enableCmdGpioButton.addActionListener(this);
      disableCmdGpioButton.setActionCommand("DISABLE_CMD_GPIO");
      disableCmdGpioButton.addActionListener(this);
      resetBootloaderButtonRow.setLayout(new FlowLayout(FlowLayout.LEADING));
      // A Swing component can have only one parent. This second add moves resetBootloaderButton
      // out of resetBootloaderRow, so the button appears only on the Boot tab and
      // resetBootloaderRow stays empty.
      resetBootloaderButtonRow.add(resetBootloaderButton);
      bootSettingsPanel.add(resetBootloaderButtonRow);
      lcdRow.setLayout(new FlowLayout(FlowLayout.LEADING));
      lcdRow.add(disableLcdButton);
      lcdRow.add(enableLcdButton);
      bootSettingsPanel.add(lcdRow);
      autostartRow.setLayout(new FlowLayout(FlowLayout.LEADING));
      autostartRow.add(disableAutostartButton);
      autostartRow.add(enableAutostartButton);
      bootSettingsPanel.add(autostartRow);
      bootWaitRow.setLayout(new FlowLayout(FlowLayout.LEADING));
      JLabel bootWaitLabel = new JLabel("Boot wait time (Autostart):  ");
      bootWaitRow.add(bootWaitLabel);
      bootWaitRow.add(bootWaitField);
      bootSettingsPanel.add(bootWaitRow);
      cmdGpioRow.setLayout(new FlowLayout(FlowLayout.LEADING));
      cmdGpioRow.add(enableCmdGpioButton);
      cmdGpioRow.add(disableCmdGpioButton);
      bootSettingsPanel.add(cmdGpioRow);
      firmwareUpdateButton.setActionCommand("UPDATE_LOCAL_FTP");
      firmwareUpdateButton.addActionListener(this);
      firmwareUpdateRow.setLayout(new FlowLayout(FlowLayout.LEADING));
      firmwareUpdateRow.add(firmwareUpdateButton);
      bootSettingsPanel.add(firmwareUpdateRow);
      // CONFIG_CUSTOM_BAUDRATE starts step 10 in actionPerformed.
      baudrateButton.setActionCommand("CONFIG_CUSTOM_BAUDRATE");
      baudrateButton.addActionListener(this);

      // Column 0 of each row is turned into a String for display, so the combo holds the texts
      // "500000" through "9615".
      for (int i = 0; i < baudrateTable.length; i++)
      {
         baudrateCombo.addItem(baudrateTable[i][0] + "");
      }

      baudrateRow.setLayout(new FlowLayout(FlowLayout.LEADING));
      baudrateRow.add(new JLabel("WIFI Baudrate: "));
      baudrateRow.add(baudrateCombo);
      baudrateRow.add(new JLabel("Baud "));
      baudrateRow.add(baudrateButton);
      bootSettingsPanel.add(baudrateRow);
      bootPanel.setBorder(UiStyles.panelBorder);
      bootPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
      bootPanel.setBorder(UiStyles.panelBorder);
      bootPanel.add(bootSettingsPanel);

      // SELFTEST SETTINGS
      selftestSettingsPanel.setLayout(new BoxLayout(selftestSettingsPanel, BoxLayout.Y_AXIS));
      // Index 0 is "FACTORY". The two "At Home" entries are indexes 1 and 2, and
      // saveSelftestSettings stores the chosen index in testModeIndex.
      testModeCombo.addItem("FACTORY");
      testModeCombo.addItem("At Home (User Settings, user RSSI)");
      testModeCombo.addItem("At Home (User Settings, any RSSI)");
      testModeRow.setLayout(new GridLayout(1, 2));
      JLabel testModeLabel = new JLabel("Test Mode: ");
      testModeRow.add(testModeLabel);
      testModeRow.add(testModeCombo);
      selftestSettingsPanel.add(testModeRow);
      subnetRow.setLayout(new GridLayout(1, 2));
      JLabel subnetLbl = new JLabel("Use IP Subnet (\"192.168.10.\"):");
      subnetRow.add(subnetLbl);
      subnetRow.add(subnetField);
      selftestSettingsPanel.add(subnetRow);
      fixedIpRow.setLayout(new GridLayout(1, 2));
      JLabel testIpLbl = new JLabel("Use fixed IP (HOME usage):");
      fixedIpRow.add(testIpLbl);
      fixedIpRow.add(fixedIpField);
      selftestSettingsPanel.add(fixedIpRow);
      testNetmaskRow.setLayout(new GridLayout(1, 2));
      JLabel netmaskLbl2 = new JLabel("Use Netmask:");
      testNetmaskRow.add(netmaskLbl2);
      testNetmaskRow.add(testNetmaskField);
      selftestSettingsPanel.add(testNetmaskRow);
      testSsidRow.setLayout(new GridLayout(1, 2));
      JLabel testSsidLbl = new JLabel("Test SSID:");
      testSsidRow.add(testSsidLbl);
      testSsidRow.add(testSsidField);
      selftestSettingsPanel.add(testSsidRow);
      testSecurityCombo.addItem("Open");
      testSecurityCombo.addItem("WEP-128 (NOT SECURE!)");
      testSecurityCombo.addItem("WPA1");
      testSecurityCombo.addItem("Mixed WPA1 & WPA2-PSK");
      testSecurityCombo.addItem("WPA2-PSK");
      // Same five entries and same default as securityCombo. The chosen index is stored in
      // securityModeIndex.
      testSecurityCombo.setSelectedIndex(3);
      testSecurityRow.setLayout(new GridLayout(1, 2));
      JLabel testSecurityLabel = new JLabel("Security Mode:");
      testSecurityRow.add(testSecurityLabel);
      testSecurityRow.add(testSecurityCombo);
      selftestSettingsPanel.add(testSecurityRow);
      testPassphraseRow.setLayout(new GridLayout(1, 2));
      JLabel testPassphraseLbl = new JLabel("WPA Passphrase:");
      testPassphraseRow.add(testPassphraseLbl);
      testPassphraseRow.add(testPassphraseField);
      selftestSettingsPanel.add(testPassphraseRow);
      // Index 0 means always update and index 1 means do not update. saveSelftestSettings stores
      // the chosen index in firmwareModeIndex.
      firmwareModeCombo.addItem("Update Firmware always");
      firmwareModeCombo.addItem("Do not update Firmware");
      firmwareModeRow.setLayout(new GridLayout(1, 2));
      JLabel firmwareModeLabel = new JLabel("Firmware Update Mode: ");
      firmwareModeRow.add(firmwareModeLabel);
      firmwareModeRow.add(firmwareModeCombo);
      selftestSettingsPanel.add(firmwareModeRow);
      // STORE_SELFTEST_SETTINGS copies the selftest fields and then calls Global.saveWifiConfig.
      storeSettingsButton.addActionListener(this);
      storeSettingsButton.setActionCommand("STORE_SELFTEST_SETTINGS");
      storeSettingsRow.setLayout(new FlowLayout(FlowLayout.LEADING));
      storeSettingsRow.add(storeSettingsButton);
      xPanel.setSize(10, 10);
      storeSettingsRow.setSize(250, 30);
      selftestSettingsPanel.add(storeSettingsRow);
      selftestPanel.setBorder(UiStyles.panelBorder);
      selftestPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
      selftestPanel.setBorder(UiStyles.panelBorder);
      // JLabel renders text that starts with <html> as HTML, so the <br> tags break the notice
      // into separate lines.
      String html = "<html><body>" +
                    "Here you can configure the full automatic test routine.<br>" +
                    "For Home use, please DO NOT choose any setting that<br>" +
                    "says \"FACTORY\"! This will result in failed test!<br>" +
                    "ATTENTION: The used WLAN Router must be configured properly!<br>" +
                    "You must use STATIC IP, it will not work otherwise!<br>" +
                    "</body></html>";
      JLabel testInfoLabel = new JLabel(html);
      selftestPanel.add(testInfoLabel);
      selftestPanel.add(selftestSettingsPanel);
      // The tabs are added in this order, so General Settings is index 0 and selected first.
      tabbedPane.addTab("General Settings", generalPanel);
      tabbedPane.addTab("Config Scripts", configScriptsPanel);
      tabbedPane.addTab("Boot", bootPanel);
      tabbedPane.addTab("Selftest", selftestPanel);
      // Keeps keyboard focus off the tab headers, so it goes to the fields inside the tabs.
      tabbedPane.setFocusable(false);
      contentPanel.setLayout(new BorderLayout());
      contentPanel.add(tabbedPane, BorderLayout.CENTER);
      this.setContentPane(contentPanel);
   }

   /**
    * Invoked when an action occurs.
    */
   @Override
   public final void actionPerformed(ActionEvent e)
   {
      // Every button routed to this frame passes through here, and the command string picks the
      // branch below.
      Global.logger.debug("Preferences.actionPerformed: " + e.getActionCommand());

      // Stops the timer of the previous loader before any branch runs, even for commands that do
      // not create a new loader.
      if (loader != null)
      {
         loader.stopTimer();
      }

      // Most branches below follow the same pattern. If the port is closed they try to connect,
      // then test isOpen again, because connect may leave the port closed. In that case nothing
      // starts and this method shows no message.
      if (e.getActionCommand().equals("CONFIGURE_WIFI_MODULE"))
      {
         if (!Global.serialPort.isOpen())
         {
            Global.fileListPanel.connect();
         }

         // ModuleConfigTask gets this frame and runs on its own thread, so the event thread stays
         // free while the module is configured.
         if (Global.serialPort.isOpen())
         {
            /* use the ModuleConfigTask Task to configure the module */
            new Thread(new ModuleConfigTask(this)).start();
         }
      }
      else if (e.getActionCommand().equals("STORE_SELFTEST_SETTINGS"))
      {
         // The selftest values are copied from the fields first, so they are in place before
         // Global.saveWifiConfig runs.
         saveSelftestSettings();
         Global.saveWifiConfig();
      }
      else if (e.getActionCommand().equals("WIFI_RUN_SCRIPT"))
      {
         if (!Global.serialPort.isOpen())
         {
            Global.fileListPanel.connect();
         }

         if (Global.serialPort.isOpen())
         {
            // Only null is rejected. An empty path is still passed to startWifiConfigure.
            if (scriptPathField.getText() != null)
            {
               loader = new WlanConfigurator();
               loader.setPort(Global.serialPort);
               loader.startWifiConfigure(scriptPathField.getText());
            }
         }
      }
      else if (e.getActionCommand().equals("WIFI_FACTORY_RESET"))
      {
         if (!Global.serialPort.isOpen())
         {
            Global.fileListPanel.connect();
         }

         if (Global.serialPort.isOpen())
         {
            // Shows Global.bootPanel before the factory reset script starts.
            Global.logger.printColored("WLAN Module perform factory reset.", Color.yellow);
            Global.dialogParent.showPanel(Global.bootPanel);
            // The strings are queued in this order and handed as one list to
            // startWifiConfigureTasks. The loop below writes the same lines to the log first, so
            // the log shows the whole script before it runs.
            Vector<String> list = new Vector<String>();
            list.add("### DELAY");
            list.add("### DELAY");
            list.add("factory RESET");
            list.add("### DELAY");
            list.add("### DELAY");
            list.add("### DELAY");
            list.add("reboot");

            for (String x : list)
            {
               Global.logger.print(x);
            }

            // A new loader is created for each reset, so a previous loader is not reused here.
            loader = new WlanConfigurator();
            loader.setPort(Global.serialPort);
            loader.startWifiConfigureTasks(list);
         }
      }
      else if (e.getActionCommand().equals("ENABLE_MULTIPOINT_MODE"))
      {
         if (!Global.serialPort.isOpen())
         {
            Global.fileListPanel.connect();
         }

         if (Global.serialPort.isOpen())
         {
            // Starts startBootSettings on a new loader without assigning loader.settings in this
            // branch.
            loader = new WlanConfigurator();
            loader.setPort(Global.serialPort);
            loader.startBootSettings();
         }
      }
      else if (e.getActionCommand().equals("DISABLE_MULTIPOINT_MODE"))
      {
         if (!Global.serialPort.isOpen())
         {
            Global.fileListPanel.connect();
         }

         if (Global.serialPort.isOpen())
         {
            loader = new WlanConfigurator();
            loader.setPort(Global.serialPort);
         }
      }
      else if (e.getActionCommand().equals("RESET_BOOT_SETTINGS"))
      {
         // Shows Global.bootPanel before trying to connect. The factory reset branch does this
         // only after the port is open.
         Global.dialogParent.showPanel(Global.bootPanel);

         if (!Global.serialPort.isOpen())
         {
            Global.fileListPanel.connect();
         }

         if (Global.serialPort.isOpen())
         {
            loader = new WlanConfigurator();
            loader.setPort(Global.serialPort);
            loader.startBootSettings();
         }
      }
      else if (e.getActionCommand().equals("INSTALL_2ND_STAGE_BOOT"))
      {
         Global.dialogParent.showPanel(Global.bootPanel);

         if (!Global.serialPort.isOpen())
         {
            Global.fileListPanel.connect();
         }

         if (Global.serialPort.isOpen())
         {
            loader = new WlanConfigurator();
            loader.setPort(Global.serialPort);
            // Step 1 begins the 2nd stage install. taskFinished moves it to step 2 on "GET WLAN
            // INFOS DONE!", and taskSucceeded moves step 2 to step 3.
            pendingAction = 1;
            startLoader();
         }
      }
      else if (e.getActionCommand().equals("CONFIG_CUSTOM_BAUDRATE"))
      {
         // Boot tab baud rate change. An open WiFlyConnection is closed first, then the code waits
         // 250 ms before the loader starts.
         Global.dialogParent.showPanel(Global.bootPanel);

         if (!Global.serialPort.isOpen())
         {
            Global.fileListPanel.connect();
         }

         if (Global.serialPort.isOpen())
         {
            // The WiFly connection is dropped before the baud rate change starts.
            if (WiFlyConnection.isConnected())
            {
               WiFlyConnection.disconnect();
            }

            try
            {
               // A 250 ms pause after disconnecting, before the new loader is created and step 10
               // starts.
               Thread.sleep(250);
            }
            catch (Exception ex)
            {
               ex.printStackTrace();
            }

            loader = new WlanConfigurator();
            loader.setPort(Global.serialPort);
            // Step 10 changes the module baud rate. taskFinished then pulses reset and moves on
            // to step 11.
            pendingAction = 10;
            startLoader();
         }
      }
      else if (e.getActionCommand().equals("DEINSTALL_2ND_STAGE_BOOT"))
      {
         Global.dialogParent.showPanel(Global.bootPanel);

         if (!Global.serialPort.isOpen())
         {
            Global.fileListPanel.connect();
         }

         if (Global.serialPort.isOpen())
         {
            loader = new WlanConfigurator();
            loader.setPort(Global.serialPort);
            // Builds a 30-char settings record. Indexes 0 to 28 are set below, and index 29 keeps
            // the char default of 0.
            Global.logger.printColored("Reset Boot Settings....", Color.yellow);
            // boot settings record for the module, starting with '*'
            char[] bootSettings = new char[30];
            // Index 0 holds 0x2A, the '*' that starts the record.
            bootSettings[0] = 0x2A;  //*
            bootSettings[1] = (char) 0xff;
            bootSettings[2] = (0x00);
            bootSettings[3] = (0x00);
            bootSettings[4] = (0x80);
            bootSettings[5] = (0x01);
            bootSettings[6] = (0x02);
            bootSettings[7] = (0x01);
            bootSettings[8] = (0x00);
            bootSettings[9] = (0x01);
            bootSettings[10] = (0x00);
            bootSettings[11] = (0xff);
            bootSettings[12] = (0xff);
            bootSettings[13] = (0x00);
            bootSettings[14] = (0x00);
            bootSettings[15] = ((char) 0xA0);
            bootSettings[16] = ((char) 0xBF);
            bootSettings[17] = ((char) 0xBD);
            bootSettings[18] = (0x00);
            bootSettings[19] = (char) 250;
            // A (byte) cast of a value below 0x80 widens back to the same char, so index 20 holds
            // 0x2f, and the (byte) 0x00 entries hold 0.
            bootSettings[20] = ((byte) 0x2f);
            bootSettings[21] = ((char) 0xFF);
            bootSettings[22] = ((byte) 0x00);
            bootSettings[23] = ((byte) 0x00);
            bootSettings[24] = ((byte) 0x00);
            bootSettings[25] = ((byte) 0x00);
            bootSettings[26] = ((byte) 0x00);
            bootSettings[27] = ((byte) 0x00);
            bootSettings[28] = ((byte) 0x00);

            try
            {
               // A 250 ms pause before the second loader is created.
               Thread.sleep(250);
            }
            catch (Exception ex)
            {
               ex.printStackTrace();
            }

            Global.logger.printColored("Config Boot Settings....2", Color.yellow);
            // This second loader replaces the first one made in this branch, and it is the one
            // that receives the record and runs.
            loader = new WlanConfigurator();
            loader.setPort(Global.serialPort);
            // Registers Global.fileListPanel and this frame as listeners, so this job's events
            // reach taskFinished and taskSucceeded here.
            loader.addListener(Global.fileListPanel);
            loader.addListener(this);
            // The record is stored in loader.settings before startBootSettings runs.
            loader.settings = bootSettings;
            // Global.fileListPanel is set active before the boot settings routine starts.
            Global.fileListPanel.setActive(true);
            loader.startBootSettings();
         }
      }
      else if (e.getActionCommand().equals("DISABLE_LCD"))
      {
         Global.dialogParent.showPanel(Global.bootPanel);

         if (!Global.serialPort.isOpen())
         {
            Global.fileListPanel.connect();
         }

         if (Global.serialPort.isOpen())
         {
            loader = new WlanConfigurator();
            loader.setPort(Global.serialPort);
            // DISABLE_LCD passes false to setLeds, and ENABLE_LCD below passes true.
            loader.setLeds(false);
         }
      }
      else if (e.getActionCommand().equals("ENABLE_LCD"))
      {
         Global.dialogParent.showPanel(Global.bootPanel);

         if (!Global.serialPort.isOpen())
         {
            Global.fileListPanel.connect();
         }

         if (Global.serialPort.isOpen())
         {
            loader = new WlanConfigurator();
            loader.setPort(Global.serialPort);
            loader.setLeds(true);
         }
      }
      else if (e.getActionCommand().equals("ENABLE_AUTOSTART"))
      {
         Global.dialogParent.showPanel(Global.bootPanel);

         if (!Global.serialPort.isOpen())
         {
            Global.fileListPanel.connect();
         }

         if (Global.serialPort.isOpen())
         {
            loader = new WlanConfigurator();
            loader.setPort(Global.serialPort);
            // busy is cleared on the fresh loader. Both autostart buttons then start the same step
            // 8 and differ only in autostartEnabled.
            loader.busy = false;
            this.autostartEnabled = true;
            pendingAction = 8;
            startLoader();
         }
      }
      else if (e.getActionCommand().equals("DISABLE_AUTOSTART"))
      {
         Global.dialogParent.showPanel(Global.bootPanel);

         if (!Global.serialPort.isOpen())
         {
            Global.fileListPanel.connect();
         }

         if (Global.serialPort.isOpen())
         {
            loader = new WlanConfigurator();
            loader.setPort(Global.serialPort);
            loader.busy = false;
            this.autostartEnabled = false;
            pendingAction = 8;
            startLoader();
         }
      }
      else if (e.getActionCommand().equals("ENABLE_CMD_GPIO"))
      {
         Global.dialogParent.showPanel(Global.bootPanel);

         if (!Global.serialPort.isOpen())
         {
            Global.fileListPanel.connect();
         }

         if (Global.serialPort.isOpen())
         {
            loader = new WlanConfigurator();
            loader.setPort(Global.serialPort);
            // Both CMD GPIO buttons start step 12 and differ only in cmdGpioEnabled. taskFinished
            // moves step 12 on to 13.
            loader.busy = false;
            this.cmdGpioEnabled = true;
            pendingAction = 12;
            startLoader();
         }
      }
      else if (e.getActionCommand().equals("DISABLE_CMD_GPIO"))
      {
         Global.dialogParent.showPanel(Global.bootPanel);

         if (!Global.serialPort.isOpen())
         {
            Global.fileListPanel.connect();
         }

         if (Global.serialPort.isOpen())
         {
            loader = new WlanConfigurator();
            loader.setPort(Global.serialPort);
            loader.busy = false;
            this.cmdGpioEnabled = false;
            pendingAction = 12;
            startLoader();
         }
      }
      else if (e.getActionCommand().equals("UPDATE_LOCAL_FTP"))
      {
         Object[] options = {"Yes, UPDATE FIRMWARE!", "NO, CANCEL!"};
         // showOptionDialog returns the index of the chosen option, or -1 if the dialog is closed
         // without a choice.
         int n = JOptionPane.showOptionDialog(Global.dialogParent, "Are you sure that you want to update the WIFI Module\nFirmware using the LOCAL file in\n config/ftp_home/public/ ?\nThe WIFI Connection MUST be functional for this!", "Are you sure?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

         // Index 0 is "Yes, UPDATE FIRMWARE!". Choosing the second option, index 1, or closing the
         // dialog, -1, returns before anything is shown or started.
         if (n != 0)
         {
            return;
         }

         Global.dialogParent.showPanel(Global.bootPanel);

         if (!Global.serialPort.isOpen())
         {
            Global.fileListPanel.connect();
         }

         if (Global.serialPort.isOpen())
         {
            // The updater is initialised and started before step 9 runs. taskFinished reacts to
            // "UPDATE FAILED!" and "FIRMWARE UPDATE DONE!" only while pendingAction is 9.
            Global.updater.init();
            Global.updater.start();
            pendingAction = 9;
            startLoader();
         }
      }
      else if (e.getActionCommand().equals("CANCEL"))
      {
         // CANCEL only hides the window. Its fields keep their values.
         this.setVisible(false);
      }
   }

   /**
    * Every multi-step job starts through this method. pendingAction must already hold the step
    * number, because taskFinished and taskSucceeded pick the next step from it.
    */
   private void startLoader()
   {
      // Each call starts a new thread and returns at once. LoaderThread gets this frame, so it has
      // access to pendingAction and the other fields.
      new Thread(new LoaderThread(this)).start();
   }

   /**
    * Drives the multi-step jobs through pendingAction. 0 means idle. Each finished step may store
    * the next step number and start the loader again. Ten goes to 11 after a reset pulse, 12 goes
    * to 13, 1 or 2 goes to 2 once the WLAN info is read, and 2 goes to 3 in taskSucceeded.
    * Synchronized so that events arriving from different threads change pendingAction one at a
    * time.
    */
   @Override
   public final synchronized void taskFinished(String msg)
   {
      // Every message is logged together with the current step.
      Global.logger.print("Loader Action: " + msg + " --> " + pendingAction);

      // "CONFIGURE DONE!" moves only steps 10 and 12 forward. For any other step, pendingAction is
      // left unchanged here.
      if (msg.equals("CONFIGURE DONE!"))
      {
         Global.logger.print("CFG DONE... " + pendingAction);

         if (pendingAction == 10)
         {
            Global.logger.printColored("Change Baudrate of WIFI Module done!", Color.yellow);
            Global.logger.flush();

            try
            {
               // These sleeps run inside the synchronized method. The 100 ms before the reset
               // pulse and the 500 ms after it hold the lock, so other taskFinished calls wait
               // about 600 ms. Trace: step 10, flush, wait, pulseReset, wait, then step 11 starts.
               Thread.sleep(100);
            }
            catch (Exception ex)
            {
               ex.printStackTrace();
            }

            loader.pulseReset();

            try
            {
               Thread.sleep(500);
            }
            catch (Exception ex)
            {
               ex.printStackTrace();
            }

            pendingAction = 11;
            startLoader();
         }
         else if (pendingAction == 12)
         {
            Global.logger.printColored("Enable use of GPIO to enter CMD Mode on WIFI Module done!", Color.yellow);
            Global.logger.flush();
            // No reset pulse here. Step 12 is followed directly by step 13.
            pendingAction = 13;
            startLoader();
         }
      }
      else if (msg.equals("GET WLAN INFOS DONE!"))
      {
         // Accepting step 2 as well as step 1 means a repeated "GET WLAN INFOS DONE!" during step
         // 2 starts step 2 again instead of being ignored.
         if (pendingAction == 1 || pendingAction == 2)
         {
            Global.logger.printColored("Now starting 2nd stage install...", Color.cyan);

            try
            {
               // A 250 ms pause before step 2 starts.
               Thread.sleep(250);
            }
            catch (Exception ex)
            {
               ex.printStackTrace();
            }

            pendingAction = 2;
            startLoader();
         }
      }
      else if (msg.equals("CONNECTION OK!") || msg.equals("REFRESH RSSI OK!") || msg.equals("CONFIGURE FAILED!") || msg.equals("GET WLAN INFOS FAILED!") || msg.equals("WLAN CONNECTION ERROR!") || msg.equals("WLAN BOOTLOAD TIMEOUT ERROR!") || msg.equals("BOOTLOAD TIMEOUT ERROR!"))
      {
         // Each of these results ends any running job and returns to idle, whatever the step was.
         pendingAction = 0;
      }
      else if (msg.equals("UPDATE FAILED!"))
      {
         // Outside step 9 this message leaves pendingAction unchanged, because no later branch is
         // tried once this one has matched.
         if (pendingAction == 9)
         {
            Global.logger.printColored("WLAN FIRMWARE UPDATE FAILED!!!", Color.red);
            pendingAction = 0;
         }
      }
      else if (msg.equals("FIRMWARE UPDATE DONE!"))
      {
         // As with the failure message, a result that arrives outside step 9 changes nothing.
         if (pendingAction == 9)
         {
            Global.logger.printColored("WLAN FIRMWARE UPDATE OK!", Color.green);
            pendingAction = 0;
         }
      }
      else if (msg.equals("FINISHED!") && (pendingAction == 10 || pendingAction == 12))
      {
         // don't reset pending Action.
      }
      else
      {
         // Any other message returns to idle, including "FINISHED!" at any step except 10 or 12.
         // For example, "FINISHED!" at step 11 sets pendingAction to 0.
         pendingAction = 0;
      }

      // The log is flushed after every message, whichever branch ran.
      Global.logger.flush();
   }

   /**
    * Not synchronized, unlike taskFinished. Only step 2 is acted on: after a 250 ms pause it
    * stores 3 and starts the loader again. At any other step a success does nothing.
    */
   @Override
   public final void taskSucceeded()
   {
      if (pendingAction == 2)
      {
         Global.logger.printColored("### Upload Complete", Color.green);
         Global.logger.flush();

         try
         {
            Thread.sleep(250);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }

         pendingAction = 3;
         startLoader();
      }
   }

   @Override
   public final void statusChanged(String line)
   {
   }

   /**
    * Prints each received character only when Global.verbose is on and step 3 is running. For
    * example, 'A' prints " (A:65) ".
    */
   @Override
   public final void onCharReceived(char c)
   {
      if (Global.verbose)
      {
         if (pendingAction == 3)
         {
            Global.logger.print(" (" + c + ":" + (int) c + ") ");
         }
      }
   }

   @Override
   public final void onPortOpened()
   {
   }

   @Override
   public final void onPortClosed()
   {
   }

   public final void saveSelftestSettings()
   {
      try
      {
         if (this.subnetField.getText() != null)
         {
            if (this.subnetField.getText().length() >= 6)
            {
               this.subnetPrefix = this.subnetField.getText();
            }
            else
            {
               Global.logger.print("IP Address range misformatted!");
            }
         }

         if (this.fixedIpField.getText() != null)
         {
            if (this.fixedIpField.getText().length() >= 7)
            {
               this.fixedIp = this.fixedIpField.getText();
            }
            else
            {
               Global.logger.print("Fixed IP Address misformatted!");
            }
         }

         if (this.testNetmaskField.getText() != null)
         {
            if (this.testNetmaskField.getText().length() >= 7)
            {
               this.testNetmask = this.testNetmaskField.getText();
            }
            else
            {
               Global.logger.print("Netmask misformatted!");
            }
         }

         if (this.testSsidField.getText() != null)
         {
            if (this.testSsidField.getText().length() >= 1)
            {
               this.testSsid = this.testSsidField.getText();
            }
            else
            {
               Global.logger.print("SSID misformatted!");
            }
         }

         if (this.testPassphraseField.getText() != null)
         {
            // The passphrase has no length check, so an empty field replaces a stored passphrase
            // with "".
            this.testPassphrase = this.testPassphraseField.getText();
         }

         // The three combo indexes are copied without checks, and each is -1 if its combo has
         // nothing selected.
         testModeIndex = this.testModeCombo.getSelectedIndex();
         firmwareModeIndex = this.firmwareModeCombo.getSelectedIndex();
         securityModeIndex = this.testSecurityCombo.getSelectedIndex();
      }
      catch (Exception ex)
      {
         // Values assigned before an exception keep their new values, and the rest keep their old
         // ones.
         Global.logger.error(ex, "Error parsing new Selftest settings!");
      }
   }

   @Override
   public final void windowActivated(WindowEvent e)
   {
   }

   @Override
   public final void windowClosed(WindowEvent e)
   {
   }

   @Override
   public final void windowClosing(WindowEvent e)
   {
      // Hides instead of disposing, so the same frame can be shown again with its values intact.
      setVisible(false);
   }

   @Override
   public final void windowDeactivated(WindowEvent e)
   {
   }

   @Override
   public final void windowDeiconified(WindowEvent e)
   {
      // Reapplies the current look and feel to every component in the frame when it is restored
      // from the taskbar.
      SwingUtilities.updateComponentTreeUI(this);
   }

   @Override
   public final void windowIconified(WindowEvent e)
   {
   }

   @Override
   public final void windowOpened(WindowEvent e)
   {
      // Applies the current look and feel to the component tree when the window first opens.
      SwingUtilities.updateComponentTreeUI(this);
   }

   @Override
   public final void itemStateChanged(ItemEvent e)
   {
      // Compares the event source with each of three combos by equals and checks all three in
      // turn, not as else-if.
      if (e.getSource().equals(this.languageCombo))
      {
         if ((Global.languageCodes.size() > 0) && (Global.languageCodes.size() >= languageCombo.getSelectedIndex()))
         {
            Global.languageCodes.get(languageCombo.getSelectedIndex());
         }
      }

      if (e.getSource().equals(this.leftCombo))
      {
         leftCombo.getSelectedItem().toString();
      }

      if (e.getSource().equals(this.rightCombo))
      {
         rightCombo.getSelectedItem().toString();
      }
   }
}
