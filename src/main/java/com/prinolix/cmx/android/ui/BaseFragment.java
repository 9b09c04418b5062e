package com.prinolix.cmx.android.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.adapter.AssetsCursorAdapter;
import com.prinolix.cmx.android.db.FilteredCursorWrapper;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.ui.dialog.SharingDialog;
import com.prinolix.cmx.android.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract base for folder list fragments. Subclasses provide two loaders, one for the folder's
 * assets and one for search results. Both run under the same loader id 0, so only one of them is
 * active at a time.
 */
public abstract class BaseFragment extends ListFragment implements StateListener {
    /**
     * The search filter text of this folder
     */
    protected String filter;
    /**
     * The adapter that displays this folder's data
     */
    protected AssetsCursorAdapter adapter;
    /**
     * The cursor for this folder, before any filtering. After filtering this
     * will always point to the unfiltered cursor.
     */
    protected Cursor unfilteredCursor;
    /**
     * A cursor wrapper that performs on-the-fly searches
     */
    protected FilteredCursorWrapper cursorWrapper;
    /**
     * Is this fragment in search mode (displaying search UI)
     */
    private boolean searchMode = false;
    /**
     * Should search results be reloaded
     */
    private boolean shouldSearch = false;
    /**
     * What is the search text
     */
    protected String searchText;
    /**
     * Whether the search should be subfolder search or in all folders
     */
    private boolean allFoldersSearch = false;

    private final AssetsLoaderCallback assetsCallback = new AssetsLoaderCallback();
    private final SearchLoaderCallback searchCallback = new SearchLoaderCallback();

    private AssetMetadataFragment detailsFragment = null;

