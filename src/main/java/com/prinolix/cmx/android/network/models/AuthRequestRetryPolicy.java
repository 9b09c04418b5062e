package com.prinolix.cmx.android.network.models;

import com.prinolix.cmx.android.exception.AccessTokenRefreshException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.retry.DefaultRetryPolicy;
import com.octo.android.robospice.retry.RetryPolicy;

import org.springframework.web.client.HttpClientErrorException;

/**
 * Retries a request that failed on the way, but not one the server refused (4xx) or whose token
 * could not be refreshed: those are handled by the request's listener.
 */
public class AuthRequestRetryPolicy implements RetryPolicy {

    private int retryCount = DefaultRetryPolicy.DEFAULT_RETRY_COUNT;

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void retry(final SpiceException e) {
        retryCount--;
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof HttpClientErrorException || cause instanceof AccessTokenRefreshException) {
                retryCount = 0;
            }
        }
    }

    @Override
    public long getDelayBeforeRetry() {
        return DefaultRetryPolicy.DEFAULT_DELAY_BEFORE_RETRY;
    }
}
