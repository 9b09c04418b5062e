/*
 * Extends the basic row wrapper with a size field and a download indicator view, and builds file
 * icons that carry a sync-status badge. generateIcon decodes the file icon, asks getOverlay which
 * badge the row's status calls for, and combines both into a larger bitmap when a badge applies.
 */
package com.prinolix.cmx.android.adapter;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.utility.Utility;

/**
 * This view wrapper is to add SIZE field to the view
 * 
 */
public abstract class DetailFileViewWrapper extends BasicFileViewWrapper implements
        DetailFileViewInterface {

    private final static String dateSizeSeparator = " - ";

    protected final TextView fileSize;

    private final ImageView downloadIndicator;

    public DetailFileViewWrapper(final View rowView) {
        super(rowView);
        fileSize = (TextView) rowView.findViewById(R.id.fragment_files_item_size);
        downloadIndicator = (ImageView) rowView
                .findViewById(R.id.fragment_files_item_downloaded);

    }

    @Override
    public TextView getFileSizeTextView() {
        return fileSize;
    }

    @Override
    public void setFileSizeTextView(final Cursor cursor) {
        // The size column is read as text and parsed to a long before formatting; a null or
        // non-numeric value throws NumberFormatException.
        String fileSizeText = dateSizeSeparator;
        fileSizeText += Utility.formatSize(Long.parseLong(cursor.getString(cursor
                .getColumnIndex("size"))));
        fileSize.setText(fileSizeText);

    }

    @Override
    public ImageView getDownloadIndicatorImageView() {
        return downloadIndicator;
    }

    private int getOverlay(final Cursor cursor) {

        // Backup assets never get a badge; the column check lets cursors without backupAssetFlag
        // fall through to the status switch.
        if (cursor.getColumnIndex("backupAssetFlag") > -1
                && cursor.getInt(cursor.getColumnIndex("backupAssetFlag")) == 1) {
            return 0;
        }

        // 0 means no badge; locally modified rows and rows deleted on the server share the
        // modified badge.
        switch (cursor.getInt(cursor.getColumnIndex("status"))) {
            case AssetManager.REVISION_CONTENT_INSYNC:
                return R.drawable.ic_listview_in_sync;

            case AssetManager.REVISION_MODIFIED_LOCALY:
                return R.drawable.ic_listview_modified;

            case AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC:
                return R.drawable.ic_listview_out_of_sync;

            case AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC_MODIFIED:
                return R.drawable.ic_listview_modified_out_of_sync;

            case AssetManager.REVISION_DELETED_ON_SERVER:
                return R.drawable.ic_listview_modified;

            default:
                return 0;
        }
    }

    /**
     * Draws the sync status overlay onto the lower right corner of the file icon
     */
    protected Bitmap generateIcon(final int icon, final Cursor cursor) {
        // Decoded with the icon view's resources, so the row layout must contain the icon view.
        final Bitmap fileBitmap = BitmapFactory.decodeResource(this.icon.getResources(), icon);

        final int overlay = getOverlay(cursor);
        if (overlay == 0) {
            return fileBitmap;
        }

        final Bitmap overlayBitmap = BitmapFactory.decodeResource(this.icon.getResources(), overlay);

        // The canvas grows by half the badge size so the badge can hang past the corner. For
        // example, a 48x48 icon with a 24x24 badge gives a 60x60 bitmap, with the badge drawn at
        // 36,36 and centred on the icon's lower right corner.
        final int fileIconWidth = fileBitmap.getWidth() + (int) (overlayBitmap.getWidth() / 2.0);
        final int fileIconHeight = fileBitmap.getHeight() + (int) (overlayBitmap.getHeight() / 2.0);

        final int bitmapX = fileBitmap.getWidth() - (int) (overlayBitmap.getWidth() / 2.0);
        final int bitmapY = fileBitmap.getHeight() - (int) (overlayBitmap.getHeight() / 2.0);

        final Bitmap bmOverlay = Bitmap.createBitmap(fileIconWidth, fileIconHeight,
                fileBitmap.getConfig());

        final Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(fileBitmap, 0, 0, null);
        canvas.drawBitmap(overlayBitmap, bitmapX, bitmapY, null);

        return bmOverlay;
    }

}
