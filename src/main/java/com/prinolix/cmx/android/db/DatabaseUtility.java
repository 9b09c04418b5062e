/*
 * Keeps a local copy of asset data in step through one ContentResolver that reads and writes the
 * LynxContentProvider URIs for assets, revisions, joined assets-with-revisions, backup assets and
 * orphan assets. Most lookups use the same steps: build a WHERE clause, query, take the first row
 * if any, close the cursor and return a sentinel (null, -1 or an empty string) when there is no
 * cursor or no row. Writes are upserts keyed by assetId or by assetId plus revisionsId, or status
 * and flag updates, and every update funnels through update(Uri, ContentValues, String, String[]).
 * Static builders turn a network Asset into the ContentValues rows the tables take. When sync is
 * dropped, each joined asset row is copied into the orphan table, with its folder path and a fresh
 * content signature, before the revision and asset tables are emptied.
 */
package com.prinolix.cmx.android.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.prinolix.cmx.android.adapter.AssetsCursorAdapter;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.BackupAsset;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.ObjectPair;
import com.prinolix.cmx.android.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DatabaseUtility {

    /**
     * Log tag for the content-signature debug line, the failed-update warning and the
     * failed-signature warning.
     */
    private static final String TAG = "ASSER_MANAGER_DB";


    /**
     * The one resolver behind every query, insert, update and delete here; it is final and the
     * constructor refuses null, so later calls never need a null check on it.
     */
    private final ContentResolver contentResolver;

    /**
     * Fails fast on a null resolver so that every other method can call getContentResolver()
     * without checking.
     */
    public DatabaseUtility(ContentResolver contentResolver) {
        if (contentResolver == null) {
            throw new IllegalArgumentException("content resolver can not be null");
        }

        this.contentResolver = contentResolver;
    }

    /**
     * Looks for a live entry with this name under the given parent and returns its assetId, or
     * null when there is no cursor or no match; when several rows match, the first one the
     * provider returns wins.
     */
    public String checkIfAssetExists(String assetName, String parentAssetId) {
        String assetId;
        Cursor cursor;
        String where;
        String[] projection;

        projection = new String[]{
                "assetId"
        };

        where = "status" + "!=" +
                AssetManager.REVISION_DELETED_ON_SERVER + " AND " +
                "parentAssetId" + " = ? AND " + "name" + " = " +
                DatabaseUtils.sqlEscapeString(assetName) +
                " COLLATE NOCASE";

        // Rows marked REVISION_DELETED_ON_SERVER are skipped. The name is inlined as an escaped
        // literal while the parent is a bound argument, and COLLATE NOCASE makes "Report" and
        // "report" count as the same name under one parent.
        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_ASSETS_REVISIONS,
                projection, where, new String[]{parentAssetId}, null);

        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();

        // On an empty cursor moveToFirst leaves the position after the last row, so isAfterLast is
        // the no-match test; the methods below use the same pattern.
        if (cursor.isAfterLast()) {
            assetId = null;
        } else {
            assetId = cursor.getString(cursor.getColumnIndex("assetId"));
        }

        cursor.close();

        return assetId;
    }

    /**
     * Upserts a revision row keyed by its revisionsId and assetId. Only those two keys are copied
     * into values to build the match, while the full revision set is what gets inserted or
     * written.
     */
    public void putInRevisionTable(ContentValues revision) {
        ContentValues values = new ContentValues();

        values.put("revisionsId", (String) revision.get("revisionsId"));
        values.put("assetId", (String) revision.get("assetId"));

        String where = "";
        List<String> whereArgs = new ArrayList<String>();

        // WHERE text and arguments are built in the same loop, so they stay aligned whatever order
        // keySet yields; for example "revisionsId = ? AND assetId = ?" with args {"7", "a1"}, or
        // the same two pairs swapped.
        for (String key : values.keySet()) {
            if (!where.isEmpty()) {
                where += " AND ";
            }
            where += key;
            where += " = ?";
            // String.valueOf turns each stored value into text for binding, so a numeric
            // revisionsId still matches the column.
            whereArgs.add(String.valueOf(values.get(key)));
        }

        String[] selectionArgs = whereArgs.toArray(new String[whereArgs.size()]);

        // The existence check and the write reuse the same clause and arguments, so the update
        // touches exactly the rows the check found.
        if (!checkIfExists(where, selectionArgs, LynxContentProvider.CONTENT_URI_REVISIONS)) {
            getContentResolver().insert(LynxContentProvider.CONTENT_URI_REVISIONS, revision);
        } else {
            update(LynxContentProvider.CONTENT_URI_REVISIONS, revision, where, selectionArgs);
        }
    }

    /**
     * Upserts by assetId. The existence check goes through the escaped-literal overload of
     * checkIfExists, and an insert relies on the asset values already carrying their own assetId.
     */
    public void putInAssetTable(ContentValues asset, String assetId) {
        if (checkIfExists("assetId", assetId, LynxContentProvider.CONTENT_URI_ASSETS)) {
            String where = "assetId" + " = ?";
            update(LynxContentProvider.CONTENT_URI_ASSETS, asset, where, new String[]{assetId});
        } else {
            getContentResolver().insert(LynxContentProvider.CONTENT_URI_ASSETS, asset);
        }
    }

    /**
     * Plain insert with no existence check, so a second call with the same keys makes no update
     * here.
     */
    public void putInBackupAssetTable(ContentValues asset) {
        getContentResolver().insert(LynxContentProvider.CONTENT_URI_BACKUP_ASSETS, asset);
    }

    /**
     * Plain insert into the orphan table; no existing row is looked up or replaced.
     */
    public void putInOrphanAssetTable(ContentValues orphanAsset) {
        getContentResolver().insert(LynxContentProvider.CONTENT_URI_ORPHAN_ASSETS, orphanAsset);
    }

    /**
     * Same as deleteAsset: only the folder's own asset and revision rows are removed, and rows of
     * its children are not touched here.
     */
    public void deleteFolder(String assetId) {
        deleteAsset(assetId);
    }

    /**
     * Revisions are deleted before the asset row, so no revision row is left pointing at an
     * assetId that has already been removed in this call.
     */
    public void deleteAsset(String assetId) {
        String where = "assetId" + " = ?";
        getContentResolver().delete(LynxContentProvider.CONTENT_URI_REVISIONS, where, new String[]{assetId});

        where = "assetId" + " = ?";
        getContentResolver().delete(LynxContentProvider.CONTENT_URI_ASSETS, where, new String[]{assetId});
    }

    /**
     * The backup table keys revisions by the column revisionId, not revisionsId as the revisions
     * table does; the long revision is bound as its decimal text.
     */
    public void deleteBackupAsset(String assetId, long revision) {
        String where = "assetId" + " = ? AND " +
                "revisionId" + " = ?";

        String selectionArgs[] = new String[]{assetId, String.valueOf(revision)};

        getContentResolver().delete(LynxContentProvider.CONTENT_URI_BACKUP_ASSETS, where, selectionArgs);
    }

    public void deleteOrphanAsset(String assetId) {
        String where = "assetId" + " = ?";

        String[] selectionArgs = new String[]{assetId};

        getContentResolver().delete(LynxContentProvider.CONTENT_URI_ORPHAN_ASSETS, where, selectionArgs);
    }

    /**
     * Returns the orphan row for this asset and revision mapped to an Asset, or null when there is
     * no cursor or no row.
     */
    public Asset retrieveOrphanAsset(final String assetId, final String revId) {
        String where = "assetId" + " = ? AND " +
                "revisionsId" + " = ?";

        final String[] selectionArgs = new String[]{assetId, revId};

        final Cursor cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_ORPHAN_ASSETS, null, where, selectionArgs, null);

        Asset asset = null;

        if (cursor == null) {
            return null;
        }
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            asset = null;
        } else {
            asset = readDataFromOrphansToAsset(cursor);

        }

        cursor.close();
        return asset;
    }


    /**
     * Sets syncStatus on the asset row; when no row has this assetId the update changes nothing.
     */
    public void updateAssetsStatus(String assetId, int status) {
        ContentValues values = new ContentValues();

        values.put("syncStatus", status);

        String where = "assetId" + " = ?";

        update(LynxContentProvider.CONTENT_URI_ASSETS, values, where, new String[]{assetId});
    }

    /**
     * Arguments are in the order assetId then revisionId, matching the placeholders, which is the
     * reverse of this method's parameter order.
     */
    public void updateRevisionStatus(String revisionId, String assetId, int status) {
        ContentValues values = new ContentValues();

        values.put("status", status);

        String where = "assetId" + " = ?" + " AND " + "revisionsId" + " = ?";

        update(LynxContentProvider.CONTENT_URI_REVISIONS, values, where, new String[]{assetId, revisionId});
    }


    /**
     * Writes the new signature onto the asset row only; revision rows keep whatever they held.
     */
    public void updateAssetsContentSignature(String assetId, String signature) {
        LLog.d(TAG, "Updating content signature assetId=%s sig=%s", assetId, signature);

        ContentValues values = new ContentValues();

        values.put("contentSignature", signature);

        String where = "assetId" + " = ?";

        update(LynxContentProvider.CONTENT_URI_ASSETS, values, where, new String[]{assetId});
    }


    /**
     * Returns the asset's syncStatus, or -1 when there is no cursor or no matching row, so -1 must
     * stay outside the range of real status values.
     */
    public int retrieveAssetsStatus(String assetId) {
        int status;
        Cursor cursor;
        String where;
        String[] projection;

        projection = new String[]{
                "syncStatus"
        };

        where = "assetId" + " = ?";

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_ASSETS, projection, where, new String[]{assetId}, null);

        if (cursor == null) {
            return -1;
        }

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            status = -1;
        } else {
            status = cursor.getInt(cursor.getColumnIndex("syncStatus"));
        }

        cursor.close();

        return status;
    }

    /**
     * Status of one backup revision, with -1 for a missing cursor or row; the revision is bound as
     * text against the revisionId column.
     */
    public int retrieveBackupAssetsStatus(String assetId, long revision) {
        int status;
        Cursor cursor;
        String where;
        String[] projection;

        projection = new String[]{
                "status"
        };

        where = "assetId" + " = ? and " + "revisionId" + " = ?";

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_BACKUP_ASSETS, projection, where,
                new String[]{assetId, String.valueOf(revision)}, null);

        if (cursor == null) {
            return -1;
        }

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            status = -1;
        } else {
            status = cursor.getInt(cursor.getColumnIndex("status"));
        }

        cursor.close();

        return status;
    }

    /**
     * Returns the revisionId of the first backup row the provider gives for this asset, with no
     * sort order requested, or -1 when there is none.
     */
    public long retrieveBackupAssetsRevision(String assetId) {
        long latestRevision;
        Cursor cursor;
        String where;
        String[] projection;

        projection = new String[]{
                "revisionId"
        };

        where = "assetId" + " = ?";

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_BACKUP_ASSETS, projection, where, new String[]{assetId}, null);

        if (cursor == null) {
            return -1;
        }

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            latestRevision = -1;
        } else {
            latestRevision = cursor.getLong(cursor.getColumnIndex("revisionId"));
        }

        cursor.close();

        return latestRevision;
    }


    /**
     * Loads every column of one backup revision through BackupAsset.fromCursor while the cursor
     * sits on the first row, then closes it; null means no cursor or no row.
     */
    public BackupAsset retrieveBackupAssets(String assetId, long revision) {
        BackupAsset backupAsset;
        Cursor cursor;
        String where;

        where = "assetId" + " = ?" +
                " AND " + "revisionId" + "= ?";

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_BACKUP_ASSETS, null, where,
                new String[]{assetId, String.valueOf(revision)}, null);

        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            backupAsset = null;
        } else {
            backupAsset = BackupAsset.fromCursor(cursor);
        }

        cursor.close();

        return backupAsset;
    }


    /**
     * Returns the open cursor of all asset rows under this parent; it may be null, and the caller
     * owns it and must close it.
     */
    public Cursor retrieveChildAssets(String parentId) {
        String where;
        Cursor cursor;

        where = "parentAssetId" + "=?";

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_ASSETS, null, where, new String[]{parentId}, null);

        return cursor;
    }


    /**
     * Parent id of an asset, or null when the asset row or the cursor is missing.
     */
    public String retrieveAssetsParentId(String assetId) {
        String parentId;
        Cursor cursor;
        String where;
        String[] projection;

        projection = new String[]{
                "parentAssetId"
        };

        where = "assetId" + " = ?";

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_ASSETS, projection, where, new String[]{assetId}, null);

        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            parentId = null;
        } else {
            parentId = cursor.getString(cursor.getColumnIndex("parentAssetId"));
        }

        cursor.close();

        return parentId;
    }

    /**
     * Reads parent id and name in one query and returns them as ObjectPair(parentId, name), or
     * null when the asset is not found; constructPathToAsset walks up the tree with it.
     */
    public ObjectPair retrieveAssetsParentIdWithName(String assetId) {
        Cursor cursor;
        String where;
        String[] projection;

        projection = new String[]{
                "parentAssetId",
                "name"
        };

        where = "assetId" + " = ?";

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_ASSETS, projection, where, new String[]{assetId}, null);

        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();

        ObjectPair op = null;

        if (!cursor.isAfterLast()) {

            String parentId = cursor.getString(cursor.getColumnIndex("parentAssetId"));
            String name = cursor.getString(cursor.getColumnIndex("name"));

            op = new ObjectPair(parentId, name);
        }

        cursor.close();

        return op;
    }


    /**
     * revisionsId is a long concatenated straight into the clause as a numeric literal, so only
     * assetId is bound; -1 signals a missing cursor or row.
     */
    public int retrieveRevisionsStatus(String assetId, long revisionsId) {
        int status;
        Cursor cursor;
        String where;
        String[] projection;

        projection = new String[]{
                "status"
        };

        where = "assetId" + " = ?" +
                " AND " + "revisionsId" + " = " + revisionsId;

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_REVISIONS, projection, where, new String[]{assetId}, null);

        if (cursor == null) {
            return -1;
        }

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            status = -1;
        } else {
            status = cursor.getInt(cursor.getColumnIndex("status"));
        }

        cursor.close();

        return status;
    }

    /**
     * Counts this asset's revision rows whose status equals the given value; a null cursor counts
     * as 0.
     */
    public int countAssetsWithStatus(String assetId, int status) {
        Cursor cursor;
        String[] projection;
        String where;

        projection = new String[]{
                "status"
        };

        where = "assetId" + " = ?" +
                " AND " + "status" + " = " + status;

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_REVISIONS, projection, where, new String[]{assetId}, null);

        if (cursor == null) {
            return 0;
        }

        cursor.moveToFirst();

        int count = cursor.getCount();

        cursor.close();

        return count;
    }


    /**
     * Size stored on one revision row, or -1 when that revision or the cursor is missing.
     */
    public long retrieveAssetRevisionSize(String assetId, long revisionsId) {
        long size;
        Cursor cursor;
        String where;
        String[] projection;

        projection = new String[]{
                "size"
        };

        where = "assetId" + " = ?" +
                " AND " + "revisionsId" + " = " + revisionsId;

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_REVISIONS, projection, where, new String[]{assetId}, null);

        if (cursor == null) {
            return -1;
        }

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            size = -1;
        } else {
            size = cursor.getLong(cursor.getColumnIndex("size"));
        }

        cursor.close();

        return size;
    }


    /**
     * Sorting by revisionsId DESC puts the highest revision first, so reading only the first row
     * gives the latest; for revisions 3, 9 and 5 it returns 9, and -1 means the asset has none.
     */
    public long retrieveAssetLatestRevision(String assetId) {
        long latestRevision;
        Cursor cursor;
        String where;
        String[] projection;

        projection = new String[]{
                "revisionsId"
        };

        where = "assetId" + " = ?";

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_REVISIONS,
                projection, where, new String[]{assetId}, "revisionsId DESC");

        if (cursor == null) {
            return -1;
        }

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            latestRevision = -1;
        } else {
            latestRevision = cursor.getLong(cursor.getColumnIndex("revisionsId"));
        }

        cursor.close();

        return latestRevision;
    }


    /**
     * Counts every row behind the URI with no filter; a null cursor gives 0.
     */
    public int retrieveNumberOfRows(final Uri contentUri) {
        final Cursor cursor = getContentResolver().query(
                contentUri,
                null,
                null,
                null, null
        );

        if (cursor == null) {
            return 0;
        }

        final int rows = cursor.getCount();
        cursor.close();

        return rows;
    }


    /**
     * A null WHERE clause passed to delete removes every row behind the URI.
     */
    public void deleteTableContent(Uri contentUri) {
        getContentResolver().delete(contentUri, null, null);
    }


    /**
     * Turns every revision row in REVISION_STATE_INACTIVE into REVISION_STATE_ACTIVE; both
     * constants are inlined, so no selection arguments are needed.
     */
    public void activateRevisionsRecords() {
        final ContentValues cv = new ContentValues();
        cv.put("activeState", AssetManager.REVISION_STATE_ACTIVE);

        update(LynxContentProvider.CONTENT_URI_REVISIONS, cv,
                "activeState" + "=" + AssetManager.REVISION_STATE_INACTIVE,
                null);
    }


    /**
     * First half of a two-step delete: it only sets toBeDeleted to 1 on one revision, and
     * deleteMarkedRevisions later removes every flagged row at once.
     */
    public void markAssetRevisionAsToBeDelete(String assetId, String revisionsId) {
        final String where = "assetId" + " = ?" + " AND " + "revisionsId" + " = ?";

        final ContentValues cv = new ContentValues();
        cv.put("toBeDeleted", 1);

        update(LynxContentProvider.CONTENT_URI_REVISIONS,
                cv,
                where,
                new String[]{assetId, revisionsId});
    }


    /**
     * Deletes every revision flagged by markAssetRevisionAsToBeDelete, then runs a second update
     * through the joined assets-revisions URI.
     */
    public void deleteMarkedRevisions() {
        final String where = "toBeDeleted" + " = ?";
        final String[] selectionArgs = new String[]{"1"};

        getContentResolver().delete(
                LynxContentProvider.CONTENT_URI_REVISIONS,
                where,
                selectionArgs
        );

        final ContentValues cv = new ContentValues();
        cv.put("revisionsId", 1);

        // The clause names columns through the qualifiers a and r; it binds "0" to a.type and "2"
        // to r.revisionsId and sets revisionsId to 1 on the rows it matches.
        update(
                LynxContentProvider.CONTENT_URI_ASSETS_REVISIONS,
                cv,
                "a.type = ? and r.revisionsId=?",
                new String[]{"0", "2"}
        );
    }


    /**
     * Query folders (type 0) whose revision status is 0.
     */
    public Cursor retrieveFolderAssetsNotInSync() {
        final String where =
                "status" + " = ? AND " +
                        "type" + " = ?";

        final String[] selectionArgs = new String[]{
                String.valueOf(0),
                "0"
        };

        final Cursor cursor = getContentResolver().query(
                LynxContentProvider.CONTENT_URI_ASSETS_REVISIONS,
                null, where, selectionArgs, null);

        // The cursor is handed back open and may be null; the caller must close it.
        return cursor;
    }

    /**
     * Retrieve array of assets whose revision has the given status.
     *
     * @param status revision status to match.
     * @return Asset array with given status, or null if none found.
     */
    public Asset[] retrieveAssetsWithRevisionStatus(final int status) {
        Asset[] assetArray;
        final String where;
        final String[] selectionArgs;


        where = "status" + " = ?";

        selectionArgs = new String[]{String.valueOf(status)};

        final Cursor cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_ASSETS_REVISIONS,
                null, where, selectionArgs, null);


        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();

        // An empty result returns null, not an empty array, so callers must check for null before
        // iterating.
        if (!cursor.isAfterLast()) {

            assetArray = new Asset[cursor.getCount()];

            // Each pass reads the current row and then advances, so after getCount() passes every
            // row has been mapped exactly once.
            for (int i = 0; i < cursor.getCount(); i++) {

                assetArray[i] = readDataFromRevisionsToAsset(cursor);

                // Only AssetManager.TYPE_FILE maps to "FILE"; any other stored type value,
                // including unexpected ones, becomes "FOLDER".
                if (cursor.getInt(cursor.getColumnIndex("type")) == AssetManager.TYPE_FILE) {
                    assetArray[i].setType("FILE");
                } else {
                    assetArray[i].setType("FOLDER");
                }

                // readDataFromRevisionsToAsset fills only revision columns, so parent, name and
                // the signature fields are read here from the joined row.
                assetArray[i].setParentId(cursor.getString(cursor.getColumnIndex("parentAssetId")));
                assetArray[i].setName(cursor.getString(cursor.getColumnIndex("name")));
                assetArray[i].setMetadataSignature(cursor.getString(cursor.getColumnIndex("metadataSignature")));
                assetArray[i].setMetadataSignatureType(cursor.getString(cursor.getColumnIndex("metadataSignatureType")));
                assetArray[i].setContentSignature(cursor.getString(cursor.getColumnIndex("contentSignature")));
                assetArray[i].setContentSignatureType(cursor.getString(cursor.getColumnIndex("contentSignatureType")));

                cursor.moveToNext();
            }

        } else {
            assetArray = null;
        }

        cursor.close();

        return assetArray;
    }

    /**
     * No sort order is requested, so "last" here means the first row the provider returns with
     * this asset and status; null means none was found.
     */
    public Asset retrieveLastRevisionWithStatus(String assetId, int status) {
        Cursor cursor;
        Asset asset;
        String where;
        String[] selectionArgs;

        where = "assetId" + " = ?" +
                " AND " + "status" + " = ?";
        selectionArgs = new String[]{assetId, String.valueOf(status)};

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_REVISIONS,
                null, where, selectionArgs, null);

        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            asset = null;
        } else {
            asset = readDataFromRevisionsToAsset(cursor);
        }

        cursor.close();

        // Revision rows carry no name, so a second query fetches it from the assets table, and a
        // missing asset leaves the name as an empty string.
        if (asset != null) {
            asset.setName(retrieveAssetName(asset.getAssetId()));
        }

        return asset;
    }

    /**
     * Returns the asset's name, or an empty string rather than null when the cursor or row is
     * missing, so callers can concatenate the result without a null check.
     */
    public String retrieveAssetName(String assetId) {
        String assetName;
        Cursor cursor;
        String where;
        String[] selectionArgs;
        String[] projection;

        projection = new String[]{
                "name"
        };

        where = "assetId" + " = ?";
        selectionArgs = new String[]{assetId};

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_ASSETS,
                projection, where, selectionArgs, null);

        if (cursor == null) {
            return "";
        }

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            assetName = "";
        } else {
            assetName = (cursor.getString(cursor.getColumnIndex("name")));
        }

        cursor.close();

        return assetName;
    }

    /**
     * Name stored for one orphan revision; a missing cursor or row gives an empty string.
     */
    public String retrieveOrphanAssetName(String assetId, final String revision) {
        String assetName;
        Cursor cursor;
        String where;
        String[] selectionArgs;
        String[] projection;

        projection = new String[]{
                "name"
        };

        where = "assetId" + " = ? and " +
                "revisionsId" + " = ?";
        selectionArgs = new String[]{assetId, String.valueOf(revision)};

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_ORPHAN_ASSETS,
                projection, where, selectionArgs, null);

        if (cursor == null) {
            return "";
        }

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            assetName = "";
        } else {
            assetName = (cursor.getString(cursor.getColumnIndex("name")));
        }

        cursor.close();

        return assetName;
    }

    /**
     * Unlike the name lookups, this returns null, not an empty string, when the orphan row or the
     * cursor is missing.
     */
    public String retrieveOrphanAssetContentSignature(final String assetId, final String revision) {
        String contentSignature;
        Cursor cursor;
        String where;
        String[] selectionArgs;
        String[] projection;

        projection = new String[]{
                "contentSignature"
        };

        where = "assetId" + " = ? and " +
                "revisionsId" + " = ?";
        selectionArgs = new String[]{assetId, revision};

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_ORPHAN_ASSETS,
                projection, where, selectionArgs, null);

        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            contentSignature = null;
        } else {
            contentSignature = (cursor.getString(cursor.getColumnIndex("contentSignature")));
        }

        cursor.close();

        return contentSignature;
    }

    /**
     * Name from the backup table for one revision, matched on the column revisionId; a missing
     * cursor or row gives an empty string.
     */
    public String retrieveBackupAssetName(String assetId, long revision) {
        String assetName;
        Cursor cursor;
        String where;
        String[] selectionArgs;
        String[] projection;

        projection = new String[]{
                "name"
        };

        where = "assetId" + " =? and " +
                "revisionId" + "=?";
        selectionArgs = new String[]{assetId, String.valueOf(revision)};

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_BACKUP_ASSETS,
                projection, where, selectionArgs, null);

        if (cursor == null) {
            return "";
        }

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            assetName = "";
        } else {
            assetName = (cursor.getString(cursor.getColumnIndex("name")));
        }

        cursor.close();

        return assetName;
    }

    /**
     * Retrieve single asset record from {@link LynxContentProvider#CONTENT_URI_REVISIONS}
     *
     * @param assetId     non null assetId.
     * @param revisionsId revisions id.
     * @return asset entity
     */
    public Asset retrieveAsset(final String assetId, final long revisionsId) {
        Asset asset;
        final Cursor cursor;
        final String where;
        final String[] selectionArgs;


        where = "assetId" + " = ?" +
                " AND " + "revisionsId" + " = ?";

        selectionArgs = new String[]{assetId, String.valueOf(revisionsId)};

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_REVISIONS,
                null, where, selectionArgs, null);

        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            asset = null;

        } else {
            asset = readDataFromRevisionsToAsset(cursor);

        }

        cursor.close();

        // readDataFromRevisionsToAsset leaves the name unset, so it is filled from the assets
        // table whenever a revision row was found.
        if (asset != null) {
            asset.setName(retrieveAssetName(asset.getAssetId()));
        }

        return asset;
    }


    /**
     * The value is escaped with sqlEscapeString and inlined, so the column name must be a trusted
     * column identifier; returns false when there is no cursor or no row.
     */
    public boolean checkIfExists(String column, String value, Uri uri) {
        String where;
        Cursor cursor;
        boolean doesExists;

        where = column + " = " + DatabaseUtils.sqlEscapeString(value);

        cursor = getContentResolver().query(uri, null, where, null, null);

        if (cursor == null) {
            return false;
        }

        cursor.moveToFirst();

        doesExists = !cursor.isAfterLast();

        cursor.close();

        return doesExists;
    }

    /**
     * The String[] cast makes the call pick the private three-argument overload instead of the
     * public (String, String, Uri) one, which would treat the clause as a column name.
     */
    public boolean checkIfExists(String where, Uri uri) {
        return checkIfExists(where, (String[]) null, uri);
    }

    /**
     * Existence test with bound arguments, used by putInRevisionTable; a null cursor counts as not
     * found.
     */
    private boolean checkIfExists(String where, String[] selectionArgs, Uri uri) {
        Cursor cursor;
        boolean doesExists;

        cursor = getContentResolver().query(uri, null, where, selectionArgs, null);

        if (cursor == null) {
            return false;
        }

        cursor.moveToFirst();

        doesExists = !cursor.isAfterLast();

        cursor.close();

        return doesExists;
    }

    /**
     * Rewrites one column in place, setting column to newValue on every row where it currently
     * equals value; for example, with column parentAssetId it moves all rows from one parent to
     * another.
     */
    public void update(String value, String newValue, String column, Uri uri) {
        ContentValues values;
        String where;

        values = new ContentValues();
        values.put(column, newValue);

        where = column + " = ?";

        update(uri, values, where, new String[]{value});
    }

    private ContentResolver getContentResolver() {
        return contentResolver;
    }

    /**
     * Maps the revision columns of the current row (ids, timestamps, size and status) into a new
     * Asset; it does not move the cursor, and name, type, parent and signatures stay unset.
     */
    private static Asset readDataFromRevisionsToAsset(Cursor cursor) {
        String revId;
        String assetId;
        long size;
        String modifiedWhen;
        String createdWhen;
        Asset asset;
        int status;

        revId = cursor.getString(cursor.getColumnIndex("revisionsId"));
        assetId = cursor.getString(cursor.getColumnIndex("assetId"));
        createdWhen = cursor.getString(cursor.getColumnIndex("createdWhen"));
        modifiedWhen = cursor.getString(cursor.getColumnIndex("modifiedWhen"));
        size = cursor.getLong(cursor.getColumnIndex("size"));
        status = cursor.getInt(cursor.getColumnIndex("status"));

        asset = new Asset();

        asset.setRevId(revId);
        asset.setAssetId(assetId);
        asset.setCreatedWhen(createdWhen);
        asset.setModifiedWhen(modifiedWhen);
        asset.setSize(size);
        asset.setRevisionStatus(status);

        return asset;
    }

    /**
     * Maps the identity and placement columns of the current orphan row; size, signatures, status
     * and sourcePath are not copied into the Asset.
     */
    private static Asset readDataFromOrphansToAsset(Cursor cursor) {
        String revId = cursor.getString(cursor.getColumnIndex("revisionsId"));
        String assetId = cursor.getString(cursor.getColumnIndex("assetId"));
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        final String parentId = cursor.getString(cursor.getColumnIndex("parentAssetId"));
        final String createdWhen = cursor.getString(cursor.getColumnIndex("createdWhen"));

        Asset asset = new Asset();

        asset.setRevId(revId);
        asset.setAssetId(assetId);
        asset.setName(name);
        asset.setParentId(parentId);
        asset.setCreatedWhen(createdWhen);

        return asset;
    }

    /**
     * Every update path in this class funnels through here. A NullPointerException thrown by the
     * resolver is logged with the full request and reported as 0 rows updated, the same as when no
     * row matched.
     */
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        try {
            return getContentResolver().update(uri,
                    values,
                    where,
                    selectionArgs);
        } catch (NullPointerException e) {
            LLog.w(TAG, "Failed to update database uri=" + uri + " values=" + values +
                            " where=" + where + " selectionArgs=" + Arrays.toString(selectionArgs),
                    e);
            return 0;
        }
    }

    /**
     * Bulk insert values provided into {@link ContentResolver}
     *
     * @param uri           target uri.
     * @param contentValues rows to insert.
     * @return number of insertion done.
     */
    public int bulkInsert(Uri uri, ContentValues[] contentValues) {
        return getContentResolver().bulkInsert(uri, contentValues);
    }

    /**
     * Builds an asset-table row from a network Asset and the given parent. syncStatus always
     * starts at ASSET_NOT_INSYNC, whatever the asset's prior state.
     */
    public static ContentValues createAssetsTableValues(Asset asset, String parentId) {
        ContentValues assetsValues = new ContentValues();

        assetsValues.put("assetId", asset.getAssetId());
        assetsValues.put("parentAssetId", parentId);

        // Only the exact type string "FOLDER" stores TYPE_FOLDER; any other value, "FILE" or
        // otherwise, is stored as TYPE_FILE.
        if (asset.getType().contentEquals("FOLDER")) {
            assetsValues.put("type", AssetManager.TYPE_FOLDER);
        } else {
            assetsValues.put("type", AssetManager.TYPE_FILE);
        }

        assetsValues.put("name", asset.getName());
        assetsValues.put("contentSignatureType", asset.getContentSignatureType());
        assetsValues.put("contentSignature", asset.getContentSignature());
        assetsValues.put("metadataSignatureType", asset.getMetadataSignatureType());
        assetsValues.put("metadataSignature", asset.getMetadataSignature());
        assetsValues.put("syncStatus", AssetManager.ASSET_NOT_INSYNC);

        return assetsValues;
    }

    /**
     * Builds a revision row that starts active and not marked for deletion, so
     * deleteMarkedRevisions leaves it alone until markAssetRevisionAsToBeDelete flags it.
     */
    public static ContentValues createRevisionsTableValues(Asset asset) {
        ContentValues assetsRevisionValues = new ContentValues();
        assetsRevisionValues.put("assetId", asset.getAssetId());
        assetsRevisionValues.put("revisionsId", asset.getRevId());
        assetsRevisionValues.put("size", asset.getSize());
        assetsRevisionValues.put("modifiedWhen", asset.getModifiedWhen());
        assetsRevisionValues.put("createdWhen", asset.getCreatedWhen());

        // Folder revisions always get status 1, while any other type keeps the status carried by
        // the Asset.
        if (asset.getType().equals("FOLDER")) {
            assetsRevisionValues.put("status", 1);
        } else {
            assetsRevisionValues.put("status", asset.getRevisionStatus());
        }

        assetsRevisionValues.put("activeState", AssetManager.REVISION_STATE_ACTIVE);
        assetsRevisionValues.put("toBeDeleted", 0);

        return assetsRevisionValues;
    }

    /**
     * Builds an orphan row whose status is always REVISION_CONTENT_INSYNC_ORPHAN; sourcePath is
     * stored as the raw bytes given.
     */
    public static ContentValues createOrphanAssetsTableValues(Asset asset, String parentId, byte[] sourcePath) {
        ContentValues orphanAssetsValues = new ContentValues();

        orphanAssetsValues.put("assetId", asset.getAssetId());
        orphanAssetsValues.put("parentAssetId", parentId);
        orphanAssetsValues.put("name", asset.getName());
        orphanAssetsValues.put("contentSignatureType", asset.getContentSignatureType());
        orphanAssetsValues.put("contentSignature", asset.getContentSignature());
        orphanAssetsValues.put("metadataSignatureType", asset.getMetadataSignatureType());
        orphanAssetsValues.put("metadataSignature", asset.getMetadataSignature());
        orphanAssetsValues.put("revisionsId", asset.getRevId());
        orphanAssetsValues.put("size", asset.getSize());
        orphanAssetsValues.put("modifiedWhen", asset.getModifiedWhen());
        orphanAssetsValues.put("createdWhen", asset.getCreatedWhen());
        orphanAssetsValues.put("status", AssetManager.REVISION_CONTENT_INSYNC_ORPHAN);
        orphanAssetsValues.put("sourcePath", sourcePath);

        return orphanAssetsValues;
    }

    /**
     * Returns the subset of the given assetIds that already have an asset row; duplicate ids in
     * the input collapse into one entry of the set.
     */
    public Set<String> checkIfAssetsExists(List<ContentValues> assests) {
        final Set<String> existingAssets = new HashSet<String>();
        final String[] projection = new String[]{
                "assetId",
        };
        String where = null;
        final String[] selectionArgs = new String[assests.size()];
        // One "assetId=?" term per entry, joined with OR, with the arguments in the same order;
        // three entries give "assetId=? OR assetId=? OR assetId=?".
        for (int i = 0; i < assests.size(); ++i) {
            final ContentValues cv = assests.get(i);
            where = (where == null ? "" : (where + " OR ")) + "assetId" + "=?";
            selectionArgs[i] = cv.getAsString("assetId");
        }
        // An empty list leaves where as null with no arguments, so the query has no filter and
        // every assetId in the table comes back.
        final Cursor cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_ASSETS, projection, where, selectionArgs, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                String assetId = cursor.getString(cursor.getColumnIndex("assetId"));
                existingAssets.add(assetId);

                cursor.moveToNext();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return existingAssets;
    }

    /**
     * Out-of-sync handling is the same as a disabled sync feature: move the rows into the orphan
     * table, then wipe.
     */
    public void deleteDBOnOutOfSync(String signatureBasePath) {
        // build asset path for each asset in asset table.
        // save this path in orphan asset table.
        deleteDBOnSyncFeatureDisabled(signatureBasePath);
    }

    /**
     * The orphan rows must be built before the deletes, because their paths are rebuilt by walking
     * parents in the assets table, which is empty afterwards.
     */
    protected void deleteDBOnSyncFeatureDisabled(final String signatureBasePath) {
        // build asset path for each asset in asset table.
        // save this path in orphan asset table.
        Cursor assetCursor = getOrphanAssetsCursor();
        if (assetCursor != null) {
            // Bulk-inserts every snapshot row at once; getOrphanAssets closes the cursor itself.
            getContentResolver().bulkInsert(LynxContentProvider.CONTENT_URI_ORPHAN_ASSETS, getOrphanAssets(assetCursor, signatureBasePath));
        }

        // delete revisions and assets.
        getContentResolver().delete(LynxContentProvider.CONTENT_URI_REVISIONS, null, null);
        // The revision table is emptied before the asset table, the same order deleteAsset uses
        // for a single asset.
        getContentResolver().delete(LynxContentProvider.CONTENT_URI_ASSETS, null, null);

    }

    /**
     * Walks the parent chain until the parent id is "0" and builds the folder path. For C under B
     * under A under root it returns "nameA/nameB/": each ancestor adds "name/", and the first
     * call, with skipFirst false, does not add C's own name. A missing asset at any level ends the
     * walk with an empty string for that level.
     */
    private String constructPathToAsset(final String assetId, boolean skipFirst) {
        ObjectPair op = retrieveAssetsParentIdWithName(assetId);

        // if asset does not exist then return.
        if (op == null) {
            return "";
        }

        // get parent id
        String path = "";
        String parentId = (String) op.getObj1();

        // if asset is at root then return.
        if ("0".equals(parentId)) {
            path = "";
        } else {
            path = constructPathToAsset(parentId, true);
        }
        // append this asset's name after its parent's path
        if (skipFirst) {
            path += op.getObj2() + "/";
        }

        return path;
    }


    /**
     * construct path for asset specified which is represented by parent id and name.
     * if folder's path does not present in {@link AssetsCursorAdapter} cache then construct
     * the path from local database.
     *
     * @param assetId:       asset id.
     * @param parentAssetId: parent asset id.
     * @return full path of asset as FolderPath/FolderPath/filename
     */
    public String buildAssetPath(String assetId, String parentAssetId) {
        // The cache is keyed by the parent id, and a cache hit is used as is; only a miss falls
        // back to walking the assets table.
        String path = AssetsCursorAdapter.getPathFromCache(parentAssetId);
        path = (path == null ? null : path);
        path = path == null ? constructPathToAsset(assetId, false) : path;

        return path;
    }

    /**
     * Copies every joined asset row into ContentValues, then turns each into an orphan row with a
     * folder path and, where the content was in sync, a recalculated content signature.
     */
    private ContentValues[] getOrphanAssets(final Cursor assetCursor, final String signatureBasePath) {
        final ArrayList<ContentValues> assets = new ArrayList<ContentValues>();
        if (assetCursor.moveToFirst()) {
            do {
                final ContentValues assetCV = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(assetCursor, assetCV);
                assets.add(assetCV);
            } while (assetCursor.moveToNext());
        }
        // The cursor is fully read and closed before the per-row path lookups, which run queries
        // of their own.
        assetCursor.close();

        final ContentValues[] assetArray = new ContentValues[assets.size()];
        assets.toArray(assetArray);

        for (final ContentValues asset : assetArray) {

            final String assetId = asset.getAsString("assetId");
            String path = buildAssetPath(assetId, asset.getAsString("parentAssetId"));

            int status = asset.getAsInteger("status");
            // Only rows in REVISION_CONTENT_INSYNC get a new signature; other rows keep whatever
            // contentSignature was copied from the row.
            if (status == AssetManager.REVISION_CONTENT_INSYNC) {

                //Source file will be in form of BaseDir + FileName.

                long latestRevision = asset.getAsLong("revisionsId");

                String sourceName = Utility.createDownloadedFilePath(
                        assetId,
                        latestRevision,
                        asset.getAsString("name"));

                // The downloaded file is found by joining signatureBasePath with the name
                // Utility.createDownloadedFilePath builds from assetId, revision and name, so the
                // base path must end with whatever separator that name needs.
                File source = new File(signatureBasePath + sourceName);

                String contentSignatiure = "";

                // If hashing fails, the error is logged and the row still gets an empty-string
                // signature, so one unreadable file never stops the whole move to the orphan
                // table.
                try {
                    contentSignatiure = Utility.calculateContentSignature(source);
                } catch (IOException e) {
                    LLog.w(TAG, "Failed to calculate signature for assetId = %s", asset.getAsString("assetId"), e);
                }

                asset.put("contentSignature", contentSignatiure);
            }

            // Every copied row is re-marked as an orphan, whatever its earlier status.
            asset.put("status", AssetManager.REVISION_CONTENT_INSYNC_ORPHAN);
            // The path is stored as bytes in the platform's default charset, as String.getBytes()
            // gives.
            asset.put("sourcePath", path.getBytes());
        }

        return assetArray;
    }

    /**
     * Source rows for the orphan move; the cursor may be null, and deleteDBOnSyncFeatureDisabled
     * then skips the insert.
     */
    private Cursor getOrphanAssetsCursor() {
        return getContentResolver().query(LynxContentProvider.CONTENT_URI_ASSETS_TO_ORPHAN_ASSETS,
                null, null, null, null);
    }

    /**
     * Stored type code of the asset, or -1 when the cursor or row is missing; -1 is neither
     * TYPE_FILE nor TYPE_FOLDER only if those constants avoid it.
     */
    public int retrieveAssetType(String assetId) {
        int type;
        Cursor cursor;
        String where;
        String[] selectionArgs;
        String[] projection;

        projection = new String[]{
                "type"
        };

        where = "assetId" + " = ?";
        selectionArgs = new String[]{assetId};

        cursor = getContentResolver().query(LynxContentProvider.CONTENT_URI_ASSETS,
                projection, where, selectionArgs, null);

        if (cursor == null) {
            return -1;
        }

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            type = -1;
        } else {
            type = cursor.getInt(cursor.getColumnIndex("type"));
        }

        cursor.close();

        return type;
    }

}
