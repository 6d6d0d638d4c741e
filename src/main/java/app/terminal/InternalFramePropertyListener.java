/*
 * Keeps an RP6InternalFrameUI in step with its frame by passing frame-type, palette and
 * content-pane property changes on to that UI. Events from frames whose UI is of another type are
 * ignored.
 */
package app.terminal;

import de.melrotec.plaf.rp6loader.RP6InternalFrameUI;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JInternalFrame;

/**
 * PropertyChangeListener implementation, which observes the property changes on
 * internal frames using the RP6InternalFrameUI.
 */
public final class InternalFramePropertyListener implements PropertyChangeListener
{

	public final void propertyChange(PropertyChangeEvent evt)
	{
		String propName = evt.getPropertyName();
		// Assumes the listener is registered only on JInternalFrame sources; any other source
		// throws ClassCastException.
		JInternalFrame frame = (JInternalFrame) evt.getSource();
		if(!(frame.getUI() instanceof RP6InternalFrameUI))
		{
			return;
		}
		RP6InternalFrameUI ui = (RP6InternalFrameUI) frame.getUI();
		if(propName.equals(RP6InternalFrameUI.getFrameTypeKey()))
		{
			// A frame-type value that is not a String is ignored.
			if(evt.getNewValue() instanceof String)
			{
				RP6InternalFrameUI.setFrameType(ui, (String) evt.getNewValue());
			}
		}
		else if(propName.equals(RP6InternalFrameUI.IS_PALETTE_KEY))
		{
			// A null value counts as false, so clearing the property turns palette mode off.
			if(evt.getNewValue() != null)
			{
				ui.setPalette(((Boolean) evt.getNewValue()).booleanValue());
			}
			else
			{
				ui.setPalette(false);
			}
		}
		else if(propName.equals("contentPane"))
		{
			RP6InternalFrameUI.stripContentBorder(evt.getNewValue());
		}
	}
}
