package milerex;

import javax.swing.JPanel;

/**
 * BasePanel.java
 *
 * A tab of the main window; activate() and deactivate() are called when it is shown or hidden.
 */

public class BasePanel extends JPanel {

	public void activate() {
	}

	public void deactivate() {
	}

}// end BasePanel
