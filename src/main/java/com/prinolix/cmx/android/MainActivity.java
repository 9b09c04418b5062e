/*
 * Main screen of the client: it starts and binds LynxService, hands it a Messenger backed by
 * MainActivityServiceHandler for replies, and turns user actions into Message objects posted to
 * the service's handler through sendToService, which drops them while unbound. The Files page
 * always shows the top of one of two navigation stacks: the folder stack, or the backup stack
 * while another device's backup is open, with onBackPressed popping them in that order. onCreate
 * must seed the folder stack with the root entry before the first browse, because getLastAsset
 * reads the top entry. A sign-in code may arrive before binding completes, so authCodePending
 * defers the token request until onServiceConnected.
 */
package com.prinolix.cmx.android;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.core.LynxObserverService;
import com.prinolix.cmx.android.core.LynxService;
import com.prinolix.cmx.android.crypto.CryptoKeyManager;
import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.db.LynxDatabaseHelper;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.BackupAsset;
import com.prinolix.cmx.android.model.Device;
import com.prinolix.cmx.android.model.DeviceSettings;
import com.prinolix.cmx.android.model.DeviceType;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.FolderContent;
import com.prinolix.cmx.android.policy.PolicyManagerAction;
import com.prinolix.cmx.android.ui.AssetMetadataFragment;
import com.prinolix.cmx.android.ui.AssetsFragment;
import com.prinolix.cmx.android.ui.BackupFragment;
import com.prinolix.cmx.android.ui.LegalFragment;
import com.prinolix.cmx.android.ui.MainActivityPagerAdapter;
import com.prinolix.cmx.android.ui.SettingsFragment;
import com.prinolix.cmx.android.ui.TroubleShootingDialog;
import com.prinolix.cmx.android.ui.dialog.AboutDialog;
import com.prinolix.cmx.android.ui.dialog.AlertDialog;
import com.prinolix.cmx.android.ui.dialog.AssetsSelectionDialog;
import com.prinolix.cmx.android.ui.dialog.ConnectionSettingsDialog;
import com.prinolix.cmx.android.ui.dialog.ErrorMessageDialog;
import com.prinolix.cmx.android.ui.dialog.LoginControllerPage;
import com.prinolix.cmx.android.ui.dialog.LynxDialog;
import com.prinolix.cmx.android.ui.dialog.NewFolderDialog;
import com.prinolix.cmx.android.ui.dialog.ProgressDialogFragment;
import com.prinolix.cmx.android.ui.dialog.TermsDialog;
import com.prinolix.cmx.android.upload.UploadEntity;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.ResourceViewer;
import com.prinolix.cmx.android.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The launcher: the pager with Files, Briefcase and Settings. It binds the service, hands it its messenger and
 * turns the user's actions into service requests. The sync folders, the backup folders and the downloads each
 * keep a stack; sync and backup entries are "assetId,filter".
 */
public class MainActivity extends FragmentActivity {

    /**
     * Tag shared by general alerts; a new alert with it sits beside an earlier one rather than
     * replacing it.
     */
    private static final String DIALOG_TAG_USER_ALERT = "UserAlertDialog";
    /**
     * Tag of its own so enableDeleteDeviceAlertMsgOkBtn can find the device-deleted alert later.
     */
    private static final String DIALOG_TAG_DEVICE_DELETED = "DeviceDeletedDialog";
    /**
     * Request code for the certificate picker; onActivityResult ignores any other code.
     */
    private static final int REQUEST_KMS_CERT = 1;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; sendToService,
     * getAssetManager and getLastAssetName check it, other callers rely on the binding being up.
     */
    private LynxService service;
    /**
     * Set when a sign-in redirect arrives before the service is bound; onServiceConnected clears
     * it and sends the token request then.
     */
    private boolean authCodePending = false;
    /**
     * Receives the service's replies via uiMessenger and is told when the activity goes to the
     * background.
     */
    private MainActivityServiceHandler serviceHandler;
    private MainActivityFragmentHandler fragmentsHandler;
    private Messenger uiMessenger;
    private ViewPager mainViewPager;
    private MainActivityPagerAdapter tabPagerAdapter;
    /**
     * Decided once in onCreate by whether the inflated layout contains main_layout_xlarge;
     * setDetailsFragment uses it to choose between the details pane and a dialog.
     */
    private boolean layoutXlarge;

