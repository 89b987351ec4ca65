package jp.quavalor.popinfo.sdk.api;

import android.content.ContentValues;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.quavalor.popinfo.sdk.common.DatabaseInserter;
import jp.quavalor.popinfo.sdk.device.DetectedDevice;
import jp.quavalor.popinfo.sdk.device.TriggerDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports matched Wi-Fi triggers: POST wifi with {"wifi":[{"info_id":12, "type":"WiFi",
 * "essid", "bssid", "rssi"}, ...]}, one item per matched info_id.
 */
public final class WifiUploader extends ApiRequest {

    private final Map<Integer, DetectedDevice> devices;

    public WifiUploader(Context context, Map<Integer, DetectedDevice> devices) {
        super(context);
        this.devices = devices;
    }

    /**
     * After a successful upload the info_ids go into the sent table, so each trigger is reported
     * once.
     */
    public void send() throws IOException, JSONException {
        JSONArray items = new JSONArray();
        List<ContentValues> sent = new ArrayList<ContentValues>();
        for (Map.Entry<Integer, DetectedDevice> entry : devices.entrySet()) {
            JSONObject item = entry.getValue().toJson();
            item.put("info_id", entry.getKey());
            items.put(item);

            ContentValues values = new ContentValues();
            values.put("info_id", entry.getKey());
            sent.add(values);
        }
        JSONObject body = new JSONObject();
        body.put("wifi", items);
        post("wifi", body);

        DatabaseInserter.insertAll(TriggerDatabase.openWritable(context), "sent", sent);
    }
}
