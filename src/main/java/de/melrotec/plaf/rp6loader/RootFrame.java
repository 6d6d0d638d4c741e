/*
 * Draws the title bar of a frame or dialog whose decoration the look and feel paints, and turns
 * its buttons and drags into window actions. The owning window is only known once the pane is
 * added. So addNotify looks it up and registers the state and activation listeners, which call
 * updateState and setActive back, and removeNotify drops them again. updateState swaps the toggle
 * button between the maximize and restore actions and hides buttons a dialog or fixed-size frame
 * cannot use. setActive switches the colours of the background, title and buttons.
 */
package de.melrotec.plaf.rp6loader;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * RootFrame.java
 * Title pane of windows decorated by the look and feel (RP6RootPaneUI): icon, title and the iconify,
 * maximize/restore and close buttons. Dragging it moves the window.
 */
public class RootFrame extends JComponent
{
	private JRootPane root;
	private Window window;
	private boolean active;
	private Point dragStart;

	private Action maximizeAction = new MaximizeAction(this);
	private Action restoreAction = new RestoreAction2(this);
	private Action closeAction = new CloseAction(this);
	private PropertyChangeListener stateListener = new FrameStateListener(this);
	private OwnerWindowAdapter activationListener = new OwnerWindowAdapter(this);

	/**
	 * Field initializers run before the constructor body, so the buttons already exist and are
	 * children of this pane when it starts. Iconify has no action and gets a listener there.
	 */
	private JButton iconifyButton = createButton(null, "InternalFrame.iconifyIcon");
	private JButton toggleButton = createButton(maximizeAction, "InternalFrame.maximizeIcon");
	private JButton closeButton = createButton(closeAction, "InternalFrame.closeIcon");

