/*
 * Stand-in for the support library's android.support.customtabs.CustomTabsClient, which no
 * registry serves. A Custom Tab is a browser page: binding asks the system for the browser's
 * custom-tabs service, and the client only hands out a session. Only the members this app calls.
 */
package android.support.customtabs;

import android.content.Context;
import android.content.Intent;

public class CustomTabsClient {

    static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    public static boolean bindCustomTabsService(Context context, String packageName,
                                                CustomTabsServiceConnection connection) {
        Intent intent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public boolean warmup(long flags) {
        return true;
    }

    public CustomTabsSession newSession(Object callback) {
        return new CustomTabsSession();
    }
}
