/*
 * Runs a loop of blocking HTTP long-poll GET requests against the URL in the manager's current
 * options, and hands each parsed notification back to the manager. Each pass first asks the
 * manager whether the periodic refresh interval has passed and, if so, has it request all changes.
 * The loop repeats while the volatile running flag stays true. A 401 response triggers a token
 * refresh, and a 404 stops this thread and asks the manager to fetch fresh options. Any other
 * non-200 failure propagates to run, which also stops the thread and asks for fresh options.
 */
package com.prinolix.cmx.android.notification;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.LynxSSLClientRequestFactory;
import com.prinolix.cmx.android.network.RefreshTokenHandler;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.Notification;
import com.prinolix.cmx.android.network.models.NotificationOptions;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.Utility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Thread that will run long polling call to server. This class does not change
 * notification options object.
 */
public class LongPollingThread extends Thread {

    /**
     * Instance of NotificationManager that created this thread. This is used to
     * reset connection.
     */
    private final NotificationsManager notMgr;

    /**
     * Is this thread running
     */
    private volatile Boolean running;
	
    /**
     * 
     * @param notMgr manager to be used
     */
    public LongPollingThread(final NotificationsManager notMgr) {
        super();

        this.notMgr = notMgr;
        // Starts false; run sets it true when the loop begins.
        this.running = false;

        // The check comes after the assignments, but the exception is still thrown before the
        // thread can be started.
        if (notMgr == null) {
            throw new IllegalArgumentException("notification manager can not be null");
        }
    }

    @Override
    public void run() {
        // Locking on the class object lets only one instance run its loop at a time; a replacement
        // thread waits here until the previous loop exits.
        synchronized (LongPollingThread.class) {
            this.running = true;
            do {
                LLog.d("NOTIFICATIONS", "%1$s ", "call getNotification long polling");
                // With no options yet, this pass does nothing and the loop repeats immediately.
                if (notMgr.getOptions() != null) {
                    try {						
                        /* call all changes if there is a scheduled time*/
                        if (notMgr.checkForHourlyRefresh()) {
                            // Runs on this thread before the poll, so the next long poll waits
                            // until these requests have been issued.
                            notMgr.onGetAllChanges();
                        }
                        callGetLongNotification(notMgr.getOptions());
					
                    } catch (Exception e) {
                        LLog.d("NOTIFICATIONS", "Long poll failed error=%1$s", e, e.getMessage());
                        // The flag is cleared first so the loop ends after this pass; the options
                        // request then leads the manager to decide whether a new thread is
                        // started.
                        stopRunning();
                        notMgr.callNotificationOptions();
                    }
                }
				
            } while (this.running);
            LLog.d("NOTIFICATIONS", "Long polling thread stopped, thread id = " + this.getId());
        }
    }
	