    /**
     * reset is true only when the mode actually flips. That forces restartLoader, so id 0 is
     * rebuilt by the other callback instead of reusing the loader the previous mode created.
     */
    public void setSearchMode(boolean isSearchMode, boolean allFoldersSearch) {
        boolean reset = (searchMode != isSearchMode);
        searchMode = isSearchMode;
        shouldSearch = isSearchMode;
        this.allFoldersSearch = allFoldersSearch;
        reloadData(reset);
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    public void setSearchText(String text) {
        searchText = text;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so the list reflects changes made while this fragment was in the
        // background.
        reloadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The up arrow is hidden at top level. The custom up indicator is applied only when
        // Utility.isSDKgt18() holds.
        if (getMainActivity().isUserAtTopLevel()) {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
            if (Utility.isSDKgt18()) {
                getActivity().getActionBar().setHomeAsUpIndicator(R.drawable.ic_home_up_indicator);
            }
        }
    }

    /**
     * Reload ListView data simply via `initLoader` or `restartLoader` of
     * `LoaderManager`.
     */
    protected void reloadData() {
        reloadData( false );
    }

    /**
     * initLoader with an existing id 0 keeps that loader and its creating callback's data. That is
     * why a mode switch (reset) or an adapter that already holds a cursor goes through
     * restartLoader.
     */
    private void reloadData(boolean reset) {
        LoaderManager.LoaderCallbacks<Cursor> cursorLoaderCallback;
        if (shouldSearch) {
            cursorLoaderCallback = searchCallback;
        } else {
            cursorLoaderCallback = assetsCallback;
        }

        // With no cursor shown yet, initLoader reuses a loader that survived, for example, a
        // configuration change, instead of querying again.
        if ((adapter == null) || (adapter.getCursor() == null)) {
            if (reset) {
                getLoaderManager().restartLoader(0, null, cursorLoaderCallback);
            } else {
                getLoaderManager().initLoader(0, null, cursorLoaderCallback);
            }
        } else {
            getLoaderManager().restartLoader(0, null, cursorLoaderCallback);
        }
    }

    public abstract Loader<Cursor> onCreateSearchLoader(int id, Bundle args, String filter, boolean allFolders);

    public abstract void onLoadSearchFinished(Loader<Cursor> cursorLoader, Cursor cursor);

    public abstract void onSearchLoaderReset(Loader<Cursor> cursorLoader);

    public abstract Loader<Cursor> onCreateAssetsLoader(int id, Bundle args);

    public abstract void onLoadAssetsFinished(Loader<Cursor> cursorLoader, Cursor cursor);

    public abstract void onAssetsLoaderReset(Loader<Cursor> cursorLoader);

    public abstract TextView getEmptyTextView();

    /**
     * Set the text of the "empty view" (no content) message, its visibility and redraw it.
     *
     * @param stringResId a string resource id to be used in the message.
     * @param visible      should make message visible
     */
    protected void setEmptyTextMessage(int stringResId, boolean visible) {
        TextView emptyTextView = getEmptyTextView();
        if (emptyTextView == null) {
            return;
        }
        emptyTextView.setText(stringResId);
        if (visible) {
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Loader callbacks for search results.
     */
    private class SearchLoaderCallback
            implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return onCreateSearchLoader(id, args, searchText, allFoldersSearch);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            onLoadSearchFinished(cursorLoader, cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
            onSearchLoaderReset(cursorLoader);
        }
    }

    /**
     * Loader callbacks for the folder's assets.
     */
    private class AssetsLoaderCallback
            implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return onCreateAssetsLoader(id, args);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            onLoadAssetsFinished(cursorLoader, cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
            onAssetsLoaderReset(cursorLoader);
        }
    }

    /**
     * Listener that is used to filter search results when operating on the
     * cursor.
     *
     */
    protected class SubfolderSearchListener implements SearchView.OnQueryTextListener {
        private final SearchView searchView;

        /**
         * Create a new query text listener.
         *
         * @param view The search view this listener will operate on.
         */
        SubfolderSearchListener(SearchView view) {
            searchView = view;
        }

        /**
         * Returning false leaves the default submit handling to the SearchView.
         */
        @Override
        public boolean onQueryTextSubmit(String query) {
            // The ListView is already filtered at this point. Hide keyboard by clearing focus.
            searchView.clearFocus();
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Before the first assets load delivers a cursor there is nothing to filter. Returning
            // false leaves the text change unhandled.
            if ((cursorWrapper == null) || (unfilteredCursor == null)) {
                return false;
            }

            // If for some reason, the cursor is closed, stop searching
            if (unfilteredCursor.isClosed()) {
                return false;
            }

            // If the wrapper was closed, recreate it on the unfiltered cursor
            if ((cursorWrapper == null) || (cursorWrapper.isClosed())) {
                // Every wrapper is built from the unfiltered cursor, so filters never stack.
                // Typing "ab" after "a" filters the full list by "ab", matching on the "name"
                // column.
                cursorWrapper = new FilteredCursorWrapper(unfilteredCursor, newText, unfilteredCursor.getColumnIndex("name"));
                adapter.swapCursor(cursorWrapper);
            }

            if (!cursorWrapper.isClosed()) {
                cursorWrapper = new FilteredCursorWrapper(unfilteredCursor, newText, unfilteredCursor.getColumnIndex("name"));
                adapter.swapCursor(cursorWrapper);
                // The no-results message is shown only when the filtered count is 0, and is hidden
                // otherwise.
                setEmptyTextMessage(R.string._search_no_results, (cursorWrapper.getCount() == 0));
            }

            // Stored after the swap so getSearchFilter reports the filter currently applied to the
            // list.
            filter = newText;

            // The detail pane is cleared because the selected asset may no longer be in the
            // filtered list.
            getMainActivity().clearDetailFragment();

            return true;
        }
    }

    /**
     * Remove highlighting around the search EditText in Holo Light.
     */
    protected static void setActionBarSearchViewCustomBackground(SearchView searchView) {
        if (searchView != null) {
            // getIdentifier returns 0 when the platform has no search_plate view, and the
            // background is then left unchanged.
            int id = searchView.getContext().getResources()
                    .getIdentifier("android:id/search_plate", null, null);
            if (id != 0) {
                searchView.findViewById(id).setBackgroundResource(R.drawable.texfield_searchview_holo_light);
            }
        }
    }

    @Override
    public void onFragmentSelected() {
        LLog.t( "UI", "AssetsFragment onFragmentSelected()" );
        // only show on extra large layouts
        if (getMainActivity() != null && detailsFragment != null) {
            // The remembered details fragment is re-attached only in the extra-large, two-pane
            // layout, then refreshed with this fragment's data.
            if ( getMainActivity().isLayoutXlarge() ) {
                getMainActivity().setDetailsFragment( detailsFragment );
                detailsFragment.onDataChanged( this );
            }
        }
    }

    @Override
    public void onFragmentUnselected() {
        LLog.t( "UI", "AssetsFragment onFragmentUnselected()" );
        // Dismissed only if currently added; the reference is kept so a later selection can show
        // it again.
        if (detailsFragment != null && detailsFragment.isAdded()) {
           detailsFragment.dismiss();
        }
    }

    public AssetMetadataFragment getDetailsFragment() {
        return detailsFragment;
    }

    /**
     * After this, selecting the fragment again shows no details until showDetails runs.
     */
    public void resetDetailsFragment() {
        detailsFragment = null;
    }

    /**
     * Each call replaces the remembered details fragment. For an already downloaded asset, its
     * buttons are disabled.
     */
    protected void showDetails(Bundle bundle, boolean isAssetAlreadyDownloaded) {
        detailsFragment = AssetMetadataFragment.newInstance( null );
        detailsFragment.setArguments( bundle );

        if (isAssetAlreadyDownloaded) {
            detailsFragment.disableButtons();
            detailsFragment.setAssetDownloaded(true);
        }

        // getActivity() is null while detached. The new fragment is still remembered for
        // onFragmentSelected.
        if (getMainActivity() != null) {
            getMainActivity().setDetailsFragment(detailsFragment);
        }
    }

    public String getSearchFilter(){
        return filter;
    }


    protected void launchSharingDialog(ActionMode mode, HashMap<String, Asset> selectedAssets) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The selection is copied into a list, so later changes to the map do not alter what the
        // dialog received.
        SharingDialog sd = SharingDialog.newInstance(mode,
                new ArrayList<Asset>(selectedAssets.values()));
        sd.show(ft, "SharingDialog");
    }
}
