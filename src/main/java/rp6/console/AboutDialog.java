/*
 * Shows a fixed-size about window with a splash image in a bordered panel at the screen centre.
 * The frame is its own window listener: it only hides on close, so one instance can be shown
 * again, and it re-applies the current look and feel when opened or restored.
 */
package rp6.console;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import milerex.Global;
import milerex.UiStyles;

public final class AboutDialog extends JFrame implements ActionListener, WindowListener
	{
	// own components
	private JPanel contentPanel;

	public AboutDialog()
		{
		super();
		contentPanel = new JPanel();
		JPanel d1 = new JPanel();
		JPanel d2 = new JPanel();
		JPanel d3 = new JPanel();
		JLabel copyrightLabel = new JLabel("(c)2007 Sample Works");
		JLabel authorLabel = new JLabel("written by John Doe");
		JLabel contactLabel = new JLabel("contact: john.doe@mail.example");
		JLabel statusLabel = new JLabel("UNDER CONSTRUCTION!");

		// set widget title and icon
		this.setTitle(Global.messages.getString("about.title"));
		this.setIconImage(Global.icon);

		// center widget on screen
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The offsets 142 and 117 are about half of the 285×234 size, so the frame's centre sits
		// at the screen centre; on a 1280×1024 screen the top-left corner lands at (498, 395).
		this.setBounds(screenSize.width / 2 - 142, screenSize.height / 2 - 117, 285, 234);
		this.addWindowListener(this);
		this.setResizable(false);

		// add all components
		AboutLabel aboutLabel = new AboutLabel(new ImageIcon(ClassLoader
				.getSystemResource("splash4.png")));
		contentPanel.setBorder(UiStyles.panelBorder);
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(aboutLabel, BorderLayout.CENTER);

		this.setContentPane(contentPanel);

		}

	public final void actionPerformed(ActionEvent e)
		{
		
		e.getSource();
		
		}

	public final void windowActivated(WindowEvent e)
		{

		}

	public final void windowClosed(WindowEvent e)
		{

		}

	public final void windowClosing(WindowEvent e)
		{

		this.setVisible(false);
		}

	public final void windowDeactivated(WindowEvent e)
		{

		}

	public final void windowDeiconified(WindowEvent e)
		{
		// Re-applying the UI delegates makes the restored window match whatever look and feel is
		// installed now.
		SwingUtilities.updateComponentTreeUI(this);
		}

	public final void windowIconified(WindowEvent e)
		{

		}

	public final void windowOpened(WindowEvent e)
		{

		SwingUtilities.updateComponentTreeUI(this);
		}

	} // END OF CLASS
