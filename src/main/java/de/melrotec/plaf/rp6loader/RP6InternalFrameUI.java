package de.melrotec.plaf.rp6loader;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.LookAndFeel;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicInternalFrameUI;
import javax.swing.plaf.metal.MetalInternalFrameTitlePane;

/**
 * RP6InternalFrameUI.java
 * Internal frame UI of the RP6 look and feel: Metal's title pane; frame type, palette state and
 * content pane border follow the frame's properties (FramePropertyListener).
 */
public class RP6InternalFrameUI extends BasicInternalFrameUI
{
	public static final String IS_PALETTE_KEY = "JInternalFrame.isPalette";

	private PropertyChangeListener framePropertyListener;

	public RP6InternalFrameUI(JInternalFrame frame)
	{
		super(frame);
	}

	public static ComponentUI createUI(JComponent c)
	{
		return new RP6InternalFrameUI((JInternalFrame) c);
	}

	public static String getFrameTypeKey()
	{
		return "JInternalFrame.frameType";
	}

	/**
	 * "optionDialog" and "palette" get their own borders; any other type is a normal frame.
	 */
	public static void setFrameType(RP6InternalFrameUI ui, String frameType)
	{
		if (frameType.equals("optionDialog"))
		{
			LookAndFeel.installBorder(ui.frame, "InternalFrame.optionDialogBorder");
			((MetalInternalFrameTitlePane) ui.titlePane).setPalette(false);
		} else
		{
			ui.setPalette(frameType.equals("palette"));
		}
	}

	public void setPalette(boolean palette)
	{
		LookAndFeel.installBorder(frame, palette ? "InternalFrame.paletteBorder" : "InternalFrame.border");
		((MetalInternalFrameTitlePane) titlePane).setPalette(palette);
	}

	/**
	 * A content pane without a border of its own gets an empty one; the frame border frames it.
	 */
	public static void stripContentBorder(Object contentPane)
	{
		if (contentPane instanceof JComponent)
		{
			JComponent pane = (JComponent) contentPane;
			if (pane.getBorder() == null || pane.getBorder() instanceof UIResource)
			{
				pane.setBorder(new EmptyBorder(0, 0, 0, 0));
			}
		}
	}

	protected JComponent createNorthPane(JInternalFrame w)
	{
		return new MetalInternalFrameTitlePane(w);
	}

	protected void installListeners()
	{
		super.installListeners();
		framePropertyListener = new FramePropertyListener();
		frame.addPropertyChangeListener(framePropertyListener);
	}

	protected void uninstallListeners()
	{
		frame.removePropertyChangeListener(framePropertyListener);
		super.uninstallListeners();
	}
}
