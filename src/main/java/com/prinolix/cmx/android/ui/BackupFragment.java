/*
 * Shows the backup assets of one browsed folder in a list. The user can open, download or discard
 * files, view their details, enter subfolders, filter the list and share several files at once.
 * Assets come from newInstance or later from setBackupAssets, and the adapter displays them. A
 * content observer on the backup-assets URI re-checks their statuses in the background and reloads
 * the adapter. A click stores lastClickedItem, which the context-menu callbacks then read.
 * onCreateView must run before setBackupAssets, setInProgress or
 * hideProgressAndShowFragmentMessage, because those use the adapter and views it creates.
 */
package com.prinolix.cmx.android.ui;

import android.content.DialogInterface;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.adapter.backup.BackupViewAdapter;
import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.db.LynxContentProvider;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.BackupAsset;
import com.prinolix.cmx.android.model.Device;
import com.prinolix.cmx.android.model.FilePath;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.requests.AssetChildrenRequest;
import com.prinolix.cmx.android.ui.dialog.AlertDialog;
import com.prinolix.cmx.android.ui.dialog.SharingDialog;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements StateListener so the host can report tab selection; onFragmentSelected and
 * onFragmentUnselected re-show or dismiss the details pane.
 */
public class BackupFragment extends ListFragment implements StateListener {

    /**
     * Adapter position of the last file whose click led to a context menu or details pane, or null
     * if none. The context-menu callbacks and refreshBackupFragment read it, and nothing here
     * resets it.
     */
    private Integer lastClickedItem = null;

    /**
     * Null means the listing has not arrived, so the progress bar shows. An empty array shows the
     * no-files message. The content observer passes this array to onDataChanged.
     */
    private Asset[] assets = null;
    private ProgressBar progressBar;
    private TextView emptyMessage;

    /**
     * Last details pane opened from this list; onFragmentSelected re-shows it on large layouts and
     * onFragmentUnselected dismisses it.
     */
    private AssetMetadataFragment detailsFragment = null;
    private SearchView searchView;

    /**
     * Set from the "filter" argument and replaced on every search text change; folder navigation
     * passes it on, or an empty string when null.
     */
    private String filter;

    private ListView listView;
    private Menu actionMenu;

    /**
     * Registered in onActivityCreated and unregistered in onDestroyView.
     */
    private ContentObserver contentObserver;
    /**
     * Puts the array in a field, not in the arguments bundle; when it is non-null, onCreateView
     * shows it at once instead of the progress bar.
     */
    public static final BackupFragment newInstance(final Asset[] backupAssets) {
        BackupFragment f = new BackupFragment();
        f.assets = backupAssets;

        return f;
    }

    private BackupViewAdapter adapter;
    private AssetManager assetManager;
    /**
     * The latest background status check; each onDataChanged call cancels the previous one before
     * starting a new one.
     */
    private AsyncTask<Asset[], Void, Asset[]> assetChecker;

    private SwipeRefreshLayout swipeLayout;

    /**
     * Read from the "parentId" argument; passed to the status check and set on every BackupAsset
     * that createBackupAsset builds.
     */
    private String parentAssetId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle b = getArguments();
        if (b != null) {
            // If there is parentId that means this is not a default browse
            // backup.
            parentAssetId = b.getString("parentId");
            filter = b.getString("filter");
        }

        // Enables the up button; onOptionsItemSelected turns the home item into a back press.
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        if (Utility.isSDKgt18()) {
            getActivity().getActionBar().setHomeAsUpIndicator(R.drawable.ic_home_up_indicator);
        }

