package com.prinolix.cmx.android.notification;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import com.prinolix.cmx.android.core.BackgroundHandler;
import com.prinolix.cmx.android.core.BackgroundProcessor;
import com.prinolix.cmx.android.core.SyncManager;
import com.prinolix.cmx.android.exception.AccessTokenRefreshException;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.APIRequestHandler;
import com.prinolix.cmx.android.network.RequestType;
import com.prinolix.cmx.android.network.models.Notification;
import com.prinolix.cmx.android.network.models.NotificationOptions;
import com.prinolix.cmx.android.network.models.SimpleErrorResponse;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.Timer;
import java.util.TimerTask;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Class to interact with notifications by creation necessary objects like tasks
 * etc.
 */
public final class NotificationsManager {

    /**
     * Delay for calling notification options in case of call failure.
     */
    public static final long NOTIFICATION_OPTIONS_RETRY_DELAY = 5000; // 5 sec.

    /** Time (in milliseconds) to wait after last call to stop notifications. */
    public static final int STOP_DELAY = 10000; // 10 sec.

    /**
     * Id of the last change received from server. By default it is set with now
     * value which tells server that we are starting notifications. This value
     * has to be updated with every notification event based on last_change_id
     * property of notification object.
     */
    public static final String DEFAULT_LAST_CHANGE_ID = "now";

    /**
     * This comma-separated list is sent both as the types parameter of each poll and as the URI
     * variable of the options request.
     */
    public static final String NOTIFICATION_SUBSCRIPTION = "SYNC,SYNC_POLICY,SHARING_SCOPE_POLICY,DEVICE_CONFIG,USER_GROUP_CHANGE";

    /** Type of check to be done for asset changes. **/
    public static final int CHECK_ASSETCHANGES_ATLAUNCH = 0;
    /**
     * These values are passed to SyncManager.callGetSyncChanges and as message arg1 to say why
     * changes are checked.
     */
    public static final int CHECK_ASSETCHANGES_NOTIFICATION = 1;
    public static final int CHECK_ASSETCHANGES_USER_SWIPE = 2;
    public static final int CHECK_FALSE_POSITIVE = 3;
    public static final int CHECK_UPLOAD_CONFLICT = 4;
    public static final int CHECK_MISSED_NOTIFICATION = 5;

    /** Application context to be used. */
    private final Context context;

    /** Handler used to process requests. */
    private final APIRequestHandler requestHandler;

    /**
     * Messenger that can be used to send UI messages to be seen by user.
     */
    private final Messenger uiMessenger;
    

    /**
     * Timer to use for scheduling tasks.
     */
    private Timer timer = null;

    /**
     * Instance of stop task. This will be used to check if task is already in
     * place to stop notifications and to cancel it if there is a new start
     * notifications call.
     */
    private TimerTask stopTimerTask = null;

    /**
     * Instance of short options task. This is needed to be able to cancel task
     * if notifications are going to be stopped.
     */
    private TimerTask optionsTimerTask = null;

    /**
     * Stores options that this manager should use when polling.
     */
    private NotificationOptions options;

    /** store last change id. Default is now. Updated from received notifications */
    private String lastChangeId = DEFAULT_LAST_CHANGE_ID;

    /**
     * Time in milliseconds after which we can do get all changes call again.
     */
    private final int pollAllChangesInterval;

    /**
     * Flag to indicate if notifications are running.
     */
    private Boolean started = false;

    /**
     * Thread object used for starting long polling thread.
     */
    private LongPollingThread thread = null;

    /**
     * Sync manager instance
     */
    private final SyncManager syncManager;

    /**
     * Set again on every startNotifications. It decides whether new options and the hourly refresh
     * also pull sync policies and missed sync changes.
     */
    private boolean isSyncEnabledAsFeature;


