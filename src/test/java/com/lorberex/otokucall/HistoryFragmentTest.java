/*
 * Covers the history tab: grouping of outgoing and incoming calls into rows, their labels, times
 * and marks, opening a contact or a number on tap, multi-selection with confirmed deletion, and
 * live updates from new calls and contact edits. Call dates are offsets from NOW, so the newest
 * call's formatted time can be compared with TimestampUtil's output. waitForNames looks the list
 * up on every poll and tolerates it missing, then requires the row names to equal the expected
 * ones exactly and in order.
 */
package com.lorberex.otokucall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.lorberex.otokucall.utility.CallLogUtil;
import com.lorberex.otokucall.utility.TimestampUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
    /**
     * Fixed once for the class, so every test dates its calls against the same moment.
     */
    private static final long NOW = System.currentTimeMillis();

    private static MainActivity openHistory() {
        MainActivity activity = Device.start(MainActivityTest.launcher()).get();
        MainActivityTest.select(activity, R.id.navigation_history);
        return activity;
    }

    private static ListView waitForNames(MainActivity activity, String... names) throws InterruptedException {
        Device.waitFor(() -> {
            ListView list = activity.findViewById(R.id.history_list);
            return list != null && list.getAdapter() != null
                    && Device.texts(list, R.id.name).equals(Arrays.asList(names));
        });
        return activity.findViewById(R.id.history_list);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void clickActionItem(MainActivity activity, String title) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window for the visible title, clicks the first match and idles so the
        // click's effects run.
        activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Device.idle();
    }

    private static int outgoingRows(Application app) {
        return CallLogUtil.getCallLogs(app, CallLogUtil.CallLogDirection.OUTGOING).size();
    }

    @Test
    public void historyGroupsCallsInTwoTabs() throws InterruptedException {
        Device.setUp(true);
        Device.addContact("Hanako", "はなこ", false, "0312345678");
        Device.addCall("0312345678", CallLog.Calls.OUTGOING_TYPE, NOW - 1000);
        // The contact's number with and without the prefix merges into one row "Hanako (2)", the
        // unknown number in both forms into "0399999999 (2)", and "-1" shows as "Unknown"; the
        // count appears only for groups of more than one call.
        Device.addCall("0035312345678", CallLog.Calls.OUTGOING_TYPE, NOW);
        Device.addCall("0399999999", CallLog.Calls.OUTGOING_TYPE, NOW - 2000);
        Device.addCall("0035399999999", CallLog.Calls.OUTGOING_TYPE, NOW - 3000);
        Device.addCall("-1", CallLog.Calls.OUTGOING_TYPE, NOW - 4000);
        Device.addCall("0311112222", CallLog.Calls.INCOMING_TYPE, NOW);
        Device.addCall("-2", CallLog.Calls.MISSED_TYPE, NOW - 1000);
        MainActivity activity = openHistory();
        ListView list = waitForNames(activity, "Hanako (2)", "0399999999 (2)", "Unknown");
        // Rows for numbers with no contact carry the label "Unknown".
        assertEquals(Arrays.asList("Mobile", "Unknown", "Unknown"), Device.texts(list, R.id.label));
        assertEquals(TimestampUtil.format(activity, new Date(NOW)).toString(),
                ((TextView) row(list, 0).findViewById(R.id.time)).getText().toString());
        // The first row's newest call used the prefixed number, the second row's did not.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.mark).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.mark).getVisibility());

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        // The second tab holds the incoming and the missed call; "-2" shows as "No number".
        list = waitForNames(activity, "0311112222", "No number");
        assertEquals(0xFF212121, ((TextView) row(list, 0).findViewById(R.id.name)).getCurrentTextColor());
        // The missed call's name is drawn in a different color from the incoming one.
        assertEquals(0xFFD32F2F, ((TextView) row(list, 1).findViewById(R.id.name)).getCurrentTextColor());

        MainActivityTest.select(activity, R.id.navigation_keypad);
        // Leaving the tab and coming back keeps the incoming tab selected.
        MainActivityTest.select(activity, R.id.navigation_history);
        waitForNames(activity, "0311112222", "No number");
    }

    @Test
    public void tappingARowOpensTheContactOrTheNumber() throws InterruptedException {
        Device.setUp(true);
        long id = Device.addContact("Hanako", "はなこ", false, "0312345678");
        Device.addCall("0035312345678", CallLog.Calls.OUTGOING_TYPE, NOW);
        Device.addCall("0035399999999", CallLog.Calls.OUTGOING_TYPE, NOW - 1000);
        MainActivity activity = openHistory();
        ListView list = waitForNames(activity, "Hanako", "0399999999");

        // A contact row passes the contact URI under LOOKUP_URI; an unknown row passes the number
        // as stored, still prefixed, under PHONE_NUMBER.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + id,
                intent.getParcelableExtra(ContactDetailActivity.LOOKUP_URI).toString());
        list.performItemClick(null, 1, 0);
        intent = shadowOf(activity).getNextStartedActivity();
        assertNull(intent.getParcelableExtra(ContactDetailActivity.LOOKUP_URI));
        assertEquals("0035399999999", intent.getStringExtra(ContactDetailActivity.PHONE_NUMBER));
    }

    @Test
    public void selectedCallsAreDeletedAfterConfirmation() throws InterruptedException {
        Application app = Device.setUp(true);
        Device.addCall("0311112222", CallLog.Calls.OUTGOING_TYPE, NOW);
        Device.addCall("0311112222", CallLog.Calls.OUTGOING_TYPE, NOW - 1000);
        Device.addCall("0035311112222", CallLog.Calls.OUTGOING_TYPE, NOW - 2000);
        Device.addCall("0322223333", CallLog.Calls.OUTGOING_TYPE, NOW - 3000);
        Device.addCall("0333334444", CallLog.Calls.OUTGOING_TYPE, NOW - 4000);
        MainActivity activity = openHistory();
        // The first three calls are one number in both forms, so they form a single row of 3.
        ListView list = waitForNames(activity, "0311112222 (3)", "0322223333", "0333334444");

        // A long press on the first row starts the selection.
        View first = list.getChildAt(0);
        long down = SystemClock.uptimeMillis();
        // Only a down event is sent; idling for twice the long-press timeout lets the long press
        // fire without a release.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, first.getWidth() / 2f, first.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        // Selection mode hides the app bar, shows the check boxes and hides the mark.
        assertEquals(View.GONE, activity.findViewById(R.id.appbar_layout).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.check).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.mark).getVisibility());

        // Adding row 1 selects rows holding 3 + 1 = 4 calls, hence "Delete 4 calls?".
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        clickActionItem(activity, "Delete");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete 4 calls?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancelling deletes nothing, so three outgoing groups remain.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertEquals(3, outgoingRows(app));

        // Select all checks the three rows, then clicking row 2 unchecks it, leaving the same four
        // calls.
        clickActionItem(activity, "Select all");
        assertEquals(3, list.getCheckedItemCount());
        list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));
        clickActionItem(activity, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deletes those four calls, leaving only the last number, and selection mode
        // ends with the app bar shown again.
        waitForNames(activity, "0333334444");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appbar_layout).getVisibility());
    }

    @Test
    public void newCallsAndContactEditsShowWhileTheHistoryShows() throws InterruptedException {
        Device.setUp(true);
        long id = Device.addContact("Hanako", "はなこ", false, "0312345678");
        MainActivity activity = openHistory();
        // Waiting for the empty list first makes the new call arrive as a change while the history
        // shows.
        waitForNames(activity);
        Device.addCall("0312345678", CallLog.Calls.OUTGOING_TYPE, NOW);
        waitForNames(activity, "Hanako");
        Device.rename(id, "Hanako Sato");
        // The contact rename alone updates the name on the history row.
        waitForNames(activity, "Hanako Sato");
    }
}
