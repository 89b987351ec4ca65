/*
 * Serves one SQLite table of stored messages through the ContentResolver. Query, insert, update
 * and delete all use the same table whatever the Uri, and each write notifies observers of the Uri
 * it was given. Cursors from query watch that same Uri, so they learn of the change. The helper is
 * made in onCreate and opens the database on its first use.
 */
package jp.quavalor.popinfo.sdk;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the message table at MessageUris.getUri ("content://<package>.popinfo/messages"). The
 * sort order is handed to SQLite as written, so "sent DESC LIMIT 20" limits the rows.
 */
public class PopinfoProvider extends ContentProvider {

    private static final String TABLE = "messages";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new MessageDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the caller's Uri lets the notifyChange calls in insert, update and delete on
        // that Uri reach this cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A failed insert, such as a duplicate _id, throws instead of returning -1, which is why
        // InfoListRequest tries update first.
        long id = helper.getWritableDatabase().insertOrThrow(TABLE, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // For example, a row with _id 12 gives the Uri of the table followed by "/12".
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A result of 0 means no row matched, and InfoListRequest then inserts the row; observers
        // are notified even then.
        int count = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri, including one ending in a row id, gets this same directory type.
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.popinfo.message";
    }

    // お知らせを保存するデータベース
    private static final class MessageDatabase extends SQLiteOpenHelper {

        MessageDatabase(Context context) {
            // Raising this version runs onUpgrade, which leaves the existing table as it is.
            super(context, "popinfo_message.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is the message id the server gives. test is kept as text ("true"/"false"), read
            // as 1/0, sent and created as epoch milliseconds.
            db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, type TEXT, test TEXT, shop TEXT,"
                    + " icon TEXT, title TEXT, content_type TEXT, content TEXT, url TEXT, sent INTEGER,"
                    + " category TEXT, read INTEGER DEFAULT 0, created INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
