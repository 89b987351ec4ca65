package jp.quavalor.popinfo.sdk.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.DatabaseInserter;
import jp.quavalor.popinfo.sdk.event.EventDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the devices whose stays are tracked and stores them in the whitelist table: GET whitelist
 * answers {"whitelist":[{"name_type":"<ssid>_ESSID" or "<bssid>_BSSID", "rssi", "rssi_out"}, ...]}.
 */
public final class WhitelistRequest extends ApiRequest {

    public WhitelistRequest(Context context) {
        super(context);
    }

    /**
     * Returns the answer as a JSONObject, after its list has replaced the table's rows. An answer
     * without the list throws JSONException and keeps the rows.
     */
    public JSONObject fetch() throws IOException, JSONException {
        JSONObject answer = get("whitelist");
        SQLiteDatabase db = EventDatabase.openWritable(context);
        db.beginTransaction();
        try {
            db.delete("whitelist", null, null);
            DatabaseInserter.insertAll(db, "whitelist",
                    toRows(answer.getJSONArray("whitelist"), "name_type", "rssi", "rssi_out"));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return answer;
    }
}
