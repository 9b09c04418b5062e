/*
 * Lists fixed data center choices in an array-backed adapter whose filter publishes nothing, so
 * filtering from an attached auto-complete view does not change the items shown.
 */
package com.prinolix.cmx.android.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

public class DataCenterChoicesAdapter extends ArrayAdapter<CharSequence> {

    public DataCenterChoicesAdapter(final Context activity, final int resource, final CharSequence[] stringArray) {
        super(activity, resource, stringArray);

    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(final CharSequence constraint, final FilterResults results) {
            }

            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {
                return null;
            }
        };
    }

}
