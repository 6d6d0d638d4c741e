/*
 * Builds a window for setting up a WLAN module over the shared serial port: a General Settings tab
 * of labelled fields and combos with preset values, and a Configure Scripts tab of buttons. Button
 * commands go either to this frame's actionPerformed or, for the initial and default config
 * buttons, to AppContext.mainFrame. Each command handled here first connects AppContext.port if it
 * is closed and acts only if the port is then open. Configuring starts a ConfigureTask thread
 * given this frame, while the script, reset and boot-settings commands each create a new
 * Bootloader on that port. Cancel and closing hide the window rather than dispose it.
 */
package app.terminal;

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
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Acts as its own listener for button actions, item changes and window events; the constructor
 * registers it for window events, and setWifiConfigGui registers it for button actions.
 */
public final class WifiConfigFrame
  extends JFrame
  implements ActionListener, ItemListener, WindowListener
{
  private JPanel               contentPanel     = new JPanel();
  private JPanel               buttonPanel      = new JPanel();
  private ActionButton         okButton         = new ActionButton("Configure WIFI Module!", (byte) 0);
  private ActionButton         cancelButton     = new ActionButton(AppContext.messages.getString("dialog.cancel"), (byte) 0);
  private ActionButton         runScriptButton  = new ActionButton("Run config script...", (byte) 0);
  private ActionButton         initialConfigButton  = new ActionButton("Run initial WIFI config (BAUDRATE IS 9600)!", (byte) 0);
  private ActionButton         defaultConfigButton  = new ActionButton("Run default WIFI config!", (byte) 0);
  private ActionButton         factoryResetButton  = new ActionButton("Run Factory RESET!", (byte) 0);
  private ActionButton         resetBootloaderButton  = new ActionButton("Reset Bootloader Settings", (byte) 0);
  private ActionButton         disableMultipointButton  = new ActionButton("Disable Multipoint Mode", (byte) 0);
  
  /**
   * Text is copied from AppContext.scriptPath once, at construction; the script command reads this
   * field, and nothing shown writes an edit back to AppContext.scriptPath.
   */
  private JTextField           scriptPathField  = new JTextField(AppContext.scriptPath, 25);

  private JPanel               generalPanel     = new JPanel();
  private JPanel               scriptsPanel     = new JPanel();
  private JPanel               ssidRow          = new JPanel();
  private JPanel               ipRow            = new JPanel();
  private JPanel               netmaskRow       = new JPanel();
  private JPanel               gatewayRow       = new JPanel();
  private JPanel               localPortRow     = new JPanel();
  private JPanel               securityRow      = new JPanel();
  private JPanel               passphraseRow    = new JPanel();
  private JPanel               joinModeRow      = new JPanel();
  private JPanel               channelRow      = new JPanel();
  private JPanel               ipModeRow      = new JPanel();
  private JPanel               dnsRow           = new JPanel();
  
  private JPanel               scriptPathRow     = new JPanel();  
  private JPanel               initialConfigRow     = new JPanel();
  private JPanel               defaultConfigRow     = new JPanel();
  private JPanel               scriptButtonsPanel = new JPanel();
  private JPanel               runScriptRow       = new JPanel();
  private JPanel               factoryResetRow    = new JPanel();
  private JPanel               resetBootloaderRow    = new JPanel();

  private JTabbedPane          tabbedPane       = new JTabbedPane(JTabbedPane.TOP);
  private JComboBox            languageCombo;
  private JComboBox            terminalThemeCombo;
  private JComboBox            timeoutCombo;

  /**
   * These settings widgets are package-visible, unlike the private panels, so classes in
   * app.terminal such as ConfigureTask, which is handed this frame, can reach the entered values.
   */
  JTextField                   ssidField;
  JTextField                   ipField;
  JTextField                   netmaskField;
  JTextField                   gatewayField;
  private JTextField           localPortField;
  JTextField                   dnsField;
  JComboBox                    ipModeCombo;
  JComboBox                    joinModeCombo;
  JComboBox                    channelCombo;
  JComboBox                    securityCombo;
  JTextField                   passphraseField;
  /**
   * Holds the Bootloader made by the latest script, reset or boot-settings command; each such
   * command replaces it with a new instance.
   */
  Bootloader activeSession;


  public WifiConfigFrame()
  {
    new JPanel();
    BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "");
    new JLabel(AppContext.messages.getString("prefs.lang"));
    new JLabel(AppContext.messages.getString("prefs.terminal_theme"));
    new JLabel(AppContext.messages.getString("prefs.timeout"));
    new JLabel("ms");
    new JLabel(AppContext.messages.getString("prefs.sendOnEnter"));

    languageCombo      = new JComboBox();
    terminalThemeCombo   = new JComboBox();
    timeoutCombo     = new JComboBox();

    new OptionCheckBox(AppContext.forceLowSpeed, AppContext.messages.getString("prefs.forceLowSpeed"), 1);
    new OptionCheckBox(AppContext.invertReset, AppContext.messages.getString("prefs.invertReset"), 1);
    new OptionCheckBox(AppContext.allowSoftwareStart, AppContext.messages.getString("prefs.allowSoftwareStart"), 1);

    new JTextField("", 8);

    // The preset strings are only initial text; nothing in this class checks what the user types
    // into these fields.
    ssidField        = new JTextField("M256TST", 10 );
    ipField        = new JTextField("192.168.10.171", 10 );
    netmaskField        = new JTextField("255.255.255.0", 10 );
    gatewayField        = new JTextField("192.168.10.1", 10 );
    localPortField        = new JTextField("2000", 10 );
    dnsField        = new JTextField("192.168.10.1", 10 );
    ipModeCombo      = new JComboBox();
    joinModeCombo      = new JComboBox();
    channelCombo      = new JComboBox();
    securityCombo       = new JComboBox();
    passphraseField        = new JTextField("", 10 );

    this.setTitle(AppContext.messages.getString("main.program_title")+" - WIFI CONFIG");
    this.setIconImage(AppContext.iconImage);
    Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres a 410 by 350 window by subtracting half its size from the screen centre; on a 1920
    // by 1080 screen the origin is 960-205 = 755 and 540-175 = 365.
    setBounds(screen_size.width/2-205
      , screen_size.height/2-175, 410, 350);

    // Registered for its own window events, so closing goes through windowClosing, which hides the
    // frame.
    this.addWindowListener(this);

    // The GUI is built last because setWifiConfigGui adds the combos and fields created above to
    // their rows and fills the combos, so they must already exist.
    setResizable(true);
    // finally create the GUI
    this.setWifiConfigGui();
  }

  /**
   * Sets up the WIFI configuration GUI.
   */
  private void setWifiConfigGui()
  {
    // general settings
    generalPanel.setLayout(new BoxLayout(generalPanel, BoxLayout.Y_AXIS));

    generalPanel.setBorder(UiBorders.panelBorder);

    // Every row is a one-by-two grid, so the label and its widget get equal halves of the row's
    // width, and the rows stack in the order they are added.
    ssidRow.setLayout(new GridLayout(1, 2));
    ssidRow.add(new JLabel("SSID: "));
    ssidRow.add(ssidField);
    generalPanel.add(ssidRow);
    
    // No index is set for this combo, so its first item, static IP, is the default; positions
    // follow the order of these addItem calls.
    ipModeCombo.addItem("STATIC IP");
    ipModeCombo.addItem("DHCP ON");
    ipModeCombo.addItem("Auto-IP (for Adhoc Networks)");
    ipModeCombo.addItem("DHCP Cache mode");
    ipModeRow.setLayout(new GridLayout(1, 2));
    ipModeRow.add(new JLabel("Static IP / DHCP: "));
    ipModeRow.add(ipModeCombo);
    generalPanel.add(ipModeRow);

    ipRow.setLayout(new GridLayout(1, 2));
    ipRow.add(new JLabel("IP: "));
    ipRow.add(ipField);
    generalPanel.add(ipRow);

    localPortRow.setLayout(new GridLayout(1, 2));
    localPortRow.add(new JLabel("Local Port: "));
    localPortRow.add(localPortField);
    generalPanel.add(localPortRow);

    netmaskRow.setLayout(new GridLayout(1, 2));
    netmaskRow.add(new JLabel("Netmask: "));
    netmaskRow.add(netmaskField);
    generalPanel.add(netmaskRow);

    gatewayRow.setLayout(new GridLayout(1, 2));
    gatewayRow.add(new JLabel("Gateway: "));
    gatewayRow.add(gatewayField);
    generalPanel.add(gatewayRow);

    dnsRow.setLayout(new GridLayout(1, 2));
    dnsRow.add(new JLabel("DNS Server: "));
    dnsRow.add(dnsField);
    generalPanel.add(dnsRow);
    
    joinModeCombo.addItem("Manual");
    joinModeCombo.addItem("Automatic join SSID");
    joinModeCombo.addItem("Auto join any network");
    joinModeCombo.addItem("Create ADHOC network");
    // Index 1 preselects the automatic-join-SSID entry.
    joinModeCombo.setSelectedIndex(1);
    
    joinModeRow.setLayout(new GridLayout(1, 2));
    joinModeRow.add(new JLabel("Join Mode: "));
    joinModeRow.add(joinModeCombo);
    generalPanel.add(joinModeRow);
    
    channelCombo.addItem("0 - Auto scan all channels");
    // Adds channels 1 to 12 after the auto-scan entry, giving 13 items whose index equals the
    // channel number; picking 7 selects index 7, and index 0 means auto scan.
    for(int i=1; i<13; i++) {
    	channelCombo.addItem(""+i);    	
    }
    channelCombo.setSelectedIndex(0);
    channelRow.setLayout(new GridLayout(1, 2));
    channelRow.add(new JLabel("WLAN Channel: "));
    channelRow.add(channelCombo);
    generalPanel.add(channelRow);
    
    securityCombo.addItem("Open");
    securityCombo.addItem("WEP-128 (NOT SECURE!)");
    securityCombo.addItem("WPA1");
    securityCombo.addItem("Mixed WPA1 & WPA2-PSK");
    securityCombo.addItem("WPA2-PSK");
    // Index 3 preselects mixed WPA1 and WPA2-PSK as the default security mode.
    securityCombo.setSelectedIndex(3);
    securityRow.setLayout(new GridLayout(1, 2));
    securityRow.add(new JLabel("Security Mode: "));
    securityRow.add(securityCombo);
    generalPanel.add(securityRow);
    
    passphraseRow.setLayout(new GridLayout(1, 2));
    passphraseRow.add(new JLabel("WPA Passphrase: "));
    passphraseRow.add(passphraseField);
    generalPanel.add(passphraseRow);

    // script settings
    
    scriptButtonsPanel.setLayout(new BoxLayout(scriptButtonsPanel, BoxLayout.Y_AXIS));
    // Each command string must match a branch in the listener it is sent to; a command with no
    // matching branch is ignored.
    runScriptButton.setActionCommand("WIFI_RUN_SCRIPT");
    runScriptButton.addActionListener(this);
    initialConfigButton.setActionCommand("INITIAL_WIFI_CONFIGURE_9600");
    // The initial and default config commands go to AppContext.mainFrame, which must already be
    // set when this frame is built; this frame's actionPerformed has no branch for them.
    initialConfigButton.addActionListener(AppContext.mainFrame);
    defaultConfigButton.setActionCommand("WIFI_CONFIGURE");
    defaultConfigButton.addActionListener(AppContext.mainFrame);
    factoryResetButton.setActionCommand("WIFI_FACTORY_RESET");
    factoryResetButton.addActionListener(this);
    // The reset-bootloader button sends ENABLE_MULTIPOINT_MODE, which actionPerformed answers by
    // calling configureBootSettings on a new Bootloader.
    resetBootloaderButton.setActionCommand("ENABLE_MULTIPOINT_MODE");
    resetBootloaderButton.addActionListener(this);
    disableMultipointButton.setActionCommand("DISABLE_MULTIPOINT_MODE");
    disableMultipointButton.addActionListener(this);
    scriptPathRow.setLayout(new BoxLayout(scriptPathRow, BoxLayout.X_AXIS));
    scriptPathRow.add(new JLabel("Script Path:   "));
    scriptPathRow.add(scriptPathField);
    runScriptRow.setLayout(new FlowLayout(FlowLayout.LEADING));
    runScriptRow.add(runScriptButton);
    scriptButtonsPanel.add(scriptPathRow);
    scriptButtonsPanel.add(runScriptRow);
    defaultConfigRow.setLayout(new FlowLayout(FlowLayout.LEADING));
    defaultConfigRow.add(defaultConfigButton);
    scriptButtonsPanel.add(defaultConfigRow);
    initialConfigRow.setLayout(new FlowLayout(FlowLayout.LEADING));
    initialConfigRow.add(initialConfigButton);
    scriptButtonsPanel.add(initialConfigRow);
    factoryResetRow.setLayout(new FlowLayout(FlowLayout.LEADING));
    factoryResetRow.add(factoryResetButton);
    scriptButtonsPanel.add(factoryResetRow);
    resetBootloaderRow.setLayout(new FlowLayout(FlowLayout.LEADING));
    resetBootloaderRow.add(resetBootloaderButton);
    scriptButtonsPanel.add(resetBootloaderRow);
    
    scriptsPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
    
    scriptsPanel.setBorder(UiBorders.panelBorder);

    scriptsPanel.add(scriptButtonsPanel);

    tabbedPane.addTab("General Settings",  generalPanel);
    tabbedPane.addTab("Configure Scripts", scriptsPanel);

    // Keeps keyboard focus off the tab strip, so tabbing moves between the fields and buttons.
    tabbedPane.setFocusable(false);

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);

    okButton.setActionCommand("CONFIGURE_WIFI_MODULE");
    cancelButton.setActionCommand("CANCEL");

    buttonPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);

    // BorderLayout gives the tabs all spare space and keeps the configure and cancel buttons at
    // the bottom when the window is resized.
    contentPanel.setLayout(new BorderLayout());
    contentPanel.add(tabbedPane, BorderLayout.CENTER);
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);

    this.setContentPane(contentPanel);
  }
  
  public final void actionPerformed(ActionEvent e)
  {
    // Every command is logged through the console's debug output before it is dispatched.
    AppContext.console.debug("Preferences.actionPerformed: " + e.getActionCommand());

    if(e.getActionCommand().equals("CONFIGURE_WIFI_MODULE"))
    {
      // Connecting may fail, so the port is tested again below; if it is still closed, the command
      // does nothing further.
      if(AppContext.port.isOpen() == false) AppContext.mainFrame.connect();

      if(AppContext.port.isOpen())
      {
    	  // The configuration runs on a new thread given this frame, so the event thread returns
    	  // at once instead of waiting for ConfigureTask to finish.
    	  Thread t = new Thread( new ConfigureTask(this) );
    	  t.start();
      }
    }
    else if(e.getActionCommand().equals("WIFI_RUN_SCRIPT"))
    {
      if(AppContext.port.isOpen() == false) AppContext.mainFrame.connect();

      // getText yields an empty string, not null, for an empty field, so an empty path still
      // reaches configureWifi.
      if(AppContext.port.isOpen() && scriptPathField.getText() != null)
      {
        activeSession = new Bootloader();
        activeSession.setPort(AppContext.port);
        activeSession.configureWifi(scriptPathField.getText());
      }
    }
    else if(e.getActionCommand().equals("WIFI_FACTORY_RESET"))
    {
      if(AppContext.port.isOpen() == false) AppContext.mainFrame.connect();

      if(AppContext.port.isOpen())
      {
        AppContext.console.print("WLAN Module perform factory reset.",Color.yellow);
        AppContext.statusBar.setText(AppContext.statusText);
        // The commands run in the order added: two delay markers, the factory reset, three more
        // delay markers, then reboot; the same list is echoed to the console and then handed to
        // configureWifiList.
        Vector<String> _list = new Vector<String>();
      	_list.add("### DELAY");
      	_list.add("### DELAY");
      	_list.add("factory RESET");
      	_list.add("### DELAY");
      	_list.add("### DELAY");
      	_list.add("### DELAY");
      	_list.add("reboot");

		for (String cmd : _list) {
			AppContext.console.println(cmd);
		}
		
        activeSession = new Bootloader();
        activeSession.setPort(AppContext.port);
        activeSession.configureWifiList(_list);
      }
    }
    else if(e.getActionCommand().equals("ENABLE_MULTIPOINT_MODE"))
    {
      if(AppContext.port.isOpen() == false) AppContext.mainFrame.connect();

      if(AppContext.port.isOpen() && scriptPathField.getText() != null)
      {
        activeSession = new Bootloader();
        activeSession.setPort(AppContext.port);
        activeSession.configureBootSettings();
      }
    }
    else if(e.getActionCommand().equals("DISABLE_MULTIPOINT_MODE"))
    {
      if(AppContext.port.isOpen() == false) AppContext.mainFrame.connect();

      if(AppContext.port.isOpen() && scriptPathField.getText() != null)
      {
        activeSession = new Bootloader();
        activeSession.setPort(AppContext.port);
      }
    }
    else if(e.getActionCommand().equals("CANCEL"))
    {
      // Hiding keeps the frame and its field values, so reopening shows the last entries.
      this.setVisible(false);
    }
  }

  // WindowEvents:
  public final void windowActivated(WindowEvent e) 
  {									}
  public final void windowClosed(WindowEvent e) 
  {									}
  /**
   * Closing the window behaves like Cancel: the frame is hidden, not disposed.
   */
  public final void windowClosing(WindowEvent e)
  {
    this.setVisible(false);
  }
  public final void windowDeactivated(WindowEvent e) {}
  /**
   * Re-applies the current look and feel to every component when the window is restored or first
   * opened, so a look-and-feel change made in the meantime shows up.
   */
  public final void windowDeiconified(WindowEvent e) {SwingUtilities.updateComponentTreeUI(this);}
  public final void windowIconified(WindowEvent e) {}
  public final void windowOpened(WindowEvent e) {SwingUtilities.updateComponentTreeUI(this);}
  /**
   * The three checks are independent ifs matched by equals against the preference combos built in
   * the constructor; an event from any other source matches none.
   */
  public final void itemStateChanged(ItemEvent e) {
    // Needs at least one locale before the selected index is used to look one up.
    if( e.getSource().equals(languageCombo) && AppContext.locales.size() > 0
        && AppContext.locales.size() >= languageCombo.getSelectedIndex())
    {
      AppContext.locales.get(languageCombo.getSelectedIndex());
    }

    if( e.getSource().equals(terminalThemeCombo))
    {
      terminalThemeCombo.getSelectedItem().toString();
    }

    if( e.getSource().equals(timeoutCombo))
    {
      timeoutCombo.getSelectedItem().toString();
    }
  }
}
