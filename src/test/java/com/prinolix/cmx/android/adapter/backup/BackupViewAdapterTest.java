/*
 * Checks that the backup adapter's filter searches the assets from the latest setBackupAssets
 * call, not from an earlier one. The helper starts filtering and pumps the main looper until the
 * result is published.
 */
package com.prinolix.cmx.android.adapter.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.network.models.Asset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupViewAdapterTest {

    @Test
    public void theSearchFiltersTheAssetsLoadedLast() throws Exception {
        BackupViewAdapter adapter = new BackupViewAdapter(RuntimeEnvironment.getApplication(), R.layout.fragment_files_item);
        adapter.setBackupAssets(new Asset[] {asset("report.txt"), asset("notes.txt")});
        // Filtering the first list first leaves the adapter holding results from assets that the
        // reload replaces.
        filter(adapter, "rep");
        adapter.setBackupAssets(new Asset[] {asset("reply.txt"), asset("todo.txt")}); // the folder loaded again
        filter(adapter, "rep");
        // Only reply.txt of the new list contains "rep"; report.txt belonged to the replaced list.
        assertEquals(1, adapter.getCount());
        assertEquals("reply.txt", adapter.getItem(0).getName());
        // An empty filter gives back both assets of the latest load.
        filter(adapter, "");
        assertEquals(2, adapter.getCount());
    }

    private static void filter(BackupViewAdapter adapter, String text) throws Exception {
        boolean[] published = {false};
        // The listener only sets a flag when the filter publishes its results.
        adapter.getFilter().filter(text, count -> published[0] = true);
        while (!published[0]) { // the filter runs on its own thread and publishes on the main looper
            // Each sleep gives the filter thread time to finish, and each idle runs the publish it
            // posted to the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Asset asset(String name) {
        Asset asset = new Asset();
        asset.setName(name);
        return asset;
    }
}
