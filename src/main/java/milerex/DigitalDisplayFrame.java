/*
 * Shows a display's data as large text in a 300 by 100 window, replacing the title prefix set by
 * DisplayFrame and filling the content pane with a DigitalTextPanel.
 */
package milerex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

public final class DigitalDisplayFrame extends DisplayFrame {

	public DigitalDisplayFrame(int id, String name, Object data, Object prefix, Object unit) {
		super(id, name, data, prefix, unit);

		titlePrefix = "Digital Display";
		setTitle(titlePrefix + " - " + getName());

		// Center frame on desktop
		Dimension desktopSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers using the 300 by 300 size from DisplayFrame, because setSize runs only
		// afterwards.
		setLocation(desktopSize.width / 2 - getWidth() / 2, desktopSize.height / 2 - getHeight() / 2);
		setSize(300, 100);

		getContentPane().setLayout(new BorderLayout());

		DigitalTextPanel digitalPanel = new DigitalTextPanel(this);
		getContentPane().add(digitalPanel, BorderLayout.CENTER);
	}
}
