/*
 * Adapts a RoboSpice SpiceManager to the APIRequestHandler interface. Starting, executing and
 * stopping are forwarded directly to the manager supplied in the constructor.
 */
package com.prinolix.cmx.android.network;

import android.content.Context;

import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.logging.LogLevel;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * This class implement APIRequestHandler using Robospice API
 */
public class RobospiceRequestManager implements APIRequestHandler {

    private final SpiceManager mSpiceManager;

    public RobospiceRequestManager(SpiceManager spiceManager) {
        mSpiceManager = spiceManager;
        LLog.d("NETWORK", "RobospiceRequestManager() " + mSpiceManager);
    }

    @Override
    public <T> void processRequest(SpiceRequest<T> request, RequestListener<T> listener) {
        // Class names are formatted only when trace logging is on; a null request or listener is
        // logged as "null" rather than dereferenced.
        if (LLog.logEnabled(LogLevel.TRACE)) {
            LLog.t("NETWORK", "RobospiceRequestManager.processRequest request=%s, listener=%s",
                    request != null ? request.getClass().getName() : "null", listener != null ? listener.getClass().getName() : "null");
        }
        mSpiceManager.execute(request, listener);
    }

    @Override
    public void start(Context context) {
        LLog.d("NETWORK", "RobospiceRequestManager.start()");
        mSpiceManager.start(context);
    }

    @Override
    public void stop() {
        // Does nothing when the manager is null or not started, so repeated stop calls are
        // harmless; shouldStop is RoboSpice's stop request.
        if (mSpiceManager != null && mSpiceManager.isStarted()) {
            LLog.d("NETWORK", "RobospiceRequestManager.stop()");
            mSpiceManager.shouldStop();
        }
    }
}
