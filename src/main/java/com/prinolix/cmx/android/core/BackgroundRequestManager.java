package com.prinolix.cmx.android.core;

import android.util.SparseArray;

import com.prinolix.cmx.android.network.CancellableRequest;

/**
 * The BackgroundRequestManager class is utility class managing requests. Requests are kept by key so that
 * cancelRequest can later set their activity-cancelled flag.
 */
public class BackgroundRequestManager {

    private SparseArray<CancellableRequest> mRequests = new SparseArray<CancellableRequest>();

    /**
     * Add the request passed as parameter to the request map. Use a key to later cancel the request.
     */
    public synchronized void addRequest(CancellableRequest request, int key) {
        // append is quickest with ascending keys. A key already present has its request replaced.
        mRequests.append(key, request);
    }

    /**
     * Delete the request bound to the key passed as parameter from the requests map
     */
    public synchronized void deleteRequest(int key) {
        mRequests.remove(key);
    }

    /**
     * Sets the activity-cancelled flag of the request bound to the key, if there is one.
     */
    public synchronized void cancelRequest(int key) {
        // Cancelling only sets the flag; the request stays stored until deleteRequest. An unknown
        // key does nothing.
        if (mRequests.get(key) != null) {
            mRequests.get(key).setActivityCancelled(true);
        }
    }

}
