package com.prinolix.cmx.android.exception;

/**
 * The Class LynxException.
 */
public class LynxException extends Exception {
    
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 563571258342869218L;
    
    /** The m msg code. */
    private final int mMsgCode;
    
    /**
     * Instantiates a new Lynx exception.
     *
     * @param msgCode the msg code
     */
    public LynxException(int msgCode) {
        // No message or cause is set. Callers can tell errors apart only by the message code.
        super();
        mMsgCode = msgCode;
    }
    
    /**
     * Gets the message code.
     *
     * @return the message code
     */
    public int getMessageCode() {
        return mMsgCode;
    }

}
