/*
 * Base for Spring RestTemplate requests that retries once after refreshing the access token on an
 * HTTP 401. Subclasses implement loadFromNetwork, and loadDataFromNetwork wraps it. It asks
 * tryToRefreshToken whether the failure was a 401; if so, it installs a new default RestTemplate,
 * calls the onTokenRefreshed hook and runs loadFromNetwork a second time.
 */
package com.prinolix.cmx.android.network.requests;

import com.prinolix.cmx.android.exception.AccessTokenRefreshException;
import com.prinolix.cmx.android.exception.LynxHttpException;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.JsonSpiceService;
import com.prinolix.cmx.android.network.RefreshTokenHandler;
import com.prinolix.cmx.android.network.models.AuthRequestRetryPolicy;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public abstract class LynxSpringBaseRequest<T> extends SpringAndroidSpiceRequest<T> {

    public LynxSpringBaseRequest(Class<T> object) {
        super(object);
        setRetryPolicy(new AuthRequestRetryPolicy());
    }

    @Override
    public T loadDataFromNetwork() throws Exception {

        try {
            return loadFromNetwork();
        } catch (Exception e) {

            if (tryToRefreshToken(e)) {
                LLog.i("NETWORK", "LynxSpringBaseRequest access token refreshed");

                RefreshTokenHandler.getRefreshTokenHandler().setTokenRefreshed(true);

                RestTemplate restTemplate = JsonSpiceService.createDefaultRestTemplate();
                setRestTemplate(restTemplate);
                onTokenRefreshed();

                // A failure on this second call propagates unchanged, with no further refresh.
                return loadFromNetwork();
            } else
                throw e;
        }
    }

    /**
     * Called when token has been refreshed and new RestTemplate is created
     */
    protected void onTokenRefreshed() {
    }

    /**
     * Unwraps at most a ResourceAccessException and then a LynxHttpException to reach an
     * HttpClientErrorException. Returns false for any other error, and the caller then rethrows
     * the original. A failed refresh is thrown as AccessTokenRefreshException in place of the
     * original error.
     */
    private boolean tryToRefreshToken(Exception e) throws AccessTokenRefreshException {

        Throwable cause = e;

        if (cause instanceof ResourceAccessException)
            cause = ((ResourceAccessException) cause).getCause();

        if (cause instanceof LynxHttpException)
            cause = ((LynxHttpException) cause).getCause();

        if (cause instanceof HttpClientErrorException) {
            HttpClientErrorException he = (HttpClientErrorException) cause;
            if (he.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                LLog.w("NETWORK", "LynxSpringBaseRequest 401 detected, requesting access token");
                try {
                    // The refreshed flag is cleared before the refresh, and the caller sets it to
                    // true only after the refresh succeeds.
                    RefreshTokenHandler.getRefreshTokenHandler().setTokenRefreshed(false);
                    RefreshTokenHandler.getRefreshTokenHandler().doRefreshTokenNow();

                    return true;
                } catch (Exception ee) {
                    LLog.w("NETWORK", "LynxSpringBaseRequest access token request failed", ee);
                    throw new AccessTokenRefreshException(ee);
                }
            }
        }

        return false;
    }

    public abstract T loadFromNetwork() throws Exception;
}
