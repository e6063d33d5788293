/*
 * Hosts the app's tabs in a bottom navigation bar and creates a new fragment on each selection.
 * Each tab's fragment state is kept in a SparseArray keyed by menu item ID, so switching back to a
 * tab restores it. No tab is shown until the user has accepted the agreement. Until then, onResume
 * sends the user to AgreementActivity; after acceptance, it asks for any missing permissions. A
 * tel: number from a VIEW intent on a fresh start is handed to the keypad tab. The end of a
 * permission request reselects the keypad so it is rebuilt. Only the current tab's state survives
 * recreation, through the saved instance bundle.
 */
package com.lorberex.otokucall;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.lorberex.otokucall.fragment.ContactsFragment;
import com.lorberex.otokucall.fragment.FavoritesFragment;
import com.lorberex.otokucall.fragment.HistoryFragment;
import com.lorberex.otokucall.fragment.KeypadFragment;
import com.lorberex.otokucall.fragment.SettingsFragment;
import com.lorberex.otokucall.utility.CallLogUtil;
import com.lorberex.otokucall.utility.PreferenceUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Requested together in one system request; if any of them is missing, the permission dialog
     * can appear.
     */
    private static final String[] USE_PERMISSIONS = new String[] {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.CALL_PHONE
    };
    private static final int REQUEST_PERMISSION = 1;
    private static final String SELECTED_TAB = "SelectedTab";
    private static final String INSTANCE_STATE = "InstanceState";

    private BottomNavigationView bottomNavigation;
    private Fragment currentFragment;
    /**
     * Saved state per tab item ID. It is filled when a tab is left or restored from the bundle,
     * and read when that tab's fragment is created.
     */
    private SparseArray<Fragment.SavedState> savedFragmentState;
    /**
     * Number to prefill on the keypad; null when restoring from saved state or when the agreement
     * is not accepted.
     */
    private String intentNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);

        currentFragment = null;
        savedFragmentState = new SparseArray<>();

        // Without agreement no tab is selected here, so the frame stays empty.
        if (PreferenceUtil.isAgreed(this)) {
            if (savedInstanceState != null) {
                int selectTabId = savedInstanceState.getInt(SELECTED_TAB);
                Fragment.SavedState savedState = savedInstanceState.getParcelable(INSTANCE_STATE);
                // Only the tab that was current gets saved state back; other tabs start fresh
                // after recreation.
                savedFragmentState.put(selectTabId, savedState);
                intentNumber = null;
                // Selecting the item goes through onNavigationItemSelected, which applies the
                // state just stored under this ID.
                bottomNavigation.setSelectedItemId(selectTabId);
            } else {
                // Fresh start: the keypad is prefilled from the launching intent, if it carries a
                // number.
                intentNumber = getIntentTelNumber(getIntent());
                bottomNavigation.setSelectedItemId(R.id.navigation_keypad);
            }
        } else {
            intentNumber = null;
        }

        // Runs on every creation, including recreation after a configuration change.
        CallLogUtil.clearCache();
    }

    private String getIntentTelNumber(Intent intent) {
        if (intent != null) {
            if (TextUtils.equals(Intent.ACTION_VIEW, intent.getAction())) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String schema = uri.getScheme();
                    if (TextUtils.equals(schema, "tel")) {
                        // For "tel:0312345678" this returns "0312345678"; any other action or
                        // scheme yields null.
                        return uri.getSchemeSpecificPart();
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This mirrors onCreate, which restores tab state only once the agreement is accepted.
        // Until the first tab shows, as while the permission dialog is open, there is none.
        if (PreferenceUtil.isAgreed(this) && currentFragment != null) {
            // The ID and state stored here are what onCreate reads back on recreation.
            outState.putInt(SELECTED_TAB, bottomNavigation.getSelectedItemId());
            Fragment.SavedState
                    savedState = getSupportFragmentManager().saveFragmentInstanceState(currentFragment);
            outState.putParcelable(INSTANCE_STATE, savedState);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // Stays null for an item ID not listed below; then the current tab's state is still saved
        // but nothing replaces it.
        Fragment fragment = null;
        switch (itemId) {
            case R.id.navigation_contacts: {
                fragment = new ContactsFragment();
                break;
            }
            case R.id.navigation_favorites: {
                fragment = new FavoritesFragment();
                break;
            }
            case R.id.navigation_history: {
                fragment = new HistoryFragment();
                break;
            }
            case R.id.navigation_keypad: {
                fragment = new KeypadFragment();
                Bundle bundle = new Bundle();
                // This may be null.
                bundle.putString(KeypadFragment.NUMBER, intentNumber);
                fragment.setArguments(bundle);
                break;
            }
            case R.id.navigation_settings: {
                fragment = new SettingsFragment();
                break;
            }
        }


        // Runs before the new item becomes checked, so getSelectedItemId still names the tab being
        // left. isAdded guards saveFragmentInstanceState, which requires a fragment attached to
        // this manager.
        if (currentFragment != null && currentFragment.isAdded()) {
            int selectItemId = bottomNavigation.getSelectedItemId();
            Fragment.SavedState
                    savedState = getSupportFragmentManager().saveFragmentInstanceState(currentFragment);
            savedFragmentState.put(selectItemId, savedState);
        }


        if (fragment != null) {
            // get returns null for a tab never visited, so that fragment starts fresh. The state
            // must be set before the fragment is added by the transaction.
            fragment.setInitialSavedState(savedFragmentState.get(itemId));
            currentFragment = fragment;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_frame, fragment).commit();
        }

        // Returning true lets the bar mark the item as selected.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs again when AgreementActivity returns, so the permission check follows
        // acceptance.
        if (!PreferenceUtil.isAgreed(this)) {
            startActivity(new Intent(this, AgreementActivity.class));
        } else {
            requestPermission();
        }
    }

    private void requestPermission() {
        // True only if some missing permission has shouldShowRequestPermissionRationale false. A
        // missing permission whose rationale flag is true does not trigger the dialog on its own.
        boolean requestPermission = false;
        for (String permission : USE_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    requestPermission = true;
                    break;
                }
            }
        }

        if (requestPermission) {
            // The button requests all five permissions, already granted ones included.
            new AlertDialog.Builder(this).setTitle(R.string.title_permission)
                    .setMessage(R.string.message_permission)
                    .setPositiveButton(R.string.button_permission, new DialogInterface.
                            OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    USE_PERMISSIONS, REQUEST_PERMISSION);
                        }
                    }).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // The keypad is reselected whatever the grant results, so it is rebuilt after
            // permissions change.
            bottomNavigation.setSelectedItemId(R.id.navigation_keypad);
        }
    }
}
