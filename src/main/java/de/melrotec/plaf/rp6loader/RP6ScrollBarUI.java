package de.melrotec.plaf.rp6loader;

import java.awt.Dimension;
import java.awt.Graphics;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.plaf.metal.MetalScrollButton;

/**
 * RP6ScrollBarUI.java
 * Scroll bar UI of the RP6 look and feel. A free-standing bar is 2 px wider than one flush with a
 * scroll pane ("JScrollBar.isFreeStanding", kept up by FreeStandingScrollBarHandler).
 */
public class RP6ScrollBarUI extends BasicScrollBarUI
{
	boolean freeStanding = false;
	/** Width of the bar: "ScrollBar.width", 2 less while flush. */
	int scrollBarWidth;
	ArrowButton firstArrowButton;
	ArrowButton secondArrowButton;

	public static ComponentUI createUI(JComponent c)
	{
		return new RP6ScrollBarUI();
	}

	public void installUI(JComponent c)
	{
		super.installUI(c);
		((FreeStandingScrollBarHandler) propertyChangeListener).updateFreeStanding(c.getClientProperty("JScrollBar.isFreeStanding"));
	}

	protected void installDefaults()
	{
		scrollBarWidth = UIManager.getInt("ScrollBar.width") - 2;
		super.installDefaults();
	}

	protected PropertyChangeListener createPropertyChangeListener()
	{
		return new FreeStandingScrollBarHandler(this);
	}

	protected JButton createDecreaseButton(int orientation)
	{
		firstArrowButton = new ArrowButton(orientation, scrollBarWidth);
		return firstArrowButton;
	}

	protected JButton createIncreaseButton(int orientation)
	{
		secondArrowButton = new ArrowButton(orientation, scrollBarWidth);
		return secondArrowButton;
	}

	public Dimension getPreferredSize(JComponent c)
	{
		if (scrollbar.getOrientation() == JScrollBar.VERTICAL)
		{
			return new Dimension(scrollBarWidth, scrollBarWidth * 3 + 10);
		}
		return new Dimension(scrollBarWidth * 3 + 10, scrollBarWidth);
	}

	/**
	 * Metal arrow button drawn free-standing or flush as its freeStanding field says.
	 */
	static final class ArrowButton extends MetalScrollButton
	{
		boolean freeStanding = false;

		ArrowButton(int direction, int width)
		{
			super(direction, width, false);
		}

		public void paint(Graphics g)
		{
			setFreeStanding(freeStanding);
			super.paint(g);
		}
	}
}
