/*
 * Swing panel that keeps a list of network host entries and named categories of hex files, and
 * runs bootloader operations on a target over the WiFly connection: upload, upload and start,
 * erase, reset, start, target detection and RSSI refresh. Buttons, menu items and check boxes all
 * report to actionPerformed. It either edits the lists directly or, for target operations, makes
 * sure a connection to the selected entry is open, stores an operation code in mode and calls
 * runTask, which starts a new thread with a MilerexTask for this panel. runPendingOperation
 * performs the step named by mode, mostly through a new MileRex session with this panel as
 * listener; taskSucceeded and taskFinished then return mode to 255 (idle), chain a start after an
 * upload or schedule a retry, and onData reports the READY line the start step waits for. The
 * per-category data sits in four Vectors that must stay index-aligned with each other and with
 * categoryCombo.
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
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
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
 * Serves as its own listener for every control: actionPerformed handles buttons, menu items and
 * check boxes, itemStateChanged handles the category combo, and valueChanged handles the hex list;
 * the WiFly and status callbacks come from the loader and the MileRex sessions it creates.
 */
public final class MilerexPanel extends BasePanel implements WiFlyListener, StatusListener, ActionListener, ItemListener, ListSelectionListener
{
//********** LEFT PANEL ********* Connection Button Panel *******

	private javax.swing.JPanel connectionButtonPanel = new JPanel();
	/**
	 * Row under the host list: the two status check boxes on the left, the connection edit icons
	 * and the connect and close buttons on the right.
	 */
	private javax.swing.JPanel connectionRowPanel; 
		
//********** LEFT PANEL ********* Upload Panel *******
	
	private javax.swing.JPanel uploadPanel = new JPanel();
	/**
	 * Titled box holding the host list scroller above connectionRowPanel; it fills the top-left
	 * cell of the panel's grid.
	 */
	private javax.swing.JPanel connectionsPanel; 
	private javax.swing.JPanel uploadButtonsPanel;
	private javax.swing.JPanel progressPanel;
	private javax.swing.JPanel eraseButtonPanel;
	private javax.swing.JPanel targetPanel;
	private javax.swing.JPanel uploadStatusPanel;
	private javax.swing.JPanel usbResetPanel;
	private javax.swing.JPanel rssiRowPanel;

//********* RIGHT PANEL Hex List Panel *******
	private javax.swing.JPanel hexListContainer = new JPanel();

//********* CONTROL PANEL BEHIND STATUS PANEL ******* 

	private javax.swing.JPanel statusPanel = new JPanel();
	/**
	 * openStatusPanel and activeStatusPanel each wrap one status check box at a fixed 125 by 18
	 * size so the two rows line up in statusPanel.
	 */
	private javax.swing.JPanel openStatusPanel = new JPanel();
	private javax.swing.JPanel activeStatusPanel = new JPanel();

//********** BUTTON PANEL ********* inside upload Panel *******

	private javax.swing.JPanel controlsPanel = new JPanel();

//********** BUTTON PANEL ********* inside Hex List Panel + 
//********** Panel inside Hex List Container Panel *******
	
	private javax.swing.JPanel hexButtonsPanel = new JPanel();
	/**
	 * Holds the category row at the top, the scrolled hex list in the middle and the hex edit
	 * buttons at the bottom.
	 */
	private javax.swing.JPanel hexListPane = new JPanel();
	
//*********** Category Selection ***********************
	
	private javax.swing.JPanel categoryPanel = new JPanel();

//*********** Category Button PANEL ********************
	
	private javax.swing.JPanel categoryButtonsPanel = new JPanel();

//*********** BUTTONS  ********************

	private CommandButton addHexButton              = new CommandButton(Global.messages.getString("mod.loader.addHex"),(byte)0);
	private CommandButton removeHexButton           = new CommandButton(Global.messages.getString("mod.loader.removeHex"),(byte)0);
	private CommandButton showHexButton             = new CommandButton(Global.messages.getString("mod.loader.showHexData"),(byte)0);

	private CommandButton loadButton                = new CommandButton(Global.messages.getString("mod.loader.load"),(byte)0);
	/**
	 * Unlike the other buttons, this label is a literal and is not looked up in Global.messages.
	 */
	private CommandButton startUploadButton         = new CommandButton("Up+Start",(byte)0);
	private CommandButton eraseButton               = new CommandButton(Global.messages.getString("mod.loader.erase"),(byte)0);
	private CommandButton resetButton               = new CommandButton(Global.messages.getString("mod.loader.reset"),(byte)0);
	private CommandButton startButton               = new CommandButton(Global.messages.getString("mod.loader.start"),(byte)0);

	/**
	 * CLOSE is handled before the connection and mode checks in actionPerformed, so it can end the
	 * link even while another operation is running.
	 */
	private CommandButton closeButton               = new CommandButton(Global.messages.getString("mod.loader.close"),(byte)0);
	private CommandButton connectButton             = new CommandButton(Global.messages.getString("mod.loader.connect"),(byte)0);
	
//*********** LIST OF IP ADDRESSES ********************	
	
	public JList        connectionList              = new JList();
	/**
	 * Single selection only; it shows the name Vector of the selected category, and its selected
	 * index addresses both the name and the File Vector of that category.
	 */
	public JList        hexList                     = new JList();

//*********** BORDERS  ********************

	private Border connectionBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),Global.messages.getString("mod.loader.selPort"));
	private Border uploadBorder     = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),Global.messages.getString("mod.loader.upload"));
	private Border addHexBorder     = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),Global.messages.getString("mod.loader.addSelectHex"));
	private Border targetBorder     = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),Global.messages.getString("mod.loader.targetControl"));
		
//*********** Other CONTROLS  *********************

	private PrefCheckBox openStatus                 = new PrefCheckBox(false,Global.messages.getString("mod.loader.isOpen_net"),0);
	/**
	 * activeStatus is changed only through setActiveStatus; each operation that starts a session
	 * sets it, and the constructor clears it.
	 */
	PrefCheckBox activeStatus            			= new PrefCheckBox(false,Global.messages.getString("mod.loader.active_net"),0);
	/**
	 * Empty-label check box beside the RSSI meter; clicking it sends REFRESH_RSSI, which runs
	 * operation 7.
	 */
	private PrefCheckBox rssiCheck                  = new PrefCheckBox(false,"",0);
	/**
	 * usbResetCheck is the USB reset option read by the fast start; its value goes into
	 * Global.useUSBReset.
	 */
	private PrefCheckBox usbResetCheck              = new PrefCheckBox(false,"Use USB RESET",1);
    
	/**
	 * Read-only status area: setStatusText replaces its text, while onStatus and the reset step
	 * append lines to it.
	 */
	private JTextArea statusText    				= new JTextArea("");

	/**
	 * Restricted to single files accepted by hexFileFilter, with the accept-all filter removed,
	 * and started in Global.lastDirectory.
	 */
	public JFileChooser fileChooser 				= new JFileChooser();
	private HexFileFilter hexFileFilter             = new HexFileFilter(); 
	/**
	 * Host strings backing connectionList; after each change the list is handed the Vector again
	 * with setListData so it shows the new contents. Duplicates are allowed.
	 */
	public Vector connections                       = new Vector();
	
	
	/**
	 * Category names. Entry i here, in hexNamesByCategory, in hexFilesByCategory and in
	 * selectedItemIndexes all belong to the same category, and the same i is the category's index
	 * in categoryCombo; ADD_CAT appends to all four and REM_CAT removes index i from all four.
	 */
	public Vector categories                        = new Vector();
	/**
	 * Integer per category holding the last selected hex index, so switching back to a category
	 * restores its selection. New categories start at 0.
	 */
	public Vector selectedItemIndexes               = new Vector();
	/**
	 * One inner Vector of display names per category, in the same order as the File Vector at the
	 * same index.
	 */
	public Vector hexNamesByCategory                = new Vector();
	/**
	 * One inner Vector of File objects per category; every add, replace, remove or swap is done on
	 * this and the name Vector together so the indexes keep matching.
	 */
	public Vector hexFilesByCategory                = new Vector();
	/**
	 * Index of the category whose hex files are shown; set from categoryCombo in itemStateChanged
	 * and used by every hex list command.
	 */
	private int selectedCategory                    = 0;
	
	/**
	 * ITEM_UP and ITEM_DOWN move its viewport so the moved entry stays visible.
	 */
	JScrollPane hexScrollPane;
	/**
	 * Upload progress meter; setProgress sets its value and setProgressMaximum replaces its
	 * maximum.
	 */
	private ProgressIndicator progressMeter				= new ProgressIndicator(190,18, 1023,true, "0x", "", new Color(10,20,70), Color.black,new Color(100,150,200),new Color(180,220,250), Color.white,0,1,Color.black);
	
	// This is a WLAN RSSI Meter with color and inverse meter!
	private ProgressIndicator wlanRssiMeter			= new ProgressIndicator(185,18, 80,false, "", "", new Color(10,20,70), Color.black,new Color(200,0,0),Color.black, Color.white,2,0,new Color(0,200,0));
		
	/**
	 * While its busy flag is set, actionPerformed ignores every command except USBRESET.
	 */
	private WlanConfigurator commandGuard           = new WlanConfigurator();

	/**
	 * Holds the data of the last hex file loaded by loadHexFile; a failed load leaves data null,
	 * and upload modes 1 and 2 then start nothing.
	 */
	HexUploader hexFile 							= new HexUploader();
	
	// internal states
	private boolean waitingForReady			        = false;
	/**
	 * Set by upload+start so that taskSucceeded follows the upload with the start step.
	 */
	private boolean startAfterUpload    	        = false;
	
