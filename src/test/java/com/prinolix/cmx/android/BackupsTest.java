package com.prinolix.cmx.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import com.prinolix.cmx.android.utility.Utility;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupsTest {

    /**
     * Both grant flags, so masking an intent's flags with them shows exactly which of the two it
     * carries.
     */
    private static final int GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    @Rule
    public AppHarness app = new AppHarness();

    /** The intent the app last had Android open a file with. */
    private Intent viewed;

    @Test
    public void aPcsBackupFoldersAndFilesAreListedAndAFileDownloadedAndOpened() throws Exception {
        app.start();
        app.signIn();
        openBackup("Office PC", "Users");
        app.waitUntil(() -> app.rowTitles().equals(Arrays.asList("Reports", "todo.txt")), 10000);

        tapDownload("todo.txt");
        assertArrayEquals(app.store.getContent("bo-todo", "1"), Files.readAllBytes(opened("bo-todo", "todo.txt").toPath()));
        // The viewer gets read access only, never write.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, viewed.getFlags() & GRANTS);

        // with no app for text on the device, the file goes to an app that views any file, again to read only
        ComponentName files = new ComponentName("com.example.files", "com.example.files.ViewActivity");
        IntentFilter any = new IntentFilter(Intent.ACTION_VIEW);
        any.addCategory(Intent.CATEGORY_DEFAULT);
        any.addDataType("application/*");
        shadowOf(app.app.getPackageManager()).addActivityIfNotPresent(files);
        shadowOf(app.app.getPackageManager()).addIntentFilterForActivity(files, any);
        // From here a started activity must resolve to a registered one, so only an intent this
        // filter matches can be started.
        shadowOf(app.app).checkActivities(true);
        app.tapRow("Reports");
        tapDownload("q1-report.txt");
        assertArrayEquals(app.store.getContent("bo-q1", "1"), Files.readAllBytes(opened("bo-q1", "q1-report.txt").toPath()));
        // With no text viewer, the app sent the file again with the generic type.
        assertEquals("application/*", viewed.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, viewed.getFlags() & GRANTS);
    }

    @Test
    public void withCustomerManagedKeysTheBackupKeyIsUnwrappedByTheKmsOnceTheCertificateIsImported() throws Exception {
        app.start();
        app.store.setFeature("CUSTOMER_MANAGED_KEYS", true);
        app.signIn();
        openBackup("Laptop", "Home");

        tapDownload("notes.txt");
        // The first download stops at a question about importing the certificate; its positive
        // button opens Android's picker.
        app.waitUntil(() -> app.dialog("UserAlertDialog") != null, 10000);
        ((android.app.AlertDialog) app.dialog("UserAlertDialog").getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
        Intent pick = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands back the stub certificate file as the picked content. The path is relative to the
        // directory the tests run in.
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/gateway/kms-client.pem"))));
        assertEquals(app.activity.getString(R.string._import_cert_confirmation), ShadowToast.getTextOfLatestToast());

        // The same download again, now expected to succeed with the imported certificate.
        tapDownload("notes.txt");
        assertArrayEquals(app.store.getContent("bl-notes", "1"), Files.readAllBytes(opened("bl-notes", "notes.txt").toPath()));
    }

    /** Taps the PC on the home list, then the folder. */
    private void openBackup(String pc, String folder) throws Exception {
        // Each wait comes before its tap, because the rows load asynchronously.
        app.waitUntil(() -> app.rowTitles().contains(pc), 10000);
        app.tapRow(pc);
        app.waitUntil(() -> app.rowTitles().contains(folder), 10000);
        app.tapRow(folder);
    }

    /** Taps the file, then Download in its details. */
    private void tapDownload(String name) throws Exception {
        app.waitUntil(() -> app.rowTitles().contains(name), 10000);
        app.tapRow(name);
        View button = app.dialog("asset_metadata").getView().findViewById(R.id.btn_download);
        assertTrue(button.isEnabled());
        button.performClick();
    }

    /** The downloaded backup file, once the app has asked Android to open it. */
    private File opened(String assetId, String name) throws Exception {
        // A one-element array lets the lambda hand the intent out. getNextStartedActivity consumes
        // it, so the intent must be kept from the call that returned it.
        Intent[] started = new Intent[1];
        app.waitUntil(() -> (started[0] = shadowOf(app.activity).getNextStartedActivity()) != null, 10000);
        // Revision 1 is fixed here; every backup file these tests open is at its first revision.
        File file = new File(Utility.getDownloadsBackupPath(app.activity), Utility.createDownloadedFilePath(assetId, 1, name));
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals(Uri.fromFile(file), started[0].getData());
        // Kept for the tests' checks on type and flags.
        viewed = started[0];
        return file;
    }
}
