/*
 * Swing panel for picking a serial port, keeping hex files in named categories, and driving
 * uploads, erases, resets, starts and WLAN setup on the target over that port. Buttons, popup
 * items and the hold-in-reset box all send string action commands to actionPerformed. List edits
 * there change the parallel category vectors and then refresh hexList. Port commands first make
 * sure the port selected in portList is open, then build a fresh WlanConfigurator for each
 * operation, with this panel registered as its listener. The startPending flag is shared between
 * onCharReceived and the start-wait loops, and autoStartPending links UPLOAD_START to
 * taskSucceeded.
 */
package milerex;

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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as listener for its own controls (ActionListener, ItemListener for the category combo,
 * ListSelectionListener for hexList), for the serial port (ConnectionListener) and for each
 * WlanConfigurator it creates (StatusListener).
 */
public final class HexUploadPanel
extends BasePanel
implements ConnectionListener, StatusListener, ActionListener, ItemListener, ListSelectionListener {

    private JPanel connectPanel = new JPanel();
    private JPanel uploadPanel = new JPanel();
    private JPanel centerPanel = new JPanel();
    private JPanel indicatorPanel = new JPanel();
    private JPanel openIndicatorPanel = new JPanel();
    private JPanel activeIndicatorPanel = new JPanel();
    private JPanel leftPanel = new JPanel();
    private JPanel hexButtonPanel = new JPanel();
    private JPanel listPanel = new JPanel();
    private JPanel catPanel = new JPanel();
    private JPanel catButtonPanel = new JPanel();
    private JPanel chooserPanel = new JPanel();
    private JPanel portControlPanel = new JPanel();
    private JPanel portPanel = new JPanel();
    private JPanel loadPanel = new JPanel();
    private JPanel loadStartPanel = new JPanel();
    private JPanel progressPanel = new JPanel();
    private JPanel erasePanel = new JPanel();
    private JPanel resetPanel = new JPanel();
    private JPanel sOptionPanel = new JPanel();
    private JPanel statusPanel = new JPanel();
    private JPanel spacerPanel = new JPanel();
    private JPanel holdPanel = new JPanel();

    private CommandButton addHexButton
            = new CommandButton(Global.messages.getString("mod.loader.addHex"), (byte) 0);
    private CommandButton removeHexButton
            = new CommandButton(Global.messages.getString("mod.loader.removeHex"), (byte) 0);
    private CommandButton showHexButton
            = new CommandButton(Global.messages.getString("mod.loader.showHexData"), (byte) 0);
    private CommandButton loadButton
            = new CommandButton(Global.messages.getString("mod.loader.load"), (byte) 0);
    private CommandButton loadStartButton
            = new CommandButton(Global.messages.getString("mod.loader.load_start"), (byte) 0);
    private CommandButton eraseButton
            = new CommandButton(Global.messages.getString("mod.loader.erase"), (byte) 0);
    private CommandButton resetButton
            = new CommandButton(Global.messages.getString("mod.loader.reset"), (byte) 0);
    private CommandButton startButton
            = new CommandButton(Global.messages.getString("mod.loader.start"), (byte) 0);
    private CommandButton closeButton
            = new CommandButton(Global.messages.getString("mod.loader.close"), (byte) 0);
    private CommandButton connectButton
            = new CommandButton(Global.messages.getString("mod.loader.connect"), (byte) 0);

    private DefaultListModel model = new DefaultListModel();
    private JList portList = new JList();
    /**
     * Shows the file names of the current category only; a row index here is also the index into
     * that category's vectors in catFiles and catFileNames.
     */
    public JList hexList = new JList();

    private Border etchedBorder = BorderFactory.createEtchedBorder();
    private Border portBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Global.messages.getString("mod.loader.selPort"));
    private Border uploadBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Global.messages.getString("mod.loader.upload"));
    private Border hexBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Global.messages.getString("mod.loader.addSelectHex"));
    private Border targetBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Global.messages.getString("mod.loader.targetControl"));

    private PrefCheckBox isOpenBox = new PrefCheckBox(false, Global.messages.getString("mod.loader.isOpen"), 0);
    private PrefCheckBox activeBox = new PrefCheckBox(false, Global.messages.getString("mod.loader.active"), 0);
    private ButtonGroup radioGroup = new ButtonGroup();
    private ButtonGroup leaveInResetRadioGroup = new ButtonGroup();

    private PrefCheckBox holdInResetBox = new PrefCheckBox(false, Global.messages.getString("mod.loader.holdInReset"), 1);

    private JTextArea statusArea = new JTextArea("");

    public JFileChooser fileChooser = new JFileChooser();
    private HexFileFilter hexFilter = new HexFileFilter();

    /**
     * Port names from the last refreshPortList call, used as the data of portList.
     */
    private Vector portNames = new Vector();
    /**
     * Category names, in the same order as the combo items. catNames, catSelections, catFileNames
     * and catFiles are parallel: ADD_CAT appends to all four and REM_CAT removes the same index
     * from all four, so index k refers to the same category in each.
     */
    public Vector catNames = new Vector();
    /**
     * Last selected row per category, stored as Integer; itemStateChanged uses it to restore the
     * selection when the user switches back to that category.
     */
    public Vector catSelections = new Vector();
    /**
     * One Vector of file names per category, shown in hexList; kept at the same length and order
     * as the matching Vector of File objects in catFiles.
     */
    public Vector catFileNames = new Vector();
    /**
     * One Vector of File objects per category; the entries are absolute File objects, because each
     * file chosen is rebuilt from getAbsolutePath before it is stored.
     */
    public Vector catFiles = new Vector();
    /**
     * Index into the category vectors for the category now shown; set from the combo in
     * itemStateChanged and read by every list command.
     */
    private int currentCatIndex = 0;
    JScrollPane hexScroll;
    /**
     * Progress display driven by setProgress and setProgressMaximum; radix and minDigits are set
     * again in the constructor.
     */
    private ProgressIndicator progressMeter = new ProgressIndicator(
            190,
            18,
            1023,
            true,
            "0x",
            "",
            new Color(10,20,70),
            Color.BLACK,
            new Color(100,150,200),
            new Color(180,220,250),
            Color.WHITE,
            0,
            1,
            Color.BLACK);

    /**
     * Replaced by a new instance for each port operation. The old one is first removed as a port
     * listener, so only the current one gets port events. Its busy flag blocks all of
     * actionPerformed.
     */
    public WlanConfigurator uploader = new WlanConfigurator();
    /**
     * Parses the chosen hex file in loadHexFile; its data field is what startUpload receives, and
     * null there means nothing is uploaded.
     */
    HexUploader hexLoader = new HexUploader();

    /**
     * Volatile because onCharReceived clears it from the port side while the START and
     * taskSucceeded loops poll it with sleeps.
     */
    private volatile boolean startPending = false;
    /**
     * True only after UPLOAD_START, so taskSucceeded knows to send the start command once the
     * upload ends.
     */
    private boolean autoStartPending = false;

    public JComboBox catCombo = new JComboBox();
    private IconButton addCatButton;
    private IconButton removeCatButton;
    private IconButton renameCatButton;
    private IconButton itemUpButton;
    private IconButton itemDownButton;

    /**
     * Context menu for hexList. Its show and delete items reuse the SHOW_HEX and REM_HEX commands,
     * so they run the same code as the buttons. EDIT_ITEM is only reachable from here.
     */
    JPopupMenu hexPopup = new JPopupMenu();
    private JMenuItem editItem = new JMenuItem(Global.messages.getString("mod.loader.edit_item"));
    private JMenuItem deleteItem = new JMenuItem(Global.messages.getString("mod.loader.delete_item"));
    private JMenuItem showItem = new JMenuItem(Global.messages.getString("mod.loader.show_item"));

    /**
     * Fires every 150 ms once started; ADD_HEX starts it after a file is appended to the list.
     */
    Timer hexAddedTimer = new Timer(150, new PollTimerListener(this));

    public HexUploadPanel() {

        // The chooser opens in Global.lastDirectory, which chooseHexFile updates after each pick,
        // so the next dialog opens where the last file was found.
        fileChooser.setCurrentDirectory(new File(Global.lastDirectory));
        fileChooser.setSize(new Dimension(600, 580));
        fileChooser.setSize(600, 580);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // With the accept-all filter turned off, the hex filter is the only filter the chooser
        // offers.
        fileChooser.addChoosableFileFilter(hexFilter);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setFileFilter(hexFilter);

        //custom icon button loading
        try {
            // The fifteen images (low, high and down for five buttons) are read from the class
            // path. If any read fails, the error is logged and the constructor returns here, so
            // none of the listener, layout or port registration below takes place.
            addCatButton = new IconButton(
            ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_low.png")),
            ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_high.png")),
            ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_down.png")));

            renameCatButton = new IconButton(
            ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_low.png")),
            ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_high.png")),
            ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_down.png")));

            removeCatButton = new IconButton(
            ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_low.png")),
            ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_high.png")),
            ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_down.png")));

            itemUpButton = new IconButton(
            ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_up_low.png")),
            ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_up_high.png")),
            ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_up_down.png")));

            itemDownButton = new IconButton(
            ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_down_low.png")),
            ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_down_high.png")),
            ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_down_down.png")));
        } catch (Exception e) {
            Global.logger.error(e, "Loading Button Images failed!");
            return;
        }

        //Add Listener for the Buttons
        addHexButton.addActionListener(this);
        showHexButton.addActionListener(this);
        removeHexButton.addActionListener(this);
        loadButton.addActionListener(this);
        loadStartButton.addActionListener(this);
        eraseButton.addActionListener(this);
        holdInResetBox.addActionListener(this); //add actionlistener to HoldInReset Checkbox
        resetButton.addActionListener(this);
        startButton.addActionListener(this);
        addCatButton.addActionListener(this);
        renameCatButton.addActionListener(this);
        removeCatButton.addActionListener(this);
        itemUpButton.addActionListener(this);
        itemDownButton.addActionListener(this);
        connectButton.addActionListener(this);
        closeButton.addActionListener(this);

        //setActionCommands
        addHexButton.setActionCommand("ADD_HEX");
        showHexButton.setActionCommand("SHOW_HEX");
        removeHexButton.setActionCommand("REM_HEX");
        loadButton.setActionCommand("UPLOAD");
        loadStartButton.setActionCommand("UPLOAD_START");
        eraseButton.setActionCommand("ERASE");
        holdInResetBox.setActionCommand("HOLDINRESET");
        resetButton.setActionCommand("RESET");
        startButton.setActionCommand("START");
        addCatButton.setActionCommand("ADD_CAT");
        renameCatButton.setActionCommand("RENAME_CAT");
        removeCatButton.setActionCommand("REM_CAT");
        itemUpButton.setActionCommand("ITEM_UP");
        itemDownButton.setActionCommand("ITEM_DOWN");
        connectButton.setActionCommand("CONNECT");
        closeButton.setActionCommand("CLOSE");

        //Set Tooltips
        addHexButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.addHex"));
        removeHexButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.removeHex"));
        showHexButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.showHexData"));
        loadButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.load"));
        loadStartButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.load_start"));
        eraseButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.erase"));
        resetButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.reset"));
        startButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.start"));
        closeButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.close"));
        connectButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.connect"));
        holdInResetBox.setToolTipText(Global.messages.getString("mod.loader.tooltips.holdInReset"));
        addCatButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.addCat"));
        renameCatButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.renameCat"));
        itemUpButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.itemUp"));
        itemDownButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.itemDown"));
        removeCatButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.remCat"));

        //COMPORT PANEL (INCL. CONTROLS)
        refreshPortList();
        JScrollPane portPane = new JScrollPane(portList, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        portPane.setPreferredSize(new Dimension(345, 70));
        portPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        refreshPortList();
        // The port last opened with success is selected again and scrolled into view, if it is
        // still among the listed names.
        if (Global.defaultPort != null) {
            this.portList.setSelectedValue(Global.defaultPort, true);
        }

        //HEX PANEL (INCL. LIST)
        hexScroll = new JScrollPane(hexList, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Each selection change is stored per category in valueChanged.
        hexList.addListSelectionListener(this);
        // Single selection is required, because every list command acts on the one index from
        // getSelectedIndex.
        hexList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        //SET HEX LIST PROPERTIES
        editItem.addActionListener(this);
        editItem.setActionCommand("EDIT_ITEM");
        hexPopup.add(editItem);
        showItem.addActionListener(this);
        showItem.setActionCommand("SHOW_HEX");
        hexPopup.add(showItem);
        hexPopup.addSeparator();
        deleteItem.addActionListener(this);
        deleteItem.setActionCommand("REM_HEX");
        hexPopup.add(deleteItem);
        // Mouse events on hexList go to this adapter, which is given the panel itself.
        HexListMouseAdapter mouseAdapter = new HexListMouseAdapter(this);
        hexList.addMouseListener(mouseAdapter);

        hexScroll.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        hexScroll.setAutoscrolls(true);
        hexScroll.getViewport().setAutoscrolls(true);

        //DESIGN TWEAKS
        isOpenBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        activeBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        indicatorPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        indicatorPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        openIndicatorPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        openIndicatorPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        activeIndicatorPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        activeIndicatorPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        openIndicatorPanel.setPreferredSize(new Dimension(125, 18));
        openIndicatorPanel.add(isOpenBox);
        activeIndicatorPanel.setPreferredSize(new Dimension(125, 18));
        activeIndicatorPanel.add(activeBox);

        // The two indicators are not meant for input; onPortOpened, onPortClosed and setActive set
        // their state from code.
        isOpenBox.setFocusable(false);
        isOpenBox.detach();
        activeBox.setFocusable(false);
        activeBox.detach();

        //PANELS
        indicatorPanel.setLayout(new BoxLayout(indicatorPanel, BoxLayout.Y_AXIS));
        indicatorPanel.add(openIndicatorPanel);
        indicatorPanel.add(activeIndicatorPanel);

        portControlPanel.setLayout(new BoxLayout(portControlPanel, BoxLayout.X_AXIS));

        portControlPanel.add(indicatorPanel);

        connectPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        connectPanel.add(connectButton);
        connectPanel.add(closeButton);
        portControlPanel.add(connectPanel);
        portPanel.setBorder(portBorder);
        portPanel.setLayout(new BoxLayout(portPanel, BoxLayout.Y_AXIS));
        portPanel.add(portPane);
        portPanel.add(portControlPanel);
        portPanel.setPreferredSize(new Dimension(345, 40));

        //UPLOAD PANEL
        progressMeter.radix = 1;
        progressMeter.minDigits = 4;
        progressMeter.setValue(0);
        progressMeter.refresh();
        progressPanel.setPreferredSize(new Dimension(200, 30));
        progressPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        progressPanel.add(progressMeter);

        leftPanel.add(progressPanel);

        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
        loadPanel.setPreferredSize(new Dimension(200, 38));
        loadPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        loadPanel.add(loadButton);

        leftPanel.add(loadPanel);

        loadStartPanel.setPreferredSize(new Dimension(200, 38));
        loadStartPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        loadStartPanel.add(loadStartButton);

        leftPanel.add(loadStartPanel);

        erasePanel.setPreferredSize(new Dimension(200, 38));
        erasePanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        erasePanel.add(eraseButton);

        leftPanel.add(erasePanel);

        spacerPanel.setPreferredSize(new Dimension(200, 5));
        spacerPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

        leftPanel.add(spacerPanel);

        resetPanel.setPreferredSize(new Dimension(200, 100));
        resetPanel.setBorder(targetBorder);
        resetPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

        holdPanel.setPreferredSize(new Dimension(190, 30));
        holdPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        holdInResetBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        holdPanel.add(holdInResetBox);

        resetPanel.add(holdPanel);
        resetPanel.add(resetButton);
        resetPanel.add(startButton);

        leftPanel.add(resetPanel);

        statusPanel.setPreferredSize(new Dimension(200, 100));
        statusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        statusPanel.add(new JLabel(Global.messages.getString("mod.loader.uploadStatus")));
        statusPanel.add(statusArea);
        statusArea.setPreferredSize(new Dimension(200, 78));
        statusArea.setEditable(false);
        statusArea.setBorder(UiStyles.textBorder);
        statusArea.setBackground(Color.BLACK);
        statusArea.setForeground(Color.WHITE);
        leftPanel.add(statusPanel);

        uploadPanel.setLayout(new BorderLayout());
        uploadPanel.add(leftPanel, BorderLayout.CENTER);

        //CHOOSER PANEL
        hexButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        hexButtonPanel.add(addHexButton);
        hexButtonPanel.add(removeHexButton);
        hexButtonPanel.add(showHexButton);
        hexButtonPanel.add(itemUpButton);
        hexButtonPanel.add(itemDownButton);

        //LIST PANEL

        listPanel.setLayout(new BorderLayout());
        listPanel.setPreferredSize(new Dimension(345, 120));
        catCombo.addItemListener(this);
        catCombo.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        addCatButton.setPreferredSize(new Dimension(24, 26));
        renameCatButton.setPreferredSize(new Dimension(24, 26));
        removeCatButton.setPreferredSize(new Dimension(24, 26));
        catButtonPanel.setLayout(new FlowLayout());
        catButtonPanel.add(addCatButton);
        catButtonPanel.add(renameCatButton);
        catButtonPanel.add(removeCatButton);
        catPanel.setLayout(new BorderLayout());
        catPanel.add(catButtonPanel, BorderLayout.EAST);
        catPanel.add(catCombo, BorderLayout.CENTER);
        listPanel.add(catPanel, BorderLayout.NORTH);
        listPanel.add(hexScroll, BorderLayout.CENTER);
        listPanel.add(hexButtonPanel, BorderLayout.SOUTH);

        // The list panel is the only cell of centerPanel and, with fill BOTH and nonzero weights,
        // takes all of its space.
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        centerPanel.setLayout(gridbag);
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 2.0;
        c.weighty = 2.0;
        c.gridwidth = 1;
        c.gridheight = 1;
        gridbag.setConstraints(listPanel, c);
        centerPanel.add(listPanel);

        //PANEL ASSEMBLY
        uploadPanel.setBorder(uploadBorder);
        centerPanel.setBorder(hexBorder);

        // Layout of the whole panel: portPanel in the first cell, uploadPanel closing both the row
        // and the column to its right, and centerPanel placed at column 0, row 1, under portPanel.
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        this.setLayout(gridbag);
        c.fill = GridBagConstraints.BOTH; // components stretch to fill their display area both horizontally and vertically
        c.weightx = 1.0;                // Extra horizontal space goes to this component
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        gridbag.setConstraints(portPanel, c);
        this.add(portPanel);

        // With both widths set to REMAINDER, uploadPanel is the last cell of row 0 and extends
        // downward, so it takes the right side next to both portPanel and centerPanel.
        c.gridwidth = GridBagConstraints.REMAINDER; // end row
        c.gridheight = GridBagConstraints.REMAINDER; // end column
        gridbag.setConstraints(uploadPanel, c);
        this.add(uploadPanel);

        // The explicit gridx 0 and gridy 1 put the hex list panel under the port panel, left of
        // the upload panel.
        c.gridx = 0;
        c.gridy = 1;
        c.gridheight = GridBagConstraints.REMAINDER; // end column
        c.gridwidth = 1;
        gridbag.setConstraints(centerPanel, c);
        this.add(centerPanel);

        // From here on the port calls onPortOpened, onPortClosed and onCharReceived on this panel.
        Global.serialPort.addListener(this);
        activeBox.setSelected(false);
        activeBox.updateUI();

    }

    /**
     * Passes the value straight to the meter; the scale is whatever setProgressMaximum last set,
     * with no check against it.
     */
    public final void setProgress(int percent) {
        progressMeter.setValue(percent);
    }

    /**
     * Only the meter's maxValue field is set; the display changes with the next setValue.
     */
    public final void setProgressMaximum(int max) {
        progressMeter.maxValue = max;
    }


    /**
     * Dispatches on the action command. List and category commands work on the parallel vectors
     * and hexList. CLOSE and REFRESH touch the port directly. Any other command first makes sure
     * the selected port is open, then stops the current uploader's timer and runs the port
     * operation.
     */
    @Override
    public final void actionPerformed(ActionEvent actionEvent) {

        Global.logger.debug("RP6Main.actionPerformed: " + actionEvent.getActionCommand());
        // While an operation is running, every command is ignored, including list edits and CLOSE.
        if (uploader.busy) {
            return;
        }
        // Replaces the selected entry with a newly chosen file. The chooser opens at that entry's
        // file if it still exists; otherwise an error is shown and the chooser opens at its
        // current directory.
        if (actionEvent.getActionCommand().equals("EDIT_ITEM")) {
            File dir = fileChooser.getCurrentDirectory();
            // Uses the selected row as the index into the current category's File vector.
            File f = (File) ((Vector) catFiles.get(currentCatIndex)).get(hexList.getSelectedIndex());
            if (!f.exists()) {
                Global.showErrorDialog(Global.messages.getString("error.fileNotFound")
                        + f.getName() + ")", Global.messages.getString("error.msgTitle"), 23);
            } else {
                // Passing a plain file makes JFileChooser open in the folder that holds it.
                fileChooser.setCurrentDirectory(f);
            }

            f = chooseHexFile();

            if (f != null) {
                // The new file keeps its old list index, so the order of the entries stays the
                // same.
                f = new File(f.getAbsolutePath());
                int index = hexList.getSelectedIndex();
                ((Vector) catFileNames.get(currentCatIndex)).set(index, f.getName());
                ((Vector) catFiles.get(currentCatIndex)).set(index, f);
                // setListData clears the list selection, so the edited row is selected again right
                // after.
                hexList.setListData((Vector) catFileNames.get(currentCatIndex));
                hexList.setSelectedIndex(index);
            }
            // The chooser's directory goes back to where it was before the edit; chooseHexFile has
            // still stored the picked folder in Global.lastDirectory.
            fileChooser.setCurrentDirectory(dir);
        } else if (actionEvent.getActionCommand().equals("ADD_CAT")) {
            // A null answer (dialog cancelled) adds nothing.
            String n = Global.askInput(Global.messages.getString("mod.loader.dialog.addCat"), Global.messages.getString("mod.loader.dialog.addCatTitle"));
            if (n != null) {
                // When no category exists yet, any first combo entry is dropped, so combo item k
                // and catNames index k name the same category.
                if (catNames.size() == 0) {
                    if (catCombo.getItemCount() > 0) {
                        catCombo.removeItemAt(0);
                    }
                }
                // The combo item is added before the vectors grow, so a selection event from
                // addItem on the first category finds catFileNames still empty and is ignored by
                // itemStateChanged.
                catNames.add(n);
                catCombo.addItem(n);
                catFileNames.add(new Vector());
                catFiles.add(new Vector());
                // A new category starts with row 0 as its saved selection.
                catSelections.add(0);
            }
        } else if (actionEvent.getActionCommand().equals("RENAME_CAT")) {
            // The current name is offered as the default text, and a cancelled dialog leaves
            // everything as it was.
            if (catNames.size() > 0) {
                if (catCombo.getItemCount() > 0) {
                    String n = Global.askInputWithDefault(Global.messages.getString("mod.loader.dialog.renameCat"), Global.messages.getString("mod.loader.dialog.renameCatTitle"), (String) catNames.get(currentCatIndex));
                    if (n != null) {
                        catNames.set(currentCatIndex, n);
                        // The listener is removed while the combo is rebuilt, so removeAllItems
                        // and addItem do not reach itemStateChanged and change currentCatIndex
                        // partway through; the old selection is set again before the listener
                        // returns.
                        catCombo.removeItemListener(this);
                        catCombo.removeAllItems();
                        for(String catName: (Vector<String>)catNames){
                            catCombo.addItem(catName);
                        }
                        catCombo.setSelectedIndex(currentCatIndex);
                        catCombo.addItemListener(this);
                    }
                }
            }
        } else if (actionEvent.getActionCommand().equals("REM_CAT")) {
            // Asks for confirmation with the category name, then removes the current category from
            // all four vectors and from the combo.
            if (catNames.size() > 0) {
                if (catCombo.getItemCount() > 0) {
                    if (Global.askYesNo(Global.messages.getString("mod.loader.dialog.removeCat1") + catNames.get(currentCatIndex) + Global.messages.getString("mod.loader.dialog.removeCat2"), Global.messages.getString("mod.loader.dialog.removeCatTitle"))) {
                        // Falls back to the first category when the default one is being removed; a
                        // default after it moves down with it.
                        if (Global.defaultCategory == currentCatIndex) {
                            Global.defaultCategory = 0;
                        } else if (Global.defaultCategory > currentCatIndex) {
                            Global.defaultCategory--;
                        }
                        // The vectors are trimmed before the combo item is removed, so any item
                        // event raised by the removal already sees the reduced vectors.
                        catSelections.remove(currentCatIndex);
                        catFileNames.remove(currentCatIndex);
                        catFiles.remove(currentCatIndex);
                        catNames.remove(currentCatIndex);
                        // Removing the combo item fires item events, but removing the first one
                        // reports the next item's index while the removed one is still in the
                        // combo, so the new selection is taken up again once it is gone. With no
                        // category left, the list is emptied.
                        catCombo.removeItemAt(currentCatIndex);
                        itemStateChanged(new ItemEvent(catCombo, ItemEvent.ITEM_STATE_CHANGED, catCombo.getSelectedItem(), ItemEvent.SELECTED));
                        if (catNames.size() == 0) {
                            hexList.setListData(new Vector());
                        }
                    }
                }
            }
        } else if (actionEvent.getActionCommand().equals("ADD_HEX")) {
            // A file picked while no category exists is shown an error and then dropped, and
            // nothing is stored.
            File f = chooseHexFile();
            if (f != null) {
                f = new File(f.getAbsolutePath());
                if (catFiles.size() == 0) {
                    Global.showErrorDialog(Global.messages.getString("mod.loader.dialog.addCatFirst"),
                            Global.messages.getString("error.msgTitle"), 23);
                    return;
                }
                ((Vector) catFileNames.get(currentCatIndex)).add(f.getName());
                ((Vector) catFiles.get(currentCatIndex)).add(f);
                // The list is rebound to the grown Vector, and the new last row, size minus one,
                // is selected; that selection also reaches valueChanged, which saves it for the
                // category.
                hexList.setListData((Vector) catFileNames.get(currentCatIndex));
                hexList.setSelectedIndex(((Vector) catFiles.get(currentCatIndex)).size() - 1);
                hexAddedTimer.start();
            }
        } else if (actionEvent.getActionCommand().equals("REM_HEX")) {
            // Both removals use the same index. The list model is a view of catFileNames, and its
            // selection is not touched until setListData, which clears it.
            if (!hexList.isSelectionEmpty()) {
                ((Vector) catFileNames.get(currentCatIndex)).remove(hexList.getSelectedIndex());
                ((Vector) catFiles.get(currentCatIndex)).remove(hexList.getSelectedIndex());
                hexList.setListData((Vector) catFileNames.get(currentCatIndex));
            }
        } else if (actionEvent.getActionCommand().equals("SHOW_HEX")) {
            if (hexList.isSelectionEmpty()) {
                Global.showErrorDialog(Global.messages.getString("mod.loader.dialog.errSelectHexFile"),
                        Global.messages.getString("error.msgTitle"), 11);
            } else {
                // Loads and parses the file to show its data, then switches to the hex view tab.
                loadHexFile((File) ((Vector) catFiles.get(currentCatIndex)).elementAt(hexList.getSelectedIndex()));
                Global.dialogParent.showTab(Global.hexPanel);
            }
        } else if (actionEvent.getActionCommand().equals("ITEM_UP")) {
            // Swaps row i with row i-1 in both vectors and moves the selection with it. For
            // example, with i = 3, rows 2 and 3 change places and row 2 becomes selected. Row 0
            // stays where it is.
            if (hexList.isSelectionEmpty()) {
                Global.showErrorDialog(Global.messages.getString("mod.loader.dialog.errSelectHexFile"),
                        Global.messages.getString("error.msgTitle"), 11);
            } else {
                Vector names = (Vector) catFileNames.get(currentCatIndex);
                Vector files = (Vector) catFiles.get(currentCatIndex);
                int i = hexList.getSelectedIndex();
                if (i > 0) {
                    File file = (File) files.get(i - 1);
                    String fName = (String) names.get(i - 1);
                    files.set(i - 1, files.get(i));
                    names.set(i - 1, names.get(i));
                    files.set(i, file);
                    names.set(i, fName);
                    hexList.setListData((Vector) catFileNames.get(currentCatIndex));
                    hexList.setSelectedIndex(i - 1);
                    // If the moved row now starts above the scroll position, the view is scrolled
                    // to put its top edge at the top.
                    Rectangle bounds = hexList.getCellBounds(i - 1, i - 1);
                    if (bounds.y < hexScroll.getVerticalScrollBar().getValue()) {
                        hexScroll.getViewport().setViewPosition(new Point(0, bounds.y));
                    }
                }
            }
        } else if (actionEvent.getActionCommand().equals("ITEM_DOWN")) {
            // The mirror of ITEM_UP, swapping row i with row i+1; the last row stays where it is.
            if (hexList.isSelectionEmpty()) {
                Global.showErrorDialog(Global.messages.getString("mod.loader.dialog.errSelectHexFile"),
                        Global.messages.getString("error.msgTitle"), 11);
            } else {
                Vector names = (Vector) catFileNames.get(currentCatIndex);
                Vector files = (Vector) catFiles.get(currentCatIndex);
                int i = hexList.getSelectedIndex();
                if (i < (names.size() - 1)) {
                    File file = (File) files.get(i + 1);
                    String fName = (String) names.get(i + 1);
                    files.set(i + 1, files.get(i));
                    names.set(i + 1, names.get(i));
                    files.set(i, file);
                    names.set(i, fName);
                    hexList.setListData((Vector) catFileNames.get(currentCatIndex));
                    hexList.setSelectedIndex(i + 1);
                    // Scrolls only if the row's bottom edge is below the visible part. For
                    // example, with y = 160, height = 16, scroll value 50 and visible height 120,
                    // 176 > 170, so the view moves to 160 + 16 + 4 − 120 = 60, leaving 4 pixels
                    // below the row.
                    Rectangle bounds = hexList.getCellBounds(i + 1, i + 1);
                    if ((bounds.y + bounds.height) > (hexScroll.getVerticalScrollBar().getValue() + hexScroll.getVisibleRect().height)) {
                        hexScroll.getViewport().setViewPosition(new Point(0, bounds.y + bounds.height + 4 - hexScroll.getVisibleRect().height));
                    }
                }
            }
        } else if (actionEvent.getActionCommand().equals("CLOSE")) {
            // LED menu items are disabled before the port is closed, and the status area reports
            // the closure.
            Global.dialogParent.setLedItemsEnabled(false);
            Global.serialPort.close();
            statusChanged("Port closed.");
        } else if (actionEvent.getActionCommand().equals("REFRESH")) {
            refreshPortList();
        } else {
            // Every other command needs an open port, so the selected one is opened if none is
            // open yet.
            if (!Global.serialPort.isOpen()) {
                connectSelectedPort();
            }

            if (Global.serialPort.isOpen()) {

                try {
                    if (Global.serialPort.getPortName() != null) {
                        // If the open port is not the one selected in portList, it is closed and
                        // the selected one is opened, with 100 ms pauses around the reopen. If
                        // that fails, the command stops here.
                        if (!(Global.serialPort.getPortName().equals(portList.getSelectedValue()))) {
                            Global.serialPort.close();
                            try {
                                Thread.sleep(100);
                            } catch (Exception timerInterruptedException) {
                                timerInterruptedException.printStackTrace();
                            }
                            connectSelectedPort();
                            try {
                                Thread.sleep(100);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (!Global.serialPort.isOpen()) {
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    Global.logger.error(e, "COMPORT ERROR");
                }

                // The outgoing uploader's timer is stopped before any command below replaces it or
                // uses the port.
                if (uploader != null) {
                    uploader.stopTimer();
                }

                // UPLOAD is its own if, not part of the chain below, so after it runs, the chain
                // is tested too and matches nothing.
                if (actionEvent.getActionCommand().equals("UPLOAD")) {
                    if (hexList.isSelectionEmpty()) {
                        Global.showErrorDialog(Global.messages.getString("mod.loader.dialog.errSelectHexFile"),
                                Global.messages.getString("error.msgTitle"), 12);
                    } else {
                        // loadHexFile leaves hexLoader.data null when the file is missing or
                        // cannot be parsed, and that skips the upload.
                        loadHexFile((File) ((Vector) catFiles.get(currentCatIndex)).elementAt(hexList.getSelectedIndex()));
                        if (hexLoader.data != null) {
                            // Order for each operation: detach the old uploader from the port,
                            // make a new one, register this panel, give it the port, pause, then
                            // start. setActive(true) lights the activity indicator before the
                            // transfer begins.
                            Global.serialPort.removeListener(uploader);
                            uploader = new WlanConfigurator();
                            uploader.addListener(this);
                            uploader.setPort(Global.serialPort);
                            try {
                                Thread.sleep(100);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            setActive(true);
                            uploader.startUpload(hexLoader.data);
                            // A plain upload must not trigger the start sequence in
                            // taskSucceeded.
                            autoStartPending = false;
                        }
                    }
                }

                // ===================================== Upload and Run ========
                if (actionEvent.getActionCommand().equals("UPLOAD_START")) {
                    // An empty selection shows an error and ends the command before any file is
                    // loaded.
                    if (hexList.isSelectionEmpty()) {
                        Global.showErrorDialog(Global.messages.getString("mod.loader.dialog.errSelectHexFile"),
                                Global.messages.getString("error.msgTitle"), 12);
                        return;
                    }

                    // -> choose hex file and load
                    loadHexFile((File) ((Vector) catFiles.get(currentCatIndex)).elementAt(hexList.getSelectedIndex()));
                    // Same sequence as UPLOAD, except that autoStartPending makes taskSucceeded
                    // start the program afterwards.
                    if (hexLoader.data != null) {
                        Global.serialPort.removeListener(uploader);
                        uploader = new WlanConfigurator();
                        uploader.addListener(this);
                        uploader.setPort(Global.serialPort);
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        setActive(true);
                        uploader.startUpload(hexLoader.data);
                        autoStartPending = true;
                    }
                } else if (actionEvent.getActionCommand().equals("ERASE")) {
                    // Same uploader swap as an upload, with a 150 ms pause, followed by an erase
                    // instead of a data transfer.
                    Global.serialPort.removeListener(uploader);
                    uploader = new WlanConfigurator();
                    uploader.addListener(this);
                    uploader.setPort(Global.serialPort);
                    setActive(true);
                    try {
                        Thread.sleep(150);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    uploader.startErase();
                } else if (actionEvent.getActionCommand().equals("HOLDINRESET")) {
                    // Checking the box toggles the reset line off, on, off, on, ending held in
                    // reset; unchecking releases it.
                    if (holdInResetBox.isSelected()) {
                        Global.serialPort.setReset(false);
                        Global.serialPort.setReset(true);
                        Global.serialPort.setReset(false);
                        Global.serialPort.setReset(true);
                    } else {
                        Global.serialPort.setReset(false);
                    }

                } else if (actionEvent.getActionCommand().equals("RESET")) {
                    // Asserts reset and releases it again at once.
                    Global.serialPort.setReset(true);
                    Global.serialPort.setReset(false);

                } else if (actionEvent.getActionCommand().equals("START")) {
                    // Only when software start is allowed. If the port is ready, hold-in-reset is
                    // cleared, reset is released and startPending is set; then up to about 1.1 s
                    // is spent waiting for onCharReceived to see a 'P'.
                    if (Global.allowSoftwareStart) {
                        if (Global.serialPort.isReady()) {
                            holdInResetBox.setSelected(false);
                            Global.serialPort.setReset(false);
                            startPending = true;
                        }
                        // The counter rises after each 100 ms sleep and the loop breaks when it
                        // passes 10, so at most 11 sleeps, 1100 ms, are spent. If startPending was
                        // never set, there is no wait.
                        int timer = 0;
                        try {
                            while (startPending) {
                                Thread.sleep(100);
                                timer++;
                                if (timer > 10) {
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The start character is sent whether the 'P' arrived or the wait timed
                        // out.
                        Global.serialPort.write("s");
                        Global.serialPort.flush();
                    }
                } else if (actionEvent.getActionCommand().equals("CONNECT")) {
                    // Clears the log, swaps in a fresh uploader, waits 150 ms and starts the
                    // connect sequence.
                    Global.logger.clear();
                    Global.serialPort.removeListener(uploader);
                    uploader = new WlanConfigurator();
                    uploader.addListener(this);
                    uploader.setPort(Global.serialPort);
                    try {
                        Thread.sleep(150);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    uploader.startConnect();
                } else if (actionEvent.getActionCommand().equals("OPEN")) {
                    // Swaps in a fresh uploader and pulses reset between two 150 ms pauses; no
                    // uploader operation is started.
                    Global.serialPort.removeListener(uploader);
                    uploader = new WlanConfigurator();
                    uploader.addListener(this);
                    uploader.setPort(Global.serialPort);
                    try {
                        Thread.sleep(150);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Global.serialPort.setReset(true);
                    Global.serialPort.setReset(false);
                    try {
                        Thread.sleep(150);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (actionEvent.getActionCommand().equals("ENABLE_LEDS")) {
                    // After the swap, reset is pulsed and 250 ms pass before the LED command is
                    // sent.
                    Global.serialPort.removeListener(uploader);
                    uploader = new WlanConfigurator();
                    uploader.addListener(this);
                    uploader.setPort(Global.serialPort);
                    try {
                        Thread.sleep(150);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Global.serialPort.setReset(true);
                    Global.serialPort.setReset(false);
                    try {
                        Thread.sleep(250);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    uploader.setLeds(true);
                } else if (actionEvent.getActionCommand().equals("DISABLE_LEDS")) {
                    // Same sequence as ENABLE_LEDS, sending false.
                    Global.serialPort.removeListener(uploader);
                    uploader = new WlanConfigurator();
                    uploader.addListener(this);
                    uploader.setPort(Global.serialPort);
                    try {
                        Thread.sleep(150);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Global.serialPort.setReset(true);
                    Global.serialPort.setReset(false);
                    try {
                        Thread.sleep(250);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    uploader.setLeds(false);
                }// WLAN events
                else if (actionEvent.getActionCommand().equals("WIFI_RESET_PASSTHROUGH")) {
                    // The WLAN commands swap in a fresh uploader and start at once, with no pause
                    // and no reset pulse.
                    Global.serialPort.removeListener(uploader);
                    uploader = new WlanConfigurator();
                    uploader.addListener(this);
                    uploader.setPort(Global.serialPort);
                    uploader.startWifiPassthroughReset();

                } else if (actionEvent.getActionCommand().equals("ENABLE_WIFI_PASSTHROUGH")) {
                    Global.serialPort.removeListener(uploader);
                    uploader = new WlanConfigurator();
                    uploader.addListener(this);
                    uploader.setPort(Global.serialPort);
                    uploader.startWifiPassthrough();

                } else if (actionEvent.getActionCommand().equals("WIFI_RESET")) {
                    Global.serialPort.removeListener(uploader);
                    uploader = new WlanConfigurator();
                    uploader.addListener(this);
                    uploader.setPort(Global.serialPort);
                    uploader.startWifiReset();
                } else if (actionEvent.getActionCommand().equals("INITIAL_WIFI_CONFIGURE")) {
                    // The configure commands switch to the boot panel tab first, then start with
                    // the flow file kept in Global.
                    Global.dialogParent.showTab(Global.bootPanel);
                    Global.serialPort.removeListener(uploader);
                    uploader = new WlanConfigurator();
                    uploader.addListener(this);
                    uploader.setPort(Global.serialPort);
                    uploader.startWifiSettings(Global.wifiInitFlowFile);
                } else if (actionEvent.getActionCommand().equals("INITIAL_WIFI_CONFIGURE_9600")) {
                    Global.dialogParent.showTab(Global.bootPanel);
                    Global.serialPort.removeListener(uploader);
                    uploader = new WlanConfigurator();
                    uploader.addListener(this);
                    uploader.setPort(Global.serialPort);
                    uploader.startWifiBaud9600();
                } else if (actionEvent.getActionCommand().equals("WIFI_CONFIGURE")) {
                    Global.dialogParent.showTab(Global.bootPanel);
                    Global.serialPort.removeListener(uploader);
                    uploader = new WlanConfigurator();
                    uploader.addListener(this);
                    uploader.setPort(Global.serialPort);
                    uploader.startWifiConfigure(Global.wifiDefaultsFlowFile);
                }
            }
        }
    }

    /**
     * Sets the activity indicator; updateUI makes the checkbox repaint with its new state.
     */
    public final void setActive(boolean active) {
        activeBox.setSelected(active);
        activeBox.updateUI();
    }

    /**
     * Also records state used elsewhere: the selected row is saved for the category, and the
     * category becomes Global.defaultCategory when the combo has a selection.
     */
    private void loadHexFile(final File file) {
        if (hexList.getSelectedIndex() != -1) {
            catSelections.set(currentCatIndex, hexList.getSelectedIndex());
        }

        if (catCombo.getSelectedIndex() != -1) {
            Global.defaultCategory = currentCatIndex;
        }

        try {
            // A successful parse leaves the result in hexLoader.data, which UPLOAD and
            // UPLOAD_START pass on.
            hexLoader.load(file.getAbsolutePath());

            // Global.sessionCounter restarts at 0 after each successful load.
            Global.sessionCounter = 0;

        } catch (FileNotFoundException ex) {
            // Both failure paths set hexLoader.data to null before showing the error, so a failed
            // load never sends data parsed from an earlier file.
            hexLoader.data = null;
            Global.showErrorDialog(Global.messages.getString("error.fileNotFound") + file.getName() + ")", Global.messages.getString("error.msgTitle"), 13);
        } catch (Exception ex1) {
            hexLoader.data = null;
            Global.logger.warn(ex1, "WRONG HEX FORMAT ERROR");  // FILE ERROR CHECK
            Global.showErrorDialog(Global.messages.getString("mod.loader.dialog.errWrongHexFormat") + file.getName() + ")", Global.messages.getString("error.msgTitle"), 14);
        }
    }

    /**
     * Opens the selected port at Global.baudLow and records its name in Global.defaultPort, or
     * null if opening failed. With nothing selected, an error dialog is shown.
     */
    public final void connectSelectedPort() {
        if (portList.getSelectedValue() != null) {
            Global.serialPort.open(portList.getSelectedValue().toString(), Global.baudLow);
            if (!Global.serialPort.isOpen()) {
                Global.defaultPort = null;
            } else {
                Global.defaultPort = portList.getSelectedValue().toString();
            }
        } else {
            Global.showErrorDialog(Global.messages.getString("mod.loader.dialog.errSelectPort"),
             Global.messages.getString("error.msgTitle"), 15);
        }
    }
    /**
     * Same as connectSelectedPort.
     */
    public final void connect() { connectSelectedPort(); }

    /**
     * Same as connectSelectedPort, except that nothing happens, with no dialog, when no port is
     * selected.
     */
    public final void tryConnectPort() {
        if (portList.getSelectedValue() != null) {
            Global.serialPort.open(portList.getSelectedValue().toString(), Global.baudLow);
            if (!Global.serialPort.isOpen()) {
                Global.defaultPort = null;
            } else {
                Global.defaultPort = portList.getSelectedValue().toString();
            }
        }
    }
    /**
     * Same as tryConnectPort.
     */
    public final void openPort() { tryConnectPort(); }

    /**
     * setListData clears the port selection, so a caller that needs one must select it again, as
     * the constructor does with Global.defaultPort.
     */
    private void refreshPortList() {
        if (Global.serialPort != null) {
            portNames = Global.serialPort.listPorts();
            portList.setListData(portNames);
        }
    }

    /**
     * Re-enables the refresh menu item, which onPortOpened disables, and clears the open
     * indicator.
     */
    @Override
    public final void onPortClosed() {
        Global.dialogParent.refreshItem.setEnabled(true);
        statusArea.setText("Comport closed!");
        statusArea.repaint();
        isOpenBox.setSelected(false);
        isOpenBox.updateUI();
    }

    /**
     * Nothing happens here; finished tasks are reported to this panel only through statusChanged
     * and taskSucceeded.
     */
    @Override
    public final void taskFinished(String msg) {
    }

    /**
     * While a port is open, the refresh menu item stays disabled.
     */
    @Override
    public final void onPortOpened() {
        Global.dialogParent.refreshItem.setEnabled(false);
        isOpenBox.setSelected(true);
        isOpenBox.updateUI();
    }

    /**
     * A 'P' from the target ends the start wait in START and taskSucceeded; every other
     * character is ignored here.
     */
    @Override
    public final synchronized void onCharReceived(char byteData) {
        if (startPending && byteData == 'P') {
            startPending = false;
        }
    }

    /**
     * Switches the list to the category selected in the combo and restores that category's saved
     * row. Events from other sources, and events while no category exists, are ignored.
     */
    @Override
    public final void itemStateChanged(ItemEvent event) {
        if (!(event.getSource().equals(catCombo))) {
            return;
        }
        // Returns early when there are no categories, so an event from the emptied combo after
        // REM_CAT changes nothing.
        if (catFileNames.size() <= 0 || catFileNames.size() < catCombo.getSelectedIndex()) {
            return;
        }

        // The combo index doubles as the category index, which relies on ADD_CAT, RENAME_CAT and
        // REM_CAT keeping combo items and catNames in the same order.
        currentCatIndex = catCombo.getSelectedIndex();
        if (currentCatIndex < catFileNames.size()) {
            hexList.setListData((Vector) catFileNames.get(currentCatIndex));
            // The saved selection is an Integer, since ADD_CAT stores the int 0 and valueChanged
            // stores getSelectedIndex, both autoboxed.
            hexList.setSelectedIndex((Integer) catSelections.get(currentCatIndex));
        }
    }

    /**
     * A value of -1 comes from a cleared selection, for example after setListData, and is not
     * saved, so the category keeps its last real row.
     */
    @Override
    public final void valueChanged(ListSelectionEvent event) {
        if (hexList.getSelectedIndex() != -1) {
            catSelections.set(currentCatIndex, hexList.getSelectedIndex());
        }
    }

    /**
     * Returns the picked file, or null when the dialog is cancelled.
     */
    private File chooseHexFile() {
        // Refreshes the chooser's look and feel before each display, so it matches the current UI
        // settings.
        SwingUtilities.updateComponentTreeUI(fileChooser);

        if (fileChooser.showOpenDialog(this) == JFileChooser.CANCEL_OPTION) {
            return null;
        }

        // The parent folder is stored, so the next chooser opens there.
        Global.lastDirectory = fileChooser.getSelectedFile().getParent();
        return fileChooser.getSelectedFile();
    }

    /**
     * Runs the same start sequence as START, but only after an UPLOAD_START. The flag is cleared
     * at the end either way, so one upload starts the program at most once.
     */
    @Override
    public final void taskSucceeded() {
        if (autoStartPending) {
            if (Global.allowSoftwareStart) {
                try {
                    // A fixed 550 ms pause comes before reset is released and the wait for 'P'
                    // begins.
                    Thread.sleep(550);
                } catch (InterruptedException ex) {
                }
                if (Global.serialPort.isReady()) {
                    holdInResetBox.setSelected(false);
                    Global.serialPort.setReset(false);
                    startPending = true;
                }
                // Same bound as START: at most 11 sleeps of 100 ms, 1100 ms, before "s" is sent
                // anyway.
                int timer = 0;
                try {
                    while (startPending) {
                        Thread.sleep(100);
                        timer++;
                        if (timer > 10) {
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Global.logger.info("Autostart after upload...");
                Global.serialPort.write("s");
                Global.serialPort.flush();
            }
            autoStartPending = false;
        }
    }

    /**
     * Replaces the whole status text with the latest message; earlier messages are not kept.
     */
    @Override
    public final void statusChanged(String text) {
        statusArea.setText(text);
        statusArea.repaint();
    }
}
