package com.prinolix.cmx.android.exception;

import java.io.IOException;

import org.springframework.http.HttpHeaders;

/**
 * An HTTP error thrown from a response error handler, keeping the response headers.
 */
public class LynxHttpException extends IOException {
    private static final long serialVersionUID = 1L;

    private final HttpHeaders httpHeaders;

    public LynxHttpException(final Exception cause, final HttpHeaders httpHeaders) {
        super(cause.getMessage(), cause);
        this.httpHeaders = httpHeaders;
    }

    public HttpHeaders getHttpHeaders() {
        return httpHeaders;
    }
}
