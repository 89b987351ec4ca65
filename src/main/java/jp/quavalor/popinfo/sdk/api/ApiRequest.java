package jp.quavalor.popinfo.sdk.api;

import android.content.ContentValues;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.DeviceStatus;
import jp.quavalor.popinfo.sdk.common.NamedValue;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the push server. The URL is the string resource popinfo_api_url (ending in "/")
 * followed by the call's path, plus "?popinfo_id=..." once the device has an ID. A call with a body
 * is a POST of that JSON object, one without is a GET. Every answer is a JSON object; a status
 * outside 2xx is an IOException.
 */
abstract class ApiRequest {

    protected final Context context;
    /** The ID the call is made for. Requests made before activation set it themselves. */
    protected String popinfoId;

    ApiRequest(Context context) {
        this.context = context;
        this.popinfoId = PreferenceStore.getStringPref(context, "popinfo_id");
    }

    protected final JSONObject get(String path) throws IOException, JSONException {
        return request(path, null);
    }

    protected final JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        return request(path, body);
    }

    /**
     * Each pair becomes one member, e.g. ("push_enabled", true) gives {"push_enabled":true}.
     */
    static JSONObject toJson(List<NamedValue> values) throws JSONException {
        JSONObject json = new JSONObject();
        for (NamedValue value : values) {
            json.put(value.first, value.second);
        }
        return json;
    }

    /**
     * One table row per item, with the item members of the columns' names; a missing or null
     * member is a NULL column.
     */
    static List<ContentValues> toRows(JSONArray items, String... columns) throws JSONException {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            ContentValues row = new ContentValues();
            for (String column : columns) {
                row.put(column, item.isNull(column) ? null : item.getString(column));
            }
            rows.add(row);
        }
        return rows;
    }

    private JSONObject request(String path, JSONObject body) throws IOException, JSONException {
        String baseUrl = DeviceStatus.getString(context, "popinfo_api_url");
        if (baseUrl == null) {
            throw new IOException("String resource popinfo_api_url is not defined");
        }
        String url = baseUrl + path;
        if (popinfoId != null) {
            url += "?popinfo_id=" + URLEncoder.encode(popinfoId, "UTF-8");
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        try {
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }

            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + path);
            }

            ByteArrayOutputStream text = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // An empty answer counts as an empty object.
            String answer = text.toString("UTF-8").trim();
            return answer.length() == 0 ? new JSONObject() : new JSONObject(answer);
        } finally {
            conn.disconnect();
        }
    }
}