    /**
     * Constructs manager instance for managing notifications.
     * 
     * @param requestHandler
     *            RequestHandler to be used to process requests.
     * @param uiMessenger
     *            Messenger that can be used to send UI messages from this
     *            manager.
     * @param context
     *            Context to use.
     * @param syncManager
     *            Instance of sync manager to be used for getting sync changes
     *            when poll time is up
     */
    public NotificationsManager(final APIRequestHandler requestHandler, final Messenger uiMessenger, final Context context, final SyncManager syncManager) {
        super();

        if (requestHandler == null) {
            throw new IllegalArgumentException("request handler can't be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("context can't be null");
        }

        this.context = context;
        this.requestHandler = requestHandler;
        this.uiMessenger = uiMessenger;
        this.syncManager = syncManager;
        // Milliseconds; compared against the stored last polling time in checkForHourlyRefresh.
        this.pollAllChangesInterval = Constants.POLL_INTERVAL;
    }

    /**
     * Starts notifications. If they are already started then method tries to
     * cancel stopping if there is such task setup.
     */
    public void startNotifications(boolean isSyncEnabledAsFeature) {
        synchronized (this) {
            this.isSyncEnabledAsFeature = isSyncEnabledAsFeature;
            if (!started) {
                // With sync enabled, an empty stored change id refuses the start. started stays
                // false, so a later call can try again.
                if (LynxPreferences.getPreferences().getLastChangeId().isEmpty() && isSyncEnabledAsFeature) {
                    // not starting due to initial sync not done
                    LLog.i("NOTIFICATIONS", "startNotifications() canceled, initial sync is not done");
                }
                else {
                    LLog.i("NOTIFICATIONS", "startNotifications(), starting...");
                    started = true;
                    // Options survive a stop, so a restart reuses them and only starts the thread.
                    if (options == null) {
                        callNotificationOptions();
                    } else {
                        startLongPollThreadIfNotRunning();
                    }
                }
            } else {
                // A start inside the STOP_DELAY window of stopNotificationsAfterDelay keeps
                // polling by cancelling the pending stop.
                LLog.d("NOTIFICATIONS", "startNotifications() called, notifications already started");
                // try to cancel already delayed stop task if there is one.
                cancelStop();
            }
        }
    }

    /**
     * Calling notification service options. Called with request handler and if
     * fails called with delay to try to reconnect.
     */
    void callNotificationOptions() {
        // check if connected to a network before attempting request
        if (Utility.isNetworkAvailable(context)) {
            final NotificationsOptionsRequest request = new NotificationsOptionsRequest(NotificationsOptionsRequest.OptionsType.LONGPOLL);
            final NotificationsOptionsListener listener = new NotificationsOptionsListener(this);
            requestHandler.processRequest(request, listener);
        } else {
            // if no network connection we should call method with delay in case network connection returns in near future
            LLog.d("NOTIFICATIONS", "Calling notifications options delayed, no network connection");

            // Without a network, this retries every 5 seconds for as long as notifications stay
            // started.
            callNotificationOptionsWithDelay(NOTIFICATION_OPTIONS_RETRY_DELAY);
            
        }
    }

    /**
     * Calling notification options request with delay.
     * 
     * @param delay
     *            in milliseconds
     */
    private void callNotificationOptionsWithDelay(final long delay) {
        LLog.d("NOTIFICATIONS", "Calling notifications options with delay...");
        // check if notifications are still started
        synchronized (this) {
            if (started) {
                // Cancelling the previous task keeps at most one delayed options call pending.
                if (optionsTimerTask != null) {
                    optionsTimerTask.cancel();
                }

                optionsTimerTask = new TimerTask() {

                    @Override
                    public void run() {
                        callNotificationOptions();
                    }
                };

                getTimer().schedule(optionsTimerTask, delay);
            } else {
                LLog.d("NOTIFICATIONS", "Calling notification options (on delay) skipped.");
            }
        }

    }

    /**
     * Method to be called by notification options listener when it succeeds
     * with getting options.
     * 
     * @param options
     *            notification options
     */
    protected void onOptionsSuccess(final NotificationOptions options) {
        LLog.d("NOTIFICATIONS", "onOptionsSuccess options=" + options);
        this.options = options;

        // Each new set of options also triggers the full changes check when sync is enabled.
        if (isSyncEnabledAsFeature) {
            onGetAllChanges();
        }
		
        // restart the long polling thread
        // synchronize with starting and stopping notifications
        synchronized (this) {

            // first stop previous thread
            if (thread != null) {
                // shouldStop only flags and interrupts the old thread. It may still finish its
                // current poll, and the new thread waits on the class lock until then.
                shouldStop();
            }
            // create new thread, unless notifications were stopped meanwhile
            if (started) {
                thread = new LongPollingThread(this);
                thread.start();
            }
        }
		
    }

    /**
     * Method to be called by notification options listener when it fails.
     * 
     * @param exception
     *            actual exception that has happen
     */
    protected void onOptionsFailure(final SpiceException exception) {
        LLog.d("NOTIFICATIONS", "onOptionsFailure " + exception.getLocalizedMessage());
        boolean pendingDelete = false;
		
        // check to see if device is pending delete
        if (exception.getCause() instanceof HttpClientErrorException) {
            HttpClientErrorException httpError = (HttpClientErrorException) exception.getCause();
            if (httpError.getStatusCode() == HttpStatus.FORBIDDEN) {
                SimpleErrorResponse error = Utility.parseJson(httpError.getResponseBodyAsString(),
                        SimpleErrorResponse.class);
                if (SimpleErrorResponse.MessageCode.PENDING_DELETE_DEVICE.getValue().equals(error.getMessageCode())) {
                    pendingDelete = true;
                }
            }
        }
		
        // In the pending-delete case polling stops with no retry, while started stays true. A
        // device config message is sent instead.
        if (pendingDelete) {
            // stop polling while the device is pending delete
            synchronized (this) {
                if (thread != null) {
                    shouldStop();
                }
            }
            // device config message for the background handler
            BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_NOTIFICATIONS_DEVICE_CONFIG);
		
        } else {
            synchronized (this) {
                // start it to try to reconnect
                if (started) {
                    callNotificationOptionsWithDelay(NOTIFICATION_OPTIONS_RETRY_DELAY);
                }
            }
        }
    }

