package com.prinolix.cmx.android.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * The Class AccessTokenRefreshException.
 */
public class AccessTokenRefreshException extends LynxSpiceException  {
    private static final long serialVersionUID = 1L;
    /**
     * Instantiates a new access token refresh exception.
     *
     * @param cause the cause
     */
    public AccessTokenRefreshException(final Exception cause) {
        // The cause's message becomes this exception's message. A null cause throws
        // NullPointerException here.
        super(cause, cause.getMessage());
    }
    
    /**
     * Checks if is unauthorized.
     *
     * @return true, if is unauthorized
     */
    public boolean isUnauthorized() {
        // True only when the cause is an HTTP 401 client error. Other statuses and other cause
        // types return false.
        return (getCause() instanceof HttpClientErrorException 
                && ((HttpClientErrorException) getCause()).getStatusCode() 
                                                == HttpStatus.UNAUTHORIZED);
    }

}
