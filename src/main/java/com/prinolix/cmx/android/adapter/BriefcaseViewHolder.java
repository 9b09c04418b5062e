/*
 * Fills a briefcase row with the file-type icon and its sync badge, the name, the date, the size,
 * and a folder path supplied from outside through setFolderPath. The path must be set before
 * updateViewContent, which copies it to the path view.
 */
package com.prinolix.cmx.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.exception.InvalidFileNameException;
import com.prinolix.cmx.android.utility.Utility;

import java.util.Locale;

public class BriefcaseViewHolder extends DetailFileViewWrapper {

    private final TextView path;
    private String folderPath = null;

    public BriefcaseViewHolder(final View rowView, final Context context) {
        super(rowView);
        path = ((TextView) rowView.findViewById(R.id.fragment_files_item_path));

    }

    public void setNameIconImage(final Cursor cursor, final int icon) {
        if (getNameIconImage() != null) {
            getNameIconImage().setImageResource(icon);
        }

    }

    public int getIconImage(final Cursor cursor) {
        // Lowercases the name with the default locale, maps it to a file type and then to an icon
        // resource; a name that Utility rejects gets the INVALID icon.
        int iconValue = -1;

        String fileName = null;
        String fileType = null;

        try {
            fileName = cursor.getString(cursor.getColumnIndex("name")).toLowerCase(Locale.getDefault());

            fileType = Utility.getFileType(fileName);

            iconValue = Utility.getDisplayIconFilename(fileType);

        } catch (InvalidFileNameException e) {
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
        // If no path was set, the field is cleared.
        if (folderPath == null) {
            path.setText("");
        } else {
            path.setText(folderPath);
        }

    }

    @Override
    public View getRowView() {
        return null;
    }

    public void setFolderPath(final String path) {
        folderPath = path;
    }
}
