package com.lorberex.otokucall.fragment;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.lorberex.otokucall.R;

/**
 * Settings tab. The switch writes "isAddBook", which PreferenceUtil.isAddBook reads.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
