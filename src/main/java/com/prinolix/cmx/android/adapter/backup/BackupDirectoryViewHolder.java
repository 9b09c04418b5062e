/*
 * Renders a folder entry in the backup list with the fixed folder drawable, its name and its
 * modified date; no size is shown.
 */
package com.prinolix.cmx.android.adapter.backup;

import android.content.Context;
import android.view.View;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.network.models.Asset;

public class BackupDirectoryViewHolder extends BackupFileViewWrapper {

    public BackupDirectoryViewHolder(View convertView, Context context) {
        super(convertView);
    }

    /**
     * Overload taking a drawable id, which sets it directly instead of going through a composed
     * Bitmap.
     */
    public void setNameIconImage(Asset asset, int image) {
        if (icon != null) {
            icon.setImageResource(image);
        }
    }

    @Override
    public void updateViewContent(Asset asset) {
        setNameIconImage(asset, getIconImage());

        setNameTextView(asset);
        setModifiedDateTextView(asset);
    }

    public int getIconImage() {
        return R.drawable.ic_listview_folder_default;
    }

    @Override
    public View getRowView() {
        return null;
    }


}
