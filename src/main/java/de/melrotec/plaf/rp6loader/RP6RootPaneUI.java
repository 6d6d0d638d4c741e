/*
 * Lays out the root panes of windows whose decoration the look and feel draws. installUI and every
 * windowDecorationStyle change install the decorations. These are a border picked by style from
 * BORDER_KEYS, a RootFrame title pane in the layered pane, and this UI as the root pane's layout
 * in place of the one it had. The layout then stacks the title pane, menu bar and content pane
 * inside the border's insets, and uninstallDecorations puts the earlier layout back.
 */
package de.melrotec.plaf.rp6loader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRootPaneUI;

/**
 * RP6RootPaneUI.java
 * Root pane UI of the RP6 look and feel. A window decorated by the look and feel gets the border the
 * theme puts for its decoration style and a RootFrame title pane above its menu bar and content.
 */
public class RP6RootPaneUI extends BasicRootPaneUI implements LayoutManager
{
	/**
	 * Border key per decoration style, indexed by JRootPane.NONE (0) to WARNING_DIALOG (8).
	 */
	private static final String[] BORDER_KEYS = { null, "RootPane.frameBorder", "RootPane.plainDialogBorder",
			"RootPane.informationDialogBorder", "RootPane.errorDialogBorder", "RootPane.colorChooserDialogBorder",
			"RootPane.fileChooserDialogBorder", "RootPane.questionDialogBorder", "RootPane.warningDialogBorder" };

	/**
	 * Non-null only while decorations are installed; uninstallDecorations tests it to know whether
	 * there is anything to undo.
	 */
	private RootFrame titlePane;
	private LayoutManager plainLayout;

	public static ComponentUI createUI(JComponent c)
	{
		return new RP6RootPaneUI();
	}

	public void installUI(JComponent c)
	{
		super.installUI(c);
		installDecorations((JRootPane) c);
	}

	public void uninstallUI(JComponent c)
	{
		uninstallDecorations((JRootPane) c);
		super.uninstallUI(c);
	}

	public void propertyChange(PropertyChangeEvent e)
	{
		super.propertyChange(e);
		if ("windowDecorationStyle".equals(e.getPropertyName()))
		{
			JRootPane root = (JRootPane) e.getSource();
			// Removing first matters: installing over live decorations would save this UI as
			// plainLayout and lose the root pane's own layout.
			uninstallDecorations(root);
			installDecorations(root);
		}
	}

	private void installDecorations(JRootPane root)
	{
		int style = root.getWindowDecorationStyle();
		// With NONE nothing is installed, so titlePane stays null and the root pane keeps its own
		// border and layout.
		if (style != JRootPane.NONE)
		{
			root.setBorder(UIManager.getBorder(BORDER_KEYS[style]));
			titlePane = new RootFrame(root);
			root.getLayeredPane().add(titlePane, JLayeredPane.FRAME_CONTENT_LAYER);
			plainLayout = root.getLayout();
			root.setLayout(this);
		}
	}

	private void uninstallDecorations(JRootPane root)
	{
		if (titlePane != null)
		{
			root.setBorder(null);
			root.getLayeredPane().remove(titlePane);
			root.setLayout(plainLayout);
			titlePane = null;
		}
	}

	/**
	 * Title pane, menu bar and content pane one below the other, inside the border.
	 */
	public void layoutContainer(Container parent)
	{
		JRootPane root = (JRootPane) parent;
		Insets i = root.getInsets();
		int w = root.getWidth() - i.left - i.right;
		int h = root.getHeight() - i.top - i.bottom;
		root.getLayeredPane().setBounds(i.left, i.top, w, h);
		root.getGlassPane().setBounds(i.left, i.top, w, h);
		int y = 0;
		// The title pane goes above the menu bar, and either may be null. With a title pane 22
		// high and a menu bar 20 high, the content pane starts at y 42.
		for (JComponent bar : new JComponent[] { titlePane, root.getJMenuBar() })
		{
			if (bar != null)
			{
				int barHeight = bar.getPreferredSize().height;
				bar.setBounds(0, y, w, barHeight);
				y += barHeight;
			}
		}
		root.getContentPane().setBounds(0, y, w, h - y);
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		return layoutSize((JRootPane) parent, ((JRootPane) parent).getContentPane().getPreferredSize());
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return layoutSize((JRootPane) parent, ((JRootPane) parent).getContentPane().getMinimumSize());
	}

	private Dimension layoutSize(JRootPane root, Dimension content)
	{
		// Copied so the content pane's size object is not changed. A 300x200 content pane under a
		// 350x22 title pane gives 350x222 before the insets are added.
		Dimension size = new Dimension(content);
		for (JComponent bar : new JComponent[] { titlePane, root.getJMenuBar() })
		{
			if (bar != null)
			{
				Dimension d = bar.getPreferredSize();
				size.width = Math.max(size.width, d.width);
				size.height += d.height;
			}
		}
		Insets i = root.getInsets();
		size.width += i.left + i.right;
		size.height += i.top + i.bottom;
		return size;
	}

	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void removeLayoutComponent(Component comp)
	{
	}
}
