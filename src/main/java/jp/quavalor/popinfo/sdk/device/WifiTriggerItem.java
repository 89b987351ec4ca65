/*
 * Represents one Wi-Fi scan result (SSID, lowercased BSSID and signal level) as a detected device.
 * queryInfoIds matches it against the wifi trigger table and skips ids that are in the sent table
 * or inside an active do_not_retry window. The other overrides render the same fields as upload
 * JSON, as a name_type filter clause, and as a URL-encoded query string.
 */
package jp.quavalor.popinfo.sdk.device;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.wifi.ScanResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import jp.quavalor.popinfo.sdk.common.PLog;

import org.json.JSONException;
import org.json.JSONObject;

// SSID, RSSI, BSSID から info_id リストを抽出する
public final class WifiTriggerItem extends DetectedDevice {
    public String ssid;
    public String bssid;
    public int rssi;

    // デフォルトコンストラクタ
    public WifiTriggerItem() {}

    public WifiTriggerItem(ScanResult scanResult) {
        this.ssid = scanResult.SSID;
        // Lowercased, so one access point always gives the same BSSID string whatever case the
        // platform reports.
        this.bssid = scanResult.BSSID.toLowerCase();
        this.rssi = scanResult.level;
    }

    // 条件に合い、まだ送信されていない info_id を取得
    @Override
    public HashMap<Integer, DetectedDevice> queryInfoIds(Context context) {
        Cursor cursor = null;

        try {
            // A row matches when it names only the SSID, only the BSSID, or both, and its stored
            // rssi is at most the scanned level. For example, a row (essid "X", bssid NULL, rssi
            // -70) matches a scan of "X" at -65 but not one at -80. The LEFT JOINs leave
            // sent.info_id NULL for unsent ids. A do_not_retry row blocks only while the current
            // time lies between start and end.
            final String sql = "SELECT * FROM wifi" +
               " LEFT JOIN sent USING (info_id)" +
               " LEFT JOIN do_not_retry USING (info_id)" +
               " WHERE (essid = ? AND bssid IS NULL AND rssi <= ?" +
               " OR essid IS NULL AND bssid = ? AND rssi <= ?" +
               " OR essid = ? AND bssid = ? AND rssi <= ?)" +
               " AND sent.info_id IS NULL" +
               " AND (do_not_retry.info_id IS NULL OR ? NOT BETWEEN start AND end)";
            final long nowInMiliseconds = System.currentTimeMillis();
            // The order must match the eight placeholders: ssid, rssi, bssid, rssi, ssid, bssid,
            // rssi, then the current time in milliseconds.
            final String whereArgs[] = {
                this.ssid,
                String.valueOf(this.rssi),
                this.bssid,
                String.valueOf(this.rssi),
                this.ssid,
                this.bssid,
                String.valueOf(this.rssi),
                String.valueOf(nowInMiliseconds),
            };
            cursor = TriggerDatabase.openReadable(context).rawQuery(sql, whereArgs);

            final HashMap<Integer, DetectedDevice> infoIds =
                new HashMap<Integer, DetectedDevice>();

            while (cursor.moveToNext()) {
                // Every entry maps to this same item, so the caller knows which access point
                // produced each id. Several rows with the same info_id collapse into one entry.
                infoIds.put(cursor.getInt(cursor.getColumnIndex("info_id")), this);
            }

            return infoIds;
        } catch (SQLException e) {
            // A query failure gives an empty map, which the caller treats as no match.
            PLog.e(e);
            return new HashMap<Integer, DetectedDevice>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // サーバーに送信する JSON オブジェクトを取得
    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject object = new JSONObject();

        object.put("type", "WiFi");
        object.put("essid", this.ssid);
        object.put("bssid", this.bssid);
        object.put("rssi", this.rssi);

        return object;
    }

    // 範囲絞り込み用の SQL パラメーター条件文字列
    @Override
    public String toWhereClause() {
        // sqlEscapeString wraps the value in quotes and doubles any inner single quote. An SSID of
        // "Cafe" at -60 gives "(name_type = 'Cafe_ESSID' OR name_type = '<bssid>_BSSID') AND rssi
        // <= -60". Locale.US keeps the digits of %d in ASCII.
        final String essidNameType = DatabaseUtils.sqlEscapeString(this.ssid + "_ESSID");
        final String bssidNameType = DatabaseUtils.sqlEscapeString(this.bssid + "_BSSID");

        return String.format(Locale.US,
            "(name_type = %s OR name_type = %s) AND rssi <= %d",
                essidNameType, bssidNameType, this.rssi);
    }

    @Override
    public String getTableName() {
        return "wifi";
    }

    // サーバーに送信するクエリーパラメータ形式の文字列を取得
    @Override
    public String toQueryString() {
        // Stays null if UTF-8 is reported unsupported. URLEncoder turns spaces into "+".
        String queryString = null;

        try {
            final String escapedBssid = URLEncoder.encode(this.bssid, "UTF-8");
            final String escapedEssid = URLEncoder.encode(this.ssid, "UTF-8");

            queryString = "bssid=" + escapedBssid + "&essid=" + escapedEssid;
        } catch (UnsupportedEncodingException e) {
            PLog.e(e);
        }

        return queryString;
    }

    @Override
    public int getRssi() {
        return this.rssi;
    }
}
