/*
 * Renders a file entry in the backup list. It derives an icon drawable from the file name,
 * overlays the sync status through generateIcon, and fills name, date and size.
 */
package com.prinolix.cmx.android.adapter.backup;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.prinolix.cmx.android.exception.InvalidFileNameException;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.utility.Utility;

import java.util.Locale;

public class BackupFileViewHolder extends DetailBackupFileViewWrapper {

    public BackupFileViewHolder(View convertView, Context context) {
        super(convertView);
    }

    public void setNameIconImage(Asset asset, int image) {
        if (icon != null) {
            icon.setImageResource(image);
        }
    }

    public int getIconImage(Asset asset) {
        // This local shadows the inherited icon ImageView field within the method.
        int icon;

        try {
            String appTitle = asset.getName();
            // The type string is lowercased after getFileType, and a rejected name falls back to
            // the "INVALID" type's icon.
            String fileType = Utility.getFileType(appTitle).toLowerCase(Locale.getDefault());
            icon = Utility.getDisplayIconFilename(fileType);

        } catch (InvalidFileNameException e) {
            String fileType = "INVALID";
            icon = Utility.getDisplayIconFilename(fileType);
        }

        return icon;
    }

    @Override
    public void updateViewContent(Asset asset) {
        Bitmap bitmap = generateIcon(getIconImage(asset), asset);


        // Passing a Bitmap selects the inherited overload, not the drawable-id one declared above.
        setNameIconImage(asset, bitmap);

        setNameTextView(asset);
        setModifiedDateTextView(asset);
        setFileSizeTextView(asset);
    }

    @Override
    public View getRowView() {
        return null;
    }
}
