/*
 * Builds a Swing panel for choosing a serial port, keeping named categories of hex files and
 * driving a Bootloader to upload, erase, reset and start a target. The hex entries live in four
 * parallel Vectors: categoryNames, hexNameLists, hexFileLists and selectedIndexes. currentCategory
 * indexes all four, and categoryCombo mirrors categoryNames. actionPerformed dispatches on action
 * command strings; list and category commands only edit these Vectors, while port commands first
 * make sure Global.serialPort is connected to the port picked in portList, and most of them
 * replace programmer with a fresh Bootloader. The panel registers itself as a listener on the
 * serial port and on each new Bootloader, and its CharSink methods update the open LED and end the
 * wait of a pending start. loadHexFile parses a file into hexData, and the upload commands only go
 * ahead when its data is not null.
 */
package rp6.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The panel is its own listener: ActionListener for every button and popup item, ItemListener for
 * categoryCombo, ListSelectionListener for hexList, and CharSink for the serial port and the
 * bootloader.
 */
public final class HexLoaderPanel extends BasePanel implements CharSink, ActionListener, ItemListener, ListSelectionListener {

	private JPanel connectButtons = new JPanel();

	private JPanel uploadPanel = new JPanel();

	private JPanel hexPanel = new JPanel();

	private JPanel portStatusPanel = new JPanel();

	private JPanel openLedPanel = new JPanel();

	private JPanel activeLedPanel = new JPanel();

	private JPanel commandPanel = new JPanel();

	private JPanel hexButtonPanel = new JPanel();

	private JPanel listPanel = new JPanel();

	private JPanel categoryPanel = new JPanel();

	private JPanel categoryButtonPanel = new JPanel();

	private JPanel portRowPanel;

	private JPanel portSelectPanel;

	private JPanel loadPanel;

	private JPanel startUploadPanel;

	private JPanel valuePanel;

	private JPanel erasePanel;

	private JPanel resetPanel;

	private JPanel uploadStatusPanel;

	private JPanel spacerPanel;

	private JPanel holdResetPanel;

	private ImageButton addHexButton;

	private ImageButton removeHexButton;

	private ImageButton showHexButton;

	private ImageButton loadButton;

	private ImageButton loadStartButton;

	private ImageButton eraseButton;

	private ImageButton resetButton;

	private ImageButton startButton;

	private ImageButton closeButton;

	private ImageButton connectButton;

	/**
	 * Shows portNames; the selected value is the port that selectPort connects to and that the
	 * reconnect check in actionPerformed compares against.
	 */
	private JList portList;

	/**
	 * Shows the name Vector of the current category; its selected index is the row number used in
	 * both the name and the file Vectors.
	 */
	public JList hexList;

	private Border portBorder;

	private Border uploadBorder;

	private Border hexBorder;

	private Border valueBorder;

	/**
	 * Switched on by clear and off by flush.
	 */
	private IconToggleButton openLed;

	/**
	 * Switched through setActive; set before each upload or erase starts.
	 */
	private IconToggleButton activeLed;

	/**
	 * Sends HOLDINRESET when toggled; START clears it before it signals the target.
	 */
	public IconToggleButton holdInResetBox;

	private JTextArea uploadStatusText;

	public JFileChooser fileChooser;

	private HexFileFilter hexFileFilter;

	/**
	 * Filled in refreshPortList from Global.serialPort.getListeners() and handed to portList as
	 * its data.
	 */
	private Vector portNames;

	/**
	 * Category titles; entry i belongs to combo item i and to entry i of hexNameLists,
	 * hexFileLists and selectedIndexes.
	 */
	public Vector categoryNames;

	/**
	 * One Integer per category holding the last selected hex row, so that switching categories can
	 * select it again; a new category starts at 0.
	 */
	public Vector selectedIndexes;

	/**
	 * Vector of Vectors of file names; the inner Vector of the current category is passed directly
	 * to hexList.setListData, so edits to it only show once setListData is called again.
	 */
	public Vector hexNameLists;

	/**
	 * Same shape as hexNameLists but holding File objects; row r of both lists describes the same
	 * entry, so every add, remove, replace and swap touches both at the same index.
	 */
	public Vector hexFileLists;

	/**
	 * Index into all four category Vectors, taken from the combo's selected index in
	 * itemStateChanged; it stays 0 while no category exists, so callers check the Vector sizes
	 * before reading with it.
	 */
	private int currentCategory;

	JScrollPane hexScroll;

	/**
	 * Gauge written through setValue and setMaxValue.
	 */
	private BarGauge valueField;

	/**
	 * Replaced by a new Bootloader, attached to Global.serialPort, for every upload, erase,
	 * connect, open and LED command; while its active flag is set, actionPerformed ignores every
	 * command.
	 */
	public Bootloader programmer;

	/**
	 * Filled by loadHexFile; its data is null after a failed load, and the upload branches check
	 * that before starting.
	 */
	HexFileParser hexData;

	/**
	 * Set by START when the port is open and cleared by writeChar when a 'P' arrives; START polls
	 * it between sleeps.
	 */
	public boolean startPending;

	/**
	 * Set to true after an UPLOAD_START upload begins and to false after a plain UPLOAD.
	 */
	public boolean uploadPending;

	/**
	 * Items mirror categoryNames; the combo can hold one item while categoryNames is empty, and
	 * ADD_CAT removes that item before the first real category goes in.
	 */
	public JComboBox categoryCombo;

	private IconButton addCatButton;

	private IconButton removeCatButton;

	private IconButton renameCatButton;

	private IconButton itemUpButton;

	private IconButton itemDownButton;

	/**
	 * Holds the edit, show and delete items, whose commands EDIT_ITEM, SHOW_HEX and REM_HEX run
	 * the same branches as the buttons.
	 */
	JPopupMenu hexPopup;

	private JMenuItem editItemMenu;

	private JMenuItem deleteItemMenu;

	private JMenuItem showItemMenu;

	/**
	 * Runs a RefreshTimerListener every 150 ms once started; only ADD_HEX starts it.
	 */
	Timer refreshTimer;

