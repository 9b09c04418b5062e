/*
 * Writes assets, revisions, backup assets and orphans through the content resolver, then reads the
 * joined URIs of LynxContentProvider. The tests check that a folder listing shows each asset's
 * latest revision, that the combined briefcase query holds backup, downloaded and orphaned files
 * but leaves out an asset with only a status 0 revision, and that a bulk insert fails as a whole.
 */
package com.prinolix.cmx.android.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.model.BackupAsset;
import com.prinolix.cmx.android.network.models.Asset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LynxContentProviderTest {

    /**
     * The application's resolver reaches LynxContentProvider through its content URIs.
     */
    private final ContentResolver resolver = LynxContext.getAppContext().getContentResolver();

    /**
     * Each asset row has syncStatus 0; type and parent vary per test.
     */
    private void asset(String assetId, String name, int type, String parent) {
        ContentValues cv = new ContentValues();
        cv.put("assetId", assetId);
        cv.put("parentAssetId", parent);
        cv.put("type", type);
        cv.put("name", name);
        cv.put("syncStatus", 0);
        resolver.insert(LynxContentProvider.CONTENT_URI_ASSETS, cv);
    }

    /**
     * Every revision shares size, date, activeState 1 and toBeDeleted 0, so only the number and
     * status differ between rows.
     */
    private void revision(String assetId, String revisionsId, int status) {
        ContentValues cv = new ContentValues();
        cv.put("assetId", assetId);
        cv.put("revisionsId", revisionsId);
        cv.put("size", 10L);
        cv.put("modifiedWhen", "2026-12-10T17:30:00.000Z");
        cv.put("status", status);
        cv.put("activeState", 1);
        cv.put("toBeDeleted", 0);
        resolver.bulkInsert(LynxContentProvider.CONTENT_URI_REVISIONS, new ContentValues[] {cv});
    }

    /**
     * Each row becomes the named columns joined by spaces; a null value appears as "null", and the
     * cursor is closed once read.
     */
    private static List<String> rows(Cursor c, String... columns) {
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (String column : columns) {
                row.append(c.getString(c.getColumnIndexOrThrow(column))).append(' ');
            }
            rows.add(row.toString().trim());
        }
        c.close();
        return rows;
    }

    @Test
    public void folderListingShowsTheLatestRevisionOfEachAsset() {
        asset("f1", "Docs", 0, "0");
        revision("f1", "1", 1);
        asset("a1", "b.txt", 1, "f1");
        // a1 gets revisions "9" and "10", and the listing below shows "10", so revision numbers
        // are compared as numbers, not as text.
        revision("a1", "9", 4);
        revision("a1", "10", 0);
        asset("a2", "A.txt", 1, "f1");
        revision("a2", "1", 4);
        asset("a3", "c.txt", 1, "f1");
        // a3's only revision has status 11, which the listing's selection leaves out.
        revision("a3", "1", 11);

        // as AssetsFragment's loader asks
        Cursor c = resolver.query(LynxContentProvider.CONTENT_URI_ASSETS_REVISIONS, null,
                "activeState=1 AND status!=11 AND a.parentAssetId='f1'", null, "a.name collate nocase asc");

        // Sorting by name without case puts A.txt before b.txt; f1 is left out because its parent
        // is "0", not "f1".
        assertEquals("[a2 A.txt 1 4, a1 b.txt 10 0]", rows(c, "assetId", "name", "revisionsId", "status").toString());
    }

    @Test
    public void briefcaseUnitesDownloadedSyncBackupAndOrphanedFiles() {
        asset("a1", "b.txt", 1, "f1");
        revision("a1", "1", 4);
        revision("a1", "2", 0);
        asset("a2", "not-downloaded.txt", 1, "f1");
        // a2's only revision has status 0, and it does not appear in the result below.
        revision("a2", "1", 0);

        Asset backup = new Asset();
        backup.setAssetId("p1");
        backup.setRevId("3");
        backup.setName("a.doc");
        backup.setParentId("pf");
        backup.setRevisionStatus(4);
        // The backup asset is stored with revision 3 and status 4.
        resolver.insert(LynxContentProvider.CONTENT_URI_BACKUP_ASSETS,
                BackupAsset.createContentValues(BackupAsset.create(backup, null, "pc1")));

        ContentValues orphan = new ContentValues();
        orphan.put("assetId", "o1");
        orphan.put("revisionsId", "5");
        orphan.put("name", "c.pdf");
        orphan.put("status", 12);
        // An orphan keeps its file path as bytes, with status 12.
        orphan.put("sourcePath", "/downloads/sync/o1/o1_5.pdf".getBytes());
        resolver.insert(LynxContentProvider.CONTENT_URI_ORPHAN_ASSETS, orphan);

        Cursor c = resolver.query(LynxContentProvider.CONTENT_URI_ASSETS_BACKUP_ASSETS,
                new String[] {"assetId", "name", "revisionsId", "status", "backupAssetFlag"}, null, null, "name");

        // Rows sorted by name: the backup asset with flag 1, then the downloaded a1 and the
        // orphan, both with flag 0.
        assertEquals("[p1 a.doc 3 4 1, a1 b.txt 1 0 0, o1 c.pdf 5 12 0]",
                rows(c, "assetId", "name", "revisionsId", "status", "backupAssetFlag").toString());
    }

    @Test
    public void aBulkInsertWithARowThatFailsStoresNothingAndCountsNothing() {
        ContentValues stored = new ContentValues();
        stored.put("assetId", "a1");
        stored.put("revisionsId", "1");
        stored.put("status", 0);
        ContentValues failing = new ContentValues(stored);
        failing.remove("revisionsId"); // a revision needs its number

        // The call returns 0, and the valid first row is not stored either, so the batch is all or
        // nothing.
        assertEquals(0, resolver.bulkInsert(LynxContentProvider.CONTENT_URI_REVISIONS, new ContentValues[] {stored, failing}));
        assertEquals("[]", rows(resolver.query(LynxContentProvider.CONTENT_URI_REVISIONS, null, null, null, null), "assetId").toString());
    }
}