    /**
     * Entries are "id,filter". onCreate seeds the bottom with the root "0,", the top is the folder
     * on the Files page, and a size of one or less counts as top level.
     */
    private final ArrayList<String> assetStack = new ArrayList<String>();
    /**
     * Non-empty only while another device's backup is browsed; its first entry is "deviceId," and
     * a size of one means the device's root folders are shown.
     */
    private final ArrayList<String> backupAssetStack = new ArrayList<String>();
    /**
     * Parallel to backupAssetStack, pushed and popped together: the device id first, then one
     * display name per folder.
     */
    private final List<String> backupBrowsePath = new ArrayList<String>();
    /**
     * Plain asset ids, without a filter part.
     */
    private final ArrayList<String> downloadAssetStack = new ArrayList<String>();
    /**
     * Extra parents to skip on the next Back, e.g. after the folders above the current one were
     * deleted; onBackPressed consumes it and resets it to zero.
     */
    private int numOfParentFoldersDeleted = 0;
    /**
     * Filter restored on Back from the popped stack entry, read back through getLastAssetFilter.
     */
    private String lastAssetFilter;
    private UploadEntity lastUploadEntity;
    /**
     * Kept so every AssetsFragment that browse creates starts with the current login bar state.
     */
    private boolean showLoginBar = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Registration and the visibility report run on every connect, because setInBackground
            // skips the service while it is still null.
            LLog.i("UI", "MainActivity: service connected");
            // The cast holds only for the in-process LocalBinder that LynxService returns.
            service = ((LynxService.LocalBinder) binder).getService();
            service.addUiMessenger(uiMessenger);
            // Catches the service up on an onResume that ran before the binding completed.
            service.onAppVisibilityChanged(LynxContext.getAppContext().isAppInForground());
            // A pending sign-in code wins; otherwise an already signed-in user gets the
            // configuration load and a refresh of the shown folder.
            if (authCodePending) {
                authCodePending = false;
                sendToService(Message.obtain(null, Constants.GET_AUTH_TOKEN));
            } else if (LynxContext.getAppContext().getDeviceSettings().isLoggedIn()) {
                onGetCurrentUserSuccess();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on sendToService drops messages until the service connects again.
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only the large-screen layout variant contains this view, so its presence selects two
        // panes.
        layoutXlarge = findViewById(R.id.main_layout_xlarge) != null;

        serviceHandler = new MainActivityServiceHandler(this);
        uiMessenger = new Messenger(serviceHandler);
        fragmentsHandler = new MainActivityFragmentHandler(this);

        // The adapter must exist before browse, which installs the Files page through it.
        tabPagerAdapter = new MainActivityPagerAdapter(getSupportFragmentManager());
        // Seeds the folder stack with root so getLastAsset and isUserAtTopLevel work from the
        // start; browse("0") only builds the home page and sends nothing.
        addAssetOnStack("0", "");
        browse("0", false);
        mainViewPager = (ViewPager) findViewById(R.id.viewPager);
        mainViewPager.setAdapter(tabPagerAdapter);

        Intent serviceIntent = new Intent(this, LynxService.class);
        // Started as well as bound, so the service outlives the unbind in onDestroy.
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        // The launching intent may itself be the sign-in redirect.
        onLoginRedirect(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent rather than the one that created the activity.
        setIntent(intent);
        onLoginRedirect(intent);
    }

    /**
     * The sign-in page redirects to com.prinolix://localhost:16389?code=...: keep the code and ask for the token.
     */
    private void onLoginRedirect(Intent intent) {
        Uri data = intent.getData();
        if (data == null || !"com.prinolix".equals(data.getScheme()) || data.getQueryParameter("code") == null) {
            return;
        }
        DeviceSettings settings = LynxContext.getAppContext().getDeviceSettings();
        settings.setFedAuthCode(data.getQueryParameter("code"));
        // Persisted before the request is sent or deferred, so the code is already saved whichever
        // branch runs.
        settings.persist();
        LLog.i("UI", "MainActivity: sign-in code received");
        if (service != null) {
            sendToService(Message.obtain(null, Constants.GET_AUTH_TOKEN));
        } else {
            authCodePending = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setInBackground(false);
    }

    @Override
    protected void onPause() {
        // Marked as background before super.onPause, so both handlers and the service know before
        // the pause completes.
        setInBackground(true);
        super.onPause();
    }

    /**
     * Fans the visibility out to both handlers, the app-wide foreground flag, and the service when
     * bound; the flag is stored inverted as "in foreground".
     */
    private void setInBackground(boolean inBackground) {
        serviceHandler.setInBackground(inBackground);
        fragmentsHandler.setInBackground(inBackground);
        LynxContext.getAppContext().setAppInForground(!inBackground);
        if (service != null) {
            service.onAppVisibilityChanged(!inBackground);
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinding leaves the started service running.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Precedence: fragment back stack entries such as progress dialogs, then a Settings
        // sub-page, then the backup stack, then the folder stack, and only then the default that
        // finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else if (getSelectedMenu() == Constants.LynxMainMenu.MENU_SETTINGS) {
            // A sub-page such as LegalFragment goes back to the main settings page; on the main
            // settings page Back falls through to the default.
            if (!(getSettingsPage() instanceof SettingsFragment)) {
                tabPagerAdapter.setSettingsFragment(new SettingsFragment());
            } else {
                super.onBackPressed();
            }
        } else if (!backupAssetStack.isEmpty()) {
            // Example: backup stack [dev, f1] pops f1 and shows the device root; the next Back
            // pops dev, empties the stack and returns to the folder on top of the folder stack.
            setLastAssetFilter(filterOf(backupAssetStack.remove(backupAssetStack.size() - 1)));
            backupBrowsePath.remove(backupBrowsePath.size() - 1);
            if (backupAssetStack.isEmpty()) {
                leaveBackup();
            } else {
                browseBackup(false);
            }
        } else if (!isUserAtTopLevel()) {
            // Example: [0, A, B, C] with one deleted parent pops C, then B, and browses A; the
            // size check never removes the root, so with a count of 5 it stops at [0].
            String popped = assetStack.remove(assetStack.size() - 1);
            for (; numOfParentFoldersDeleted > 0 && assetStack.size() > 1; numOfParentFoldersDeleted--) {
                assetStack.remove(assetStack.size() - 1);
            }
            numOfParentFoldersDeleted = 0;
            setLastAssetFilter(filterOf(popped));
            browse(getLastAsset(), false);
        } else {
            super.onBackPressed();
        }
    }

    private Fragment getSettingsPage() {
        // Whatever page the adapter currently holds at the Settings position, not necessarily a
        // SettingsFragment.
        return tabPagerAdapter.getItem(Constants.LynxMainMenu.MENU_SETTINGS.getPosition());
    }

    private void sendToService(Message msg) {
        // The message is logged by its what code and not queued, so requests made while unbound
        // are lost.
        if (service == null) {
            LLog.w("UI", "MainActivity: service not bound, msg=%d dropped", msg.what);
            return;
        }
        service.getServiceHandler().sendMessage(msg);
    }

    private static String idOf(String stackEntry) {
        // The split limit of 2 keeps commas in the filter: "12,a,b" gives "12".
        return stackEntry.split(",", 2)[0];
    }

    private static String filterOf(String stackEntry) {
        // "12,a,b" gives "a,b"; "12," gives an empty filter, since a positive limit keeps the
        // trailing empty part; an entry without a comma also gives "".
        String[] parts = stackEntry.split(",", 2);
        return parts.length > 1 ? parts[1] : "";
    }

    // ---------------------------------------------------------------- service, pages

    public LynxService getService() {
        return service;
    }

    /**
     * LynxContext starts and binds the observer service for the whole app.
     */
    public LynxObserverService getObserverService() {
        return LynxContext.getAppContext().getObserverService();
    }

    public AssetManager getAssetManager() {
        // Null while the service is not bound.
        return service != null ? service.getAssetManager() : null;
    }

    public MainActivityFragmentHandler getHandlerFragments() {
        return fragmentsHandler;
    }

    public Messenger getUIMessenger() {
        return uiMessenger;
    }

    public MainActivityPagerAdapter getTabPagerAdapter() {
        return tabPagerAdapter;
    }

    public ViewPager getMainViewPager() {
        return mainViewPager;
    }

    public boolean isLayoutXlarge() {
        return layoutXlarge;
    }

    public Constants.LynxMainMenu getSelectedMenu() {
        // Maps the pager index to the enum by declaration order, so the LynxMainMenu constants
        // must be in page order.
        return Constants.LynxMainMenu.values()[mainViewPager.getCurrentItem()];
    }

    public void setSelectedMenu(Constants.LynxMainMenu menu) {
        mainViewPager.setCurrentItem(menu.getPosition());
    }

    /**
     * Back on the Files page the backup being browsed is still shown.
     */
    public void onSwitchSlidingMenuToFilesMenu() {
        setSelectedMenu(Constants.LynxMainMenu.MENU_FILES);
    }

    public boolean isBriefcaseActive() {
        return getSelectedMenu() == Constants.LynxMainMenu.MENU_BRIEFCASE;
    }

    public String getBriefcaseFilter() {
        // Read from the briefcase page itself, so it reflects whatever that page currently holds.
        return tabPagerAdapter.getBriefcaseFragment().getSearchFilter();
    }

    public void setActioinBarTitle(int title) {
        getActionBar().setTitle(title);
    }

    public void showLoadingProgessBar(boolean show) {
        // Looks the progress bar up on each call; GONE also frees its layout space.
        findViewById(R.id.ProgressBar).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setLoginBarVisibility(boolean visible) {
        showLoginBar = visible;
        // Applied at once only when the Files page is an AssetsFragment; a backup page ignores it,
        // and the stored value reaches the next AssetsFragment built by browse.
        if (tabPagerAdapter.getFilesFragment() instanceof AssetsFragment) {
            ((AssetsFragment) tabPagerAdapter.getFilesFragment()).setLoginBarVisibility(visible);
        }
    }

    /**
     * The files and backup pages stop their own refresh indicators; the briefcase has none.
     */
    public void onSwipeRefreshEnd() {
    }

    // ---------------------------------------------------------------- sync folders

    public void browse(String assetId, boolean purgeImageCache) {
        // A null filter is passed on to the fragment's arguments as is.
        browse(assetId, null, purgeImageCache);
    }

    /**
     * Shows the folder on the Files page and asks the service for its children; the top level comes with the sync.
     */
    public void browse(String assetId, String filter, boolean purgeImageCache) {
        // Each call builds a new AssetsFragment that replaces the Files page; callers push the
        // folder with addAssetOnStack first, browse does not touch the stack.
        Bundle args = new Bundle();
        args.putString("parentAssetId", assetId);
        args.putString("filter", filter);
        boolean home = "0".equals(assetId);
        tabPagerAdapter.setFilesFragment(AssetsFragment.newInstance(args, showLoginBar,
                home ? AssetsFragment.FragmentType.HOME : AssetsFragment.FragmentType.BROWSE));
        // Nothing is requested for root or while unbound; onGetCurrentUserSuccess browses the top
        // folder again once the service is up.
        if (!home && service != null) {
            Message msg = Message.obtain(null, Constants.BROWSE_ASSET);
            msg.getData().putString("assetId", assetId);
            sendToService(msg);
        }
    }

    public void addAssetOnStack(String assetId, String filter) {
        // A null filter is stored as empty, e.g. ("7", null) becomes "7,".
        assetStack.add(assetId + "," + (filter != null ? filter : ""));
    }

    public void clearAssetStacks() {
        // Leaves the folder stack empty, so a root or folder must be pushed again before
        // getLastAsset, which reads the top entry.
        assetStack.clear();
        backupAssetStack.clear();
        backupBrowsePath.clear();
    }

    /**
     * A folder created locally got its id from the server.
     */
    public void updateAssetStack(String oldAssetId, String newAssetId) {
        // Every entry with the old id is renamed and keeps its filter, e.g. "tmp1,x" becomes
        // "new9,x"; a null id on either side changes nothing.
        if (oldAssetId == null || newAssetId == null) {
            return;
        }
        for (int i = 0; i < assetStack.size(); i++) {
            if (oldAssetId.equals(idOf(assetStack.get(i)))) {
                assetStack.set(i, newAssetId + "," + filterOf(assetStack.get(i)));
            }
        }
    }

    /**
     * After an upload: the stack becomes the path to the uploaded file's folder.
     */
    public void updateAssetStack(List<String> assetIds, HashMap<String, String> assetNames) {
        // Rebuilt from root with empty filters, skipping any "0" in the list: ["0", "A", "B"]
        // gives ["0,", "A,", "B,"]; assetNames is not read.
        assetStack.clear();
        addAssetOnStack("0", "");
        for (String assetId : assetIds) {
            if (!"0".equals(assetId)) {
                addAssetOnStack(assetId, "");
            }
        }
    }

    public ArrayList<String> getCurrentAssetsStack() {
        // Returns the live list, so changes made by the caller change navigation.
        return assetStack;
    }

    public void setNumOfParentFoldersDeleted(int count) {
        numOfParentFoldersDeleted = count;
    }

    public String getLastAsset() {
        // Throws IndexOutOfBoundsException if the folder stack is empty.
        return idOf(assetStack.get(assetStack.size() - 1));
    }

    public String getLastAssetName() {
        // Null while the service is not bound.
        return service != null ? service.getAssetName(getLastAsset()) : null;
    }

    public String getLastAssetFilter() {
        return lastAssetFilter;
    }

    public void setLastAssetFilter(String filter) {
        lastAssetFilter = filter;
    }

    public boolean isUserAtTopLevel() {
        // An empty stack also counts as top level.
        return assetStack.size() <= 1;
    }

    public Asset getAsset(String assetId, long revision) {
        return service.getAsset(assetId, revision);
    }

    public String getAssetParentId(String assetId) {
        return service.getAssetManager().getParentAssetId(assetId);
    }

    public long getLatestAssetRevision(String assetId) {
        return service.getAssetLatestRevision(assetId);
    }

    // ---------------------------------------------------------------- backups of other devices

    public void browseDevice(Device device) {
        // The app context remembers the device so onGetUserDevicesSuccess and
        // onPendingDeleteTargetDevice can tell when it disappears.
        LynxContext.getAppContext().setCurrentlyBrowsedBackupDevice(device);
        backupAssetStack.clear();
        backupBrowsePath.clear();
        // The device id is the root entry and the first path element; browseBackup sees a size of
        // one and asks for its root folders.
        backupAssetStack.add(device.getDeviceId() + ",");
        backupBrowsePath.add(device.getDeviceId());
        browseBackup(false);
    }

    /**
     * The backup page has put the folder on the stack already.
     */
    public void browseDeviceFolder(String assetId, boolean b) {
        // Redisplays the backup stack's top; neither parameter is read.
        browseBackup(false);
    }

    /**
     * Shows the backup folder on top of the stack: the device's root folders, or a folder's children.
     */
    public void browseBackup(boolean b) {
        // The stack must be non-empty; with one entry the fragment gets a null parentId and the
        // device's root folders are fetched.
        final boolean root = backupAssetStack.size() == 1;
        final String top = backupAssetStack.get(backupAssetStack.size() - 1);
        final BackupFragment fragment = BackupFragment.newInstance(null);
        Bundle args = new Bundle();
        args.putString("parentId", root ? null : idOf(top));
        fragment.setArguments(args);
        tabPagerAdapter.setFilesFragment(fragment);

        RequestListener<FolderContent> listener = new RequestListener<FolderContent>() {
            @Override
            public void onRequestSuccess(FolderContent content) {
                // The response may arrive after Back or another browse replaced this fragment, so
                // it is applied only while the fragment still has a view.
                if (fragment.getView() != null) {
                    fragment.setBackupAssets(content.getFolderContents());
                }
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                LLog.w("UI", "MainActivity: backup folder not loaded", e);
                if (fragment.getView() != null) {
                    fragment.hideProgressAndShowFragmentMessage(getString(R.string._server_not_reachable));
                }
            }
        };
        if (root) {
            // The root request is keyed by the device id, a deeper one by the folder id on top.
            service.getBackupRootFolders(idOf(top), listener);
        } else {
            service.getAssetChilds(idOf(top), listener);
        }
    }

    public void addBackupAssetOnStack(String assetId, String filter, String name) {
        // Keeps the two backup lists the same length, which onBackPressed relies on when popping
        // both.
        backupAssetStack.add(assetId + "," + (filter != null ? filter : ""));
        backupBrowsePath.add(name);
    }

    public String getLastBackupAssetId() {
        // Null when no backup is being browsed.
        return backupAssetStack.isEmpty() ? null : idOf(backupAssetStack.get(backupAssetStack.size() - 1));
    }

    public List<String> getBackupBrowsePath() {
        // Live list shared with the caller.
        return backupBrowsePath;
    }

    private void leaveBackup() {
        // Clears both backup lists and the remembered device, then shows the folder on top of the
        // folder stack again.
        backupAssetStack.clear();
        backupBrowsePath.clear();
        LynxContext.getAppContext().setCurrentlyBrowsedBackupDevice(null);
        browse(getLastAsset(), false);
    }

    // ---------------------------------------------------------------- transfers

    public void download(String assetId, Bundle data, BackupAsset backupAsset) {
        // The BackupAsset travels as obj, and the caller's bundle replaces the message's data.
        Message msg = Message.obtain(null, Constants.DOWNLOAD_ASSET, backupAsset);
        msg.setData(data);
        sendToService(msg);
    }

    public void upload(UploadEntity entity, String parentId, String assetId, boolean handleConflict) {
        // The progress dialog comes first and registers with the service for connectivity changes,
        // so it needs the service bound; handleConflict is not read.
        launchProgressDialog(entity.getName(), assetId, true);
        Message msg = Message.obtain(null, Constants.UPLOAD_ASSET, entity);
        msg.getData().putString("parentId", parentId);
        msg.getData().putString("assetId", assetId);
        sendToService(msg);
    }

    /**
     * Opens the downloaded revision with the app the system picks; backup files are opened read-only.
     */
    public void handleDownload(String assetId, long revision, String name, boolean isBackup) {
        // The file is found by asset id, revision and name under the downloads folder for backups
        // or sync files.
        File file = new File(Utility.getDownloadsPath(this, isBackup), Utility.createDownloadedFilePath(assetId, revision, name));
        try {
            ResourceViewer.viewFile(Uri.fromFile(file).toString(), this, name, isBackup);
        } catch (Exception e) {
            LLog.w("UI", "MainActivity: cannot open %s", e, file.getAbsolutePath());
            launchErrorMessageDialog(R.string._file_not_found, 0);
        }
    }

    public void addDownloadAssetOnStack(String assetId) {
        // Plain asset id; the last one pushed is read back first.
        downloadAssetStack.add(assetId);
    }

    public String getLastDownloadAsset() {
        // Null when the stack is empty.
        return downloadAssetStack.isEmpty() ? null : downloadAssetStack.get(downloadAssetStack.size() - 1);
    }

    public void removeLastDownloadAssetFromStack() {
        // Popping an empty stack does nothing.
        if (!downloadAssetStack.isEmpty()) {
            downloadAssetStack.remove(downloadAssetStack.size() - 1);
        }
    }

    public void setLastUploadEntity(UploadEntity entity) {
        // Kept so handleUploadConflict can resend the same entity as an update.
        lastUploadEntity = entity;
    }

    public UploadEntity getLastUploadEntity() {
        return lastUploadEntity;
    }

    /**
     * @param type 102 download, 104 upload, 105 upload picker or folder creation
     */
    public void cancelRequest(int type) {
        // The same type goes into both arg1 and arg2 of the message.
        sendToService(Message.obtain(null, Constants.CANCEL_REQUEST, type, type));
    }

    public void cancelRequestOnPolicyViolation(int type, String assetName, PolicyManagerAction action) {
        // Four texts: upload or download, each with a connection-type variant; any type other than
        // UPLOAD_ASSET gets the download text, e.g. a denied upload with the connection-type
        // action shows the upload connection-type message.
        boolean connectionType = action == PolicyManagerAction.POLICY_MANAGER_ACTION_DENY_FOR_CONNECTION_TYPE;
        int message;
        if (type == Constants.UPLOAD_ASSET) {
            message = connectionType ? R.string._error_policy_upload_failed_connection_type : R.string._error_policy_upload_failed;
        } else {
            message = connectionType ? R.string._error_policy_download_failed_connection_type : R.string._error_policy_download_failed;
        }
        launchErrorMessageDialog(getString(message, assetName));
    }

    public void launchProgressDialog(String name, String assetId, boolean isUpload) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        if (isUpload) {
            // Registered with the service for connectivity changes, so the service must be bound.
            dialog.newUpload(name);
            service.registerConnectivityChangeListenerUpload(dialog);
        } else {
            dialog.newDownload(name, assetId);
            service.registerConnectivityChangeListenerDownload(dialog);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // On the back stack, so Back dismisses it before any navigation in onBackPressed.
        ft.addToBackStack(null);
        // removeProgressDialog finds it by this "dialog" tag.
        dialog.show(ft, "dialog");
    }

    public void launchAssetSelectionDialog(UploadEntity entity, String assetId, boolean b) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        // The boolean parameter is not read.
        AssetsSelectionDialog.newInstance(this, entity, assetId).show(ft, AssetsSelectionDialog.DIALOG_TAG);
    }

    public void deleteAssetsFromServer(HashMap<String, Asset> folders, HashMap<String, Asset> files) {
        service.deleteAssetsFromServer(folders, files);
    }

    public void deleteAssetFromBriefcase(String assetId, long revision, boolean isBackupAsset) {
        // Id, revision and the backup flag travel in the message's data bundle.
        Message msg = Message.obtain(null, Constants.DELETE_ASSET_BRIEFCASE);
        msg.getData().putString("assetId", assetId);
        msg.getData().putLong("revision", revision);
        msg.getData().putBoolean("isBackupAsset", isBackupAsset);
        sendToService(msg);
    }

    private void removeProgressDialog() {
        // Only a ProgressDialogFragment under the "dialog" tag is removed; anything else there is
        // left alone.
        Fragment progress = getSupportFragmentManager().findFragmentByTag("dialog");
        if (progress instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) progress).removeDialog();
        }
    }

