package jp.quavalor.popinfo.sdk.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.DatabaseInserter;
import jp.quavalor.popinfo.sdk.device.TriggerDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the triggers and stores them in the trigger tables: GET trigger_list answers
 * {"wifi":[{"info_id", "essid", "bssid", "rssi"}, ...], "blu300":[{"info_id", "decrypt_key",
 * "device_id", "rssi"}, ...], "ibeacon":[{"info_id", "uuid", "major", "minor", "rssi"}, ...]}.
 */
public final class TriggerListRequest extends ApiRequest {

    /** Each table, followed by its columns. */
    private static final String[][] TABLES = {
        { "wifi", "info_id", "essid", "bssid", "rssi" },
        { "blu300", "info_id", "decrypt_key", "device_id", "rssi" },
        { "ibeacon", "info_id", "uuid", "major", "minor", "rssi" },
    };

    public TriggerListRequest(Context context) {
        super(context);
    }

    /**
     * Returns the answer as a JSONObject, after its lists have replaced the tables' rows in one
     * transaction. A list missing from the answer empties its table.
     */
    public JSONObject fetch() throws IOException, JSONException {
        JSONObject answer = get("trigger_list");
        SQLiteDatabase db = TriggerDatabase.openWritable(context);
        db.beginTransaction();
        try {
            for (String[] table : TABLES) {
                JSONArray items = answer.optJSONArray(table[0]);
                db.delete(table[0], null, null);
                if (items != null) {
                    String[] columns = new String[table.length - 1];
                    System.arraycopy(table, 1, columns, 0, columns.length);
                    DatabaseInserter.insertAll(db, table[0], toRows(items, columns));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return answer;
    }
}
