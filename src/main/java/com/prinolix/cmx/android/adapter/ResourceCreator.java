/*
 * Picks the holder that renders one cursor row into a given row view: file rows get a
 * FileViewHolder and folder rows a DirectoryViewHolder.
 */
package com.prinolix.cmx.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.db.AssetManager;

public class ResourceCreator {

    final protected View mainView;
    final protected Context context;

    public ResourceCreator(View mainView , Context context){
        this.mainView = mainView;
        this.context = context;
    }

    public ViewInterface getViewHolder(Cursor cursor) {
        ViewInterface resourceHolder;

        // type 0 is a folder, anything else is treated as a file
        if (cursor.getInt(cursor.getColumnIndex("type")) != AssetManager.TYPE_FOLDER) {
            resourceHolder = new FileViewHolder(mainView, context);
        }
        else {
            resourceHolder = new DirectoryViewHolder(mainView , context);

            // Folder rows blank the download indicator and size text, since the view may still
            // hold a file's values from earlier use.
            ImageView downloadedImageView = (ImageView) mainView.findViewById(R.id.fragment_files_item_downloaded);

            downloadedImageView.setImageBitmap(null);

            TextView sizeTextView = (TextView) mainView.findViewById(R.id.fragment_files_item_size);
            sizeTextView.setText("");

        }
        return resourceHolder;
    }

    /**
     * Always builds a directory holder, with no cursor check and without clearing the download and
     * size views.
     */
    public DirectoryViewHolder getDevicesViewHolder(){
          return new DirectoryViewHolder(mainView , context);
    }



}
