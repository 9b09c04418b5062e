/*
 * Declares how a file row wrapper fills its name, icon and modified-date views from a cursor row,
 * and exposes the name and icon views.
 */
package com.prinolix.cmx.android.adapter;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

public interface BasicFileViewInterface extends ViewInterface {

    public void setModifiedDateTextView(final Cursor cursor);

    public TextView getNameTextView();

    public void setNameTextView(final Cursor cursor);

    public ImageView getNameIconImage();

    public void setNameIconImage(Cursor cursor, Bitmap icon);
}
