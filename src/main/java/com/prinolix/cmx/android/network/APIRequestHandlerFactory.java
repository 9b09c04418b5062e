package com.prinolix.cmx.android.network;

import com.octo.android.robospice.SpiceManager;

public final class APIRequestHandlerFactory {

    public static final int MOCK = 0;

    public static final int CMX_SERVER = 1;

    /**
     * Created on the first call and returned to every later caller, whatever server type is
     * passed.
     */
    private static RobospiceRequestManager mRoboSpiceMgr;

    private APIRequestHandlerFactory() {

    }

    /**
     * Returns the shared request handler. The server type is currently ignored.
     *
     * @param apiRequestServerType
     *            the server type. Can be {@link #CMX_SERVER} or {@link #MOCK}
     * @return an {@link APIRequestHandler} instance
     */
    public static APIRequestHandler getRequestHandler(final int apiRequestServerType) {
        if (mRoboSpiceMgr == null) {
            mRoboSpiceMgr = new RobospiceRequestManager(new SpiceManager(JsonSpiceService.class));
        }

        return mRoboSpiceMgr;
    }
}
