/*
 * Shows one folder level of synced assets as a list, or a home-page variant, and lets the user
 * open, download, upload, discard, delete, share and search them. The loader callbacks build a SQL
 * selection in createLoader and wrap each returned cursor in a FilteredCursorWrapper.
 * onLoadFinished then swaps that cursor into the adapter and picks the progress or empty-text
 * state. Clicks read the adapter cursor at the tapped position: folders are pushed onto
 * MainActivity's asset stack, and files are opened, shown in details, or routed through a
 * status-dependent context menu that uses lastClickedItem. When a load comes back empty, an
 * AsyncTask checks whether the parent folder was deleted, and the wasParentDeleted latch then
 * keeps that message on screen.
 */
package com.prinolix.cmx.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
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
import android.widget.Toast;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.adapter.AssetsCursorAdapter;
import com.prinolix.cmx.android.adapter.BasicFileViewWrapper;
import com.prinolix.cmx.android.adapter.HomePageAssetsAdapter;
import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.core.SyncManager;
import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.db.FilteredCursorWrapper;
import com.prinolix.cmx.android.db.LynxContentProvider;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.Device;
import com.prinolix.cmx.android.network.listeners.GetUserDevicesWorkspacesRequestListener;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.ui.dialog.AlertDialog;
import com.prinolix.cmx.android.ui.dialog.AssetsDeleteDialog;
import com.prinolix.cmx.android.upload.UploadEntity;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @brief Assets / folder structure fragment.
 */
