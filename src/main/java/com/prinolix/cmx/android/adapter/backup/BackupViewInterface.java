/*
 * Contract for a holder that fills a backup row view from one Asset.
 */
package com.prinolix.cmx.android.adapter.backup;

import android.view.View;

import com.prinolix.cmx.android.network.models.Asset;

public interface BackupViewInterface {
    public void updateViewContent(Asset asset);

    public View getRowView();
}
