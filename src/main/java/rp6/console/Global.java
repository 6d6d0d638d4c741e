package rp6.console;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Global settings, shared components and dialog helpers.
 */
public final class Global {
    private static String buildDate = "12.07.2010";
    public static String version = "1.5h";

    //Global Settings/Preferences:
    public static String themeDir = "themes/metal/";
    public static String loaderConfigFile = "config/rp6loader.cfg";
    private static String filesConfigFile = "config/files.cfg";
    private static String boardsConfigFile = "config/boards.cfg";
    private static SortedProperties settings = new SortedProperties(); //Properties
    public static PropertyResourceBundle messages;
    public static String language = "en_EN";
    private static String i18nDir = "i18n/";
    private static String i18nConfigFile = "i18n/i18n.cfg";

    public static Vector<String> langCodes;
    public static Vector<String> langNames;

    //Board Table:
    public static TreeMap<Integer, BoardInfo> boards;

    //Global (OS-dependent) Variables:
    private static String osType = "WIN";
    public static SerialConnection serialPort; //Serial Port which can connect to the BoardLoader
    public static SystemLogger logger;
    public static Image icon;

    //Frames:
    public static MainFrame mainFrame; //Main Window Frame
    public static HexLoaderPanel fileView; //File lists and categories

    //Tabs:
    public static HexViewPanel hexViewPanel;
    public static TerminalPanel terminalPanel;
    public static LogPanel logPanel;
    public static DiagnosticsPanel diagnosticsPanel;

   //Other
    private static boolean timerRunning = false;
    public static long elapsedTime = 0;

    public static int baudLow = 38400;
    public static int baudHigh = 500000;
    
    public static boolean forceLowSpeed = false;
    public static boolean invertReset = false;
    public static String defaultPort = null;
    public static int defaultCategory = -1;
    public static String lastDirectory = System.getProperty("user.dir");
    
    public static int timeout = 3000;
    public static int retryWrite = 5;

    private static String nativeLib = "RXTX";
    private static String nativeLibWindows = "JD2XX";
    private static String nativeLibLinux = "RXTX";
    private static String nativeLibOther = "RXTX";
    public static String terminalTheme = "Black/White (Standard)";
    
    public static boolean allowSoftwareStart = true;
    public static String sendOnEnter = "NONE";
    public static boolean allowTextSelection = false;
    public static boolean verbose = false;

    /**
     * Default Constructor
     */
    public Global() {
        try {
            //Icon:
            icon = Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("themes/metal/icons/main_icon.gif"));

            logger.showInfo("Initializing...");
            

            //Check operating system:
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
                osType = "WIN";
            } else if (System.getProperty("os.name").toLowerCase().indexOf("xp") != -1) {
                osType = "WIN";
            } else if (System.getProperty("os.name").toLowerCase().indexOf("microsoft") != -1) {
                osType = "WIN";
            } else if (System.getProperty("os.name").toLowerCase().indexOf("linux") != -1) {
                osType = "LINUX";
            } else if (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1) {
                osType = "MAC";
            } else if (System.getProperty("os.name").toLowerCase().indexOf("apple") != -1) {
                osType = "MAC";
            }

            logger.saveLog();

            //Load Configuration:
            loadConfig();
            loadLocalizedText();

            loadBoards();

            initSerialDriver();

            //Save changes:
            logger.saveLog();

            logger.saveLog();

            logger.showInfo("OS:" + osType);

            logger.showInfo("Initializing native communication library: " + nativeLib);

            logPanel = new LogPanel();

            //Load File View Panel:
            fileView = new HexLoaderPanel();

            hexViewPanel = new HexViewPanel();
            terminalPanel = new TerminalPanel();
            diagnosticsPanel = new DiagnosticsPanel();

            loadFileList();

