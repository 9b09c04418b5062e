/*
 * Runs the Documents file jobs end to end against the test gateway: new folder, uploads in one
 * request or in blocks, uploading or discarding local changes, download and cancel, delete (also
 * across a rotation) and the briefcase tab. Most tests begin with openDocuments, which starts the
 * app, lets the test seed the gateway store, signs in and waits for readme.txt. Helpers then tap
 * rows, click items of the latest context menu or answer the latest alert. Results are checked in
 * the UI, through the status column of the list's cursors, and in the store, through gatewayAsset
 * and gatewayContent. The AppHarness.Inotify shadow set on the class lets changedReadme report
 * file writes itself.
 */
package com.prinolix.cmx.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prinolix.cmx.android.core.BackgroundHandler;
import com.prinolix.cmx.android.core.BackgroundProcessor;
import com.prinolix.cmx.android.core.LynxObserverService;
import com.prinolix.cmx.android.ui.dialog.NewFolderDialog;
import com.prinolix.cmx.android.upload.UploadEntity;
import com.prinolix.cmx.android.utility.Utility;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7-13 and 17 in the Documents folder: new folder, upload, upload changes, discard, download, delete, briefcase. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.Inotify.class)
public class FileJobsTest {

    /**
     * Content written over a downloaded readme.txt so it differs from the gateway's revision;
     * upload and discard tests compare bytes against it.
     */
    private static final byte[] CHANGED = "Changed on the phone.\n".getBytes();

    @Rule
    public AppHarness app = new AppHarness();

    /** Job 7. */
    @Test
    public void newFolderRefusesAnIllegalNameAndIsCreatedOnTheServer() throws Exception {
        openDocuments(() -> null);
        shadowOf(app.activity).clickMenuItem(R.id.action_new_folder);
        app.idle();
        View dialog = fragment(NewFolderDialog.DIALOG_TAG).getView();
        EditText name = (EditText) dialog.findViewById(R.id.newFolderEditText);
        View create = dialog.findViewById(R.id.newFolderCreate);
        // Create starts disabled for the empty name, and a slash keeps it disabled while the field
        // shows the illegal-character error.
        assertFalse(create.isEnabled());
        name.setText("2026/Q1");
        assertFalse(create.isEnabled());
        // The error text must be exactly the app's string, not just present.
        assertEquals(app.activity.getString(R.string._error_illegal_file_folder_name_character), name.getError().toString());

        name.setText("Invoices");
        create.performClick();
        app.waitUntil(() -> app.rowTitles().contains("Invoices"), 10000);
        // The dialog fragment is gone once the row shows, and the store holds an asset named
        // Invoices of type FOLDER under sf-documents.
        assertNull(fragment(NewFolderDialog.DIALOG_TAG));
        assertEquals("FOLDER", gatewayAsset("sf-documents", "Invoices").get("type"));
    }

