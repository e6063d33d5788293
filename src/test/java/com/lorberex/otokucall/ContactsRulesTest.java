/*
 * Checks the rules beneath the contact screens without any activity: how ContactsLoader builds
 * sections and their start positions, how ContactsAdapter maps between positions and sections, how
 * ContactsUtil matches and normalizes numbers, and which ContactDetailAdapter rows accept taps.
 */
package com.lorberex.otokucall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorberex.otokucall.adapter.contacts.ContactDetailAdapter;
import com.lorberex.otokucall.adapter.contacts.ContactsAdapter;
import com.lorberex.otokucall.loader.ContactsLoader;
import com.lorberex.otokucall.utility.ContactsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsRulesTest {

    @Test
    public void sectionsFollowTheIndexerWithOthersLast() {
        Application app = Device.setUp(true);
        Device.addContact("1-2-3", null, false);
        Device.addContact("Bob", "bob", false);
        Device.addContact("Sato", "さとう", false);
        Device.addContact("Ando", "あんどう", false);
        Device.addContact("Suzuki", "スズキ", false);
        // Calling loadInBackground directly runs the load synchronously on the test thread.
        ContactsLoader.LoadData data = new ContactsLoader(app, -1, false, null).loadInBackground();
        // Both readings starting with さ share one section, "bob" goes under upper-case "B", and
        // the digits-only name with no reading goes under "#" last; sections start at positions 0,
        // 1, 3 and 4.
        assertEquals(Arrays.asList("あ", "さ", "B", "#"), data.sections);
        assertArrayEquals(new int[]{0, 1, 3, 4}, data.positions);

        ContactsAdapter adapter = new ContactsAdapter(app, data);
        // Position 2 lies in section 1 and position 4 in section 3; section 2 starts at position
        // 3, and section 4, past the last, gives -1.
        assertEquals(1, adapter.getSectionForPosition(2));
        assertEquals(3, adapter.getSectionForPosition(4));
        assertEquals(3, adapter.getPositionForSection(2));
        assertEquals(-1, adapter.getPositionForSection(4));
    }

    @Test
    public void phoneLookupTakesOnlyTheExactNormalizedNumber() {
        Application app = Device.setUp(true);
        Device.addContact("Prefixed", null, false, "0035312345678");
        Device.addContact("Hanako", null, false, "03-1234-5678");
        // The stored "03-1234-5678" matches once its formatting is dropped, the prefixed contact
        // is not returned for the plain number, and a tail of the digits matches nothing.
        assertEquals("Hanako", ContactsUtil.getPhoneLookup(app, "0312345678").name);
        assertNull(ContactsUtil.getPhoneLookup(app, "12345678"));
    }

    @Test
    public void normalizeNumberKeepsDigitsAndMapsLetters() {
        assertEquals("+81312345678", ContactsUtil.normalizeNumber("+81 (3) 1234-5678"));
        assertEquals("0312", ContactsUtil.normalizeNumber("０３１２"));
        // Letters map to keypad digits, so "FLOWERS" becomes 3569377; full-width digits become
        // ASCII and null gives an empty string.
        assertEquals("18003569377", ContactsUtil.normalizeNumber("1-800-FLOWERS"));
        assertEquals("", ContactsUtil.normalizeNumber(null));
    }

    @Test
    public void detailRowsWithoutARealNumberAreDisabled() {
        ContactsUtil.ContactDetailData contact = new ContactsUtil.ContactDetailData();
        contact.phones = new ArrayList<>();
        for (String number : new String[]{"0312345678", "-1", "-2", ""}) {
            ContactsUtil.PhoneData phone = new ContactsUtil.PhoneData();
            phone.number = number;
            contact.phones.add(phone);
        }
        // Row 0 is the header, so the four phones sit at rows 1 to 4 and only the real number
        // there is enabled.
        ContactDetailAdapter adapter = new ContactDetailAdapter(Device.setUp(true), contact, null);
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        assertFalse(adapter.isEnabled(2));
        assertFalse(adapter.isEnabled(3));
        assertFalse(adapter.isEnabled(4));
    }
}
