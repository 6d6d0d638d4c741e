package milerex;

/**
 * HexFormatException.java</p>
 * Auxiliary exception class to check the formatting of loaded hex files
 * 
 */
public final class HexFormatException extends Exception {

	    private  String message = new String("Unkonwn data format exception");
	    
	    /**
	     * Constructor
	     */

	    public HexFormatException( String msg) {

	        super( ); 
	        // getMessage is overridden below, so this message is what callers see, even though
	        // super() got none. A null msg gives a null message.
	        this.message = msg;
	        
	    }// end HexFormatException

	    
	    /**
	     * Get exception message.
	     * @return Exception message.
	     */
	    
	    public final String getMessage() {

	        return( this.message );

	    }// end getMessage

	}// end class HexFormatException