	/**
	 * Creates every component, loads the icon-button images, wires listeners and action commands,
	 * lays out three titled sections and registers with Global.serialPort. The steps must keep
	 * this order: the icon buttons must exist before they get listeners, and if any image fails to
	 * load the constructor returns before listeners, layout and serial registration are done.
	 */
	public HexLoaderPanel() {
		new JPanel();
		this.portRowPanel = new JPanel();
		this.portSelectPanel = new JPanel();
		this.loadPanel = new JPanel();
		this.startUploadPanel = new JPanel();
		this.valuePanel = new JPanel();
		this.erasePanel = new JPanel();
		this.resetPanel = new JPanel();
		new JPanel();
		this.uploadStatusPanel = new JPanel();
		this.spacerPanel = new JPanel();
		this.holdResetPanel = new JPanel();

		this.addHexButton = new ImageButton(Global.messages
				.getString("mod.loader.addHex"), (byte) 0);
		this.removeHexButton = new ImageButton(Global.messages
				.getString("mod.loader.removeHex"), (byte) 0);
		this.showHexButton = new ImageButton(Global.messages
				.getString("mod.loader.showHexData"), (byte) 0);
		this.loadButton = new ImageButton(Global.messages
				.getString("mod.loader.load"), (byte) 0);
		this.loadStartButton = new ImageButton(Global.messages
				.getString("mod.loader.load_start"), (byte) 0);
		this.eraseButton = new ImageButton(Global.messages
				.getString("mod.loader.erase"), (byte) 0);
		this.resetButton = new ImageButton(Global.messages
				.getString("mod.loader.reset"), (byte) 0);
		this.startButton = new ImageButton(Global.messages
				.getString("mod.loader.start"), (byte) 0);
		this.closeButton = new ImageButton(Global.messages
				.getString("mod.loader.close"), (byte) 0);
		this.connectButton = new ImageButton(Global.messages
				.getString("mod.loader.connect"), (byte) 0);

		DefaultListModel defaultlistmodel = new DefaultListModel();
		this.portList = new JList();
		this.hexList = new JList();
		Border border = BorderFactory.createEtchedBorder();
		this.portBorder = BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), Global.messages
				.getString("mod.loader.selPort"));
		this.uploadBorder = BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), Global.messages
				.getString("mod.loader.upload"));
		this.hexBorder = BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), Global.messages
				.getString("mod.loader.addSelectHex"));
		this.valueBorder = BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), Global.messages
				.getString("mod.loader.targetControl"));
		this.openLed = new IconToggleButton(false, Global.messages
				.getString("mod.loader.isOpen"), 0);
		this.activeLed = new IconToggleButton(false, Global.messages
				.getString("mod.loader.active"), 0);
		ButtonGroup buttongroup = new ButtonGroup();
		ButtonGroup buttongroup1 = new ButtonGroup();
		this.holdInResetBox = new IconToggleButton(false, Global.messages
				.getString("mod.loader.holdInReset"), 1);
		this.uploadStatusText = new JTextArea("");
		this.fileChooser = new JFileChooser();
		this.hexFileFilter = new HexFileFilter();
		this.portNames = new Vector();
		this.categoryNames = new Vector();
		this.selectedIndexes = new Vector();
		this.hexNameLists = new Vector();
		this.hexFileLists = new Vector();
		this.currentCategory = 0;
		this.valueField = new BarGauge(18, 1023, "0x", "",
				new Color(10, 20, 70), Color.BLACK, new Color(100, 150, 200),
				new Color(180, 220, 250), Color.WHITE);
		this.programmer = new Bootloader();
		this.hexData = new HexFileParser();
		this.startPending = false;
		this.uploadPending = false;
		this.categoryCombo = new JComboBox();
		this.hexPopup = new JPopupMenu();
		this.editItemMenu = new JMenuItem(Global.messages
				.getString("mod.loader.edit_item"));
		this.deleteItemMenu = new JMenuItem(Global.messages
				.getString("mod.loader.delete_item"));
		this.showItemMenu = new JMenuItem(Global.messages
				.getString("mod.loader.show_item"));
		// Not started here; the delay is 150 ms between runs of the listener.
		this.refreshTimer = new Timer(150, new RefreshTimerListener(this));

		// Opens in the folder remembered in Global.lastDirectory, which chooseHexFile updates
		// after each pick.
		this.fileChooser
				.setCurrentDirectory(new File(Global.lastDirectory));
		this.fileChooser.setSize(new Dimension(600, 580));
		this.fileChooser.setSize(600, 580);
		this.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		this.fileChooser.addChoosableFileFilter(this.hexFileFilter);
		// With the accept-all filter turned off, the hex filter is the only choice the dialog
		// offers.
		this.fileChooser.setAcceptAllFileFilterUsed(false);
		this.fileChooser.setFileFilter(this.hexFileFilter);
		// Each icon button takes three images read from the system class path; a missing resource
		// or unreadable image ends in the catch below, because ImageIO.read rejects a null URL
		// with an exception.
		try {
			this.addCatButton = new IconButton(ImageIO
					.read(ClassLoader
							.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_low.png")), ImageIO
					.read(ClassLoader
							.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_high.png")), ImageIO
					.read(ClassLoader
							.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_down.png")));
			this.renameCatButton = new IconButton(ImageIO
					.read(ClassLoader
							.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_low.png")), ImageIO
					.read(ClassLoader
							.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_high.png")), ImageIO
					.read(ClassLoader
							.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_down.png")));
			this.removeCatButton = new IconButton(ImageIO
					.read(ClassLoader
							.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_low.png")), ImageIO
					.read(ClassLoader
							.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_high.png")), ImageIO
					.read(ClassLoader
							.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_down.png")));
			this.itemUpButton = new IconButton(ImageIO
					.read(ClassLoader
							.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_up_low.png")), ImageIO
					.read(ClassLoader
							.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_up_high.png")), ImageIO
					.read(ClassLoader
							.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_up_down.png")));
			this.itemDownButton = new IconButton(ImageIO
					.read(ClassLoader
							.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_down_low.png")), ImageIO
					.read(ClassLoader
							.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_down_high.png")), ImageIO
					.read(ClassLoader
							.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_down_down.png")));
		} catch (Exception e) {
			// Returning here leaves the panel without listeners, layout or serial-port
			// registration.
			Global.logger.logException(e, "Loading Button Images failed!");
			return;
		}
		this.addHexButton.addActionListener(this);
		this.showHexButton.addActionListener(this);
		this.removeHexButton.addActionListener(this);
		this.loadButton.addActionListener(this);
		this.loadStartButton.addActionListener(this);
		this.eraseButton.addActionListener(this);
		this.holdInResetBox.addActionListener(this);
		this.resetButton.addActionListener(this);
		this.startButton.addActionListener(this);
		this.addCatButton.addActionListener(this);
		this.renameCatButton.addActionListener(this);
		this.removeCatButton.addActionListener(this);
		this.itemUpButton.addActionListener(this);
		this.itemDownButton.addActionListener(this);
		this.connectButton.addActionListener(this);
		this.closeButton.addActionListener(this);
		// These strings are what actionPerformed compares against; renaming one means changing the
		// matching equals test there.
		this.addHexButton.setActionCommand("ADD_HEX");
		this.showHexButton.setActionCommand("SHOW_HEX");
		this.removeHexButton.setActionCommand("REM_HEX");
		this.loadButton.setActionCommand("UPLOAD");
		this.loadStartButton.setActionCommand("UPLOAD_START");
		this.eraseButton.setActionCommand("ERASE");
		this.holdInResetBox.setActionCommand("HOLDINRESET");
		this.resetButton.setActionCommand("RESET");
		this.startButton.setActionCommand("START");
		this.addCatButton.setActionCommand("ADD_CAT");
		this.renameCatButton.setActionCommand("RENAME_CAT");
		this.removeCatButton.setActionCommand("REM_CAT");
		this.itemUpButton.setActionCommand("ITEM_UP");
		this.itemDownButton.setActionCommand("ITEM_DOWN");
		this.connectButton.setActionCommand("CONNECT");
		this.closeButton.setActionCommand("CLOSE");
		this.addHexButton.setToolTipText(Global.messages
				.getString("mod.loader.tooltips.addHex"));
		this.removeHexButton.setToolTipText(Global.messages
				.getString("mod.loader.tooltips.removeHex"));
		this.showHexButton.setToolTipText(Global.messages
				.getString("mod.loader.tooltips.showHexData"));
		this.loadButton.setToolTipText(Global.messages
				.getString("mod.loader.tooltips.load"));
		this.loadStartButton.setToolTipText(Global.messages
				.getString("mod.loader.tooltips.load_start"));
		this.eraseButton.setToolTipText(Global.messages
				.getString("mod.loader.tooltips.erase"));
		this.resetButton.setToolTipText(Global.messages
				.getString("mod.loader.tooltips.reset"));
		this.startButton.setToolTipText(Global.messages
				.getString("mod.loader.tooltips.start"));
		this.closeButton.setToolTipText(Global.messages
				.getString("mod.loader.tooltips.close"));
		this.connectButton.setToolTipText(Global.messages
				.getString("mod.loader.tooltips.connect"));
		this.holdInResetBox.setToolTipText(Global.messages
				.getString("mod.loader.tooltips.holdInReset"));
		this.addCatButton.setToolTipText(Global.messages
				.getString("mod.loader.tooltips.addCat"));
		this.renameCatButton.setToolTipText(Global.messages
				.getString("mod.loader.tooltips.renameCat"));
		this.itemUpButton.setToolTipText(Global.messages
				.getString("mod.loader.tooltips.itemUp"));
		this.itemDownButton.setToolTipText(Global.messages
				.getString("mod.loader.tooltips.itemDown"));
		this.removeCatButton.setToolTipText(Global.messages
				.getString("mod.loader.tooltips.remCat"));
		this.refreshPortList();
		JScrollPane portScroll = new JScrollPane(this.portList,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		portScroll.setPreferredSize(new Dimension(345, 70));
		portScroll.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		this.refreshPortList();
		// Selects the port that the last successful selectPort recorded, scrolling it into view.
		if (Global.defaultPort != null)
			this.portList.setSelectedValue(Global.defaultPort, true);
		this.hexScroll = new JScrollPane(this.hexList,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		this.hexList.addListSelectionListener(this);
		// Single selection, so getSelectedIndex in actionPerformed always names one row or -1.
		this.hexList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.editItemMenu.addActionListener(this);
		this.editItemMenu.setActionCommand("EDIT_ITEM");
		this.hexPopup.add(this.editItemMenu);
		this.showItemMenu.addActionListener(this);
		// The popup's show item reuses SHOW_HEX and its delete item reuses REM_HEX, so menu and
		// buttons share one code path.
		this.showItemMenu.setActionCommand("SHOW_HEX");
		this.hexPopup.add(this.showItemMenu);
		this.hexPopup.addSeparator();
		this.deleteItemMenu.addActionListener(this);
		this.deleteItemMenu.setActionCommand("REM_HEX");
		this.hexPopup.add(this.deleteItemMenu);
		ListMouseHandler handler = new ListMouseHandler(this);
		this.hexList.addMouseListener(handler);
		this.hexScroll.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		this.hexScroll.setAutoscrolls(true);
		this.hexScroll.getViewport().setAutoscrolls(true);
		this.openLed.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.activeLed.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.portStatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		this.portStatusPanel
				.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.openLedPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		this.openLedPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.activeLedPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		this.activeLedPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0,
				0));
		this.openLedPanel.setPreferredSize(new Dimension(125, 18));
		this.openLedPanel.add(this.openLed);
		this.activeLedPanel.setPreferredSize(new Dimension(125, 18));
		this.activeLedPanel.add(this.activeLed);
		this.openLed.setFocusable(false);
		this.openLed.detach();
		this.activeLed.setFocusable(false);
		this.activeLed.detach();
		// The LED rows stack vertically; on the next row status and buttons sit side by side.
		this.portStatusPanel.setLayout(new BoxLayout(this.portStatusPanel, BoxLayout.Y_AXIS));
		this.portStatusPanel.add(this.openLedPanel);
		this.portStatusPanel.add(this.activeLedPanel);
		this.portRowPanel.setLayout(new BoxLayout(this.portRowPanel, BoxLayout.X_AXIS));
		this.portRowPanel.add(this.portStatusPanel);
		this.connectButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
		this.connectButtons.add(this.connectButton);
		this.connectButtons.add(this.closeButton);
		this.portRowPanel.add(this.connectButtons);
		this.portSelectPanel.setBorder(this.portBorder);
		this.portSelectPanel.setLayout(new BoxLayout(this.portSelectPanel, BoxLayout.Y_AXIS));
		this.portSelectPanel.add(portScroll);
		this.portSelectPanel.add(this.portRowPanel);
		this.portSelectPanel.setPreferredSize(new Dimension(345, 40));
		this.valueField.radix = 1;
		this.valueField.minDigits = 4;
		this.valueField.setValue(0);
		this.valueField.updateSize();
		this.valuePanel.setPreferredSize(new Dimension(200, 30));
		this.valuePanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		this.valuePanel.add(this.valueField);
		this.commandPanel.add(this.valuePanel);
		this.commandPanel.setLayout(new BoxLayout(this.commandPanel, BoxLayout.Y_AXIS));
		this.loadPanel.setPreferredSize(new Dimension(200, 38));
		this.loadPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		this.loadPanel.add(this.loadButton);
		this.commandPanel.add(this.loadPanel);
		this.startUploadPanel.setPreferredSize(new Dimension(200, 38));
		this.startUploadPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		this.startUploadPanel.add(this.loadStartButton);
		this.commandPanel.add(this.startUploadPanel);
		this.erasePanel.setPreferredSize(new Dimension(200, 38));
		this.erasePanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		this.erasePanel.add(this.eraseButton);
		this.commandPanel.add(this.erasePanel);
		this.spacerPanel.setPreferredSize(new Dimension(200, 5));
		this.spacerPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		this.commandPanel.add(this.spacerPanel);
		this.resetPanel.setPreferredSize(new Dimension(200, 100));
		this.resetPanel.setBorder(this.valueBorder);
		this.resetPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		this.holdResetPanel.setPreferredSize(new Dimension(190, 30));
		this.holdResetPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		this.holdInResetBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0,
				0));
		this.holdResetPanel.add(this.holdInResetBox);
		this.resetPanel.add(this.holdResetPanel);
		this.resetPanel.add(this.resetButton);
		this.resetPanel.add(this.startButton);
		this.commandPanel.add(this.resetPanel);
		this.uploadStatusPanel.setPreferredSize(new Dimension(200, 100));
		this.uploadStatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		this.uploadStatusPanel.add(new JLabel(Global.messages
				.getString("mod.loader.uploadStatus")));
		this.uploadStatusPanel.add(this.uploadStatusText);
		this.uploadStatusText.setPreferredSize(new Dimension(200, 78));
		this.uploadStatusText.setEditable(false);
		this.uploadStatusText.setBorder(RP6Theme.innerBorderAlt2);
		this.uploadStatusText.setBackground(Color.BLACK);
		this.uploadStatusText.setForeground(Color.WHITE);
		this.commandPanel.add(this.uploadStatusPanel);
		this.uploadPanel.setLayout(new BorderLayout());
		this.uploadPanel.add(this.commandPanel, BorderLayout.CENTER);
		this.hexButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		this.hexButtonPanel.add(this.addHexButton);
		this.hexButtonPanel.add(this.removeHexButton);
		this.hexButtonPanel.add(this.showHexButton);
		this.hexButtonPanel.add(this.itemUpButton);
		this.hexButtonPanel.add(this.itemDownButton);
		this.listPanel.setLayout(new BorderLayout());
		this.listPanel.setPreferredSize(new Dimension(345, 120));
		this.categoryCombo.addItemListener(this);
		this.categoryCombo.setBorder(BorderFactory.createEmptyBorder(4, 4, 4,
				4));
		this.addCatButton.setPreferredSize(new Dimension(24, 26));
		this.renameCatButton.setPreferredSize(new Dimension(24, 26));
		this.removeCatButton.setPreferredSize(new Dimension(24, 26));
		this.categoryButtonPanel.setLayout(new FlowLayout());
		this.categoryButtonPanel.add(this.addCatButton);
		this.categoryButtonPanel.add(this.renameCatButton);
		this.categoryButtonPanel.add(this.removeCatButton);
		this.categoryPanel.setLayout(new BorderLayout());
		this.categoryPanel.add(this.categoryButtonPanel, "East");
		this.categoryPanel.add(this.categoryCombo, "Center");
		this.listPanel.add(this.categoryPanel, "North");
		this.listPanel.add(this.hexScroll, "Center");
		this.listPanel.add(this.hexButtonPanel, "South");
		// hexPanel holds only listPanel, which gets weight 2 in both directions and fills the
		// panel.
		GridBagLayout gridbaglayout = new GridBagLayout();
		GridBagConstraints gridbagconstraints = new GridBagConstraints();
		this.hexPanel.setLayout(gridbaglayout);
		// The list panel grows in both directions.
		gridbagconstraints.fill = GridBagConstraints.BOTH;
		gridbagconstraints.weightx = 2D;
		gridbagconstraints.weighty = 2D;
		gridbagconstraints.gridwidth = 1;
		gridbagconstraints.gridheight = 1;
		gridbaglayout.setConstraints(this.listPanel, gridbagconstraints);
		this.hexPanel.add(this.listPanel);
		this.uploadPanel.setBorder(this.uploadBorder);
		this.hexPanel.setBorder(this.hexBorder);
		GridBagLayout gridbaglayout1 = new GridBagLayout();
		GridBagConstraints gridbagconstraints1 = new GridBagConstraints();
		// Outer grid: portSelectPanel takes the first cell, uploadPanel ends the row and spans the
		// remaining height, and hexPanel goes to column 0, row 1, under the port section.
		this.setLayout(gridbaglayout1);
		gridbagconstraints1.fill = GridBagConstraints.BOTH;
		gridbagconstraints1.weightx = 1D;
		gridbagconstraints1.gridwidth = 1;
		gridbagconstraints1.gridheight = 1;
		gridbagconstraints1.weightx = 1D;
		gridbagconstraints1.weighty = 1D;
		gridbaglayout1.setConstraints(this.portSelectPanel, gridbagconstraints1);
		this.add(this.portSelectPanel);
		// REMAINDER in both directions makes uploadPanel the last cell of its row and of its
		// column.
		gridbagconstraints1.gridwidth = GridBagConstraints.REMAINDER;
		gridbagconstraints1.gridheight = GridBagConstraints.REMAINDER;
		gridbaglayout1.setConstraints(this.uploadPanel, gridbagconstraints1);
		this.add(this.uploadPanel);
		// Explicit gridx 0 and gridy 1 put hexPanel below portSelectPanel and next to the tall
		// uploadPanel.
		gridbagconstraints1.gridx = 0;
		gridbagconstraints1.gridy = 1;
		gridbagconstraints1.gridheight = GridBagConstraints.REMAINDER;
		gridbagconstraints1.gridwidth = 1;
		gridbaglayout1.setConstraints(this.hexPanel, gridbagconstraints1);
		this.add(this.hexPanel);
		// From here on the panel gets the serial port's listener calls, such as writeChar, clear
		// and flush.
		Global.serialPort.addListener(this);
		this.activeLed.setSelected(false);
		this.activeLed.updateUI();
	}

	/**
	 * Passes the value straight to the gauge.
	 */
	public final void setValue(int value) {
		this.valueField.setValue(value);
	}

	/**
	 * Writes the gauge's maxValue field directly; nothing is repainted here.
	 */
	public final void setMaxValue(int maxValue) {
		this.valueField.maxValue = maxValue;
	}

	/**
	 * Logs the command, then does nothing while programmer.active is set. List and category
	 * commands only edit the Vectors and hexList. CLOSE and REFRESH run without a connection, and
	 * every other command first makes sure the port picked in portList is connected, reconnecting
	 * when it differs from the open one.
	 */
	@Override
	public final void actionPerformed(ActionEvent event) {
		Global.logger.logTimestamped("RP6Main.actionPerformed: "
				+ event.getActionCommand());
		Vector names;
		Vector files;
		// commands are ignored while the bootloader is busy
		if (!this.programmer.active) {
			if (event.getActionCommand().equals("EDIT_ITEM")) {
				// The chooser's folder is saved so it can be restored at the end, whatever the
				// user does.
				File previousDirectory = this.fileChooser.getCurrentDirectory();
				File file = (File) ((Vector) this.hexFileLists
						.get(this.currentCategory)).get(this.hexList
						.getSelectedIndex());
				// A missing file only brings up an error; the chooser still opens, in its current
				// folder.
				if (!file.exists()) {
					Global.showErrorDialog(Global.messages
							.getString("error.fileNotFound")
							+ file.getName() + ")", Global.messages
							.getString("error.msgTitle"),
							23);
				} else {
					// Given a file rather than a folder, JFileChooser opens in that file's parent
					// folder.
					this.fileChooser.setCurrentDirectory(file);
				}
				if ((file = chooseHexFile()) != null) {
					file = new File(file.getAbsolutePath());
					// Row t is replaced in both Vectors, so the name and the File stay paired.
					int t = this.hexList.getSelectedIndex();
					((Vector) this.hexNameLists.get(this.currentCategory)).set(
							t, file.getName());
					((Vector) this.hexFileLists.get(this.currentCategory)).set(
							t, file);
					// setListData installs a new model and clears the selection, so the row is
					// selected again on the next line.
					this.hexList.setListData((Vector) this.hexNameLists
							.get(this.currentCategory));
					this.hexList.setSelectedIndex(t);
				}
				// Restores the folder the chooser had before, while Global.lastDirectory keeps the
				// folder of the file just picked.
				this.fileChooser.setCurrentDirectory(previousDirectory);
			} else if (event.getActionCommand().equals("ADD_CAT")) {
				String str;
				// A null answer adds nothing.
				if ((str = Global.askInputSimple(Global.messages
						.getString("mod.loader.dialog.addCat"), Global.messages
						.getString("mod.loader.dialog.addCatTitle"))) != null) {
					// drop the placeholder entry before the first real category
					if ((this.categoryNames.size() == 0)
							&& (this.categoryCombo.getItemCount() > 0))
						this.categoryCombo.removeItemAt(0);
					// The combo item is added before the list Vectors grow. For the first
					// category, addItem selects the item and fires itemStateChanged, which sees no
					// hex lists, empties hexList and leaves currentCategory at 0, the index of the
					// new entry.
					this.categoryNames.add(str);
					this.categoryCombo.addItem(str);
					// All four Vectors grow together so the category index stays valid in each.
					this.hexNameLists.add(new Vector());
					this.hexFileLists.add(new Vector());
					this.selectedIndexes.add(Integer.valueOf(0));
				}
			} else if (event.getActionCommand().equals("RENAME_CAT")) {
				String str;
				if ((this.categoryNames.size() > 0)
						&& (this.categoryCombo.getItemCount() > 0)) {
					// The dialog starts with the current name.
					str = Global.askInput(Global.messages
							.getString("mod.loader.dialog.renameCat"),
							Global.messages
									.getString("mod.loader.dialog.renameCatTitle"),
							(String) this.categoryNames.get(this.currentCategory));
					if (str != null) {
						this.categoryNames.set(this.currentCategory, str);
						// The listener is removed while the combo is rebuilt, so removeAllItems
						// and addItem cannot run itemStateChanged on an empty or half-filled combo
						// and move currentCategory.
						this.categoryCombo.removeItemListener(this);
						this.categoryCombo.removeAllItems();
						for (Iterator iterator = this.categoryNames
								.iterator(); iterator.hasNext();) {
							str = (String) iterator.next();
							this.categoryCombo.addItem(str);
						}
						// Selected before the listener returns, so no event fires; currentCategory
						// and the hex list stay as they were.
						this.categoryCombo.setSelectedIndex(this.currentCategory);
						this.categoryCombo.addItemListener(this);
					}
				}
			} else if (event.getActionCommand().equals("REM_CAT")) {
				if ((this.categoryNames.size() > 0)
						&& (this.categoryCombo.getItemCount() > 0)) {
					if (Global.askYesNo(Global.messages
							.getString("mod.loader.dialog.removeCat1")
							+ (String) this.categoryNames
									.get(this.currentCategory)
							+ Global.messages
									.getString("mod.loader.dialog.removeCat2"),
							Global.messages
									.getString("mod.loader.dialog.removeCatTitle"))) {
						// A default category that pointed at the removed one falls back to 0.
						if (Global.defaultCategory == this.currentCategory) {
							Global.defaultCategory = 0;
						}
						// The parallel vectors are shortened at the same index before the combo
						// item goes. Removing the combo item can fire itemStateChanged, which then
						// reads vectors that already match the combo. Removing item 0 selects the
						// next item while it still has its old index, so the selection is read
						// again once the item is gone.
						this.selectedIndexes.remove(this.currentCategory);
						this.hexNameLists.remove(this.currentCategory);
						this.hexFileLists.remove(this.currentCategory);
						this.categoryNames.remove(this.currentCategory);
						this.categoryCombo.removeItemAt(this.currentCategory);
						// Worked case: with categories A, B, C and B current, removing B leaves A
						// and C, the combo selects A, and this call sets currentCategory to 0 and
						// shows A's list and saved row. Removing the last category leaves no
						// selection, so itemStateChanged empties the list.
						itemStateChanged(new ItemEvent(this.categoryCombo, ItemEvent.ITEM_STATE_CHANGED,
								this.categoryCombo.getSelectedItem(), ItemEvent.SELECTED));
					}
				}
			} else if (event.getActionCommand().equals("ADD_HEX")) {
				File file;
				// The file is chosen before the category check, so with no category the chosen
				// file is dropped after the error dialog.
				if ((file = chooseHexFile()) != null) {
					file = new File(file.getAbsolutePath());
					if (this.hexFileLists.size() == 0) {
						Global.showErrorDialog(Global.messages
								.getString("mod.loader.dialog.addCatFirst"),
								Global.messages.getString("error.msgTitle"),
								23);
						return;
					}
					((Vector) this.hexNameLists.get(this.currentCategory)).add(
							file.getName());
					((Vector) this.hexFileLists.get(this.currentCategory))
							.add(file);
					this.hexList.setListData((Vector) this.hexNameLists
							.get(this.currentCategory));
					this.hexList.setSelectedIndex(((Vector) this.hexFileLists
							.get(this.currentCategory)).size() - 1);
					// Starts the refresh timer.
					this.refreshTimer.start();
				}
			} else if (event.getActionCommand().equals("REM_HEX")) {
				// Both removals read getSelectedIndex, but the JList gets no notice of the Vector
				// change until setListData, so both use the same row; setListData then clears the
				// selection.
				if (!this.hexList.isSelectionEmpty()) {
					((Vector) this.hexNameLists.get(this.currentCategory))
							.remove(this.hexList.getSelectedIndex());
					((Vector) this.hexFileLists.get(this.currentCategory))
							.remove(this.hexList.getSelectedIndex());
					this.hexList.setListData((Vector) this.hexNameLists
							.get(this.currentCategory));
				}
			} else if (event.getActionCommand().equals("SHOW_HEX")) {
				if (!this.hexList.isSelectionEmpty()) {
					// Parses the selected file into hexData and then switches the main tabs to the
					// hex view, whether or not parsing succeeded.
					loadHexFile((File) ((Vector) this.hexFileLists
							.get(this.currentCategory)).elementAt(this.hexList
							.getSelectedIndex()));
					Global.mainFrame.tabbedPane
							.setSelectedComponent(Global.hexViewPanel);
				} else {
					Global.showErrorDialog(Global.messages
							.getString("mod.loader.dialog.errSelectHexFile"),
							Global.messages.getString("error.msgTitle"),
							11);
					return;
				}
			} else if (event.getActionCommand().equals("ITEM_UP")) {
				if (this.hexList.isSelectionEmpty()) {
					Global.showErrorDialog(Global.messages
							.getString("mod.loader.dialog.errSelectHexFile"),
							Global.messages.getString("error.msgTitle"),
							11);
					return;
				}
				names = (Vector) this.hexNameLists.get(this.currentCategory);
				files = (Vector) this.hexFileLists
						.get(this.currentCategory);
				// Swaps the selected row with the one above in both Vectors; row 0 stays put.
				// Example: rows a, b, c with c selected become a, c, b with row 1 selected.
				int i = this.hexList.getSelectedIndex();
				if (i > 0) {
					File file = (File) files.get(i - 1);
					String str = (String) names.get(i - 1);
					files.set(i - 1, (File) files.get(i));
					names.set(i - 1, (String) names.get(i));
					files.set(i, file);
					names.set(i, str);
					this.hexList.setListData((Vector) this.hexNameLists
							.get(this.currentCategory));
					this.hexList.setSelectedIndex(i - 1);
					// keep the moved entry visible
					Rectangle rectangle;
					// When the moved row's top lies above the scroll bar's value, the viewport
					// scrolls so that row sits at the top.
					if ((rectangle = this.hexList.getCellBounds(i - 1, i - 1)).y < this.hexScroll
							.getVerticalScrollBar().getValue()) {
						this.hexScroll.getViewport().setViewPosition(
								new Point(0, rectangle.y));
					}
				}
			} else if (event.getActionCommand().equals("ITEM_DOWN")) {
				if (this.hexList.isSelectionEmpty()) {
					Global.showErrorDialog(Global.messages
							.getString("mod.loader.dialog.errSelectHexFile"),
							Global.messages.getString("error.msgTitle"),
							11);
					return;
				}
				names = (Vector) this.hexNameLists.get(this.currentCategory);
				files = (Vector) this.hexFileLists
						.get(this.currentCategory);
				// Swaps with the row below; the last row (index size - 1) stays put.
				int i = this.hexList.getSelectedIndex();
				if (i < names.size() - 1) {
					File file = (File) files.get(i + 1);
					String str = (String) names.get(i + 1);
					files.set(i + 1, (File) files.get(i));
					names.set(i + 1, (String) names.get(i));
					files.set(i, file);
					names.set(i, str);
					this.hexList.setListData((Vector) this.hexNameLists
							.get(this.currentCategory));
					this.hexList.setSelectedIndex(i + 1);
					// keep the moved entry visible
					Rectangle rectangle;
					// Scrolls when the moved row's bottom lies below the visible area. Example: y
					// 160, height 16, scroll value 60 and visible height 100 give 176 > 160, so
					// the view moves to 160 + 16 + 4 - 100 = 80, leaving a 4-pixel margin.
					if ((rectangle = this.hexList.getCellBounds(i + 1, i + 1)).y
							+ rectangle.height > this.hexScroll
							.getVerticalScrollBar().getValue()
							+ this.hexScroll.getVisibleRect().height) {
						this.hexScroll.getViewport().setViewPosition(
								new Point(
										0,
										rectangle.y
												+ rectangle.height
												+ 4
												- this.hexScroll.getVisibleRect().height));
					}
				}
			} else {
				// Turns off the LED menus, disconnects and reports the closed port.
				if (event.getActionCommand().equals("CLOSE")) {
					Global.mainFrame.setLedMenusEnabled(false);
					Global.serialPort.disconnect();
					setStatus("Port closed.");
				} else if (event.getActionCommand().equals("REFRESH")) {
					refreshPortList();
				} else {
					// Every command below needs a connection; when none exists, selectPort tries
					// the port selected in the list.
					if (!Global.serialPort.isConnected())
						selectPort();
					if (Global.serialPort.isConnected()) {
						// reconnect if another port was selected in the list
						try {
							// Connected to a port other than the one selected: disconnect, wait
							// 100 ms, connect to the selected one, wait again, and stop if that
							// fails. An exception here is only logged, and the command still runs.
							if ((Global.serialPort.getPortName() != null)
									&& (!Global.serialPort.getPortName().equals(
											this.portList.getSelectedValue()))) {
								Global.serialPort.disconnect();
								try {
									Thread.sleep(100L);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								selectPort();
								try {
									Thread.sleep(100L);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								if (!Global.serialPort.isConnected()) {
									return;
								}
							}
						} catch (Exception ex) {
							Global.logger.logException(ex, "COMPORT ERROR");
						}
						if (event.getActionCommand().equals("UPLOAD")) {
							if (!this.hexList.isSelectionEmpty()) {
								// Parsing first sets hexData.data, or nulls it on any failure,
								// which skips the upload.
								loadHexFile((File) ((Vector) this.hexFileLists
										.get(this.currentCategory))
										.elementAt(this.hexList
												.getSelectedIndex()));
								if (this.hexData.data != null) {
									// The old bootloader is removed from the port's listeners
									// before a new one is attached, so only one of them gets the
									// port's data.
									Global.serialPort
											.removeListener(this.programmer);
									this.programmer = new Bootloader();
									this.programmer.addListener(this);
									this.programmer.attachPort(Global.serialPort);
									try {
										Thread.sleep(100L);
									} catch (Exception e1) {
										e1.printStackTrace();
									}
									// The active LED is set before the upload starts.
									setActive(true);
									this.programmer
											.startUpload(this.hexData.data);
									this.uploadPending = false;
								}
							} else {
								Global.showErrorDialog(
										Global.messages
												.getString("mod.loader.dialog.errSelectHexFile"),
										Global.messages
												.getString("error.msgTitle"),
										12);
								return;
							}
						}
						if (event.getActionCommand().equals(
								"UPLOAD_START")) {
							if (!this.hexList.isSelectionEmpty()) {
								loadHexFile((File) ((Vector) this.hexFileLists
										.get(this.currentCategory))
										.elementAt(this.hexList
												.getSelectedIndex()));
								if (this.hexData.data != null) {
									Global.serialPort
											.removeListener(this.programmer);
									this.programmer = new Bootloader();
									this.programmer.addListener(this);
									this.programmer.attachPort(Global.serialPort);
									try {
										Thread.sleep(100L);
									} catch (Exception e1) {
										e1.printStackTrace();
									}
									setActive(true);
									this.programmer
											.startUpload(this.hexData.data);
									// The same steps as UPLOAD; only this flag differs.
									this.uploadPending = true;
								}
							} else {
								Global.showErrorDialog(
										Global.messages
												.getString("mod.loader.dialog.errSelectHexFile"),
										Global.messages
												.getString("error.msgTitle"),
										12);
								return;
							}
						} else if (event.getActionCommand().equals(
								"ERASE")) {
							// Attaches a fresh bootloader, turns the active LED on, waits 150 ms
							// and starts the erase.
							Global.serialPort.removeListener(this.programmer);
							this.programmer = new Bootloader();
							this.programmer.addListener(this);
							this.programmer.attachPort(Global.serialPort);
							setActive(true);
							try {
								Thread.sleep(150L);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							this.programmer.startErase();
						} else if (event.getActionCommand().equals(
								"HOLDINRESET")) {
							// Selected: sends false then true to onStateChanged twice; cleared:
							// sends a single false.
							if (this.holdInResetBox.isSelected()) {
								Global.serialPort.onStateChanged(false);
								Global.serialPort.onStateChanged(true);
								int i = 0;
								Global.serialPort.onStateChanged(false);
								Global.serialPort.onStateChanged(true);
							} else {
								Global.serialPort.onStateChanged(false);
							}
						} else if (event.getActionCommand().equals(
								"RESET")) {
							// Sends true then false to onStateChanged.
							Global.serialPort.onStateChanged(true);
							Global.serialPort.onStateChanged(false);
						} else if (event.getActionCommand().equals(
								"START")) {
							// Runs only when Global.allowSoftwareStart is set. If the port is not
							// open, startPending stays false and the wait below ends at once.
							if (Global.allowSoftwareStart) {
								if (Global.serialPort.isOpen()) {
									this.holdInResetBox.setSelected(false);
									Global.serialPort.onStateChanged(false);
									this.startPending = true;
								}
								// wait up to about a second until writeChar clears the flag
								int i = 0;
								try {
									// Blocks the calling thread: i reaches 11 after eleven 100 ms
									// sleeps, so the wait lasts at most about 1.1 s unless
									// writeChar clears the flag sooner.
									while (this.startPending) {
										Thread.sleep(100L);
										i++;
										if (i > 10)
											break;
									}
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								// After the wait, the line "s" goes to onLine and the port is
								// opened again.
								Global.serialPort.onLine("s");
								Global.serialPort.open();
							}
						} else {
							if (event.getActionCommand().equals(
									"CONNECT")) {
								// Fresh bootloader, 150 ms pause, onStateChanged true then false,
								// 250 ms pause, then the ID request; the return ends the command.
								Global.serialPort
										.removeListener(this.programmer);
								this.programmer = new Bootloader();
								this.programmer.addListener(this);
								this.programmer.attachPort(Global.serialPort);
								try {
									Thread.sleep(150L);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								Global.serialPort.onStateChanged(true);
								Global.serialPort.onStateChanged(false);
								try {
									Thread.sleep(250L);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								this.programmer.startGetId();
								return;
							}
							if (event.getActionCommand().equals(
									"OPEN")) {
								// Same attach and signal sequence as CONNECT, with 150 ms pauses
								// and no bootloader command afterwards.
								Global.serialPort
										.removeListener(this.programmer);
								this.programmer = new Bootloader();
								this.programmer.addListener(this);
								this.programmer.attachPort(Global.serialPort);
								try {
									Thread.sleep(150L);
								} catch (Exception e3) {
									e3.printStackTrace();
								}
								Global.serialPort.onStateChanged(true);
								Global.serialPort.onStateChanged(false);
								try {
									Thread.sleep(150L);
								} catch (Exception e3) {
									e3.printStackTrace();
								}
								return;
							}
							if (event.getActionCommand().equals(
									"ENABLE_LEDS")) {
								// As CONNECT, but finishes by turning the LEDs on through the
								// bootloader.
								Global.serialPort
										.removeListener(this.programmer);
								this.programmer = new Bootloader();
								this.programmer.addListener(this);
								this.programmer.attachPort(Global.serialPort);
								try {
									Thread.sleep(150L);
								} catch (Exception e3) {
									e3.printStackTrace();
								}
								Global.serialPort.onStateChanged(true);
								Global.serialPort.onStateChanged(false);
								try {
									Thread.sleep(250L);
								} catch (Exception e3) {
									e3.printStackTrace();
								}
								this.programmer.setLedsEnabled(true);
								return;
							}
							if (event.getActionCommand().equals(
									"DISABLE_LEDS")) {
								// As ENABLE_LEDS, but turns the LEDs off.
								Global.serialPort
										.removeListener(this.programmer);
								this.programmer = new Bootloader();
								this.programmer.addListener(this);
								this.programmer.attachPort(Global.serialPort);
								try {
									Thread.sleep(150L);
								} catch (Exception e3) {
									e3.printStackTrace();
								}
								Global.serialPort.onStateChanged(true);
								Global.serialPort.onStateChanged(false);
								try {
									Thread.sleep(250L);
								} catch (Exception e3) {
									e3.printStackTrace();
								}
								this.programmer.setLedsEnabled(false);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Selects or clears the active LED and refreshes its look.
	 */
	public final void setActive(boolean flag) {
		this.activeLed.setSelected(flag);
		this.activeLed.updateUI();
	}

	/**
	 * Saves the current row into selectedIndexes and, if the combo has a selection, makes the
	 * current category the default. It then reads the file line by line into a Vector for
	 * hexData.parseLines. A missing file or a parse failure nulls hexData.data and shows an error
	 * dialog.
	 */
	private void loadHexFile(File hexFile) {
		if (this.hexList.getSelectedIndex() != -1) {
			this.selectedIndexes.set(this.currentCategory, Integer.valueOf(this.hexList
					.getSelectedIndex()));
		}
		if (this.categoryCombo.getSelectedIndex() != -1) {
			Global.defaultCategory = this.currentCategory;
		}
		try {
			// The results go into the shared hexData that the upload branches read.
			HexFileParser parser = this.hexData;
			File file;
			if (!(file = new File(hexFile.getAbsolutePath())).exists()) {
				throw new FileNotFoundException();
			}
			parser.fileName = file.getPath();
			parser.buffer = new StringBuffer();
			// the final null from readLine is stored as well
			Vector lines = new Vector();
			int i = 0;
			try {
				FileReader reader = new FileReader(parser.fileName);
				LineNumberReader lineReader = new LineNumberReader(
						reader);
				boolean endOfFile = false;
				while (!endOfFile) {
					String str = lineReader.readLine();
					lines.add(i, str);
					if (str == null) {
						endOfFile = true;
					} else {
						parser.buffer.append(str);
					}
					parser.buffer.append("\n");
					i++;
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				parser.parseLines(lines);
			} catch (Exception e) {
				// Waits 500 ms and rethrows, so the outer catch nulls the data and shows the
				// wrong-format dialog.
				try {
					Thread.sleep(500L);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				throw e;
			}
			// Parsed data remembers the file it came from.
			if (parser.data != null) {
				parser.data.file = file;
			}
		} catch (FileNotFoundException e) {
			this.hexData.data = null;
			Global.showErrorDialog(Global.messages
					.getString("error.fileNotFound") + hexFile.getName() + ")",
					Global.messages.getString("error.msgTitle"),
					13);
		} catch (Exception e) {
			this.hexData.data = null;
			Global.logger.appendException(e, "WRONG HEX FORMAT ERROR");
			Global.showErrorDialog(Global.messages
					.getString("mod.loader.dialog.errWrongHexFormat")
					+ hexFile.getName() + ")", Global.messages
					.getString("error.msgTitle"), 14);
		}
	}

	/**
	 * Passes the selected port name and Global.baudLow to Global.serialPort.onMessage. On success
	 * Global.defaultPort records the name, and the constructor selects it next time; on failure it
	 * becomes null. With no selection only an error dialog is shown.
	 */
	private void selectPort() {
		if (this.portList.getSelectedValue() != null) {
			Global.serialPort.onMessage(this.portList.getSelectedValue()
					.toString(), Global.baudLow);
			if (Global.serialPort.isConnected())
				Global.defaultPort = this.portList.getSelectedValue()
						.toString();
			else
				Global.defaultPort = null;
		} else {
			Global.showErrorDialog(Global.messages
					.getString("mod.loader.dialog.errSelectPort"),
					Global.messages.getString("error.msgTitle"),
					15);
		}
	}

	/**
	 * Replaces portList's data with Global.serialPort.getListeners(), which also clears the list's
	 * selection; nothing happens while Global.serialPort is null.
	 */
	private void refreshPortList() {
		if (Global.serialPort != null) {
			this.portNames = Global.serialPort.getListeners();
			this.portList.setListData(this.portNames);
		}
	}

	@Override
	public final void flush() {
		// Enables the main frame's refresh item, shows that the port is closed and turns the open
		// LED off.
		Global.mainFrame.refreshItem.setEnabled(true);
		this.uploadStatusText.setText("Comport closed!");
		this.uploadStatusText.repaint();
		this.openLed.setSelected(false);
		this.openLed.updateUI();
	}

	@Override
	public final void clear() {
		// Disables the refresh item and turns the open LED on.
		Global.mainFrame.refreshItem.setEnabled(false);
		this.openLed.setSelected(true);
		this.openLed.updateUI();
	}

	@Override
	public final synchronized void writeChar(char c) {
		// a 'P' from the target ends the wait of a pending start
		if ((this.startPending) && (c == 'P')) {
			this.startPending = false;
		}
	}

	@Override
	public final void itemStateChanged(ItemEvent event) {
		// JComboBox fires one event for the deselected item and one for the selected item. Both
		// read getSelectedIndex, so both give the same result. With no category left the hex
		// list is emptied.
		if ((event.getSource().equals(this.categoryCombo))
				&& (this.hexNameLists.size() > 0)
				&& (this.hexNameLists.size() >= this.categoryCombo
						.getSelectedIndex())) {
			// Worked case: with two categories, index 2 passes the outer test because 2 >= 2, but
			// the next check skips it and the list stays unchanged.
			this.currentCategory = this.categoryCombo.getSelectedIndex();
			if (this.currentCategory < this.hexNameLists.size()) {
				this.hexList.setListData((Vector) this.hexNameLists
						.get(this.currentCategory));
				// setListData has just cleared the selection, so the category's saved row is
				// selected again.
				this.hexList.setSelectedIndex(((Integer) this.selectedIndexes
						.get(this.currentCategory)).intValue());
			}
		} else if (this.hexNameLists.size() == 0) {
			this.hexList.setListData(new Vector());
		}
	}

	/**
	 * Stores the selected row for the current category; a -1 from setListData clearing the list is
	 * skipped, so the saved row survives list rebuilds.
	 */
	@Override
	public final void valueChanged(ListSelectionEvent event) {
		if (this.hexList.getSelectedIndex() != -1)
			this.selectedIndexes.set(this.currentCategory, Integer
					.valueOf(this.hexList.getSelectedIndex()));
	}

	/**
	 * Replaces the text of the status area.
	 */
	public final void setStatus(String status) {
		this.uploadStatusText.setText(status);
		this.uploadStatusText.repaint();
	}

	/**
	 * Refreshes the chooser's look first. Cancel returns null; otherwise the picked file's parent
	 * folder goes into Global.lastDirectory and the file is returned.
	 */
	private File chooseHexFile() {
		SwingUtilities.updateComponentTreeUI(this.fileChooser);
		if (this.fileChooser.showOpenDialog(this) == JFileChooser.CANCEL_OPTION) {
			return null;
		}
		Global.lastDirectory = this.fileChooser.getSelectedFile().getParent();
		return this.fileChooser.getSelectedFile();
	}
}
