package milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.JLabel;

/**
 * NumericDisplayFrame.java</p>
 * Display window (type 1) that shows the received value between the prefix and the unit of the
 * display.
 */
public final class NumericDisplayFrame extends DisplayFrame {

	private JLabel valueLabel = new JLabel("", JLabel.CENTER);

	public NumericDisplayFrame(int id, String name, Object data, Object prefix, Object unit) {
		super(id, name, data, prefix, unit);

		titlePrefix = "Numeric Display";
		setTitle(titlePrefix + " - " + getName());

		// Center frame on desktop
		Dimension desktopSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(desktopSize.width / 2 - getWidth() / 2, desktopSize.height / 2 - getHeight() / 2);
		setSize(300, 100);

		valueLabel.setFont(new Font("Monospaced", Font.BOLD, 32));
		valueLabel.setOpaque(true);
		valueLabel.setBackground(Color.black);
		valueLabel.setForeground(Color.white);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(valueLabel, BorderLayout.CENTER);
		repaintContent();
	}

	/**
	 * Shows the value last set with setData.
	 */
	@Override
	public final void repaintContent() {
		valueLabel.setText(prefix + " " + data + " " + unit);
	}
}
