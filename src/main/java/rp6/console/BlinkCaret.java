/*
 * Draws the text caret as a blinking white bar one pixel wide, replacing DefaultCaret's damage
 * area and painting. damage stores a one-pixel strip as the caret's bounds. paint asks the text UI
 * for the dot's view rectangle, queues a repaint when those bounds no longer cover it, draws the
 * bar, and marks mixed-direction text with a small triangle.
 */
package rp6.console;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.plaf.TextUI;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;

/**
 * BlinkCaret.java
 * 
 * Implementation of a blinking cursor caret
 *
 */

public final class BlinkCaret extends DefaultCaret {    

    /**
     * Constructor.
     */     	
  public BlinkCaret() {
      
        // The blink rate is in milliseconds, so the caret toggles every 400 ms.
        this.setBlinkRate( 400 );  
        
  }// end constructor  
  

  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.text.DefaultCaret#damage(java.awt.Rectangle)
   */
  protected synchronized void damage(Rectangle r) {
      
      // A null rectangle keeps the old bounds and skips the repaint. The width of 1 matches the
      // bar drawn by paint, so the repaint covers exactly that bar.
      if (r != null) {
      
        x = r.x;
        y = r.y;
        width = 1;
        height = r.height;

        repaint();
        
      }// end if
      
  }// end damage
  

  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.text.DefaultCaret#paint(java.awt.Graphics)
   */
  public void paint(Graphics g) {
      
      if (this.isVisible()) {
      
      try {
        
          TextUI mapper = getComponent().getUI();
	      Rectangle r = null;
        
          r = mapper.modelToView(getComponent(), getDot(),Position.Bias.Forward);
          if ((r == null) || ((r.width == 0) && (r.height == 0))) {
    
            return;
            
          }// end if
    
          // A repaint is queued when the bounds stored by damage do not cover the dot's rectangle
          // and the clip does not hold the whole stored area.
          if ((this.width > 0) && (this.height > 0) && !this.caretContains(r.x,r.y, r.width, r.height)) {
    
            Rectangle clip = g.getClipBounds();
            if (clip != null && !clip.contains(this)) {
              
                    repaint();
              
            }// end if
          
          }// end if
    
          g.setColor(Color.white);
          g.fillRect(r.x, r.y, 1, r.height - 1);
            
          Document doc = getComponent().getDocument();
          if (!(doc instanceof AbstractDocument)) {
            
              return;
              
          }// end if
                      
          Element bidi = ((AbstractDocument) doc).getBidiRootElement();
          // The marker is drawn only when the bidi root has two or more elements, that is, when
          // the text mixes directions.
          if (bidi == null || bidi.getElementCount() <= 1) {
           
              return;
              
          }// end if
            
          // With r.x=10 and r.y=5 the corners are (10,5), (10,6) and (9,5), a tiny flag at the top
          // left of the bar.
          int[] xPoly = new int[3];
          int[] yPoly = new int[3];
                
          xPoly[0] = r.x;
          yPoly[0] = r.y;
          xPoly[1] = r.x;
          yPoly[1] = r.y + 1;
          yPoly[2] = r.y;
          xPoly[2] = r.x - 1;
                
          g.fillPolygon(xPoly, yPoly, 3);
          
        }catch (BadLocationException e) {
          
            // Can't render I guess
            System.err.println("Can't render cursor");
            e.printStackTrace();
          
        }// end try/catch
        
      }// end if

  }// end paint


  /**
   * Like Rectangle.contains, but a zero or negative width or height of the
   * tested area only needs to start inside this caret's bounds.
   */
  private boolean caretContains(int rx, int ry, int rw, int rh) {

      int w = this.width;
      int h = this.height;
      // OR-ing the four values gives a negative result when any one of them is negative.
      if ((w | h | rw | rh) < 0) {
          return false;
      }
      int cx = this.x;
      int cy = this.y;
      if (rx < cx || ry < cy) {
          return false;
      }
      // Here rw and w become right edges, and a sum at or below its start means the int addition
      // wrapped. With this caret at x=10, width 1, and r at x=11, width 1, the edges are 12 and
      // 11, so 12 > 11 returns false.
      if (rw > 0) {
          w += cx;
          rw += rx;
          if (rw <= rx) {
              if (w >= cx || rw > w) {
                  return false;
              }
          } else if (w >= cx && rw > w) {
              return false;
          }
      } else if (cx + w < rx) {
          return false;
      }
      if (rh > 0) {
          h += cy;
          rh += ry;
          if (rh <= ry) {
              if (h >= cy || rh > h) {
                  return false;
              }
          } else if (h >= cy && rh > h) {
              return false;
          }
      } else if (cy + h < ry) {
          return false;
      }
      return true;

  }// end caretContains

}// end class BlinkCaret
