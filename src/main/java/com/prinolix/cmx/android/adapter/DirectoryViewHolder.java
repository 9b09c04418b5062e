/*
 * Fills a folder row with the default folder icon, the name and the modified date, without a size
 * or a sync badge. updateDeviceDetails fills the same kind of row for a Device, looking the views
 * up in the row it is given rather than using the views found by the constructor.
 */
package com.prinolix.cmx.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.model.Device;
import com.prinolix.cmx.android.utility.DateUtility;

import java.text.ParseException;

/**
 * This class is for directory rows (binding)
 * 
 */
public class DirectoryViewHolder extends BasicFileViewWrapper {

    public DirectoryViewHolder(final View rowView, final Context context) {
        super(rowView);
    }

    public void setNameIconImage(final Cursor cursor, final int icon) {
        if (getNameIconImage() != null) {
            getNameIconImage().setImageResource(icon);
        }

    }

    @Override
    public void updateViewContent(final Cursor cursor) {
        // Uses the int overload, so the folder resource is set directly without building a bitmap.
        setNameIconImage(cursor, getIconImage());
        setNameTextView(cursor);
        setModifiedDateTextView(cursor);

    }

    public void updateDeviceDetails(final Device device, final View row) {
        final ImageView img = ((ImageView) row.findViewById(R.id.fragment_files_item_icon));
        final TextView title = ((TextView) row.findViewById(R.id.fragment_files_item_title));
        final TextView fileModifiedDate = ((TextView) row.findViewById(R.id.fragment_files_item_date));
        // Devices always show the default folder icon.
        img.setImageResource(R.drawable.ic_listview_folder_default);
        title.setText(device.getName());
        // A device date that cannot be parsed leaves the date empty.
        try {
            fileModifiedDate.setText(DateUtility.parseDate(device.getSysModifiedWhen()));
        } catch (final ParseException e) {
            fileModifiedDate.setText("");
        }

    }

    public int getIconImage() {
        return R.drawable.ic_listview_folder_default;
    }

    @Override
    public View getRowView() {
        return null;
    }
}
