/*
 * Builds the main application window: a fixed-size frame at the screen centre whose menu bar and
 * bottom-placed tabbed pane both lead to five shared panels read from Global. Every menu item
 * carries an action command string; connect, open, close, refresh, upload, erase, start, reset and
 * LED items go to Global.fileView, terminal and log save or clear items go to those panels, and
 * exit, preferences, about, help and tab-switching items come back to this frame's
 * actionPerformed. The constructor reads Global.messages, Global.icon and the panel fields, so
 * those must be set up before the frame is created. Closing the window and choosing Exit both run
 * one shutdown sequence that saves state, disconnects the serial port and ends the JVM.
 */
package rp6.console;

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

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public final class MainFrame extends JFrame implements ActionListener, WindowListener, WindowStateListener
	{

	// JMenu bar
	private JMenuBar menuBar;
	private JMenu fileMenu, settingsMenu, viewMenu, helpMenu;
	/**
	 * Kept as fields so the constructor can wire each one and setLedMenusEnabled can switch the
	 * two LED items later.
	 */
	private JMenuItem connectItem, openItem, closeItem, uploadItem, uploadStartItem, startItem, resetItem,
			exitItem, prefsItem, eraseItem, saveTermItem, saveLogItem, clearTermItem, clearLogItem, enableLedsItem,
			disableLedsItem, aboutItem, helpItem, loaderTabItem, hexTabItem, terminalTabItem, diagnosticsTabItem,
			logTabItem;
	/**
	 * Public, unlike the other items, so code outside this class can reach the refresh item
	 * directly.
	 */
	public JMenuItem refreshItem;

	// own components
	private JPanel contentPanel;
	/**
	 * Public so other classes can read or change the selected tab; since a Swing component has
	 * only one parent, adding the shared Global panels here moves them out of any container that
	 * held them before.
	 */
	public JTabbedPane tabbedPane;

	// dialogs
	private AboutDialog aboutDialog;
	private PreferencesDialog prefsDialog;

	public MainFrame()
		{
		super();
		menuBar = new JMenuBar();
		fileMenu = new JMenu(Global.messages.getString("main.m1"));
		connectItem = new JMenuItem(Global.messages.getString("main.m1_connect"));
		openItem = new JMenuItem(Global.messages.getString("main.m1_open_only"));
		closeItem = new JMenuItem(Global.messages.getString("main.m1_close"));
		refreshItem = new JMenuItem(Global.messages.getString("main.m1_refresh"));
		uploadItem = new JMenuItem(Global.messages.getString("main.m1_upload"));
		uploadStartItem = new JMenuItem(Global.messages.getString("main.m1_upload_start"));
		eraseItem = new JMenuItem(Global.messages.getString("main.m1_erase"));
		startItem = new JMenuItem(Global.messages.getString("main.m1_start"));
		resetItem = new JMenuItem(Global.messages.getString("main.m1_stop"));
		exitItem = new JMenuItem(Global.messages.getString("main.m1_exit"));
		settingsMenu = new JMenu(Global.messages.getString("main.m2"));
		prefsItem = new JMenuItem(Global.messages.getString("main.m2_prefs"));
		saveTermItem = new JMenuItem(Global.messages.getString("main.m2_saveT"));
		saveLogItem = new JMenuItem(Global.messages.getString("main.m2_saveL"));
		clearTermItem = new JMenuItem(Global.messages.getString("main.m2_clearT"));
		clearLogItem = new JMenuItem(Global.messages.getString("main.m2_clearL"));
		enableLedsItem = new JMenuItem(Global.messages.getString("main.m2_enableLEDs"));
		disableLedsItem = new JMenuItem(Global.messages.getString("main.m2_disableLEDs"));
		viewMenu = new JMenu(Global.messages.getString("main.m3"));
		loaderTabItem = new JMenuItem(Global.messages.getString("main.tabs.loader"));
		hexTabItem = new JMenuItem(Global.messages.getString("main.tabs.hex"));
		terminalTabItem = new JMenuItem(Global.messages.getString("main.tabs.terminal"));
		diagnosticsTabItem = new JMenuItem(Global.messages.getString("main.tabs.diagnostics"));
		logTabItem = new JMenuItem(Global.messages.getString("main.tabs.log"));
		helpMenu = new JMenu(Global.messages.getString("main.m4"));
		aboutItem = new JMenuItem(Global.messages.getString("main.m4_about"));
		helpItem = new JMenuItem(Global.messages.getString("main.m4_help"));
		JPanel d1 = new JPanel();
		JPanel d2 = new JPanel();
		JPanel d3 = new JPanel();
		contentPanel = new JPanel();
		tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
		// Both windows are built once here and later only made visible, so the same instances are
		// reused on every menu choice.
		aboutDialog = new AboutDialog();
		prefsDialog = new PreferencesDialog();

		// widget title and icon
		this.setTitle(Global.messages.getString("main.program_title"));
		this.setIconImage(Global.icon);

		// center on screen
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// 314 and 260 are half of the 628×500 size, so the frame is centred; on a 1280×1024 screen
		// the top-left corner lands at (326, 252).
		this.setBounds(d.width / 2 - 314, d.height / 2 - 260, 628, 500);
		this.addWindowListener(this);
		this.setResizable(false);

		// DEFINE MENU STRUCTURE

		// A. file menu
		fileMenu.add(connectItem);
		fileMenu.add(openItem);
		fileMenu.add(closeItem);
		fileMenu.add(refreshItem);
		fileMenu.addSeparator();
		fileMenu.add(uploadItem);
		fileMenu.add(uploadStartItem);
		fileMenu.add(eraseItem);
		fileMenu.addSeparator();
		fileMenu.add(startItem);
		fileMenu.add(resetItem);
		fileMenu.addSeparator();
		fileMenu.add(exitItem);
		menuBar.add(fileMenu);

		// B. settings menu
		settingsMenu.add(prefsItem);
		settingsMenu.addSeparator();
		settingsMenu.add(saveTermItem);
		settingsMenu.add(saveLogItem);
		settingsMenu.addSeparator();
		settingsMenu.add(clearTermItem);
		settingsMenu.add(clearLogItem);
		settingsMenu.addSeparator();
		settingsMenu.add(enableLedsItem);
		settingsMenu.add(disableLedsItem);
		menuBar.add(settingsMenu);

		// C. view menu
		viewMenu.add(loaderTabItem);
		viewMenu.add(hexTabItem);
		viewMenu.add(terminalTabItem);
		viewMenu.add(diagnosticsTabItem);
		viewMenu.add(logTabItem);
		menuBar.add(viewMenu);

		// D. help menu
		helpMenu.add(aboutItem);
		helpMenu.add(helpItem);
		menuBar.add(helpMenu);

		// E. add menu bar
		this.setJMenuBar(menuBar);

		// add keyboard mnemonics
		fileMenu.setMnemonic(KeyEvent.VK_ALT);

		// ----------------------------------------------------------------

		// ADD ACTION LISTENERS
		connectItem.addActionListener(Global.fileView);
		// These items all share the single listener Global.fileView, so the action commands set
		// below are what give each of them a distinct string to dispatch on.
		openItem.addActionListener(Global.fileView);
		closeItem.addActionListener(Global.fileView);
		refreshItem.addActionListener(Global.fileView);
		uploadItem.addActionListener(Global.fileView);
		uploadStartItem.addActionListener(Global.fileView);
		eraseItem.addActionListener(Global.fileView);
		startItem.addActionListener(Global.fileView);
		resetItem.addActionListener(Global.fileView);

		// MENU ACTION COMMANDS
		connectItem.setActionCommand("CONNECT");
		openItem.setActionCommand("OPEN");
		closeItem.setActionCommand("CLOSE");
		refreshItem.setActionCommand("REFRESH");
		uploadItem.setActionCommand("UPLOAD");
		uploadStartItem.setActionCommand("UPLOAD_START");
		eraseItem.setActionCommand("ERASE");
		startItem.setActionCommand("START");
		resetItem.setActionCommand("RESET");

		// ACCELERATORS
		uploadItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK));
		uploadStartItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK));
		startItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
		resetItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK));
		eraseItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK));

		// ----------------------------------------------------------------

		// SETTINGS MENU

		saveTermItem.addActionListener(Global.terminalPanel);
		// Save and clear items go straight to the terminal or log panel that holds the text, not
		// through this frame.
		saveLogItem.addActionListener(Global.logPanel);
		clearTermItem.addActionListener(Global.terminalPanel);
		clearLogItem.addActionListener(Global.logPanel);
		saveTermItem.setActionCommand("SAVE_TERM");
		saveLogItem.setActionCommand("SAVE_LOG");
		clearTermItem.setActionCommand("CLEAR_TERM");
		clearLogItem.setActionCommand("CLEAR_LOG");

		enableLedsItem.setActionCommand("ENABLE_LEDS");
		disableLedsItem.setActionCommand("DISABLE_LEDS");
		enableLedsItem.addActionListener(Global.fileView);
		disableLedsItem.addActionListener(Global.fileView);
		// The LED items start disabled and stay so until setLedMenusEnabled(true) is called.
		enableLedsItem.setEnabled(false);
		disableLedsItem.setEnabled(false);

		// ----------------------------------------------------------------

		// HELP MENU
		exitItem.addActionListener(this);
		prefsItem.addActionListener(this);
		aboutItem.addActionListener(this);
		helpItem.addActionListener(this);
		// These strings, and the SHOW_ commands below, must match the literals compared in
		// actionPerformed exactly; an item whose command matches none is only logged and otherwise
		// does nothing.
		exitItem.setActionCommand("EXIT");
		prefsItem.setActionCommand("PREFS");
		aboutItem.setActionCommand("ABOUT");
		helpItem.setActionCommand("HELP");

		// ----------------------------------------------------------------

		// VIEW MENU
		loaderTabItem.addActionListener(this);
		hexTabItem.addActionListener(this);
		terminalTabItem.addActionListener(this);
		diagnosticsTabItem.addActionListener(this);
		logTabItem.addActionListener(this);

		// F2 to F6 with no modifier (0) follow the order in which the tabs are added below, loader
		// first.
		loaderTabItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
		hexTabItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		terminalTabItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
		diagnosticsTabItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		logTabItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));

		loaderTabItem.setActionCommand("SHOW_LOADER");
		hexTabItem.setActionCommand("SHOW_HEX");
		terminalTabItem.setActionCommand("SHOW_TERMINAL");
		diagnosticsTabItem.setActionCommand("SHOW_DIAGNOSTICS");
		logTabItem.setActionCommand("SHOW_LOG");

		// ----------------------------------------------------------------

		// TABBED PANE

		tabbedPane.addTab(Global.messages.getString("main.tabs.loader"), Global.fileView);
		tabbedPane.addTab(Global.messages.getString("main.tabs.hex"), Global.hexViewPanel);
		tabbedPane.addTab(Global.messages.getString("main.tabs.terminal"), Global.terminalPanel);
		tabbedPane.addTab(Global.messages.getString("main.tabs.diagnostics"), Global.diagnosticsPanel);
		tabbedPane.addTab(Global.messages.getString("main.tabs.log"), Global.logPanel);
		tabbedPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		// The pane itself takes no keyboard focus, so clicking a tab does not pull focus away from
		// the panel inside it.
		tabbedPane.setFocusable(false);
		// Global.hexViewPanel is notified of every tab switch, including those made through the View
		// menu or F-keys.
		tabbedPane.addChangeListener(Global.hexViewPanel);

		// ----------------------------------------------------------------

		// CONTENT PANEL
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(tabbedPane, BorderLayout.CENTER);
		this.setContentPane(contentPanel);

		// ----------------------------------------------------------------

		// add a window-state listener
		this.addWindowStateListener(this);

		}

	/**
	 * Enables or disables both LED items together; as the constructor creates them disabled, they
	 * cannot be chosen until this is called with true.
	 */
	public final void setLedMenusEnabled(boolean b)
		{
		this.enableLedsItem.setEnabled(b);
		this.disableLedsItem.setEnabled(b);
		}

	/**
	 * Logs every command first, then compares it with each known string in turn, so at most one
	 * branch runs and an unknown command is only logged. PREFS and ABOUT show their window and
	 * then save the log; each SHOW_ command selects its Global panel, which setSelectedComponent
	 * requires to still be a tab of the pane, or it throws IllegalArgumentException; HELP only
	 * shows an information message.
	 */
	public final void actionPerformed(ActionEvent e)
		{
		Global.logger.logTimestamped("RP6LoaderGUI.actionPerformed: " + e.getActionCommand());

		if (e.getActionCommand().equals("EXIT")) exitProgram();
		else if (e.getActionCommand().equals("PREFS"))
			{
			prefsDialog.setVisible(true);
			Global.logger.saveLog();
			}
		else if (e.getActionCommand().equals("ABOUT"))
			{
			aboutDialog.setVisible(true);
			Global.logger.saveLog();
			}
		else if (e.getActionCommand().equals("SHOW_LOADER"))
			{
			tabbedPane.setSelectedComponent(Global.fileView);
			}
		else if (e.getActionCommand().equals("SHOW_HEX"))
			{
			tabbedPane.setSelectedComponent(Global.hexViewPanel);
			}
		else if (e.getActionCommand().equals("SHOW_TERMINAL"))
			{
			tabbedPane.setSelectedComponent(Global.terminalPanel);
			}
		else if (e.getActionCommand().equals("SHOW_DIAGNOSTICS"))
			{
			tabbedPane.setSelectedComponent(Global.diagnosticsPanel);
			}
		else if (e.getActionCommand().equals("SHOW_LOG"))
			{
			tabbedPane.setSelectedComponent(Global.logPanel);
			}
		else if (e.getActionCommand().equals("HELP"))
			{
			Global.showInfoDialog(Global.messages.getString("no.help"), Global.messages.getString("info.msgTitle"));
			}
		}

	public final void windowActivated(WindowEvent e)
		{
		}

	public final void windowClosed(WindowEvent e)
		{
		}

	public final void windowClosing(WindowEvent e)
		{

		Global.logger.logTimestamped("RP6LoaderGUI.windowClosing: " + e.paramString());
		// Closing the main window ends the program by the same path as the Exit item, and because
		// exitProgram calls System.exit the frame is never merely hidden.
		exitProgram();
		}

	public final void windowDeactivated(WindowEvent e)
		{
		}

	public final void windowDeiconified(WindowEvent e)
		{
		// Re-applies the current look and feel to every component when the window is restored from
		// minimized.
		SwingUtilities.updateComponentTreeUI(this);
		}

	public final void windowIconified(WindowEvent e)
		{
		}

	public final void windowOpened(WindowEvent e)
		{
		}

	/**
	 * Static because it only touches Global. The file list and configuration are saved first, and
	 * the log is saved twice, before the disconnect and again after the termination line, so the
	 * last saved log includes that line; if any step throws, the later ones, System.exit included,
	 * do not run.
	 */
	private static void exitProgram()
		{
		Global.saveFileList();
		Global.saveConfig();
		Global.logger.appendMemoryInfo();
		Global.logger.saveLog();
		Global.serialPort.disconnect();
		Global.logger.showMessage("Program terminated! (" + System.currentTimeMillis() + ")", Color.yellow);
		Global.logger.saveLog();
		System.exit(0);
		}

	public final void windowStateChanged(WindowEvent e)
		{
		}

	} // END OF CLASS
