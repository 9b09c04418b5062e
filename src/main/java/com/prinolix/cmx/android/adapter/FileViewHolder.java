/*
 * Fills a file row with a type icon carrying a sync badge, the name, the modified date and the
 * size, all read from the current cursor row.
 */
package com.prinolix.cmx.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.prinolix.cmx.android.exception.InvalidFileNameException;
import com.prinolix.cmx.android.utility.Utility;

import java.util.Locale;

/**
 * This class binds the data to the views and also initialize the UI
 */
public class FileViewHolder extends DetailFileViewWrapper {

    public FileViewHolder(final View rowView, final Context context) {
        super(rowView);

    }

    public void setNameIconImage(final Cursor cursor, final int icon) {
        if (getNameIconImage() != null) {
            getNameIconImage().setImageResource(icon);
        }

    }

    public int getIconImage(final Cursor cursor) {
        int iconValue = -1;

        String fileName = null;
        String fileType = null;

        try {
            // Names are lowercased with the default locale before the type lookup. A name that
            // Utility rejects gets the INVALID icon, but a null name throws NullPointerException,
            // which this catch does not handle.
            fileName = cursor.getString(cursor.getColumnIndex("name")).toLowerCase(Locale.getDefault());
            fileType = Utility.getFileType(fileName);
            iconValue = Utility.getDisplayIconFilename(fileType);
        } catch (final InvalidFileNameException e) {
            iconValue = Utility.getDisplayIconFilename("INVALID");
        }

        return iconValue;
    }

    @Override
    public void updateViewContent(final Cursor cursor) {
        // generateIcon returns a Bitmap, so the inherited bitmap setter runs here rather than the
        // int overload above.
        setNameIconImage(cursor, generateIcon(getIconImage(cursor), cursor));
        setNameTextView(cursor);
        setModifiedDateTextView(cursor);
        setFileSizeTextView(cursor);

    }

    @Override
    public View getRowView() {
        return null;
    }
}
