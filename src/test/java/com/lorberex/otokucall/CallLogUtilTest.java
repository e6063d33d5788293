/*
 * Checks CallLogUtil against call-log rows inserted through Device: how consecutive calls to one
 * contact or one number merge into groups, which stored values win over the contact, how the
 * direction filters and caps the list, and how special numbers are displayed. Each test starts
 * from freshly registered providers with all permissions granted and an emptied CallLogUtil cache.
 * Groups are read back as "name:size" text, so an ordering or merging slip shows up in a single
 * assertion.
 */
package com.lorberex.otokucall;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.lorberex.otokucall.utility.CallLogUtil;
import com.lorberex.otokucall.utility.CallLogUtil.CallLogData;
import com.lorberex.otokucall.utility.CallLogUtil.CallLogDirection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CallLogUtilTest {
    private Application app;

    @Before
    public void setUp() {
        // Passing true stores the agreement and grants every permission in Device.PERMISSIONS, so
        // both the call log and the contacts can be read.
        app = Device.setUp(true);
        // Drops anything CallLogUtil cached earlier, so lookups made in a previous test cannot
        // answer for this one.
        CallLogUtil.clearCache();
    }

    /**
     * Each group prints as its first call's name, a colon and the group size, joined by spaces; a
     * call matching no contact has a null name and prints "null".
     */
    private String groups(CallLogDirection direction) {
        StringBuilder groups = new StringBuilder();
        for (ArrayList<CallLogData> group : CallLogUtil.getCallLogs(app, direction)) {
            groups.append(group.get(0).name).append(':').append(group.size()).append(' ');
        }
        return groups.toString().trim();
    }

    @Test
    public void consecutiveCallsOfOneContactOrNumberGroup() {
        long hanako = Device.addContact("Hanako", null, false, "0312345678");
        Device.addContact("Taro", null, false, "0311112222");
        // Dates fall from 9 down to 2, and the groups are expected newest first, so each call's
        // date fixes its place in the result.
        Device.addCall("0312345678", CallLog.Calls.OUTGOING_TYPE, 9);
        Device.addCall("0035312345678", CallLog.Calls.OUTGOING_TYPE, 8);
        Device.addCall("0311112222", CallLog.Calls.OUTGOING_TYPE, 7);
        Device.addCall("0312345678", CallLog.Calls.OUTGOING_TYPE, 6);
        Device.addCall("0035399999999", CallLog.Calls.OUTGOING_TYPE, 5);
        Device.addCall("0399999999", CallLog.Calls.OUTGOING_TYPE, 4);
        // The cached lookup URI makes this call known, the next one with the same number is not.
        ContentValues values = new ContentValues();
        values.put("number", "0388887777");
        values.put("type", CallLog.Calls.OUTGOING_TYPE);
        values.put("date", 3);
        // The lookup_uri column points this call at the first contact, although its number belongs
        // to no contact.
        values.put("lookup_uri", ContactsContract.Contacts.getLookupUri(app.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, hanako)).toString());
        Device.insert(CallLog.Calls.CONTENT_URI, values);
        Device.addCall("0388887777", CallLog.Calls.OUTGOING_TYPE, 2);
        // Trace: dates 9 and 8 are the same number with and without the prefix, so they give one
        // group of 2; date 7 is another contact; date 6 opens a new group because a different
        // contact came between; dates 5 and 4 are one unknown number in both forms; date 3 is
        // known only through its lookup URI; date 2 stays unknown.
        assertEquals("Hanako:2 Taro:1 Hanako:1 null:2 Hanako:1 null:1", groups(CallLogDirection.OUTGOING));
    }

    @Test
    public void cachedValuesWinOverTheContact() {
        long id = Device.addContact("Hanako", null, false, "0312345678");
        ContentValues values = new ContentValues();
        values.put("number", "0312345678");
        values.put("type", CallLog.Calls.INCOMING_TYPE);
        values.put("name", "Cached");
        values.put("numberlabel", "Work");
        Device.insert(CallLog.Calls.CONTENT_URI, values);
        CallLogData data = CallLogUtil.getCallLogs(app, CallLogDirection.INCOMING).get(0).get(0);
        assertEquals("Cached", data.name);
        assertEquals("Work", data.label);
        assertEquals(id, data.contactId);
    }

    @Test
    public void directionSelectsOutgoingOrAllOthersAtMostOneHundred() {
        // Adds 101 outgoing calls dated 0 to 100, each with its own number built from 10000 + i.
        for (int i = 0; i < 101; i++) {
            Device.addCall("03000" + (10000 + i), CallLog.Calls.OUTGOING_TYPE, i);
        }
        Device.addCall("0311112222", CallLog.Calls.INCOMING_TYPE, 1);
        Device.addCall("0322223333", CallLog.Calls.MISSED_TYPE, 2);
        Device.addCall("0333334444", CallLog.Calls.REJECTED_TYPE, 3);
        ArrayList<ArrayList<CallLogData>> outgoing = CallLogUtil.getCallLogs(app, CallLogDirection.OUTGOING);
        // Only 100 groups come back, and the one with the newest date, 100, comes first with
        // number "0300010100".
        assertEquals(100, outgoing.size());
        assertEquals("0300010100", outgoing.get(0).get(0).number);
        ArrayList<ArrayList<CallLogData>> incoming = CallLogUtil.getCallLogs(app, CallLogDirection.INCOMING);
        // Incoming, missed and rejected calls all land on the non-outgoing side, newest first, so
        // the rejected call dated 3 leads.
        assertEquals(3, incoming.size());
        assertEquals("0333334444", incoming.get(0).get(0).number);
    }

    @Test
    public void displayNumberNamesTheSpecialNumbers() {
        // "-2" and the empty string both display as no number and "-1" as unknown; with true the
        // prefixed number shows without its prefix, with false exactly as stored.
        assertEquals("No number", CallLogUtil.getDisplayNumber(app, "-2", true));
        assertEquals("Unknown", CallLogUtil.getDisplayNumber(app, "-1", true));
        assertEquals("No number", CallLogUtil.getDisplayNumber(app, "", true));
        assertEquals("0312345678", CallLogUtil.getDisplayNumber(app, "0035312345678", true));
        assertEquals("0035312345678", CallLogUtil.getDisplayNumber(app, "0035312345678", false));
    }
}