    /**
     * The server has an item of that name: a file may be replaced by a new revision of it.
     */
    public void handleUploadConflict(Message msg) {
        // Order matters: the progress dialog goes first, a missing parent folder ends with its own
        // error, a folder conflict or no remembered entity ends with "already exists", and only a
        // file conflict is offered as a new revision.
        removeProgressDialog();
        final Bundle data = msg.getData();
        final UploadEntity entity = getLastUploadEntity();
        if ("PARENT_FOLDER_NOT_FOUND".equals(data.getString("messageCode"))) {
            launchErrorMessageDialog(getString(R.string._error_conflict_parent_folder_not_found));
            return;
        }
        if (entity == null || "FOLDER".equals(data.getString("Lynx-Conflicting-Asset-Type"))) {
            launchErrorMessageDialog(getString(R.string._error_conflict_item_already_exists, data.getString("fileName")));
            return;
        }
        new AlertDialog(R.string._error, getString(R.string._error_conflict_file_conflict, data.getString("fileName")),
                R.string._yes, R.string._no) {
            @Override
            public void onPositiveButtonClick(DialogInterface dialog, int which) {
                String assetId = data.getString("Lynx-Conflicting-AssetId");
                // Yes turns the remembered entity into an update of the conflicting asset at its
                // revision and uploads again with a new progress dialog; the revision header must
                // be decimal for Long.valueOf.
                entity.setIsUpdate(true);
                entity.setAssetId(assetId);
                entity.setRevision(Long.valueOf(data.getString("Lynx-Conflicting-RevId")));
                upload(entity, data.getString("parentAssetId"), assetId, true);
            }

            @Override
            public void onNegativeButtonClick(DialogInterface dialog, int which) {
            }
        }.show(getSupportFragmentManager(), "UploadConflictDialog");
    }

