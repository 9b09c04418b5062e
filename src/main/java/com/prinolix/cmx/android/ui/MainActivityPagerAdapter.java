package com.prinolix.cmx.android.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.prinolix.cmx.android.utility.Constants;

/**
 * The main pager's three pages: Files (sync folders or a device's backup), Briefcase and Settings (or Legal).
 */
public class MainActivityPagerAdapter extends FragmentStatePagerAdapter {

    private Fragment filesFragment;
    private final BriefcaseFragment briefcaseFragment = new BriefcaseFragment();
    private BaseSettingsFragment settingsFragment = new SettingsFragment();
    private Fragment primaryFragment;
    private Fragment selectedFragment;
    /**
     * Indexed by page position: the fragment whose state the adapter saved at that position.
     */
    private final Fragment[] savedStateOwners = new Fragment[Constants.LynxMainMenu.values().length];

    public MainActivityPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
        case 0:
            return filesFragment;
        case 1:
            return briefcaseFragment;
        default:
            // Position 2 and any beyond it show the settings fragment.
            return settingsFragment;
        }
    }

    @Override
    public int getCount() {
        return Constants.LynxMainMenu.values().length;
    }

    /**
     * A page whose fragment was swapped is re-created.
     */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy that page and call getItem again, which picks up
        // the swapped-in fragment.
        return (object == filesFragment || object == briefcaseFragment || object == settingsFragment)
                ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // a swapped-in fragment starts fresh rather than with the state of the one it replaces
        if (!fragment.isAdded() && fragment != savedStateOwners[position]) {
            fragment.setInitialSavedState(null);
        }
        return fragment;
    }

    /**
     * The page's state is kept for the fragment it was saved from.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // super has saved the page's state by now; this records whose state it is.
        savedStateOwners[position] = (Fragment) object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Only recorded here; the announcement waits for finishUpdate, when the pages are
        // attached.
        primaryFragment = (Fragment) object;
    }

    /**
     * Once the pages are attached, tells the page that became visible, and the one that stopped being visible.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        // setPrimaryItem runs on every layout pass, so an unchanged page gets no callbacks.
        if (primaryFragment == selectedFragment) {
            return;
        }
        // The old page hears it was unselected before the new page hears it was selected.
        if (selectedFragment instanceof StateListener) {
            ((StateListener) selectedFragment).onFragmentUnselected();
        }
        selectedFragment = primaryFragment;
        if (selectedFragment != null) {
            selectedFragment.setUserVisibleHint(true);
        }
        if (selectedFragment instanceof StateListener) {
            ((StateListener) selectedFragment).onFragmentSelected();
        }
    }

    public Fragment getFilesFragment() {
        return filesFragment;
    }

    public void setFilesFragment(Fragment fragment) {
        filesFragment = fragment;
        // Makes the pager ask getItemPosition again, which now answers POSITION_NONE for the
        // replaced fragment.
        notifyDataSetChanged();
    }

    public BriefcaseFragment getBriefcaseFragment() {
        return briefcaseFragment;
    }

    public void setSettingsFragment(BaseSettingsFragment fragment) {
        settingsFragment = fragment;
        notifyDataSetChanged();
    }
}