    /**
     * Method to call get notification (synchronous).
     * 
     * @param options
     *            Long polling options instance.
     * @throws Exception
     *             if the call fails with an unexpected response status
     */
    private void callGetLongNotification(final NotificationOptions options) throws Exception {
        HttpClientErrorException exception = null;
        URL urlobj;
        HttpURLConnection longNotificationConnection;
        InputStream responseStream = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
		
        // set timeout with included padding for request timeout override
        final int padding = 30;
        // The server-side timeout is in seconds, because it is later multiplied by 1000 to get the
        // read timeout in milliseconds.
        int timeOut = options.getTimeout();

        // strip trailing slash from long poll url
        String theUrl = options.getUrl();

        // Only one trailing slash is removed, so the query string attaches directly to the path,
        // e.g. ".../poll/" becomes ".../poll?types=...".
        if (theUrl.endsWith("/")) {
            theUrl = theUrl.substring(0, theUrl.length() - 1);
        }

        // The since value is the manager's last change id, which stays "now" until a received
        // notification replaces it.
        final String pollingUrl = theUrl + "?types=" + NotificationsManager.NOTIFICATION_SUBSCRIPTION + "&timeout=" + timeOut + "&since="
                + notMgr.getLastChangeId();

        LLog.d("NOTIFICATIONS", "Polling URL =" + pollingUrl);

        urlobj = new URL(pollingUrl);
        longNotificationConnection = (HttpURLConnection) urlobj.openConnection();

        // The custom socket factory is applied only to HTTPS; plain HTTP uses the default
        // connection.
        if (longNotificationConnection instanceof HttpsURLConnection) {
            LynxSSLClientRequestFactory factoryObj = new LynxSSLClientRequestFactory(LynxSSLClientRequestFactory.ServerType.NOTSERVER);

            ((HttpsURLConnection) longNotificationConnection).setSSLSocketFactory(factoryObj.getSSLSocketFactory());
        }
        /* Set a read timeout of the server timeout + padding, in milliseconds */
        timeOut += padding;
        // The server timeout plus padding, in milliseconds: a timeout of 60 gives (60 + 30) * 1000
        // = 90000 ms, so the server can answer before the client gives up.
        timeOut = timeOut * 1000;
        longNotificationConnection.setReadTimeout(timeOut);
        longNotificationConnection.setRequestMethod("GET");
        longNotificationConnection.setRequestProperty(RequestConstants.getAuthHeader(), LynxContext.getAppContext()
                .getDeviceSettings().getAuthHeaderValue());

        longNotificationConnection.setRequestProperty("Connection", "keep-alive");
        longNotificationConnection.setRequestProperty("Device", LynxPreferences.getPreferences().getDeviceId());
        longNotificationConnection.connect();
        try {
            // For error statuses HttpURLConnection throws an IOException here, so error handling
            // happens in the catch below.
            responseStream = longNotificationConnection.getInputStream();
            isr = new InputStreamReader(responseStream, "UTF-8");
            br = new BufferedReader(isr);
            StringBuilder response = new StringBuilder();
            String responseLine;

            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine); // generated json String
            }
            // An empty body means the poll ended without any change; nothing is delivered and the
            // loop polls again.
            if (response.length() > 0) {
                Notification notification = Utility.parseJson(response.toString(), Notification.class);
                final long delay = notification.getDelay();
                try {
                    if (delay > 0L) {
                        // The notification's delay is treated as milliseconds.
                        Thread.sleep(delay);
                    }
                } catch (InterruptedException e) {
                    LLog.d("NOTIFICATIONS",
                            "InterruptedException occured while Long Notification thread was sleeping for the specified delay interval.", e);
                }
                // The manager stores the notification's last change id here, so the next poll's
                // since value continues from it.
                notMgr.onLongNotificationSuccess(notification);
            }
        } catch (Exception e) {
            exception = Utility.handleAuthChallengeIOException(e);
            if (exception != null
                    && exception.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                if (tryToRefreshToken()) {
                    RefreshTokenHandler.getRefreshTokenHandler().setTokenRefreshed(true);
                }
            } else {
                // The status is read from the connection when the exception was not recognized as
                // a 401, e.g. a 404 or a 500.
                int status = longNotificationConnection.getResponseCode();
                if (status == HttpStatus.UNAUTHORIZED.value()) {
                    if (tryToRefreshToken()) {
                        RefreshTokenHandler.getRefreshTokenHandler().setTokenRefreshed(true);
                    }
                } else if (status == HttpStatus.NOT_FOUND.value()) {
                    // restart with fresh notification options
                    stopRunning();
                    notMgr.callNotificationOptions();
                } else if (status != HttpStatus.OK.value()) {
                    // The rethrown exception reaches run, which stops this thread and requests
                    // fresh options.
                    throw e;
                }
                // Only 401, 404 and 200 statuses reach this log, because other statuses are
                // rethrown above.
                LLog.d("NOTIFICATIONS", "Long notification call status =" + status);
            }
        } finally {
            // Runs on every path, including rethrown exceptions, so the connection and streams are
            // always released.
            longNotificationConnection.disconnect();
            Utility.safeClose(responseStream);
            Utility.safeClose(isr);
            Utility.safeClose(br);
        }
    }
	
    /**
     * Makes a call to refresh the Oauth2 access token Handles any errors that result from the refresh call
     * 
     * @return if the access token was succesfully refreshed
     */
    private boolean tryToRefreshToken() {
        boolean refreshed = false;
        LLog.w("NOTIFICATIONS", "LongPollingThread 401 detected, requesting access token");
        try {
            // The flag is cleared before the refresh, so the caller sets it true again only after
            // a successful refresh.
            RefreshTokenHandler.getRefreshTokenHandler().setTokenRefreshed(false);
            RefreshTokenHandler.getRefreshTokenHandler().doRefreshTokenNow();
            refreshed = true;
        } catch (HttpClientErrorException e) {
            LLog.w("NOTIFICATIONS", "LongPollingThread access token request failed", e);
            // Only a 401 on the refresh itself is reported to the UI; other failures are just
            // logged and return false.
            if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                notMgr.notifyRefreshTokenFailure();
            }
        } catch (Exception e) {
            LLog.w("NOTIFICATIONS", "LongPollingThread access token request failed", e);
        }
        return refreshed;
    }
	
    /**
     * This locks the instance, not the class lock held by run, so it does not wait for the running
     * loop.
     */
    public synchronized void stopRunning() {
        this.running = false;
    }
}
