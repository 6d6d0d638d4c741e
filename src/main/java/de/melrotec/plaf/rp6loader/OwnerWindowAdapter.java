/*
 * Passes the owner window's activation state to the root frame: true when the window is activated,
 * false when it is deactivated.
 */
package de.melrotec.plaf.rp6loader;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class OwnerWindowAdapter
extends WindowAdapter {

 private RootFrame owner;

 OwnerWindowAdapter ( RootFrame owner ) {
     super();
     this.owner = owner;
 }

 public final void windowActivated( WindowEvent e ) { this.owner.setActive( true ); }

 public final void windowDeactivated( WindowEvent e ) { this.owner.setActive( false ); }
}
