/*
 * Stand-in for the support library's android.support.customtabs.CustomTabsServiceConnection,
 * which no registry serves: a service connection that hands the caller a CustomTabsClient once
 * the browser's service is connected. Only the members this app calls.
 */
package android.support.customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class CustomTabsServiceConnection implements ServiceConnection {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        onCustomTabsServiceConnected(name, new CustomTabsClient());
    }

    public abstract void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client);
}
