package com.prinolix.cmx.android.network;

import android.content.Context;

import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Submits a SpiceRequest and reports its result to a RequestListener typed with the same T. start
 * and stop take the handler in and out of service.
 */
public interface APIRequestHandler {

    /**
     * Process the API request.
     *
     * @param spiceRequest
     *            the request
     * @param spiceRequestListener
     *            the request listener
     * @param <T>
     *            the general data type
     */
    <T> void processRequest(SpiceRequest<T> spiceRequest, RequestListener<T> spiceRequestListener);

    /**
     * Start delegator.
     *
     * @param context
     *            the context
     */
    void start(Context context);

    /**
     * Stops the request handler.
     */
    void stop();
}
