/*
 * Shows a fixed-size about window holding one splash image, centred on the screen. The constructor
 * builds everything, taking the localized title and the icon from Global. Closing the window only
 * hides it, so the same frame can be shown again. Opening or restoring it reapplies the current
 * look and feel to its components.
 */
package milerex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class AboutFrame extends JFrame
implements ActionListener, WindowListener
{
  // AboutFrame Components
  // #####################
  private JPanel contentPanel = new JPanel();

  // AboutFrame
  // ##########
  
  
  public AboutFrame()
  {
    setTitle(Global.messages.getString("about.title"));
    setIconImage(Global.icon);
    Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the 285 by 234 window: on a 1920 by 1080 screen, x = 960 - 142 = 818 and y = 540 -
    // 117 = 423, because 285 / 2 and 234 / 2 are integer divisions.
    setBounds((scrSize.width / 2) - (285 / 2), (scrSize.height / 2) - (234 / 2), 285, 234);
    addWindowListener(this);
    setResizable(false);

    // The splash image is loaded as a resource through the system class loader.
    SplashPanel splashPanel = new SplashPanel(new ImageIcon(ClassLoader.getSystemResource("splash4.png")));

    // Setup contentPanel
    contentPanel.setBorder(UiStyles.panelBorder);
    contentPanel.setLayout(new BorderLayout());
    contentPanel.add(splashPanel, BorderLayout.CENTER);
    
    
    // Add content pane
    setContentPane(contentPanel);
  } // Constructor ***************************************************************************

  public final void actionPerformed(ActionEvent e)
  {
    e.getSource();
  }

  
  public final void windowActivated(WindowEvent e) {
  }

  
  public final void windowClosed(WindowEvent e) {
  }

  
  public final void windowClosing(WindowEvent e) {
    setVisible(false);
  }

  
  public final void windowDeactivated(WindowEvent e) {
  }

  /**
   * WindowEvent windowDeiconified.
   *
   * @param e WindowEvent
   */
  public final void windowDeiconified(WindowEvent e) 
  {
    SwingUtilities.updateComponentTreeUI(this);
  }

  
  public final void windowIconified(WindowEvent e) {
  }

  
  public final void windowOpened(WindowEvent e) 
  {
    SwingUtilities.updateComponentTreeUI(this);
  }
} // AboutFrame ***********************************************************************************
