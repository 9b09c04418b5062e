/*
 * Reacts to connectivity broadcasts by reading the active network. When connected, it stores in
 * the app context whether the link is mobile, which counts as metered. Whether connected or not,
 * it then posts a connectivity-change message to the background handler.
 */
package com.prinolix.cmx.android.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prinolix.cmx.android.core.BackgroundHandler;
import com.prinolix.cmx.android.core.BackgroundProcessor;
import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;

/**
 * Broadcast receiver to listen for network connectivity changes.
 */
public class NetworkConnectivityChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts without extras are ignored entirely.
        if (intent.getExtras() != null) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                // A null result means no active network; both that case and a disconnected network
                // take the else branch, which notifies the handler but leaves the metered flag
                // unchanged.
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    // Only TYPE_MOBILE counts as metered, so Wi-Fi or Ethernet sets false.
                    boolean networkTypeMetered = true;
                    if (info.getType() != ConnectivityManager.TYPE_MOBILE)
                        networkTypeMetered = false;
                    //Alerting client of the network change
                    LynxContext.getAppContext().setIsMeteredConnection(networkTypeMetered);
                    //Notify the background handler of the connection change.
                    BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_CONNECTIVITY_CHANGE);
                    LLog.d("POLICY", "Network connection is Metered : " + Boolean.toString(networkTypeMetered));

                }
                else {
                    BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_CONNECTIVITY_CHANGE);
                }
            }

        }
    }
}