    public void handleDownloadConflict(Message msg) {
        // The progress dialog is removed before the error is shown.
        removeProgressDialog();
        launchErrorMessageDialog(getString(R.string._download_failed_general, msg.getData().getString("assetName")));
    }

    public void handleShareConflict(Message msg) {
        // Always the plural share error, whatever the message holds.
        launchErrorMessageDialog(R.string._error_create_share_failed_plural, 0);
    }

    // ---------------------------------------------------------------- details pane and dialogs

    /**
     * Two panes: the dialog goes into the details pane. One pane: it is shown as a dialog.
     */
    public void setDetailsFragment(LynxDialog dialog) {
        // Skips null and fragments already added, so one instance is never placed twice.
        if (dialog == null || dialog.isAdded()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        // One tag per dialog class, with AssetMetadataFragment under its own id.
        String tag = dialog instanceof AssetMetadataFragment ? AssetMetadataFragment.DIALOG_ID : dialog.getClass().getSimpleName();
        if (layoutXlarge) {
            // Two panes: replace swaps out whatever the details pane showed before.
            fm.beginTransaction().replace(R.id.detail_frame, dialog, tag).commit();
        } else {
            dialog.show(fm, tag);
        }
    }

    public void clearDetailFragment() {
        // Only a fragment placed in the details pane is found and removed.
        Fragment details = getSupportFragmentManager().findFragmentById(R.id.detail_frame);
        if (details != null) {
            getSupportFragmentManager().beginTransaction().remove(details).commit();
        }
    }

    public AssetMetadataFragment showAssetDetails(Bundle data, boolean alreadyDownloaded, BackupAsset backupAsset) {
        // The given bundle becomes the fragment's arguments after construction.
        AssetMetadataFragment details = AssetMetadataFragment.newInstance(backupAsset);
        details.setArguments(data);
        if (alreadyDownloaded) {
            // An already downloaded file gets its buttons disabled and is marked as downloaded.
            details.disableButtons();
            details.setAssetDownloaded(true);
        }
        setDetailsFragment(details);
        return details;
    }

    public void launchAssetMetadataDialog(Asset asset, boolean alreadyDownloaded) {
        // The revision is parsed from the asset's revId string, which must be a decimal number.
        showAssetDetails(Utility.getDataBundle(asset, Long.parseLong(asset.getRevId())), alreadyDownloaded, null);
    }

    public void launchNewFolderDialog(String parentAssetId, boolean isPermanentChange) {
        NewFolderDialog.newInstance(parentAssetId, isPermanentChange).show(getSupportFragmentManager(), NewFolderDialog.DIALOG_TAG);
    }

    public void launchErrorMessageDialog(String text) {
        ErrorMessageDialog.newInstance(text).show(getSupportFragmentManager(), ErrorMessageDialog.DIALOG_TAG);
    }

    public void launchErrorMessageDialog(int message, int requestType) {
        ErrorMessageDialog.newInstance(message, requestType).show(getSupportFragmentManager(), ErrorMessageDialog.DIALOG_TAG);
    }

    public void launchDeviceConfigFailedErrorMessage(int message) {
        // Uses a request type and a tag of its own, apart from other error dialogs.
        ErrorMessageDialog.newInstance(message, Constants.SEND_GET_DEVICE_CONFIG_FAILED).show(getSupportFragmentManager(), ErrorMessageDialog.DIALOG_TAG_DEVICE_CONFIG_FAILED);
    }

    public void launchCreateDeviceErrorAlertDialog(int errorCode) {
        // The loading bar is hidden first; OK restarts set-up through launchController, and the
        // negative button is not shown.
        showLoadingProgessBar(false);
        AlertDialog alert = new AlertDialog(R.string.error_create_dev_dialog_title, Device.getErrorMsgId(errorCode),
                R.string._ok, R.string._cancel) {
            @Override
            public void onPositiveButtonClick(DialogInterface dialog, int which) {
                launchController();
            }

            @Override
            public void onNegativeButtonClick(DialogInterface dialog, int which) {
            }
        };
        alert.setSkipNegativeButton(true);
        alert.show(getSupportFragmentManager(), DIALOG_TAG_USER_ALERT);
    }

    /**
     * @param deviceDeleted this device was deleted: OK is enabled once the app's data is gone, then set-up starts again
     */
    public void showUserAlert(int title, String message, final boolean deviceDeleted) {
        // OK starts set-up again only for a deleted device; other alerts just close.
        AlertDialog alert = new AlertDialog(title, message, R.string._ok, R.string._cancel) {
            @Override
            public void onPositiveButtonClick(DialogInterface dialog, int which) {
                if (deviceDeleted) {
                    launchController();
                }
            }

            @Override
            public void onNegativeButtonClick(DialogInterface dialog, int which) {
            }
        };
        alert.setSkipNegativeButton(true);
        // The indeterminate progress shows only in the device-deleted case, which also uses its
        // own tag.
        alert.setShowInderminateProgress(deviceDeleted);
        alert.show(getSupportFragmentManager(), deviceDeleted ? DIALOG_TAG_DEVICE_DELETED : DIALOG_TAG_USER_ALERT);
    }

    public void enableDeleteDeviceAlertMsgOkBtn() {
        // Does nothing if the device-deleted alert is not showing.
        AlertDialog alert = (AlertDialog) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_DEVICE_DELETED);
        if (alert != null) {
            alert.enablePositiveButton();
        }
    }

