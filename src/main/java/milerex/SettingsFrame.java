package milerex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * This class shows the options dialog.
 * 
 */
public final class SettingsFrame extends JFrame implements ActionListener,
		ItemListener, WindowListener {
	/**
	 * Each button's action command, set in the constructor, picks the branch in actionPerformed.
	 * OK applies and hides, APPLY applies, and CANCEL reloads and hides.
	 */
	private CommandButton okButton = new CommandButton(
			Global.messages.getString("dialog.ok"), (byte) 0);
	private CommandButton applyButton = new CommandButton(
			Global.messages.getString("dialog.apply"), (byte) 0);
	private CommandButton cancelButton = new CommandButton(
			Global.messages.getString("dialog.cancel"), (byte) 0);
	private JPanel generalPanel = new JPanel();
	private JPanel portPanel = new JPanel();
	private JPanel terminalPanel = new JPanel();
	private JPanel mainPanel = new JPanel();
	private JPanel buttonPanel = new JPanel();
	private JPanel timeoutPanel = new JPanel();
	private JPanel invertPanel = new JPanel();
	private JPanel lowSpeedPanel = new JPanel();
	private JPanel portSpacerPanel = new JPanel();
	private JPanel enterPanel = new JPanel();
	private JPanel terminalSpacerPanel = new JPanel();
	private JPanel networkEnterPanel = new JPanel();

	// Labels
	private JLabel langLabel;
	private JLabel terminalLabel;
	private JLabel timeoutLabel;
	private JLabel msLabel;
	private JLabel enterLabel;
	private JLabel networkEnterLabel;

	// The tabs
	private JTabbedPane tabPanel;

	// The lang-selection box
	private JComboBox langBox;

	// The terminal-selection box
	private JComboBox terminalBox;

	// The Enter-selection box
	private JComboBox enterBox;

	// The Enter-selection box for the network
	private JComboBox networkEnterBox;

	// Fields to store temporarely the selected lang, terminal and enter-options
	private String toLang;
	private String toTerminal;
	private String toEnter;
	private String toNetworkEnter;

	// option to force the low speed
	private PrefCheckBox lowSpeedBox;

	private PrefCheckBox invertResetBox;

	private PrefCheckBox softwareStartBox;

	// Field to input a timeout
	private JTextField timeoutField;

	/**
	 * Constructor of the frame
	 */
	public SettingsFrame() {
		// construct the labels
		langLabel = new JLabel(
				Global.messages.getString("prefs.lang"));
		terminalLabel = new JLabel(
				Global.messages.getString("prefs.terminal_theme"));
		timeoutLabel = new JLabel(
				Global.messages.getString("prefs.timeout"));
		msLabel = new JLabel("ms");
		enterLabel = new JLabel(
				Global.messages.getString("prefs.sendOnEnter"));
		networkEnterLabel = new JLabel(
				Global.messages.getString("prefs.sendOnEnter") + " (Network)");

		tabPanel = new JTabbedPane(SwingConstants.TOP);
		langBox = new JComboBox();
		terminalBox = new JComboBox();
		enterBox = new JComboBox();
		networkEnterBox = new JComboBox();
		toLang = null;
		toTerminal = null;
		toEnter = null;
		toNetworkEnter = null;
		// The check boxes start from the Global values, and loadSettings sets them again later in the
		// constructor.
		lowSpeedBox = new PrefCheckBox(Global.forceLowSpeed, Global.messages
				.getString("prefs.forceLowSpeed"),
				1);
		invertResetBox = new PrefCheckBox(Global.invertReset, Global.messages
				.getString("prefs.invertReset"),
				1);
		softwareStartBox = new PrefCheckBox(Global.allowSoftwareStart, Global.messages
				.getString("prefs.allowSoftwareStart"),
				1);
		timeoutField = new JTextField("", 8);

		// Set the initial size
		// Center it on the screen
		this.setTitle(Global.messages.getString("prefs.title"));
		this.setIconImage(Global.icon);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// This makes a 300 by 250 window centred on the screen; on 1920 by 1080 it is placed at
		// 810, 415.
		this.setBounds(screenSize.width / 2 - 150, screenSize.height / 2 - 125,
				300, 250);

		// add it as window listener
		this.addWindowListener(this);

		// do not allow to resize
		this.setResizable(false);

		// create the generalpanel
		generalPanel.setLayout(new BoxLayout(generalPanel, BoxLayout.Y_AXIS));
		generalPanel.setBorder(UiStyles.panelBorder);

		// insert the language-selection field
		JPanel langPanel = new JPanel();
		langPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		langPanel.add(langLabel);
		langPanel.add(langBox);
		generalPanel.add(langPanel);
		// The listener is attached before the items. Adding the first item to the empty box
		// selects it and sets toLang to the first code, and selecting the current language then
		// replaces it. If Global.language is not in the list, the first language stays pending and is
		// applied by the next OK or APPLY.
		langBox.addItemListener(this);

		// insert only-software-launching
		JPanel softStartPanel = new JPanel();
		softStartPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		softStartPanel.add(softwareStartBox);
		generalPanel.add(softStartPanel);

		// now fill it with the possible languages
		for (int i = 0; i < Global.languageCodes.size(); i++) {
			// languageNames and languageCodes must share indexes: the name at i is shown and the
			// code at i is stored.
			langBox.addItem(Global.languageNames.get(i));
			// select the current one
			if (((String) Global.languageCodes.get(i)).equals(Global.language)) {
				langBox.setSelectedIndex(i);
			}
		}

		// create the portpanel
		portPanel.setLayout(new BoxLayout(portPanel, BoxLayout.Y_AXIS));
		portPanel.setBorder(UiStyles.panelBorder);

		// insert the invertion-field
		invertPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		invertPanel.add(invertResetBox);
		portPanel.add(invertPanel);

		// insert the low-speed field
		lowSpeedPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		lowSpeedPanel.add(lowSpeedBox);
		portPanel.add(lowSpeedPanel);

		// insert the timeout-field
		timeoutPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		timeoutPanel.add(timeoutLabel);
		timeoutPanel.add(timeoutField);
		timeoutPanel.add(msLabel);
		portPanel.add(timeoutPanel);

		// fill some space at the bottom of the port-panel
		portSpacerPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		portPanel.add(portSpacerPanel);

		// create the terminalpanel
		terminalPanel
				.setLayout(new BoxLayout(terminalPanel, BoxLayout.Y_AXIS));
		terminalPanel.setBorder(UiStyles.panelBorder);

		// insert enterbox
		enterPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		enterPanel.add(enterLabel);
		enterPanel.add(enterBox);
		terminalPanel.add(enterPanel);

		// insert the network enterbox
		networkEnterPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		networkEnterPanel.add(networkEnterLabel);
		networkEnterPanel.add(networkEnterBox);
		terminalPanel.add(networkEnterPanel);

		// now fill it with possible enterstrings
		enterBox.addItem("NONE");
		enterBox.addItem("CR");
		enterBox.addItem("LF");
		enterBox.addItem("CR+LF");
		// Here the listener follows the items, so only the selection below can set toEnter, and
		// only to the value Global already holds.
		enterBox.addItemListener(this);

		// select the current one
		for (int i = 0; i < enterBox.getItemCount(); i++) {
			// Global.sendOnEnter must equal one of these four strings exactly; otherwise the first,
			// NONE, stays selected. The same holds for the network box and the themes below.
			if (enterBox.getItemAt(i).equals(Global.sendOnEnter)) {
				enterBox.setSelectedIndex(i);
			}
		}

		// fill the network box with possible enterstrings
		networkEnterBox.addItem("NONE");
		networkEnterBox.addItem("CR");
		networkEnterBox.addItem("LF");
		networkEnterBox.addItem("CR+LF");
		networkEnterBox.addItemListener(this);

		// select the current one
		for (int i = 0; i < networkEnterBox.getItemCount(); i++) {
			if (networkEnterBox.getItemAt(i).equals(Global.sendOnEnterNet)) {
				networkEnterBox.setSelectedIndex(i);
			}
		}

		// Insert the terminal-selection field
		JPanel terminalBoxPanel = new JPanel();
		terminalBoxPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		terminalBoxPanel.add(terminalLabel);
		terminalBoxPanel.add(terminalBox);
		terminalPanel.add(terminalBoxPanel);

		// now fill it with the possible terminals
		terminalBox.addItem("Black/White (Standard)");
		terminalBox.addItem("Light-Blue/Black");
		terminalBox.addItemListener(this);

		// select the current one
		for (int i = 0; i < terminalBox.getItemCount(); i++) {
			// Themes are matched against these display strings, so renaming one stops a stored
			// theme from being preselected.
			if (terminalBox.getItemAt(i).equals(Global.terminalTheme)) {
				terminalBox.setSelectedIndex(i);
			}
		}

		// fill some space at the bottom of the terminal-panel
		terminalSpacerPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		terminalPanel.add(terminalSpacerPanel);

		// Insert the different tabs
		tabPanel.addTab(
				Global.messages.getString("prefs.tabs.general"),
				generalPanel);
		tabPanel.addTab(
				Global.messages.getString("prefs.tabs.port"),
				portPanel);
		tabPanel.addTab(Global.messages.getString("prefs.tabs.terminal"),
				terminalPanel);
		// do not allow the tabs to get focus
		tabPanel.setFocusable(false);

		// set the commands, so the listeners can be connected
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		applyButton.addActionListener(this);
		okButton.setActionCommand("OK");
		cancelButton.setActionCommand("CANCEL");
		applyButton.setActionCommand("APPLY");

		// insert the buttons
		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(applyButton);

		// set the components to the current values
		this.loadSettings();

		// Create the main panel
		mainPanel.setLayout(new BorderLayout());

		// insert tabPanel in the center and buttonpanel at the south position
		mainPanel.add(tabPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		// and set the mainpanel as content-pane
		this.setContentPane(mainPanel);
	}

	/**
	 * Processes the actions of the OK, APPLY and CANCEL buttons.
	 * 
	 * @param actionEvent
	 */
	public final void actionPerformed(ActionEvent actionEvent) {
		Global.logger.debug("Preferences.actionPerformed: " + actionEvent.getActionCommand());

		// OK runs this branch too. Pending values are copied to Global only when a combo-box change
		// has set them.
		if (actionEvent.getActionCommand().equals("APPLY")
				|| actionEvent.getActionCommand().equals("OK")) {
			// check, if we should change language
			if (toLang != null && !Global.language.equals(toLang)) {
				// set the new language
				Global.language = toLang;
				// The language is only stored here; the info.restart message is shown, and the
				// frame is made visible again around it.
				setVisible(true);

				// and inform the user
				Global.showInfoDialog(
						Global.messages.getString("info.restart"),
						Global.messages.getString("info.msgTitle"));
				setVisible(true);
				toLang = null;

			}

			// check, if we should change the terminal
			if (toTerminal != null) {
				// A null current theme counts as different, so any choice is applied.
				if (Global.terminalTheme == null || !Global.terminalTheme.equals(toTerminal)) {
					// set the new terminal
					Global.terminalTheme = toTerminal;
					setVisible(true);

					// change the terminal
					Global.terminalA.setTheme(toTerminal);
					Global.terminalB.setTheme(toTerminal);
					setVisible(true);
					// toTerminal is cleared only when a theme was applied. An unchanged choice
					// stays pending, but applying it again changes nothing.
					toTerminal = null;
				}
			}

			// check, if we need to store the currently selected enter-option
			if (toEnter != null) {
				// store it
				Global.sendOnEnter = toEnter;
				// and reset
				toEnter = null;
			}

			// check, if we need to store the currently selected network enter-option
			if (toNetworkEnter != null) {
				// store it
				Global.sendOnEnterNet = toNetworkEnter;
				// and reset
				toNetworkEnter = null;
			}

			// now, store the settings
			this.saveSettings();
		}
		// OK has saved in the branch above. CANCEL reloads the current values and drops pending
		// combo-box choices.
		if (actionEvent.getActionCommand().equals("OK")) {
			// and hide the windows
			this.setVisible(false);
		} else if (actionEvent.getActionCommand().equals("CANCEL")) {
			// reload the settings from the actual value
			this.loadSettings();
			// the combo boxes show the current values again, and nothing stays pending
			if (Global.languageCodes.indexOf(Global.language) >= 0) langBox.setSelectedIndex(Global.languageCodes.indexOf(Global.language));
			enterBox.setSelectedItem(Global.sendOnEnter);
			networkEnterBox.setSelectedItem(Global.sendOnEnterNet);
			terminalBox.setSelectedItem(Global.terminalTheme);
			toLang = toTerminal = toEnter = toNetworkEnter = null;

			// and hide the window
			this.setVisible(false);
		}
	}

	/**
	 * This method loads the current settings
	 * 
	 */
	private void loadSettings() {
		// get the current port-settings
		lowSpeedBox.setSelected(Global.forceLowSpeed);
		invertResetBox.setSelected(Global.invertReset);
		softwareStartBox.setSelected(Global.allowSoftwareStart);

		timeoutField.setText(Global.timeout + "");
	}

	/**
	 * This method saves the selected settings
	 * 
	 */
	private void saveSettings() {
		// The check boxes are written to Global first, so they take effect even when the timeout
		// below is rejected.
		Global.forceLowSpeed = lowSpeedBox.isSelected();
		Global.invertReset = invertResetBox.isSelected();
		Global.allowSoftwareStart = softwareStartBox.isSelected();
		Terminal terminal = Global.terminalA;

		// the terminal listens to focus changes only if allowed
		// Removing before adding keeps the terminal registered at most once, however often
		// settings are saved. With Global.allowTextSelection set, it stays removed.
		terminal.outputPane.removeFocusListener(terminal);
		if (!Global.allowTextSelection) {
			terminal.outputPane.addFocusListener(terminal);
		}

		// check , wether the entered timeout-number is ok
		// first, store the previous value
		int oldTimeout = Global.timeout;

		try {
			int newTimeout = Integer.parseInt(timeoutField.getText());
			// The accepted range is 2000 to 12000 ms inclusive; a value outside it is handled like
			// text that is not a number.
			if (newTimeout < 2000 || newTimeout > 12000) {
				throw new NumberFormatException();
			}
			if (timeoutField.getText() != null && !timeoutField.getText().equals("")) {
				Global.timeout = newTimeout;
			}
		} catch (NumberFormatException e) {
			// message to the user
			Global.showErrorDialog(
					Global.messages.getString("prefs.wrongNumber"),
					Global.messages.getString("error.msgTitle"),
					15);
			// A rejected entry leaves Global.timeout at its previous value, while the field still
			// shows the rejected text.
			Global.timeout = oldTimeout;
		}

		// apply the changed settings
		Global.saveConfig();

	}

	public final void windowActivated(WindowEvent windowEvent) {
		// empty implementation
	}

	public final void windowClosed(WindowEvent windowEvent) {
		// empty implementation
	}

	/**
	 * Closing only hides the frame; nothing is saved, and combo-box choices stay pending.
	 */
	public final void windowClosing(WindowEvent windowEvent) {
		// if the user closes the window, the settings are not applied
		this.setVisible(false);
	}

	public final void windowDeactivated(WindowEvent windowEvent) {
		// empty implementation
	}

	/**
	 * Rebuilds the UI delegates of all components so a look and feel changed meanwhile is used;
	 * windowOpened does the same.
	 */
	public final void windowDeiconified(WindowEvent windowEvent) {
		// update the UI of all components
		SwingUtilities.updateComponentTreeUI(this);
	}

	public final void windowIconified(WindowEvent windowEvent) {
		// empty implementation
	}

	public final void windowOpened(WindowEvent windowEvent) {
		// update the UI of all components
		SwingUtilities.updateComponentTreeUI(this);
	}

	/**
	 * Method is called, if any of the comboboxes are changed
	 * 
	 * @param itemEvent
	 */
	public final void itemStateChanged(ItemEvent itemEvent) {
		// check, if we came from a change in langBox
		if (itemEvent.getSource().equals(langBox)) {
			// Now, store it temporarely
			if (Global.languageCodes.size()>0 && Global.languageCodes.size()>=langBox.getSelectedIndex()) {
					// Each selection change fires a deselect and a select event. Both read the
					// current selection, so the value stored is the new one.
					toLang = (String) Global.languageCodes.get(langBox.getSelectedIndex());
			}
		}

		// or from terminalBox ?
		if (itemEvent.getSource().equals(terminalBox)) {
			// now, store it
			toTerminal = terminalBox.getSelectedItem().toString();
		}

		// or from enterBox ?
		if (itemEvent.getSource().equals(enterBox)) {
			// now, store it
			toEnter = enterBox.getSelectedItem().toString();
		}

		// or from networkEnterBox ?
		if (itemEvent.getSource().equals(networkEnterBox)) {
			// now, store it
			toNetworkEnter = networkEnterBox.getSelectedItem().toString();
		}
	}
}
