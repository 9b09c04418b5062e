package com.prinolix.cmx.android.ui.dialog;

import android.os.Handler;
import android.support.v4.app.DialogFragment;

import com.prinolix.cmx.android.MainActivity;

/**
 * Base of the app's dialogs. Each can be shown as a dialog or embedded in the details pane.
 */
public abstract class LynxDialog extends DialogFragment {

    private static final long SERVICE_RETRY_DELAY = 100;
    private Handler mHandler;

    protected Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        return mHandler;
    }

    /**
     * Runs the task once MainActivity is bound to the service.
     */
    protected void runAfterService(final Runnable task) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (activity.getService() != null) {
            task.run();
            return;
        }
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runAfterService(task);
            }
        }, SERVICE_RETRY_DELAY);
    }
}
