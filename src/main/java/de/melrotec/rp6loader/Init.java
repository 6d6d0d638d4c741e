/*
 * Starts the loader, either with a splash window and a Swing GUI or in command-line mode. Argument
 * parsing fills the static fields and Global settings first, and the constructor then reads them
 * to build either the GUI or the command-line setup. In GUI mode, main builds the timers and
 * splash window, then creates an Init reflectively so the constructor runs while the splash is
 * visible. The static getters hand the splash window and timers to other code.
 */
package de.melrotec.rp6loader;

import milerex.AnimationTimerListener;
import milerex.ConfigBinder;
import milerex.Global;
import milerex.LogPanel;
import milerex.LoaderContext;
import milerex.Logger;
import milerex.MainFrame;
import milerex.ProgressTimerListener;
import milerex.SplashPanel;
import milerex.UiStyles;

import de.melrotec.plaf.rp6loader.RP6LookAndFeel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.text.DefaultStyledDocument;

public class Init {
   private static Logger logger;

   private static Timer progressTimer;

   private static Timer animationTimer;

   private static JWindow splashWindow;

   private static SplashPanel splashPanel;

   /**
    * Defaults to GUI mode, so only "-c" or "-command" switches it on.
    */
   private static boolean commandLineMode = false;

   /**
    * Set to the wall-clock time on entry to main.
    */
   private static long startTime = 0;

   public static void main(final String[] args) {
      Init.startTime = System.currentTimeMillis();
      String logFileDir = "logfiles";
      String configDir = null;

      Global.consoleArgs = args;
      if ((args.length > 0)) {
         // This pass runs before the Logger exists, because the log directory decides where the
         // log file is written.
         for (final String s : args) {
            if (s.contains("-logdir=")) {
               // Adding 8 skips the "-logdir=" prefix, so "-logdir=/tmp/logs" yields "/tmp/logs"
               // and a log file at "/tmp/logs/robotloader_logfile.log".
               logFileDir = s.substring((s.indexOf("-logdir=") + 8));
               Global.logDir = logFileDir;
            }
            if (s.contains("-configdir=")) {
               // Adding 11 skips the 11-character "-configdir=" prefix.
               Global.configDir = s.substring((s.indexOf("-configdir=") + 11));
            }
         }
      }

      logger = new Logger((logFileDir + "/robotloader_logfile.log"), "RobotLoader");

      if ((args.length > 0)) {
         logger.log("Commandline Arguments:");
         for (final String arg : args) {
            logger.log(arg);
            // Mode flags are read in order, so when both "-c" and "-gui" are given the later one
            // wins.
            if ((arg.equals("-c")) || (arg.equals("-command"))) {
               logger.setCommandLineMode();
               Init.commandLineMode = true;
            } else if (arg.equals("-gui")) {
               logger.setGuiMode();
               Init.commandLineMode = false;
            } else if (arg.equals("-d")) {
               logger.log("WARNING: DEBUG MODE");
               Global.verbose = true;
            }
         }
         logger.log("-----------------------");
      }

      if (!Init.commandLineMode) {
         // Both timers are built here but only the progress timer is started at the end of main;
         // the animation timer is left for callers of getAnimationTimer.
         Init.progressTimer = new Timer(250, new ProgressTimerListener());

         Init.animationTimer = new Timer(400, new AnimationTimerListener());

         Init.splashPanel = new SplashPanel(new ImageIcon(ClassLoader.getSystemResource("splash4.png")));

         Init.splashPanel.setDoubleBuffered(true);
         Init.splashPanel.setBounds(0, 0, 251, 175);

         splashWindow = new JWindow();
         splashWindow.getContentPane().setLayout(null);
         splashWindow.getContentPane().add(Init.splashPanel, "Center");
         final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
         // Places the 251x175 window near the screen centre; on a 1920x1080 screen its corner
         // lands at 834, 455.
         splashWindow.setBounds((screenSize.width / 2) - 126, (screenSize.height / 2) - 85, 251, 175);
         splashWindow.setAlwaysOnTop(true);
         splashWindow.setVisible(true);
         // Raising the window on top once and then dropping the flag brings it to the front
         // without keeping it above later windows.
         splashWindow.setAlwaysOnTop(false);

         // The GUI is built by a reflectively created instance while the splash screen is shown
         try {
            Class.forName(Init.class.getName()).newInstance();
         } catch (final Exception ex) {
            logger.logException(ex, "Init->main->Exception");
         }
         // The constructor logs its own failures instead of throwing, so the splash is shown again
         // and the timer starts even if setup failed.
         splashWindow.setVisible(true);
         Init.progressTimer.start();
      } else {
         new Init();
      }

   }

   public Init() {
      try {
         // Must be set before Global is constructed below, so code that runs during Global's
         // construction can log.
         Global.logger = logger;

         if (!Init.commandLineMode) {
            JFrame.setDefaultLookAndFeelDecorated(true);
            JDialog.setDefaultLookAndFeelDecorated(true);
            RP6LookAndFeel.setCurrentTheme(new UiStyles());

            ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
            // The theme is installed before the look and feel, and both before ConfigBinder and
            // MainFrame are created.
            UIManager.setLookAndFeel("de.melrotec.plaf.rp6loader.RP6LookAndFeel");

            logger.flush();

            final LoaderContext loaderContext = logger.getLoaderContext();
            if (!Global.consoleMode) {
               loaderContext.window = new ConfigBinder(loaderContext.logger, loaderContext.pane);
            }

            new Global(this);

            logger.flush();
            Global.logger.logHeadline("Global->Enabling log panel...");

            final LogPanel logPanel = Global.logger.getLogPanel();
            // Requires Global.bootPanel to exist, which is only the case after new Global(this);
            // the cast fails if the pane holds another document type, and the catch below logs it.
            logPanel.textPane = Global.bootPanel.logTextPane;
            logPanel.document = (DefaultStyledDocument) logPanel.textPane.getStyledDocument();

            JPopupMenu.setDefaultLightWeightPopupEnabled(false);

            SwingUtilities.updateComponentTreeUI(Global.logger.getLoaderContext().window);
            SwingUtilities.updateComponentTreeUI(Global.dialogParent = new MainFrame());

            logger.logColored("RobotLoader is ready to go.", Color.green);
            logger.flush();
         } else {
            logger.logHeadline("RobotLoader - COMMANDLINE MODE");

            new Global(this, true);
            logger.flush();
         }

      } catch (final Exception gme) {

         logger.logException(gme, "Init: Loading failed!");
      }

   }

   /**
    * Returns null in command-line mode, as do the two timer getters.
    */
   public static JWindow getSplashWindow() {
      return Init.splashWindow;
   }

   public static Timer getAnimationTimer() {
      return Init.animationTimer;
   }

   public static Timer getProgressTimer() {
      return Init.progressTimer;
   }

}