    public void showAbout() {
        AboutDialog.newInstance().show(getSupportFragmentManager(), AboutDialog.DIALOG_ID);
    }

    public void showConnectionSettings() {
        // Shown through the platform fragment manager, not the support one used elsewhere.
        ConnectionSettingsDialog.newInstance(this).show(getFragmentManager(), ConnectionSettingsDialog.DIALOG_ID);
    }

    public void showLegal() {
        // Replaces the Settings page; Back restores SettingsFragment there.
        tabPagerAdapter.setSettingsFragment(new LegalFragment());
    }

    public TroubleShootingDialog showTroubleShooting() {
        // Placed in the details pane or shown as a dialog, depending on the layout.
        TroubleShootingDialog dialog = new TroubleShootingDialog();
        setDetailsFragment(dialog);
        return dialog;
    }

    public LynxDialog showTerms() {
        // The HTML comes from the file named here.
        return showHtmlPage(R.string._license, "license.html");
    }

    public LynxDialog showOpenSourceArributions() {
        return showHtmlPage(R.string._openSource, "open_source.html");
    }

    private LynxDialog showHtmlPage(int title, String assetFile) {
        // Shown in the details pane or as a dialog, by layout.
        TermsDialog dialog = TermsDialog.newInstance(getString(title), assetFile, false);
        setDetailsFragment(dialog);
        return dialog;
    }

