/*
 * Supplies email suggestions to an auto-complete view and draws each one as a simple one-line text
 * row. Its filter ignores the typed text: each filtering pass returns the whole emails list, and
 * publishing replaces the adapter's items with that list.
 */
package com.prinolix.cmx.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EmailAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    private final LayoutInflater mInflater;

    private final List<String> emails;

    public EmailAutoCompleteAdapter(final Context context) {
        // getView is overridden to inflate its own layout, so the -1 resource is not used there.
        super(context, -1);
        mInflater = LayoutInflater.from(context);
        emails = new ArrayList<String>();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final TextView view;

        // Recycled rows are reused; otherwise the platform one-line list item is inflated.
        if (convertView != null) {
            view = (TextView) convertView;
        } else {
            view = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        view.setText(getItem(position));

        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(final CharSequence constraint, final FilterResults results) {

                // clear and add notify by default, and the final call tells the view whether any
                // results remain; an empty result invalidates the list.
                clear();
                for (final String n : (List<String>) results.values) {
                    add(n);
                }
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }

            }

            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {
                final FilterResults filterResults = new FilterResults();
                filterResults.values = emails;
                filterResults.count = emails.size();
                return filterResults;
            }
        };
    }

}
