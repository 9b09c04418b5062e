/*
 * Renders one search result row from a cursor. The icon comes from the folder flag or the file
 * name's type and is composed by generateIcon, followed by name, date, size and an optional folder
 * path. The path text comes from setFolderPath, which must be called before updateViewContent for
 * it to appear.
 */
package com.prinolix.cmx.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.exception.InvalidFileNameException;
import com.prinolix.cmx.android.utility.Utility;

import java.util.Locale;

public class SearchViewHolder extends DetailFileViewWrapper {

    /**
     * Path label found in the row by id; it is set only from folderPath.
     */
    private final TextView path;
    private String folderPath = null;

    public SearchViewHolder(View convertView, Context context) {
        super(convertView);

        path = (TextView) convertView.findViewById(R.id.fragment_files_item_path);

    }

    public int getIconImage(Cursor cursor) {
        int icon;
        String fileType = null;

        if (this.isFolder(cursor)) {
            icon = R.drawable.ic_listview_folder_default;
        }
        else {

            // The name is lowercased with the default locale before its type is derived, and a
            // name that getFileType rejects maps to the "INVALID" type and its icon.
            try {
                String appTitle = cursor.getString(cursor.getColumnIndex("name"));
                fileType = Utility.getFileType(appTitle.toLowerCase(Locale.getDefault()));
            } catch (InvalidFileNameException e) {
                fileType = "INVALID";
            }
            icon = Utility.getDisplayIconFilename(fileType);
        }

        return icon;
    }


    @Override
    public void updateViewContent(Cursor cursor) {
        Bitmap bitmap = generateIcon(getIconImage(cursor), cursor);

        setNameIconImage(cursor, bitmap);

        setNameTextView(cursor);
        setModifiedDateTextView(cursor);
        setFileSizeTextView(cursor);

        // With no folder path set, the path view keeps whatever text it already had.
        if (folderPath != null) {
            path.setText(folderPath);
        }
    }

    public void setFolderPath(String aFolderPath) {
        folderPath = aFolderPath;
    }

    @Override
    public void setFileSizeTextView(Cursor cursor) {
        // Folders show no size; for files the size column is read as a string and parsed as a long
        // before formatting.
        if (this.isFolder(cursor)) {
            fileSize.setText("");
        }
        else {
            long size = Long.parseLong(cursor.getString(cursor.getColumnIndex("size")));
            String sizeStr = Utility.formatSize(size);
            fileSize.setText(sizeStr);
        }
    }

    public boolean isFolder(Cursor cursor) {
        return (cursor.getInt(cursor.getColumnIndex("type")) == AssetManager.TYPE_FOLDER);
    }

    @Override
    public View getRowView() {
        return null;
    }
}
