package com.prinolix.cmx.android.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.db.LynxContentProvider;
import com.prinolix.cmx.android.db.LynxDatabaseHelper;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.utility.DateUtility;
import com.prinolix.cmx.android.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A service that observes the downloaded media files of sync and backup assets
 * and updates their corresponding records in the database when they change.
 */
public class LynxObserverService extends Service {
    protected static final String MSG_FOLDER_TYPE = "folderType";

    private LynxObserversManager observersManager = null;
    private LynxObserverBinder binder = null;
    private BroadcastReceiver storageReceiver = null;
    private boolean mediaMounted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new LynxObserverBinder();
    }

    @Override
    public void onDestroy() {
        if (storageReceiver != null) {
            // The receiver registered in initiate() has to be released here, before the service
            // goes away.
            unregisterReceiver(storageReceiver);
        }
        super.onDestroy();
    }


    /**
     * The return value indicates what semantics the system should use for the
     * service's current started state.
     *
     * @return START_STICKY
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        LLog.d("SERVICE_OBSERVER", "onStartCommand init...");
        initiate();
        // A sticky restart may pass a null intent. That is fine here because the intent is not
        // read.
        return START_STICKY;
    }


    private void initiate() {
        // The receiver is registered once per service instance, and onDestroy unregisters it.
        if (storageReceiver == null) {

            // Register for the media mounted and unmounted notifications so that the
            // observing framework is initiated when the storage becomes available.
            storageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                        // the observers and signature checks start again once mounted
                        observersManager.stop();
                        // Clearing the flag lets the next mount broadcast rescan the tables.
                        mediaMounted = false;
                    } else {
                        // Any action other than UNMOUNTED is handled as a mount.
                        initiateObserversManager();
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media broadcasts carry a file: URI, and a filter with no data scheme does not match
            // intents that carry data. Without this line the receiver would get nothing.
            filter.addDataScheme("file");

            LLog.d("SERVICE_OBSERVER", "Registering storage broadcast receiver...");
            registerReceiver(storageReceiver, filter);
        }
        initiateObserversManager();
    }


    private void initiateObserversManager() {
        LLog.d("SERVICE_OBSERVER", "MEDIA_MOUNTED or MEDIA_MOUNTED_READ_ONLY detected");

        // The manager is created once and reused across unmount and mount.
        if (observersManager == null) {
            Handler handler = createObserverHandler();
            observersManager = new LynxObserversManager(handler, this);
        }
        // mediaMounted makes the scans and signature checks run once per mount. Repeat calls from
        // onStartCommand, onBind or another mount broadcast skip them.
        if (!mediaMounted) {
            findAssetsForObservingFromAssets();
            findAssetsForObservingFromBackupAssets();
            findAssetsForObservingFromOrphanAssets();
        }
        mediaMounted = true;
    }

    private void findAssetsForObservingFromAssets() {
        Asset[] syncAssets = getSyncAssetsForObserver();
        if (syncAssets != null) {
            List<Asset> assets = new ArrayList<Asset>();
            // Every status 4 revision is observed, but only in-sync or locally modified ones get a
            // signature check.
            for (Asset asset : syncAssets) {
                if (asset.getRevisionStatus() == AssetManager.REVISION_CONTENT_INSYNC
                        || asset.getRevisionStatus() == AssetManager.REVISION_MODIFIED_LOCALY) {
                    assets.add(asset);
                }
                observersManager.observe(asset.getAssetId(), "sync");
            }
            checkSignature(assets, "sync");
        }
    }

    private void findAssetsForObservingFromBackupAssets() {
        Cursor cr = getBackupAssetsForObserving();
        if (cr != null) {
            // On an empty cursor, moveToFirst leaves it after the last row. The loop is skipped
            // and an empty list is checked, which writes nothing.
            cr.moveToFirst();
            List<Asset> assets = new ArrayList<Asset>();
            while (!cr.isAfterLast()) {
                String assetId = cr.getString(cr.getColumnIndex("assetId"));
                observersManager.observe(assetId, "backup");
                Asset asset = new Asset();
                asset.setAssetId(assetId);
                asset.setRevId(cr.getString(cr.getColumnIndex("revisionId")));
                asset.setName(cr.getString(cr.getColumnIndex("name")));
                asset.setSize(cr.getLong(cr.getColumnIndex("size")));
                assets.add(asset);
                cr.moveToNext();
            }
            cr.close();
            checkSignature(assets, "backup");
        }
    }

    private void findAssetsForObservingFromOrphanAssets() {
        Cursor cr = getOrphanAssetsForObserving();
        if (cr != null) {
            cr.moveToFirst();
            List<Asset> assets = new ArrayList<Asset>();
            while (!cr.isAfterLast()) {
                String assetId = cr.getString(cr.getColumnIndex("assetId"));
                // Orphaned revisions are observed as "sync". Their events therefore go through
                // handleSyncAssetChange and reach the orphan table when no in-sync revisions row
                // matches.
                observersManager.observe(assetId, "sync");
                Asset asset = new Asset();
                asset.setAssetId(assetId);
                // This table names its revision column "revisionsId", unlike the "revisionId"
                // column of backupAssets.
                asset.setRevId(cr.getString(cr.getColumnIndex("revisionsId")));
                asset.setName(cr.getString(cr.getColumnIndex("name")));
                asset.setSize(cr.getLong(cr.getColumnIndex("size")));
                assets.add(asset);
                cr.moveToNext();
            }
            cr.close();
            checkSignature(assets, "sync");
        }
    }

    @SuppressWarnings("Anonymous2MethodRef")
    private Handler createObserverHandler() {

        // Handler(Callback) binds to the calling thread's looper. It is created from
        // onStartCommand, onBind or the storage receiver, which the platform runs on the main
        // thread.
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Messages carry the file path in obj, the event code in what, and the folder type
                // under MSG_FOLDER_TYPE.
                String path = (String) message.obj;
                int event = message.what;
                String folderType = message.getData().getString(MSG_FOLDER_TYPE);
                try {
                    // A name without '_' or with a non-numeric revision throws here and lands in
                    // the catch below.
                    String assetId = LynxObserverService.getAssetId(path);
                    long revision = LynxObserverService.getRevision(path);

                    // Events whose file extension differs from the extension of the stored asset
                    // name are logged and dropped.
                    if (checkExtension(path, assetId, folderType)) {
                        handleObserverMessage(assetId, revision, event, folderType);
                    } else {
                        LLog.w("SERVICE_OBSERVER",
                                "unmappable extension path=" + path + " assetId=" + assetId + " folderType=" + folderType);
                    }

                } catch (Exception e) {
                    LLog.w("SERVICE_OBSERVER", "Failed to parse the assetId and revision from file name.", e);
                }
                // The message is always reported as handled, even after a failure.
                return true;
            }
        });
    }


    private void checkSignature(List<Asset> assets, String folderType) {
        // Each call starts its own AsyncTask for the given folder type.
        new CheckSignatures(folderType).execute(assets);
    }


    /**
     * Compares the downloaded file of the asset with its database record.
     *
     * @return 1 if the file is missing, 0 if it was modified, -1 otherwise.
     */
    private int compareSignature(Asset asset, String folderType) {
        // For sync assets only the newest revision's file is compared. A size mismatch returns 0
        // before any hashing, so the content signature is computed only when the sizes agree.
        boolean isBackup = "backup".equals(folderType);
        long assetRevision = Long.parseLong(asset.getRevId());
        String path = Utility.getDownloadsPath(this, isBackup) + File.separator
                + Utility.createDownloadedFilePath(
                asset.getAssetId(),
                assetRevision,
                asset.getName());
        File file = new File(path);
        // A missing file is reported as 1 before any database lookup.
        if (!file.exists()) {
            return 1;
        }
        try {
            // When the assets table has no revisions rows, getAssetLatestRevision gives -1, which
            // never equals a stored revId, so the result is -1 and nothing is written.
            if (!isBackup) {
                long latestRevision = getAssetLatestRevision(asset.getAssetId());
                if (!asset.getRevId().equals(latestRevision + "")) {
                    return -1;
                }

            }

            if (file.length() != asset.getSize()) {
                return 0;
            }
            String contentSignature = Utility.calculateContentSignature(
                    file);
            String sig = null;

            String[] argsValue = new String[]{asset.getAssetId()};
            String[] argsColumnName = new String[]{"assetId"};
            if (isBackup) {
                sig = getStringColumnFromTable(
                        argsValue,
                        argsColumnName,
                        "contentSignature",
                        "backupAssets");

            } else {
                sig = getStringColumnFromTable(
                        argsValue,
                        argsColumnName,
                        "contentSignature",
                        "assets");
            }

            LLog.d("SERVICE_OBSERVER", "asset=" + asset.getName() + " dbSig=" + sig + " fileSig="
                    + contentSignature);

            // A missing database row gives "" rather than null. That never equals a computed
            // signature, so the asset counts as modified.
            if (contentSignature.equals(sig)) {
                return -1;
            }

        } catch (IOException e) {
            // A file that cannot be read is treated as unchanged, not as modified.
            LLog.d("SERVICE_OBSERVER", "Failed to calculate content signature of " + file, e);
            return -1;
        }

        return 0;
    }

    /**
     * @param assetId the assetId which its name is needed
     * @return the name of the asset with the specified assetId
     */
    private String getSyncAssetName(String assetId) {
        String[] argsValue = new String[]{assetId};
        String[] argsColumnName = new String[]{"assetId"};
        return getStringColumnFromTable(argsValue, argsColumnName, "name",
                "assets");
    }

    /**
     * @param assetId the assetId which its name is needed
     * @return the name of the asset with the specified assetId
     */
    private String getBackupAssetName(String assetId) {
        String[] argsValue = new String[]{assetId};
        String[] argsColumnName = new String[]{"assetId"};
        return getStringColumnFromTable(argsValue, argsColumnName, "name",
                "backupAssets");
    }

    /**
     * @param fileName the name of the downloaded file of the orphaned revision
     * @return the name of the orphaned revision matching the file name
     */
    private String getOrphanAssetName(String fileName) {
        String assetId = getAssetId(fileName);
        long revision = getRevision(fileName);
        return getStringColumnFromTable(
                new String[]{assetId, Long.toString(revision)},
                new String[]{"assetId",
                        "revisionsId"},
                "name",
                "orphanedSyncRevisions"
        );
    }

    /**
     * Gets a ReadableDatabase or a WritableDatabase reference from the application's
     * LynxDatabaseHelper depending on the parameter passed in each call.
     *
     * @param writable whether a writable database is needed
     * @return the database
     */
    private SQLiteDatabase getDatabase(boolean writable) {
        // Requires the application object to be a LynxContext.
        LynxDatabaseHelper dbHelper = ((LynxContext) getApplicationContext()).getDatabaseHelper();
        SQLiteDatabase db;
        if (writable) {
            db = dbHelper.getWritableDatabase();
        } else {
            db = dbHelper.getReadableDatabase();
        }
        return db;
    }


    /**
     * Does nothing until the observers manager exists.
     */
    public void observeFolder(String path, String folderType) {
        if (observersManager != null) {
            observersManager.observe(path, folderType);
        }
    }


    private void handleObserverMessage(String assetId, long revision, int event, String folderType) {
        if ("sync".equals(folderType)) {
            handleSyncAssetChange(assetId, revision, event, folderType);
        } else {
            handleBackupAssetChange(assetId, revision, event, folderType);
        }
    }

    private void handleSyncAssetChange(String assetId, long revision, int event, String folderType) {
        LLog.t("SERVICE_OBSERVER",
                "LynxObserverService.handleSyncAssetChange assetId=%s revision=%d event=%d type=%s",
                assetId,
                revision,
                event,
                folderType);

        // Event 0 on an in-sync revision marks it locally modified. If a newer revision is in
        // REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC, that revision also moves to its _MODIFIED
        // variant.
        if (event == 0) {
            // getAssetRevisionStatus returns -1 when the revision has no row, which sends the
            // event to the orphan table branch.
            if (getAssetRevisionStatus(assetId, revision) == AssetManager.REVISION_CONTENT_INSYNC) {
                updateRevisionStatus(revision + "", assetId, AssetManager.REVISION_MODIFIED_LOCALY);
                long latestRevision = getAssetLatestRevision(assetId);
                if (latestRevision > revision) {
                    int revisionStatus = getAssetRevisionStatus(assetId, latestRevision);
                    if (revisionStatus == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC) {
                        updateRevisionStatus(latestRevision + "", assetId, AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC_MODIFIED);
                    }
                }
            } else {
                // With no matching orphan row the lookup returns "", so parseInt throws
                // NumberFormatException, which the handler's catch logs.
                int orphanRevisionStatus = Integer.parseInt(getStringColumnFromTable(
                        new String[]{assetId, Long.toString(revision)},
                        new String[]{"assetId",
                                "revisionsId"},
                        "status",
                        "orphanedSyncRevisions"));

                // Only orphan revisions that are already in sync or already modified move to
                // REVISION_MODIFIED_LOCALY_ORPHAN. Other states are kept.
                if (orphanRevisionStatus == AssetManager.REVISION_CONTENT_INSYNC_ORPHAN ||
                        orphanRevisionStatus == AssetManager.REVISION_MODIFIED_LOCALY_ORPHAN) {
                    updateOrphanAssetStatus(assetId, revision, AssetManager.REVISION_MODIFIED_LOCALY_ORPHAN);
                }
            }
        } else if (event == 1) {
            // Event 1 makes the same change as a missing file found by the signature check.
            updateRevisionStatus(revision + "", assetId, AssetManager.REVISION_METADATA_IN_SYNC);

        } else if (event == 2) {
            updateRevisionStatus(revision + "", assetId, AssetManager.REVISION_MODIFIED_LOCALY);
        }
    }

    private void handleBackupAssetChange(String assetId, long revision, int event, String folderType) {
        if (event == 0) {
            updateBackupAssetStatus(String.valueOf(revision), assetId, AssetManager.REVISION_MODIFIED_LOCALY);
        } else if (event == 1) {
            // For backups, event 1 removes the record instead of changing its status. Events 0 and
            // 2 both mark it modified.
            deleteBackupAsset(String.valueOf(revision), assetId);
        } else if (event == 2) {
            updateBackupAssetStatus(String.valueOf(revision), assetId, AssetManager.REVISION_MODIFIED_LOCALY);
        }
    }

    /**
     * Updates the specified record's status in table REVISIONS.
     *
     * @param revisionId the revision of the record
     * @param assetId    the assetId of the record
     * @param status     the new status
     */
    private void updateRevisionStatus(String revisionId, String assetId, int status) {
        SQLiteDatabase db = getDatabase(true);
        ContentValues values = new ContentValues();
        values.put("status", status);

        db.update("revisions", values,
                "assetId = ? AND revisionsId = ?",
                new String[]{assetId, revisionId});

        notifyObservers();
    }

    /**
     * Updates the specified record's status in table ORPHANED_SYNC_REVISIONS.
     *
     * @param assetId  the assetId of the record
     * @param revision the revision of the record
     * @param status   the new status
     */
    private void updateOrphanAssetStatus(String assetId, long revision, int status) {
        SQLiteDatabase db = getDatabase(true);
        ContentValues values = new ContentValues();
        values.put("status", status);

        db.update("orphanedSyncRevisions", values,
                "assetId = ? AND revisionsId = \""
                        + revision + "\"",
                new String[]{assetId});
    }

    /**
     * Deletes the specified asset record from table BACKUP_ASSETS that matches the specified assetId
     * and revisionId.
     *
     * @param revisionId the revision of the record
     * @param assetId    the assetId of the record
     */
    private void deleteBackupAsset(String revisionId, String assetId) {
        SQLiteDatabase db = getDatabase(true);
        db.delete("backupAssets",
                "assetId = ? AND revisionId = ?",
                new String[]{assetId, revisionId});
        notifyObservers();
    }

    /**
     * Updates the specified record's status in table BACKUP_ASSETS.
     *
     * @param revisionId the revision of the record
     * @param assetId    the assetId of the record
     * @param status     the new status
     */
    private void updateBackupAssetStatus(String revisionId, String assetId, int status) {
        SQLiteDatabase db = getDatabase(true);
        ContentValues values = new ContentValues();
        values.put("status", status);

        db.update("backupAssets", values,
                "assetId = ? AND revisionId = ?",
                new String[]{assetId, revisionId});
        notifyObservers();
    }

    /**
     * Returns the assets of the REVISIONS table with status 4, whose Media files
     * should be observed for changes.
     *
     * @return an array of Asset objects, or null if there are none.
     */
    private Asset[] getSyncAssetsForObserver() {

        SQLiteDatabase db = getDatabase(false);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("revisions");
        Cursor cr = qb.query(db, null, "status = ?",
                new String[]{"4"}, null, null, null);

        Asset[] assets = null;
        cr.moveToFirst();
        // Returns null rather than an empty array when no row has status 4, and the caller checks
        // for it.
        if (!cr.isAfterLast()) {
            assets = new Asset[cr.getCount()];
            for (int i = 0; i < cr.getCount(); i++) {
                assets[i] = new Asset();
                assets[i].setAssetId(cr.getString(cr.getColumnIndex("assetId")));
                assets[i].setRevId(cr.getString(cr.getColumnIndex("revisionsId")));
                assets[i].setRevisionStatus(cr.getInt(cr.getColumnIndex("status")));
                assets[i].setSize(cr.getLong(cr.getColumnIndex("size")));
                // Each row costs one extra query to read the name from the assets table.
                assets[i].setName(getSyncAssetName(assets[i].getAssetId()));
                cr.moveToNext();
            }
        }

        cr.close();

        return assets;
    }

    /**
     * Returns all assets of the BACKUP_ASSETS table, whose Media files
     * should be observed for changes.
     *
     * @return A cursor referencing the BACKUP_ASSETS table.
     */
    private Cursor getBackupAssetsForObserving() {

        SQLiteDatabase db = getDatabase(false);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("backupAssets");
        return qb.query(db, null, null, null, null, null, null);
    }

    /**
     * Returns all revisions of the ORPHANED_SYNC_REVISIONS table, whose Media files
     * should be observed for changes.
     *
     * @return A cursor referencing the ORPHANED_SYNC_REVISIONS table.
     */
    private Cursor getOrphanAssetsForObserving() {

        SQLiteDatabase db = getDatabase(false);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("orphanedSyncRevisions");
        return qb.query(db, null, null, null, null, null, null);
    }

    /**
     * Gets the revision status of asset with the given assetId...
     *
     * @param assetId  the assetId of the asset which we need its status.
     * @param revision the revision of the asset which we need its status.
     * @return the status value of the record retrieved from the database, or -1 if there is none.
     */
    private int getAssetRevisionStatus(String assetId, long revision) {

        SQLiteDatabase db = getDatabase(false);
        int status = -1;
        // assetId is bound as an argument, while the long revision is written into the selection
        // as its decimal digits.
        String selection = "assetId = ? AND " +
                "revisionsId = " + revision;
        Cursor cr = db.query("revisions",
                new String[]{
                        "status"
                },
                selection,
                new String[]{assetId},
                null,
                null,
                null);
        cr.moveToFirst();
        if (!cr.isAfterLast()) {
            status = cr.getInt(cr.getColumnIndex("status"));
        }

        cr.close();
        return status;
    }

    public class LynxObserverBinder extends Binder {
        public LynxObserverService getService() {
            return LynxObserverService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LLog.d("SERVICE_OBSERVER", "onBind");
        // Binding only sets up the observers manager. Storage broadcasts are registered only
        // through onStartCommand.
        initiateObserversManager();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LLog.d("SERVICE_OBSERVER", "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * This get the asset id from a media downloaded media file. This is based on the
     * knowledge that the assetId is the part of the file name that starts from the
     * very beginning till the first '_'.
     * E.g., from the name "photo-1_1.jpg" the "photo-1" will be returned.
     *
     * @param filename the name of the downloaded file
     * @return the assetID
     */
    public static String getAssetId(String filename) {
        // With no '_', indexOf gives -1 and substring throws StringIndexOutOfBoundsException, so
        // this never returns null.
        int end = filename.indexOf('_');
        return filename.substring(0, end);
    }

    /**
     * This get the revision number from a media downloaded media file. This is based on the
     * knowledge that the revision number is the part of the file name that starts from the
     * first '_' and ends just before the '.' character.
     * E.g., from the name "photo-1_1.jpg" the "1" will be returned.
     *
     * @param filename the name of the downloaded file
     * @return the revision number
     */
    public static long getRevision(String filename) {
        // The first '.' ends the revision, while getExtension uses the last one. "a_3.tar.gz"
        // gives 3. With no '.' the rest of the name is used, so "a_7" gives 7.
        int start = filename.indexOf('_');
        int end = filename.indexOf('.');
        if (end == -1) {
            end = filename.length();
        }
        return Long.parseLong(filename.substring(start + 1, end));
    }


    /**
     * Gets the extension of the given filename.  This is the
     * part of the filename after the last '.' character.
     * E.g., from the name "photo-1_1.jpg" the "jpg" will be returned.
     *
     * @param filename the name of the file
     * @return the extension
     */
    public static String getExtension(String filename) {
        // The last '.' is used, so "a_3.tar.gz" gives "gz". Both "a_3" and "a_3." give "".
        int index = filename.lastIndexOf('.');
        if (index == -1) {
            return "";
        } else {
            index++;
            if (index >= filename.length()) {
                return "";
            } else {
                return filename.substring(index);
            }
        }
    }

    private boolean checkExtension(String filePath, String assetId, String folderType) {
        boolean same = false;
        String fileExt = getExtension(filePath);

        String assetName = null;
        if ("backup".equals(folderType)) {
            assetName = getBackupAssetName(assetId);
        } else {
            assetName = getSyncAssetName(assetId);
            // The sync lookup returns "" when there is no row, which triggers the fallback to the
            // orphaned revisions table.
            if (assetName.isEmpty()) {
                assetName = getOrphanAssetName(filePath);
            }
        }

        String assetExt = "";
        if (assetName != null && !assetName.isEmpty()) {
            assetExt = getExtension(assetName);
        }
        // An unknown asset gives "", so it matches only a file that has no extension.
        same = fileExt.equals(assetExt);
        return same;
    }

    /**
     * @param assetId the assetId of the asset
     * @return the highest revision of the asset, or -1 if there is none
     */
    private long getAssetLatestRevision(String assetId) {

        SQLiteDatabase db = getDatabase(false);
        long revision = -1;
        String selection = "assetId = ?";
        // Sorting descending makes the first row the highest revision. No rows leaves -1.
        Cursor cr = db.query("revisions",
                new String[]{
                        "revisionsId"
                },
                selection,
                new String[]{assetId},
                null,
                null,
                "revisionsId DESC");
        cr.moveToFirst();
        if (!cr.isAfterLast()) {
            revision = cr.getLong(cr.getColumnIndex("revisionsId"));
        }

        cr.close();
        return revision;
    }


    /**
     * Returns the columnValue of the specified assetId...
     *
     * @param argsValue      the values to be queried against in the table.
     * @param argsColumnName the column names to be queried.
     * @param columnValue    the column name whose value needed.
     * @param tableName      the table containing the asset.
     * @return the columnValue of the specified assetId...
     */
    private String getStringColumnFromTable(String[] argsValue, String[] argsColumnName,
                                            String columnValue, String tableName) {
        SQLiteDatabase db = getDatabase(false);
        // argsColumnName must be non-empty, and argsValue must hold one value per column in the
        // same order. For example, {"assetId", "revisionsId"} gives "assetId = ? and revisionsId =
        // ?".
        String whereClause = argsColumnName[0] + " = ?";
        for (int i = 1; i < argsColumnName.length; i++) {
            whereClause += " and " + argsColumnName[i] + " = ?";
        }
        Cursor cr = db.query(tableName,
                new String[]{
                        columnValue
                },
                whereClause,
                argsValue,
                null,
                null,
                null);
        // Returns "" rather than null when no row matches. Only the first row is read when several
        // match.
        String value = "";
        cr.moveToFirst();
        if (!cr.isAfterLast()) {
            value = cr.getString(cr.getColumnIndex(columnValue));
        }

        cr.close();
        return value;
    }


    /**
     * Compares files off the main thread and applies the resulting status changes back on it.
     */
    private class CheckSignatures extends AsyncTask<List<Asset>, Void, Map<Asset, Integer>> {

        private final String folderType;


        /**
         * @param folderType the type of folder to be observed. whether it is a sync folder or a backup folder.
         */
        public CheckSignatures(String folderType) {
            this.folderType = folderType;
        }

        /**
         * Compares the downloaded file of each asset in the given list with its database record.
         *
         * @param data the list containing the assets to be checked.
         * @return the map of the assets mapped with their comparison results.
         */
        @Override
        protected Map<Asset, Integer> doInBackground(List<Asset>... data) {
            // Only the first list is read. checkSignature always passes exactly one list.
            List<Asset> assets = data[0];
            Map<Asset, Integer> assetsToRequestListUpdate = new HashMap<Asset, Integer>();

            if (assets != null) {
                for (Asset asset : assets) {
                    LLog.d("SERVICE_OBSERVER", "Checking signature of asset " + asset.getAssetId());
                    assetsToRequestListUpdate.put(asset, compareSignature(asset, folderType));
                }
            }
            return assetsToRequestListUpdate;
        }

        /**
         * Updates the database entries of the assets whose files were modified or deleted.
         *
         * @param assetActionMap the map of the assets with their comparison results.
         */
        @Override
        protected void onPostExecute(Map<Asset, Integer> assetActionMap) {
            // This runs on the main thread, so all database writes happen there, while the
            // comparisons ran in the background.
            boolean isBackup = "backup".equals(folderType);
            for (Asset a : assetActionMap.keySet()) {
                Integer action = assetActionMap.get(a);
                // 0 means modified. The status goes to REVISION_MODIFIED_LOCALY in the table that
                // matches the folder type.
                if (action == 0) {
                    if (isBackup) {
                        updateBackupAssetStatus(a.getRevId(), a.getAssetId(), AssetManager.REVISION_MODIFIED_LOCALY);
                    } else {
                        updateRevisionStatus(a.getRevId(), a.getAssetId(), AssetManager.REVISION_MODIFIED_LOCALY);
                    }
                    LLog.d("SERVICE_OBSERVER", "Asset was modified: " + a.getAssetId() + " folderType=" + folderType);
                } else if (action == 1) {
                    // Missing file: a backup record is deleted, while a sync revision drops to
                    // REVISION_METADATA_IN_SYNC. This is the same change a sync event 1 makes.
                    // Results of -1 fall through with no write.
                    if (isBackup) {
                        deleteBackupAsset(a.getRevId(), a.getAssetId());
                    } else {
                        updateRevisionStatus(a.getRevId(), a.getAssetId(), AssetManager.REVISION_METADATA_IN_SYNC);
                    }
                    LLog.d("SERVICE_OBSERVER", "Asset was deleted: " + a.getAssetId() + " folderType=" + folderType);
                }
            }
        }
    }

    /**
     * Requires the observers manager to exist, which is the case once the service has been started
     * or bound.
     */
    public void skipOneModify(String filePath, String assetId, String folderType) {
        observersManager.skipOneModify(filePath, assetId, folderType);
    }

    public void removeSkipOneModify(String filePath, String assetId, String folderType) {
        observersManager.removeSkipOneModify(filePath, assetId, folderType);
    }


    /**
     * From the files of the Downloads folder that is used for storing synchronizable assets
     * this method find those files that their names match the proper format to point to an asset
     * and create an Asset object for each one collecting such objects in a map.
     *
     * @param context the context used to resolve the Downloads folder
     * @return a map of all the synchronizable assets that were downloaded to the sdcard.
     */
    public static Map<String, Asset> findDownloadedSyncAssets(Context context) {
        Map<String, Asset> downloadedAssets = new HashMap<String, Asset>();
        String sdCardRoot = Utility.getDownloadsPath(context, false);
        File downloadsFolder = new File(sdCardRoot);
        if (downloadsFolder.exists()) {
            File[] files = downloadsFolder.listFiles();
            if (files != null && files.length > 0) {
                findAssets(files, downloadedAssets);
            }
        }
        return downloadedAssets;
    }

    private static void findAssets(File[] files, Map<String, Asset> downloadedAssets) {
        for (File assetFolder : files) {
            if (assetFolder == null) {
                continue;
            }
            if (!assetFolder.isDirectory()) {
                continue;
            }
            File[] assetFiles = assetFolder.listFiles();
            if (assetFiles == null || assetFiles.length <= 0) {
                continue;
            }
            for (File file : assetFiles) {
                if (file != null && file.isFile()) {
                    try {
                        String assetId = getAssetId(file.getName());
                        if (assetId != null) {
                            Long revision = getRevision(file.getName());
                            String name = getExtension(file.getName());//The asset name holds the extension only at this point.
                            Asset asset = new Asset();
                            asset.setSize(file.length());
                            asset.setAssetId(assetId);
                            asset.setRevId(revision.toString());
                            asset.setName(name);
                            asset.setModifiedWhen(DateUtility.getLastModifiedDateInIsoFormat(file.lastModified()));
                            asset.setCreatedWhen(DateUtility.getLastModifiedDateInIsoFormat(file.lastModified()));
                            asset.setLocalPath(file.getAbsolutePath());
                            // The map holds one entry per assetId. A later file of the same asset
                            // replaces an earlier one, and listFiles order is unspecified.
                            downloadedAssets.put(assetId, asset);
                        }
                    } catch (Exception e) {
                        LLog.w("SERVICE_OBSERVER", "Failed to parse the assetId and revision from file name.", e);
                    }
                }
            }
        }
    }

    /**
     * From the files of the Downloads folder that is used for storing synchronizable assets
     * and the Downloads folder that is used for storing backup, this method find those
     * files that their names match the proper format to point to an asset
     * and delete them all.
     *
     * @param context the context used to resolve the Downloads folders
     */
    public static void deleteDownloadedAssets(Context context) {
        // Both the sync and backup download folders are collected into one map before anything is
        // deleted.
        Map<String, Asset> toDeleteAssets = new HashMap<String, Asset>();

        String sdCardRoot = Utility.getDownloadsPath(context, false);
        File downloadsFolder = new File(sdCardRoot);
        if (downloadsFolder.exists()) {
            File[] files = downloadsFolder.listFiles();
            if (files != null && files.length > 0) {
                findAssetsToBeDeleted(files, toDeleteAssets);
            }
        }
        sdCardRoot = Utility.getDownloadsPath(context, true);
        downloadsFolder = new File(sdCardRoot);
        if (downloadsFolder.exists()) {
            File[] files = downloadsFolder.listFiles();
            if (files != null && files.length > 0) {
                findAssetsToBeDeleted(files, toDeleteAssets);
            }
        }

        for (String assetName : toDeleteAssets.keySet()) {
            File fileToBeDeleted = new File(toDeleteAssets.get(assetName).getLocalPath());
            // Failed deletions are passed over without a log. Only successes are logged.
            if (fileToBeDeleted.delete()) {
                LLog.d("SERVICE_OBSERVER", "deleted downladed file : %s", fileToBeDeleted.getAbsolutePath());
            }
        }
    }

    private static void findAssetsToBeDeleted(File[] files, Map<String, Asset> toDeleteAssets) {
        for (File assetFolder : files) {
            if (assetFolder == null) {
                continue;
            }
            if (!assetFolder.isDirectory()) {
                continue;
            }
            File[] assetFiles = assetFolder.listFiles();
            if (assetFiles == null || assetFiles.length <= 0) {
                continue;
            }
            for (File file : assetFiles) {
                if (file != null && file.isFile()) {
                    try {
                        String assetId = getAssetId(file.getName());
                        if (assetId != null) {
                            Long revision = getRevision(file.getName());
                            String name = getExtension(file.getName());
                            Asset asset = new Asset();
                            asset.setAssetId(assetId);
                            asset.setRevId(revision.toString());
                            asset.setName(name);
                            asset.setLocalPath(file.getAbsolutePath());
                            toDeleteAssets.put(assetId, asset);
                        }
                    } catch (Exception e) {
                        LLog.w("SERVICE_OBSERVER", "Failed to parse the assetId and revision from file name.", e);
                    }
                }
            }
        }
    }


    private void notifyObservers() {
        // Both URIs are notified whichever table changed.
        if (getContentResolver() != null) {
            getContentResolver().notifyChange(LynxContentProvider.CONTENT_URI_ASSETS_REVISIONS, null);
            getContentResolver().notifyChange(LynxContentProvider.CONTENT_URI_ASSETS_BACKUP_ASSETS, null);
        }
    }
}
