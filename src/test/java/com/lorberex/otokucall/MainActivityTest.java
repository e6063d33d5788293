/*
 * Robolectric tests of MainActivity as a whole: the agreement gate, the permission request, tel:
 * links, the bottom tabs and the settings switch. Each test prepares the app with Device.setUp,
 * starts the activity through Device.start and drives it through its ActivityController or direct
 * view calls. KeypadFragmentTest's helpers are reused here to type and read the number. launcher,
 * shown and select serve the tests here and in KeypadFragmentTest.
 */
package com.lorberex.otokucall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lorberex.otokucall.fragment.ContactsFragment;
import com.lorberex.otokucall.fragment.FavoritesFragment;
import com.lorberex.otokucall.fragment.HistoryFragment;
import com.lorberex.otokucall.fragment.KeypadFragment;
import com.lorberex.otokucall.fragment.SettingsFragment;
import com.lorberex.otokucall.utility.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The intent a home-screen launch delivers; KeypadFragmentTest also starts MainActivity with
     * it.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * The fragment now in the main frame, or null when none has been added.
     */
    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    static void select(MainActivity activity, int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(itemId);
        // Setting the selected item runs the same selection handling as a tap; idling lets the
        // fragment change finish before the caller checks it.
        Device.idle();
    }

    @Test
    public void agreementGateOpensAgreementOnEveryResumeUntilAgreed() {
        // With false, the agreement is not yet accepted, so the activity starts AgreementActivity
        // and shows no fragment.
        Application app = Device.setUp(false);
        ActivityController<MainActivity> main = Device.start(launcher());
        assertNull(shown(main.get()));
        assertEquals(AgreementActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming opens the agreement again, so the check runs on every resume, not
        // only at creation.
        main.pause().resume();
        assertEquals(AgreementActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // A separate AgreementActivity; its agree button stores the agreement in preferences and
        // finishes that activity.
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        agreement.findViewById(R.id.agree).performClick();
        assertTrue(PreferenceUtil.isAgreed(app));
        assertTrue(agreement.isFinishing());

        main.pause().resume();
        // Once the agreement is accepted, resuming starts no activity and shows a dialog instead.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Leaving while the permission dialog is open saves no tab.
        main.pause().stop().saveInstanceState(new Bundle());
    }

    @Test
    public void missingPermissionAsksForAllFiveThenShowsKeypad() {
        Application app = Device.setUp(true);
        // Only CALL_PHONE is denied, yet the request that follows asks for every entry of
        // Device.PERMISSIONS.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        MainActivity activity = Device.start(launcher()).get();
        Fragment keypad = shown(activity);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_permission),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(Device.PERMISSIONS, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{0, 0, 0, 0, PackageManager.PERMISSION_GRANTED});
        Device.idle();
        assertTrue(shown(activity) instanceof KeypadFragment);
        // After the grant, the keypad is replaced by a new instance rather than kept.
        assertNotSame(keypad, shown(activity));
    }

    @Test
    public void telLinkFillsKeypadAndDialsOnceWithPrefix() {
        Device.setUp(true);
        // A VIEW intent with a tel: URI both fills the keypad and starts an ACTION_CALL at once,
        // with the prefix added.
        ActivityController<MainActivity> main = Device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0312345678")));
        assertEquals("0312345678", KeypadFragmentTest.number(main.get()));
        Intent call = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:0035312345678"), call.getData());

        // After recreation the number is restored but no second call is started, so the link is
        // acted on only once.
        main.recreate();
        Device.idle();
        assertEquals("0312345678", KeypadFragmentTest.number(main.get()));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void tabsShowTheirFragmentAndKeepState() {
        Device.setUp(true);
        ActivityController<MainActivity> main = Device.start(launcher());
        MainActivity activity = main.get();
        assertTrue(shown(activity) instanceof KeypadFragment);
        KeypadFragmentTest.type(activity, "03");
        select(activity, R.id.navigation_contacts);
        assertTrue(shown(activity) instanceof ContactsFragment);
        select(activity, R.id.navigation_favorites);
        assertTrue(shown(activity) instanceof FavoritesFragment);
        select(activity, R.id.navigation_settings);
        assertTrue(shown(activity) instanceof SettingsFragment);
        select(activity, R.id.navigation_keypad);
        // The typed "03" survives switching through the other tabs and back.
        assertEquals("03", KeypadFragmentTest.number(activity));
        select(activity, R.id.navigation_history);
        assertTrue(shown(activity) instanceof HistoryFragment);

        // Recreation brings back both the history fragment and its selected navigation item.
        main.recreate();
        Device.idle();
        assertTrue(shown(main.get()) instanceof HistoryFragment);
        assertEquals(R.id.navigation_history,
                ((BottomNavigationView) main.get().findViewById(R.id.bottom_navigation)).getSelectedItemId());
    }

    @Test
    public void settingsSwitchTurnsOffAddingNumbers() {
        Application app = Device.setUp(true);
        MainActivity activity = Device.start(launcher()).get();
        select(activity, R.id.navigation_settings);
        RecyclerView list = ((SettingsFragment) shown(activity)).getListView();
        // The first row of the settings list holds the switch for adding numbers, which starts out
        // checked.
        SwitchCompat toggle = list.getChildAt(0).findViewById(R.id.switchWidget);
        assertTrue(toggle.isChecked());
        assertTrue(PreferenceUtil.isAddBook(app));

        // Clicking the row, not the switch itself, turns the preference off and leaves the redrawn
        // switch unchecked.
        list.getChildAt(0).performClick();
        Device.idle();
        assertFalse(PreferenceUtil.isAddBook(app));
        assertFalse(((SwitchCompat) list.getChildAt(0).findViewById(R.id.switchWidget)).isChecked());
    }
}
