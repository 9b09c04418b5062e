/*
 * Adds size and download indicator views to the backup row base and builds file icons with a sync
 * status badge. getOverlay maps the asset's revision status to a badge drawable. generateIcon then
 * draws that badge over the bottom-right corner of the source icon on a larger canvas.
 */
package com.prinolix.cmx.android.adapter.backup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.utility.Utility;

public abstract class DetailBackupFileViewWrapper extends BackupFileViewWrapper implements DetailBackupFileViewInterface {

    protected final TextView fileSize;
    private final ImageView downloadIndicator;

    public DetailBackupFileViewWrapper(View convertView) {
        super(convertView);
        fileSize = (TextView) convertView.findViewById(R.id.fragment_files_item_size);
        downloadIndicator = (ImageView) convertView.findViewById(R.id.fragment_files_item_downloaded);
    }

    @Override
    public TextView getFileSizeTextView() {
        return fileSize;
    }

    @Override
    public void setFileSizeTextView(Asset asset) {

        String sizeStr = Utility.formatSize(asset.getSize());
        fileSize.setText(sizeStr);
    }

    @Override
    public ImageView getDownloadIndicatorImageView() {
        return downloadIndicator;
    }



    // Maps the asset's revision status to its sync overlay drawable, 0 for none
    private int getOverlay(Asset asset) {

        // Locally modified and deleted-on-server statuses share the modified badge.
        if(asset.getRevisionStatus() == AssetManager.REVISION_CONTENT_INSYNC) {
            return R.drawable.ic_listview_in_sync;
        }
        else if (asset.getRevisionStatus() == AssetManager.REVISION_MODIFIED_LOCALY) {
            return R.drawable.ic_listview_modified;
        }

        else if (asset.getRevisionStatus() == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC) {
            return R.drawable.ic_listview_out_of_sync;
        }

        else if (asset.getRevisionStatus() == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC_MODIFIED) {
            return R.drawable.ic_listview_modified_out_of_sync;
        }

        else if (asset.getRevisionStatus() == AssetManager.REVISION_DELETED_ON_SERVER) {
            return R.drawable.ic_listview_modified;
        }

        return 0;
    }

    protected Bitmap generateIcon(int source_icon_resource_id, Asset asset) {
        Bitmap source = BitmapFactory.decodeResource(icon.getResources(), source_icon_resource_id);
        int overlayResourceIcon = getOverlay(asset);

        // With no badge, the decoded source is returned as is and no new Bitmap is made.
        if (overlayResourceIcon == 0) {
            return source;
        }

        Bitmap overlay = BitmapFactory.decodeResource(icon.getResources(), overlayResourceIcon);
        // The canvas grows by half the badge size so the badge's center lands on the source's
        // bottom-right corner: a 48x48 icon with a 24x24 badge gives a 60x60 canvas and offsets of
        // 36, so the badge spans 36 to 60. Halves are truncated, so a 25-pixel badge counts as 12.
        int width = source.getWidth() + (int)(overlay.getWidth()/2.00);
        int height = source.getHeight() + (int)(overlay.getHeight()/2.00);
        int leftOffset = source.getWidth() - (int)(overlay.getWidth()/2.00);
        int topOffset = source.getHeight() - (int)(overlay.getHeight()/2.00);
        // The combined image uses the source's pixel config, and the source is drawn first so the
        // badge paints over it.
        Bitmap comboImage = Bitmap.createBitmap(width, height, source.getConfig());
        Canvas canvas = new Canvas(comboImage);
        canvas.drawBitmap(source, 0, 0, null);
        canvas.drawBitmap(overlay, leftOffset, topOffset, null);
        return comboImage;
    }
}
