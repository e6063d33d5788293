/*
 * Drives ContactDetailActivity under Robolectric: opening it from the contacts tab or with only a
 * phone number, reading its header and phone rows through the list adapter, tapping rows to dial,
 * toggling the favorite box and opening the editor. The detail list fills asynchronously, so
 * helpers and tests wait through Device.waitFor until the adapter is set or the expected row count
 * shows. In every test row 0 is the header and phone rows start at 1. It also checks that dialing
 * adds the prefixed number to the contact once while the "isAddBook" setting is on, and adds
 * nothing while it is off.
 */
package com.lorberex.otokucall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.lorberex.otokucall.utility.ContactsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ContactDetailActivityTest {

    /**
     * Opens the contact from the contacts tab, as a tap does.
     */
    private static ContactDetailActivity openFromContacts() throws InterruptedException {
        // Robolectric does not launch the activities an activity starts, so the intent
        // MainActivity sends on the tap is taken and built into a detail activity by hand.
        MainActivity main = Device.start(MainActivityTest.launcher()).get();
        MainActivityTest.select(main, R.id.navigation_contacts);
        ListView contacts = main.findViewById(R.id.contacts_list);
        Device.waitFor(() -> contacts.getAdapter() != null);
        // Clicks position 0, the first contact in reading order, so tests with several contacts
        // depend on which one sorts first.
        contacts.performItemClick(null, 0, 0);
        return open(shadowOf(main).getNextStartedActivity());
    }

    private static ContactDetailActivity open(Intent intent) throws InterruptedException {
        // setup() runs create, start and resume before the wait for the list adapter.
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        ListView list = detail.findViewById(R.id.detail_list);
        Device.waitFor(() -> list.getAdapter() != null);
        return detail;
    }

    private static String text(ContactDetailActivity detail, int row, int id) {
        ListView list = detail.findViewById(R.id.detail_list);
        // A fresh row is built from the adapter's current data rather than read from the screen; a
        // hidden view returns null, which tests use to assert that a field is absent.
        View view = list.getAdapter().getView(row, null, list).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * The favorite box of the header on screen.
     */
    private static CheckBox favorite(ContactDetailActivity detail) {
        ListView list = detail.findViewById(R.id.detail_list);
        // Unlike text, this reads the header row actually on screen, so a click reaches the
        // activity's own listener and state changes show on the same view.
        return list.getChildAt(0).findViewById(R.id.favorite);
    }

    /**
     * Taps a phone row and returns the number dialed.
     */
    private static Uri tapPhone(ContactDetailActivity detail, int row) {
        ListView list = detail.findViewById(R.id.detail_list);
        // The click is made with a null view; idling lets the click handler run so the dial intent
        // is there to read.
        list.performItemClick(null, row, 0);
        Device.idle();
        return shadowOf(detail).getNextStartedActivity().getData();
    }

    private static int phones(Application app, long id) {
        // Counts the phones stored for the contact by loading its detail straight from
        // ContactsUtil, independent of what the screen shows.
        return ContactsUtil.getContactDetail(app, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)).phones.size();
    }

    @Test
    public void detailShowsHeaderPhonesAndEdit() throws InterruptedException {
        Device.setUp(true);
        long id = Device.addContact("Hanako", "はなこ", true, "0312345678");
        // A second number with the custom type and no label text, which the list shows labelled
        // "Unknown".
        Device.addData(id, Phone.CONTENT_ITEM_TYPE, "09011112222", Phone.TYPE_CUSTOM);
        ContactDetailActivity detail = openFromContacts();

        assertEquals("はなこ", text(detail, 0, R.id.kana));
        assertEquals("Hanako", text(detail, 0, R.id.name));
        assertTrue(favorite(detail).isChecked());
        ListView list = detail.findViewById(R.id.detail_list);
        ImageView photo = list.getAdapter().getView(0, null, list).findViewById(R.id.photo);
        // A contact without a photo gets the default account drawable.
        assertEquals(R.drawable.baseline_account_circle_24, shadowOf(photo.getDrawable()).getCreatedFromResId());
        // One header row plus two phone rows.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("0312345678", text(detail, 1, R.id.number));
        assertEquals("Mobile", text(detail, 1, R.id.label));
        assertEquals("09011112222", text(detail, 2, R.id.number));
        assertEquals("Unknown", text(detail, 2, R.id.label));

        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_edit, 0);
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + id, edit.getData().toString());
    }

    @Test
    public void unregisteredNumberShowsAloneAndDialsWithoutAdding() throws InterruptedException {
        // Opened with only a number and no lookup URI, the screen shows that number alone, with no
        // name, no favorite box and no edit item.
        ContactDetailActivity detail = open(new Intent(Device.setUp(true), ContactDetailActivity.class)
                .putExtra(ContactDetailActivity.PHONE_NUMBER, "0312345678"));
        assertEquals(2, ((ListView) detail.findViewById(R.id.detail_list)).getAdapter().getCount());
        assertEquals("0312345678", text(detail, 1, R.id.number));
        assertNull(text(detail, 0, R.id.name));
        assertEquals(View.GONE, favorite(detail).getVisibility());
        assertNull(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_edit));
        // Tapping still dials the prefixed form of the number.
        assertEquals(Uri.parse("tel:0035312345678"), tapPhone(detail, 1));
    }

    @Test
    public void favoriteBoxStarsTheContactAndFavoritesFollow() throws InterruptedException {
        Device.setUp(true);
        Device.addContact("Hanako", "はなこ", false, "0312345678");
        ContactDetailActivity detail = openFromContacts();
        // A second MainActivity on the favorites tab watches the starring change arrive while it
        // is showing.
        MainActivity main = Device.start(MainActivityTest.launcher()).get();
        MainActivityTest.select(main, R.id.navigation_favorites);
        ListView favorites = main.findViewById(R.id.favorite_list);

        // The first click stars the contact, which then appears in favorites and turns the box
        // label into the "now favorite" string; the second click unstars it and the favorites list
        // empties.
        favorite(detail).performClick();
        Device.waitFor(() -> favorites.getAdapter() != null && favorites.getAdapter().getCount() == 1);
        Device.waitFor(() -> favorite(detail).getText().toString().equals(detail.getString(R.string.detail_now_favorite)));
        favorite(detail).performClick();
        Device.waitFor(() -> favorites.getAdapter().getCount() == 0);
    }

    @Test
    public void dialingAddsThePrefixedNumberToTheContactOnce() throws InterruptedException {
        Application app = Device.setUp(true);
        long id = Device.addContact("Hanako", "はなこ", false, "0312345678");
        ContactDetailActivity detail = openFromContacts();
        // Dialing the contact's only number adds its prefixed form as a new phone row labelled
        // with the app's name, growing the list from 2 to 3 rows.
        assertEquals(Uri.parse("tel:0035312345678"), tapPhone(detail, 1));
        Device.waitFor(() -> ((ListView) detail.findViewById(R.id.detail_list)).getAdapter().getCount() == 3);
        assertEquals("0035312345678", text(detail, 2, R.id.number));
        assertEquals("OtokuCall", text(detail, 2, R.id.label));

        // Dialing the row that is already prefixed dials it unchanged and adds nothing, so the
        // contact keeps two phones.
        assertEquals(Uri.parse("tel:0035312345678"), tapPhone(detail, 2));
        assertEquals(2, phones(app, id));
        // commit() writes synchronously, so the next dial already sees the setting turned off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isAddBook", false).commit();
        // Taro (た) lists before Hanako (は).
        long taro = Device.addContact("Taro", "たろう", false, "0311112222");
        // With the setting off, dialing leaves the new contact with its single number.
        assertEquals(Uri.parse("tel:0035311112222"), tapPhone(openFromContacts(), 1));
        assertEquals(1, phones(app, taro));
    }

    @Test
    public void editedContactShowsWhileTheDetailShows() throws InterruptedException {
        Device.setUp(true);
        long id = Device.addContact("Hanako", "はなこ", false, "0312345678");
        ContactDetailActivity detail = openFromContacts();
        Device.rename(id, "Hanako Sato");
        // The rename goes through the provider only; the header is expected to reload on its own
        // while the detail is open.
        Device.waitFor(() -> "Hanako Sato".equals(text(detail, 0, R.id.name)));
    }
}
