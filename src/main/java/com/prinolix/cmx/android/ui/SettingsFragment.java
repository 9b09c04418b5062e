/*
 * Shows the top-level settings list of four entries: about, connection settings, legal and
 * troubleshooting. Positions 0 to 2 open a screen through the main activity and then clear its
 * detail fragment. Position 3 opens the troubleshooting dialog, which is stored as this fragment's
 * detail only on extra-large layouts. When the page becomes visible, it sets the settings title.
 */
package com.prinolix.cmx.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.adapter.SettingsViewAdapter;

public class SettingsFragment extends BaseSettingsFragment {

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // The array order is the contract for onListItemClick: index 0 about, 1 connection
        // settings, 2 legal, 3 troubleshooting.
        String[] items = {
                getMainActivity().getResources().getString(R.string._about),
                getMainActivity().getResources().getString(R.string._connectionSettings),
                getMainActivity().getResources().getString(R.string._legal),
                getMainActivity().getResources().getString(R.string._troubleshooting)
        };

        SettingsViewAdapter settingsAdapter = new SettingsViewAdapter(getActivity(), R.layout.fragment_settings_item, items);

        setListAdapter(settingsAdapter);

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id){
        super.onListItemClick(l, v, position, id);
        // single or double panel mode
        MainActivity mainActivity = getMainActivity();
        // getMainActivity casts getActivity, which is null once the fragment is detached, so a
        // late click does nothing.
        if (mainActivity == null) {
            return;
        }

        // On extra-large layouts, any entry except troubleshooting drops the stored dialog, so a
        // later onFragmentSelected does not bring back a dialog the user has left. Position 3
        // replaces the stored dialog below instead.
        if(position != 3 && mainActivity.isLayoutXlarge())
            setDetails( null );

        if ( position == 0 ) {
            mainActivity.showAbout();
            mainActivity.clearDetailFragment();
        } else if (position == 1){
            mainActivity.showConnectionSettings();
            mainActivity.clearDetailFragment();
        } else if (position == 2){
            mainActivity.showLegal();
            mainActivity.clearDetailFragment();
        } else if (position == 3){
            TroubleShootingDialog troubleShootingDialog = mainActivity.showTroubleShooting();
            // On a smaller layout the dialog is shown but not stored. For example, tapping
            // position 3 on a phone leaves detailsFragment as it was, so onFragmentUnselected will
            // not dismiss this dialog.
            if (mainActivity.isLayoutXlarge()){
                setDetails( troubleShootingDialog );
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            getMainActivity().setActioinBarTitle(R.string.title_settings);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Re-register with the pager adapter after being restored
        if (savedInstanceState != null) {
            // As in LegalFragment, only a restored instance re-registers as the pager's settings
            // fragment.
            getMainActivity().getTabPagerAdapter().setSettingsFragment(this);
        }
    }


}
