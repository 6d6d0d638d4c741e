package milerex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * WaveformPanel.java</p>
 * JPanel to display waveforms
 * 
 */
public final class WaveformPanel extends JPanel {

    /**
     * Holds Sample objects. setSamples swaps in a shallow clone of the caller's Vector, so later
     * adds to the caller's Vector are not seen here, but the Sample objects themselves are shared.
     */
    private Vector samples = new Vector();
    private Path2D.Float path = new Path2D.Float();
    private float xScale = 1;
    private float yScale = 2;
    private float baseline = 0;
    private float offset = 0;

    /**
     * Constructor.
     */     
    
    public WaveformPanel() {
        
        super();  
        
        this.setOpaque( false );   
        // This starting value lasts only until the first relayout with samples, which recomputes
        // baseline from the parent's height.
        this.baseline = 200;               
	      
        this.setDoubleBuffered( true );  
	this.setBackground( Color.BLACK );	  
    
    }// end constructor
    
    
    /**
     * Adds a sample to be displayed
     * @param out
     */
    public synchronized final void addSample (final Sample out) {
        
        this.samples.add( out );
        
        this.relayout();
        
    }// end addSample   
    
    
    /**
     * Sets the current data samples to be displayed.
     * @param src
     */
    
    public synchronized final void setSamples( final Vector src ) {
        
        this.samples = (Vector)src.clone();
        
        this.relayout();        
    
    }// end setSamples        
    
    
    /**
     * Does drawing and resizing of the window
     */
    
    public synchronized final void relayout() {
        
        /**
         * If we have any samples to draw
         */        
        if (this.samples.size() > 0) {
            
            // These bounds are those of the path built by the previous call; the sizes are set
            // again below from the rebuilt path. Once samples exist, the panel must have a parent,
            // because the baseline is computed from the parent's height.
            this.setMinimumSize( new Dimension( (int) this.path.getBounds().getSize().getWidth(),(int) this.path.getBounds().getSize().getHeight()) );                                
            this.setSize( new Dimension( (int) this.path.getBounds().getSize().getWidth(),(int) this.path.getBounds().getSize().getHeight()) );                                
            this.setPreferredSize(new Dimension( (int) this.path.getBounds().getSize().getWidth(),(int) this.path.getBounds().getSize().getHeight()) );               

            // move baseline down while not exceeding image heights
            
            this.baseline = this.offset + this.getParent().getHeight()/2 + this.path.getBounds().getSize().height/2;
                                                                 
            double iposx = 0;
            
            this.path.reset();
            // Screen y grows downward, so larger values are drawn higher. For example, baseline
            // 300, value 10 and yScale 2 give y = 280.
            this.path.moveTo(0, this.baseline-((Sample)this.samples.firstElement()).value * this.yScale);
                
            // The first lineTo goes to the same point as moveTo, because iposx is still 0.
            for (Iterator i = this.samples.iterator(); i.hasNext();) {
                    
                final Sample out = (Sample)i.next();
                    
                this.path.lineTo(iposx, this.baseline-out.value * this.yScale);
                    
                // x advances after each point, so a sample's step is the gap to the next sample
                // and the last step is never used. For example, step 3 with xScale 2 puts the next
                // point 6 pixels to the right.
                iposx += (out.step * this.xScale);                  
                    
            }// end for
                            
            this.setMinimumSize( new Dimension( (int) this.path.getBounds().getSize().getWidth(),(int) this.path.getBounds().getSize().getHeight()) );                                
            this.setSize( new Dimension( (int) this.path.getBounds().getSize().getWidth(),(int) this.path.getBounds().getSize().getHeight()) );                                
            this.setPreferredSize(new Dimension( (int) this.path.getBounds().getSize().getWidth(),(int) this.path.getBounds().getSize().getHeight()) );
            // A path of unchanged bounds leaves the size as it was, which repaints nothing by itself.
            this.repaint();
            
        }// end if
        
    }// end relayout

    
    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Container#paint(java.awt.Graphics)
     */
    public final void paint(Graphics g) {
        
        final Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);                                
         	    
        g2.setColor( Color.WHITE );
        g2.setStroke(new BasicStroke(2));
        // Only the path is drawn. The panel is not opaque, so the background is not filled here.
        g2.draw( this.path );                        

        
    }// end paint
    
    
    /**
     * Set x scale
     */
    
    public final void setXScale( float scale ) {
        
        this.xScale = scale;
        // Applies at once. A relayout with no samples leaves the old path as it is.
        this.relayout();  
        
    }// end setXScale   
    
    
    /**
     * Set y scale
     */
    
    public final void setYScale( float scale ) {
        
        this.yScale = scale;
        this.relayout();  
        
    }// end setYScale       
    

    /**
     * sets + scrolls the offset of the display
     * @param off
     */
    
    public synchronized final void setOffset( final float off ) {

        // Only stored here. It takes effect at the next relayout, which moves the baseline by this
        // amount.
        this.offset = off;
        
    }// end setOffset        
    

}// end class WaveformPanel
