/*
 * Chooses the holder for one backup row from the Asset's type string: "FOLDER" in any letter case
 * gives a BackupDirectoryViewHolder, and any other type gives a BackupFileViewHolder.
 */
package com.prinolix.cmx.android.adapter.backup;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.network.models.Asset;

public class ResourceCreator {

    final protected View mainView;
    final protected Context context;

    public ResourceCreator(View mainView , Context context){
        this.mainView = mainView;
        this.context = context;
    }

    public BackupViewInterface getBackupViewHolder(Asset asset) {
        BackupViewInterface resourceHolder;

        if(asset.getType().equalsIgnoreCase("FOLDER")) {
            resourceHolder = new BackupDirectoryViewHolder(mainView , context);
            // Folder rows blank the download indicator and size because BackupViewAdapter reuses
            // convertView, so the view may still show a file's values.
            ImageView downloadedImageView = (ImageView) mainView.findViewById(R.id.fragment_files_item_downloaded);

            downloadedImageView.setImageBitmap(null);

            TextView sizeTextView = (TextView) mainView.findViewById(R.id.fragment_files_item_size);
            sizeTextView.setText("");

        } else {
            // File holders fill the size themselves, so nothing is cleared here.
            resourceHolder = new BackupFileViewHolder(mainView, context);
        }

        return resourceHolder;
    }
}
