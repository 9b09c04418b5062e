/*
 * Adds a file size view and a download indicator view to the basic row contract, for file rows.
 */
package com.prinolix.cmx.android.adapter;

import android.database.Cursor;
import android.widget.ImageView;
import android.widget.TextView;

public interface DetailFileViewInterface extends BasicFileViewInterface {

    public void setFileSizeTextView(final Cursor cursor);

    public TextView getFileSizeTextView();

    public ImageView getDownloadIndicatorImageView();
}
