/*
 * Watches the assets content URI and tells a listener when one asset's status differs from the
 * last status seen. Registering, and every change notification, starts a background query of that
 * asset's status through DatabaseUtility. The result is compared on the main thread with
 * lastStatus, which is then updated before the listener is called with the old and new values. The
 * status given to the constructor is the starting baseline. Callers must call register to start
 * watching and unregister to stop.
 */
package com.prinolix.cmx.android.core;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.prinolix.cmx.android.db.DatabaseUtility;
import com.prinolix.cmx.android.db.LynxContentProvider;

public class AssetStatusObserver extends ContentObserver {
    private AssetStatusListener listener;
    private String assetId;
    private DatabaseUtility dbUtility;
    private ContentResolver contentResolver;
    /**
     * Baseline for change detection, seeded by the constructor and written only in onPostExecute,
     * which AsyncTask runs on the main thread.
     */
    private int lastStatus;

    public AssetStatusObserver(String assetId, int status, ContentResolver contentResolver, AssetStatusListener listener) {
        // A main-looper Handler makes the framework deliver the onChange callbacks on the main
        // thread.
        super(new Handler(Looper.getMainLooper()));
        this.assetId = assetId;
        this.listener = listener;
        this.lastStatus = status;

        dbUtility = new DatabaseUtility(contentResolver);

        this.contentResolver = contentResolver;
    }

    public void register() {
        // With notifyForDescendants set to false, only notifications for exactly the assets URI
        // arrive, not those for child URIs.
        contentResolver.registerContentObserver(LynxContentProvider.CONTENT_URI_ASSETS, false, this);
        // Queries once right away, so a change made between construction and registration is still
        // reported.
        onChange();
    }

    public void unregister() {
        contentResolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        onChange();
    }

    @SuppressLint("NewApi")
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        onChange();
    }

    private void onChange() {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(final Void... params) {
                return dbUtility.retrieveAssetsStatus(assetId);
            }

            @Override
            protected void onPostExecute(final Integer status) {
                // Repeated identical results are suppressed. For example, with lastStatus 1 and a
                // query returning 3, the listener gets (assetId, 1, 3) and lastStatus becomes 3; a
                // later result of 3 reports nothing.
                if (lastStatus != status) {
                    Integer from = lastStatus;
                    lastStatus = status;
                    listener.onAssetStatusChanged(assetId, from, status);
                }
            }
        }.execute();
    }

    public interface AssetStatusListener {
        void onAssetStatusChanged(String assetId, int fromStatus, int toStatus);
    }

}
