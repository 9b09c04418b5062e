/*
 * Base row wrapper that looks up the icon, title and date views once from a row view and fills
 * them from the current cursor row. AssetsCursorAdapter uses the three view-type constants here to
 * pick layouts and wrappers. Subclasses add their own views and implement updateViewContent, which
 * calls these setters.
 */
package com.prinolix.cmx.android.adapter;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.utility.DateUtility;

import java.text.ParseException;

/**
 * This class is abstract base class for other views
 * 
 */
public abstract class BasicFileViewWrapper implements BasicFileViewInterface {

    public static final int FILES_VIEW = 0;

    public static final int BRIEFCASE_VIEW = 1;

    public static final int SELECTION_DIALOG = 2;

    protected final ImageView icon;

    private final TextView title;

    private final TextView fileModifiedDate;

    public BasicFileViewWrapper(final View rowView) {
        // Any of these lookups returns null when the row layout lacks the id, which is why each
        // setter checks its view first.
        icon = (ImageView) rowView.findViewById(R.id.fragment_files_item_icon);

        title = (TextView) rowView.findViewById(R.id.fragment_files_item_title);

        fileModifiedDate = (TextView) rowView.findViewById(R.id.fragment_files_item_date);

    }

    @Override
    public void setModifiedDateTextView(final Cursor cursor) {
        // A modifiedWhen value that DateUtility cannot parse leaves the date empty instead of
        // failing the bind.
        if (fileModifiedDate != null) {
            try {
                fileModifiedDate.setText(DateUtility.parseDate(cursor.getString(cursor.getColumnIndex("modifiedWhen"))));
            } catch (final ParseException e) {
                fileModifiedDate.setText("");
            }
        }

    }

    @Override
    public TextView getNameTextView() {
        return title;
    }

    @Override
    public ImageView getNameIconImage() {
        return icon;
    }

    @Override
    public void setNameTextView(final Cursor cursor) {
        if (title != null) {
            title.setText(cursor.getString(cursor.getColumnIndex("name")));
        }
    }

    @Override
    public void setNameIconImage(final Cursor cursor, final Bitmap icon) {
        // The cursor is not used; the given bitmap is shown as it is.
        if (getNameIconImage() != null) {
            getNameIconImage().setImageBitmap(icon);
        }

    }

}
