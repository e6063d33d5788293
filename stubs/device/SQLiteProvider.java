package device;

import android.content.ContentProvider;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Base of the two stand-ins for the phone's providers: an in-memory SQLite database made from the
 * given schema, and the change notice on the URI that the app observes.
 */
public abstract class SQLiteProvider extends ContentProvider {
    private final Uri observedUri;
    private final String[] schema;
    private SQLiteOpenHelper helper;

    protected SQLiteProvider(Uri observedUri, String... schema) {
        this.observedUri = observedUri;
        this.schema = schema;
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : schema) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    protected SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * Robolectric delivers a change only to the notified URI and its descendants.
     */
    protected void notifyChange() {
        getContext().getContentResolver().notifyChange(observedUri, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
