/*
 * Watches one directory and reports each change to the manager along with the path, folder id and
 * folder type given at construction. onEvent turns a raw file-system event into a numeric code, so
 * moves out count as deletions and moves in count as additions. Watching starts inside the
 * constructor.
 */
package com.prinolix.cmx.android.core;

import android.os.FileObserver;

/**
 * Watches one folder of downloaded files and reports its events to the {@link LynxObserversManager}:
 * 0 modified, 1 deleted, 2 added, 3 closed after writing.
 */
public class LynxFileObserver extends FileObserver {

    /**
     * The kernel reports only these events; everything else is filtered before onEvent.
     */
    private static final int EVENTS = MODIFY | DELETE | MOVED_FROM | CREATE | MOVED_TO | CLOSE_WRITE;

    private final LynxObserversManager manager;
    private final String folderId;
    private final String folderType;

    public LynxFileObserver(LynxObserversManager manager, String rootDir, String folderId, String folderType) {
        super(rootDir, EVENTS);
        this.manager = manager;
        this.folderId = folderId;
        this.folderType = folderType;
        // Called after all fields are set, because onEvent can run on the observer's own thread as
        // soon as watching begins.
        startWatching();
    }

    @Override
    public void onEvent(int event, String path) {
        int lynxEvent;
        // Masking with ALL_EVENTS strips flag bits such as the directory flag, so a created
        // subfolder still matches CREATE; any value that matches no case returns without notifying
        // the manager.
        switch (event & ALL_EVENTS) {
            case MODIFY:
                lynxEvent = 0;
                break;
            case DELETE:
            case MOVED_FROM:
                lynxEvent = 1;
                break;
            case CREATE:
            case MOVED_TO:
                lynxEvent = 2;
                break;
            case CLOSE_WRITE:
                lynxEvent = 3;
                break;
            default:
                return;
        }
        manager.handleMessage(path, lynxEvent, folderId, folderType);
    }
}
