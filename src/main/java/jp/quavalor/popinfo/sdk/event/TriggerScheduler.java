package jp.quavalor.popinfo.sdk.event;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import jp.quavalor.popinfo.sdk.device.DetectedDevice;

// ホワイトリストに載っているデバイスの滞在を stay_list に記録し、離れたときにイベントを記録する
public final class TriggerScheduler {

    private TriggerScheduler() {
    }

    /**
     * Every whitelist entry the device matches (name and rssi threshold, see toWhereClause) starts
     * or continues a stay: its row in stay_list keeps the strongest rssi and the time last seen.
     */
    public static void addDetection(Context context, DetectedDevice device) {
        final SQLiteDatabase db = EventDatabase.openWritable(context);
        final long now = System.currentTimeMillis();
        Cursor cursor = null;
        try {
            cursor = db.query("whitelist", new String[] { "name_type", "rssi_out" },
                    device.toWhereClause(), null, null, null, null);
            while (cursor.moveToNext()) {
                final String name = cursor.getString(0);
                db.execSQL("INSERT OR IGNORE INTO stay_list (event_value, event_category, rssi_out, max_rssi, updated)"
                        + " VALUES (?, ?, ?, ?, ?)",
                        new Object[] { name, device.getTableName(), cursor.getInt(1), device.getRssi(), now });
                db.execSQL("UPDATE stay_list SET max_rssi = MAX(max_rssi, ?), updated = ? WHERE event_value = ?",
                        new Object[] { device.getRssi(), now, name });
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * After delayMillis, every stay of this kind not seen again within that time has ended: it is
     * tracked as one "_<kind>.stay" event (name and strongest rssi) and removed from stay_list.
     */
    public static void scheduleCheck(final Context context, final String kind, final long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                endStays(context, kind, System.currentTimeMillis() - delayMillis);
            }
        }, delayMillis);
    }

    private static void endStays(Context context, String kind, long seenBefore) {
        final SQLiteDatabase db = EventDatabase.openWritable(context);
        final String[] args = { kind, String.valueOf(seenBefore) };
        Cursor cursor = null;
        try {
            cursor = db.query("stay_list", new String[] { "event_value", "max_rssi" },
                    "event_category = ? AND updated < ?", args, null, null, null);
            while (cursor.moveToNext()) {
                EventTracker.addEventTracking(context, "_" + kind + ".stay",
                        EventTracker.makeEventValue("name", cursor.getString(0)) + "&"
                        + EventTracker.makeEventValue("maxRssi", cursor.getString(1)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.delete("stay_list", "event_category = ? AND updated < ?", args);
    }
}
