/*
 * Receives the result of an auth-provider request and turns it into a Message for the UI
 * messenger, choosing its what code from the RequestType set through setAuthType. On failure, a
 * CODE request first posts its own failure message. The exception then goes to
 * Utility.handleException unless it is a stale 401 on a refresh, meaning the refresh token this
 * request used no longer matches the one stored in the device settings. The callbacks read
 * whatever the setters stored when they run.
 */
package com.prinolix.cmx.android.network.listeners;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.RequestType;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Listener for auth provider requests.
 * 
 */
public class AuthProviderRequestListener implements RequestListener<String> {

    // Type of auth to perform
    private RequestType requestType;
    
    //The refresh token we attempt to use (if any)
    private String refreshToken;
    
    /**
     * Stays null until setUIMessenger is called. Both callbacks pass it to Utility.sendMessage as
     * it is.
     */
    private Messenger mUIMessenger = null;
    
    /**
     * Set the type of call done
     * @param requestType the request type.
     */
    public void setAuthType(final RequestType requestType){
        this.requestType = requestType;
    }
    
    public void setRefreshToken(String refreshToken){
        this.refreshToken = refreshToken;
    }

    @Override
    public void onRequestFailure(final SpiceException exception) {
        // Only if type is CODE
        if (requestType == RequestType.CODE) {
            // For CODE this message is sent and handleException still runs afterwards, because
            // processFailure stays true for every type except a stale REFRESH_TOKEN.
            final Message msg = Message.obtain();
            msg.what = Constants.SEND_AUTHPROVIDER_URL_FAILED;
            msg.obj = exception;
            Utility.sendMessage(mUIMessenger, msg);
        }
        
        boolean processFailure = true;
        // The null check keeps refreshToken.equals from throwing, and the instanceof check guards
        // the cast. Any status other than 401 falls through to normal handling.
        if(requestType == RequestType.REFRESH_TOKEN && refreshToken != null &&
                exception.getCause() instanceof HttpClientErrorException) {
            HttpClientErrorException errorRequest = (HttpClientErrorException) exception.getCause();
            HttpStatus errorStatus = errorRequest.getStatusCode();

            if(errorStatus == HttpStatus.UNAUTHORIZED){
                // Reads the token stored now. If another refresh has already saved a newer token,
                // it differs from the one this request sent.
                String actualRefreshToken = LynxContext.getAppContext().getDeviceSettings().
                        getFedAuthToken().getRefreshToken();

                // Another request already refreshed the token, so this failure is stale
                if(!refreshToken.equals(actualRefreshToken)){
                    LLog.d("NETWORK", 
                            "AuthProviderRequestListener - skipping error handling, " +
                                    "because token was already refreshed");
                    // If this request used token A and the store now holds B, handling is skipped.
                    // If the store still holds A, the 401 is handled.
                    processFailure = false;
                }
            }
        }
        
        if(processFailure) {
            Utility.handleException(exception, requestType, mUIMessenger);
        }
    }

    @Override
    public void onRequestSuccess(final String baseProviderUrl) {
        LLog.d("NETWORK", "AuthProviderRequestListener - Provider=%s", baseProviderUrl);
        final Bundle bundle = new Bundle();
        // The body goes under the key "url" for all three message codes, including the token
        // responses.
        bundle.putString("url", baseProviderUrl);
        
        final Message mgs = Message.obtain();
        // Only if type is CODE
        if (requestType == RequestType.CODE) {
            // CODE maps to SEND_AUTHPROVIDER_URL and TOKEN to SEND_AUTH_TOKEN. Every other value,
            // including REFRESH_TOKEN and a null type, falls to SEND_AUTH_REFRESH_TOKEN.
            mgs.what = Constants.SEND_AUTHPROVIDER_URL;
        } else if (requestType == RequestType.TOKEN) {
            mgs.what = Constants.SEND_AUTH_TOKEN;
        } else {
            mgs.what = Constants.SEND_AUTH_REFRESH_TOKEN;
        }
        mgs.setData(bundle);
        Utility.sendMessage(mUIMessenger, mgs);
    }
    
    /**
     * Set the UI messenger for UI updates and callbacks
     * 
     * @param uiMessenger the messenger
     */
    public void setUIMessenger(final Messenger uiMessenger) {
        this.mUIMessenger = uiMessenger;
    }

}
