package com.prinolix.cmx.android.exception;

/**
 * The Class InvalidFileNameException.
 */
public class InvalidFileNameException extends Exception {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;
    
    private final String errorMessage;
    
    /**
     * Instantiates a new invalid file name exception.
     *
     * @param errMsg the error message
     */
    public InvalidFileNameException(final String errMsg) {
        // The text is held here rather than passed to super. The getMessage override is the only
        // way it is exposed.
        this.errorMessage = errMsg;
    }
    
    @Override
    public String getMessage() {
        return this.errorMessage;
    }
}
