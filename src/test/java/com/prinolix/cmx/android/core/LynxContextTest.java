/*
 * Holds two tests of the application context and the sync path. The first checks that startup
 * starts and binds LynxObserverService; the test itself builds the service and delivers its binder
 * to the connection. The second places a downloaded file in the sync folder and records its asset
 * as an orphan. It then runs an initial sync whose listings, fed straight into a SyncManager with
 * a stub request handler, no longer contain that asset. It asserts that the file survives that
 * sync and a later listing of the same folder.
 */
package com.prinolix.cmx.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.network.APIRequestHandler;
import com.prinolix.cmx.android.network.TransferManager;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.FolderContent;
import com.prinolix.cmx.android.utility.Utility;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LynxContextTest {

    @Test
    public void startsAndBindsTheObserverService() {
        // The Robolectric application has already started and bound the observer service during
        // startup.
        LynxContext app = LynxContext.getAppContext();
        ComponentName name = new ComponentName(app, LynxObserverService.class);
        assertEquals(name, shadowOf(app).getNextStartedService().getComponent());
        // The service stays null until the binding connection receives its binder.
        assertNull(app.getObserverService());

        // Android's part: create the service and hand its binder to the connection
        LynxObserverService service = Robolectric.buildService(LynxObserverService.class).create().get();
        // The first bound connection belongs to the application; handing it the service's binder
        // makes the app expose the service.
        shadowOf(app).getBoundServiceConnections().get(0)
                .onServiceConnected(name, service.onBind(new Intent(app, LynxObserverService.class)));

        assertSame(service, app.getObserverService());
    }

    /**
     * A file downloaded before the sync database was cleared, whose asset the server no longer lists, is kept once the
     * initial sync completes; a folder listed later leaves it on the device.
     */
    @Test
    public void aFolderListedAfterTheInitialSyncKeepsTheDownloadedFileOfAnAssetGoneFromTheServer() throws Exception {
        LynxContext app = LynxContext.getAppContext();
        // The file path is built from the asset id, revision 1 and the name, under the downloads
        // sync folder.
        File local = new File(Utility.getDownloadsSyncPath(app), Utility.createDownloadedFilePath("as1001", 1, "notes.txt"));
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "kept\n".getBytes());
        Asset gone = new Asset();
        gone.setAssetId("as1001");
        gone.setRevId("1");
        gone.setName("notes.txt");
        gone.setParentId("sf-documents");
        AssetManager assets = AssetManager.getInstance();
        assets.start(app, null);
        // The asset is recorded as an orphan together with its file path as bytes.
        assets.insertOrphanAsset(gone, local.getAbsolutePath().getBytes());
        // The stub handler drops every request, so the test supplies the gateway's listings itself
        // through onAssetRequestSuccess.
        SyncManager sync = new SyncManager(new TransferManager(new APIRequestHandler() { // the gateway's answers come below
            public <T> void processRequest(SpiceRequest<T> request, RequestListener<T> listener) {
            }

            public void start(Context context) {
            }

            public void stop() {
            }
        }), assets, new Messenger(new Handler(Looper.getMainLooper())));
        // Code that reaches SyncManager through its static instance gets this one; the finally
        // block clears it and stops the asset manager.
        SyncManager.setInstance(sync);
        try {
            sync.doInitialSync();
            // The root "0" lists one folder, sf-documents, and that folder then lists no assets,
            // which completes the initial sync.
            sync.onAssetRequestSuccess(new FolderContent("0", new Asset[] {folder("sf-documents")}));
            sync.onAssetRequestSuccess(new FolderContent("sf-documents", new Asset[0]));
            assertTrue(sync.isInitialSyncComplete());
            assertTrue(local.exists());

            // A second empty listing of the same folder after the initial sync still leaves the
            // file on disk.
            sync.onAssetRequestSuccess(new FolderContent("sf-documents", new Asset[0]));
            assertTrue(local.exists());
        } finally {
            SyncManager.setInstance(null);
            assets.stop();
        }
    }

    /**
     * The helper builds a folder asset at revision 1 named Documents with type FOLDER.
     */
    private static Asset folder(String assetId) {
        Asset folder = new Asset();
        folder.setAssetId(assetId);
        folder.setRevId("1");
        folder.setName("Documents");
        folder.setType("FOLDER");
        return folder;
    }
}
