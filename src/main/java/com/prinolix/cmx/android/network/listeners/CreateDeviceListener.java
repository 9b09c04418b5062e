/*
 * Handles the response to a device registration request. On success it stores the returned Device
 * in the app context, resets the policy manager's device-deleted flag and posts
 * SEND_DEVICE_REGISTERED to the UI messenger. On a 403 or 409 whose JSON body carries the
 * pending-delete-device message code, it posts SEND_DEVICE_DELETED with the requested device name.
 * Every other failure goes to Utility.handleException as a REGISTER_DEVICE failure.
 */
package com.prinolix.cmx.android.network.listeners;

import android.os.Message;
import android.os.Messenger;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.Device;
import com.prinolix.cmx.android.network.RequestType;
import com.prinolix.cmx.android.network.models.SimpleErrorResponse;
import com.prinolix.cmx.android.policy.PolicyManager;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class CreateDeviceListener implements RequestListener<Device> {
    
    private Messenger messenger = null;
    
    /**
     * Sent as the obj of SEND_DEVICE_DELETED. It keeps its initial value unless setDeviceName is
     * called before the failure arrives.
     */
    private String deviceName = "";

    @Override
    public void onRequestFailure(final SpiceException exception) {
        LLog.i("NETWORK", "CreateDeviceListener - onRequestFailure: " + 
            exception.getLocalizedMessage());
        
        if (exception.getCause() instanceof HttpClientErrorException) {
            HttpClientErrorException ce = (HttpClientErrorException) exception.getCause();
            
            // Only these two statuses cause the error body to be parsed. Other client errors go
            // straight to generic handling.
            if (ce.getStatusCode() == HttpStatus.FORBIDDEN || ce.getStatusCode() == HttpStatus.CONFLICT) {
                SimpleErrorResponse ser = 
                        Utility.parseJson(ce.getResponseBodyAsString(), SimpleErrorResponse.class);
                
                // equals is called on the enum's value, so a null message code simply fails the
                // match and falls through.
                if (SimpleErrorResponse.MessageCode.PENDING_DELETE_DEVICE.getValue().equals(
                    ser.getMessageCode())) {
                    LLog.w("NETWORK", 
                        "CreateDeviceListener - onRequestFailure: " + ser.getMessageCode());

                    Message msg = Message.obtain();
                    msg.what = Constants.SEND_DEVICE_DELETED;
                    // arg1 tells the receiver which request type produced the deletion notice.
                    msg.arg1 = RequestType.REGISTER_DEVICE.getValue();
                    msg.obj = deviceName;
                    Utility.sendMessage(messenger, msg);
                    // Returning here keeps handleException from also reporting this failure.
                    return;
                }
            }
        }
        
        Utility.handleException(exception, RequestType.REGISTER_DEVICE, messenger);
    }

    @Override
    public void onRequestSuccess(final Device result) {
        LLog.d("NETWORK", "CreateDeviceListener - onRequestSuccess: " + result);
        // The device is stored before the registered message is sent, so the receiver runs after
        // the context already holds it.
        LynxContext.getAppContext().setDevice(result);
        PolicyManager.resetIsDeviceDeleteNotificationProcessed();

        final Message msg = Message.obtain();
        msg.what = Constants.SEND_DEVICE_REGISTERED;
        Utility.sendMessage(messenger, msg);
    }
    
    /**
     * Set the UI messenger for UI updates and callbacks.
     */
    public void setUIMessenger(final Messenger uiMessenger) {
        this.messenger = uiMessenger;
    }
    
    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }
    
}
