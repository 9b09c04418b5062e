/*
 * Shows two legal entries, the license and the open-source attributions, as a settings list.
 * Tapping an entry asks the main activity to show the matching dialog and stores it through
 * setDetails, so the base class can re-show or dismiss it as the tab is selected or left. While
 * visible, the fragment sets the action bar title and an up arrow, and the home button goes back.
 */
package com.prinolix.cmx.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.adapter.SettingsViewAdapter;
import com.prinolix.cmx.android.utility.Utility;

public class LegalFragment extends BaseSettingsFragment {

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // The order of this array fixes the positions tested in onListItemClick: 0 is the license
        // and 1 is the open-source attributions.
        String[] items = {
                getMainActivity().getResources().getString(R.string._license),
                getMainActivity().getResources().getString(R.string._openSource)
        };

        SettingsViewAdapter settingsAdapter = new SettingsViewAdapter(getActivity(), R.layout.fragment_settings_item, items);

        setListAdapter(settingsAdapter);

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Each branch replaces the stored dialog with the one just shown. A position outside 0 and
        // 1 keeps the previous dialog.
        if (position == 0) {
            setDetails( getMainActivity().showTerms() );
        } else if (position == 1) {
            setDetails( getMainActivity().showOpenSourceArributions() );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Back navigation runs first, and the item is still passed to super, whose result is
            // returned, so the home press is not reported as consumed here.
            getMainActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs on each switch to this page, so the title and up arrow are restored after another
        // page has changed them.
        if (isVisibleToUser) {
            ((MainActivity) getActivity()).setActioinBarTitle(R.string._legal);
            ((MainActivity) getActivity()).getActionBar().setDisplayHomeAsUpEnabled(true);
            // The custom up indicator is set only when Utility.isSDKgt18() returns true; otherwise
            // the default indicator stays.
            if (Utility.isSDKgt18()) {
                ((MainActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.ic_home_up_indicator);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Re-register with the pager adapter after being restored
        if (savedInstanceState != null) {
            // Only a restored instance, with non-null saved state, registers itself with the pager
            // adapter here; a fresh creation skips this call.
            getMainActivity().getTabPagerAdapter().setSettingsFragment(this);
        }
    }

}
