package device;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Stand-in for the phone's call log provider (authority "call_log"), which a device holds and
 * Robolectric does not. One SQLite table of calls with the columns the app reads, the cached
 * contact values included. Register it with
 * Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY).
 */
public class CallLogProvider extends SQLiteProvider {

    public CallLogProvider() {
        super(CallLog.Calls.CONTENT_URI, "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " number TEXT, type INTEGER, date INTEGER, duration INTEGER, name TEXT,"
                + " numberlabel TEXT, photo_uri TEXT, lookup_uri TEXT)");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return getDatabase().query("calls", projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = getDatabase().insertOrThrow("calls", null, values);
        notifyChange();
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = getDatabase().delete("calls", selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app updates no calls");
    }
}