        setHasOptionsMenu(true);
    }
    @Override
    public void onDestroyView()    {
        super.onDestroyView();
       // Null if onActivityCreated never ran, so there is nothing to unregister.
       if (contentObserver != null)
        LynxContext.getAppContext().getContentResolver().unregisterContentObserver(contentObserver);
   }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_files, container, false);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        emptyMessage = (TextView) rootView.findViewById(R.id.textView1);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);

        // A new adapter is built each time the view is created, refilled from the assets field.
        adapter = new BackupViewAdapter(getActivity(), R.layout.fragment_files_item);

        // Three states: non-empty fills the adapter; empty shows the no-files message; null keeps
        // the progress bar up until setBackupAssets arrives.
        if (assets != null) {
            if (assets.length > 0) {
                adapter.setBackupAssets(assets);
            } else {
                emptyMessage.setVisibility(View.VISIBLE);
                emptyMessage.setText(R.string._error_no_files_found);
            }
            setInProgress(false);
        } else {

            setInProgress(true);
        }

        setListAdapter(adapter);
        // The menu's contents come from onCreateContextMenu, which depends on lastClickedItem
        // being set first.
        registerForContextMenu(rootView);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.action_bar_color, android.R.color.white, R.color.action_bar_color, android.R.color.white);
        // Pull-to-refresh asks the activity to browse the backup again with false; the spinner
        // stays until onSwipeRefreshEnd is called.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                if (getMainActivity() != null)
                    getMainActivity().browseBackup(false);

            }
        });
        return rootView;
    }

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Requires a non-null array and a created view, because it reads backupAssets.length and uses
     * adapter and emptyMessage.
     */
    public void setBackupAssets(final Asset[] backupAssets) {
        setInProgress(false);

        assets = backupAssets;
        adapter.setBackupAssets(backupAssets);
        if (backupAssets.length > 0) {
            emptyMessage.setVisibility(View.GONE);
        } else {
            emptyMessage.setVisibility(View.VISIBLE);
            emptyMessage.setText(R.string._error_no_files_found);
        }
    }

    /**
     * Hides only the progress bar; the list keeps whatever visibility it had.
     */
    public void hideProgressAndShowFragmentMessage(String message) {
        progressBar.setVisibility(View.GONE);
        emptyMessage.setVisibility(View.VISIBLE);
        emptyMessage.setText(message);
    }

    /**
     * Marks the item at lastClickedItem as REVISION_CONTENT_INSYNC and redraws the list; it does
     * nothing when no file was clicked. The position refers to the adapter contents at click time.
     */
    public void refreshBackupFragment() {
        if (adapter != null && lastClickedItem != null) {
            adapter.getItem(lastClickedItem).setRevisionStatus(AssetManager.REVISION_CONTENT_INSYNC);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        final Asset asset = adapter.getItem(position);

        final String assetId = asset.getAssetId();
        // Long.parseLong throws NumberFormatException if the revision id is not numeric.
        final long localRev = Long.parseLong(asset.getRevId());
        final String name = asset.getName();
        // Folders are pushed on the activity's backup stack with the current filter; then a
        // BROWSE_DEVICE_FOLDER message carrying the asset goes to the fragment handler.
        if (asset.getType().equalsIgnoreCase("FOLDER")) {
            // Check if asset is a folder navigate into it
            getMainActivity().addBackupAssetOnStack(assetId, filter != null ? filter : "", asset.getName());
            // navigating into the folder
            final Message msg = Message.obtain();
            msg.what = Constants.BROWSE_DEVICE_FOLDER;
            msg.obj = asset;
            getMainActivity().getHandlerFragments().sendMessage(msg);

        } else {
            final int status = asset.getRevisionStatus();
            final BackupAsset backupAsset = createBackupAsset(asset);

            // An in-sync file is downloaded and opened. Modified-locally and both old-content
            // states get a context menu so the user can choose. Every other status opens the
            // details pane without downloading.
            if (status == AssetManager.REVISION_CONTENT_INSYNC || status == AssetManager.REVISION_MODIFIED_LOCALY
                    || status == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC || status == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC_MODIFIED) {
                if (status == AssetManager.REVISION_MODIFIED_LOCALY || status == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC
                        || status == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC_MODIFIED) {
                    // Must be set before showContextMenuForChild, because onCreateContextMenu
                    // reads it to pick the menu.
                    lastClickedItem = position;
                    l.showContextMenuForChild(v);
                                        if (getMainActivity().isLayoutXlarge()) {
                        // Handle tablet layout when user opens (downloads) a file
                        detailsFragment = getMainActivity().showAssetDetails(Utility.getDataBundle(asset, localRev), true, backupAsset);
                    }
                } else {
                    // Equals localRev, parsed again from the same revision id.
                    final long revision = Long.parseLong(asset.getRevId());
                    getMainActivity().handleDownload(assetId, revision, name, true);
                    if (getMainActivity().isLayoutXlarge()) {
                        // Handle tablet layout when user opens (downloads) a file
                        detailsFragment = getMainActivity().showAssetDetails(Utility.getDataBundle(asset, localRev), status == AssetManager.REVISION_CONTENT_INSYNC, backupAsset);
                    }
                }
            } else {
                // Unlike the branches above, this shows details on every screen size, not only
                // large layouts.
                lastClickedItem = position;

                detailsFragment = getMainActivity().showAssetDetails(Utility.getDataBundle(asset, localRev), false, backupAsset);
            }
        }
    }

    /** Sets the list to show an in-progress or real-data UI state. */
    public void setInProgress(final boolean value) {
        if (value) {
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    public void onSwipeRefreshEnd() {
        // swipeLayout is null until onCreateView runs.
        if (swipeLayout != null && swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Builds a BackupAsset for the given asset using the current backup browse path.
     */
    private BackupAsset createBackupAsset(final Asset asset) {
        // Builds the path from the activity's browse stack. For example, [r1, docs, photos] on a
        // device whose platform type is "WINDOWS" gives root r1, folders [docs, photos] and
        // delimiter "\". A missing device or another platform uses "/".
        final FilePath filePath = new FilePath();
        final List<String> path = getMainActivity().getBackupBrowsePath();
        final Device device = LynxContext.getAppContext().getCurrentlyBrowsedBackupDevice();

        if (device != null) {
            if ("WINDOWS".equalsIgnoreCase(device.getPlatformType())) {
                filePath.setDelimitingCharacter("\\");
            } else {
                // Default is unix path
                filePath.setDelimitingCharacter("/");
            }
        } else {
            filePath.setDelimitingCharacter("/");
        }

        // With an empty stack the root id stays unset, and that unset value is what
        // BackupAsset.create receives.
        if (path.size() > 0) {
            filePath.setRootId(path.get(0));
        }

        if (path.size() > 1) {
            filePath.setFolders(path.subList(1, path.size()));
        }

        final BackupAsset backupAsset = BackupAsset.create(asset, filePath, filePath.getRootId());
        backupAsset.setParentId(parentAssetId);

        return backupAsset;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.backup_search, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // The query listener is attached only when the search icon is clicked, after the query
        // text is reset.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(true);
        BaseFragment.setActionBarSearchViewCustomBackground(searchView);

        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                searchView.setQuery("", false);
                searchView.setOnQueryTextListener(new SubfolderSearchListener(searchView));
                searchView.setQueryHint(getResources().getString(R.string._search_hint));
            }
        });

        // On detach, setQuery("", true) still reaches any attached listener, so the filter resets
        // to empty and details close. Only then is the listener removed.
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(final View searchView) {
                final SearchView search = (SearchView) searchView;
                LLog.d("UI", "Subfolder search filter = " + search.getQuery());
                search.setQuery("", true);
                search.setOnQueryTextListener(null);
            }

            @Override
            public void onViewAttachedToWindow(final View searchView) {
                // Restore from previous search, should be non-null
                if (getMainActivity().getLastAssetFilter() != null && !getMainActivity().getLastAssetFilter().isEmpty()) {
                    BackupFragment.this.searchView.setIconified(false);
                    BackupFragment.this.searchView.setOnQueryTextListener(new SubfolderSearchListener(BackupFragment.this.searchView));
                    BackupFragment.this.searchView.setQuery(getMainActivity().getLastAssetFilter(), true);
                } else if (filter != null && !filter.isEmpty()) { // Navigated
                    // from
                    // root
                    // directory and filter applied
                    BackupFragment.this.searchView.setIconified(false);
                    BackupFragment.this.searchView.setQuery(filter, true);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home maps to the activity's back press, and the item is still passed to super, whose
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
            getMainActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Without a stored position the menu stays empty and has no header.
        if (lastClickedItem == null) {
            // We don't have the file position. Ignore it.
            return;
        }

        final int pos = lastClickedItem;
        final Asset asset = adapter.getItem(pos);
        final String title = asset.getName();
        final int status = asset.getRevisionStatus();

        final MenuInflater inflater = getActivity().getMenuInflater();
        // Each status has its own menu resource. Any other status inflates nothing but still gets
        // the header title.
        if (status == AssetManager.REVISION_MODIFIED_LOCALY) {
            inflater.inflate(R.menu.browse_backup_main_context_menu, menu);
        } else if (status == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC) {
            inflater.inflate(R.menu.main_context_menu_local, menu);
        } else if (status == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC_MODIFIED) {

            inflater.inflate(R.menu.browse_backup_context_menu_modified_new, menu);
        }
        menu.setHeaderTitle(title);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (lastClickedItem == null) {
            // No file of this page was clicked: the item is another page's.
            return super.onContextItemSelected(item);
        }
        final Asset asset = adapter.getItem(lastClickedItem);
        // Rebuilt from the current browse path each time, so it reflects the stack at selection
        // time.
        final BackupAsset backupAsset = createBackupAsset(asset);
        final String assetId = backupAsset.getAssetId();
        final long localRev = Long.parseLong(backupAsset.getRevId());
        final String name = backupAsset.getName();

        if (item.getItemId() == R.id.action_main_open) {
            // Handle item selection
            final AssetManager am = getMainActivity().getAssetManager();

            // Opens the revision the asset manager stores for this backup asset, not the listing's
            // revision.
            final long revision = am.getBackupAssetRevision(assetId);
            getMainActivity().handleDownload(assetId, revision, name, true);
            if (getMainActivity().isLayoutXlarge()) {
                // Handle tablet layout when user opens (downloads) a file
                getMainActivity().showAssetDetails(Utility.getDataBundle(backupAsset, localRev), true, backupAsset);
            }
        } else if (item.getItemId() == R.id.action_main_discard) {

            // We need to create a dialog to verify this
            new AlertDialog(R.string._warning, R.string.confirm_discard_changes, R.string._yes, R.string._cancel, android.R.drawable.ic_dialog_alert) {

                @Override
                public void onPositiveButtonClick(final DialogInterface dialog, final int which) {
                    // Discard changes
                    final AssetManager am = getMainActivity().getAssetManager();
                    // Discard uses the stored revision and runs only on the positive button;
                    // cancel does nothing.
                    final long revision = am.getBackupAssetRevision(assetId);
                    getMainActivity().deleteAssetFromBriefcase(assetId, revision, true);
                }

                @Override
                public void onNegativeButtonClick(final DialogInterface dialog, final int which) {
                }
            }.show(getFragmentManager(), "AlertDialogDiscard");
        } else if (item.getItemId() == R.id.action_main_download_latest) {
            // Show details for the latest version from backup
            final long revision = Long.parseLong(adapter.getItem(lastClickedItem).getRevId());
            // Shows details for the revision from the listing, unlike the open actions, which use
            // the asset manager's stored revision.
            if (revision != -1L) {
                getMainActivity().showAssetDetails(Utility.getDataBundle(backupAsset, revision), false, backupAsset);
            }

        } else if (item.getItemId() == R.id.action_main_open_downloaded) {
            // Open the already downloaded revision
            final AssetManager am = getMainActivity().getAssetManager();
            // Skips both the download and the details pane when the stored revision is -1.
            final long revision = am.getBackupAssetRevision(assetId);
            if (revision != -1L) {
                getMainActivity().handleDownload(assetId, revision, name, true);
                if (getMainActivity().isLayoutXlarge()) {
                    getMainActivity().showAssetDetails(Utility.getDataBundle(backupAsset, revision), true, backupAsset);
                }
            }
        }

        // Every branch falls through here, so the return value is always whatever super gives for
        // the item.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A restored fragment registers itself again as the tab pager's files fragment.
        if (savedInstanceState != null) {
            getMainActivity().getTabPagerAdapter().setFilesFragment(this);
        }

        // If the service is not yet available, it retries once after 500 ms. If the service is
        // still missing then, assetManager stays null, and onDataChanged passes that null to the
        // status check.
        if (getMainActivity().getService() != null) {
            assetManager = getMainActivity().getService().getAssetManager();
        } else {
            getMainActivity().getHandlerFragments().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (getMainActivity() != null && getMainActivity().getService() != null && assetManager == null) {
                        assetManager = getMainActivity().getService().getAssetManager();
                    }
                }
            }, 500);
        }

        final ListView listView = getListView();
        // In modal multi-choice mode, files holds the checked non-folder assets keyed by asset id,
        // and selectedFolderCount counts the checked folders.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            private final HashMap<String, Asset> files = new HashMap<String, Asset>();
            private int selectedFolderCount;

            private void launchSharingDialog(final ActionMode mode, final HashMap<String, Asset> files) {
                final ArrayList<Asset> assets = new ArrayList<Asset>(files.values());
                SharingDialog.newInstance(mode, assets).show(getFragmentManager().beginTransaction(), "SharingDialog");
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                // User presses the share button on the action mode bar
                launchSharingDialog(mode, files);
                return true;
            }

            @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                // Only offer sharing when policy allows it and the network is available
                final MenuInflater inflater = mode.getMenuInflater();
                // Returning false cancels the action mode, so multi-select only starts when the
                // service exists, sharing is allowed by policy and the network is available.
                if (getMainActivity().getService() != null
                        && getMainActivity().getService().getPolicyManager().isSharingAllowedByPolicy() && Utility.isNetworkAvailable(getActivity())) {
                    inflater.inflate(R.menu.main_multiselect_shareonly, menu);
                    actionMenu = menu;
                } else {
                    return false;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {
                actionMenu = null;
                selectedFolderCount = 0;
                files.clear();
            }

            @Override
            public void onItemCheckedStateChanged(final ActionMode mode,
                    final int position, final long id, final boolean checked) {
                final Asset asset = adapter.getItem(position);
                if ("FOLDER".equals(asset.getType())) {
                    if (checked) {
                        selectedFolderCount++;
                    } else {
                        selectedFolderCount--;
                    }
                } else {
                    if (checked) {
                        files.put(asset.getAssetId(), asset);
                    } else {
                        files.remove(asset.getAssetId());
                    }
                }
                // Example: checking 2 files and 1 folder gives size 2 and count 1, so the share
                // item is toggled with true. Unchecking the folder toggles it with false.
                // Unchecking both files finishes the mode, even if folders are still checked.
                if (files.size() > 0) {
                    if (selectedFolderCount > 0)
                        Utility.toggleShareMenuState(actionMenu, true, R.id.action_main_share);
                    else
                        Utility.toggleShareMenuState(actionMenu, false, R.id.action_main_share);
                } else {
                    mode.finish();
                }
            }

            @Override
            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                // Returns false because the menu is not changed after creation.
                return false;
            }
        });

        // Content observer so that we can monitor changes in backup cache.
        contentObserver = new ContentObserver(null) {
            @Override
            public void onChange(final boolean selfChange) {
                onDataChanged(assets);
            }
        };
        LynxContext.getAppContext().getContentResolver().registerContentObserver(LynxContentProvider.CONTENT_URI_ASSETS_BACKUP_ASSETS, true, contentObserver);
    }

    @Override
    public void onFragmentSelected() {
        // The stored pane is re-shown only on large layouts.
        if (getMainActivity() != null && detailsFragment != null && getMainActivity().isLayoutXlarge()) {
            getMainActivity().setDetailsFragment(detailsFragment);
        }
    }

    @Override
    public void onFragmentUnselected() {
        if (detailsFragment != null && detailsFragment.isAdded()) {
            detailsFragment.dismiss();
        }
    }

    protected void setDetails(final AssetMetadataFragment details) {
        this.detailsFragment = details;
    }

    public AssetMetadataFragment getDetails() {
        return detailsFragment;
    }

    public String getParentAssetId() {
        return parentAssetId;
    }

    // Re-checks the asset statuses in the background and refreshes the adapter.
    public void onDataChanged(final Asset[] assets) {
        // Null or empty input starts no task, and any running check is left alone.
        if (assets ==null || assets.length ==0)
            return;
        // The copy is shallow: the task gets its own array, but the Asset objects are still shared
        // with the assets field.
        final Asset[] assetsCopy = new Asset[assets.length];
        System.arraycopy(assets, 0, assetsCopy, 0, assets.length);
        // Cancels with interruption, so only the newest check delivers results.
        if (assetChecker != null && !assetChecker.isCancelled()) {
            assetChecker.cancel(true);
        }

        assetChecker = new AsyncTask<Asset[], Void, Asset[]>() {

            @Override
            protected Asset[] doInBackground(final Asset[]... params) {
                final Asset[] async_assets = params[0];
                if (isCancelled()) {
                    return null;
                }
                // Make sure status is correct.
                AssetChildrenRequest.setProperAssetStatus(async_assets, assetManager, parentAssetId, 0, async_assets.length, this);
                return async_assets;
            }

            @Override
            protected void onPostExecute(final Asset[] orderedResult) {
                super.onPostExecute(orderedResult);
                if (isCancelled()) {
                    return;
                }
                // The result replaces the adapter contents, but the assets field keeps the array
                // it already held.
                if (adapter != null)
                    adapter.setBackupAssets(orderedResult);
            }

        };
        assetChecker.execute(assetsCopy);
    }

    public SearchView getSearchView() {
        return searchView;
    }

    public String getSearchFilter() {
        return filter;
    }

    /**
     * Each text change stores the new filter, filters the adapter and closes any open details
     * pane. A submit only clears focus and returns false, leaving the SearchView's default
     * handling in place.
     */
    private class SubfolderSearchListener implements SearchView.OnQueryTextListener {

        private final SearchView searchView;

        SubfolderSearchListener(final SearchView view) {
            this.searchView = view;
        }

        @Override
        public boolean onQueryTextSubmit(final String query) {
            searchView.clearFocus();
            return false;
        }

        @Override
        public boolean onQueryTextChange(final String newText) {
            filter = newText;
            adapter.getFilter().filter(filter);
            /*
             * Remove any open details fragments on filter text change. It will
             * cause visibility issues, we can't guarantee if the user is
             * looking at the asset they opened in a detailsFragment after the
             * filter has been changed.
             */
            // Make sure activity is not null
            if (getMainActivity() != null)
                getMainActivity().clearDetailFragment();

            return true;
        }
    }

}