    /** Job 8: up to 1 MiB in one request, larger in blocks; blocks the gateway holds are not sent again. */
    @Test
    public void uploadsOneShotOrInBlocksAndSkipsTheBlocksTheGatewayHolds() throws Exception {
        openDocuments(() -> app.store.createFolder("sf-documents", "Archive"));
        // Counters are read before any upload, so later checks compare differences, not absolute
        // numbers.
        int received = app.store.getBlocksReceived();
        int observers = app.assetObservers();
        // 1000 * 1000 = 1000000 bytes, below 1 MiB (1048576), so it goes in one request and the
        // block count rises by exactly 1.
        byte[] small = bytes(1000 * 1000);
        View picker = pick(file("small.bin", small));
        ListView destinations = (ListView) picker.findViewById(R.id.uploadListView);
        tap(destinations, "readme.txt"); // a file is no destination
        tap(destinations, "Archive"); // a folder, listed above the file, is one
        TextView destination = (TextView) picker.findViewById(R.id.upload_folder_parent);
        assertEquals("Archive", destination.getText().toString());
        // Tapping the parent label goes up one level, from Archive back to Documents.
        destination.performClick(); // back to Documents
        app.idle();
        assertEquals("Documents", destination.getText().toString());
        picker.findViewById(R.id.uploadFile).performClick();
        app.waitUntil(() -> app.rowTitles().contains("small.bin"), 20000);
        // The finished toast is checked before the content, so a silent upload would fail here.
        assertEquals(app.activity.getString(R.string._upload_finished), ShadowToast.getTextOfLatestToast());
        assertEquals(observers, app.assetObservers()); // the closed picker no longer watches the assets
        assertArrayEquals(small, gatewayContent("sf-documents", "small.bin"));
        assertEquals(received + 1, app.store.getBlocksReceived());

        // into a folder made in the picker
        byte[] large = bytes(5 * 1024 * 1024 / 2);
        // 5 * 1024 * 1024 / 2 = 2621440 bytes, above 1 MiB, so it goes in blocks: the count goes
        // from received + 1 to received + 4, three blocks for this file.
        File largeFile = file("large.bin", large);
        picker = pick(largeFile);
        picker.findViewById(R.id.uploadAddNewFolder).performClick();
        app.idle();
        View newFolder = fragment(NewFolderDialog.DIALOG_TAG).getView();
        ((EditText) newFolder.findViewById(R.id.newFolderEditText)).setText("Scans");
        newFolder.findViewById(R.id.newFolderCreate).performClick();
        TextView folder = (TextView) picker.findViewById(R.id.upload_folder_parent);
        // The label changes asynchronously after the folder is created, so the test waits for
        // Scans rather than reading it at once.
        app.waitUntil(() -> folder.getText().toString().equals("Scans"), 5000);
        picker.findViewById(R.id.uploadFile).performClick();
        app.waitUntil(() -> app.rowTitles().contains("large.bin"), 20000);
        // The large file lands in Scans, not sf-documents, so the folder's assetId is read from
        // the store first.
        String scans = gatewayAsset("sf-documents", "Scans").get("assetId").toString();
        assertArrayEquals(large, gatewayContent(scans, "large.bin"));
        assertEquals(received + 4, app.store.getBlocksReceived());

        // the same file again: the user agrees to replace it, and no block is sent
        pick(largeFile).findViewById(R.id.uploadFile).performClick();
        app.idle();
        // The positive button replaces the file: the revision becomes 2 while the block count
        // stays at received + 4, since every block of the same content is already on the gateway.
        answer(DialogInterface.BUTTON_POSITIVE);
        app.waitUntil(() -> "2".equals(gatewayAsset(scans, "large.bin").get("revId")), 20000);
        assertArrayEquals(large, gatewayContent(scans, "large.bin"));
        assertEquals(received + 4, app.store.getBlocksReceived());
    }

    /** Job 8: a name in another script is kept in a block upload. */
    @Test
    public void uploadsInBlocksAFileWhoseNameIsNotLatin() throws Exception {
        openDocuments(() -> null);
        byte[] report = bytes(3 * 1024 * 1024 / 2);
        // 3 * 1024 * 1024 / 2 = 1572864 bytes, above 1 MiB, so this Cyrillic name goes through the
        // block path.
        pick(file("Отчёт.bin", report)).findViewById(R.id.uploadFile).performClick();
        app.waitUntil(() -> app.rowTitles().contains("Отчёт.bin"), 20000);
        assertArrayEquals(report, gatewayContent("sf-documents", "Отчёт.bin"));
    }

    /** Job 8, two uploads running at once: each file is kept on the device once the gateway has it. */
    @Test
    public void keepsTheFilesOfTwoUploadsRunningAtOnce() throws Exception {
        openDocuments(() -> null);
        byte[] large = bytes(5 * 1024 * 1024 / 2);
        byte[] small = bytes(1000);
        // Both uploads are posted straight to the background handler, with no picker or dialog, so
        // they run at the same time.
        startUpload(file("large.bin", large));
        startUpload(file("small.bin", small));
        app.waitUntil(() -> app.rowTitles().contains("large.bin") && app.rowTitles().contains("small.bin"), 20000);
        // The local copies may appear after the rows, hence a second wait; each copy must then
        // match its own bytes and not the other upload's.
        app.waitUntil(() -> local("large.bin").exists() && local("small.bin").exists(), 10000);
        assertArrayEquals(large, Files.readAllBytes(local("large.bin").toPath()));
        assertArrayEquals(small, Files.readAllBytes(local("small.bin").toPath()));
    }

    /** Job 9. */
    @Test
    public void uploadsTheChangesMadeOnTheDevice() throws Exception {
        changedReadme();
        app.tapRow("readme.txt");
        choose(R.string._upload_changes);
        // Revision 2 on the gateway shows the upload happened; status 4 afterwards means the local
        // copy counts as downloaded again and still holds the changed bytes.
        app.waitUntil(() -> "2".equals(gatewayAsset("sf-documents", "readme.txt").get("revId")), 20000);
        assertArrayEquals(CHANGED, gatewayContent("sf-documents", "readme.txt"));
        app.waitUntil(() -> shownStatus("readme.txt") == 4, 5000);
        assertArrayEquals(CHANGED, Files.readAllBytes(local("readme.txt").toPath()));
    }

