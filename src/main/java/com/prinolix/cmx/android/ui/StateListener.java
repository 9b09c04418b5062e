package com.prinolix.cmx.android.ui;

/**
 * Told by the main pager when its page becomes, or stops being, the visible one.
 */
public interface StateListener {

    void onFragmentSelected();

    void onFragmentUnselected();
}
