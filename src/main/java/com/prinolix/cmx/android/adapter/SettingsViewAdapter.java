/*
 * Shows a fixed array of strings as a list, one inflated settings row per entry with the string as
 * its title.
 */
package com.prinolix.cmx.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prinolix.cmx.android.R;

public class SettingsViewAdapter extends ArrayAdapter<String> {
    String[] strValues = null;
    private final LayoutInflater inflater;

    public SettingsViewAdapter(Context context, int resource , String[] aStrValues) {
        // The array is not passed to ArrayAdapter, so getCount and getView read strValues
        // directly.
        super(context, resource);
        strValues = aStrValues;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null array shows an empty list.
        if(strValues != null)
            return strValues.length;
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        String strValue = strValues[position];
        // A fresh row is inflated on every call, and convertView is not reused.
        View rowView = inflater.inflate(R.layout.fragment_settings_item,
                null);
        TextView title = (TextView) rowView
                .findViewById(R.id.fragment_files_item_title);
        title.setText(strValue);
        return rowView;
    }
}
