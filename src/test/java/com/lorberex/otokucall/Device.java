/*
 * Sets up the device-side state the tests run against and lets them drive it: content providers
 * registered for the contacts and call-log authorities, the agreement flag and permissions, rows
 * inserted through the app's ContentResolver, and the main looper. setUp must run first in each
 * test, since every insert and every activity started here goes through the providers it
 * registers. Insert helpers return the new row id parsed from the returned URI, which later
 * helpers take as a raw contact or group id. waitFor pumps the main looper between polls so
 * results posted there are delivered.
 */
package com.lorberex.otokucall;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.TextView;

import com.lorberex.otokucall.utility.PreferenceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import device.CallLogProvider;
import device.ContactsProvider;

/**
 * The phone around the app in the tests: its providers (the stand-ins), permissions, agreement
 * and main looper.
 */
public class Device {
    /**
     * setUp(true) grants all of these at once; a test that needs one missing denies it afterwards.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.CALL_PHONE};

    /**
     * With false, no agreement is stored and no permission granted.
     */
    public static Application setUp(boolean agreed) {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        if (agreed) {
            PreferenceUtil.setAgreed(app);
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        return app;
    }

    /**
     * Adds a contact with mobile numbers and returns its id.
     */
    public static long addContact(String name, String kana, boolean starred, String... numbers) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("phonetic_name", kana);
        values.put("starred", starred ? 1 : 0);
        // The returned row id serves as the raw contact id for data rows here, and tests also
        // append it to the contacts URI.
        long id = insert(ContactsContract.RawContacts.CONTENT_URI, values);
        // With no numbers given the contact gets no phone rows.
        for (String number : numbers) {
            addData(id, Phone.CONTENT_ITEM_TYPE, number, Phone.TYPE_MOBILE);
        }
        return id;
    }

    public static long addGroup(String account, String title, long... members) {
        ContentValues values = new ContentValues();
        values.put("account_name", account);
        values.put("title", title);
        long id = insert(ContactsContract.Groups.CONTENT_URI, values);
        for (long member : members) {
            // Each membership row stores the group id as text in data1 and leaves data2 null.
            addData(member, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(id), null);
        }
        return id;
    }

    public static void addData(long rawContactId, String mimetype, String data1, Integer data2) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", rawContactId);
        values.put("mimetype", mimetype);
        values.put("data1", data1);
        // data2 holds the phone type for phone rows and null for rows without one.
        values.put("data2", data2);
        insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * Edits a contact's name, as the contacts editor would.
     */
    public static void rename(long id, String name) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        // Updates the raw contact by the id addContact returned; open screens see the change only
        // through the provider's change notification, which the rename tests wait for.
        RuntimeEnvironment.getApplication().getContentResolver().update(
                ContactsContract.RawContacts.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(id)});
    }

    public static long addCall(String number, int type, long date) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", type);
        values.put("date", date);
        return insert(CallLog.Calls.CONTENT_URI, values);
    }

    public static long insert(Uri uri, ContentValues values) {
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
        // The id is the last path segment of the returned URI; a null URI would throw here, so a
        // failed insert stops the test.
        return Long.parseLong(row.getLastPathSegment());
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        // setup() creates, starts and resumes the activity, and the idle runs whatever it posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * The text of the view with the given id in each row of the list, as its adapter draws them.
     */
    public static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so rows off screen are counted too.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Loaders work on a background thread and post their result to the main looper.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep, about ten seconds plus idle time, before the test
        // fails.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The sleep gives the loader's background thread time to post its result before the
            // next idle.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
