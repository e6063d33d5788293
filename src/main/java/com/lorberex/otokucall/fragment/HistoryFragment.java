/*
 * Shows a two-tab call history screen, and each tab swaps its own child fragment into the history
 * frame: position 0 shows outgoing calls and position 1 shows incoming calls. The fragment listens
 * to its own tabs, so selecting or reselecting a tab records the position and replaces the child.
 * The position is kept in the saved state bundle and selected again once the view exists, so the
 * same tab comes back after recreation.
 */
package com.lorberex.otokucall.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.lorberex.otokucall.R;
import com.lorberex.otokucall.fragment.history.BaseHistoryFragment;
import com.lorberex.otokucall.fragment.history.IncomingHistoryFragment;
import com.lorberex.otokucall.fragment.history.OutgoingHistoryFragment;
import com.google.android.material.tabs.TabLayout;

public class HistoryFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    /**
     * Bundle key under which the selected tab position is saved and restored.
     */
    private static final String SELECTED_TAB = "SelectedTab";
    private TabLayout tabLayout;
    private int selectedTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        ((Toolbar) view.findViewById(R.id.toolbar)).setTitle(R.string.title_history);
        tabLayout = view.findViewById(R.id.tab_layout);
        // TabLayout selects the first tab added on its own, before the listener below is attached,
        // so no child fragment is shown yet at this point.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_history_outgoing)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_history_incoming)));
        tabLayout.addOnTabSelectedListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tab 0 is already selected by addTab, so selecting it here arrives as a reselect, not a
        // select; a restored position of 1 arrives as a normal select.
        if (savedInstanceState != null)
            selectedTab = savedInstanceState.getInt(SELECTED_TAB);
        else
            selectedTab = 0;
        TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);
        if (tab != null) tab.select();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_TAB, selectedTab);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        showTabFragment(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Handling reselect like select is what shows the first child when tab 0 was already
        // selected before the listener existed.
        showTabFragment(tab);
    }

    /**
     * Maps the tab position to a new child fragment and replaces whatever the frame held, so only
     * one history list is attached at a time.
     */
    private void showTabFragment(TabLayout.Tab tab) {
        selectedTab = tab.getPosition();
        BaseHistoryFragment fragment = null;
        switch (selectedTab) {
            case 0:
                fragment = new OutgoingHistoryFragment();
                break;
            case 1:
                fragment = new IncomingHistoryFragment();
                break;
        }
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.history_frame, fragment)
                .commit();
    }

}
