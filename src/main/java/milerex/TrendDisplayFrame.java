package milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;

/**
 * TrendDisplayFrame.java</p>
 * Display window (type 3) that draws every received sample as a growing line in a scrollable
 * WaveformPanel and shows the last value below it.
 */
public final class TrendDisplayFrame extends DisplayFrame implements ComponentListener {

	/** The line of all samples received so far. */
	WaveformPanel graph = new WaveformPanel();

	JScrollPane scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

	/** One-shot: scrolls to the newest samples shortly after they were added. */
	Timer timer = new Timer(100, new ScrollToEndListener(this));

	private JLabel valueLabel = new JLabel(" ", JLabel.CENTER);

	public TrendDisplayFrame(int id, String name, Object data, Object prefix, Object unit) {
		super(id, name, data, prefix, unit);

		titlePrefix = "Trend Display";
		setTitle(titlePrefix + " - " + getName());

		// Center frame on desktop
		Dimension desktopSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(desktopSize.width / 2 - getWidth() / 2, desktopSize.height / 2 - getHeight() / 2);
		setSize(380, 255);

		scrollPane.setViewportView(graph);
		scrollPane.getViewport().setBackground(Color.black);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		getContentPane().add(valueLabel, BorderLayout.SOUTH);
		addComponentListener(this);
	}

	/**
	 * Shows the value last set with setData, with the prefix and unit of the display.
	 */
	@Override
	public final void repaintContent() {
		valueLabel.setText(prefix + " " + data + " " + unit);
	}

	public final void componentHidden(ComponentEvent e) {}

	public final void componentMoved(ComponentEvent e) {}

	/**
	 * Keeps the graph's layout matched to the new frame size, as WaveformFrame does.
	 */
	public final void componentResized(ComponentEvent e) {
		graph.relayout();
	}

	public final void componentShown(ComponentEvent e) {}
}
