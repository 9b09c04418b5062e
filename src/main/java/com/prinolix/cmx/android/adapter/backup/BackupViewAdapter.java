/*
 * Lists backup Assets and filters them by name. visibleAssets is what the list shows, and
 * allAssets is a snapshot taken by the first filter pass after new data arrives, so each later
 * constraint is matched against the full set rather than the last result. getView binds each row
 * through ResourceCreator, which picks a folder or file holder.
 */
package com.prinolix.cmx.android.adapter.backup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.network.models.Asset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class BackupViewAdapter extends ArrayAdapter<Asset> implements Filterable {

    final Context context;
    private Asset[] visibleAssets = null;
    private Asset[] allAssets = null;
    protected LayoutInflater inflater;

    public BackupViewAdapter(Context context, int resource) {
        super(context, resource);

        this.context = context;

        inflater = LayoutInflater.from(context);
    }

    public void setBackupAssets(Asset[] newAssets) {
        visibleAssets = newAssets;
        allAssets = null; // the next filter starts from the new assets
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (visibleAssets != null) {
            return visibleAssets.length;
        }
        else {
            return super.getCount();
        }
    }

    @Override
    public Asset getItem(int i) {
        if (visibleAssets != null) {
            return visibleAssets[i];
        }
        else {
            return super.getItem(i);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        View rowView = convertView;

        Asset asset = getItem(position);

        // A recycled row is reused; only a missing one is inflated.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.fragment_files_item, container , false);
        }

        // A new holder and resource chooser are built on every call, replacing the row's tag each
        // time.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mainView = rowView;

        rowView.setTag(viewHolder);
        ResourceCreator resourceChooser = new ResourceCreator(viewHolder.mainView, context);
        BackupViewInterface resourceHolder = resourceChooser.getBackupViewHolder(asset);

        resourceHolder.updateViewContent(asset);

        return rowView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

                // The cast holds because performFiltering stores an Asset array in both branches.
                visibleAssets = (Asset[])results.values;
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                // Runs on Filter's worker thread; publishResults then applies the outcome on the
                // UI thread.
                FilterResults results = new FilterResults();
                if (allAssets == null)
                    allAssets = visibleAssets != null ? Arrays.copyOf(visibleAssets, visibleAssets.length) : new Asset[0];
                // Matching is a case-insensitive substring test on the name: with "Photo.jpg" and
                // "notes.txt", the constraint "PH" becomes "ph" and keeps only "Photo.jpg".
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<Asset> nodes = new ArrayList<Asset>();
                    constraint = constraint.toString().toLowerCase(Locale.getDefault());

                    for (Asset node : allAssets) {
                        if (node.getName().toLowerCase().contains(constraint)) {
                            nodes.add(node);
                        }
                    }
                    results.values = nodes.toArray(new Asset[nodes.size()]);
                    results.count = nodes.size();
                }
                else {
                    // An empty or null constraint restores the whole snapshot.
                    results.values = allAssets;
                    results.count = allAssets.length;
                }
                return results;
            }


        };
    }

    /**
     * Only carries the row view as its tag.
     */
    private static class ViewHolder {
        private View mainView;
    }

}
