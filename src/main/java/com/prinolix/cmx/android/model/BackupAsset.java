package com.prinolix.cmx.android.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.models.Asset;

import java.io.IOException;

/**
 * Represents an `asset` which is in backup
 * 
 */
public final class BackupAsset extends Asset {

    // *****************************************************
    //  Private Members
    // *****************************************************

    private FilePath sourcePath;
    private String deviceId;

    /**
     * Private so that instances come only from create or fromCursor, which fill the fields.
     */
    private BackupAsset() {}

    // *****************************************************
    //  Static Methods
    // *****************************************************

    /**
     * Takes a standard {@link Asset}, <code>FilePath</code>, and {@link Device} id
     * and combines it into a {@link BackupAsset}
     *
     * @param asset The asset
     * @param filepath The file path
     * @param deviceId The device
     * @return The backup file
     */
    public static BackupAsset create(Asset asset, FilePath filepath, String deviceId){

        // Copies each field into a new instance, so the passed asset is not kept. Type, localityId
        // and workspaceType are copied here, but createContentValues never writes them, so an
        // asset read back through fromCursor lacks them.
        BackupAsset file = new BackupAsset();
        file.setAssetId(asset.getAssetId());
        file.setContentSignature(asset.getContentSignature());
        file.setContentSignatureType(asset.getContentSignatureType());
        file.setCreatedWhen(asset.getCreatedWhen());
        file.setLocalityId(asset.getLocalityId());
        file.setMetadataSignature(asset.getMetadataSignature());
        file.setMetadataSignatureType(asset.getMetadataSignatureType());
        file.setModifiedWhen(asset.getModifiedWhen());
        file.setName(asset.getName());
        file.setParentId(asset.getParentId());
        file.setRevId(asset.getRevId());
        file.setRevisionStatus(asset.getRevisionStatus());
        file.setSize(asset.getSize());
        file.setType(asset.getType());
        file.setWorkspaceType(asset.getWorkspaceType());

        file.setSourcePath(filepath);
        // setDeviceId is private, so this is the only place deviceId gets a value. It is never put
        // into ContentValues nor read back from a cursor.
        file.setDeviceId(deviceId);

        return file;
    }

    /**
     * Takes a BackupAsset and creates a ContentValues object with all of its values
     *
     * @param asset The asset to create values for
     * @return The converted values
     */
    public final static ContentValues createContentValues(BackupAsset asset) {

        // These keys must match the column names read in fromCursor, or a field will not survive a
        // store and reload.
        final ContentValues cv = new ContentValues();

        cv.put("assetId", asset.getAssetId());
        cv.put("revisionId", asset.getRevId());
        cv.put("name", asset.getName());

        final FilePath fp = asset.getSourcePath();
        // With no source path, the key is left out entirely rather than written as null.
        if (fp != null) {
            byte[] bArray = null;
            try {
                bArray = FilePath.serialize(fp);
            } catch (final IOException e) {
                LLog.w("LYNX-ASSERT", "BackupAsset - Failed to serialize file path", e);
            }

            // If serialization failed, bArray is still null and the column is written as null. The
            // other values are still stored.
            cv.put("sourcePath", bArray);
        }

        cv.put("contentSignature", asset.getContentSignature());
        cv.put("contentSignatureType", asset.getContentSignatureType());
        cv.put("metadataSignature", asset.getMetadataSignature());
        cv.put("metadataSignatureType", asset.getMetadataSignatureType());
        cv.put("parentAssetId", asset.getParentId());

        cv.put("createdWhen", asset.getCreatedWhen());
        cv.put("modifiedWhen", asset.getModifiedWhen());

        cv.put("size", asset.getSize());
        cv.put("status", asset.getRevisionStatus());

        return cv;
    }


    /**
     * Takes a Cursor from a query of our Backup Provider and returns
     * an Asset with the given values
     *
     * Will return null if the Cursor is null or empty
     *
     * @param cursor The cursor to get the asset from
     * @return The asset, or null if it couldn't be created
     */
    public final static BackupAsset fromCursor(Cursor cursor) {

        // Reads only the first row and leaves the cursor open on it. Closing the cursor stays with
        // the caller.
        if(cursor == null) return null;

        cursor.moveToFirst();
        // With zero rows, moveToFirst leaves the cursor past the end, and this returns null.
        if(cursor.isAfterLast()) return null;

        BackupAsset asset = new BackupAsset();
        asset.setAssetId(cursor.getString(cursor.getColumnIndex("assetId")));
        asset.setRevId(cursor.getString(cursor.getColumnIndex("revisionId")));
        asset.setName(cursor.getString(cursor.getColumnIndex("name")));

        byte[] blob = cursor.getBlob(cursor.getColumnIndex("sourcePath"));
        // A null blob, or one that fails to deserialize, leaves sourcePath null. The remaining
        // columns are still read.
        if (blob != null) {
            try {
                final FilePath fp = FilePath.deserialize(blob);
                asset.setSourcePath(fp);
            } catch (final ClassNotFoundException e) {
                LLog.w("LYNX-ASSERT", "BackupAsset - Failed to deserialize file path", e);
            } catch (final IOException e) {
                LLog.w("LYNX-ASSERT", "BackupAsset - Failed to deserialize file path", e);
            }
        }

        asset.setContentSignature(cursor.getString(cursor.getColumnIndex("contentSignature")));
        asset.setContentSignatureType(cursor.getString(cursor.getColumnIndex("contentSignatureType")));
        asset.setMetadataSignature(cursor.getString(cursor.getColumnIndex("metadataSignature")));
        asset.setMetadataSignatureType(cursor.getString(cursor.getColumnIndex("metadataSignatureType")));
        asset.setParentId(cursor.getString(cursor.getColumnIndex("parentAssetId")));

        asset.setCreatedWhen(cursor.getString(cursor.getColumnIndex("createdWhen")));
        asset.setModifiedWhen(cursor.getString(cursor.getColumnIndex("modifiedWhen")));

        asset.setSize(cursor.getLong(cursor.getColumnIndex("size")));
        asset.setRevisionStatus(cursor.getInt(cursor.getColumnIndex("status")));

        return asset;
    }

    // *****************************************************
    // Getters and Setters
    // *****************************************************

    public FilePath getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(FilePath sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getDeviceId() {
        return deviceId;
    }

    private void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
