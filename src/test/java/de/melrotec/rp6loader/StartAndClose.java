package de.melrotec.rp6loader;

import milerex.Global;

import java.awt.Component;
import java.awt.Container;
import java.io.PrintStream;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * StartAndClose.java
 * Run by InitTest in a child JVM: starts Init with the given arguments, waits for the main window,
 * prints its tab titles and presses the title pane's close button as a user would.
 */
public final class StartAndClose {

	public static void main(final String[] args) throws Exception {
		final PrintStream out = System.out; // Init's logger takes System.out over
		Init.main(args);
		for (int i = 0; i < 200 && (Global.dialogParent == null || !Global.dialogParent.isShowing()); i++) Thread.sleep(100);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				final JTabbedPane tabs = (JTabbedPane) find(Global.dialogParent, JTabbedPane.class, null);
				for (int i = 0; i < tabs.getTabCount(); i++) out.println("TAB " + tabs.getTitleAt(i));
				((AbstractButton) find(Global.dialogParent, AbstractButton.class, UIManager.getString("MetalTitlePane.closeTitle"))).doClick();
			}
		});
		Thread.sleep(10000);
		System.exit(3); // the close button did not end the program
	}

	/** The first component of the given type (and, if given, action name) under c. */
	private static Component find(final Component c, final Class<?> type, final String actionName) {
		if (type.isInstance(c) && (actionName == null || (((AbstractButton) c).getAction() != null
				&& actionName.equals(((AbstractButton) c).getAction().getValue("Name"))))) return c;
		if (c instanceof Container) for (final Component child : ((Container) c).getComponents()) {
			final Component found = find(child, type, actionName);
			if (found != null) return found;
		}
		return null;
	}
}
