/*
 * Lists the briefcase rows from the content provider in a cursor-backed list. The loader sorts the
 * rows by name, and each result replaces the adapter's cursor and toggles the empty message.
 * Search callbacks reuse the plain loader, so a search shows the same rows. A tap passes the row's
 * asset id, revision, name and backup flag to the activity's download handling. A long press
 * offers removal after a confirmation dialog, or sharing through a one-entry selection map. Each
 * row handler first moves the adapter's shared cursor to the row's position and then reads columns
 * from it by name.
 */
package com.prinolix.cmx.android.ui;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.adapter.AssetsCursorAdapter;
import com.prinolix.cmx.android.adapter.BasicFileViewWrapper;
import com.prinolix.cmx.android.db.LynxContentProvider;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.ui.dialog.AlertDialog;
import com.prinolix.cmx.android.utility.Utility;

import java.util.HashMap;

/**
 * The Briefcase page: the downloaded files, sync and backup, from the content provider's briefcase union.
 */
public class BriefcaseFragment extends BaseFragment {

    private TextView emptyMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_briefcase, container, false);
        emptyMessage = (TextView) view.findViewById(R.id.textView1);
        // The adapter starts with no cursor; it gets rows only when the loader delivers.
        adapter = new AssetsCursorAdapter(getActivity(), null, 0, false, BasicFileViewWrapper.BRIEFCASE_VIEW);
        adapter.enablePathsCaching(true, getMainActivity());
        setListAdapter(adapter);
        // Registers the list itself, so a long press on any row opens the context menu built
        // below.
        registerForContextMenu(view.findViewById(android.R.id.list));
        return view;
    }

    @Override
    public Loader<Cursor> onCreateAssetsLoader(int id, Bundle args) {
        // "collate nocase" makes SQLite sort names case-insensitively, so "apple" comes before
        // "Banana" instead of after it.
        return new CursorLoader(getActivity(), LynxContentProvider.CONTENT_URI_ASSETS_BACKUP_ASSETS,
                null, null, null, "name collate nocase asc");
    }

    @Override
    public void onLoadAssetsFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Keeps the cursor in the inherited field as well as giving it to the adapter.
        unfilteredCursor = cursor;
        adapter.swapCursor(cursor);
        // The empty message shows both when the cursor is null and when it has zero rows.
        setEmptyTextMessage(R.string._error_no_files_briefcase, cursor == null || cursor.getCount() == 0);
    }

    @Override
    public void onAssetsLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        adapter.swapCursor(null);
    }

    // The briefcase has no search of its own: searching lists the same rows.
    @Override
    public Loader<Cursor> onCreateSearchLoader(int id, Bundle args, String filter, boolean allFolders) {
        return onCreateAssetsLoader(id, args);
    }

    @Override
    public void onLoadSearchFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        onLoadAssetsFinished(cursorLoader, cursor);
    }

    @Override
    public void onSearchLoaderReset(Loader<Cursor> cursorLoader) {
        onAssetsLoaderReset(cursorLoader);
    }

    @Override
    public TextView getEmptyTextView() {
        return emptyMessage;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor c = moveTo(position);
        // A backup row sends true as the last argument, and all other rows send false.
        getMainActivity().handleDownload(c.getString(c.getColumnIndex("assetId")), c.getLong(c.getColumnIndex("revisionsId")),
                c.getString(c.getColumnIndex("name")), isBackupRow(c));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.briefcase_contex_menu, menu);
        // getService() is tested first, so the policy manager is never asked for on a null
        // service. Sharing shows only when the service is bound, policy allows it and the network
        // is up.
        menu.findItem(R.id.action_briefcase_share).setVisible(getMainActivity().getService() != null
                && getMainActivity().getService().getPolicyManager().isSharingAllowedByPolicy()
                && Utility.isNetworkAvailable(getActivity()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning false lets the selection go on to another fragment when the briefcase isn't
        // the active page, because context item selections are offered to each fragment in turn.
        if (!getMainActivity().isBriefcaseActive()) {
            return false;
        }
        Cursor c = moveTo(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        // The values are copied into finals now, so the dialog callback uses this row even if the
        // cursor moves or is swapped before the user answers.
        final String assetId = c.getString(c.getColumnIndex("assetId"));
        final long revision = c.getLong(c.getColumnIndex("revisionsId"));
        final boolean backup = isBackupRow(c);

        if (item.getItemId() == R.id.action_briefcase_remove) {
            // The delete runs only on the positive button, and the cancel button does nothing.
            new AlertDialog(R.string._warning, R.string.confirm_delete_briefcase_single_file, R.string._yes, R.string._cancel,
                    android.R.drawable.ic_dialog_alert) {
                @Override
                public void onPositiveButtonClick(DialogInterface dialog, int which) {
                    getMainActivity().deleteAssetFromBriefcase(assetId, revision, backup);
                }

                @Override
                public void onNegativeButtonClick(DialogInterface dialog, int which) {
                }
            }.show(getFragmentManager(), "AlertDialogRemove");
        } else if (item.getItemId() == R.id.action_briefcase_share) {
            // Builds a minimal FILE asset from the row. The long revision becomes a string, so 42
            // becomes "42".
            Asset asset = new Asset();
            asset.setAssetId(assetId);
            asset.setRevId(String.valueOf(revision));
            asset.setName(c.getString(c.getColumnIndex("name")));
            asset.setType("FILE");
            // The selection map is keyed by asset id and holds just this one file; the null first
            // argument is passed on unchanged.
            HashMap<String, Asset> selected = new HashMap<String, Asset>();
            selected.put(assetId, asset);
            launchSharingDialog(null, selected);
        }
        // Once the briefcase is active, every item id returns true, including ids not handled
        // above.
        return true;
    }

    /**
     * Moves the adapter's own cursor, so callers must read the row right away, before anything
     * else moves it.
     */
    private Cursor moveTo(int position) {
        Cursor c = adapter.getCursor();
        c.moveToPosition(position);
        return c;
    }

    private static boolean isBackupRow(Cursor c) {
        // Only a flag value of exactly 1 marks a backup row; 0 or any other value counts as not
        // backup.
        return c.getInt(c.getColumnIndex("backupAssetFlag")) == 1;
    }
}
