/*
 * Robolectric tests of the dialing keypad inside MainActivity: typing and deleting at the cursor,
 * the contact label for the typed number, and what the call key dials. The static helpers drive
 * the screen as a user would and are also used by MainActivityTest. type finds each key by its tag
 * and hands it to press. dial clears the field, types, taps call and reads the intent that was
 * started. Each test calls Device.setUp, then starts MainActivity from the launcher intent before
 * touching any view.
 */
package com.lorberex.otokucall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KeypadFragmentTest {

    static String number(Activity activity) {
        return ((EditText) activity.findViewById(R.id.number)).getText().toString();
    }

    static String label(Activity activity) {
        return ((TextView) activity.findViewById(R.id.label)).getText().toString();
    }

    static void press(Activity activity, int keyId) {
        View key = activity.findViewById(keyId);
        // A press is a touch down then up rather than performClick, so the keys are driven through
        // their touch handling; Device.idle then runs before any caller reads the field.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Device.idle();
    }

    /**
     * Types the digits, '*' and '#' through the keys that carry them as tags.
     */
    static void type(Activity activity, String keys) {
        View keypad = activity.findViewById(R.id.key_call).getRootView();
        for (char c : keys.toCharArray()) {
            // Only '0' to '9', '*' and '#' have tagged keys; any other character finds no view, so
            // getId fails with a NullPointerException.
            press(activity, keypad.findViewWithTag(String.valueOf(c)).getId());
        }
    }

    /**
     * Types the number, taps the call key and returns the number dialed, if any.
     */
    static Uri dial(Activity activity, String number) {
        // A long click on the back key empties the field, as keysTypeAtCursorAndBackDeletes shows,
        // so each dial starts from an empty number.
        activity.findViewById(R.id.key_back).performLongClick();
        type(activity, number);
        activity.findViewById(R.id.key_call).performClick();
        Device.idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity gives null when nothing was started, as for an empty number or
        // one held back by a confirmation dialog.
        return call == null ? null : call.getData();
    }

    @Test
    public void keysTypeAtCursorAndBackDeletes() {
        Device.setUp(true);
        Activity activity = Device.start(MainActivityTest.launcher()).get();
        EditText field = activity.findViewById(R.id.number);
        View back = activity.findViewById(R.id.key_back);
        assertEquals(View.INVISIBLE, back.getVisibility());

        type(activity, "090");
        // The long click on 0 turns the 0 just typed into '+': "090" becomes "09+".
        activity.findViewById(R.id.key_0).performLongClick();
        type(activity, "*#");
        assertEquals("09+*#", number(activity));
        assertEquals(View.VISIBLE, back.getVisibility());

        press(activity, R.id.key_back);
        assertEquals("09+*", number(activity));
        // Typing over a selection replaces it: in "09+*" positions 1 to 3 hold "9+", so 5 gives
        // "05*".
        field.setSelection(1, 3);
        type(activity, "5");
        assertEquals("05*", number(activity));
        field.setSelection(1);
        // With a bare cursor at 1, back deletes the character before it, the 0, leaving "5*".
        press(activity, R.id.key_back);
        assertEquals("5*", number(activity));
        field.setSelection(0, 1);
        press(activity, R.id.key_back);
        assertEquals("*", number(activity));

        type(activity, "12");
        // A long click on back clears everything and hides the back key again.
        back.performLongClick();
        assertEquals("", number(activity));
        assertEquals(View.INVISIBLE, back.getVisibility());
    }

    @Test
    public void typedNumberShowsItsContact() throws InterruptedException {
        Device.setUp(true);
        Device.addContact("Hanako", "はなこ", false, "0312345678");
        final Activity activity = Device.start(MainActivityTest.launcher()).get();
        type(activity, "0312345678");
        // The label is filled asynchronously, so the test waits for it; it reads the display name
        // followed by the phone type.
        Device.waitFor(() -> label(activity).equals("Hanako Mobile"));
        type(activity, "9");
        // "0312345678" plus 9 matches no contact, so the label empties.
        Device.waitFor(() -> label(activity).isEmpty());
        Device.addContact("Taro", null, false, "03123456789");
        // The label follows a contact added afterwards without further typing, so it reacts to the
        // contacts change notice.
        Device.waitFor(() -> label(activity).equals("Taro Mobile"));
        activity.findViewById(R.id.key_back).performLongClick();
        // Clearing the field clears the label at once, with no wait.
        assertEquals("", label(activity));
    }

    @Test
    public void callKeyDialsWithPrefixOrDirectAfterConfirmation() {
        Device.setUp(true);
        Activity activity = Device.start(MainActivityTest.launcher()).get();
        assertNull(dial(activity, ""));
        // A plain number is dialed in its prefixed form; 184 in front stays in front of the
        // prefix, and a number that already has the prefix is dialed as typed.
        assertEquals(Uri.parse("tel:0035312345678"), dial(activity, "0312345678"));
        assertEquals(Uri.parse("tel:1840035312345678"), dial(activity, "1840312345678"));
        assertEquals(Uri.parse("tel:0035312345678"), dial(activity, "0035312345678"));

        // 110 is a direct number: the call key only opens a confirmation dialog, and its positive
        // button dials the number without a prefix.
        assertNull(dial(activity, "110"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.message_direct),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(Uri.parse("tel:110"), shadowOf(activity).getNextStartedActivity().getData());

        // The negative button on the same dialog for 0120123456 starts no call.
        assertNull(dial(activity, "0120123456"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