public class AssetsFragment extends BaseFragment
        implements GetUserDevicesWorkspacesRequestListener.UserDevicesChangeListener {

    /**
     * Bundle key under which onSaveInstanceState stores the fragment type and onCreateView reads
     * it back after the system recreates the fragment.
     */
    private static final String FRAGMENT_TYPE_ID = "fragmentType";
    private static final String FRAGMENT_ID = "AssetsFragment";
    /**
     * Menu on more than one item selected.
     */
    private Menu actionMenu;
    /**
     * Request code passed to startActivityForResult for the file picker; onActivityResult only
     * acts on results carrying this code.
     */
    private static final int REQUEST_FILE_SELECT = 0;
    private ProgressBar progressBar;
    private TextView emptyMessage;
    private ListView listView;
    /**
     * Computed in onCreateView: true when MainActivity's last asset is empty or "0".
     * onCreateOptionsMenu then inflates the short menu with the all-folders search instead of the
     * full menu.
     */
    private boolean disableMenuOptions;
    private MenuItem searchMenuItem;
    private boolean showLoginBar;
    private String parentAssetId;
    private SearchView searchView;
    /**
     * Cap on rows for an all-folders search. It is appended to the sort-order string in
     * createLoader rather than passed as a separate argument.
     */
    private static final int SEARCH_RESULT_LIMIT = 500;
    /**
     * List position of the file row whose context menu was opened from onListItemClick.
     * onCreateContextMenu and onContextItemSelected both re-read the adapter cursor at this
     * position, and onCreateContextMenu builds no menu while it is null.
     */
    private Integer lastClickedItem = null;
    private SwipeRefreshLayout swipeLayout = null;
    private FragmentType fragmentType = FragmentType.BROWSE;
    /**
     * Latch set by onParentAssetDeleted. Once true it stays true for this instance: onDataChanged
     * stops re-checking and setEmptyTextMessage stops replacing the deleted-folder message.
     */
    private boolean wasParentDeleted = false;
    /**
     * Kept as a field so that onDestroy can unregister the same observer instance that onCreate
     * registered.
     */
    private ContentObserver assetsObserver;


    /**
     * Different fragment types.
     */
    public enum FragmentType {
        /**
         * Home page fragment type.
         */
        HOME,

        /**
         * Browse assets fragment type.
         * default type.
         */
        BROWSE
    }

    /**
     * Create asset fragment.
     *
     * @param parentAssetId fragment arguments.
     * @param showLoginBar  login bar visibility flag.
     * @return AssetsFragment fragment.
     */
    public static AssetsFragment newInstance(Bundle parentAssetId, boolean showLoginBar) {
        // Delegates with BROWSE, so callers that do not choose a type get the regular folder list
        // and the AssetsCursorAdapter.
        return newInstance(parentAssetId, showLoginBar, FragmentType.BROWSE);
    }

    /**
     * Create asset fragment.
     *
     * @param parentAssetId fragment arguments.
     * @param showLoginBar  login bar visibility flag.
     * @param type          fragment type.
     * @return AssetsFragment fragment.
     */
    public static AssetsFragment newInstance(Bundle parentAssetId, boolean showLoginBar, FragmentType type) {
        LLog.t("UI", "%s: showLoginBar=" + showLoginBar, FRAGMENT_ID);
        AssetsFragment fragment = new AssetsFragment();
        // The Bundle becomes the fragment arguments, which onCreate reads for "filter" and
        // "parentAssetId". showLoginBar and the type are plain fields, so only the type is saved
        // again, through onSaveInstanceState.
        fragment.setArguments(parentAssetId);
        fragment.showLoginBar = showLoginBar;
        fragment.fragmentType = type;
        return fragment;
    }

    /**
     * Fragment lifecycle onCreate.
     *
     * @param savedInstanceState saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Either key may be missing, which leaves the field null. onDataChanged returns early for
        // a null parentAssetId, and the search code checks filter for null before using it.
        filter = arguments.getString("filter");
        parentAssetId = arguments.getString("parentAssetId");

        LLog.i("UI", "%s: Parent asset id: " + parentAssetId + " Filter = " + filter, FRAGMENT_ID);

        // Registered on the application context's resolver for the assets URI without descendants.
        // The observer is created inline and stored in assetsObserver so the matching unregister
        // call can find it.
        getActivity().getApplicationContext().getContentResolver()
                .registerContentObserver(LynxContentProvider.CONTENT_URI_ASSETS, false,
                        assetsObserver = new ContentObserver(new Handler()) {

                        });
        // Without this the framework never calls onCreateOptionsMenu for this fragment, and the
        // search and upload actions would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy while getActivity() is still available, undoing the
        // registration made in onCreate.
        getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(assetsObserver);
        super.onDestroy();
    }

    /**
     * Create content view.
     *
     * @param inflater           inflater
     * @param container          container
     * @param savedInstanceState saved instance state
     * @return view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // restore fragment type after recreation.
        if (savedInstanceState != null) {
            // newInstance sets fragmentType directly on the instance, and a fragment rebuilt by
            // the system starts from the BROWSE default. This restores HOME from the saved string;
            // any other or missing value keeps BROWSE.
            String type = savedInstanceState.getString(FRAGMENT_TYPE_ID);
            if (FragmentType.HOME.toString().equals(type)) {
                this.fragmentType = FragmentType.HOME;
            }
        }


        View view;
        if (fragmentType == FragmentType.BROWSE) {
            // BROWSE and HOME differ only in the layout inflated here and in the adapter class
            // chosen by createCursorAdapter. Both layouts must contain the list, textView1,
            // progressBar1 and swipe_container ids looked up below.
            view = inflater.inflate(R.layout.fragment_files, null);
        } else {
            view = inflater.inflate(R.layout.fragment_files_home, null);
        }

        listView = (ListView) view.findViewById(android.R.id.list);
        emptyMessage = (TextView) view.findViewById(R.id.textView1);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);

        // The adapter starts with no cursor. Rows arrive when a loader finishes and onLoadFinished
        // swaps the wrapped cursor in.
        adapter = createCursorAdapter(false);
        setListAdapter(adapter);

        // Inform parent activity (MainActivity) this fragment is loaded and ready for use.
        ((MainActivity) getActivity()).getHandlerFragments().sendEmptyMessage(2);

        this.disableMenuOptions = false;

        // An empty last asset or "0" means the user is at the top level. Example: getLastAsset()
        // returning "0" sets disableMenuOptions, so the short menu with the all-folders search is
        // used there.
        if (TextUtils.isEmpty(((MainActivity) getActivity()).getLastAsset())
                || ((MainActivity) getActivity()).getLastAsset().contentEquals("0")) {
            disableMenuOptions = true;
        }
        // Registers the whole fragment view, so long-presses on the list reach
        // onCreateContextMenu. Plain clicks on file rows also open it through
        // showContextMenuForChild in onListItemClick.
        registerForContextMenu(view); // To invoke onCreateContextMenu()

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Four entries alternate the action-bar color with white for the spinning refresh
        // indicator.
        swipeLayout.setColorSchemeResources(R.color.action_bar_color, android.R.color.white, R.color.action_bar_color, android.R.color.white);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                // At the top level the refresh asks the service for device configuration changes,
                // and asks for sync changes only when the policy enables sync as a feature. Inside
                // a folder it always requests sync changes. The indicator is cleared by the
                // getSyncChanges callbacks, onUserDevicesChange or onSwipeRefreshEnd.
                if (getMainActivity().isUserAtTopLevel()) {
                    if (getMainActivity().getService() != null) {
                        getMainActivity().getService().getDeviceConfigurationChanges();
                        if (getMainActivity().getService().getPolicyManager().isSyncEnabledAsFeature())
                            getSyncChanges();
                    }
                } else {
                    getSyncChanges();
                }
            }
        });

        return view;
    }

    private void getSyncChanges() {
        // Both callbacks stop the refresh indicator through runOnUiThread so the view is touched
        // on the main thread. The getMainActivity() null check skips this once the fragment has
        // been detached. The final argument is passed through to SyncManager unchanged.
        getMainActivity().getService().getSyncManager().callGetSyncChanges(new SyncManager.GetSyncChangeListener() {
            @Override
            public void onSuccess() {
                if (getMainActivity() != null) {
                    getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setRefreshing(false);
                        }
                    });
                }
            }

            @Override
            public void onFailed(SpiceException spiceException) {
                if (getMainActivity() != null) {
                    getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setRefreshing(false);
                        }
                    });
                }
            }
        }, 2);

    }

    /**
     * Create options menu.
     *
     * @param menu     menu
     * @param inflater inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Full menu: the search icon installs a SubfolderSearchListener and resets the query each
        // time it is opened, so a search starts empty rather than showing the last text.
        if (!this.disableMenuOptions) {
            inflater.inflate(R.menu.main, menu);
            searchMenuItem = menu.findItem(R.id.action_search);
            searchView = (SearchView) searchMenuItem.getActionView();

            searchView.setIconifiedByDefault(true);
            setActionBarSearchViewCustomBackground(searchView);
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LLog.d("UI", "Query=" + searchView.getQuery().toString());
                    searchView.setQuery("", false);
                    searchView.setOnQueryTextListener(new SubfolderSearchListener(searchView));
                    searchView.setQueryHint(getResources().getString(R.string._search_hint));
                }
            });

            searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // A filter handed over by MainActivity takes precedence and is consumed by
                    // setting it to null, so it is applied only once. Otherwise the filter from
                    // this fragment's arguments is put back. Passing true submits the query, which
                    // runs the search straight away.
                    if (getMainActivity().getLastAssetFilter() != null && !getMainActivity().getLastAssetFilter().isEmpty()) {
                        searchView.setIconified(false);
                        searchView.setOnQueryTextListener(new SubfolderSearchListener(searchView));
                        searchView.setQuery(getMainActivity().getLastAssetFilter(), true);
                        getMainActivity().setLastAssetFilter(null);
                    } else if (filter != null && !filter.isEmpty()) {
                        searchView.setIconified(false);
                        searchView.setQuery(filter, true);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // The query is cleared with submit while the listener is still attached, so
                    // the listener sees the empty text before it is removed. Removing the listener
                    // first would leave the old filter applied.
                    SearchView searchView = (SearchView) v;
                    LLog.d("UI", "Subfolder search filter = " + searchView.getQuery());
                    searchView.setQuery("", true);
                    searchView.setOnQueryTextListener(null);
                }
            });

        } else {
            // Top-level menu: its search item goes through prepareSearchView, which sets up the
            // all-folders search that swaps in a search-mode adapter.
            inflater.inflate(R.menu.main_short, menu);
            searchMenuItem = menu.findItem(R.id.action_search_all_files);
            searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setIconifiedByDefault(true);
            setActionBarSearchViewCustomBackground(searchView);
            searchView.setQueryHint(getResources().getString(R.string._search_hint));
            prepareSearchView(searchView);
            // A non-empty filter expands the search view on creation so the restored filter is
            // visible.
            if (filter != null && !filter.isEmpty()) {
                searchView.setIconified(false);
            } else {
                searchView.setQueryHint(getResources().getString(R.string._search_hint));
            }
        }
    }

    /**
     * Configure search menu item.
     *
     * @param searchView searchView
     */
    private void prepareSearchView(final SearchView searchView) {


        // Closing the search view and detaching it from the window both go through
        // clearGlobalSearchResults. Returning false from onClose lets the SearchView carry out its
        // default collapse.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                clearGlobalSearchResults();
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to a search-mode adapter that caches paths through MainActivity. The
                // current cursor is taken from the old adapter before the switch and handed to the
                // new one, so the list keeps its rows until the first search result arrives.
                searchView.setQuery("", false);
                searchView.setOnQueryTextListener(new SearchTextListener(searchView, true));
                final Cursor oldCursor = adapter.getCursor();
                adapter = createCursorAdapter(true);
                adapter.enablePathsCaching(true, getMainActivity());
                adapter.setSearchMode(true);
                setListAdapter(adapter);
                adapter.swapCursor(oldCursor);
            }
        });

        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View v) {
                clearGlobalSearchResults();
            }

            @Override
            public void onViewAttachedToWindow(View v) {
                // Same one-time handover as the subfolder search, but with an all-folders
                // SearchTextListener, so the pending filter runs across every folder.
                if (getMainActivity().getLastAssetFilter() != null && !getMainActivity().getLastAssetFilter().isEmpty()) {
                    searchView.setIconified(false);
                    searchView.setOnQueryTextListener(new SearchTextListener(searchView, true));
                    searchView.setQuery(getMainActivity().getLastAssetFilter(), true);
                    getMainActivity().setLastAssetFilter(null);
                }
            }
        });
    }

    /**
     * Bring back the regular search instead of global search.
     */
    private void clearGlobalSearchResults() {
        // getActivity() is null once the fragment is detached, and createCursorAdapter needs it.
        // The new normal adapter has no cursor until the next load finishes. User devices are set
        // again because the fresh adapter does not carry the ones given to the replaced adapter.
        if (getActivity() != null) {
            adapter = createCursorAdapter(false);
            adapter.setSearchMode(false);
            setListAdapter(adapter);
            setSearchMode(false, false);
            if ((LynxContext.getAppContext().getUserDevices() != null) && LynxContext.getAppContext().getUserDevices().size() > 0) {
                adapter.setDevices(LynxContext.getAppContext().getUserDevices());
            }
        }
    }

    /**
     * Context menu items handler.
     *
     * @param item menu item
     * @return result
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Check whether the AssetsFragment is the current page.
        if (getMainActivity().getMainViewPager().getCurrentItem() != 0) {
            // Context menu callbacks reach every fragment in the activity. Only pager page 0
            // handles them here, so actions on another page are not applied to this list.
            return super.onContextItemSelected(item);
        }

        Cursor cursor = adapter.getCursor();
        // Positions the adapter cursor on the row recorded by onListItemClick, then reads the id,
        // revision and name that every action below uses.
        cursor.moveToFirst();
        cursor.moveToPosition(lastClickedItem);
        final String assetId = cursor.getString(cursor.getColumnIndex("assetId"));
        final long revisionId = cursor.getLong(cursor.getColumnIndex("revisionsId"));
        String assetName = cursor.getString(cursor.getColumnIndex("name"));

        if (item.getItemId() == R.id.action_main_open) { //open

            // Opens the asset's latest revision as known to MainActivity, not the row's
            // revisionsId. On extra-large layouts the detail pane is also shown for the row.
            long currentAssetRevId = ((MainActivity) getActivity()).getLatestAssetRevision(assetId);
            ((MainActivity) getActivity()).handleDownload(assetId, currentAssetRevId, assetName, false);

            if (((MainActivity) getActivity()).isLayoutXlarge()) {
                showDetails(Utility.getDataBundle(cursor, revisionId), true);
            }

        } else if (item.getItemId() == R.id.action_main_discard) { // discard

            // Display a confirmation dialog.
            new AlertDialog(R.string._warning, R.string.confirm_discard_changes, R.string._yes, R.string._cancel, android.R.drawable.ic_dialog_alert) {
                @Override
                public void onPositiveButtonClick(DialogInterface dialog, int which) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // The locally modified revision is fetched again only after the user confirms.
                    // If the row was synced or removed while the dialog was open, an error dialog
                    // is shown instead of deleting.
                    Asset asset = mainActivity.getAssetManager().getLatestRevisionWithStatus(assetId, AssetManager.REVISION_MODIFIED_LOCALY);

                    // Check whether the selected asset still exists.
                    if (asset != null) {
                        ((MainActivity) getActivity()).deleteAssetFromBriefcase(assetId, Long.parseLong(asset.getRevId()), false);
                    } else {
                        mainActivity.launchErrorMessageDialog(getResources().getString(R.string._error_conflict_item_doesnt_exists_anymore));
                    }
                }

                @Override
                public void onNegativeButtonClick(DialogInterface dialog, int which) {

                }
            }.show(getFragmentManager(), "AlertDialogDiscard");

        } else if (item.getItemId() == R.id.action_main_upload) { // upload

            MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity != null) {
                // Make sure the asset is still available at this point.
                Asset modifiedRevision = mainActivity.getAssetManager().getLatestRevisionWithStatus(assetId, AssetManager.REVISION_MODIFIED_LOCALY);
                if (modifiedRevision == null) {
                    LLog.w("UI", "onContextItemSelected selected asset doesn't exists anymore assetId=%s", assetId);
                    mainActivity.launchErrorMessageDialog(getResources().getString(R.string._error_conflict_item_doesnt_exists_anymore));
                    return super.onContextItemSelected(item);
                }

                // The upload entity is built from the modified revision's id, revision and name.
                // It is flagged as a locally modified file uploaded from within the app, and is
                // sent to the asset's parent folder as stored in AssetManager.
                long updatedRevisionId = Long.parseLong(modifiedRevision.getRevId());
                // create new upload entity object
                UploadEntity uploadEntity = new UploadEntity(getActivity(), modifiedRevision.getAssetId(),
                        updatedRevisionId, modifiedRevision.getName());
                uploadEntity.setRevision(mainActivity.getAssetManager().getAssetLatestRevision(assetId));
                // get parent id
                String parentId = mainActivity.getAssetManager().getParentAssetId(assetId);
                uploadEntity.setLocalModifiedFile(true);
                uploadEntity.setUploadWithinApp(true, assetId);
                ((MainActivity) getActivity()).upload(uploadEntity, parentId, assetId, false);
            }
        } else if (item.getItemId() == R.id.action_main_download_latest) { // download latest

            MainActivity mainActivity = (MainActivity) getActivity();

            // A latest revision of -1 or a missing asset both mean the item is gone and produce
            // the conflict error. Otherwise the metadata is shown either in the detail pane or in
            // a dialog.
            long latestRevision = mainActivity.getAssetManager().getAssetLatestRevision(assetId);
            Asset asset = mainActivity.getAsset(assetId, latestRevision);

            if (latestRevision != -1 && asset != null) {
                handleMetadataFragmentVisibility(asset);
            } else {
                mainActivity.launchErrorMessageDialog(getResources().getString(R.string._error_conflict_item_doesnt_exists_anymore));
            }

        } else if (item.getItemId() == R.id.action_main_open_downloaded) { // open downloaded

            MainActivity mainActivity = (MainActivity) getActivity();

            // Get the asset prior to calling handleDownload() to make sure the asset
            // is still available at this point.
            Asset asset = mainActivity.getAssetManager().getLatestRevisionWithStatus(assetId, AssetManager.REVISION_CONTENT_INSYNC);
            if (asset != null) {
                ((MainActivity) getActivity()).handleDownload(assetId, Long.parseLong(asset.getRevId()), assetName, false);
                if (getMainActivity().isLayoutXlarge()) {
                    showDetails(Utility.getDataBundle(cursor, revisionId), true);
                }
            } else {
                mainActivity.launchErrorMessageDialog(getResources().getString(R.string._error_conflict_item_doesnt_exists_anymore));
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Handle activity result.
     *
     * @param requestCode request code
     * @param resultCode  result code
     * @param data        data returned
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the file-picker request is handled. Other codes fall through to the super call.
        switch (requestCode) {
            case REQUEST_FILE_SELECT:
                if (data != null) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    LLog.d("UI", "%s: onActivityResult - REQUEST_FILE_SELECT: " + uri, FRAGMENT_ID);

                    MainActivity mainActivity = (MainActivity) getActivity();

                    UploadEntity uploadEntity;
                    try {
                        // Building the entity and resolving the MIME type can throw for the
                        // returned Uri. In that case the user gets a toast and the method returns
                        // before super.onActivityResult is reached.
                        uploadEntity = new UploadEntity(getActivity().getApplicationContext(), uri);
                        String mimeType = data.resolveType(getActivity());
                        uploadEntity.setMimeType(mimeType);

                    } catch (Exception e) {
                        LLog.d("UI", "%s: Failed to crated UploadEntity", e, FRAGMENT_ID);
                        String text = getResources().getString(R.string._error_upload_entity);
                        Toast.makeText(getActivity().getApplicationContext(), text,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    // A failing validate() shows the unsupported-content message followed by the
                    // Uri. A valid entity is stored on MainActivity and the destination dialog
                    // opens at the current folder.
                    if (!uploadEntity.validate()) {
                        String text = getResources().getString(R.string._error_unsupported_content) + uri;
                        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                        LLog.i("UI", "%s: UploadEntity - content not supported: " + uri, FRAGMENT_ID);
                    } else {
                        LLog.d("UI", "%s: Name: " + uploadEntity.getName() + " size=" + uploadEntity.getSize()
                                + " date=" + uploadEntity.getLastModifiedTime() + " content=" + uri, FRAGMENT_ID);
                        // Record selected file UploadEntity object in MainActivity.
                        mainActivity.setLastUploadEntity(uploadEntity);

                        // A null last asset is treated as the top level. Example: picking a file
                        // from the root opens the selection dialog with "0".
                        String assetId = mainActivity.getLastAsset();
                        if (assetId == null) {
                            // User is at top level when no assetId was provided.
                            assetId = "0";
                        }
                        mainActivity.launchAssetSelectionDialog(uploadEntity, assetId, true);
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Option selected handler.
     *
     * @param item menu item
     * @return result
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_upload) {
            // Opens the system picker for any MIME type, limited to openable content. The result
            // comes back through onActivityResult with REQUEST_FILE_SELECT.
            Intent selectFile = new Intent(Intent.ACTION_GET_CONTENT);
            selectFile.setType("*/*");
            selectFile.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(selectFile, REQUEST_FILE_SELECT);
        } else if (id == R.id.action_new_folder) {
            ((MainActivity) getActivity()).launchNewFolderDialog(((MainActivity) getActivity()).getLastAsset(), true);
        } else if (id == android.R.id.home) {
            // Up navigation is forwarded to back-press handling only below the top level. At the
            // top it is still consumed, because the method returns true.
            if (!getMainActivity().isUserAtTopLevel()) {
                getMainActivity().onBackPressed();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Set up the list multi-choice mode.
     *
     * @param savedInstanceState saved instance state
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView lv = getListView();

        // A non-null saved state means the fragment was recreated. Stale checked items are
        // cleared, and this new instance is registered with the tab pager adapter in place of the
        // old one.
        if (savedInstanceState != null) {
            lv.clearChoices();
            getMainActivity().getTabPagerAdapter().setFilesFragment(this);
        }

        // Multiple-modal choice starts a contextual action mode on long-press. The listener below
        // keeps selected folders and files in separate maps keyed by assetId, so checking the same
        // asset twice stores one entry.
        lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        lv.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            /**
             * Holds selected folder asset objects.
             */
            private final HashMap<String, Asset> folders = new HashMap<String, Asset>();

            /**
             * holds selected asset objects of file  Assets type.
             */
            private final HashMap<String, Asset> files = new HashMap<String, Asset>();
            // Number of counted selected rows, shown as the action-mode title. Top-level rows are
            // never counted, so this can be lower than the list's own checked count.
            private int count = 0;

            /**
             * Create asset object.
             *
             * @param assetId    assetId
             * @param revisionId revisionId
             * @param name       name
             * @return assetObject
             */
            private Asset createAssetObject(String assetId, long revisionId, String name) {
                Asset assetObject = new Asset();
                assetObject.setAssetId(assetId);
                // The revision id is stored as a decimal string because Asset keeps revision ids
                // as text. The rest of this file reads them back with Long.parseLong.
                assetObject.setRevId(revisionId + "");
                assetObject.setName(name);
                return assetObject;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Resets the selection state so the next action mode starts empty, and drops
                // actionMenu so nothing uses the menu of a finished mode.
                files.clear();
                folders.clear();
                count = 0;
                actionMenu = null;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                // a selection restored after the activity was re-created comes back before the service is bound
                if (getMainActivity().getService() != null
                        && getMainActivity().getService().getPolicyManager().isSharingAllowedByPolicy() && Utility.isNetworkAvailable(getActivity())) {
                    inflater.inflate(R.menu.main_multiselect_menu, menu);
                } else {
                    inflater.inflate(R.menu.main_multiselect_menu_noshare, menu);
                }
                actionMenu = menu;
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_main_remove) {
                    // Both maps go to the delete dialog together with the mode, so the dialog can
                    // handle folders and files and end the mode. Sharing receives only the files
                    // map.
                    launchConfirmationDialog(mode, folders, files);
                    return true;
                } else if (item.getItemId() == R.id.action_main_share) {
                    launchSharingDialog(mode, files);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                Cursor cursor = adapter.getCursor();
                // moveToFirst followed by move(position) ends on the row at that position when the
                // cursor is not empty. Example: position 3 moves from row 0 to row 3.
                cursor.moveToFirst();
                cursor.move(position);

                String parentAssetId = cursor.getString(cursor.getColumnIndex("parentAssetId"));

                // Top level items are not allowed to be selected.
                if ("0".equals(parentAssetId)) {
                    // getChildAt takes an index among the visible children, so the first visible
                    // position is subtracted. Example: with position 12 and first visible 10,
                    // child 2 is recoloured. A row scrolled off screen gives null and is skipped.
                    int offset = position - getListView().getFirstVisiblePosition();
                    View view = getListView().getChildAt(offset);
                    if (view != null) {
                        view.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.color_listview_background_disabled));
                    }
                    // Only the item not allowed to be selected has been checked -> cancel the selection mode.
                    if (count == 0) {
                        mode.finish();
                    }
                    return;
                }


                String assetId = cursor.getString(cursor.getColumnIndex("assetId"));
                String assetName = cursor.getString(cursor.getColumnIndex("name"));
                int assetType = cursor.getInt(cursor.getColumnIndex("type"));
                long revisionId = cursor.getLong(cursor.getColumnIndex("revisionsId"));

                if (checked) {
                    // Checking adds one and unchecking removes one, and the title shows the new
                    // value. Example: checking two files and unchecking one shows "1".
                    count++;
                } else {
                    count--;
                }
                mode.setTitle(String.valueOf(count));

                if (checked) {
                    if (assetType == AssetManager.TYPE_FOLDER) {
                        folders.put(assetId, createAssetObject(assetId, revisionId, assetName));
                    } else {
                        files.put(assetId, createAssetObject(assetId, revisionId, assetName));
                    }
                } else {
                    if (assetType == AssetManager.TYPE_FOLDER) {
                        folders.remove(assetId);
                    } else {
                        files.remove(assetId);
                    }
                }
                

                // Receives whether any folder is selected, which controls the share item's state
                // in the action menu.
                Utility.toggleShareMenuState(actionMenu, folders.size() > 0, R.id.action_main_share);
                // Unchecking the last counted item ends the action mode, which resets the state in
                // onDestroyActionMode.
                if (count == 0) {
                    mode.finish();
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // The menu is built once in onCreateActionMode. Returning false tells the
                // framework that nothing changed here.
                return false;

            }
        });

        // Set login bar visibility.
        showLoginBar(showLoginBar);
    }

    /**
     * Used for context menu.
     *
     * @param menu     ContextMenu object
     * @param v        View
     * @param menuInfo ContextMenuInfo
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        // With no recorded click there is no row to describe, so no menu is inflated.
        if (lastClickedItem == null) {
            // Context menu data is decided based on which item it was clicked on.
            return;
        }
        int clickedItem = lastClickedItem;

        Cursor cursor = adapter.getCursor();
        cursor.moveToFirst();
        cursor.move(clickedItem);
        String assetName = cursor.getString(cursor.getColumnIndex("name"));
        int assetStatus = cursor.getInt(cursor.getColumnIndex("status"));

        MenuInflater inflater = getActivity().getMenuInflater();

        // The menu depends on the row's status. Locally modified rows and the two old-content
        // statuses each have their own menu. Any other status inflates nothing and only sets the
        // header.
        if (assetStatus == AssetManager.REVISION_MODIFIED_LOCALY) {
            inflater.inflate(R.menu.main_context_menu, menu);
        } else if (assetStatus == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC) {
            inflater.inflate(R.menu.main_context_menu_local, menu);
        } else if (assetStatus == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC_MODIFIED) {
            inflater.inflate(R.menu.main_context_menu_modified_new, menu);
        }

        menu.setHeaderTitle(assetName);
    }

    /**
     * Delete confirmation dialog.
     */
    private void launchConfirmationDialog(ActionMode mode, HashMap<String, Asset> folders, HashMap<String, Asset> files) {

        // The dialog is shown through a new transaction, tagged "AssetsDeleteDialog".
        AssetsDeleteDialog.newInstance(mode, folders, files)
                .show(getFragmentManager().beginTransaction(), "AssetsDeleteDialog");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);


        // Device entries are mixed into the adapter along with cursor rows. They are recognised by
        // type and passed to MainActivity's handler as BROWSE_DEVICE messages carrying the Device,
        // without touching the cursor.
        if (adapter.getItem(position) instanceof Device) {
            Device d = (Device) adapter.getItem(position);
            Message msg = Message.obtain();
            msg.what = Constants.BROWSE_DEVICE;
            msg.obj = d;
            getMainActivity().getHandlerFragments().sendMessage(msg);

        } else {
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(position);
            String assetId = cursor.getString(cursor.getColumnIndex("assetId"));
            long revisionId = cursor.getLong(cursor.getColumnIndex("revisionsId"));
            String assetName = cursor.getString(cursor.getColumnIndex("name"));
            int assetType = cursor.getInt(cursor.getColumnIndex("type"));

            if (assetType == AssetManager.TYPE_FOLDER) {
                if (!isSearchMode()) {
                    // The stack entry keeps the filter in effect: the wrapper's filter in browse
                    // mode, or the search text in search mode, so the filter can be restored for
                    // that level.
                    getMainActivity().addAssetOnStack(assetId, cursorWrapper.getFilter());
                } else {
                    getMainActivity().addAssetOnStack(assetId, searchText);
                }

                Message msg = Message.obtain();
                msg.what = Constants.BROWSE_FOLDER;
                msg.obj = null; // Signal to MainActivity that a subfolder has indeed to be addressed
                getMainActivity().getHandlerFragments().sendMessage(msg);

                int assetStatus = cursor.getInt(cursor.getColumnIndex("status"));
                // A folder with status 1 switches the list to the progress bar while the subfolder
                // is loaded.
                if (assetStatus == 1) {
                    setInProgress(true);
                }

            } else {
                int assetStatus = cursor.getInt(cursor.getColumnIndex("status"));
                if (assetStatus == AssetManager.REVISION_CONTENT_INSYNC || assetStatus == AssetManager.REVISION_MODIFIED_LOCALY
                        || assetStatus == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC || assetStatus == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC_MODIFIED) {

                    // Files with local changes or old content open the context menu instead of
                    // opening directly. The position is recorded first because onCreateContextMenu
                    // reads lastClickedItem, and the early return skips the plain open below.
                    if (assetStatus == AssetManager.REVISION_MODIFIED_LOCALY
                            || assetStatus == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC
                            || assetStatus == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC_MODIFIED) {
                        lastClickedItem = position;
                        // Show Context menu on click
                        l.showContextMenuForChild(v);

                        if (getMainActivity().isLayoutXlarge()) {
                            showDetails(Utility.getDataBundle(cursor, revisionId), true);
                        }
                        return;
                    }

                    // Content in sync opens at once. The detail pane gets true only for
                    // REVISION_CONTENT_INSYNC, which is the only status that can reach this line.
                    long currentAssetRevId = getMainActivity().getLatestAssetRevision(assetId);
                    getMainActivity().handleDownload(assetId, currentAssetRevId, assetName, false);

                    if (getMainActivity().isLayoutXlarge()) {
                        showDetails(Utility.getDataBundle(cursor, revisionId), assetStatus == AssetManager.REVISION_CONTENT_INSYNC);
                    }
                } else {
                    // Any other status, such as content not yet downloaded, only shows details
                    // with false and starts no download.
                    showDetails(Utility.getDataBundle(cursor, revisionId), false);
                }
            }
        }
    }

    public void setLoginBarVisibility(boolean loginBarVisible) {
        // The flag is stored before the view is updated. When no view exists yet,
        // onActivityCreated applies the stored value later through showLoginBar.
        this.showLoginBar = loginBarVisible;
        showLoginBar(loginBarVisible);
    }

    /**
     * Show / Hide the login again bar.
     *
     * @param loginBarVisible layout visibility flag.
     */
    private void showLoginBar(boolean loginBarVisible) {
        View v = getView();
        if (v != null) {
            TextView loginAgainTextView = (TextView) v.findViewById(R.id.textView0);

            if (loginAgainTextView == null) {
                return;
            }
            // Returns early when the bar is already in the requested state. This avoids setting
            // the listener again and recomputing the margin. Example: asking for visible while it
            // is VISIBLE does nothing.
            if (loginAgainTextView.getVisibility() == View.VISIBLE && loginBarVisible) {
                return;
            }
            if (loginAgainTextView.getVisibility() == View.GONE && !loginBarVisible) {
                return;
            }

            if (loginBarVisible) {
                loginAgainTextView.setVisibility(View.VISIBLE);
            } else {
                loginAgainTextView.setVisibility(View.GONE);
            }

            loginAgainTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        // Tapping the bar asks MainActivity to launch the controller with true.
                        // The null check covers a tap that arrives after the fragment has been
                        // detached.
                        mainActivity.launchController(true);
                    }
                }
            });

            if (swipeLayout != null) {
                ViewGroup.MarginLayoutParams fl = (ViewGroup.MarginLayoutParams) swipeLayout.getLayoutParams();
                if (fl != null) {
                    // The swipe layout's top margin equals the bar's dimension while the bar is
                    // shown and 0 otherwise, so the list sits below the bar instead of under it.
                    fl.topMargin = Math.round(loginBarVisible ? getResources().getDimension(R.dimen.login_again_textView) : 0);
                    swipeLayout.setLayoutParams(fl);
                }
            }
        }
    }

    /**
     * Login bar visibility check.
     *
     * @return true - if the login bar is set to be showing.
     */
    public boolean isShowLoginBar() {
        return showLoginBar;
    }

    /**
     * Returns the loader ready for management.
     *
     * @param mSearchChange true - if search occurred.
     * @param query         search text
     * @param parentId      parent id
     * @param allFolders    flag telling whether to list results going through all folders
     * @return loader object
     */
    private Loader<Cursor> createLoader(boolean mSearchChange, String query, String parentId, boolean allFolders) {
        // Every query keeps rows with activeState=1 and leaves out rows whose status is 11. The
        // clauses below are added to this base.
        String selection = "activeState=1 AND status!=11";

        if (mSearchChange) {
            // sqlEscapeString quotes the pattern and doubles any quote inside it. Example: query
            // "ab" adds " AND a.name LIKE '%ab%'".
            selection = selection + " AND a.name"
                    + " LIKE "
                    + DatabaseUtils.sqlEscapeString("%" +
                    query + "%");
        }

        // The parent clause is left out only for a search across all folders. Example: a browse of
        // parent "42" adds " AND a.parentAssetId='42'".
        if (!allFolders || !mSearchChange) {
            selection = selection + " AND a.parentAssetId="
                    + DatabaseUtils.sqlEscapeString(String.valueOf(parentId));
        }

        String secondaryOrder = "a.name collate nocase asc";
        // All-folders mode also drops rows whose parent is 0 and appends " LIMIT 500" to the name
        // order. Example: a search for "ab" sorts by name case-insensitively and caps the result
        // at 500 rows.
        if (allFolders) {
            selection = selection + " AND a.parentAssetId != 0";

            secondaryOrder += " LIMIT " + SEARCH_RESULT_LIMIT;
        }
        LLog.t("UI", "AssetsFragment: createLoader, selection=%s", selection);
        return new CursorLoader(getActivity(), LynxContentProvider.CONTENT_URI_ASSETS_REVISIONS,
                null, selection, null, secondaryOrder);

    }

    /**
     * Create search loader.
     *
     * @param id         loader id
     * @param args       arguments passed
     * @param searchText search text
     * @param allFolders flag telling whether to list results going through all folders
     * @return loader object
     */
    @Override
    public Loader<Cursor> onCreateSearchLoader(int id, Bundle args, String searchText, boolean allFolders) {
        // Searches keep the current parent, but createLoader drops that restriction when
        // allFolders is true. The progress bar replaces the list until onLoadFinished hides it.
        setInProgress(true);
        return createLoader(true, searchText, parentAssetId, allFolders);
    }

    /**
     * Create asset loader.
     *
     * @param id   load id
     * @param args arguments passed
     * @return loader object
     */
    @Override
    public Loader<Cursor> onCreateAssetsLoader(int id, Bundle args) {
        setInProgress(true);
        return createLoader(false, null, parentAssetId, false);
    }

    /**
     * Check the asset status to determine need to display proper message.
     *
     * @param cursor       returned cursor
     * @param isSearchMode flag determining whether this was a by-rule search results or regular.
     */
    private void onLoadFinished(Cursor cursor, boolean isSearchMode) {

        // A null adapter or cursor skips the swap and shows the no-files text.
        if (adapter != null && cursor != null) {
            adapter.swapCursor(cursor);

            LLog.t("UI", "%s: OnLoadFinished: called, cursor.count=%d", FRAGMENT_ID, cursor.getCount());
            setInProgress(false);

            // A non-empty result hides the empty text. An empty result while logged in chooses
            // between two messages, and handleAssetStatus decides whether to show it.
            if (cursor.getCount() > 0) {
                setEmptyTextMessage(R.string._error_no_files_found, false);
            } else if (LynxContext.getAppContext().getDeviceSettings().isLoggedIn()) {
                int emptyResId;
                // If the raw cursor has rows but the filtered wrapper has none, the filter hid
                // them, so "no results" fits. Example: a folder with 5 files and a filter matching
                // none shows _search_no_results.
                if (unfilteredCursor.getCount() > 0 || isSearchMode) {
                    emptyResId = R.string._search_no_results;
                } else {
                    emptyResId = R.string._error_no_files_found;
                }
                handleAssetStatus(parentAssetId, emptyResId, 100);
            } else {
                setEmptyTextMessage(R.string._error_no_files_found, false);
            }
        } else {
            LLog.t("UI", "%s: OnLoadFinished: adapter is null", FRAGMENT_ID);
            setEmptyTextMessage(R.string._error_no_files_found, false);
        }

        // At the root, with a non-empty device list, MainActivity's handler receives
        // SEND_GET_USER_DEVICES_SUCCESS after each load.
        if ("0".equals(parentAssetId)
                && (LynxContext.getAppContext().getUserDevices() != null)
                && LynxContext.getAppContext().getUserDevices().size() > 0) {
            Message msg = Message.obtain();
            msg.what = Constants.SEND_GET_USER_DEVICES_SUCCESS;
            getMainActivity().getHandlerFragments().sendMessage(msg);
        }
    }

    private void handleAssetStatus(final String assetId, final int emptyResId, final int retries) {
        MainActivity act = getMainActivity();
        // The service may not be bound yet. The check is posted again every 50 ms, with retries
        // decreasing each time. Starting from 100 that gives 99 more attempts, about five seconds,
        // and gives up with an error log when retries reaches 1.
        if (act.getService() == null) {
            if (retries > 1) {
                LLog.d("UI", "AssetsFragment: handleAssetStatus service not yet up, delaying...");
                getMainActivity().getHandlerFragments().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleAssetStatus(assetId, emptyResId, retries - 1);
                    }
                }, 50);
            } else {
                LLog.e("UI", "AssetsFragment: handleAssetStatus service not up, retires = 0");
            }
            return;
        }

        int status = getMainActivity().getAssetManager().getAssetStatus(assetId);

        // Only an in-sync folder hides the progress bar. The empty message appears only if the bar
        // is no longer shown, so a folder that is still syncing keeps its spinner and shows no
        // empty text.
        if (status == AssetManager.ASSET_INSYNC) {
            setInProgress(false);
        }

        if (!progressBar.isShown()) {
            setEmptyTextMessage(emptyResId, true);
        }
    }

    /**
     * Search loading finished.
     *
     * @param cLoader search loader
     * @param cursor  cursor
     */
    @Override
    public void onLoadSearchFinished(Loader<Cursor> cLoader, Cursor cursor) {
        // The raw cursor is kept for onLoadFinished's row count. The wrapper filters on the name
        // column with the current search text and is what the adapter actually displays.
        unfilteredCursor = cursor;

        LLog.d("UI", "%s: onLoadSearchFinished searchText=" + searchText, FRAGMENT_ID);
        cursorWrapper = new FilteredCursorWrapper(cursor, searchText, cursor.getColumnIndex("name"));
        onLoadFinished(cursorWrapper, true);
    }

    /**
     * Asset loading finished.
     *
     * @param cLoader asset loader
     * @param cursor  cursor
     */
    @Override
    public void onLoadAssetsFinished(Loader<Cursor> cLoader, Cursor cursor) {
        unfilteredCursor = cursor;

        // A null filter becomes "" for the wrapper. The search view's query is only rewritten when
        // a filter really exists, and is not submitted.
        String searchText = filter != null ? filter : "";
        cursorWrapper = new FilteredCursorWrapper(cursor, searchText, cursor.getColumnIndex("name"));
        onLoadFinished(cursorWrapper, false);
        if (searchView != null && (filter != null)) {
            searchView.setQuery(searchText, false);
        }

        // An empty raw result can mean the parent folder was deleted, so the background deletion
        // check runs.
        if ((cursor != null) && (cursor.getCount() == 0)) {
            onDataChanged();
        }
    }

    /**
     * Search loader reset.
     *
     * @param cLoader search loader
     */
    @Override
    public void onSearchLoaderReset(Loader<Cursor> cLoader) {
        // Both reset callbacks detach the cursor from the adapter so it no longer reads a cursor
        // the loader is releasing.
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /**
     * Asset loader reset.
     *
     * @param cLoader asset loader
     */
    @Override
    public void onAssetsLoaderReset(Loader<Cursor> cLoader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    public SearchView getSearchView() {
        return searchView;
    }

    /**
     * Set show in progress flag.
     *
     * @param show show in progress
     */
    private void setInProgress(boolean show) {
        // The list and the progress bar are shown one at a time. handleAssetStatus relies on the
        // bar's visibility to decide whether empty text may appear.
        if (show) {
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Empty message TextView getter.
     *
     * @return empty message TextView
     */
    @Override
    public TextView getEmptyTextView() {
        return emptyMessage;
    }

    /**
     * User devices change callback.
     */
    @Override
    public void onUserDevicesChange() {
        if (adapter != null) {
            // Hands the adapter the current device list and redraws the list. Device arrival also
            // ends a swipe refresh still in progress.
            adapter.setDevices(LynxContext.getAppContext().getUserDevices());
            adapter.notifyDataSetChanged();
        }
        // Hide the refresh indicator.
        if ((swipeLayout != null) && (swipeLayout.isRefreshing())) {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Stops the swipe refresh indicator.
     */
    public void onSwipeRefreshEnd() {
        if ((swipeLayout != null) && (swipeLayout.isRefreshing())) {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Parent asset ID getter.
     *
     * @return parent asset id
     */
    public String getParentAssetId() {
        return parentAssetId;
    }

    /**
     * Search menu item.
     *
     * @return menuItem
     */
    public MenuItem getSearchMenuItem() {
        return searchMenuItem;
    }

    /**
     * Parent asset name getter.
     *
     * @return parent folder name
     */
    public String getParentAssetName() {
        return getMainActivity().getLastAssetName();
    }

    /**
     * Create cursor adapter depending on fragment type
     * BROWSE -> AssetsCursorAdapter
     * HOME -> HomePageAssetsAdapter
     *
     * @param isSearchMode search mode flag
     * @return AssetsCursorAdapter object
     */
    protected AssetsCursorAdapter createCursorAdapter(boolean isSearchMode) {
        // Search always uses the plain AssetsCursorAdapter, even on the home page. Only HOME
        // outside search mode gets HomePageAssetsAdapter, and both are built without a cursor.
        if (fragmentType == FragmentType.HOME && !isSearchMode) {
            return new HomePageAssetsAdapter(getActivity(), null, 0);
        } else {
            return new AssetsCursorAdapter(getActivity(), null, 0, false, BasicFileViewWrapper.FILES_VIEW);
        }
    }

    /**
     * Show metadata fragment for asset.
     *
     * @param asset asset
     */
    private void handleMetadataFragmentVisibility(Asset asset) {
        // Extra-large layouts show metadata in the detail pane using a Bundle built from the
        // Asset, with type fixed to "FILE". Other layouts open the metadata dialog.
        if (getMainActivity().isLayoutXlarge()) {
            Bundle args = new Bundle();
            args.putString("assetId", asset.getAssetId());
            args.putString("name", asset.getName());
            args.putString("type", "FILE");
            args.putString("size", (asset.getSize() + ""));
            args.putString("modifiedWhen", asset.getModifiedWhen());
            args.putLong("revisionsId", Long.parseLong(asset.getRevId()));

            showDetails(args, false);
        } else {
            getMainActivity().launchAssetMetadataDialog(asset, false);
        }
    }

    /**
     * Invoke when the parent asset has been deleted.
     */
    private void onParentAssetDeleted() {

        // Runs at most once per fragment. The root folder "0" never sets the latch, so it keeps
        // getting deletion checks.
        if (!wasParentDeleted) {
            if (!"0".equals(parentAssetId)) {
                setEmptyTextMessage(R.string._deleted_folder_error, true);
                wasParentDeleted = true;
            }
        }
    }

    /**
     * Check whether the parent asset identified by parentAssetId has been deleted.
     */

    public void onDataChanged() {
        // Skips the check once the deletion has been detected, or when no parent id was supplied.
        if (wasParentDeleted) return;
        if (parentAssetId == null) return;

        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                String[] PROJECTION_REVISION = {
                        "assetId",
                };

                // Starts as deleted and becomes false only if the assets table returns at least
                // one row for the id. A null cursor therefore also counts as deleted.
                boolean isDeleted = true;
                Cursor c = null;
                try {
                    String selection = "assetId=?";
                    c = LynxContext.getAppContext().getContentResolver().query(LynxContentProvider.CONTENT_URI_ASSETS,
                            PROJECTION_REVISION,
                            selection,
                            new String[]{params[0]},
                            null);
                    if (c != null) {
                        if (c.getCount() > 0) {
                            isDeleted = false;
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

                return isDeleted;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // skip the check at root, and once the fragment has left the activity
                if (result && !"0".equals(parentAssetId) && getMainActivity() != null) {
                    // count the deleted assets inside the asset stack
                    checkParentFoldersDeletedInAssetsStack();
                }
                if (result) onParentAssetDeleted();
            }

        }.execute(parentAssetId);
    }

    private void checkParentFoldersDeletedInAssetsStack() {
        ArrayList<String> assetStack = getMainActivity().getCurrentAssetsStack();
        int assetsRemaining = 0;

        // Starts at index 1 and treats the text before the first comma as the asset id. Example: a
        // stack of 4 entries where 1 of entries 1 to 3 still exists reports 4 - 1 - 1 = 2 deleted
        // parents.
        for (int i = 1; i < assetStack.size(); i++) {
            String currentAsset = assetStack.get(i);
            String[] assetParts = currentAsset.split(",");
            if (getMainActivity() != null && getMainActivity().getAssetManager() != null && getMainActivity().getAssetManager().checkIfAssetExists(assetParts[0])) {
                assetsRemaining++;
            }
        }
        getMainActivity().setNumOfParentFoldersDeleted(assetStack.size() - assetsRemaining - 1);
    }

    @Override
    protected void setEmptyTextMessage(int resId, boolean visible) {
        // After the latch is set, later loads cannot replace the deleted-folder message.
        if (wasParentDeleted) return;
        super.setEmptyTextMessage(resId, visible);
    }

    /**
     * With allFoldersSearch true it drives the all-folders search through setSearchText and
     * setSearchMode. With false it defers to the inherited subfolder behaviour.
     */
    private class SearchTextListener extends SubfolderSearchListener {

        private final SearchView searchView;
        private boolean allFoldersSearch = false;

        /**
         * SearchTextListener constructor.
         *
         * @param sv                           searchView
         * @param allFoldersSearchForBriefcase determines whether the search goes through all folders.
         */
        SearchTextListener(SearchView sv, boolean allFoldersSearchForBriefcase) {
            super(sv);
            this.searchView = sv;
            this.allFoldersSearch = allFoldersSearchForBriefcase;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting only removes focus. Returning false leaves the search view's default
            // submit handling in place, and filtering already happened on each text change.
            searchView.clearFocus();
            return false;
        }

        @Override
        public boolean onQueryTextChange(String searchText) {
            // Text changes can still arrive after the fragment is removed. Returning false then
            // avoids touching getMainActivity() and the loaders.
            if (!isAdded()) return false;

            LLog.d("UI", "%s: Query=" + searchText + "Briefcase = " + getMainActivity().getBriefcaseFilter(), FRAGMENT_ID);
            filter = searchText;

            if (allFoldersSearch) {
                // Non-empty text turns on search mode with the new text. Clearing the text turns
                // it off and goes back to browsing. In both cases the detail pane is cleared, so
                // details from another folder are not left showing.
                if (!searchText.isEmpty()) {
                    setSearchText(searchText);
                    setSearchMode(true, true);
                } else {
                    filter = searchText;
                    setSearchMode(false, false);
                }
                // clear selected asset details
                getMainActivity().clearDetailFragment();
            } else {
                super.onQueryTextChange(searchText);
            }


            return true;
        }
    }
@Override
    public void onSaveInstanceState (Bundle outState){
        super.onSaveInstanceState(outState);
        // Writes the type name that onCreateView reads back under FRAGMENT_TYPE_ID, so a recreated
        // HOME fragment keeps its layout and adapter.
        if (fragmentType == FragmentType.HOME) {
            outState.putString(FRAGMENT_TYPE_ID, FragmentType.HOME.toString());
        } else {
            outState.putString(FRAGMENT_TYPE_ID, FragmentType.BROWSE.toString());
        }
    }
}
