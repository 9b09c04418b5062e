/*
 * Checks that a long press on Cancel in the set-up dialog saves lynx_log.zip to the storage path
 * and shows the saved toast, and that the zip holds Connected.log and lynx_database.db.
 */
package com.prinolix.cmx.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prinolix.cmx.android.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveLogsTest {

    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void longPressOnCancelInSetUpZipsTheLogAndTheDatabase() throws Exception {
        app.start();
        app.setUp().getView().findViewById(R.id.cancelLogin).performLongClick();

        assertEquals(app.activity.getString(R.string._save_log_saved), ShadowToast.getTextOfLatestToast());
        List<String> entries = new ArrayList<String>();
        // try-with-resources closes the ZipFile, and the names are collected first so a failure
        // message lists every entry.
        try (ZipFile zip = new ZipFile(new File(Utility.getStoragePath(app.activity), "lynx_log.zip"))) {
            Collections.list(zip.entries()).forEach(entry -> entries.add(entry.getName()));
        }
        assertTrue(entries.toString(), entries.contains("Connected.log") && entries.contains("lynx_database.db"));
    }
}