            //Save changes:
            logger.saveLog();
        } catch (Exception e) {
            logger.logException(e, "Global->Init");
        }
    }

    /**
     * Init correct Driver for Serial Port
     */
    private synchronized static void initSerialDriver() {
        if (nativeLib.equals("RXTX")) {
                try {
                    serialPort = new SerialPortHandler();//Open Serial Connection
                } catch (java.lang.UnsatisfiedLinkError e) {
                    logger.logLinkageError(e, "Could not load RXTX libraries!\nIs the driver installed properly and the correct rxtxSerial library file in the RobotLoader ./lib folder?\n\n");

                    //Save changes:
                    logger.saveLog();
                }
        } else if (nativeLib.equals("JAVACOMM")) {
            //CASE javax Driver:

                try {
                    serialPort = new SerialConnection2();//Open Serial Connection
                } catch (java.lang.UnsatisfiedLinkError e) {
                    logger.logLinkageError(e, "Could not load javax.comm libraries!\nIs the driver installed properly and the correct win32com.dll library file in the RobotLoader ./lib folder?\n\n");

                    //Save changes:
                    logger.saveLog();
                }
        } else if (nativeLib.equals("JD2XX")) {
            try {
                serialPort = new D2xxConnection();
            } catch (java.lang.UnsatisfiedLinkError e) {
                logger.appendLinkageError(e, "Could not load D2XX libraries!\nIs the driver installed properly and the correct JD2XX.dll file in the RobotLoader ./lib folder?\n\n");

                showErrorDialog(Global.messages.getString("error.loadD2XXfailed"), Global.messages.getString("error.msgTitle"), 43);

                //Save changes:
                logger.saveLog();

                logger.showInfo("Loading D2XX Drivers failed! --> Trying to use RXTX instead!");

                //Save changes:
                logger.saveLog();

                //Fall back to RXTX:

                try {
                    serialPort = new SerialPortHandler();
                } catch (java.lang.UnsatisfiedLinkError f) {
                    logger.logLinkageError(f, "Could not load RXTX libraries!\nIs the driver installed properly and the correct rxtxSerial library file in the RobotLoader ./lib folder?\n\n");

                    logger.showInfo("Using RXTX failed!");

                    //Save changes:
                    logger.saveLog();
                }

            }
        } else {
            try {
                serialPort = new SerialPortHandler();//Open Serial Connection
            } catch (java.lang.UnsatisfiedLinkError e) {
                logger.logLinkageError(e, "Could not load RXTX libraries!\nIs the driver installed properly and the correct rxtxSerial library file in the RobotLoader ./lib folder?\n\n");

                //Save changes:
                logger.saveLog();
            }
        }
    }

    /**
     * Loads all System Settings
     */
    private synchronized static void loadConfig() {
        try {
            //Load configuration file:
            logger.showInfo("RobotLoader Version: " + version);
            logger.showInfo("Last build: " + buildDate);
            logger.showInfo("Loading Configuration...");

            settings.loadFile(new File(loaderConfigFile));

            language = settings.getString("Global.lang", language);

            if (osType.equals("WIN"))
                defaultPort = settings.getString("BootLoader.defaultPort.windows", defaultPort);
            else if (osType.equals("LINUX"))
                defaultPort = settings.getString("BootLoader.defaultPort.linux", defaultPort);
            else defaultPort = settings.getString("BootLoader.defaultPort.other", defaultPort);
            forceLowSpeed = settings.getBoolean("BootLoader.forceLowSpeed", forceLowSpeed);
            invertReset = settings.getBoolean("BootLoader.invertReset", invertReset);
            allowSoftwareStart = settings.getBoolean("BootLoader.allowSoftwareStart", allowSoftwareStart);
            allowTextSelection = settings.getBoolean("BootLoader.allowTextSelection", allowTextSelection);

            sendOnEnter = settings.getString("BootLoader.sendOnEnter", sendOnEnter);

            timeout = settings.getInt("BootLoader.timeout", timeout);
            if (timeout < 1000) timeout = 1000;
            if (timeout > 10000) timeout = 10000;

            retryWrite = settings.getInt("BootLoader.retryWrite", retryWrite);
            if (retryWrite < 1) retryWrite = 1;
            if (retryWrite > 20) retryWrite = 20;

            nativeLibWindows = settings.getString("BootLoader.useNativeLib.windows", nativeLibWindows);
            nativeLibLinux = settings.getString("BootLoader.useNativeLib.linux", nativeLibLinux);
            nativeLibOther = settings.getString("BootLoader.useNativeLib.other", nativeLibOther);
            if (osType.equals("WIN"))
                nativeLib = nativeLibWindows;
            else if (osType.equals("LINUX"))
                nativeLib = nativeLibLinux;
            else nativeLib = nativeLibOther;

            terminalTheme = settings.getString("BootLoader.terminalTheme", terminalTheme);

            baudHigh = settings.getInt("BootLoader.baudHigh", baudHigh);
            baudLow = settings.getInt("BootLoader.baudLow", baudLow);

            logger.showInfo("Done!");
        } catch (Exception e) {
            logger.logException(e, "Global->loadConfig failed!");
        }
    }

    /**
     * Save system settings
     */
    public synchronized static void saveConfig() {
        try {
            logger.showInfo("Saving configuration...");

            FileOutputStream settingsFile = new FileOutputStream(loaderConfigFile);

            settings.setProperty("Global.lang", language);

            if (defaultPort != null) {
                if (osType.equals("WIN")) {
                    settings.setProperty("BootLoader.defaultPort.windows", defaultPort);
                } else
                if (osType.equals("LINUX")) {
                    settings.setProperty("BootLoader.defaultPort.linux", defaultPort);
                } else {
                    settings.setProperty("BootLoader.defaultPort.other", defaultPort);
                }
            }

            settings.setProperty("BootLoader.forceLowSpeed", Boolean.toString(forceLowSpeed));
            settings.setProperty("BootLoader.invertReset", Boolean.toString(invertReset));

            settings.setProperty("BootLoader.allowSoftwareStart", Boolean.toString(allowSoftwareStart));
            settings.setProperty("BootLoader.allowTextSelection", Boolean.toString(allowTextSelection));

            settings.setProperty("BootLoader.timeout", Integer.toString(timeout));
            settings.setProperty("BootLoader.retryWrite", Integer.toString(retryWrite));

            settings.setProperty("BootLoader.useNativeLib.windows", nativeLibWindows);
            settings.setProperty("BootLoader.useNativeLib.linux", nativeLibLinux);
            settings.setProperty("BootLoader.useNativeLib.other", nativeLibOther);

            settings.setProperty("BootLoader.sendOnEnter", sendOnEnter);

            settings.setProperty("BootLoader.terminalTheme", terminalTheme);

            settings.setProperty("BootLoader.baudHigh", Integer.toString(baudHigh));
            settings.setProperty("BootLoader.baudLow", Integer.toString(baudLow));

            try {
                settings.store(settingsFile, "This configuration file has been created automatically!");
            } finally {
                //Close settings File:
                settingsFile.close();
            }
            logger.showInfo("Done!");
        } catch (Exception e) {
            logger.logException(e, "Global->saveConfig failed!");
        }
    }

    /**
     * Load Board Library
     */
    private synchronized static void loadBoards() {
        logger.showInfo("Loading Board Library...");
        try {
            //Settings/Preferences Object:
            SortedProperties boardsRegistry = new SortedProperties();
            //Load configuration file:
            boardsRegistry.loadFile(new File(boardsConfigFile));

            int boardCount = boardsRegistry.getInt("Boards.count", 0);//number of board types

            boards = new TreeMap<Integer, BoardInfo>();

            for (int t = 0; t < boardCount; t++) {
                BoardInfo info = new BoardInfo();
                info.name = boardsRegistry.getString("Boards" + "." + t + ".name", null);
                info.id = boardsRegistry.getInt("Boards." + t + ".id", 0);
                info.processor = boardsRegistry.getString("Boards" + "." + t + ".processor", null);
                info.memStart =  boardsRegistry.getInt("Boards." + t + ".memStart", 0);
                info.memEnd =  boardsRegistry.getInt("Boards" + "." + t + ".memEnd", 0);
                info.highspeed =  boardsRegistry.getBoolean("Boards." + t + ".highspeed", false);
                info.batteryWarning =  Float.parseFloat(boardsRegistry.getString("Boards" + "." + t + ".battery_warning",  "0.0"));
                boards.put(info.id, info);
            }

            logger.showInfo("Done!");
        } catch (Exception e) {
            logger.logException(e, "Could not open File: " + boardsConfigFile);
        }
    }

    /**
     * Loads file paths and directories from file.
     */
    private synchronized static void loadFileList() {
        logger.showInfo("Loading File List...");
        try {
            //Settings/Preferences Object:
            SortedProperties filesRegistry = new SortedProperties();
            //Load configuration file:
            filesRegistry.loadFile(new File(filesConfigFile));

            //Files and categories:
            lastDirectory = filesRegistry.getString("Files." + osType + ".lastDirectory", lastDirectory);
            fileView.fileChooser.setCurrentDirectory(new File(lastDirectory));

            int categoryCount = filesRegistry.getInt("Files." + osType + ".categories", 0);
            defaultCategory = filesRegistry.getInt("Files." + osType + ".categories.default", 0);
            String categoryName = null;
            int fileCount = 0;
            String listFile = null;

            //Load categories:
            fileView.hexNameLists = new Vector<Vector<String>>();

            fileView.categoryCombo.removeAllItems();

            fileView.selectedIndexes = new Vector<Integer>();

            if (categoryCount == 0)
                fileView.categoryCombo.addItem(Global.messages.getString("mod.loader.dialog.addCatFirst"));

            for (int t = 0; t < categoryCount; t++) {
                categoryName = filesRegistry.getString("Files." + osType + ".cat." + t, null);

                fileView.selectedIndexes.add(t, filesRegistry.getInt("Files." + osType + ".cat." + t + ".default", 0));

                if (categoryName != null) {
                    //Add Category:
                    fileView.categoryNames.add(categoryName);

                    //Add category to combo box:
                    fileView.categoryCombo.addItem(categoryName);

                    //Add Lists:
                    fileView.hexNameLists.add(t, new Vector<String>());
                    fileView.hexFileLists.add(t, new Vector<File>());

                    fileCount = filesRegistry.getInt("Files." + osType + ".cat." + t + ".count", 0);//Get number of files in category

                    for (int j = 0; j < fileCount; j++) {
                        //Get filename from settings:
                        listFile = filesRegistry.getString("Files." + osType + ".cat." + t + ".list." + j, null);

                        if (listFile != null) {
                            //Add file to list:
                            File file = new File(listFile);
                            fileView.hexFileLists.get(t).add(file);
                            fileView.hexNameLists.get(t).add(file.getName());
                        }

                    }
                }

            }

            if (categoryCount > 0) {
                fileView.hexList.setListData(fileView.hexNameLists.get(defaultCategory));//Default Category
                fileView.hexList.setSelectedIndex(fileView.selectedIndexes.get(defaultCategory)); //Select previously selected list item
                fileView.categoryCombo.setSelectedIndex(defaultCategory);//Set index of categorySelector ComboBox
            }

            logger.showInfo("Done!");
        } catch (Exception e) {
            logger.logException(e, "Could not open File: " + filesConfigFile);
        }
    }

    /**
     * Saves filenames and -paths to files.cfg
     */
    public synchronized static void saveFileList() {
        logger.showInfo("Saving File List...");

        if ((fileView == null)||(fileView.hexFileLists == null)||(fileView.categoryNames == null)) return;

        try {
            //Settings/Preferences Object:
            SortedProperties filesRegistry = new SortedProperties();

            //Save all file lists:

            filesRegistry.setProperty("Files." + osType + ".lastDirectory", lastDirectory);

            filesRegistry.setProperty("Files." + osType + ".categories", Integer.toString(fileView.categoryNames.size()));
            filesRegistry.setProperty("Files." + osType + ".categories.default", Integer.toString(defaultCategory));
            for (int t = 0; t < fileView.categoryNames.size(); t++) {
                filesRegistry.setProperty("Files." + osType + ".cat." + t, fileView.categoryNames.get(t));
                filesRegistry.setProperty("Files." + osType + ".cat." + t + ".count", Integer.toString(fileView.hexFileLists.get(t).size()));
                filesRegistry.setProperty("Files." + osType + ".cat." + t + ".default", String.valueOf(fileView.selectedIndexes.get(t)));


                for (int j = 0; j < fileView.hexFileLists.get(t).size(); j++) {
                    filesRegistry.setProperty("Files." + osType + ".cat." + t + ".list." + j, fileView.hexFileLists.get(t).get(j).getPath());
                }
            }


            FileOutputStream configFileRegistry = new FileOutputStream(filesConfigFile);

            try {
                filesRegistry.store(configFileRegistry, "This configuration file has been created automatically! DO NOT EDIT!");
            } finally {
                configFileRegistry.close();
            }

            logger.showInfo("Done!");

        } catch (Exception e) {
            logger.logException(e, "Could not open File: " + filesConfigFile);
        }

    }

    public static String lineEnding() {
        if (sendOnEnter.equals("LF"))
            return "\n";
        else if (sendOnEnter.equals("CR"))
            return "\r";
        else if (sendOnEnter.equals("CR+LF"))
            return "\r\n";
        return "";
    }

    public synchronized static void startTimer() {
        timerRunning = true;
        elapsedTime = System.currentTimeMillis();
    }

    
    public synchronized static void stopTimer() {
        if (timerRunning)
            elapsedTime = System.currentTimeMillis() - elapsedTime;
        timerRunning = false;
    }

    private static void loadLocalizedText() {
        logger.showInfo("Global->loadLocalizedText");
        try {
            SortedProperties i18nRegistry = new SortedProperties();

            //Load configuration as binary stream:
            InputStream loadStream = ClassLoader.getSystemResource(i18nConfigFile).openStream();
            i18nRegistry.load(loadStream);
            loadStream.close();

            int i18nCount = i18nRegistry.getInt("Lang.count", 0);
            langCodes = new Vector<String>();
            langNames = new Vector<String>();

            for (int t = 0; t < i18nCount; t++) {
                langCodes.add(i18nRegistry.getString("Lang." + t + ".code", null));
                langNames.add(i18nRegistry.getString("Lang." + t + ".name", null));
            }
        } catch (Exception ex) {
            logger.logException(ex, "Error while loading language pack list...");
        }

        //Load Messages:
        try {
            InputStream is = ClassLoader.getSystemResource(i18nDir + language + ".i18n").openStream();
            messages = new PropertyResourceBundle(is);
            is.close();
        } catch (Exception e) {
            logger.logException(e, "Global->loadLocalizedText failed! Message File \"" + i18nDir + language + ".i18n\" could not be found! Terminating...");
            System.exit(1);
        }
    }

    /**
     * Shows an error dialog with defined errorCode message.
     * @param message the message description
     * @param dialogTitle the dialog title
     * @param errorCode the message number
     */
    public static void showErrorDialog(String message, String dialogTitle, int errorCode) {
        logger.showMessage(dialogTitle+" ("+errorCode+") " + " ||| " + message, Color.RED);
        logger.saveLog();

        Object[] options = {messages.getString("dialog.ok")};

        int response = JOptionPane.showOptionDialog(mainFrame, "ERRORCODE " + errorCode + ": " + message, dialogTitle + " (" + errorCode + ")", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
    }

    /**
     * Shows a warning dialog with the given message.
     * @param message the message description
     * @param dialogTitle the dialog title
     */
    public static void showWarningDialog(String message, String dialogTitle) {
        logger.showMessage(dialogTitle + " ||| " + message, Color.YELLOW);
        logger.saveLog();

        Object[] options = {messages.getString("dialog.ok")};

        int response = JOptionPane.showOptionDialog(mainFrame, message, dialogTitle, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
    }

    /**
     * Shows an info dialog with the given message.
     * @param message the message description
     * @param dialogTitle the dialog title
     */
    public static void showInfoDialog(String message, String dialogTitle) {
        logger.showMessage(dialogTitle + " ||| " + message, Color.BLUE);
        logger.saveLog();

        Object[] options = {messages.getString("dialog.ok")};

        int response = JOptionPane.showOptionDialog(mainFrame, message, dialogTitle, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
    }

    /**
     * Shows a yes/no dialog and returns true/false
     * @param message the message description
     * @param dialogTitle the dialog title
     * @return true if "yes" was chosen
     */
    public static boolean askYesNo(String message, String dialogTitle) {

        Object[] options = {messages.getString("dialog.yes"), messages.getString("dialog.no")};

        int response = JOptionPane.showOptionDialog(mainFrame, message, dialogTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

        logger.logPlain(dialogTitle + " ||| " + message +" => "+(response==JOptionPane.YES_OPTION?"yes!":"no!"));

        logger.saveLog();

        if (response == JOptionPane.YES_OPTION)
            return true;
        else
            return false;
    }

    /**
     * Shows an input dialog and returns the enetred string
     * @param message
     * @param dialogTitle
     * @param defaultValue
     * @return the entered string, or null, if CANCEL was pressed or entered value was an empty string.
     */
    public static String askInput(String message, String dialogTitle, String defaultValue) {
        Object[] options = {messages.getString("dialog.ok"), messages.getString("dialog.cancel")};

        JOptionPane optionPane = new JOptionPane(message,
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION);

        optionPane.setWantsInput(true);
        optionPane.setSelectionValues(null);
        optionPane.setOptions(options);

        if (defaultValue != null)
            optionPane.setInitialSelectionValue(defaultValue);

        optionPane.setInitialValue(options[0]);


        JDialog dialog = optionPane.createDialog(Global.mainFrame, dialogTitle);

        try {
            dialog.setVisible(true);
        } catch (Exception ex) {
            logger.saveLog();
            ex.printStackTrace();
            logger.saveLog();
        }

        String retString = ((String) optionPane.getInputValue());

        if (options[0].equals(optionPane.getValue())) {
            if(retString.trim().equals(""))
               retString = null;
        } else {
            retString = null;
        }

        logger.showMessage(dialogTitle + " ||| " + message +" => "+retString, Color.BLUE);

        logger.saveLog();

        return retString;
    }

    public static String askInputSimple(String message, String dialogTitle) {
        return askInput(message, dialogTitle, null);
    }
}
