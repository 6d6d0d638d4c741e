/*
 * Forwards frame property changes to the owning RootFrame: resizable and state changes push the
 * extended state, title changes repaint, and orientation changes revalidate then repaint.
 */
package de.melrotec.plaf.rp6loader;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Keeps the owning RootFrame in sync with property changes of its frame.
 */
final class FrameStateListener implements PropertyChangeListener {

	private RootFrame owner;

	public final void propertyChange(PropertyChangeEvent evt) {
		String name = evt.getPropertyName();
		if (("resizable".equals(name)) || ("state".equals(name))) {
			Frame frame = this.owner.getFrame();
			// With no frame, no state is pushed, but a resizable change still repaints the root
			// pane.
			if (frame != null) this.owner.updateState(frame.getExtendedState());
			if ("resizable".equals(name)) this.owner.getRootPane().repaint();
		} else if ("title".equals(name)) {
			owner.repaint();
		} else if ("componentOrientation".equals(name)) {
			owner.revalidate();
			owner.repaint();
		}
	}

	FrameStateListener(RootFrame rootFrame) {
		this.owner = rootFrame;
	}
}
