/*
 * Reacts to scroll bar property changes, handling the free-standing flag here and passing every
 * other property to the basic handler. Turning the flag on adds two to the UI's width, turning it
 * off removes two, and both arrow buttons then get the new flag.
 */
package de.melrotec.plaf.rp6loader;

import de.melrotec.plaf.rp6loader.RP6ScrollBarUI;

import java.beans.PropertyChangeEvent;

import javax.swing.plaf.basic.BasicScrollBarUI;

public
final class FreeStandingScrollBarHandler
    extends
BasicScrollBarUI.PropertyChangeHandler  {

   private RP6ScrollBarUI ui;

    public
    FreeStandingScrollBarHandler ( RP6ScrollBarUI _ui ) {
        // The base handler is an inner class, so it is bound to this UI as its enclosing instance.
        _ui.super();
        this.ui = _ui;
    }

   public final
   void propertyChange ( PropertyChangeEvent evt ) {
       String name = evt.getPropertyName();

        if ( name.equals( "JScrollBar.isFreeStanding" ) ) {
            this.updateFreeStanding( evt.getNewValue() );
        } else {
            super.propertyChange( evt );
        }
    }


    public final
    void updateFreeStanding ( Object newValue ) {

      boolean addPaddi = false;
      boolean remPaddi = false;

      if ( newValue != null ) {

        boolean fs = ((Boolean)newValue).booleanValue();

        // Width changes only when the flag actually flips, so a repeated value leaves it
        // untouched.
        if ( !fs && this.ui.freeStanding ) {
            remPaddi = true;
        }
        else if (  fs && !this.ui.freeStanding  ) {
            addPaddi = true;
        }

        this.ui.freeStanding = fs;

        if ( remPaddi )
           this.ui.scrollBarWidth -= 2;
        else if ( addPaddi )
           this.addPadding();
      } else {
         // A null value is treated as free-standing.
         if ( !this.ui.freeStanding ) {
            this.ui.freeStanding = true;
            this.addPadding();
         }
      }

      if (this.ui.firstArrowButton != null)   this.ui.firstArrowButton.freeStanding = this.ui.freeStanding;
      if (this.ui.secondArrowButton != null)   this.ui.secondArrowButton.freeStanding = this.ui.freeStanding;
    }

    private
    void addPadding () {
        this.ui.scrollBarWidth += 2;
    }
}
