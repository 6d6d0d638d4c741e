package milerex;

/**
 * Sample.java</p>
 * Contains a waveform sample to be drawn by class WaveformPanel 
 */

public final class Sample {

    /**
     * Value of sample
     * 
     * @see WaveformPanel
     */
    public float value = 0;

    /**
     * stepwidth of waveform
     * 
     * @see WaveformPanel
     */
    public float step = 0;

    /**
     * Constructor.
     */
    public Sample(final float aValue, final float aStep) {

        super();
        
        this.value = aValue;
        
        // WaveformPanel uses step, times xScale, as the gap to the next sample, so the last
        // sample's step is unused.
        this.step = aStep;
        
    } // end constructor

    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#clone()
     */
    public final Object clone() {
        
        // A new Sample with the same two floats. Object.clone is not used.
        return new Sample(this.value, this.step);
    
    }// end clone

}// end class Sample
