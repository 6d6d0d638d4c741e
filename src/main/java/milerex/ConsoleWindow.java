/*
 * Builds a tab with a "Diagnostics Control" bar of two buttons above a "Displays" area holding a
 * ChannelView, and registers the tab with the global serial port. The load button has the
 * ChannelView upload diagnostics. The start button has it show the displays list of its own
 * DisplayReceiver again. The port callbacks and activate/deactivate do nothing, so characters
 * reaching this tab are not processed here.
 */
package milerex;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Tab panel that receives serial characters as a ConnectionListener and handles its own two buttons through
 * actionPerformed.
 */
public final class ConsoleWindow extends BasePanel implements ConnectionListener, ActionListener
	{

	// own components
	private JPanel mainPanel, displayPanel, controlPanel;
	private DisplayReceiver displayReceiver;
	private ChannelView channelView;
	private CommandButton loadButton, startButton;
	private Border displayBorder;

	public ConsoleWindow()
		{
		super();
		mainPanel = new JPanel();
		displayPanel = new JPanel();
		controlPanel = new JPanel();
		displayReceiver = new DisplayReceiver();
		channelView = new ChannelView();

		loadButton = new CommandButton(Global.messages.getString("mod.loader.load"), (byte) 0);
		startButton = new CommandButton(Global.messages.getString("mod.loader.start"), (byte) 0);

		Border controlBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Diagnostics Control");
		displayBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Displays");

		loadButton.addActionListener(this);
		startButton.addActionListener(this);
		// These command strings are what actionPerformed compares against, so a change here needs
		// the same change there.
		loadButton.setActionCommand("UPLOAD_DIAGNOSTICS");
		startButton.setActionCommand("START_DIAGNOSTICS");

		controlPanel.add(loadButton);
		controlPanel.add(startButton);
		controlPanel.setBorder(controlBorder);

		displayPanel.setLayout(new BorderLayout());
		displayPanel.add(channelView);
		displayPanel.setBorder(displayBorder);

		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(controlPanel, BorderLayout.NORTH);
		mainPanel.add(displayPanel, BorderLayout.CENTER);

		// add all sub-panels into this panel
		this.setLayout(new BorderLayout());
		this.add(mainPanel, BorderLayout.CENTER);

		// Global.serialPort must already exist when the tab is built, since it is dereferenced
		// here without a check.
		Global.serialPort.addListener(this);
		// Shows the displays once at construction, the same call the start button repeats later.
		channelView.showDisplays(displayReceiver.displays);
		}

	public final void actionPerformed(ActionEvent e)
		{
		Global.logger.logTimestamped("RP6Main.actionPerformed: " + e.getActionCommand());

		// Commands other than the two set in the constructor are logged and otherwise ignored.
		if (e.getActionCommand().equals("UPLOAD_DIAGNOSTICS")) this.channelView.uploadDiagnostics();
		else if (e.getActionCommand().equals("START_DIAGNOSTICS")) this.channelView.showDisplays(displayReceiver.displays);
		}

	@Override
	public final void activate()
		{

		}

	@Override
	public final void deactivate()
		{

		}

	@Override
	public final synchronized void onCharReceived(char c)
		{

		}

	@Override
	public final void onPortOpened()
		{
		}

	@Override
	public final void onPortClosed()
		{
		}

	} // END OF CLASS
