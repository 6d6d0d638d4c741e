package milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Window that draws received samples in a scrollable WaveformPanel, with spinners for X/Y zoom and
 * vertical offset. Samples collect in pending and reach the panel only in repaintContent.
 */
public final class WaveformFrame extends DisplayFrame implements ActionListener, ComponentListener, ChangeListener {

	private WaveformPanel waveform = new WaveformPanel();
	private JPanel controlPanel = new JPanel();
	private JSpinner zoomXSpinner = new JSpinner(new SpinnerNumberModel(0.5, 0.1, 20, 0.1));
	private JSpinner zoomYSpinner = new JSpinner(new SpinnerNumberModel(0.2, 0.1, 10, 0.1));
	private JSpinner offsetSpinner = new JSpinner(new SpinnerNumberModel(0, -1000, 1000, 10));
	
	/**
	 * Scrollpane used for display of the <code>waveform</code>.
	 */
	JScrollPane scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

	/**
	 * Samples that were not yet handed to the waveform panel.
	 */
	public Vector pending = new Vector();

	/**
	 * Timer that repaints the scroll pane shortly after new samples were
	 * handed to the waveform panel. It is started in
	 * <code>repaintContent</code> and stops itself after firing.
	 */
	Timer repaintTimer = new Timer(100, new RepaintTimerListener(this));

	public WaveformFrame(int id, String name, Object data, Object prefix, Object unit) {
		super(id, name, data, prefix, unit);

		this.titlePrefix = "Waveform Display";
		this.setTitle(this.titlePrefix + " - " + this.getName());

		// Center frame on desktop
		Dimension desktopSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centering uses the size still set by the base constructor (300x300), and setSize then
		// keeps this top-left corner. On a 1920x1080 screen the corner is (810, 390).
		this.setLocation(desktopSize.width / 2 - this.getWidth() / 2, desktopSize.height / 2 - this.getHeight() / 2);
		setSize(380, 255);

		getContentPane().setLayout(new BorderLayout());

		// ScrollPane with WaveormPanel
		scrollPane.setViewportView(waveform);

		// ControlPanel with Zoom/Offset controls
		controlPanel.setLayout(new FlowLayout());
		controlPanel.add(new JLabel("Zoom X: "));
		controlPanel.add(zoomXSpinner);
		controlPanel.add(new JLabel("  Y: "));
		controlPanel.add(zoomYSpinner);
		controlPanel.add(new JLabel("      Offset: "));
		controlPanel.add(offsetSpinner);

		JSpinner.NumberEditor newXeditor = new JSpinner.NumberEditor(zoomXSpinner, "###0.##");
		zoomXSpinner.setEditor(newXeditor);
		JSpinner.NumberEditor newYeditor = new JSpinner.NumberEditor(zoomYSpinner, "###0.##");
		zoomYSpinner.setEditor(newYeditor);
		zoomXSpinner.addChangeListener(this);
		zoomYSpinner.addChangeListener(this);
		offsetSpinner.addChangeListener(this);

		// ... and add to ContentPane
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		getContentPane().add(controlPanel, BorderLayout.SOUTH);

		// Initialize ZoomXY & Offset
		this.waveform.setXScale(Float.parseFloat(zoomXSpinner.getValue().toString()));
		// The panel gets the spinners' start values (0.5, 0.2 and 0, X set just above) here,
		// because the change listeners fire only on later edits. Values go through toString
		// because the models hold Double or Integer.
		this.waveform.setYScale(Float.parseFloat(zoomYSpinner.getValue().toString()));
		this.waveform.setOffset(Float.parseFloat(offsetSpinner.getValue().toString()));

		// Add a ComponentListener to the Frame
		addComponentListener(this);

		// Configure frame and scrollPane colors
		this.setBackground(Color.black);
		scrollPane.setBackground(Color.black);
		scrollPane.getViewport().setBackground(Color.black);
	}

	/**
	 * Hands all pending samples to the waveform panel, starts the repaint
	 * timer if needed and clears the pending samples.
	 */
	@Override
	public final void repaintContent() {
		// With no pending samples the panel and the timer are left untouched.
		if (pending.size() > 0) {
			this.waveform.setSamples(pending);

			// The timer coalesces repaints: one scroll pane repaint 100 ms after a batch. Batches
			// arriving while it runs do not restart it.
			if (scrollPane != null && scrollPane.getViewport() != null) {
				if (!repaintTimer.isRunning()) repaintTimer.start();
			}
			// Emptied so the next call hands over only samples added after this one.
			pending.clear();
		}
	}

	/**
	 * Handles Zoom/Offset of Waveform
	 */
	public final void stateChanged(ChangeEvent e) {
		Object source = e.getSource();
		if (source == zoomXSpinner) {
			waveform.setXScale(Float.parseFloat(zoomXSpinner.getValue().toString()));
		} else if (source == zoomYSpinner) {
			waveform.setYScale(Float.parseFloat(zoomYSpinner.getValue().toString()));
		} else if (source == offsetSpinner) {
			waveform.setOffset(Float.parseFloat(offsetSpinner.getValue().toString()));
			// Only an offset change triggers relayout here. Scale changes just set the value on
			// the panel.
			waveform.relayout();
		}
	}

	public final void actionPerformed(ActionEvent e) {}

	public final void componentHidden(ComponentEvent e) {}

	public final void componentMoved(ComponentEvent e) {}

	/**
	 * Keeps the waveform layout matched to the new frame size.
	 */
	public final void componentResized(ComponentEvent e) {
		waveform.relayout();
	}

	public final void componentShown(ComponentEvent e) {}
}
