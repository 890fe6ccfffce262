package com.cysavik.CysaVik.xmpp;

/**
 * Thrown when a registration is attempted while one is already present.
 */
public class AlreadyRegisterException extends IllegalStateException {

	private static final long serialVersionUID = 3480717206309556190L;

    /**
     * Constructs an IllegalStateException with no
     * detail message.  A detail message is a String that describes this
     * particular exception.
     */
    public AlreadyRegisterException() {
    	
    }

    /**
     * Constructs an IllegalStateException with the
     * specified detail message.
     *
     * @param s the detail message
     */
    public AlreadyRegisterException(String s) {
        super(s);
    }
    
    public AlreadyRegisterException(Throwable cause){
    	super(cause);
    }
    
    /**
     * Keeps both the message and the cause.
     */
    public AlreadyRegisterException(String detailMessage, Throwable cause){
    	super(detailMessage, cause);
    }
}