    /** Job 9: the storage unmounted, the file changed meanwhile (on a computer, say) and mounted again. */
    @Test
    public void aFileChangedWhileTheStorageWasUnmountedShowsAsChanged() throws Exception {
        openDocuments(() -> null);
        download("readme.txt");
        opened();
        File local = local("readme.txt");
        // Started by hand so the service is running before the storage broadcasts that follow.
        app.app.getObserverService().onStartCommand(new Intent(app.app, LynxObserverService.class), 0, 1); // as started
        Uri storage = Uri.fromFile(Environment.getExternalStorageDirectory());
        app.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, storage));
        app.idle();
        // The write falls between the unmount and mount broadcasts, so status 8 has to come from
        // what the app does after the remount.
        Files.write(local.toPath(), CHANGED);
        app.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, storage));
        app.waitUntil(() -> shownStatus("readme.txt") == 8, 5000);
    }

    /** Job 10. */
    @Test
    public void discardsTheChangesMadeOnTheDevice() throws Exception {
        File changed = changedReadme();
        app.tapRow("readme.txt");
        choose(R.string._discard_changes);
        // Confirms the discard: status 0, the local file gone and the gateway still at revision 1
        // show nothing was uploaded.
        answer(DialogInterface.BUTTON_POSITIVE);
        app.waitUntil(() -> shownStatus("readme.txt") == 0, 5000);
        assertFalse(changed.exists());
        assertEquals("1", gatewayAsset("sf-documents", "readme.txt").get("revId"));
    }

    /** Job 11: Cancel stops a download; the file that arrives is the one uploaded, and a viewer opens it. */
    @Test
    public void downloadCanBeCancelledAndOpensTheFileThatArrived() throws Exception {
        byte[] plan = bytes(5 * 1024 * 1024 / 2);
        // 2621440 bytes, large enough that the download is still running when Cancel is pressed.
        openDocuments(() -> app.store.createFile("sf-documents", "plan.pdf", plan, null));
        File local = local("plan.pdf");

        synchronized (app.store) { // the gateway answers nothing until the user has cancelled
            download("plan.pdf");
            // The local file exists as soon as the download starts, while the store is still
            // blocked, so this proves the download began.
            app.waitUntil(local::exists, 10000);
            fragment("dialog").getView().findViewById(R.id.btnCancel).performClick();
            app.waitUntil(() -> fragment("dialog") == null, 5000);
        }
        // Once the lock is released the cancelled download's file disappears and no viewer is
        // started.
        app.waitUntil(() -> !local.exists(), 10000);
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        // The second download runs unblocked and must end in an ACTION_VIEW intent carrying the
        // file's URI and the pdf MIME type.
        download("plan.pdf");
        Intent viewer = opened();
        assertEquals(Uri.fromFile(local), viewer.getData());
        assertEquals("application/pdf", viewer.getType());
        assertArrayEquals(plan, Files.readAllBytes(local.toPath()));
    }

    /** Job 12: another client changed the downloaded file. */
    @Test
    public void opensTheDownloadedRevisionOrDownloadsTheLatest() throws Exception {
        openDocuments(() -> null);
        byte[] first = app.store.getContent("sf-readme", "1");
        download("readme.txt");
        opened();
        byte[] latest = "Revised by a colleague.\n".getBytes();
        // Passing sf-readme makes this a newer revision of the same asset; status 9 appears once
        // the app notices, within 15000.
        app.store.createFile("sf-documents", "readme.txt", latest, "sf-readme");
        app.waitUntil(() -> shownStatus("readme.txt") == 9, 15000);

        app.tapRow("readme.txt");
        choose(R.string._open_downloaded);
        // Open downloaded hands the viewer the first revision still on the device, not the newer
        // one.
        assertArrayEquals(first, Files.readAllBytes(new File(opened().getData().getPath()).toPath()));

        app.tapRow("readme.txt");
        choose(R.string._download_latest);
        // Download latest shows the details dialog, whose Download button fetches the new
        // revision; local() then resolves to that revision's path.
        fragment("asset_metadata").getView().findViewById(R.id.btn_download).performClick();
        assertEquals(Uri.fromFile(local("readme.txt")), opened().getData());
        assertArrayEquals(latest, Files.readAllBytes(local("readme.txt").toPath()));
    }

    /** Job 13. */
    @Test
    public void deletesTheSelectedFileAndFolder() throws Exception {
        // A one-element array lets the lambda record the id of the folder it creates, for the
        // check on Old's contents at the end.
        String[] old = new String[1];
        openDocuments(() -> app.store.createFile(old[0] = (String) app.store.createFolder("sf-documents", "Old").get("assetId"),
                "old.txt", bytes(100), null));
        // a long press starts the selection (the list checks the row), a tap adds a row
        app.filesList().setItemChecked(app.rowTitles().indexOf("readme.txt"), true);
        app.filesList().setItemChecked(app.rowTitles().indexOf("Old"), true);
        app.idle();
        app.activity.getWindow().getDecorView().findViewById(R.id.action_main_remove).performClick();
        app.idle();
        app.store.expireTokens(false); // the access token has run out meanwhile: the app takes a new one
        fragment("AssetsDeleteDialog").getView().findViewById(R.id.btnYes).performClick();
        app.waitUntil(() -> fragment("AssetsDeleteDialog") == null, 10000);
        // Both rows go, and the store lists nothing in Documents or in Old, so the file inside the
        // folder went with it.
        app.waitUntil(() -> app.rowTitles().isEmpty(), 5000);
        assertTrue(app.store.list("sf-documents", null, null).isEmpty());
        assertTrue(app.store.list(old[0], null, null).isEmpty());
    }

    /** Job 13: the device turns while the question shows; it comes back, for the same file and folder. */
    @Test
    public void theDeleteQuestionOutlivesARotation() throws Exception {
        openDocuments(() -> app.store.createFolder("sf-documents", "Old"));
        app.filesList().setItemChecked(app.rowTitles().indexOf("readme.txt"), true);
        app.filesList().setItemChecked(app.rowTitles().indexOf("Old"), true);
        app.idle();
        app.activity.getWindow().getDecorView().findViewById(R.id.action_main_remove).performClick();
        app.idle();
        // Recreating the activity stands in for the rotation; the question must come back with the
        // plural text, so both selections survived.
        app.recreate();
        app.idle();
        View question = fragment("AssetsDeleteDialog").getView();
        assertEquals(app.activity.getString(R.string.confirm_delete_multiple_assets),
                ((TextView) question.findViewById(R.id.textView1)).getText().toString());
        question.findViewById(R.id.btnYes).performClick();
        app.waitUntil(() -> fragment("AssetsDeleteDialog") == null, 10000);
        // gatewayAsset returns null for a name no longer listed, so both deletions reached the
        // store.
        assertNull(gatewayAsset("sf-documents", "readme.txt"));
        assertNull(gatewayAsset("sf-documents", "Old"));
    }

    /** Job 17. */
    @Test
    public void briefcaseListsOpensAndRemovesTheDownloadedFile() throws Exception {
        openDocuments(() -> null);
        download("readme.txt");
        opened();
        File local = local("readme.txt");
        // Page 1 of the main pager holds the briefcase fragment.
        app.activity.getMainViewPager().setCurrentItem(1);
        ListView briefcase = (ListView) app.activity.getTabPagerAdapter().getBriefcaseFragment().getView()
                .findViewById(android.R.id.list);
        app.waitUntil(() -> briefcase.getChildCount() == 1, 5000);
        View row = briefcase.getChildAt(0);
        // The row's path is the folder the file came from, with a trailing slash.
        assertEquals("Documents/", ((TextView) row.findViewById(R.id.fragment_files_item_path)).getText().toString());
        tap(briefcase, "readme.txt");
        assertEquals(Uri.fromFile(local), opened().getData());

        // A long press on the row brings up the menu holding the remove item.
        row.performLongClick();
        app.idle();
        choose(R.string.action_briefcase_remove);
        answer(DialogInterface.BUTTON_POSITIVE);
        app.waitUntil(() -> briefcase.getAdapter().getCount() == 0, 5000);
        // Removing from the briefcase deletes the local copy, not just the row.
        assertFalse(local.exists());
    }

    /** Signs in, with the gateway prepared first, and opens the Documents folder. */
    private void openDocuments(Callable<?> prepareGateway) throws Exception {
        app.start();
        // Seeding runs after start but before sign-in, so the first listing of Documents already
        // includes it.
        prepareGateway.call();
        app.signIn();
        app.tapRow("Documents");
        app.waitUntil(() -> app.rowTitles().contains("readme.txt"), 10000);
    }

    /** readme.txt downloaded, then changed on the device: the observer service marks it changed. */
    private File changedReadme() throws Exception {
        openDocuments(() -> null);
        download("readme.txt");
        opened();
        File local = local("readme.txt");
        AppHarness.Inotify.written(local); // the download's own writing, which the app expects and skips
        Files.write(local.toPath(), CHANGED);
        // Reported again after the real change; status 8 is expected to follow from this second
        // report.
        AppHarness.Inotify.written(local);
        app.waitUntil(() -> shownStatus("readme.txt") == 8, 5000);
        return local;
    }

    /** Menu Upload and the file picked in Android's picker: the app's folder picker shows the current folder. */
    private View pick(File file) throws Exception {
        shadowOf(app.activity).clickMenuItem(R.id.action_upload);
        // The app asks for a file with ACTION_GET_CONTENT; the test answers as the system picker
        // would, with the file's URI.
        Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        app.idle();
        View picker = fragment("AssetsSelectionFragment").getView();
        // Returns only once Upload is enabled, so callers can click it straight away.
        app.waitUntil(() -> picker.findViewById(R.id.uploadFile).isEnabled(), 5000);
        return picker;
    }

    /** An upload into Documents as the service starts it, with no dialog. */
    private void startUpload(File file) {
        // Posts MSG_UPLOAD_FILE with an UploadEntity for the file to the background handler; the
        // parentId extra sends it into Documents.
        Message msg = Message.obtain(BackgroundHandler.getInstance().getHandler(), BackgroundProcessor.MSG_UPLOAD_FILE,
                new UploadEntity(app.activity, Uri.fromFile(file)));
        msg.getData().putString("parentId", "sf-documents");
        msg.sendToTarget();
    }

    /** Tap the file, then Download in its details. */
    private void download(String name) {
        app.tapRow(name);
        fragment("asset_metadata").getView().findViewById(R.id.btn_download).performClick();
        // Idled so the download has started before the caller waits or asserts.
        app.idle();
    }

    /** The viewer the app has Android open. */
    private Intent opened() throws Exception {
        Intent[] opened = new Intent[1];
        // The assignment inside the condition keeps the intent the wait found, since
        // getNextStartedActivity removes it from the queue.
        app.waitUntil(() -> (opened[0] = shadowOf(app.activity).getNextStartedActivity()) != null, 10000);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        return opened[0];
    }

    /** Where the device keeps the latest revision of a file of the Documents folder. */
    private File local(String name) {
        // The path joins the downloads sync folder with a name built from the asset id, the latest
        // revision the asset manager knows and the file name, so it follows a newer download to
        // its new copy.
        String assetId = gatewayAsset("sf-documents", name).get("assetId").toString();
        return new File(Utility.getDownloadsSyncPath(app.activity), Utility.createDownloadedFilePath(assetId,
                app.service.getAssetManager().getAssetLatestRevision(assetId), name));
    }

    /** The status the Files page shows for the file: 0 not on the device, 4 downloaded, 8 changed, 9 newer on the server. */
    private int shownStatus(String name) {
        ListView list = app.filesList();
        // Reads the adapter's cursors rather than the views, so rows out of sight still count; -1
        // means the name is not in the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            if (name.equals(row.getString(row.getColumnIndex("name"))))
                return row.getInt(row.getColumnIndex("status"));
        }
        return -1;
    }

    /**
     * Only the visible child views are searched; each one whose title matches is clicked at the
     * first visible position plus its index, and a title off screen is never tapped.
     */
    private void tap(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.fragment_files_item_title)).getText().toString()))
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
        app.idle();
    }

    /** Picks the item of the context menu the app shows. */
    private void choose(int title) {
        // The latest alert dialog is taken as the context menu; the item whose text equals the
        // string is clicked, and nothing is clicked when none matches.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            if (app.activity.getString(title).equals(menu.getListView().getAdapter().getItem(i).toString()))
                shadowOf(menu).clickOnItem(i);
        app.idle();
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        app.idle();
    }

    private Fragment fragment(String tag) {
        // Returns null when no fragment has the tag, which the tests use to see that a dialog has
        // closed.
        return app.activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private File file(String name, byte[] content) throws Exception {
        File file = new File(app.activity.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes on every run for a given size, while files of
        // different sizes differ.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private Map<String, Object> gatewayAsset(String folderId, String name) {
        // A linear search of the store's listing of the folder; null when no asset there has the
        // name.
        for (Map<String, Object> asset : app.store.list(folderId, null, null))
            if (name.equals(asset.get("name")))
                return asset;
        return null;
    }

    private byte[] gatewayContent(String folderId, String name) throws Exception {
        Map<String, Object> asset = gatewayAsset(folderId, name);
        // Reads the asset's current revision, so after a replace it returns revision 2.
        return app.store.getContent((String) asset.get("assetId"), (String) asset.get("revId"));
    }
}
