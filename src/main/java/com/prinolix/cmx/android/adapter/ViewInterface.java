/*
 * Contract for a holder that fills a row view from the current cursor position.
 */
package com.prinolix.cmx.android.adapter;

import android.database.Cursor;
import android.view.View;

public interface ViewInterface {

    void updateViewContent(Cursor cursor);
    View getRowView();
}
