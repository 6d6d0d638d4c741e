/*
 * Text pane that leaves long lines unwrapped by never tracking viewport width.
 */
package milerex;

import javax.swing.JTextPane;

final class NoWrapTextPane extends JTextPane
	{
	public final boolean getScrollableTracksViewportWidth()
		{
		return false;
		}
	} // END OF CLASS
