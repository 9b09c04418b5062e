/*
 * Extends the backup row contract with the size text view, the download indicator view and filling
 * the size from an Asset.
 */
package com.prinolix.cmx.android.adapter.backup;

import android.widget.ImageView;
import android.widget.TextView;

import com.prinolix.cmx.android.network.models.Asset;

public interface DetailBackupFileViewInterface extends BackupFileViewInterface {

    public TextView getFileSizeTextView();

    public ImageView getDownloadIndicatorImageView();

    public void setFileSizeTextView(Asset asset);
}
