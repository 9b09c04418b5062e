package com.prinolix.cmx.android.network.listeners;

import com.prinolix.cmx.android.core.BackgroundHandler;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Abstract class to wrap up the Success and Failure RequestListener objects in a background
 * handler. This eliminates the need for repetitive code for all request listeners.
 * 
 */
public abstract class AbstractBackgroundRequestListener<T> implements RequestListener<T> {

    /**
     * Both callbacks only re-post. Subclasses' onSuccess and onFailure run later on the background
     * handler's thread, never on the thread RoboSpice calls back on.
     */
    @Override
    public void onRequestFailure(final SpiceException exception) {
        invokeOnFailed(exception);
    }

    @Override
    public void onRequestSuccess(final T result) {
        invokeOnSuccess(result);
    }

    private void postOnHandler(final Runnable runnable) {
        // All listeners share one handler, so their callbacks run one at a time in posting order.
        // A slow callback delays all the others.
        BackgroundHandler.getInstance().getHandler().post(runnable);
    }

    private void invokeOnSuccess(final T result) {
        postOnHandler(new Runnable() {
            @Override
            public void run() {
                onSuccess(result);
            }
        });
    }

    private void invokeOnFailed(final SpiceException exception) {
        postOnHandler(new Runnable() {
            @Override
            public void run() {
                onFailure(exception);
            }
        });
    }

    /**
     * Callback method used when a response to a request has been successfully handled by this
     * RequestListener. In this method, the received data is provided. This method is executed
     * on background thread.
     * 
     * @param result the result of the request, wrapped in a single object
     */
    public abstract void onSuccess(T result);

    /**
     * Callback method used when an error occurred during a request. In this method, the error
     * which occurred is provided. This method is executed on background thread.
     * 
     * @param exception the error which occurred during the request execution
     */
    public abstract void onFailure(SpiceException exception);
}