    // ---------------------------------------------------------------- sign-in and registration

    public void launchController() {
        // Defaults to set-up rather than signing in again.
        launchController(false);
    }

    /**
     * @param loginMode signing in again: only the email can be changed
     */
    public void launchController(boolean loginMode) {
        // A page counts as showing when its dialog is not yet created or is visible; a hidden,
        // dismissed one does not block a new page.
        LoginControllerPage showing = getLoginControllerFragment();
        if (showing != null && (showing.getDialog() == null || showing.getDialog().isShowing())) {
            if (loginMode || !showing.isLoginMode())
                return; // one page at a time: none over a set-up page, nor a second one signing in again
            showing.dismissDialog(); // set-up takes the place of signing in again
        }
        // The new page is shown under a fixed tag, which getLoginControllerFragment and
        // hideController look up.
        LoginControllerPage page = LoginControllerPage.newInstance(this);
        page.setLoginMode(loginMode);
        page.show(getSupportFragmentManager(), LoginControllerPage.DIALOG_TAG);
    }

    public void hideController() {
        // Does nothing if no page is present.
        LoginControllerPage page = getLoginControllerFragment();
        if (page != null) {
            page.dismissDialog();
        }
    }

    public LoginControllerPage getLoginControllerFragment() {
        return (LoginControllerPage) getSupportFragmentManager().findFragmentByTag(LoginControllerPage.DIALOG_TAG);
    }

