package com.prinolix.cmx.android.notification;

import com.prinolix.cmx.android.exception.AccessTokenRefreshException;
import com.prinolix.cmx.android.network.listeners.LynxSpringBackgroundListener;
import com.prinolix.cmx.android.network.models.NotificationOptions;
import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * Listens for notification options.
 */
public class NotificationsOptionsListener extends LynxSpringBackgroundListener<NotificationOptions> {

    /**
     * Instance of manager that created this listener. We need it to be able to
     * call start long polling method.
     */
    private final NotificationsManager notificationsManager;

    /**
     * Constructor to construct listener.
     * 
     * @param notificationsManager
     *            Manager instance from which listener was created.
     */
    public NotificationsOptionsListener(final NotificationsManager notificationsManager) {
        super();
        // The listener forwards every outcome to this manager, so it must exist.
        if (notificationsManager == null) {
            throw new IllegalArgumentException("Notification Manager can't be null");
        }
        this.notificationsManager = notificationsManager;
    }

    @Override
    public void onSuccess(final NotificationOptions options) {
        // New options restart the long polling thread through the manager.
        notificationsManager.onOptionsSuccess(options);
    }

    @Override
    public void onFailure(final SpiceException exception) {
        // The manager decides between the pending-delete stop and a delayed retry.
        notificationsManager.onOptionsFailure(exception);
    }

    @Override
    public void onTokenFailure(final AccessTokenRefreshException exception) {
        // Kept apart from onFailure so a rejected token refresh can be reported to the UI before
        // the retry.
        notificationsManager.onOptionsAuthTokenFailure(exception);
    }
}
