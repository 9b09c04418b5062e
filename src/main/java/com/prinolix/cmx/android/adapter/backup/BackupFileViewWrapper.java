/*
 * Base holder for backup rows that looks up the icon, title and date views from the row and fills
 * them from an Asset. Any of these views may be missing from the layout, so the setters skip a
 * null view.
 */
package com.prinolix.cmx.android.adapter.backup;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.utility.DateUtility;

import java.text.ParseException;

public abstract class BackupFileViewWrapper implements BackupFileViewInterface {


    protected final ImageView icon;
    private final TextView title;

    private final TextView fileModifiedDate;

    /**
     * BackupViewAdapter builds a new holder on each getView, so these lookups run on every bind.
     */
    public BackupFileViewWrapper(View convertView) {
        icon = (ImageView) convertView.findViewById(R.id.fragment_files_item_icon);
        title = (TextView) convertView.findViewById(R.id.fragment_files_item_title);
        fileModifiedDate = (TextView) convertView.findViewById(R.id.fragment_files_item_date);
    }

    @Override
    public void setModifiedDateTextView(Asset asset) {
        // An unparseable modified time leaves the date empty instead of failing the row.
        if (fileModifiedDate != null) {
            try {
                String modifiedDate = DateUtility.parseDate(asset.getModifiedWhen());
                fileModifiedDate.setText(modifiedDate);
            } catch (ParseException e) {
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
    public void setNameTextView(Asset asset) {
        if (title != null) {
            title.setText(asset.getName());
        }
    }

    @Override
    public void setNameIconImage(Asset asset, Bitmap image) {
        // Goes through getNameIconImage, so a subclass overriding that getter changes which view
        // receives the Bitmap.
        if (getNameIconImage() != null) {
            getNameIconImage().setImageBitmap(image);
        }
    }

}
