/*
 * Keeps the event-detection tables in their own SQLite file behind one lazily created helper
 * shared across the process, opened only through the two static methods. whitelist holds rssi and
 * rssi_out values per name_type, and stay_list keeps one row per event_value with its category,
 * rssi_out, max_rssi and updated values.
 */
package jp.quavalor.popinfo.sdk.event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// イベント判定用のホワイトリストと滞在リストを保存するデータベース
public final class EventDatabase extends SQLiteOpenHelper {

    private EventDatabase(Context context) {
        super(context, "popinfo_event.db", null, 1);
    }

    public static SQLiteDatabase openReadable(Context context) {
        return getInstance(context).getReadableDatabase();
    }

    public static SQLiteDatabase openWritable(Context context) {
        return getInstance(context).getWritableDatabase();
    }


    // シングルトンのインスタンス
    private static EventDatabase instance = null;

    private static synchronized EventDatabase getInstance(Context context) {
        // Only the first caller's context is kept, and later contexts are ignored.
        if (instance == null) {
            instance = new EventDatabase(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables use a text primary key, so inserting a duplicate name_type or event_value
        // fails unless the caller replaces the row.
        db.execSQL(
            "CREATE TABLE whitelist (name_type TEXT PRIMARY KEY, rssi INTEGER, rssi_out INTEGER);");
        db.execSQL(
            "CREATE TABLE stay_list (event_value TEXT PRIMARY KEY, event_category TEXT, rssi_out INTEGER, max_rssi INTEGER, updated INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