    /**
     * Method to be called by notification options listener when it fails.
     * 
     * @param exception
     *            actual exception that has happen
     */
    protected void onOptionsAuthTokenFailure(final AccessTokenRefreshException exception) {
        LLog.d("NOTIFICATIONS", "onOptionsAuthTokenFailure " + exception.getLocalizedMessage());
		
        // check to see if the token refresh was rejected as unauthorized
        if (exception.isUnauthorized()) {
            notifyRefreshTokenFailure();
        } 
		
        synchronized (this) {
            // start it to try to reconnect
            if (started) {
                callNotificationOptionsWithDelay(NOTIFICATION_OPTIONS_RETRY_DELAY);
            }
        }
		
    }
	
    /**
     * Handles a notification received by the long polling thread and updates
     * the last change id.
     * 
     * @param notification
     *            received notification
     */
    protected void onLongNotificationSuccess(final Notification notification) {

        LLog.d("NOTIFICATIONS", "onLongNotificationSuccess notification = " + notification);

        // The type is dispatched before the last change id moves on.
        onLongNotificationSuccess(notification.getNotificationType());

        // update last change id
        if (notification != null && notification.getLastChangeId() != null) {
            // A notification without a last change id keeps the previous one, so the next poll
            // asks again from there.
            lastChangeId = notification.getLastChangeId();
        }

    }

