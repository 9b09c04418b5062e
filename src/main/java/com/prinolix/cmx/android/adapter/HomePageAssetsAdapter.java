/*
 * Shows home page rows: each cursor row as a folder with a fixed description, then one row per
 * device with the desktop icon and its platform type. getView handles device positions itself,
 * because CursorAdapter only knows the cursor rows. Cursor positions go through the base getView
 * to newView and bindView, and both row kinds are filled by updateView.
 */
package com.prinolix.cmx.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.model.Device;

public class HomePageAssetsAdapter extends AssetsCursorAdapter  {

    private static final int UNSET_VIEW_TYPE = -1;

    public HomePageAssetsAdapter(final Context context, final Cursor c, final int flags) {
        // ignoreDisabledItems is false, and the view type -1 matches none of the base constants,
        // so newView and bindView are overridden here.
        super(context, c, flags, false,  UNSET_VIEW_TYPE);
    }    

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();
        final View view = inflater.inflate(R.layout.fragment_files_item_home_sync, parent, false);
        holder.setMainView(view);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final String folderName = cursor.getString(cursor.getColumnIndex("name"));
        final Resources res = context.getResources();

        // Every cursor row gets the folder icon and the root folder description, whatever its
        // type.
        updateView(view,folderName, R.drawable.ic_listview_folder_default,res.getString(R.string._root_folder_description));
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;

        // Example: with 3 cursor rows and 2 devices, positions 3 and 4 map through getItem to
        // devices[0] and devices[1].
        if (!isSearchMode() && position >= super.getAssetsCount()) {
            final Device device = (Device) getItem(position);
            
            // A recycled view that is passed in is reused as it is; a new device row is inflated
            // only when there is none.
            if(convertView == null){
                view = inflater.inflate(R.layout.fragment_files_item_home_device, parent,false);
            }
            
           updateView(view,device.getName(),R.drawable.ic_desktop,device.getPlatformType());

        } else {
            view = super.getView(position, convertView, parent);
        }
        return view;
    }
    
    private void updateView(View homeItemView, String itemTitle, int iconResource, String itemSubText){
        // Folder name
        final TextView folderNameView = (TextView) homeItemView.findViewById(R.id.fragment_files_item_title);
        folderNameView.setText(itemTitle);

        // Icon
        final ImageView iconView = (ImageView) homeItemView.findViewById(R.id.fragment_files_item_icon);
        iconView.setImageResource(iconResource);

        // Description
        final TextView descriptionView = (TextView) homeItemView.findViewById(R.id.fragment_files_item_subtext);
        descriptionView.setText(itemSubText);
    }

}
