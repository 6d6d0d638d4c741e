package milerex;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * ValueRegistry.java</p>
 * Implements local key-value store for waveform display. 
 */

public final class ValueRegistry {

	/** values to put */
    public LinkedHashMap entries = new LinkedHashMap();

    /** classes to notify on put */
    public Vector listeners = new Vector();
    
    /**
     * Sets data or replaces the present value
     * 
     * @param index
     * @param entry
     * @see DisplayFrame
     */
    
    public final void put( final int index, final DisplayFrame entry ) {

    	// The key is the decimal text of index, so getByIndex(5) and getByKey("5") find the same
    	// entry. Replacing an entry keeps its first insertion position.
    	this.entries.put(index+"", entry);
        
    	// Listeners are told after the entry is stored. Each listener must be a ChannelView, or
    	// the cast throws.
    	for (Iterator i = this.listeners.iterator(); i.hasNext();){

    		((ChannelView) i.next()).dataChanged();
            
        }// end for
    	
    }// end put
    	    

    /**
     * Gets data cell according to index position
     * 
     * @param index
     */
    
    public final DisplayFrame getByIndex( final int index ) {
     
        return (DisplayFrame)this.entries.get( index+"" );
    	
    }// end getByIndex


    /**
     * Gets data cell according to key in internal map structure
     * 
     * @param theKey
     */
    
    public final DisplayFrame getByKey( final String theKey ) {
        
        return (DisplayFrame)this.entries.get( theKey );
    	
    }// end getByKey


    /** 
     * Empty collection data
     */
    
    public final void clear() {
    	    	
    	this.entries.clear();
        
        // Listeners are told even if the map was already empty.
        for (Iterator i = listeners.iterator(); i.hasNext();) {
        	
            ((ChannelView) i.next()).dataChanged();
            
        }// end for

        
    }// end clear  
    
}// end class ValueRegistry
