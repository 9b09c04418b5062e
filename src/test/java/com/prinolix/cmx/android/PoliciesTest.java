/*
 * Checks how gateway settings changed after sign-in reach the UI. Sync policies denying txt files
 * disable the Download button and preview hint of readme.txt. With sync over metered networks off,
 * a download fails with an error once the network turns mobile. Turning the SYNC_SHARE feature off
 * alerts the user and removes Documents from the list. The details helper opens Documents and a
 * file's dialog, and network swaps Robolectric's active network and sends the connectivity
 * broadcast.
 */
package com.prinolix.cmx.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.prinolix.cmx.android.utility.Utility;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PoliciesTest {

    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void aSyncPolicyDenyingTextFilesDisablesTheirDownloadAndPreview() throws Exception {
        app.start();
        app.signIn();
        View details = details("readme.txt");
        View download = details.findViewById(R.id.btn_download);
        View preview = details.findViewById(R.id.tv_preview_hint);
        // Both start enabled, so the later wait proves the policies disabled them.
        assertTrue(download.isEnabled() && preview.isEnabled());

        // One rule, DENY for the txt extension, is used for both SYNC_DOWNLOAD and SYNC_VIEW, so
        // both views must turn disabled.
        String deny = "{\"ruleType\":\"SYNC\",\"action\":\"DENY\",\"locked\":true,\"fileExtList\":[\"txt\"],\"duration\":0,"
                + "\"targetDomains\":[],\"matchType\":\"ALL\"}";
        app.store.setPolicies("sync", "[{\"operationType\":\"SYNC_DOWNLOAD\",\"policyTag\":\"no-text-2\",\"rules\":[" + deny + "]},"
                + "{\"operationType\":\"SYNC_VIEW\",\"policyTag\":\"no-text-3\",\"rules\":[" + deny + "]}]");
        // The views held from before are checked, so the open dialog must update in place; the app
        // has up to 20000 to fetch the policies.
        app.waitUntil(() -> !download.isEnabled() && !preview.isEnabled(), 20000);
    }

    @Test
    public void withSyncOverMeteredOffADownloadStopsWhenTheDeviceMovesToAMobileNetwork() throws Exception {
        app.start();
        network(ConnectivityManager.TYPE_WIFI);
        app.store.setSyncOverMetered(false);
        app.signIn();
        // Gives the storage path StatFs figures of 1000 blocks, all free and available, for any
        // space check the download makes.
        ShadowStatFs.registerStats(Utility.getStoragePath(app.activity), 1000, 1000, 1000);
        View download = details("readme.txt").findViewById(R.id.btn_download);
        assertTrue(download.isEnabled());
        download.performClick();
        // The switch to mobile comes right after the click, while the download is under way.
        network(ConnectivityManager.TYPE_MOBILE);

        app.waitUntil(() -> app.dialog("ErrorMessageDialog") != null, 10000);
        assertEquals(app.activity.getString(R.string._error_policy_download_failed_connection_type, "readme.txt"),
                ((TextView) app.dialog("ErrorMessageDialog").getView().findViewById(R.id.textViewMessage)).getText().toString());
        // The progress dialog, if it is still found, must no longer be added.
        assertFalse(app.dialog("dialog") != null && app.dialog("dialog").isAdded());
    }

    @Test
    public void turningSyncOffRemovesTheSyncFoldersAndAlertsTheUser() throws Exception {
        app.start();
        app.signIn();
        app.store.setFeature("SYNC_SHARE", false);

        app.waitUntil(() -> app.dialog("UserAlertDialog") != null, 20000);
        assertEquals(app.activity.getString(R.string._error_sync_feature_disabled),
                ((TextView) app.dialog("UserAlertDialog").getDialog().findViewById(android.R.id.message)).getText().toString());
        // After the alert, only Office PC and Laptop remain, in that order.
        app.waitUntil(() -> app.rowTitles().equals(Arrays.asList("Office PC", "Laptop")), 10000);
    }

    /** Opens the Documents folder and the details of a file in it. */
    private View details(String name) throws Exception {
        app.tapRow("Documents");
        app.waitUntil(() -> app.rowTitles().contains(name), 10000);
        app.tapRow(name);
        return app.dialog("asset_metadata").getView();
    }

    /** The device joins a network of that type, and Android tells the app. */
    private void network(int type) {
        // The active network is set before the broadcast, so a receiver that asks the manager sees
        // the new type.
        ConnectivityManager manager = (ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
        app.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, type));
        app.idle();
    }
}
