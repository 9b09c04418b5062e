/*
 * Base for settings list fragments that remember one dialog as their detail pane. When the
 * fragment is selected on an extra-large layout, that dialog is handed to the activity's detail
 * area; when it is unselected, the dialog is dismissed if it is still added.
 */
package com.prinolix.cmx.android.ui;

import android.support.v4.app.ListFragment;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.ui.dialog.LynxDialog;

public class BaseSettingsFragment extends ListFragment implements StateListener {
    /**
     * Null until a subclass calls setDetails; null means selecting or unselecting the tab leaves
     * the detail area alone.
     */
    private LynxDialog detailsFragment = null;
    protected void setDetails( LynxDialog dialog ) {
        detailsFragment = dialog;
    }

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onFragmentSelected() {
        if (getMainActivity() != null && detailsFragment != null ) {
            if ( getMainActivity().isLayoutXlarge() ) {
                getMainActivity().setDetailsFragment( detailsFragment );
            }
        }
    }

    @Override
    public void onFragmentUnselected() {
        if (detailsFragment != null && detailsFragment.isAdded()) {
            detailsFragment.dismiss();
        }
    }


}
