/*
 * Pairs a folder id with the array of its child assets and a background-sync flag. The id is fixed
 * at construction, while the children and the flag can be set later.
 */
package com.prinolix.cmx.android.network.models;

/**
 * The children of one folder ("0" is the root), as fetched by a browse request.
 */
public class FolderContent {

    private final String folderId;
    /**
     * Stays null when the one-argument constructor is used, until setFolderContents is called.
     */
    private Asset[] folderContents;
    /**
     * Defaults to false until set.
     */
    private boolean syncInBackground;

    public FolderContent(final String folderId) {
        this.folderId = folderId;
    }

    public FolderContent(final String folderId, final Asset[] folderContents) {
        this.folderId = folderId;
        this.folderContents = folderContents;
    }

    public String getFolderId() {
        return folderId;
    }

    public Asset[] getFolderContents() {
        return folderContents;
    }

    public void setFolderContents(final Asset[] folderContents) {
        this.folderContents = folderContents;
    }

    public boolean getSyncInBackground() {
        return syncInBackground;
    }

    public void setSyncInBackground(final boolean syncInBackground) {
        this.syncInBackground = syncInBackground;
    }
}