	public RootFrame(JRootPane root)
	{
		this.root = root;
		setFont(UIManager.getFont("InternalFrame.titleFont"));
		iconifyButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Frame frame = getFrame();
				// OR-ing adds ICONIFIED while keeping the other state bits, such as
				// MAXIMIZED_BOTH.
				if (frame != null) frame.setExtendedState(frame.getExtendedState() | Frame.ICONIFIED);
			}
		});
		MouseInputAdapter mover = new MouseInputAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				dragStart = e.getPoint();
			}

			public void mouseDragged(MouseEvent e)
			{
				if (window != null && dragStart != null)
				{
					Point p = window.getLocation();
					// The window is moved by how far the mouse is from the press point. Since the
					// pane moves with the window, the press point is under the mouse again
					// afterwards: pressing at 10,5 and dragging to 15,8 moves the window 5 right
					// and 3 down.
					window.setLocation(p.x + e.getX() - dragStart.x, p.y + e.getY() - dragStart.y);
				}
			}
		};
		addMouseListener(mover);
		addMouseMotionListener(mover);
	}

	/**
	 * Buttons show their action's function only through the icon; "paintActive" picks the icon
	 * images (ButtonIcon) and the button background (RP6ButtonUI).
	 */
	private JButton createButton(Action action, String iconKey)
	{
		JButton button = new JButton();
		button.setHideActionText(true);
		button.setAction(action);
		button.setIcon(UIManager.getIcon(iconKey));
		button.setFocusable(false);
		button.setBorder(BorderFactory.createEmptyBorder());
		button.putClientProperty("paintActive", Boolean.TRUE);
		add(button);
		return button;
	}

	public void addNotify()
	{
		super.addNotify();
		window = SwingUtilities.getWindowAncestor(this);
		if (window != null)
		{
			window.addPropertyChangeListener(stateListener);
			window.addWindowListener(activationListener);
			setActive(window.isActive());
			// A dialog has no extended state, so it is treated as NORMAL.
			updateState(getFrame() != null ? getFrame().getExtendedState() : Frame.NORMAL);
		}
	}

	public void removeNotify()
	{
		super.removeNotify();
		if (window != null)
		{
			window.removePropertyChangeListener(stateListener);
			window.removeWindowListener(activationListener);
			// With window null, drags and shutdown do nothing until the pane is added again.
			window = null;
		}
	}

	/**
	 * The frame this pane decorates, null for a dialog.
	 */
	Frame getFrame()
	{
		return window instanceof Frame ? (Frame) window : null;
	}

	/**
	 * Shows maximize or restore by the frame's extended state; only resizable frames get it, and
	 * dialogs get neither it nor iconify.
	 */
	void updateState(int state)
	{
		boolean maximized = (state & Frame.MAXIMIZED_BOTH) != 0;
		maximizeAction.setEnabled(!maximized);
		restoreAction.setEnabled(maximized);
		toggleButton.setAction(maximized ? restoreAction : maximizeAction);
		toggleButton.setIcon(UIManager.getIcon(maximized ? "InternalFrame.minimizeIcon" : "InternalFrame.maximizeIcon"));
		toggleButton.setVisible(getFrame() != null && getFrame().isResizable());
		iconifyButton.setVisible(getFrame() != null);
		revalidate();
		repaint();
	}

	void setActive(boolean active)
	{
		this.active = active;
		for (JButton button : new JButton[] { iconifyButton, toggleButton, closeButton })
		{
			button.putClientProperty("paintActive", Boolean.valueOf(active));
		}
		root.repaint();
	}

	public void doCustomMaximize()
	{
		Frame frame = getFrame();
		if (frame != null)
		{
			frame.setExtendedState(frame.getExtendedState() | Frame.MAXIMIZED_BOTH);
			updateState(frame.getExtendedState());
		}
	}

	void restore()
	{
		Frame frame = getFrame();
		if (frame != null)
		{
			// Clearing both maximized bits leaves ICONIFIED and the other bits as they were.
			frame.setExtendedState(frame.getExtendedState() & ~Frame.MAXIMIZED_BOTH);
			updateState(frame.getExtendedState());
		}
	}

	void shutdown()
	{
		if (window != null)
		{
			// Sends the same event the system close would, so the window's default close operation
			// and its listeners decide what happens.
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		}
	}

	private String getTitle()
	{
		String title = window instanceof Frame ? ((Frame) window).getTitle() : window instanceof Dialog ? ((Dialog) window).getTitle() : null;
		return title != null ? title : "";
	}

	public Dimension getPreferredSize()
	{
		FontMetrics fm = getFontMetrics(getFont());
		Dimension button = closeButton.getPreferredSize();
		// Room for the title, three buttons with 2 px gaps, and 30 px slack. With a title 100 px
		// wide, 16x14 buttons and font height 15, this gives 100 + 3*18 + 30 = 184 wide and
		// max(15,14) + 4 = 19 high.
		return new Dimension(fm.stringWidth(getTitle()) + 3 * (button.width + 2) + 30, Math.max(fm.getHeight(), button.height) + 4);
	}

	/**
	 * Buttons from the right edge: close, maximize/restore, iconify.
	 */
	public void doLayout()
	{
		// In a pane 200 wide with 16 px buttons, close goes at x 182, toggle at 164 and iconify at
		// 146. A hidden button takes no room, and the buttons after it move right.
		int x = getWidth() - 2;
		for (JButton button : new JButton[] { closeButton, toggleButton, iconifyButton })
		{
			if (button.isVisible())
			{
				Dimension d = button.getPreferredSize();
				x -= d.width + 2;
				button.setBounds(x, (getHeight() - d.height) / 2, d.width, d.height);
			}
		}
	}

	protected void paintComponent(Graphics g)
	{
		g.setColor(active ? MetalLookAndFeel.getWindowTitleBackground() : MetalLookAndFeel.getWindowTitleInactiveBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		int x = 4;
		List<Image> icons = window != null ? window.getIconImages() : null;
		if (icons != null && !icons.isEmpty())
		{
			// The window's first icon image is scaled to 16x16, centred vertically, and pushes the
			// title 20 px right.
			g.drawImage(icons.get(0), x, (getHeight() - 16) / 2, 16, 16, this);
			x += 20;
		}
		g.setColor(active ? MetalLookAndFeel.getWindowTitleForeground() : MetalLookAndFeel.getWindowTitleInactiveForeground());
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		g.drawString(getTitle(), x, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
	}
}
