package com.prinolix.cmx.android.exception;

/**
 * The Class LynxSpiceException.
 */
public class LynxSpiceException extends Exception {
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 563571258342869218L;
    
    /** The m error message. */
    private final String mErrorMessage;
    
    /** The Cause. */
    private final Exception mCause;
    
    /**
     * Instantiates a new Lynx spice exception.
     *
     * @param cause the cause
     * @param errorMessage the error message
     */
    public LynxSpiceException(final Exception cause, final String errorMessage) {
        super();
        mErrorMessage = errorMessage;
        // Message and cause are held here instead of passed to super. The overrides below return
        // them as given, so either may be null.
        mCause = cause;
    }
    
    @Override
    public String getMessage() {
        return mErrorMessage;
    }
    
    @Override
    public Exception getCause() {
        // Narrows the return type to Exception.
        return mCause; 
    }

}
