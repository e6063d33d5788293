/*
 * Reads and updates the Android contacts provider through the content resolver, turning cursor
 * rows into plain holder objects for account groups, contact lists, one contact's detail with its
 * phone numbers, and a caller lookup by phone number. Each query method catches SecurityException,
 * which the provider throws when the contacts permission is missing, prints it and returns what it
 * has collected so far, so callers get an empty list or null instead of an exception. Both the
 * detail path and the lookup path build phone labels through getPhoneLabel. getPhoneLookup
 * compares numbers only after running both sides through the same normalization. Writes go out as
 * single-operation batches, and insertNumber first maps the aggregate contact id to a raw contact
 * id.
 */
package com.lorberex.otokucall.utility;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.lorberex.otokucall.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ContactsUtil {

    /**
     * Result of getPhoneLookup; label is null for a custom phone type that has an empty label, and
     * contactId is taken from the PhoneLookup _ID column.
     */
    public static class PhoneLookupData {
        public long contactId;
        public String lookupKey;
        public String name;
        public String photoUri;
        public String label;
    }

    /**
     * One phone row of a contact, filled by getContactPhones; id is the Data row id, not the
     * contact id.
     */
    public static class PhoneData {
        public long id;
        public String number;
        public String label;
    }

    /**
     * Filled by getContactDetail; unlike ContactData, photoUri holds the full PHOTO_URI rather
     * than the thumbnail, and phones comes from a second query.
     */
    public static class ContactDetailData {
        public long id;
        public String name;
        public String kana;
        public String photoUri;
        public boolean favorite;
        public ArrayList<PhoneData> phones;
    }

    /**
     * Row for contact lists, filled either from Contacts columns by getContactData or from
     * GroupMembership data columns by getContactsByGroup; photoUri is the thumbnail URI.
     */
    public static class ContactData {
        public long id;
        public String lookupKey;
        public String name;
        public String kana;
        public String photoUri;
    }

    public static class GroupData {
        public long id;
        public String title;
    }

    /**
     * Buckets groups by ACCOUNT_NAME in the order each account is first seen, so groups of one
     * account share a single list; a null account name becomes a null key, which LinkedHashMap
     * accepts. The map is empty when the cursor is null or the query is denied.
     */
    public static LinkedHashMap<String, ArrayList<GroupData>> getGroups(Context context) {
        LinkedHashMap<String, ArrayList<GroupData>> groups = new LinkedHashMap<>();
        try {
            Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String accountName = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME));
                    ArrayList<GroupData> list = groups.get(accountName);
                    if (list == null) {
                        list = new ArrayList<>();
                        groups.put(accountName, list);
                    }
                    GroupData data = new GroupData();
                    data.id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
                    data.title = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
                    list.add(data);
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return groups;
    }

    /**
     * Reads the current row only; the cursor must carry all five Contacts columns, which holds for
     * the full-projection (null) Contacts queries in getContact and getContacts.
     */
    private static ContactData getContactData(Cursor cursor) {
        ContactData data = new ContactData();
        data.id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        data.lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        data.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY));
        data.kana = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHONETIC_NAME));
        data.photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
        return data;
    }

    /**
     * Uses only the first row; returns null when the uri matches nothing, the resolver returns no
     * cursor, or permission is denied.
     */
    public static ContactData getContact(Context context, Uri uri) {
        ContactData data = null;
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    data = getContactData(cursor);
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * An empty or null query lists every contact; otherwise the encoded text becomes a path
     * segment of CONTENT_FILTER_URI and the provider does the matching, e.g. "Ann Lee" is sent as
     * "Ann%20Lee". The favorite flag adds a STARRED=1 selection and can be combined with the
     * filter.
     */
    public static ArrayList<ContactData> getContacts(Context context, boolean favorite, String query) {
        ArrayList<ContactData> contacts = new ArrayList<>();
        try {
            Uri queryUri;
            if (TextUtils.isEmpty(query)) {
                queryUri = ContactsContract.Contacts.CONTENT_URI;
            } else {
                queryUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(query));
            }
            Cursor cursor = context.getContentResolver().query(
                    queryUri,
                    null,
                    favorite ? ContactsContract.Contacts.STARRED + "=?" : null,
                    favorite ? new String[]{"1"} : null,
                    null
            );
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    contacts.add(getContactData(cursor));
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return contacts;
    }

    /**
     * Queries Data rows of the group-membership MIME type for the given group row id; each
     * membership row already carries the contact's display columns, so no per-contact query is
     * needed.
     */
    public static ArrayList<ContactData> getContactsByGroup(Context context, long groupId) {
        ArrayList<ContactData> contacts = new ArrayList<>();
        try {
            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,
                            ContactsContract.CommonDataKinds.GroupMembership.LOOKUP_KEY,
                            ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.GroupMembership.PHONETIC_NAME,
                            ContactsContract.CommonDataKinds.GroupMembership.PHOTO_THUMBNAIL_URI
                    },
                    ContactsContract.Contacts.Data.MIMETYPE + "=? " +
                            "AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?",
                    new String[]{
                            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                            String.valueOf(groupId)
                    },
                    null
            );
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContactData data = new ContactData();
                    data.id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID));
                    data.lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.LOOKUP_KEY));
                    data.name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME));
                    data.kana = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.PHONETIC_NAME));
                    data.photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.PHOTO_THUMBNAIL_URI));
                    contacts.add(data);
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return contacts;
    }

    /**
     * Takes the first row, maps STARRED to a boolean (any non-zero value counts as favorite), then
     * runs a second query for the phones while this cursor is still open.
     */
    public static ContactDetailData getContactDetail(Context context, Uri uri) {
        ContactDetailData data = null;
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    data = new ContactDetailData();
                    data.id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    data.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY));
                    data.kana = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHONETIC_NAME));
                    data.photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                    data.favorite = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED)) != 0;
                    data.phones = getContactPhones(context, data.id);
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Returns every Phone row of the contact in provider order, with labels resolved through
     * getPhoneLabel; the list is empty when the contact has no numbers or the query is denied.
     */
    private static ArrayList<PhoneData> getContactPhones(Context context, long id) {
        ArrayList<PhoneData> phones = new ArrayList<>();
        try {
            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                    new String[]{String.valueOf(id)},
                    null
            );
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    PhoneData data = new PhoneData();
                    data.id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    data.number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    data.label = getPhoneLabel(
                            context,
                            cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)),
                            cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL))
                    );
                    phones.add(data);
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return phones;
    }

    /**
     * The PhoneLookup filter can match numbers loosely, so each returned NUMBER is normalized the
     * same way as the input and only exact equality is accepted; the first exact row wins. The
     * platform normalizer is used on Lollipop and later, the local one before. Example:
     * "03-1234-5678" becomes "0312345678"; a row "03 1234 5678" normalizes to the same string and
     * is taken, while a row "+81312345678" is skipped.
     */
    public static PhoneLookupData getPhoneLookup(Context context, String number) {
        String normalizedNumber;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            normalizedNumber = PhoneNumberUtils.normalizeNumber(number);
        } else {
            normalizedNumber = normalizeNumber(number);
        }
        // Uri.encode turns a leading '+' into "%2B", so it survives as part of the path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(normalizedNumber));
        PhoneLookupData data = null;
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String compareNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        compareNumber = PhoneNumberUtils.normalizeNumber(compareNumber);
                    } else {
                        compareNumber = normalizeNumber(compareNumber);
                    }
                    if (compareNumber.compareTo(normalizedNumber) != 0) {
                        continue;
                    }
                    data = new PhoneLookupData();
                    data.label = getPhoneLabel(
                            context,
                            cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE)),
                            cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LABEL))
                    );
                    data.name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    data.contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                    data.lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
                    data.photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                    break;
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Keeps digits, a '+' only when nothing has been appended yet, and drops every other
     * character; the first ASCII letter restarts the work on the whole input with keypad letters
     * converted to digits, so the prefix built so far is discarded. Example: "+1 (800) FLOWERS"
     * has reached "+1800" at 'F', is rerun as "+1 (800) 3569377", and yields "+18003569377". The
     * rerun string holds no letters, so it recurses at most once; empty or null input gives "".
     */
    public static String normalizeNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }

        StringBuilder numberBuilder = new StringBuilder();
        int len = number.length();
        for (int i = 0; i < len; i++) {
            char c = number.charAt(i);
            // Character.digit() supports ASCII and Unicode digits (fullwidth, Arabic-Indic, etc.)
            int digit = Character.digit(c, 10);
            // Appending the int value writes an ASCII digit, so a fullwidth "０３" comes out as
            // "03".
            if (digit != -1) {
                numberBuilder.append(digit);
            } else if (numberBuilder.length() == 0 && c == '+') {
                // Allow '+' as first character
                numberBuilder.append(c);
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                return normalizeNumber(PhoneNumberUtils.convertKeypadLettersToDigits(number));
            }
        }
        return numberBuilder.toString();
    }

    /**
     * Picks the first raw contact of the aggregate with no sort order, so when several raw
     * contacts are linked the provider decides which one is used; returns -1 when none is found or
     * the query is denied.
     */
    private static long getRawContactId(Context context, long id) {
        long rawContactId = -1;
        try {
            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + "=?",
                    new String[]{String.valueOf(id)},
                    null
            );
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    rawContactId = cursor.getLong(0);
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return rawContactId;
    }

    /**
     * Each entry's first character is the index heading; getIndex searches the whole entry for a
     * character and numIndex matches on the start of the entry.
     */
    private static String[] getIndexer(Context context) {
        return context.getResources().getStringArray(R.array.contact_indexer);
    }

    /**
     * Returns the position of the first entry that starts with index, or -1; an empty index
     * matches entry 0 because startsWith("") is true.
     */
    public static int numIndex(Context context, String index) {
        String[] indexer = getIndexer(context);
        for (int i = 0; i < indexer.length; i++) {
            if (indexer[i].startsWith(index)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Normalizes the reading, takes its first character and returns the heading character of the
     * first entry containing it, so an entry "XABC" maps a head of "B" to "X", and a head equal to
     * a heading matches itself. Returns null for an empty reading or when no entry contains the
     * character.
     */
    public static String getIndex(Context context, String kana) {
        kana = StringUtil.normalizeKana(kana);
        if (!TextUtils.isEmpty(kana)) {
            String head = kana.substring(0, 1);
            for (String str : getIndexer(context)) {
                if (str.contains(head)) {
                    return str.substring(0, 1);
                }
            }
        }
        return null;
    }

    /**
     * Builds a lookup URI from the id and lookup key, then asks the provider to resolve it to the
     * contact's current URI, which still finds the contact if its id has changed; returns null
     * when the contact can no longer be found.
     */
    public static Uri getLookupUri(Context context, long contactId, String lookupKey) {
        Uri uri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
        if (uri != null) {
            uri = ContactsContract.Contacts.lookupContact(context.getContentResolver(), uri);
        }
        return uri;
    }

    /**
     * Decodes the whole image from the content URI on the calling thread and wraps it in a
     * circular drawable; returns null for a null uri or when loading throws IOException.
     */
    public static Drawable getPhotoDrawable(Context context, String uri) {
        if (uri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(uri));
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                drawable.setCircular(true);
                return drawable;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * For standard types getTypeLabel ignores the label argument and returns the localized type
     * name; for a custom type it returns the stored label.
     */
    private static String getPhoneLabel(Context context, int type, String label) {
        // A custom type with an empty label returns null instead of the generic custom type text.
        if (type != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM || !TextUtils.isEmpty(label)) {
            return ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                    context.getResources(),
                    type,
                    label
            ).toString();
        }
        return null;
    }

    /**
     * Sets STARRED to "1" or "0" on the Contacts row with this id; remote and batch failures are
     * printed and swallowed, while a SecurityException is not caught here and reaches the caller.
     */
    public static void updateFavorite(Context context, long id, boolean favorite) {
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            operations.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                    .withValue(ContactsContract.Contacts.STARRED, favorite ? "1" : "0")
                    .withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(id)})
                    .build());
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a Phone data row to the contact's raw contact, looked up before the batch is built,
     * with TYPE_CUSTOM and the given text as label, so later reads show that text through
     * getPhoneLabel, or null when it is empty.
     */
    public static void insertNumber(Context context, long id, String label, String number) {
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, getRawContactId(context, id))
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, label)
                    .build());
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }
}
