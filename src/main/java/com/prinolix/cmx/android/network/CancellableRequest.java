package com.prinolix.cmx.android.network;

/**
 * Lets a request record whether the activity that issued it has been cancelled.
 */
public interface CancellableRequest {

    /**
     * Used to set the cancellation flag depending on the activity state.
     *
     * @param cancelled
     *            the boolean flag indicating activity's state.
     */
    void setActivityCancelled(boolean cancelled);

    /**
     * @return boolean indicating if the corresponding activity is cancelled.
     */
    boolean isActivityCancelled();
}
