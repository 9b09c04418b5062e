/*
 * Contract for a backup row holder that exposes its name and icon views and fills name, icon and
 * modified date from an Asset.
 */
package com.prinolix.cmx.android.adapter.backup;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinolix.cmx.android.network.models.Asset;

public interface BackupFileViewInterface extends BackupViewInterface {

    public TextView getNameTextView();

    public ImageView getNameIconImage();

    public void setNameTextView(Asset asset);

    public void setNameIconImage(Asset asset, Bitmap image);

    public void setModifiedDateTextView(Asset asset);
}
