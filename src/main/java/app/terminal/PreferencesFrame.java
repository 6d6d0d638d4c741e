package app.terminal;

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

import javax.swing.BorderFactory;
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
public final class PreferencesFrame extends JFrame implements ActionListener,
		ItemListener, WindowListener {
	/**
	 * Each button's action command, set in the constructor, picks the branch in actionPerformed.
	 * OK applies and hides, APPLY applies, and CANCEL reloads and hides.
	 */
	private ActionButton okButton = new ActionButton(
			App.messages.getString("dialog.ok"), (byte) 0);
	private ActionButton applyButton = new ActionButton(
			App.messages.getString("dialog.apply"), (byte) 0);
	private ActionButton cancelButton = new ActionButton(
			App.messages.getString("dialog.cancel"), (byte) 0);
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
	private OptionCheckBox whichProcedureBox;

	private OptionCheckBox invertResetBox;

	private OptionCheckBox softwareStartBox;

	// Field to input a timeout
	private JTextField timeoutField;

	/**
	 * Constructor of the frame
	 */
	public PreferencesFrame() {
		// build a titled border; the result is not used
		BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "");

		// construct the labels
		langLabel = new JLabel(
				App.messages.getString("prefs.lang"));
		terminalLabel = new JLabel(
				App.messages.getString("prefs.terminal_theme"));
		timeoutLabel = new JLabel(
				App.messages.getString("prefs.timeout"));
		msLabel = new JLabel("ms");
		enterLabel = new JLabel(
				App.messages.getString("prefs.sendOnEnter"));
		networkEnterLabel = new JLabel(
				App.messages.getString("prefs.sendOnEnter") + " (Network)");

		tabPanel = new JTabbedPane(SwingConstants.TOP);
		langBox = new JComboBox();
		terminalBox = new JComboBox();
		enterBox = new JComboBox();
		networkEnterBox = new JComboBox();
		toLang = null;
		toTerminal = null;
		toEnter = null;
		toNetworkEnter = null;
		// The check boxes start from the App values, and loadSettings sets them again later in the
		// constructor.
		whichProcedureBox = new OptionCheckBox(App.forceLowSpeed, App.messages
				.getString("prefs.forceLowSpeed"),
				1);
		invertResetBox = new OptionCheckBox(App.invertReset, App.messages
				.getString("prefs.invertReset"),
				1);
		softwareStartBox = new OptionCheckBox(App.allowSoftwareStart, App.messages
				.getString("prefs.allowSoftwareStart"),
				1);
		timeoutField = new JTextField("", 8);

		// Set the initial size
		// Center it on the screen
		this.setTitle(App.messages.getString("prefs.title"));
		this.setIconImage(App.iconImage);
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
		generalPanel.setBorder(UiDefaults.panelBorder);

		// insert the language-selection field
		JPanel langPanel = new JPanel();
		langPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		langPanel.add(langLabel);
		langPanel.add(langBox);
		generalPanel.add(langPanel);
		// The listener is attached before the items. Adding the first item to the empty box
		// selects it and sets toLang to the first code, and selecting the current language then
		// replaces it. If App.language is not in the list, the first language stays pending and is
		// applied by the next OK or APPLY.
		langBox.addItemListener(this);

		// insert only-software-launching
		JPanel softStartPanel = new JPanel();
		softStartPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		softStartPanel.add(softwareStartBox);
		generalPanel.add(softStartPanel);

		// now fill it with the possible languages
		for (int i = 0; i < App.languageCodes.size(); i++) {
			// languageNames and languageCodes must share indexes: the name at i is shown and the
			// code at i is stored.
			langBox.addItem(App.languageNames.get(i));
			// select the current one
			if (((String) App.languageCodes.get(i)).equals(App.language)) {
				langBox.setSelectedIndex(i);
			}
		}

		// create the portpanel
		portPanel.setLayout(new BoxLayout(portPanel, BoxLayout.Y_AXIS));
		portPanel.setBorder(UiDefaults.panelBorder);

		// insert the invertion-field
		invertPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		invertPanel.add(invertResetBox);
		portPanel.add(invertPanel);

		// insert the whichProcedure-field
		lowSpeedPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		lowSpeedPanel.add(whichProcedureBox);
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
		terminalPanel.setBorder(UiDefaults.panelBorder);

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
		// only to the value App already holds.
		enterBox.addItemListener(this);

		// select the current one
		for (int i = 0; i < enterBox.getItemCount(); i++) {
			// App.sendOnEnter must equal one of these four strings exactly; otherwise the first,
			// NONE, stays selected. The same holds for the network box and the themes below.
			if (enterBox.getItemAt(i).equals(App.sendOnEnter)) {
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
			if (networkEnterBox.getItemAt(i).equals(App.networkSendOnEnter)) {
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
			if (terminalBox.getItemAt(i).equals(App.terminalTheme)) {
				terminalBox.setSelectedIndex(i);
			}
		}

		// fill some space at the bottom of the terminal-panel
		terminalSpacerPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		terminalPanel.add(terminalSpacerPanel);

		// Insert the different tabs
		tabPanel.addTab(
				App.messages.getString("prefs.tabs.general"),
				generalPanel);
		tabPanel.addTab(
				App.messages.getString("prefs.tabs.port"),
				portPanel);
		tabPanel.addTab(App.messages.getString("prefs.tabs.terminal"),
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
		App.log.debug("Preferences.actionPerformed: " + actionEvent.getActionCommand());

		// OK runs this branch too. Pending values are copied to App only when a combo-box change
		// has set them.
		if (actionEvent.getActionCommand().equals("APPLY")
				|| actionEvent.getActionCommand().equals("OK")) {
			// check, if we should change language
			if (toLang != null && !App.language.equals(toLang)) {
				// set the new language
				App.language = toLang;
				// The language is only stored here; the info.restart message is shown, and the
				// frame is made visible again around it.
				setVisible(true);

				// and inform the user
				App.showInfo(
						App.messages.getString("info.restart"),
						App.messages.getString("info.msgTitle"));
				setVisible(true);
				toLang = null;

			}

			// check, if we should change the terminal
			if (toTerminal != null) {
				// A null current theme counts as different, so any choice is applied.
				if (App.terminalTheme == null || !App.terminalTheme.equals(toTerminal)) {
					// set the new terminal
					App.terminalTheme = toTerminal;
					setVisible(true);

					// change the terminal
					App.terminal.setTheme(toTerminal);
					setVisible(true);
					// toTerminal is cleared only when a theme was applied. An unchanged choice
					// stays pending, but applying it again changes nothing.
					toTerminal = null;
				}
			}

			// check, if we need to store the currently selected enter-option
			if (toEnter != null) {
				// store it
				App.sendOnEnter = toEnter;
				// and reset
				toEnter = null;
			}

			// check, if we need to store the currently selected network enter-option
			if (toNetworkEnter != null) {
				// store it
				App.networkSendOnEnter = toNetworkEnter;
				// and reset
				toNetworkEnter = null;
			}

			// now, store the settings
			this.saveSettings();
		}
		// OK saves once more after the branch above. CANCEL reloads only the check boxes and the
		// timeout; combo-box choices stay pending in the to fields and are applied by the next OK
		// or APPLY.
		if (actionEvent.getActionCommand().equals("OK")) {
			// store the settings again
			this.saveSettings();
			// and hide the windows
			this.setVisible(false);
		} else if (actionEvent.getActionCommand().equals("CANCEL")) {
			// reload the settings from the actual value
			this.loadSettings();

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
		whichProcedureBox.setSelected(App.forceLowSpeed);
		invertResetBox.setSelected(App.invertReset);
		softwareStartBox.setSelected(App.allowSoftwareStart);

		timeoutField.setText(App.timeout + "");
	}

	/**
	 * This method saves the selected settings
	 * 
	 */
	private void saveSettings() {
		// The check boxes are written to App first, so they take effect even when the timeout
		// below is rejected.
		App.forceLowSpeed = whichProcedureBox.isSelected();
		App.invertReset = invertResetBox.isSelected();
		App.allowSoftwareStart = softwareStartBox.isSelected();
		TerminalPanel terminal = App.terminal;
		boolean nofocus = App.noFocus;

		// the terminal listens to focus changes only if allowed
		TerminalPanel listener = terminal;
		// Removing before adding keeps the terminal registered at most once, however often
		// settings are saved. With App.noFocus set, it stays removed.
		terminal.textArea.removeFocusListener(listener);
		if (!nofocus) {
			listener.textArea.addFocusListener(listener);
		}

		// check , wether the entered timeout-number is ok
		// first, store the previous value
		int oldTimeout = App.timeout;

		try {
			int newTimeout = Integer.parseInt(timeoutField.getText());
			// The accepted range is 2000 to 12000 ms inclusive; a value outside it is handled like
			// text that is not a number.
			if (newTimeout < 2000 || newTimeout > 12000) {
				throw new NumberFormatException();
			}
			if (timeoutField.getText() != null && !timeoutField.getText().equals("")) {
				App.timeout = newTimeout;
			}
		} catch (NumberFormatException e) {
			// message to the user
			App.showMessage(
					App.messages.getString("prefs.wrongNumber"),
					App.messages.getString("error.msgTitle"),
					15);
			// A rejected entry leaves App.timeout at its previous value, while the field still
			// shows the rejected text.
			App.timeout = oldTimeout;
		}

		// apply the changed settings
		App.applySettings();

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
			if (App.languageCodes.size()>0 && App.languageCodes.size()>=langBox.getSelectedIndex()) {
					// Each selection change fires a deselect and a select event. Both read the
					// current selection, so the value stored is the new one.
					toLang = (String) App.languageCodes.get(langBox.getSelectedIndex());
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