    /**
     * map to background handler message
     * @param notificationType
     *            type of the received notification
     */
    private void onLongNotificationSuccess(final String notificationType) {
        // -1 means no background message. Types are matched ignoring case.
        int messageId = -1;
        if ("SYNC_POLICY".equalsIgnoreCase(notificationType)) {
            messageId = BackgroundProcessor.MSG_NOTIFICATIONS_SYNC_POLICY;
        } else if ("SHARING_SCOPE_POLICY".equalsIgnoreCase(notificationType)) {
            messageId = BackgroundProcessor.MSG_NOTIFICATIONS_SHARING_SCOPE_POLICY;
        } else if ("DEVICE_CONFIG".equalsIgnoreCase(notificationType)) {
            messageId = BackgroundProcessor.MSG_NOTIFICATIONS_DEVICE_CONFIG;
        } else if ("USER_GROUP_CHANGE".equalsIgnoreCase(notificationType)) { 
            // USER_GROUP_CHANGE leaves messageId at -1, so it also reaches the final branch below.
            LLog.i("NOTIFICATIONS", "USER_GROUP_CHANGE notification received: type = " + notificationType);
        }
		
        if (messageId != -1) { // Policy or device config need to be sent as a message to Background handler
            BackgroundHandler.getInstance().getHandler().sendEmptyMessage(messageId);
            LLog.d("NOTIFICATIONS", "Notification received: type = " + notificationType);
        } 
		
        else if ("SYNC".equalsIgnoreCase(notificationType)) {
            // SYNC goes straight to the sync manager rather than through a background message.
            syncManager.callGetSyncChanges(CHECK_ASSETCHANGES_NOTIFICATION); // should look for sync changes only
            LLog.d("NOTIFICATIONS", "Notification received: type = " + notificationType);
        }
		
        else {
            LLog.i("NOTIFICATIONS", "Unknown Notification received: type = " + notificationType);
        }
    }

    /**
     * Requests device config changes and, when sync is enabled, sharing and
     * sync policy changes and missed sync changes.
     */
    protected void onGetAllChanges() {
        // Device config is always requested; sharing and sync policies and missed sync changes
        // only when sync is enabled.
        sendMessage(BackgroundProcessor.MSG_NOTIFICATIONS_DEVICE_CONFIG);
        if (isSyncEnabledAsFeature) {
            sendMessage(BackgroundProcessor.MSG_NOTIFICATIONS_SHARING_SCOPE_POLICY);
            sendMessage(BackgroundProcessor.MSG_NOTIFICATIONS_SYNC_POLICY);
            syncManager.callGetSyncChanges(CHECK_MISSED_NOTIFICATION);
        }
    }

    /**
     * Check if allchanges, device config and policy changes should be checked for
     * 
     * @return true if doing it
     */
    public boolean checkForHourlyRefresh() {
        // compare with time in prefs
        final long currentPolltime = System.currentTimeMillis();

        // 0 means no time was recorded yet. The first call only records now, so the first refresh
        // comes a full interval later.
        if (LynxPreferences.getPreferences().getLastPollingTime() == 0L) {
            // app just started
            LynxPreferences.getPreferences().putLastPollingTime(currentPolltime);
            return false;
        }

        // compare currentpolltime with last polltime. If larger, poll time is
        // up
        // if within interval, skip
        if ((currentPolltime - LynxPreferences.getPreferences().getLastPollingTime()) < pollAllChangesInterval) {
            return false;
        }

        // for next poll interval....
        LynxPreferences.getPreferences().putLastPollingTime(currentPolltime);
        LLog.d("NOTIFICATIONS", "onCallAllChanges time = " + currentPolltime);
        return true;
    }

    /**
     * Creates a message with a specified what value and send to main thread.
     * 
     * @param what
     *            the value to set the message what parameter
     */
    private void sendMessage(final int what) {
        final Message message = Message.obtain();
        message.what = what;
        // arg1 tells the background handler these checks come from the missed-notification path.
        message.arg1 = CHECK_MISSED_NOTIFICATION;
        BackgroundHandler.getInstance().getHandler().sendMessage(message);
    }