    public void sendAuthorizeRequest(String email) {
        // The email travels as the message's obj.
        sendToService(Message.obtain(null, Constants.GET_AUTH_PROVIDER, email));
    }

    /**
     * Opens the sign-in page in the browser; the redirect comes back through onNewIntent.
     */
    public void launchWebControlForLogin(String url) {
        LoginControllerPage page = getLoginControllerFragment();
        // Custom tabs only when a sign-in page is present and supports them; otherwise a plain
        // VIEW intent goes to the browser.
        if (page != null && page.isCustomTabsSupported()) {
            page.launchUrlUsingCustomTabs(url);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public void cancelLogin() {
        // Cancels the provider lookup started by sendAuthorizeRequest.
        sendToService(Message.obtain(null, Constants.CANCEL_GET_AUTH_PROVIDER));
    }

    public void closeApp() {
        finish();
    }

    public void saveLogFile() {
        // The debug data includes the database file; a toast appears only when saving succeeds.
        if (new DebugData(this, getDatabasePath(LynxDatabaseHelper.DATABASE_NAME)).save()) {
            Toast.makeText(this, R.string._save_log_saved, Toast.LENGTH_LONG).show();
        }
    }

    public void onAuthenticationSuccess() {
        DeviceSettings settings = LynxContext.getAppContext().getDeviceSettings();
        // The signed-in state is persisted before the login bar is hidden.
        settings.setAsLoggedIn();
        settings.persist();
        setLoginBarVisibility(false);
    }

    public void onAuthenticationRefreshSuccess() {
        // A refresh only hides the login bar; settings are unchanged.
        setLoginBarVisibility(false);
    }

    public void invokeCreateDevice() {
        // Registers this handset with its model, ANDROID_ID, OS release and app version, using the
        // service's transfer manager, so the service must be bound.
        Device device = Device.createDevice(Build.MODEL, DeviceType.MOBILE,
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                "Android", Build.VERSION.RELEASE, getVersionName());
        device.setPlatformType(Device.PLATFORM_TYPE_ANDROID);
        service.getTransferManager().createDevice(device);
    }

    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields an empty version name instead of failing.
            return "";
        }
    }

