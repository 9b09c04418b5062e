/*
 * Drives the app through AppHarness against the test gateway and checks how changes made on the
 * gateway, and time spent in background, reach the UI. Each test starts the app, signs in, then
 * alters the gateway's store or the activity's lifecycle and waits for the visible result.
 */
package com.prinolix.cmx.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.TextView;

import com.prinolix.cmx.android.core.BackgroundHandler;
import com.prinolix.cmx.android.notification.NotificationsManager;
import com.prinolix.cmx.android.utility.LynxPreferences;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void aFolderCreatedByAnotherClientReachesTheOpenList() throws Exception {
        app.start();
        app.signIn();
        // Created under parent "0", whose children the home list shows, as another client would.
        app.store.createFolder("0", "Reports");
        app.waitUntil(() -> app.rowTitles().contains("Reports"), 10000);
        // The home list has more rows after these four, so only its head is compared; Reports must
        // land after Projects.
        assertEquals(Arrays.asList("Documents", "Photos", "Projects", "Reports"), app.rowTitles().subList(0, 4));
    }

    @Test
    public void backFromAWhileInBackgroundTheAppGoesOnAtOnce() throws Exception {
        app.start();
        app.store.setPollTimeout(60);
        app.signIn();
        app.controller.pause(); // in background notifications stop after a while; the long poll's request still waits
        // A real sleep, since the app's threads run on wall-clock time; the extra second lets the
        // notifications stop before the resume.
        Thread.sleep(NotificationsManager.STOP_DELAY + 1000);
        app.controller.resume();
        app.tapRow("Documents");
        app.waitUntil(() -> app.rowTitles().contains("readme.txt"), 10000);
        app.tapRow("readme.txt");
        app.dialog("asset_metadata").getView().findViewById(R.id.btn_download).performClick();
        app.waitUntil(() -> shadowOf(app.activity).getNextStartedActivity() != null, 10000); // downloaded and opened
    }

    @Test
    public void deviceMarkedPendingDeleteResetsTheAppAndAlerts() throws Exception {
        app.start();
        app.signIn();
        LynxPreferences prefs = LynxPreferences.getPreferences();
        app.controller.pause(); // in background the messages that the device is deleted and its data gone wait
        app.store.setDevicePendingDelete(prefs.getDeviceId());
        // An empty device id shows the app has handled the pending delete.
        app.waitUntil(() -> "".equals(prefs.getDeviceId()), 20000);
        CountDownLatch dataDeleted = new CountDownLatch(1);
        // The background handler runs its posts in order, so when this countdown runs, the data
        // deletion posted before it has finished; idle then runs what it posted to the main
        // looper.
        BackgroundHandler.getInstance().getHandler().post(dataDeleted::countDown);
        dataDeleted.await();
        app.idle();
        // Resuming releases the messages held while paused, and these bring up the alert.
        app.controller.resume();
        app.waitUntil(() -> okButton() != null && okButton().isEnabled(), 20000);

        assertEquals(app.activity.getString(R.string._error_device_deleted),
                ((TextView) alert().getDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(app.app.getDeviceSettings().isLoggedIn());
        assertNull(prefs.getUserKey());
        assertEquals("", prefs.getDeviceId());
        okButton().performClick();
        app.waitUntil(() -> app.setUp() != null && app.setUp().getDialog().isShowing(), 5000);
        app.setUpAndSignIn(); // set up again
        // After the fresh sign-in the home list shows the sync folders followed by "Office PC" and
        // "Laptop".
        app.waitUntil(() -> app.rowTitles().equals(Arrays.asList("Documents", "Photos", "Projects", "Office PC", "Laptop")), 10000);
        assertEquals(3, app.store.getDevices().size()); // a new device registered
    }

    private DialogFragment alert() {
        return (DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("DeviceDeletedDialog");
    }

    private Button okButton() {
        // Returns null until both the alert and its dialog exist, so waitUntil can poll it.
        return alert() == null || alert().getDialog() == null ? null
                : ((android.app.AlertDialog) alert().getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    }
}