    /**
     * Method to notify UI handler that authentication has failed.
     */
    public void notifyRefreshTokenFailure() {
	
        final Message message = Message.obtain();
        message.what = Constants.SEND_REFRESH_TOKEN_FAILED;
        // arg1 identifies the notifications request type to the UI handler.
        message.arg1 = RequestType.NOTIFICATIONS.getValue();
		
        Utility.sendMessage(uiMessenger, message);
		
    }

    /**
     * Sets a flag in long poll thread that it should stop.
     */
    private void shouldStop() {
        synchronized (this) {
            if (thread != null && thread.isAlive()) {
                // The interrupt wakes the thread from its delay sleep; the running flag ends the
                // loop after the current pass.
                thread.interrupt();
                thread.stopRunning();
            }
            // Cleared even when the thread has already died, so the next start always creates a
            // new thread.
            thread = null;
        }
    }

    /**
     * Starts long polling thread if it is not already started.
     */
    private void startLongPollThreadIfNotRunning() {
        synchronized (this) {
            // An alive thread is kept as is, so repeated starts never run two loops.
            if (thread != null && thread.isAlive()) {
                // already running
            } else {
                // create new thread
                thread = new LongPollingThread(this);
                thread.start();
            }
        }
    }

    /**
     * Stops notifications using calls to stop notifications with a delay. If already set this call does not change anything.
     */
    public void stopNotificationsAfterDelay() {
        synchronized (this) {
            // Only one stop can be pending; later calls do not push the deadline back.
            if (stopTimerTask == null) {
                stopTimerTask = createStopTask();
                LLog.d("NOTIFICATIONS", "Stopping notifications with delay=" + NotificationsManager.STOP_DELAY);
                getTimer().schedule(stopTimerTask, STOP_DELAY);
            } else {
                LLog.d("NOTIFICATIONS", "stopNotificationsAfterDelay already stopping");
            }
        }
    }

    /**
     * Stops notifications now, with the delayed tasks.
     */
    public void stopNotifications() {
        if (started) {
            // Runs the stop task on the calling thread instead of waiting STOP_DELAY.
            createStopTask().run();
        }
        // Cancelling drops every pending retry and stop task. A cancelled Timer cannot schedule
        // again, so it is cleared and getTimer builds a new one.
        getTimer().cancel();
        timer = null;
    }

    /**
     * Cancels stop task if there is one. If not then this method does nothing.
     */
    private void cancelStop() {
        synchronized (this) {
            if (stopTimerTask != null) {
                stopTimerTask.cancel();
                stopTimerTask = null;
                LLog.d("NOTIFICATIONS", "Stopping of notifications canceled.");
            }
        }

    }

    /**
     * Gets NotificationServiceOptions instance.
     * 
     * @return options
     */

    protected NotificationOptions getOptions() {
        return options;
    }

    /**
     * Gets lastChangeId instance.
     * 
     * @return lastChangeId
     */

    protected String getLastChangeId() {
        return lastChangeId;
    }

    /**
     * Gets timer instance. If there isn't one create new.
     * 
     * @return timer
     */
    private Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    /**
     * Creates instance of stop task.
     * 
     * @return instance of stop task
     */
    private TimerTask createStopTask() {

        return new TimerTask() {

            @Override
            public void run() {
                // Locks on the manager so a stop cannot interleave with start, options handling or
                // thread replacement.
                synchronized (NotificationsManager.this) {
                    // if still started stop and set start to false
                    if (started) {

                        shouldStop();

                        started = false;
                        // Clearing the task lets a later stopNotificationsAfterDelay schedule a
                        // new stop.
                        stopTimerTask = null;

                        LLog.d("NOTIFICATIONS", "Notifications stopped with delay=" + NotificationsManager.STOP_DELAY);
                    }
                }
            }
        };
    }

}
