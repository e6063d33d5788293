/*
 * Serves the contacts URIs the app reads and writes from an in-memory SQLite database. query maps
 * each URI to a table or view and joins the URI's condition with the caller's selection. insert
 * fills the normalized number of phone rows, and each write sends a change notice.
 */
package device;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the phone's contacts provider (authority "com.android.contacts"), which a device
 * holds and Robolectric does not. An SQLite database of its own; each raw contact stands as its
 * own contact, with the same id. Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class ContactsProvider extends SQLiteProvider {
    private static final int CONTACTS = 0;
    private static final int CONTACT = 1;
    private static final int FILTER = 2;
    private static final int LOOKUP = 3;
    private static final int GROUPS = 4;
    private static final int DATA = 5;
    private static final int PHONES = 6;
    private static final int PHONE_LOOKUP = 7;
    private static final int RAW_CONTACTS = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/filter/*", FILTER);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#", LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup", PHONE_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
    }

    public ContactsProvider() {
        super(ContactsContract.RawContacts.CONTENT_URI,
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " phonetic_name TEXT, starred INTEGER NOT NULL DEFAULT 0, photo_uri TEXT,"
                        + " photo_thumb_uri TEXT)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT,"
                        + " data4 TEXT)",
                "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " account_name TEXT, account_type TEXT)",
                "CREATE VIEW contacts AS SELECT _id, _id AS contact_id, 'key' || _id AS lookup,"
                        + " display_name, phonetic_name, starred, photo_uri, photo_thumb_uri FROM raw_contacts",
                "CREATE VIEW data_view AS SELECT data._id AS _id, raw_contact_id, mimetype, data1, data2,"
                        + " data3, data4, contact_id, lookup, display_name, phonetic_name, starred, photo_uri,"
                        + " photo_thumb_uri FROM data JOIN contacts ON contacts._id = raw_contact_id",
                "CREATE VIEW phone_lookup AS SELECT contact_id AS _id, data1 AS number, data2 AS type,"
                        + " data3 AS label, data4 AS normalized_number, lookup, display_name, starred,"
                        + " photo_uri, photo_thumb_uri FROM data_view WHERE mimetype = '"
                        + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String table = "contacts";
        String where = null;
        String whereArg = null;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case RAW_CONTACTS:
                break;
            case CONTACT:
                where = "_id=?";
                whereArg = uri.getLastPathSegment();
                break;
            case FILTER:
                where = "display_name LIKE ?1 OR phonetic_name LIKE ?1";
                whereArg = "%" + uri.getLastPathSegment() + "%";
                break;
            case LOOKUP:
                where = "lookup=?";
                whereArg = uri.getPathSegments().get(2);
                break;
            case GROUPS:
                table = "groups";
                break;
            case DATA:
                table = "data_view";
                break;
            case PHONES:
                table = "data_view";
                where = "mimetype=?";
                whereArg = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
                break;
            case PHONE_LOOKUP:
                // Loose match, as on a device: the last seven digits of the normalized numbers.
                table = "phone_lookup";
                where = "substr(normalized_number, -7) = substr(?, -7)";
                // A number that normalizes to nothing ("*", "#") gives an empty segment.
                whereArg = uri.getPathSegments().size() > 1
                        ? PhoneNumberUtils.normalizeNumber(uri.getLastPathSegment()) : "";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The URI's own condition comes first, then the caller's selection as given.
        ArrayList<String> args = new ArrayList<>();
        if (where != null) {
            args.add(whereArg);
        }
        if (selection != null) {
            where = where == null ? selection : "(" + where + ") AND (" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return getDatabase().query(table, projection, where,
                args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case GROUPS:
                table = "groups";
                break;
            case DATA:
                table = "data";
                // A phone row keeps its normalized number for the loose phone lookup.
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                    values.put("data4", PhoneNumberUtils.normalizeNumber(values.getAsString("data1")));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = getDatabase().insertOrThrow(table, null, values);
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        // Updates are accepted only on the contacts and raw contacts URIs and always write
        // raw_contacts, unlike the device provider, which also updates data rows.
        if (match != CONTACTS && match != RAW_CONTACTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = getDatabase().update("raw_contacts", values, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws here, unlike the device provider, which deletes contacts and
        // their rows.
        throw new UnsupportedOperationException("The app deletes no contacts");
    }
}
