/*
 * Builds the program's main window: a menu bar and a tabbed pane that hosts panels kept in Global.
 * Most menu items forward their action commands to those Global panels. Exit, preferences, the
 * WiFi dialogs, about, help, view switching and detaching are handled by actionPerformed here.
 * Detaching moves a terminal panel out of the tab pane into its own DetachedTerminal frame and
 * flips the same menu item to a reattach command; reattachTerminal and reattachNetTerminal reverse
 * this. Closing the window or choosing exit saves state through Global and ends the JVM.
 */
package milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public final class MainFrame extends JFrame 
implements ActionListener, WindowListener, WindowStateListener
{
  // MainFrame Components
  // ####################
  
  // menubar
  private JMenuBar menuBar = new JMenuBar();

  // File menu
  private JMenu   fileMenu    = new JMenu(Global.messages.getString("main.m1"));
  /**
   * File menu items: apart from exit and the WiFi open item, each one is routed to
   * Global.fileListPanel, which tells them apart by the action command set in the constructor.
   */
  private JMenuItem connectItem = new JMenuItem(Global.messages.getString("main.m1_connect"));
  private JMenuItem openItem    = new JMenuItem(Global.messages.getString("main.m1_open_only"));
  /**
   * The label reuses the open message with a WIFI suffix, and its OPEN_WIFI command goes to
   * Global.netFileListPanel instead.
   */
  private JMenuItem openWifiItem    = new JMenuItem(Global.messages.getString("main.m1_open_only") + " WIFI");
  private JMenuItem closeItem   = new JMenuItem(Global.messages.getString("main.m1_close"));
  /**
   * The only public field, so code outside this class can reach the refresh item directly.
   */
  public JMenuItem refreshItem  = new JMenuItem(Global.messages.getString("main.m1_refresh"));
  private JMenuItem uploadItem  = new JMenuItem(Global.messages.getString("main.m1_upload"));
  private JMenuItem uploadStartItem = new JMenuItem(Global.messages.getString("main.m1_upload_start"));
  private JMenuItem eraseItem   = new JMenuItem(Global.messages.getString("main.m1_erase"));
  private JMenuItem startItem   = new JMenuItem(Global.messages.getString("main.m1_start"));
  private JMenuItem stopItem    = new JMenuItem(Global.messages.getString("main.m1_stop"));
  private JMenuItem exitItem    = new JMenuItem(Global.messages.getString("main.m1_exit"));

  // Configuration menu
  private JMenu configMenu     = new JMenu(Global.messages.getString("main.m2"));
  private JMenuItem prefsItem     = new JMenuItem(Global.messages.getString("main.m2_prefs"));
  private JMenuItem saveTermItem  = new JMenuItem(Global.messages.getString("main.m2_saveT"));
  private JMenuItem saveLogItem   = new JMenuItem(Global.messages.getString("main.m2_saveL"));
  private JMenuItem clearTermItem = new JMenuItem(Global.messages.getString("main.m2_clearT"));
  private JMenuItem clearLogItem  = new JMenuItem(Global.messages.getString("main.m2_clearL"));
  private JMenuItem enableLedsItem  = new JMenuItem(Global.messages.getString("main.m2_enableLEDs"));
  private JMenuItem disableLedsItem = new JMenuItem(Global.messages.getString("main.m2_disableLEDs"));
  
  /**
   * Unlike the localized items, these labels are fixed English text.
   */
  private JMenuItem discoverItem = new JMenuItem("Discover WIFI Devices");
  private JMenuItem remoteItem = new JMenuItem("WIFI Remote Control");

  // Wifi Config menu
  private JMenuItem resetWifiItem = new JMenuItem("Reset WiFi Module");
  /**
   * The reset, passthrough and script items send their own commands to Global.fileListPanel, while
   * the configure and auto config items open windows from actionPerformed in this class.
   */
  private JMenuItem passthroughItem = new JMenuItem("Enable Passthrough mode");
  private JMenuItem resetPassthroughItem = new JMenuItem("Reset WiFi + Enable Passthrough");
  private JMenuItem runConfigScriptItem = new JMenuItem("Run WiFi Config Script");
  private JMenuItem runConfigNoResetItem = new JMenuItem("Run WiFi Config Script, no reset");
  private JMenuItem configWifiItem = new JMenuItem("Configure WIFI Settings");
  private JMenuItem wifiAutoConfigItem = new JMenuItem("WIFI AUTO CONFIG + TEST");  
  
  private JMenu wifiMenu   = new JMenu("WiFi SERIAL Config");
  
  // Window view menu
  private JMenu viewMenu       = new JMenu(Global.messages.getString("main.m3"));
  private JMenuItem loaderItem     = new JMenuItem(Global.messages.getString("main.tabs.loader"));
  private JMenuItem hexItem        = new JMenuItem(Global.messages.getString("main.tabs.hex"));
  private JMenuItem terminalItem   = new JMenuItem(Global.messages.getString("main.tabs.terminal"));
  private JMenuItem netTerminalItem   = new JMenuItem(Global.messages.getString("main.tabs.netterminal"));
  private JMenuItem diagnosticsItem = new JMenuItem(Global.messages.getString("main.tabs.diagnostics"));
  private JMenuItem logItem        = new JMenuItem(Global.messages.getString("main.tabs.log"));
  private JMenuItem detachTermItem   = new JMenuItem(Global.messages.getString("main.m3_detach_term"));
  private JMenuItem detachNetTermItem   = new JMenuItem(Global.messages.getString("main.m3_detach_netterm"));

  // Help menu
  private JMenu helpMenu  = new JMenu(Global.messages.getString("main.m4"));
  private JMenuItem aboutItem = new JMenuItem(Global.messages.getString("main.m4_about"));
  private JMenuItem helpItem  = new JMenuItem(Global.messages.getString("main.m4_help"));

  // Frames and panels
  private JPanel contentPanel   = new JPanel();
  /**
   * Tabs are drawn along the bottom edge of the window.
   */
  private JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
  
  /**
   * These four windows are created once together with the main frame and then reused. Each
   * DetachedTerminal hosts one terminal panel while that panel is out of the tab pane.
   */
  private AboutFrame aboutFrame       = new AboutFrame();
  private SettingsFrame settingsFrame   = new SettingsFrame();
  private DetachedTerminal serialTerminalFrame    = new DetachedTerminal();
  private DetachedTerminal netTerminalFrame    = new DetachedTerminal();




  /**
   * Create, initialize and setup components and their listeners.
   */
  public MainFrame()
  {

    // Initialize and configure main frame and content panel
    setTitle(Global.messages.getString("main.program_title"));
    setIconImage(Global.icon);
    Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The window is a fixed 635 by 500, placed relative to the screen centre: on 1920 by 1080, x =
    // 960 - 314 = 646 and y = 540 - 260 = 280.
    setBounds((scrSize.width / 2) - 314, (scrSize.height / 2) - 260, 635, 500);
    addWindowListener(this);
    setResizable(false);

    // Add menuitems to file menu
    fileMenu.add(connectItem);
    // Separators below split the file menu into connection, upload, run and exit groups.
    fileMenu.add(openItem);
    fileMenu.add(openWifiItem);
    fileMenu.add(closeItem);
    fileMenu.add(refreshItem);
    fileMenu.addSeparator();
    fileMenu.add(uploadItem);
    fileMenu.add(uploadStartItem);
    fileMenu.add(eraseItem);
    fileMenu.addSeparator();
    fileMenu.add(startItem);
    fileMenu.add(stopItem);
    fileMenu.addSeparator();
    fileMenu.add(exitItem);

    // Add menu to menubar
    menuBar.add(fileMenu);

    // Add menuitems to configMenu
    configMenu.add(prefsItem);
    configMenu.addSeparator();
    configMenu.add(saveTermItem);
    configMenu.add(saveLogItem);
    configMenu.addSeparator();
    configMenu.add(clearTermItem);
    configMenu.add(clearLogItem);
    configMenu.addSeparator();
    configMenu.add(enableLedsItem);
    configMenu.add(disableLedsItem);
    configMenu.addSeparator();

    
    wifiMenu.add(resetWifiItem);
    wifiMenu.addSeparator();
    wifiMenu.add(passthroughItem);
    wifiMenu.add(resetPassthroughItem);
    wifiMenu.addSeparator();
    wifiMenu.add(runConfigScriptItem);
    wifiMenu.add(runConfigNoResetItem);
    wifiMenu.add(configWifiItem);
    wifiMenu.add(wifiAutoConfigItem);

    configMenu.add(discoverItem);    
    // Global.networkEnabled gates all the network extras: this submenu, the view and detach items for
    // the network terminal, and the network loader and network terminal tabs.
    if (Global.networkEnabled) {
    	configMenu.add(wifiMenu);
    }
    
    // Add menu to menubar
    menuBar.add(configMenu);

    // Add menuitems to viewMenu
    viewMenu.add(loaderItem);
    viewMenu.add(hexItem);
    viewMenu.add(terminalItem);
    viewMenu.add(diagnosticsItem);
    if (Global.networkEnabled) viewMenu.add(netTerminalItem);
    viewMenu.add(logItem);
    viewMenu.addSeparator();
    viewMenu.add(detachTermItem);
    if (Global.networkEnabled) viewMenu.add(detachNetTermItem);

    // Add menu to menubar
    menuBar.add(viewMenu);

    // Add menuitems to helpMenu
    helpMenu.add(aboutItem);
    helpMenu.add(helpItem);

    // Add menu to menubar
    menuBar.add(helpMenu);

   

    // Add menubar to program
    setJMenuBar(menuBar);

    // Setup keyboard shortcuts
    fileMenu.setMnemonic(KeyEvent.VK_ALT);
    // Listeners are bound to the Global panel objects as they stand at this moment, so those
    // fields must be set before a MainFrame is constructed; assigning them later does not reach
    // these items.
    connectItem.addActionListener(Global.fileListPanel);
    openItem.addActionListener(Global.fileListPanel);
    openWifiItem.addActionListener(Global.netFileListPanel);
    closeItem.addActionListener(Global.fileListPanel);
    refreshItem.addActionListener(Global.fileListPanel);    
    uploadItem.addActionListener(Global.fileListPanel);
    uploadStartItem.addActionListener(Global.fileListPanel);
    eraseItem.addActionListener(Global.fileListPanel);
    
    startItem.addActionListener(Global.fileListPanel);
    stopItem.addActionListener(Global.fileListPanel);


    // Listeners tell items apart only by these command strings.
    connectItem.setActionCommand("CONNECT");
    openItem.setActionCommand("OPEN");
    openWifiItem.setActionCommand("OPEN_WIFI");
    closeItem.setActionCommand("CLOSE");    
    refreshItem.setActionCommand("REFRESH");
    uploadItem.setActionCommand("UPLOAD");
    uploadStartItem.setActionCommand("UPLOAD_START");
    eraseItem.setActionCommand("ERASE");
    
    
    startItem.setActionCommand("START");
    // The stop item sends RESET rather than a STOP command.
    stopItem.setActionCommand("RESET");

    uploadItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK));
    uploadStartItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK));
    startItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
    stopItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK));
    eraseItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK));
    

    // Saving and clearing the terminal go to the serial terminal panel, and saving and clearing
    // the log go to the boot panel, each under its own command.
    saveTermItem.addActionListener(Global.terminalA);
    saveLogItem.addActionListener(Global.bootPanel);
    clearTermItem.addActionListener(Global.terminalA);
    clearLogItem.addActionListener(Global.bootPanel);

    saveTermItem.setActionCommand("SAVE_TERM");
    saveLogItem.setActionCommand("SAVE_LOG");
    clearTermItem.setActionCommand("CLEAR_TERM");
    clearLogItem.setActionCommand("CLEAR_LOG");
    enableLedsItem.setActionCommand("ENABLE_LEDS");
    disableLedsItem.setActionCommand("DISABLE_LEDS");
    
    discoverItem.setActionCommand("DISCOVER");
    remoteItem.setActionCommand("REMOTE");


    // The two dialog commands are handled by actionPerformed below; the script and reset commands
    // go to Global.fileListPanel.
    configWifiItem.setActionCommand("WIFI_CONFIGURE_DIAG");
    wifiAutoConfigItem.setActionCommand("WIFI_SELFTEST_DIAG");
    // configs:
    runConfigScriptItem.setActionCommand("WIFI_CONFIGURE");
    runConfigNoResetItem.setActionCommand("INITIAL_WIFI_CONFIGURE");
    // WIFI:
    resetWifiItem.setActionCommand("WIFI_RESET");
    passthroughItem.setActionCommand("ENABLE_WIFI_PASSTHROUGH");
    resetPassthroughItem.setActionCommand("WIFI_RESET_PASSTHROUGH");

    enableLedsItem.addActionListener(Global.fileListPanel);
    disableLedsItem.addActionListener(Global.fileListPanel);

    configWifiItem.addActionListener(this);
    wifiAutoConfigItem.addActionListener(this);

    resetPassthroughItem.addActionListener(Global.fileListPanel);
    passthroughItem.addActionListener(Global.fileListPanel);
    resetWifiItem.addActionListener(Global.fileListPanel);
    runConfigScriptItem.addActionListener(Global.fileListPanel);
    runConfigNoResetItem.addActionListener(Global.fileListPanel);
    // Both LED items start disabled and stay so until setLedItemsEnabled(true) is called, directly
    // or through setActive or setLedOptionsEnabled.
    enableLedsItem.setEnabled(false);
    disableLedsItem.setEnabled(false);

    discoverItem.addActionListener(this);
    remoteItem.addActionListener(this);

    exitItem.addActionListener(this);
    prefsItem.addActionListener(this);
    aboutItem.addActionListener(this);
    helpItem.addActionListener(this);

    exitItem.setActionCommand("EXIT");
    prefsItem.setActionCommand("PREFS");
    aboutItem.setActionCommand("ABOUT");
    helpItem.setActionCommand("HELP");

    // View menu listeners, actioncmds und shorcuts
    loaderItem.addActionListener(this);
    hexItem.addActionListener(this);
    terminalItem.addActionListener(this);
    netTerminalItem.addActionListener(this);
    diagnosticsItem.addActionListener(this);
    logItem.addActionListener(this);
    detachTermItem.addActionListener(this);
     detachNetTermItem.addActionListener(this);

    // Setup keyboard shortcuts
    loaderItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
    hexItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
    terminalItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
    diagnosticsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
    netTerminalItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
    logItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
    detachTermItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
    detachNetTermItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));

    loaderItem.setActionCommand("SHOW_LOADER");
    hexItem.setActionCommand("SHOW_HEX");
    terminalItem.setActionCommand("SHOW_TERMINAL");
    netTerminalItem.setActionCommand("SHOW_NETTERMINAL");
    diagnosticsItem.setActionCommand("SHOW_DIAGNOSTICS");
    logItem.setActionCommand("SHOW_LOG");
    detachTermItem.setActionCommand("DETACH_TERM");
    detachNetTermItem.setActionCommand("DETACH_NETTERM");

    // Add tabs to tabbedPane
    tabbedPane.addTab(Global.messages.getString("main.tabs.loader"), Global.fileListPanel);
    // Tab order with networkEnabled: loader 0, network loader 1, hex 2, terminal 3, network terminal
    // 4, diagnostics 5, log 6. Without it: loader 0, hex 1, terminal 2, diagnostics 3, log 4.
    if (Global.networkEnabled) tabbedPane.addTab(Global.messages.getString("main.tabs.loader_net"), Global.netFileListPanel);
    tabbedPane.addTab(Global.messages.getString("main.tabs.hex"), Global.hexPanel);
    tabbedPane.addTab(Global.messages.getString("main.tabs.terminal"), Global.terminalA);
    if (Global.networkEnabled) tabbedPane.addTab(Global.messages.getString("main.tabs.netterminal"), Global.terminalB);
    tabbedPane.addTab(Global.messages.getString("main.tabs.diagnostics"), Global.consoleWindow);
    tabbedPane.addTab(Global.messages.getString("main.tabs.log"), Global.bootPanel);

    // Configure tabbedPane
    tabbedPane.setBorder(new EmptyBorder(0,0,0,0));
    tabbedPane.setFocusable(false);
    // Registered after all tabs are added, so the hex panel hears only later selection changes and
    // not the ones caused by the initial addTab calls.
    tabbedPane.addChangeListener(Global.hexPanel);

    // Setup contentPanel
    contentPanel.setLayout(new BorderLayout());

    // Add top level panels to contentpanel
    contentPanel.add(tabbedPane, BorderLayout.CENTER);

    // Add content pane
    setContentPane(contentPanel);
        
    addWindowStateListener(this);
    
    // These titles are fixed English strings, not taken from Global.messages.
    serialTerminalFrame.setTitle("RobotLoader Serial Terminal");
    netTerminalFrame.setTitle("RobotLoader Network Terminal");
    
  } // Constructor ***************************************************************************



  /**
   * Enables or disables both LED menu items together; setLedOptionsEnabled and setActive below do
   * exactly the same.
   */
  public final void setLedItemsEnabled(boolean state)
  {
	  enableLedsItem.setEnabled(state);
	  disableLedsItem.setEnabled(state);	  
  }
  
  /**
   * The component must currently be a tab, because setSelectedComponent throws
   * IllegalArgumentException otherwise, for example for a terminal that is detached.
   */
  public final void showTab(JComponent component) 
  {
    tabbedPane.setSelectedComponent(component);
  } // showTab

  // Other names the loaders and panels call these by.
  public final void showPanel(JComponent component) { showTab(component); }
  public final void setLedOptionsEnabled(boolean state) { setLedItemsEnabled(state); }
  public final void setActive(boolean state) { setLedItemsEnabled(state); }


  /**
   * Handles ActionEvents.
   *
   * @param e ActionEvent
   */
  public final void actionPerformed(ActionEvent e)
  {
    // Every command that reaches this handler is logged at debug level first.
    Global.logger.debug("RP6LoaderGUI.actionPerformed: " + e.getActionCommand());

    // Commands are matched by exact string comparison in turn; a command with no branch does
    // nothing.
    if (e.getActionCommand().equals("EXIT")) {
      exitProgram();
    } else if (e.getActionCommand().equals("PREFS")) {
    	 // The settings window is the one created with this frame, so reopening it shows the same
    	 // instance; the logger is flushed afterwards.
    	 settingsFrame.setVisible(true);
      Global.logger.flush();
  } else if (e.getActionCommand().equals("WIFI_CONFIGURE_DIAG")) {
    	 // The window is created on first use and stored in Global, so later requests, and any
    	 // code reading Global.wifiPanelSettings, get the same window.
    	 if (Global.wifiPanelSettings == null) Global.wifiPanelSettings = new WifiConfigFrame();
    	 Global.wifiPanelSettings.setVisible(true);
    } else if (e.getActionCommand().equals("WIFI_SELFTEST_DIAG")) {
   	 // Same lazy single instance as the WiFi configuration window, stored in Global.selftestWindow.
   	 if (Global.selftestWindow == null) Global.selftestWindow = new SelftestWindow();
   	 Global.selftestWindow.setVisible(true);
   } else if (e.getActionCommand().equals("ABOUT")) {
      aboutFrame.setVisible(true);
      Global.logger.flush();
    } else if (e.getActionCommand().equals("SHOW_LOADER")) {
      // Selecting by component rather than by index keeps these branches correct whether or not
      // the network tabs exist.
      tabbedPane.setSelectedComponent(Global.fileListPanel);
    } else if (e.getActionCommand().equals("SHOW_HEX")) {
      tabbedPane.setSelectedComponent(Global.hexPanel);
    } else if (e.getActionCommand().equals("SHOW_TERMINAL")) {
      tabbedPane.setSelectedComponent(Global.terminalA);
    } else if (e.getActionCommand().equals("SHOW_NETTERMINAL")) {
        tabbedPane.setSelectedComponent(Global.terminalB);
    }  else if (e.getActionCommand().equals("SHOW_DIAGNOSTICS")) {
      tabbedPane.setSelectedComponent(Global.consoleWindow);
    } else if (e.getActionCommand().equals("SHOW_LOG")) {
      tabbedPane.setSelectedComponent(Global.bootPanel);
    } else if (e.getActionCommand().equals("DISCOVER")) {
    	Global.mainFrame.setVisible(true);
    } else if (e.getActionCommand().equals("DETACH_TERM")) {
    	// Detaching first disables the show item, since selecting a component that is no longer in
    	// the tab pane would throw. The panel leaves the tab pane before it is handed to its
    	// frame. The item's text and command then flip, so the same item and its F11 key reattach
    	// the terminal.
    	terminalItem.setEnabled(false);
        tabbedPane.remove(Global.terminalA);
        serialTerminalFrame.setContent(Global.terminalA);
        serialTerminalFrame.setVisible(true);
        detachTermItem.setText("Reattach Terminal");
        detachTermItem.setActionCommand("REATTACH_TERM");
    } else if (e.getActionCommand().equals("REATTACH_TERM")) {
        reattachTerminal();
    } 
    else if (e.getActionCommand().equals("DETACH_NETTERM")) {
    	// The same sequence for the network terminal, using its own frame, its own item and F12.
    	netTerminalItem.setEnabled(false);
        tabbedPane.remove(Global.terminalB);
        netTerminalFrame.setContent(Global.terminalB);
        netTerminalFrame.setVisible(true);
        detachNetTermItem.setText("Reattach Network Terminal");
        detachNetTermItem.setActionCommand("REATTACH_NETTERM");
    } else if (e.getActionCommand().equals("REATTACH_NETTERM")) {
        reattachNetTerminal();
    } else if (e.getActionCommand().equals("HELP")) {
    	   // Help only shows a localized info message in a dialog.
    	   Global.showInfoDialog(Global.messages.getString("no.help"), Global.messages.getString("info.msgTitle"));
    }
  } // actionPerformed ***********************************************************************
  
  /**
   * Reverses DETACH_TERM: it clears the frame's content and hides it before putting the panel back
   * as a tab, then restores the item's detach text and command and enables the show item. It
   * expects the terminal to be detached.
   */
  public final void reattachTerminal() {
	    serialTerminalFrame.clearContent();
	    serialTerminalFrame.setVisible(false);
        // The terminal goes back right after the hex view tab, index 3 with the network loader tab
        // and 2 without it.
        tabbedPane.insertTab(Global.messages.getString("main.tabs.terminal"), null, Global.terminalA, "", tabbedPane.indexOfComponent(Global.hexPanel) + 1);
        detachTermItem.setText("Detach Terminal");
        detachTermItem.setActionCommand("DETACH_TERM");
        terminalItem.setEnabled(true);
  }
  
  /**
   * The mirror of reattachTerminal for the network terminal panel, its frame and its menu items.
   */
  public final void reattachNetTerminal() {
	    netTerminalFrame.clearContent();
	    netTerminalFrame.setVisible(false);
        // The network terminal goes back in front of the diagnostics tab, its place in the tab
        // order whether or not the serial terminal is detached.
        tabbedPane.insertTab(Global.messages.getString("main.tabs.netterminal"), null, Global.terminalB, "", tabbedPane.indexOfComponent(Global.consoleWindow));
        detachNetTermItem.setText("Detach Network Terminal");
        detachNetTermItem.setActionCommand("DETACH_NETTERM");
        netTerminalItem.setEnabled(true);
  }


  /**
   * WindowEvent windowActivated.
   *
   * @param e WindowEvent
   */
  public final void windowActivated(WindowEvent e) {
  }

  /**
   * WindowEvent windowClosed.
   *
   * @param e WindowEvent
   */
  public final void windowClosed(WindowEvent e) {
  }

  /**
   * WindowEvent windowClosing.
   *
   * @param e WindowEvent
   */
  public final void windowClosing(WindowEvent e) {
    // Closing the main window goes through the same shutdown as the exit item.
    Global.logger.debug("RP6LoaderGUI.windowClosing: " + e.paramString());
    exitProgram();
  }

  /**
   * WindowEvent windowDeactivated.
   *
   * @param e WindowEvent
   */
  public final void windowDeactivated(WindowEvent e) {
  }

  /**
   * WindowEvent windowDeiconified.
   *
   * @param e WindowEvent
   */
  public final void windowDeiconified(WindowEvent e) 
  {
    // Reinstalls the current look-and-feel delegates on every component in the window after it is
    // restored from the minimized state.
    SwingUtilities.updateComponentTreeUI(this);
  }

  /**
   * WindowEvent windowIconified.
   *
   * @param e WindowEvent
   */
  public final void windowIconified(WindowEvent e) 
  {
  }

  /**
   * WindowEvent windowOpened.
   *
   * @param e WindowEvent
   */
  public final void windowOpened(WindowEvent e) 
  {
  }

  /**
   * Saves the file lists and the config before anything is closed, and closes the serial port only
   * if one exists. System.exit(0) ends the JVM, so no code after it runs and the exit status is
   * always 0.
   */
  private static void exitProgram()
  {
    // save current filelist
    Global.saveFileList();
    Global.saveFileListNet();
    // and also the current config
    Global.saveConfig();
    Global.logger.stop();

    Global.logger.flush();
    // close serial port
    if (Global.serialPort != null) Global.serialPort.close();

    // The last log line records the current time in milliseconds since the epoch and is flushed
    // right before exit.
    Global.logger.log("Program terminated! (" + System.currentTimeMillis() + ")", Color.yellow);
    Global.logger.flush();

    System.exit(0);
  }
  /* (non-Javadoc)
   * @see java.awt.event.WindowStateListener#windowStateChanged(java.awt.event.WindowEvent)
   */
  public final void windowStateChanged(WindowEvent e)
  {
  }
} // MainFrame ***********************************************************************************