//*********** COMBOBOX HEX CATEGORIES or Connections *************	
	
	public JComboBox categoryCombo = new JComboBox();
	
//*********** IconButton - Image Buttons *********************

	private IconButton addConnectionIcon;
	private IconButton removeConnectionIcon;
	private IconButton renameConnectionIcon;
	private IconButton addCategoryIcon;
	private IconButton removeCategoryIcon;
	private IconButton renameCategoryIcon;
	private IconButton moveUpIcon;
	private IconButton moveDownIcon;

	JPopupMenu     hexPopupMenu     = new JPopupMenu();
	private JMenuItem      showItem         = null;
	private JMenuItem      deleteItem 	    = null;
	private JMenuItem      editItem         = null;
	
	/**
	 * Restarted each time ADD_HEX adds a file to the current category.
	 */
	Timer hexAddedTimer             = new Timer(150, new HexAddedTimerListener(this));
		
	// RETRY SYSTEM
	private MileRex milerexSession;
	/**
	 * Number of timeout retries already made for the running upload or erase; each new command
	 * starts it at 0, and taskFinished allows a retry while it is below 2.
	 */
	private int retryCount       = 0;
	/**
	 * Byte offset a retried upload or erase resumes from; 0 means start from the beginning, and
	 * runPendingOperation clears it after starting the session.
	 */
	private int retryAddress     = 0; 

	
	/**
	 * Operation code shared by the event thread and the task threads: 1 upload, 2 upload then
	 * start, 3 erase, 4 wait for READY then start, 5 connect and detect target, 6 close, 7 refresh
	 * RSSI, 8 fast start, 9 reset, 255 idle. It stays 0 until the constructor completes and sets
	 * it to 255.
	 */
	int mode                                        = 0;
	/**
	 * Ticks every 350 ms once the constructor has finished building the panel.
	 */
	private javax.swing.Timer pollTimer             = new javax.swing.Timer(350, new PollTimerListener(this));

	/**
	 * Builds the whole layout and wires every control to this panel. If any button image fails to
	 * load it logs the exception and returns at once, so no listeners are attached, mode stays 0
	 * and the poll timer is not started.
	 */
	public MilerexPanel()
	{
		// chooseHexFile stores the folder of each chosen file in Global.lastDirectory, so a new
		// panel opens the chooser where the last file came from.
		fileChooser.setCurrentDirectory(new File( Global.lastDirectory ) );
		
		fileChooser.setSize(new Dimension(600,580));
		 // Customize the file chooser
	    fileChooser.setSize(600,580);
	    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    fileChooser.addChoosableFileFilter(hexFileFilter);
	    fileChooser.setAcceptAllFileFilterUsed(false);
	    fileChooser.setFileFilter(hexFileFilter);
	    
	    try
	    {
	    	// Each icon button gets three images read from the class path for its low, high and
	    	// pressed looks; the category and connection buttons reuse the same plus, change and x
	    	// images.
	    	addCategoryIcon = new IconButton(    ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_low.png")),
	    										 ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_high.png")),
	    										 ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_down.png"))
	    								  );
	    	
	    	renameCategoryIcon = new IconButton( ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_low.png")),
	    										 ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_high.png")),
	    										 ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_down.png"))
	    								  );
	    	
	    	removeCategoryIcon = new IconButton( ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_low.png")),
	    										 ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_high.png")),
	    										 ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_down.png"))
	    								  );
	    	
	    	
	    	addConnectionIcon = new IconButton(    ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_low.png")),
					 							  ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_high.png")),
					 							  ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_down.png"))
					 						  );

	    	renameConnectionIcon = new IconButton( ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_low.png")),
						 						   ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_high.png")),
						 						   ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_down.png"))
						 					   );
			
			removeConnectionIcon = new IconButton( ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_low.png")),
												   ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_high.png")),
												   ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_down.png"))
											);
			
			
			moveUpIcon = new IconButton( ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_up_low.png")),
										 ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_up_high.png")),
										 ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_up_down.png"))
										);
			
			moveDownIcon = new IconButton( ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_down_low.png")),
										 ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_down_high.png")),
										 ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_down_down.png"))
										 );


		}
	    catch(Exception e)
	    {
	    	Global.logger.logException( e, "Loading Button Images failed!" );
	    	return;
	    }
	    
	    
	    // All controls send their events to actionPerformed, which tells them apart only by the
	    // action command strings set below.
	    addHexButton.addActionListener(this);
	    showHexButton.addActionListener(this);
	    removeHexButton.addActionListener(this);
	    
		loadButton.addActionListener(this);
		startUploadButton.addActionListener(this);
		eraseButton.addActionListener(this);
		usbResetCheck.addActionListener(this);
		
		resetButton.addActionListener(this);
		startButton.addActionListener(this);
		
		addCategoryIcon.addActionListener(this);
		renameCategoryIcon.addActionListener(this);
		removeCategoryIcon.addActionListener(this);
	
		moveUpIcon.addActionListener(this);
		moveDownIcon.addActionListener(this);
		
		
		connectButton.addActionListener(this);
		addConnectionIcon.addActionListener(this);
		renameConnectionIcon.addActionListener(this);
		removeConnectionIcon.addActionListener(this);
		closeButton.addActionListener(this);
		
		addHexButton.setActionCommand("ADD_HEX");
		showHexButton.setActionCommand("SHOW_HEX");
		removeHexButton.setActionCommand("REM_HEX");
		
		loadButton.setActionCommand("UPLOAD");
		startUploadButton.setActionCommand("UPLOAD_START");
		eraseButton.setActionCommand("ERASE");

		rssiCheck.addActionListener( this );
		rssiCheck.setActionCommand("REFRESH_RSSI");
		rssiCheck.setVisible(true);
		rssiCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		rssiCheck.setFocusable(true);
		rssiCheck.detach();
		
		// USBRESET is the one command actionPerformed handles before the busy check, so the option
		// can be changed while an operation runs.
		usbResetCheck.setActionCommand("USBRESET");

		resetButton.setActionCommand("RESET");
		startButton.setActionCommand("START");
		
		addCategoryIcon.setActionCommand("ADD_CAT");
		renameCategoryIcon.setActionCommand("RENAME_CAT");
		removeCategoryIcon.setActionCommand("REM_CAT");
		
		moveUpIcon.setActionCommand("ITEM_UP");
		moveDownIcon.setActionCommand("ITEM_DOWN");
		
		connectButton.setActionCommand("CONNECT");
		addConnectionIcon.setActionCommand("ADD_CONNECTION");
		renameConnectionIcon.setActionCommand("RENAME_CONNECTION");
		removeConnectionIcon.setActionCommand("REMOVE_CONNECTION");
		closeButton.setActionCommand("CLOSE");
	
		addHexButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.addHex"));
		removeHexButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.removeHex"));
		showHexButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.showHexData"));
		loadButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.load"));
		startUploadButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.load_start"));
		eraseButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.erase"));
		resetButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.reset"));
		startButton.setToolTipText(Global.messages.getString("mod.loader.tooltips.start"));
		addCategoryIcon.setToolTipText(Global.messages.getString("mod.loader.tooltips.addCat"));
		renameCategoryIcon.setToolTipText(Global.messages.getString("mod.loader.tooltips.renameCat"));
		moveUpIcon.setToolTipText(Global.messages.getString("mod.loader.tooltips.itemUp"));
		moveDownIcon.setToolTipText(Global.messages.getString("mod.loader.tooltips.itemDown"));
		removeCategoryIcon.setToolTipText(Global.messages.getString("mod.loader.tooltips.remCat"));
        
		        
		
		// The host list always shows a vertical scroll bar, and its 345 by 70 size sets the width
		// of the left column.
		final JScrollPane scroller = new JScrollPane(connectionList,
				                                     JScrollPane.VERTICAL_SCROLLBAR_ALWAYS , 
				                                     JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
				                                     
				                                    );
		
		scroller.setPreferredSize(new Dimension(345,70));
		scroller.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		
        // HEX LIST
        hexScrollPane = new JScrollPane(hexList,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS , JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// valueChanged records each new selection in selectedItemIndexes for the current category.
		hexList.addListSelectionListener(this);
		hexList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// POP UP MENU addd

		editItem = new JMenuItem(Global.messages.getString("mod.loader.edit_item"));
		// The popup items reuse the button commands: showItem sends SHOW_HEX like showHexButton,
		// deleteItem sends REM_HEX like removeHexButton, and EDIT_ITEM is available only here.
		editItem.addActionListener(this);
		editItem.setActionCommand("EDIT_ITEM");
		hexPopupMenu.add(editItem);

		showItem = new JMenuItem(Global.messages.getString("mod.loader.show_item"));
		showItem.addActionListener(this);
		showItem.setActionCommand("SHOW_HEX");
		hexPopupMenu.add(showItem);
		
		hexPopupMenu.addSeparator();
		
		deleteItem = new JMenuItem(Global.messages.getString("mod.loader.delete_item"));
		deleteItem.addActionListener(this);
		deleteItem.setActionCommand("REM_HEX");
		hexPopupMenu.add(deleteItem);

		// The mouse listener receives this panel so it can reach hexList and hexPopupMenu.
		HexListMouseListener hexListMouse = new HexListMouseListener(this); 
		hexList.addMouseListener(hexListMouse);
		

		hexScrollPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		hexScrollPane.setAutoscrolls(true);
		hexScrollPane.getViewport().setAutoscrolls(true);
		
		openStatus.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		activeStatus.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		statusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		statusPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		
		openStatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		openStatusPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		activeStatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		activeStatusPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		openStatusPanel.setPreferredSize(new Dimension(125,18));
		openStatusPanel.add(openStatus);
		
		activeStatusPanel.setPreferredSize(new Dimension(125,18));
		activeStatusPanel.add(activeStatus);


		// Both status check boxes are display only: they take no focus and are set from code,
		// openStatus by the connection callbacks and activeStatus by setActiveStatus.
		openStatus.setFocusable(false);
		openStatus.detach();

		activeStatus.setFocusable(false);
		activeStatus.detach();

		// This BoxLayout replaces the FlowLayout given to statusPanel above and stacks the open
		// row over the active row.
		statusPanel.setLayout(new BoxLayout(statusPanel,BoxLayout.Y_AXIS));		
		statusPanel.add(openStatusPanel);
		statusPanel.add(activeStatusPanel);
		
		connectionRowPanel = new JPanel();
		connectionRowPanel.setLayout(new BoxLayout(connectionRowPanel,BoxLayout.X_AXIS));
		connectionRowPanel.add(statusPanel);
		
//      ---- Buttons for Connection Editing
		
		connectionButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		connectionButtonPanel.add(addConnectionIcon);
		connectionButtonPanel.add(renameConnectionIcon);
		connectionButtonPanel.add(removeConnectionIcon);
		connectionButtonPanel.add(connectButton);
		connectionButtonPanel.add(closeButton);
		
		connectionRowPanel.add(connectionButtonPanel);
	    
		connectionsPanel = new JPanel();
		
		connectionsPanel.setBorder(connectionBorder);
		
		connectionsPanel.setLayout(new BoxLayout(connectionsPanel,BoxLayout.Y_AXIS));
		connectionsPanel.add(scroller);
		connectionsPanel.add(connectionRowPanel);
		
	    connectionsPanel.setPreferredSize(new Dimension(345,40));
	    
	    
	    //StatusBar new
	    progressMeter.radix = 1;
		progressMeter.minDigits = 4;
	    progressMeter.setValue(0);
		progressMeter.refresh();
	    
		// Placeholder text until the first updateRssi call replaces it with the dBm reading.
		wlanRssiMeter.label = "WLAN RSSI";
		wlanRssiMeter.radix = 1;
		wlanRssiMeter.minDigits = 4;
		wlanRssiMeter.setValue(0);
		wlanRssiMeter.refresh();
		
		progressPanel = new JPanel();
		
		progressPanel.setPreferredSize(new Dimension(200,30));
		progressPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		progressPanel.add(progressMeter);
		controlsPanel.add(progressPanel);
		
		
		
		
		
		

		// Children stack top to bottom in the order they are added: progress meter, upload
		// buttons, erase button, target controls, status text, RSSI row.
		controlsPanel.setLayout(new BoxLayout(controlsPanel,BoxLayout.Y_AXIS));

		
		
		uploadButtonsPanel = new JPanel();
		
		uploadButtonsPanel.setPreferredSize(new Dimension(200,38));
		uploadButtonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		uploadButtonsPanel.add(loadButton);
		uploadButtonsPanel.add(startUploadButton);
		
		
		controlsPanel.add(uploadButtonsPanel);

		
		
		eraseButtonPanel = new JPanel();
		
		eraseButtonPanel.setPreferredSize(new Dimension(200,38));
		eraseButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		eraseButtonPanel.add(eraseButton);
		
		controlsPanel.add(eraseButtonPanel);
		
		
		
		
		
		
		
		targetPanel = new JPanel();
		
		targetPanel.setPreferredSize(new Dimension(200,100));
		targetPanel.setBorder(targetBorder);
		targetPanel.setLayout(new FlowLayout(FlowLayout.CENTER));


		usbResetPanel = new JPanel();
		usbResetPanel.setPreferredSize(new Dimension(190,30));
		usbResetPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		
		usbResetCheck.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		usbResetPanel.add(usbResetCheck);
		
		targetPanel.add(usbResetPanel);
		
		targetPanel.add(resetButton);
		targetPanel.add(startButton);
		

		controlsPanel.add(targetPanel);
		

		uploadStatusPanel = new JPanel();
		uploadStatusPanel.setPreferredSize(new Dimension(200,110));
		
		uploadStatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		
		uploadStatusPanel.add(new JLabel(Global.messages.getString("mod.loader.uploadStatus")));
		uploadStatusPanel.add(statusText);
		
		
		statusText.setPreferredSize(new Dimension(200,90));
		statusText.setEditable(false);
		statusText.setBorder(UiStyles.textBorder);
		statusText.setBackground(Color.black);
		statusText.setForeground(Color.white);
		

		controlsPanel.add(uploadStatusPanel);
		
		rssiRowPanel = new JPanel();
		rssiRowPanel.setLayout(new FlowLayout( FlowLayout.LEFT));
		
		rssiRowPanel.add(wlanRssiMeter);
		rssiRowPanel.add(rssiCheck);
		controlsPanel.add(rssiRowPanel);
		

		uploadPanel.setLayout(new BorderLayout());
		
		uploadPanel.add(controlsPanel,BorderLayout.CENTER);
		
		hexButtonsPanel.setLayout(new FlowLayout( FlowLayout.LEFT ));
		hexButtonsPanel.add(addHexButton);
		hexButtonsPanel.add(removeHexButton);
		hexButtonsPanel.add(showHexButton);
		hexButtonsPanel.add(moveUpIcon);
		hexButtonsPanel.add(moveDownIcon);
		
		hexListPane.setLayout(new BorderLayout());
		hexListPane.setPreferredSize(new Dimension(345,120));
		
		categoryCombo.addItemListener(this);
		categoryCombo.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		
		addCategoryIcon.setPreferredSize(new Dimension(24,26));
		renameCategoryIcon.setPreferredSize(new Dimension(24,26));
		removeCategoryIcon.setPreferredSize(new Dimension(24,26));
		
		categoryButtonsPanel.setLayout(new FlowLayout());
		categoryButtonsPanel.add(addCategoryIcon);
		categoryButtonsPanel.add(renameCategoryIcon);
		categoryButtonsPanel.add(removeCategoryIcon);
		
		
		categoryPanel.setLayout(new BorderLayout());
		
		categoryPanel.add(categoryButtonsPanel, BorderLayout.EAST);
		categoryPanel.add(categoryCombo,BorderLayout.CENTER);
		

		hexListPane.add(categoryPanel,BorderLayout.NORTH);
		
		hexListPane.add(hexScrollPane,BorderLayout.CENTER);
		hexListPane.add(hexButtonsPanel,BorderLayout.SOUTH);
		
		// A single GridBag cell with fill BOTH lets hexListPane grow with its container in both
		// directions.
		GridBagLayout gridBag2 = new GridBagLayout();
		GridBagConstraints c2 = new GridBagConstraints();
		hexListContainer.setLayout(gridBag2);
		c2.fill    = GridBagConstraints.BOTH;
		c2.weightx = 2.0D;
		c2.weighty = 2.0D;
		c2.gridwidth = 1;
		c2.gridheight = 1;
		gridBag2.setConstraints(hexListPane,c2);
		hexListContainer.add(hexListPane);
		
		uploadPanel.setBorder(uploadBorder);
	    hexListContainer.setBorder(addHexBorder);
	    
	    // Outer grid: the host box at column 0 row 0, the upload controls filling the rest of the
	    // first row and every row below, and the hex list box at column 0 row 1, so the controls
	    // run down the right side beside both left boxes.
	    GridBagLayout      gridBag      = new GridBagLayout();
	    GridBagConstraints c            = new GridBagConstraints();

	    setLayout(gridBag);
	    c.fill   = GridBagConstraints.BOTH;
	    c.weightx = 1.0d;
	    c.gridwidth  = 1;
	    c.gridheight = 1;
	    c.weightx = 1.0d;
	    c.weighty = 1.0d;
	    
	    gridBag.setConstraints(connectionsPanel,c);
	    this.add(connectionsPanel);
	    
	    // REMAINDER in both directions makes uploadPanel span the remaining columns and rows.
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    c.gridheight = GridBagConstraints.REMAINDER;
	    gridBag.setConstraints(uploadPanel,c);
		this.add(uploadPanel);
		
	    // gridx and gridy are set explicitly because the previous constraints took the rest of the
	    // row; without them the hex box would not land under the host box.
	    c.gridx      = 0;
	    c.gridy      = 1;
	    c.gridheight = GridBagConstraints.REMAINDER;
	    c.gridwidth =  1;
	    
	    gridBag.setConstraints(hexListContainer,c);
	    this.add(hexListContainer);

	    activeStatus.setSelected( false );
	    activeStatus.updateUI();

	    // Registers this panel with Global.loader as a listener, so the loader can call the
	    // listener methods of this panel.
	    Global.loader.addListener(this);
	    
	    // restore the USB reset option
	    
	    usbResetCheck.setSelected(Global.useUSBReset );
		
		// Only now does the panel accept target commands, since actionPerformed refuses them
		// unless mode is 255, 8 or 4.
		mode = 255;
		
		// start poll timer
		pollTimer.start();
		
	}


	/**
	 * Sets the value only; the maximum comes from setProgressMaximum.
	 */
	public final void setProgress(int progress)
	{
		progressMeter.setValue(progress);
	}

	/**
	 * Replaces the meter maximum directly, without a refresh; the next setProgress shows the new
	 * scale.
	 */
	public final void setProgressMaximum( int max )
	{
		progressMeter.maxValue = max;
	}


	/**
	 * Takes the RSSI as a positive magnitude and shows it as a negative dBm reading, colouring the
	 * meter from green toward red and filling it less as the signal weakens.
	 */
	public final void updateRssi(int rssi)
	{
		// The label is built from the value as passed in, before the clamping below, so 95 reads
		// -95dBm.
		wlanRssiMeter.label = '-' + Integer.toString(rssi) + "dBm";
		
		// invert for percent
		if (rssi > 90) rssi = 90;
		// From here rssi is held between 0 and 90 for the colour and level arithmetic.
		if (rssi < 0) rssi = 0;
		
		// make color gradient!
		int gc = 255 - rssi;
		// The green part falls from 255 at rssi 0 to 165 at rssi 90, so the clamps never apply to
		// the clamped input.
		if (gc > 255) gc = 255;
		if (gc < 0) gc = 0;
		
		// rssi / 2 is integer division: rssi 1 gives 50 + 1*0 = 50, rssi 10 gives 50 + 10*5 = 100,
		// and rssi 40 gives 850, clamped to 250 red.
		int rc = 50 + rssi * (rssi / 2);
		if (rc > 250) rc = 250;
		if (rc < 0) rc = 0;
		
		wlanRssiMeter.fillColor = new Color(0,gc,0);
		wlanRssiMeter.backColor = new Color(rc,0,0);
		
		
		// Readings below 20 give (90 - rssi) + 10 above 80 and are treated as 0, which yields the
		// full level of 80.
		if( (90 - rssi)+10 > 80) rssi = 0;
		
		// The level is 110 - 1.25*rssi, clamped to 0..80: rssi 20 gives 85, shown as 80; rssi 40
		// gives 60; rssi 90 gives -2.5, cast to -2 and shown as 0.
		int level = (int) (100- rssi*1.25 + 10);
		
		if( level > 80) level = 80;
		if( level < 0) level = 0;
		
		wlanRssiMeter.setValue(level);
	}


	/**
	 * Handles every command in a fixed order: USBRESET, the busy guard, then list and category
	 * editing, which returns without touching the network, then CLOSE. Only after that does it
	 * open or switch the connection and check mode, and then it starts the target commands by
	 * setting mode and calling runTask.
	 */
	@Override
	public final void actionPerformed(ActionEvent e)
	{		
		
		Global.logger.debug( "RP6Main.actionPerformed: " + e.getActionCommand() );

		if( e.getActionCommand().equals("USBRESET"))
		{
			Global.useUSBReset = usbResetCheck.isSelected();
			return;
		}
		
		// Every command below this point, including list editing, is dropped while the
		// configurator reports busy.
		if( commandGuard.busy )return;  // do not allow new commands, if busy...
		
		// connection list actions: add, rename, remove
		if (e.getActionCommand().equals("ADD_CONNECTION")) 
		{
			// askInputWithDefault returning null is treated as cancel, and nothing is added.
			String host = Global.askInputWithDefault("Enter Hostname:Port e.g. 192.168.10.171:2000","Enter Host","192.168.10.171:2000" );
		
			if( host != null )
			{
				addConnection( host );
			}
			return;
		}

		if (e.getActionCommand().equals("RENAME_CONNECTION")) 
		{
			// Renaming needs a selected entry; editConnection overwrites that entry in place.
			if( connectionList.getSelectedValue() == null ) return;

			String host = Global.askInputWithDefault("Enter Hostname:Port e.g. 192.168.10.171:2000","Enter Host",connectionList.getSelectedValue().toString() );
		
			// change this entry
			
			
			if( host != null && connectionList.getSelectedValue() != null )
			{
				editConnection( host );
			}
			
			return;
		}

		if (e.getActionCommand().equals("REMOVE_CONNECTION")) 
		{
			
			if( connectionList.getSelectedValue() != null )
			{
				// The selected entry is removed by value, so with duplicate hosts the first equal
				// string in connections goes, not necessarily the selected row.
				removeConnection( connectionList.getSelectedValue().toString() );
			}
			
			return;
		}
		
		if( e.getActionCommand().equals("EDIT_ITEM"))
		{
			// The chooser directory is saved here and restored after editing, so picking a
			// replacement file does not move the chooser's starting folder for later adds.
			File oldPath = fileChooser.getCurrentDirectory();

			// The file being replaced is read through hexList's selected index in the current
			// category.
			File oldHexFile = ((File)((Vector)hexFilesByCategory.get(selectedCategory)).get(hexList.getSelectedIndex()));
			
			if( !oldHexFile.exists() )
			{
				Global.showErrorDialog( Global.messages.getString("error.fileNotFound") + oldHexFile.getName() + ")",Global.messages.getString("error.msgTitle"),23 );
			}
			else
			{
				// Given a file, JFileChooser opens in that file's parent folder, so the dialog
				// starts next to the file being replaced.
				fileChooser.setCurrentDirectory(oldHexFile);
			}
			
			File hexFileName = chooseHexFile();

			if( hexFileName !=null )
			{
				// The name and the File are replaced at the same index in both Vectors, then the
				// list is refreshed and the edited row reselected.
				File newHexFile = new File( hexFileName.getAbsolutePath() );
				int index = hexList.getSelectedIndex();

				((Vector)hexNamesByCategory.get(selectedCategory)).set(index,newHexFile.getName());
				((Vector)hexFilesByCategory.get(selectedCategory)).set(index,newHexFile);

				hexList.setListData((Vector)hexNamesByCategory.get(selectedCategory));
				hexList.setSelectedIndex( index );
				
			}
			
			fileChooser.setCurrentDirectory(oldPath);

			return;
		}
		else if( e.getActionCommand().equals("ADD_CAT"))
		{
			// A null result means the dialog was cancelled, and nothing changes.
			String catName = Global.askInput(Global.messages.getString("mod.loader.dialog.addCat"),Global.messages.getString("mod.loader.dialog.addCatTitle"));

			if( catName != null)
			{
				// An item present in the combo while there are no categories is removed first, so
				// combo index i again matches categories index i once the first real category is
				// added.
				if( categories.size() == 0 && categoryCombo.getItemCount() > 0 )
				{
					categoryCombo.removeItemAt(0);
				}

				categories.add(catName);
				categoryCombo.addItem(catName);
				
				hexNamesByCategory.add(new Vector());
				hexFilesByCategory.add(new Vector());
				// Autoboxed Integer 0, which itemStateChanged later casts back to Integer to
				// restore the selection.
				selectedItemIndexes.add(0);
				
			}
			return;
		}
		else if( e.getActionCommand().equals("RENAME_CAT"))
		{

			// Nothing to rename while there are no categories or the combo is empty.
			if(categories.size() > 0 && categoryCombo.getItemCount() > 0)
			{
				String catName =  Global.askInputWithDefault(
														Global.messages.getString("mod.loader.dialog.renameCat"),
														Global.messages.getString("mod.loader.dialog.renameCatTitle"),
														(String)categories.get(selectedCategory));
				if( catName != null)
				{
					categories.set(selectedCategory,catName);
					// The listener is detached while the combo is rebuilt, so removeAllItems and
					// addItem cannot fire itemStateChanged and move selectedCategory; the renamed
					// entry is reselected before the listener is attached again.
					categoryCombo.removeItemListener(this);
					categoryCombo.removeAllItems();

					Iterator nameIterator = categories.iterator();
					while(nameIterator.hasNext())
					{
						categoryCombo.addItem(nameIterator.next());
					}
					categoryCombo.setSelectedIndex(selectedCategory);
					categoryCombo.addItemListener(this);
				}
			}
			return;

		}
		else if( e.getActionCommand().equals("REM_CAT"))
		{
			if(categories.size() > 0 && categoryCombo.getItemCount() > 0)
			{
				if( Global.askYesNo(
						Global.messages.getString("mod.loader.dialog.removeCat1") + categories.get(selectedCategory) + Global.messages.getString("mod.loader.dialog.removeCat2"),
						Global.messages.getString("mod.loader.dialog.removeCatTitle")))
				{
					// A default pointing at the removed category falls back to 0; one after it
					// moves down with it.
					if( Global.defaultCategoryNet == selectedCategory) Global.defaultCategoryNet = 0;
					else if( Global.defaultCategoryNet > selectedCategory) Global.defaultCategoryNet--;
					// All four parallel Vectors and the combo lose the same index, keeping their
					// indexes aligned.
					selectedItemIndexes.remove(selectedCategory);
					hexNamesByCategory.remove(selectedCategory);
					hexFilesByCategory.remove(selectedCategory);
					categories.remove(selectedCategory);
					categoryCombo.removeItemAt(selectedCategory);
					// Removing the first item reports the next item's index while the removed one
					// is still in the combo, so the new selection is taken up again once it is
					// gone. With no category left, the list is emptied.
					itemStateChanged(new ItemEvent(categoryCombo, ItemEvent.ITEM_STATE_CHANGED, categoryCombo.getSelectedItem(), ItemEvent.SELECTED));
					// With no category left the list gets an empty Vector, as there is no category
					// Vector left to show.
					if( categories.size() == 0) hexList.setListData(new Vector());
				}
			}
			return;

		}
		else if( e.getActionCommand().equals("ADD_HEX"))
		{
			// The chooser opens before the category check, so without any category the chosen file
			// is dropped after the error dialog.
			File hexFileName = chooseHexFile();

			if( hexFileName !=null )
			{
				File newHexFile = new File( hexFileName.getAbsolutePath() );
				
				if(hexFilesByCategory.size() == 0)
				{
					Global.showErrorDialog(
										Global.messages.getString("mod.loader.dialog.addCatFirst"),
										Global.messages.getString("error.msgTitle"),
										23 );
					return;
				}
				
				((Vector)hexNamesByCategory.get(selectedCategory)).add( newHexFile.getName() );
				((Vector)hexFilesByCategory.get(selectedCategory)).add( newHexFile );
				hexList.setListData((Vector)hexNamesByCategory.get(selectedCategory));
				// The new file is appended at the end, so the last index selects it.
				hexList.setSelectedIndex( ((Vector)hexFilesByCategory.get(selectedCategory)).size() - 1 );
				
				hexAddedTimer.start();				
			}
			return;
		}
		else if( e.getActionCommand().equals("REM_HEX"))
		{
			// The list is refreshed only after both removals, so the selected index read twice is
			// the same and both Vectors lose the same entry.
			if( !hexList.isSelectionEmpty() )
			{
				((Vector)hexNamesByCategory.get(selectedCategory)).remove( hexList.getSelectedIndex() );
				((Vector)hexFilesByCategory.get(selectedCategory)).remove( hexList.getSelectedIndex() );
				hexList.setListData((Vector)hexNamesByCategory.get(selectedCategory));
			}
			return;
		}
		else if( e.getActionCommand().equals("SHOW_HEX"))
		{

			if( !hexList.isSelectionEmpty() )
			{
				// Loads the selected file into hexFile and switches the main dialog to
				// Global.hexPanel; the panel is shown even if the load failed.
				loadHexFile(((File)((Vector)hexFilesByCategory.get(selectedCategory)).elementAt( hexList.getSelectedIndex())));
				Global.dialogParent.showPanel(Global.hexPanel);
			}
			else
			{
				Global.showErrorDialog(
									Global.messages.getString("mod.loader.dialog.errSelectHexFile"),
									Global.messages.getString("error.msgTitle"),11 );
			}
			return;
		}
		else if( e.getActionCommand().equals("ITEM_UP"))
		{
			// ITEM_UP needs a selected row; otherwise it shows the same error as SHOW_HEX.
			if( hexList.isSelectionEmpty() )
			{
				Global.showErrorDialog(
									Global.messages.getString("mod.loader.dialog.errSelectHexFile"),
									Global.messages.getString("error.msgTitle"),11 );	
				return;
			}
			Vector vHexNames = (Vector)hexNamesByCategory.get(selectedCategory);
			Vector vFilenames = (Vector)hexFilesByCategory.get(selectedCategory);
			int selectedIndex;
			// Row 0 cannot move up. Otherwise the entry swaps with the one above in both Vectors:
			// with A, B, C and C selected, the order becomes A, C, B and the selection moves to
			// index 1.
			if( (selectedIndex = hexList.getSelectedIndex()) > 0)
			{
				File beforeFileAt = (File)vFilenames.get(selectedIndex - 1);
				String strHexName = (String)vHexNames.get(selectedIndex - 1);
				
				vFilenames.set(selectedIndex - 1, vFilenames.get(selectedIndex));
				vHexNames.set(selectedIndex - 1,vHexNames.get(selectedIndex));
				
				vFilenames.set(selectedIndex,beforeFileAt);
				vHexNames.set(selectedIndex,strHexName);
				
				hexList.setListData((Vector)hexNamesByCategory.get(selectedCategory));
				hexList.setSelectedIndex(selectedIndex - 1);
				Rectangle bounds = hexList.getCellBounds(selectedIndex - 1 ,selectedIndex - 1);
				// The scroll bar value is the top of the visible area, so a moved row that now
				// starts above it is scrolled to the top.
				if( bounds.y < hexScrollPane.getVerticalScrollBar().getValue() )
					hexScrollPane.getViewport().setViewPosition(new Point(0,bounds.y));
			}
			return;

		}
		else if( e.getActionCommand().equals("ITEM_DOWN"))
		{
			if( hexList.isSelectionEmpty() )
			{
				Global.showErrorDialog(
									Global.messages.getString("mod.loader.dialog.errSelectHexFile"),
									Global.messages.getString("error.msgTitle"),11 );	
				return;
			}
			Vector vHexNames = (Vector)hexNamesByCategory.get(selectedCategory);
			Vector vFilenames = (Vector)hexFilesByCategory.get(selectedCategory);
			int selectedIndex;
			// The last row cannot move down. Otherwise the entry swaps with the one below in both
			// Vectors and the selection follows it.
			if( (selectedIndex = hexList.getSelectedIndex()) < vHexNames.size() - 1)
			{
				File afterFileAt = (File)vFilenames.get(selectedIndex + 1);
				String strHexName = (String)vHexNames.get(selectedIndex + 1);
				
				vFilenames.set(selectedIndex + 1, vFilenames.get(selectedIndex));
				vHexNames.set(selectedIndex + 1,vHexNames.get(selectedIndex));
				
				vFilenames.set(selectedIndex,afterFileAt);
				vHexNames.set(selectedIndex,strHexName);
				
				hexList.setListData((Vector)hexNamesByCategory.get(selectedCategory));
				hexList.setSelectedIndex(selectedIndex + 1);
				Rectangle bounds = hexList.getCellBounds(selectedIndex + 1 ,selectedIndex + 1 );
				// If the moved row's bottom edge lies below the visible area, the view is moved so
				// that edge plus 4 px sits at the bottom: a row at y 100, 18 high, with view top 0
				// and 80 visible, gives a new top of 100 + 18 + 4 - 80 = 42.
				if((bounds.y + bounds.height) > (hexScrollPane.getVerticalScrollBar().getValue() + hexScrollPane.getVisibleRect().height))
				{
					hexScrollPane.getViewport().setViewPosition(
							new Point(0,( bounds.y + bounds.height + 4 - hexScrollPane.getVisibleRect().height )));
				}
			}
			return;
		}
		else if (e.getActionCommand().equals("CLOSE")) 
		{
			// kill netwrk connection	
			retryCount = 0;
			// Close runs as operation 6 in a task thread, whatever operation may be running.
			mode  = 6;
			runTask();
			return;
		} 
		
		// if not connected, auto connect!
		if (!WiFlyConnection.isConnected()) 
		{
			// connectSelected waits up to about 310 ms itself; this loop then waits up to 101 more
			// 10 ms sleeps, about 1 s, on the calling thread before giving up.
			connectSelected();
			
			int cnt = 0;
			
			while( !WiFlyConnection.isConnected())
			{
				try
				{
					Thread.sleep(10);
				}
				catch (Exception ex)
				{
					
					ex.printStackTrace();
				}
				cnt++;
				
				if( cnt > 100) break;
			}
		}
		

		// if still not connected, give up
		if (!WiFlyConnection.isConnected()) 
			return;
		
		try
		{
			// If the open connection goes to a different address than the selected list entry, it
			// is dropped and the selected one is connected, with 100 ms pauses around the switch.
			// While a command runs (see the busy check below), the connection it uses is kept.
			if( WiFlyConnection.getAddress() != null && !WiFlyConnection.getAddress().equals(connectionList.getSelectedValue())
					&& ((mode == 255) || (mode == 8) || (mode == 4)))
			{
				// change connection...
				
				WiFlyConnection.disconnect();
				try
				{
					Thread.sleep(100);
				}
				catch (Exception ex)
				{
					
					ex.printStackTrace();
				}
				// connectSelected only connects while no connection is open, so the disconnect
				// above has to have taken effect for the switch to happen.
				connectSelected();
				
				try
				{
					Thread.sleep(100);
				}
				catch (Exception ex)
				{
					
					ex.printStackTrace();
				}
				
				// stop if the changed connection could not succeed
				if( !WiFlyConnection.isConnected()) return;
			}
		}
		catch (Exception ex2)
		{
			// A failure while switching is only logged, and the command then carries on with
			// whatever connection is open.
			Global.logger.logException(ex2, "Network ERROR" );
			
		}
		
		// OPEN_WIFI (File menu) only opens the link: the lines above connected the selected entry.
		if (e.getActionCommand().equals("OPEN_WIFI"))
			return;
		
		// New target commands run only when mode is idle (255), fast start (8) or waiting for
		// READY (4). Modes 1, 2 and 3 stay set until taskSucceeded or taskFinished ends them, so a
		// running upload or erase blocks new commands.
		if ((mode != 255) && (mode != 8) && (mode != 4)) 
		{
			Global.logger.print("A command is currently performed, please wait and try again... (or click on close!)", Color.red);
			return;
		}
		
		Global.loader.quiet = 0; // enable loader outputs here
		
		if( e.getActionCommand().equals("UPLOAD"))
		{
			if( !hexList.isSelectionEmpty() )
			{
				// The file is loaded before mode is set. If loading fails, hexFile.data is null,
				// and cases 1 and 2 then start nothing and return to idle.
				loadHexFile(((File)((Vector)hexFilesByCategory.get(selectedCategory)).elementAt(hexList.getSelectedIndex())));
				// Every new command starts with no retries made, so taskFinished gives it the full
				// allowance.
				retryCount = 0;
				mode  = 1;
				runTask();
			}
			else
			{
				Global.showErrorDialog(
									Global.messages.getString("mod.loader.dialog.errSelectHexFile"),
									Global.messages.getString("error.msgTitle"),12 );
			}
		}
		if( e.getActionCommand().equals("UPLOAD_START")) 
		{
			if( !hexList.isSelectionEmpty() )
			{
				loadHexFile(((File)((Vector)hexFilesByCategory.get(selectedCategory)).elementAt(hexList.getSelectedIndex())));
				retryCount = 0;
				mode  = 2;
				runTask();
			}
			else
			{
				Global.showErrorDialog(
									Global.messages.getString("mod.loader.dialog.errSelectHexFile"),
									Global.messages.getString("error.msgTitle"),12 );
			}
		}
		else if( e.getActionCommand().equals("ERASE"))
		{
			// Erase needs no hex file and runs without a selection.
			retryCount = 0;
			mode  = 3;
			runTask();
		}
		else if( e.getActionCommand().equals("RESET"))
		{
			retryCount = 0;
			mode  = 9;
			runTask();
		}
		else if( e.getActionCommand().equals("START"))
		{
			retryCount = 0;
			mode  = 8;
			runTask();
		}
		else if( e.getActionCommand().equals("CONNECT"))
		{
			retryCount = 0;
			mode = 5;
			runTask();
		}
		
		else if( e.getActionCommand().equals("REFRESH_RSSI"))
		{
			retryCount = 0;
			mode = 7;
			runTask();
		}
		else if( e.getActionCommand().equals("CLOSE"))
		{
		}
	}

	/**
	 * Sets the active check box and calls updateUI so the change is drawn.
	 */
	public final void setActiveStatus(boolean activeFlag)
	{
		activeStatus.setSelected( activeFlag );
		activeStatus.updateUI();
	}

	/**
	 * Before loading it records the current hex selection and makes the current category the
	 * default in Global.defaultCategoryNet, so these are kept even when loading fails.
	 */
	private void loadHexFile(File file)
	{
		if( hexList.getSelectedIndex()!= -1)
			selectedItemIndexes.set(selectedCategory,hexList.getSelectedIndex());
		if( categoryCombo.getSelectedIndex()!=-1)
			Global.defaultCategoryNet = selectedCategory;
		try
		{

			hexFile.load( file.getAbsolutePath() );
			// sessionCounter is set to 1 only after a successful load.
			Global.sessionCounter = 1;
		}
		catch( FileNotFoundException e1 )
		{
			// A missing file and a parse failure both leave hexFile.data null, which stops upload
			// modes 1 and 2, and each shows its own error dialog.
			hexFile.data = null;
			Global.showErrorDialog( Global.messages.getString("error.fileNotFound") + file.getName() + ")",Global.messages.getString("error.msgTitle"),13 );
		}
		catch( Exception e2 )
		{
			hexFile.data = null;
			Global.logger.reportException( e2, "WRONG HEX FORMAT ERROR" );
			Global.showErrorDialog( Global.messages.getString("mod.loader.dialog.errWrongHexFormat") + file.getName() + ")",Global.messages.getString("error.msgTitle"),14 );
		}
	}

	/**
	 * Connects to the selected host entry only when no connection is open and a row is selected.
	 * It can return still unconnected, so callers check WiFlyConnection.isConnected afterwards.
	 */
	private void connectSelected()
	{
		// if not connected, then connect to selected connection item:

		if( !WiFlyConnection.isConnected())
		{

			// nothing to connect to without a selected entry
			if (connectionList.getSelectedIndex() < 0)
			{
				return;
			}

			// Clears the log, points WiFlyConnection at the selected entry, asks the loader to
			// reconnect and records the entry as Global.lastIP before waiting.
			Global.logger.reset();
			WiFlyConnection.setAddress( connectionList.getSelectedValue().toString() );
			Global.loader.reconnect();
			Global.lastIP = connectionList.getSelectedValue().toString();
			
			// Waits up to 31 sleeps of 10 ms, about 310 ms, for the link to come up.
			int cnt = 0;
			
			while( !WiFlyConnection.isConnected())
			{
				try
				{
					Thread.sleep(10);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				cnt++;
				
				if( cnt > 30) break;
			}
			
		}
	}

	/**
	 * Appends the host at the end without checking for duplicates and refreshes the list.
	 */
	public final void addConnection(String host)
	{	
		Global.logger.info( "Add Connection Entry: " + host );
		connections.add( host );
		connectionList.setListData( connections );
	}

	/**
	 * Overwrites the selected row; actionPerformed calls it only after checking that a row is
	 * selected.
	 */
	private void editConnection( String newHost )
	{		
		int oldIndex = connectionList.getSelectedIndex();
		Global.logger.info( "Edit Connection Entry: " + newHost );
		connections.setElementAt(newHost,oldIndex);
		connectionList.setListData( connections );
	}

	/**
	 * Vector.remove(Object) drops only the first entry equal to the given string.
	 */
	private void removeConnection( String hostToRemove )
	{		
		Global.logger.info( "Remove Connection Entry: " + hostToRemove );
		connections.remove( hostToRemove );
		connectionList.setListData( connections );
	}

	/**
	 * Switches the hex list to the newly selected category and restores that category's saved
	 * selection. When the combo index equals the number of categories, selectedCategory is still
	 * updated but the list is left as it was.
	 */
	@Override
	public final void itemStateChanged(ItemEvent e)
	{

		if( e.getSource().equals(categoryCombo) && hexNamesByCategory.size() > 0 && hexNamesByCategory.size() >= categoryCombo.getSelectedIndex())
		{
			selectedCategory = categoryCombo.getSelectedIndex();
			if( selectedCategory < hexNamesByCategory.size() )
			{
				hexList.setListData((Vector)hexNamesByCategory.get(selectedCategory));
				hexList.setSelectedIndex((Integer)selectedItemIndexes.get(selectedCategory));
			}
		}

	}

	/**
	 * A cleared selection (-1) is ignored, so the category keeps its last selected index.
	 */
	@Override
	public final void valueChanged(ListSelectionEvent e1)
	{
		if( hexList.getSelectedIndex() != -1)
			selectedItemIndexes.set(selectedCategory,hexList.getSelectedIndex());
	}

	/**
	 * Returns to idle and resets the session's error count. When the finished upload was started
	 * by upload and start, it sets waitingForReady before starting operation 4, so a READY line
	 * that arrives during the wait is caught by onData.
	 */
	@Override
	public final void taskSucceeded()
	{
		mode = 255;
		if (milerexSession != null)
		{
			milerexSession.errorCount = 0;
		}

		if (startAfterUpload) 
		{
      startAfterUpload = false;
			waitingForReady = true;
			mode = 4;
			runTask();
			Global.logger.debug( "Milerex start program (fast) after upload...." );
		}
	}

	/**
	 * Status messages from a session replace the text area contents.
	 */
	@Override public final void statusChanged(String status) { setStatusText(status); }
	public final void setStatusText(String statusText1)
	{
		statusText.setText(statusText1);

		statusText.repaint();
	}
  
  /**
   * Handles the two failure messages: a bootload timeout during upload or erase is retried up to
   * twice, and a connection error aborts the running operation. Any other message, or either
   * message in another mode, leaves the state unchanged.
   */
  @Override
  public final void taskFinished(String nw_message)
  {
    
    if(nw_message.equals("WLAN BOOTLOAD TIMEOUT ERROR!"))
    {
      // Trace: the first timeout sees retryCount 0 and retries, the second sees 1 and retries, and
      // the third sees 2 and aborts. After an abort retryCount ends at 1 from the increment below,
      // but every command resets it to 0 first.
      if(mode == 1 || mode == 2  || mode == 3)
      {
        if (retryCount < 2) 
        {
          Global.logger.print( "########## Upload / Erase Selftest Program failed... Retry # " + retryCount + "...", Color.red);
          
          // allow some time for thread to settle down...
          
          for (int i=0; i<5; i++)
          {
            
            try
            {
              // About 50 ms of yields and short sleeps on the calling thread before the retry.
              Thread.yield();
              Thread.sleep(10);
              
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
          
          Global.logger.separator();
          
          // The error count is cleared only on the second retry; the first retry keeps the value
          // left by the failed session.
          if (retryCount > 0) 
          {
            milerexSession.errorCount = 0;
          }
          
          // prepare retry:
          if(milerexSession.currentAddr>1024) 
          {
            retryAddress = milerexSession.currentAddr-1024;
            Global.logger.print( "RETRY ADR: " + retryAddress,Color.pink);
          } 
          else 
          {
            retryAddress = 0;
          }
          
          // mode is left unchanged, so the task thread repeats the same upload or erase with the
          // new resume offset.
          runTask();
        } 
        else 
        {
          milerexSession.errorCount = 0;
          Global.logger.print( "########### Upload / Erase SELFTEST Program failed! Abort. Please retry manually. If this fails, check settings!", Color.red);
          // Abort: back to idle with retry state cleared, then an error dialog is shown.
          mode = 255;
          retryCount = 0;
          Global.logger.separator();
          retryAddress = 0;
          Global.showErrorDialog( 
                             "WIFI Module Software upload has failed!\nFirst thing to do: RETRY to upload it!\nCheck Network Settings, check WLAN Router, check Antennas!\nAlso check for disturbing signal sources!\nIf it still fails after two retrys, check Power Supply and Hardware!\n",
                             "WLAN UPLOAD ERROR",
                             678 );
          Global.logger.separator();
        }
        
        retryCount++;
        return;
      }
    }
    else if(nw_message.equals("WLAN CONNECTION ERROR!"))
    {
      // Aborts connect, RSSI refresh, upload and erase: the error count is cleared and mode
      // returns to idle, so new commands are accepted again.
      if(mode == 7 || mode == 5 || mode == 1 || mode == 2  || mode == 3)
      {
        milerexSession.errorCount= 0;
        Global.logger.print( "########### Action failed! Abort. Please retry manually. If this fails, check settings!", Color.red);
        mode = 255;
        retryCount = 0;
        Global.logger.separator();
      }
      
    }
    
  }
  
  /**
   * Returns null on cancel. Any other result updates Global.lastDirectory from the chosen file's
   * folder.
   */
  private File chooseHexFile()
	{
		File selectedFile = null;
		// Show dialog; this method does not return until dialog is closed
		SwingUtilities.updateComponentTreeUI(fileChooser);
		// The chooser's look and feel is refreshed right before it is shown so it matches the
		// current UI theme.
		int result = fileChooser.showOpenDialog(this);
		// Get the selected file
		if( result != JFileChooser.CANCEL_OPTION )
		{
			// The chosen file's folder becomes Global.lastDirectory.
			Global.lastDirectory = fileChooser.getSelectedFile().getParent();
			selectedFile = fileChooser.getSelectedFile();
		}
		return selectedFile;
	}

	/**
	 * Runs for every data line received but acts only while operation 4 is waiting: the first text
	 * containing [READY] clears the flag that case 4 polls, ending its wait early.
	 */
	@Override
	public final void onData(String msg)
	{
		if (waitingForReady && (msg.indexOf("[READY]") >= 0)) 
		{
			waitingForReady = false;
			Global.logger.notice("Got READY Message!");
			setStatusText("Start!");
		}
	}

	/**
	 * Called by the connection; it only updates the open check box.
	 */
	@Override
	public final void onConnected()
	{
		// openStatus mirrors the network connection state: selected on connect, cleared on
		// disconnect.
		openStatus.setSelected(true);
		openStatus.updateUI();
	}

	@Override
	public final void onDisconnected()
	{
		openStatus.setSelected(false);
		openStatus.updateUI();
	}

	/**
	 * Appends a short line for the four known timeout messages and ignores every other status.
	 */
	@Override
	public final void onStatus(String msg)
	{
		if (msg.equals("GET RESPONSE TIMEOUT!")) 
		{
			statusText.setText(statusText.getText() + "\nTIMEOUT!");
		}
		else if (msg.equals("WAIT RESPONSE TIMEOUT!")) 
		{
			statusText.setText(statusText.getText() + "\nTIMEOUT!");
		}
		else if (msg.equals("GET RESPONSE TIMEOUT - RETRY!")) 
		{
			statusText.setText(statusText.getText() + "\nTimeout Retry...");
		}
		else if (msg.equals("WAIT RESPONSE TIMEOUT - RETRY!")) 
		{
			statusText.setText(statusText.getText() + "\nTimeout Retry...");
		}

	}

	/**
	 * Performs the operation stored in mode; synchronized on this panel, so task threads run one
	 * operation at a time. Upload and erase leave mode set until taskSucceeded or taskFinished;
	 * the other operations set it back to 255 themselves.
	 */
	public final synchronized void runPendingOperation()
	{
		switch (mode) 
		{
			case 1: 
			{
				// Without loaded data nothing is started and mode returns to idle.
				if (hexFile.data != null)
				{
					// run milerex action in thread...
					milerexSession = new MileRex();
					// Every new session for upload and erase starts with errorCount 1.
					// taskSucceeded and the abort paths set it back to 0.
					milerexSession.errorCount = 1;
					// The new session reports back to this panel and talks through the shared
					// loader port.
					milerexSession.addListener(this);
					milerexSession.port = Global.loader;
					setActiveStatus(true);
			
					// A positive retryAddress is set only by taskFinished and makes the session
					// resume at that offset.
					if(retryAddress>0) 
					{
						Global.logger.print( "** RETRY ADR: " + retryAddress,Color.pink);
						milerexSession.resumeOffset = retryAddress;
					}
					
					// Plain upload clears the flag so a finished upload does not chain a start.
					startAfterUpload = false;
					milerexSession.upload(hexFile.data);
					// The resume offset is used only once; a later retry gets a fresh value from
					// taskFinished.
					retryAddress = 0;
				}
				else
				{
					// A failed file load ends here, returning to idle without creating a session.
					mode = 255;
				}

				break;
			}
			case 2: 
			{
				if (hexFile.data != null) 
				{
					setStatusText("Upload...");

					// run milerex action in thread...
					milerexSession = new MileRex();
					milerexSession.errorCount = 1;
					milerexSession.addListener(this);
					milerexSession.port = Global.loader;
					setActiveStatus(true);
		
					if (retryAddress > 0) 
					{
						Global.logger.print( "** RETRY ADR: " + retryAddress,Color.pink);
						
						milerexSession.resumeOffset = retryAddress;
					}
					
					// Set before upload() starts, which may end in taskSucceeded before it returns,
					// so taskSucceeded runs the start step afterwards.
					startAfterUpload = true;
					milerexSession.upload(hexFile.data);
					retryAddress = 0;
				}
				else
				{
					mode = 255;
				}

				break;
			}
			// Erase needs no hex data and always creates a session; like upload it can resume from
			// retryAddress after a timeout.
			case 3: 
			{
				setStatusText("Erase...");

				// run milerex action in thread...
				milerexSession = new MileRex();
				milerexSession.errorCount = 1;
				milerexSession.addListener(this);
				milerexSession.port = Global.loader;
				setActiveStatus(true);
	
	
				if (retryAddress > 0) 
				{
					Global.logger.print( "** RETRY ADR: " + retryAddress,Color.pink);
					milerexSession.resumeOffset = retryAddress;
				}
				
				milerexSession.eraseFlash();
				retryAddress = 0;
				break;
			}
			// After a 50 ms pause it waits up to 46 polls of 100 ms, about 4.6 s, for
			// onData to clear waitingForReady. start_program is written whether or not
			// READY arrived.
			case 4: 
			{		
				Global.logger.notice("Wait for Ready... ");
				setStatusText("Wait for Ready...");

				// Reaching the start step clears the retry counter left by the preceding upload.
				retryCount = 0;
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}

				try
				{
					int cnt = 0;
					while (waitingForReady)
					{

						Thread.sleep(100);
						cnt++;

						if (cnt > 45) break;
					}
				}
				catch (Exception ex1)
				{
					ex1.printStackTrace();
				}

				// The start command is written straight to the loader port, not through a
				// MileRex session.
				Global.logger.info( "Autostart after upload..." );
				// Start by port directly...
				Global.loader.write( "start_program\n" );

				// Back to idle once the start command has been written.
				mode = 255;

				break;
			}
			case 5: 
			{	
				Global.logger.debug( "Milerex Connect and receive ID...." );
				milerexSession = new MileRex();
				Global.logger.separator();
				milerexSession.addListener(this);
				milerexSession.port = Global.loader;
				setActiveStatus(true);

				// Target detection is started and mode is set to idle right away, so new commands
				// are accepted without waiting for it to finish.
				milerexSession.detectTarget();
				mode = 255;
				retryAddress = 0;
				break;
			}
			// REFRESH RSSI
			case 7: 
			{
				Global.logger.debug( "Milerex refreh RSSI...." );
				milerexSession = new MileRex();
				Global.logger.separator();
				milerexSession.addListener(this);
				milerexSession.port = Global.loader;
				setActiveStatus(true);

				// Like detection, the RSSI refresh is started and mode returns to idle at once.
				milerexSession.refreshRssi();
				mode = 255;
				break;
			}
			case 6: 
			{
				// Deactivates the main dialog, drops the network link, clears the log and resets
				// all retry state.
				Global.dialogParent.setActive(false);
				WiFlyConnection.disconnect();
				setStatusText("Network connection closed.");
				Global.logger.reset();
				mode = 255;
				retryCount = 0;
				retryAddress = 0;
				break;
			}
			case 8: 
			{
				Global.logger.debug( "Milerex start program (fast)...." );
				setStatusText("Starting Application...");
				milerexSession = new MileRex();
				Global.logger.separator();
						
				// With the USB reset option set, the serial port is opened if needed and its reset
				// line is held for 100 ms; if the port still is not open, the pulse is skipped and
				// the fast start goes ahead anyway.
				if (usbResetCheck.isSelected())
				{
					if (!Global.serialPort.isOpen()) Global.fileListPanel.openPort();
					if (Global.serialPort.isOpen()) 
					{
						Global.serialPort.setResetLine(true);
						try
						{
							Thread.sleep(100);
						}
						catch (Exception ec1)
						{
							ec1.printStackTrace();
						}
						  
						Global.serialPort.setResetLine(false);
					}
				}
	
				milerexSession.addListener(this);
				milerexSession.port = Global.loader;
				setActiveStatus(true);

				// After starting the fast start, control falls into default, which sets mode back
				// to 255.
				milerexSession.wifiFastStart();
	      
	    		   // FALL TROUGH - no break!
			}
			default: 
			{
				mode = 255;
				break;
			}
			// Reports success in the status area only when resetModule returns a value above 0.
			case 9: 
			{
				setStatusText("Reset Microcontroller...");
				
				if( Global.loader.resetModule( 1, true ) > 0 )
				{
					statusText.setText(statusText.getText() + "\n" + "OK!");
				}
				
				mode = 255;
				break;
			}

			// Idle: nothing to do.
			case 255: 
			{
				break;
			}
		}

	}

  /**
   * Each call starts a fresh thread for a MilerexTask built on this panel; it does not wait for
   * that thread to finish.
   */
  private synchronized void runTask()
  {
    Thread task  = new Thread(new MilerexTask(this));
    task.start();
  }
                          
}