    public void onDeviceRegistered() {
        // Next step after registration: the current user is asked for through the transfer
        // manager.
        service.getTransferManager().getCurrentUser();
    }

    /**
     * Signed in and registered: the device configuration brings policies, workspaces and the sync.
     */
    public void onGetCurrentUserSuccess() {
        // Hides the loading bar, asks for the device configuration, then re-browses the top folder
        // so a non-root folder is requested now that the service is up.
        showLoadingProgessBar(false);
        getCurrentDeviceConfiguration();
        browse(getLastAsset(), false);
    }

    public void getCurrentDeviceConfiguration() {
        service.getDeviceConfigurationChanges();
    }

    public void onGetUserDevicesSuccess(Message msg) {
        Fragment files = tabPagerAdapter.getFilesFragment();
        // The home page's device list is refreshed only while root is shown and the user's devices
        // are known.
        if (files instanceof AssetsFragment && "0".equals(((AssetsFragment) files).getParentAssetId())
                && LynxContext.getAppContext().getUserDevices() != null) {
            ((AssetsFragment) files).onUserDevicesChange();
        }
        Device browsed = LynxContext.getAppContext().getCurrentlyBrowsedBackupDevice();
        // obj holds the deleted devices; if the browsed one is among them the user is told and
        // sent back to the folder view.
        if (msg.obj != null && browsed != null) {
            for (Device deleted : (Device[]) msg.obj) {
                if (browsed.getDeviceId().equals(deleted.getDeviceId())) {
                    showUserAlert(R.string._error_device_deleted_title,
                            getString(R.string._error_backup_device_deleted, browsed.getName()), false);
                    leaveBackup();
                }
            }
        }
    }

    public void onGetUserDevicesFailed(int code) {
        // Only 401 shows the login bar; other codes are ignored here.
        if (code == 401) {
            setLoginBarVisibility(true);
        }
    }

    /**
     * A backup file needs the customer's key service, and its client certificate is missing: offer to import it.
     */
    public void onKMSCertNotSetup() {
        // The progress dialog is removed; Yes opens a picker for any openable file, and the result
        // comes back with REQUEST_KMS_CERT.
        removeProgressDialog();
        new AlertDialog(R.string._import_cert_title, getString(R.string._kms_client_certificate_error) + " "
                + getString(R.string._import_cert_msg), R.string._yes, R.string._no) {
            @Override
            public void onPositiveButtonClick(DialogInterface dialog, int which) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("*/*");
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                MainActivity.this.startActivityForResult(pick, REQUEST_KMS_CERT);
            }

            @Override
            public void onNegativeButtonClick(DialogInterface dialog, int which) {
            }
        }.show(getSupportFragmentManager(), DIALOG_TAG_USER_ALERT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker delivers no data and is ignored.
        if (requestCode != REQUEST_KMS_CERT || data == null || data.getData() == null) {
            return;
        }
        try {
            // Any failure in opening or importing the stream ends in the failure toast rather than
            // propagating.
            CryptoKeyManager.importKMSCert(this, getContentResolver().openInputStream(data.getData()));
            Toast.makeText(this, R.string._import_cert_confirmation, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            LLog.w("UI", "MainActivity: KMS client certificate not imported", e);
            Toast.makeText(this, R.string._import_cert_failed, Toast.LENGTH_LONG).show();
        }
    }

    public void onPendingDeleteTargetDevice() {
        // The progress dialog goes first; with no browsed device the name is empty, and the user
        // is sent back to the folder view.
        removeProgressDialog();
        Device browsed = LynxContext.getAppContext().getCurrentlyBrowsedBackupDevice();
        showUserAlert(R.string._error_device_deleted_title,
                getString(R.string._error_backup_device_deleted, browsed != null ? browsed.getName() : ""), false);
        leaveBackup();
    }
}
