/*
 * Stores the trigger conditions for Wi-Fi, blu300 and iBeacon detections in a local SQLite file.
 * It also stores the info_id values already sent and the ones paused for a time window. The helper
 * is created lazily once and shared by every caller, and callers reach the database only through
 * the two static open methods.
 */
package jp.quavalor.popinfo.sdk.device;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// トリガー条件と送信状態を保存するデータベース
public final class TriggerDatabase extends SQLiteOpenHelper {

    private TriggerDatabase(Context context) {
        // Schema version 1 with the default cursor factory. onCreate runs only when the database
        // file does not exist yet.
        super(context, "popinfo_trigger.db", null, 1);
    }

    public static SQLiteDatabase openReadable(Context context) {
        return getInstance(context).getReadableDatabase();
    }

    public static SQLiteDatabase openWritable(Context context) {
        return getInstance(context).getWritableDatabase();
    }

    // シングルトンのインスタンス
    private static TriggerDatabase instance = null;

    // instance を使い回す
    private static synchronized TriggerDatabase getInstance(Context context) {
        // Only the context of the first caller is kept for the life of the process, and later
        // contexts are ignored.
        if (instance == null) {
            instance = new TriggerDatabase(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The three trigger tables have no key, so one info_id may have several condition rows.
        // The wifi table is the one that WifiTriggerItem matches against.
        db.execSQL("CREATE TABLE wifi" +
            " (info_id INTEGER, essid TEXT, bssid TEXT, rssi INTEGER);");

        db.execSQL("CREATE TABLE blu300" +
            " (info_id INTEGER, decrypt_key TEXT, device_id TEXT, rssi INTEGER);");

        db.execSQL("CREATE TABLE ibeacon" +
            " (info_id INTEGER, uuid TEXT, major INTEGER, minor INTEGER, rssi INTEGER);");

        // 送信済みの info_id の一覧
        db.execSQL("CREATE TABLE sent (info_id INTEGER PRIMARY KEY);");

        // start〜end の期間中は再試行しない info_id の一覧
        db.execSQL("CREATE TABLE do_not_retry (info_id INTEGER PRIMARY KEY, start INTEGER, end INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
