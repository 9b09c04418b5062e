/*
 * Watches downloaded folders and turns their file events into messages on the given handler.
 * observe creates one LynxFileObserver per folder and type pair, and the observer reports back
 * through handleMessage. handleMessage drops paths from other folders, merges events per path in
 * handleEvent and uses up any pending one-shot skip entry before posting a Message whose what is
 * the event, obj is the path and bundle holds the folderType. The observers map, the merged-event
 * map and the skip set each have their own lock.
 */
package com.prinolix.cmx.android.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.utility.Utility;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LynxObserversManager {

    public static final String FOLDER_TYPE_SYNC = "sync";
    public static final String FOLDER_TYPE_BACKUP = "backup";
    private final Context context;
    private final Handler handler;
    /**
     * Keyed by folderId + ":" + folderType, so a folder can have one sync and one backup observer
     * at the same time.
     */
    private final Map<String, LynxFileObserver> observers;
    /**
     * Last event code seen per path, or ADDED_MODIFIED after a 2 followed by a 0; entries are
     * removed on event 3.
     */
    private final Map<String, Integer> mappedEvents;
    /**
     * One-shot suppression keys in the form id:folderId:folderType; each entry cancels at most one
     * posted message.
     */
    private final Set<String> skip;
    /**
     * Marker stored in mappedEvents instead of an event code, so a later 3 still reports as 0.
     */
    private static final int ADDED_MODIFIED = 500;

    public LynxObserversManager(Handler handler, Context context) {

        LLog.d("SERVICE_OBSERVER", "ObserverManager created");

        this.handler = handler;
        this.observers = new HashMap<String, LynxFileObserver>();
        this.mappedEvents = new HashMap<String, Integer>();
        this.skip = new HashSet<String>();
        this.context = context;
    }

    public boolean observe(final String assetId, final String folderType) {

        LLog.d("SERVICE_OBSERVER", "observe assetId=" + assetId + " folderType=" + folderType);

        String folderId = Utility.getFolderFromAssetId(assetId);

        String observersKey = folderId + ":" + folderType;

        synchronized (observers) {
            // Returns false for a key already present, so repeat calls never create a second
            // observer for the same pair.
            if (!observers.containsKey(observersKey)) {
                boolean isBackup = FOLDER_TYPE_BACKUP.equals(folderType);
                String root = Utility.getDownloadsPath(context, isBackup) + File.separator + folderId;

                LynxFileObserver observer = new LynxFileObserver(this, root, folderId, folderType);
                observers.put(observersKey, observer);
                return true;
            }
            return false;
        }

    }

    public void stop() {

        LLog.d("SERVICE_OBSERVER", "Stopping observers...");

        synchronized (observers) {
            for (LynxFileObserver observer : observers.values()) {
                observer.stopWatching();
            }

            // Clearing the map lets a later observe call build new observers for the same keys.
            observers.clear();
        }
    }

    protected void handleMessage(String path, int event, String folderId, String folderType) {

        if (path == null) return;

        String folder = null;
        try {
            // A path without '_' makes substring throw, which is caught here and leaves folder
            // null.
            folder = Utility.getFolderFromAssetId(LynxObserversManager.getAssetId(path));
        } catch (Exception e) {
            LLog.d("SERVICE_OBSERVER", "Failed to parse assetId from path: " + path, e);
        }

        if (folder == null || !folder.equals(folderId)) {
            LLog.d("SERVICE_OBSERVER", "Skipping - " + "File is not in correct folder " + " folderId=" + folderId + " path=" + path);
            return;
        }

        // Example: events 2, 0, 3 on "12_a.txt" store 2, then ADDED_MODIFIED, then report 0; a 3
        // with no earlier 0 is suppressed.
        int customEvent = handleEvent(event, path);
        boolean sendMessage = customEvent != -1;

        if (sendMessage) {
            synchronized (this) {
                String skipEventKey = path + ":" + folderId + ":" + folderType;
                // remove returns true only when the key was present, so the skip is used up by
                // this single event.
                sendMessage = !skip.remove(skipEventKey);
            }
        }

        if (sendMessage) {
            final Message msg = Message.obtain();
            msg.what = customEvent;
            msg.obj = path;

            Bundle data = new Bundle();
            data.putString("folderType", folderType);
            msg.setData(data);

            handler.sendMessage(msg);
        }

    }

    /**
     * Combines consecutive file events per path; returns the event to report or -1 to suppress it.
     */
    private int handleEvent(int event, String path) {

        boolean sendMessage = false;

        synchronized (mappedEvents) {
            if (event == 2) {
                mappedEvents.put(path, event);
            } else if (event == 0) {
                Integer lastEvent = mappedEvents.get(path);
                if (lastEvent != null && (lastEvent == 2 || lastEvent == ADDED_MODIFIED)) {
                    this.mappedEvents.put(path, ADDED_MODIFIED);
                } else {
                    mappedEvents.put(path, event);
                }
            } else if (event == 3) {
                // Events 2 and 0 only record state and return -1; this branch reports them,
                // rewritten as 0, and then forgets the path.
                if (mappedEvents.containsKey(path) && (mappedEvents.get(path) == 0 || mappedEvents.get(path) == ADDED_MODIFIED)) {
                    sendMessage = true;
                    event = 0;
                } else {
                    sendMessage = false;
                }
                mappedEvents.remove(path);
            } else if (event == 3) {
                Integer lastEvent = mappedEvents.get(path);
                if (lastEvent == null || lastEvent != 2) {
                    mappedEvents.remove(path);
                }
            } else {
                sendMessage = true;
            }
        }
        // Codes other than 0, 2 and 3 pass through unchanged.
        return sendMessage ? event : -1;
    }


    /**
     * Synchronized on this, the same lock handleMessage takes when it consumes the key.
     */
    public synchronized void skipOneModify(String assetId, String folderId, String folderType) {
        String skipKey = assetId + ":" + folderId + ":" + folderType;
        skip.add(skipKey);
    }

    public synchronized void removeSkipOneModify(String assetId, String folderId, String folderType) {
        String skipKey = assetId + ":" + folderId + ":" + folderType;
        skip.remove(skipKey);
    }

    /**
     * Example: "12_a.txt" gives "12".
     */
    private static String getAssetId(String path) {
        return path.substring(0, path.indexOf('_'));
    }

}
