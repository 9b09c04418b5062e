/*
 * Coalesces concurrent requests for a new refresh token into one network refresh. Callers register
 * a listener with tryRefreshToken, and only the listener added to an empty list posts
 * MSG_REFRESH_TOKEN to the background handler. doRefreshToken then runs a single REFRESH_TOKEN
 * request through a TransferManager and hands its outcome to every waiting listener.
 * doRefreshTokenNow runs the same request synchronously on the calling thread. In both paths a 401
 * response is accepted as success when the request's old refresh token equals the static
 * lastRefreshToken recorded by setLastRefreshedToken.
 */
package com.prinolix.cmx.android.network;

import com.prinolix.cmx.android.core.BackgroundHandler;
import com.prinolix.cmx.android.core.BackgroundProcessor;
import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.models.OAuthToken;
import com.prinolix.cmx.android.network.requests.AuthProviderRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class RefreshTokenHandler {

    /**
     * Lazily created singleton; the synchronized static getter ensures that only one instance is
     * ever built.
     */
    private static RefreshTokenHandler refreshHandler = null;
    /**
     * Read only by doRefreshTokenNow, which returns at once while it is true; it changes only
     * through setTokenRefreshed.
     */
    private Boolean tokenRefreshed = false;
    /**
     * Static value compared by isTokenRefreshed; the constructor sets it to "", and afterwards
     * only setLastRefreshedToken replaces it.
     */
    private static String lastRefreshToken;
    /**
     * Listeners waiting on the refresh in flight; an empty list means no refresh is pending, and
     * tryRefreshToken relies on that.
     */
    private final ArrayList<RequestListener<String>> listeners = new ArrayList<RequestListener<String>>();

    private RefreshTokenHandler() {
        lastRefreshToken = "";
    }

    public static synchronized RefreshTokenHandler getRefreshTokenHandler() {
        if (refreshHandler == null) {
            refreshHandler = new RefreshTokenHandler();
        }
        return refreshHandler;
    }

    public synchronized void tryRefreshToken(RequestListener<String> listener) {

        // Only the first waiter triggers the refresh; later callers are queued behind it. Example:
        // three calls before completion post one message, and all three listeners are notified
        // once.
        if (listeners.isEmpty()) {
            BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_REFRESH_TOKEN);
        }

        listeners.add(listener);

    }

    public synchronized void doRefreshToken(TransferManager transferManager) {
        // The empty code argument is passed for refresh requests here; completion arrives later
        // through the anonymous listener.
        final AuthProviderRequest authRequest = new AuthProviderRequest(RequestType.REFRESH_TOKEN, "");

        transferManager.execute(authRequest, new RequestListener<String>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Assumes failure unless the cause is an HttpClientErrorException that is a
                // tolerated 401.
                boolean forbidden = true;
                if (spiceException.getCause() instanceof HttpClientErrorException) {
                    HttpClientErrorException e = ((HttpClientErrorException) spiceException.getCause());

                    boolean tokenRefreshed = RefreshTokenHandler.isTokenRefreshed(authRequest.getOldRefreshToken());
                    // Example: a 401 whose old token matches lastRefreshToken gives forbidden
                    // false and takes the success path; a 403, or a 401 with a mismatched token,
                    // fails all listeners.
                    forbidden = !(e.getStatusCode() == HttpStatus.UNAUTHORIZED && tokenRefreshed);
                }
                if (forbidden) {
                    handleRefreshTokenFailure(spiceException);
                } else {
                    // On a tolerated 401 the response has no token, so the refresh token is read
                    // from the stored federated token instead.
                    String refreshToken = LynxContext.getAppContext().getDeviceSettings().getFedAuthToken().getRefreshToken();
                    handleRefreshTokenSuccess(refreshToken);
                }
            }

            @Override
            public void onRequestSuccess(String result) {
                handleRefreshTokenSuccess(result);
            }
        });

    }

    /**
     * Synchronous refresh; any exception other than HttpClientErrorException from
     * loadDataFromNetwork propagates through the throws clause.
     */
    public synchronized void doRefreshTokenNow() throws Exception {

        synchronized (this) {
            if (tokenRefreshed) {
                return; // Token already refreshed, nothing to do
            }

            AuthProviderRequest request = new AuthProviderRequest(RequestType.REFRESH_TOKEN, "");
            try {
                request.loadDataFromNetwork();
            } catch (HttpClientErrorException e) {
                if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    // A 401 is swallowed only when the old token matches the recorded one;
                    // otherwise it is rethrown, as are all other HTTP client error statuses.
                    boolean tokenRefreshed = isTokenRefreshed(request.getOldRefreshToken());
                    if (!tokenRefreshed) {
                        LLog.i("NOTIFICATIONS", "Refresh token not refreshed");
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Runs each listener while holding this handler's lock, then clears the list so that the next
     * tryRefreshToken starts a new refresh.
     */
    private synchronized void handleRefreshTokenFailure(SpiceException spiceException) {
        for (RequestListener<String> listener : listeners) {
            listener.onRequestFailure(spiceException);
        }
        listeners.clear();

    }

    /**
     * Same fan-out as the failure path; every queued listener receives the same token string.
     */
    private synchronized void handleRefreshTokenSuccess(String result) {
        for (RequestListener<String> listener : listeners) {
            listener.onRequestSuccess(result);
        }
        listeners.clear();
    }

    /**
     * Persists the OAuth token to device settings before recording refreshToken as the value later
     * compared by isTokenRefreshed.
     */
    public static synchronized void setLastRefreshedToken(String refreshToken, OAuthToken oAuthToken) {
        LynxContext.getAppContext().getDeviceSettings().setFedAuthToken(oAuthToken);
        LynxContext.getAppContext().getDeviceSettings().persist();
        lastRefreshToken = refreshToken;

    }

    /**
     * A null last token always yields false; otherwise the result is exact string equality with
     * the request's old token.
     */
    private static synchronized boolean isTokenRefreshed(String oldeRefreshToken) {
        if (lastRefreshToken == null) return false;

        return lastRefreshToken.equals(oldeRefreshToken);
    }

    public synchronized void setTokenRefreshed(boolean refreshed) {
        this.tokenRefreshed = refreshed;
    }
}
