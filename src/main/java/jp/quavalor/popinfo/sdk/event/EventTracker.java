/*
 * Queues analytics events in the events table of PopinfoDatabase and later uploads them together
 * as one JSON payload. trackEvent validates a key and a list of name/value items and builds a
 * URL-encoded value string. addEventTracking then appends the model, OS version and SDK version
 * and stores the result with a timestamp. sendTrackedEvents builds the payload from the stored
 * rows, grouping "_S" events into sessions, uploads it, and passes pendingEventIds to
 * clearEventTracking. buildEventJson fills that list, so it must run before the clear.
 */
package jp.quavalor.popinfo.sdk.event;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quavalor.popinfo.sdk.activation.PopinfoRegistrar;
import jp.quavalor.popinfo.sdk.api.EventUploader;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoDatabase;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// イベントトラッキングAPI実行クラス
public final class EventTracker {
    // 未完了セッションのイベントIDを格納しておく(送信後のDB削除用)
    static List<String> pendingEventIds = new ArrayList<String>();

    /**
     * Produces "pModel=...&pOsVer=...&pPopinfoVer=358" from Build fields. A non-empty value goes
     * in front with "&", so "a=1" becomes "a=1&pModel=...". A null or empty value gives only the
     * device part.
     */
    private static String appendDeviceInfo(String value) {
        String info = String.format(
            "%s&%s&%s",
                encodeParam("pModel", android.os.Build.MODEL),
                encodeParam("pOsVer", android.os.Build.VERSION.RELEASE),
                encodeParam("pPopinfoVer", String.valueOf(358)));

        if (!TextUtils.isEmpty(value)) {
            info = new StringBuilder(value).append("&").append(info).toString();
        }

        return info;
    }

    public static String makeEventValue(String name, String value) {
        PLog.d("<ET> makeEventTrackingValue()");
        PLog.i("<ET> makeEventTrackingValue: name=" + name + " value=" + value);

        // Returns null when name is null, because encodeParam does.
        return encodeParam(name, value);
    }

    /**
     * Returns null as soon as any item has an empty name, and trackEvent treats that as rejection.
     * A null list gives "". For example, items (a,"1"), (pModel,"x"), (b,null) give "a=1&b=".
     */
    public static String makeEventValueList(List<PopinfoEventItem> list) {
        PLog.d("<ET> makeEventTrackingValue()");

        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                String name = list.get(i).getName();
                String value = list.get(i).getValue();

                if (TextUtils.isEmpty(name)) {
                    PLog.e("<ET> makeEventTrackingValue: EventValue's name is Empty.");
                    return null;
                }

                // 端末情報用の予約名は appendDeviceInfo() で付与するので除外
                if (name.equals("pModel") || name.equals("pOsVer") || name.equals("pPopinfoVer")) {
                    continue;
                }

                // The separator is added only between kept entries, so a skipped reserved name
                // leaves no stray "&".
                if (sb.length() > 0) {
                    sb.append("&");
                }

                PLog.i("<ET> makeEventTrackingValue: name=" + name + " value=" + value);

                sb.append(encodeParam(name, value));
            }
        }

        return sb.toString();
    }

    public static void sendTrackedEvents(Context context) {
        if (!isEventTrackingEnabled(context)) {
            PLog.d("<ET> EventTracking is disabled");
            return;
        }

        if (!PopinfoRegistrar.isActivated(context)) {
            // When not activated, the payload is still built for its side effects: it purges
            // events older than 40 days and queues "_event.delete". The result is discarded and
            // nothing is uploaded.
            EventTracker.buildEventJson(context);
            return;
        }

        PLog.i("<ET> onEventSendAlarm sendTrackedEvents");

        PLog.d("<ET> sendTrackedEvents()");

        JSONObject jsondata = buildEventJson(context);
        if (jsondata != null) {
            PLog.i("<ET> jsondata:"+jsondata.toString());
            try {
                new EventUploader(context, jsondata).send();
                // Reached only when send() returns normally. On either exception the clear is
                // skipped.
                PopinfoDatabase.clearEventTracking(context, pendingEventIds);
            } catch (IOException e) {
                PLog.e(e);
            } catch (JSONException e) {
                PLog.e(e);
            }
        }
    }

    // イベントをキューに入れる。サーバーへの送信はしない
    public static boolean addEventTracking(
            Context context, String eventKey, String eventValue) {
        if (!isEventTrackingEnabled(context)) {
            // When tracking is disabled this returns true, so callers see success even though
            // nothing is stored.
            return true;
        }

        PLog.d("<ET> addEventTracking()");

        // getTimeInMillis is epoch milliseconds and does not depend on the time zone, which
        // affects only the calendar fields.
        long theTime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).getTimeInMillis();
        boolean eventSaved = PopinfoDatabase.addEventTracking(
                context, eventKey, appendDeviceInfo(eventValue), theTime);

        PLog.i("<ET> addEventTracking: eventKey=" + eventKey + " eventValue=" + appendDeviceInfo(eventValue));

        return eventSaved;
    }

    // キューに入れる場合は true、保存されない場合は false を返す
    // 以下、仕様
    // ・keyがnullの場合はfalseを返し、DBへの保存をしない。
    // ・許可されない文字を含むkeyの場合、DBへ保存せずfalseを返す。
    // （keyは[0-9a-zA-Z_\-.]のみが許可される。ただし先頭文字は_は除く）
    // ・keyが10000文字を超える場合、DBへ保存をせずfalseを返す。
    // ・valueが10000文字を超える場合、DBへ保存をせずfalseを返す。
    // ・上記以外の理由で、DBへの保存に失敗した場合はfalseを返す。
    public static boolean trackEvent(
            Context context, String eventKey, List<PopinfoEventItem> eventValue) {

        if (eventKey == null) {
            return false;
        }

        String eventValueList = "";

        if (eventValue != null) {
            eventValueList = makeEventValueList(eventValue);
        }

        // The first character excludes "_", so callers cannot create keys in the "_" namespace
        // used by internal events such as "_event.delete" and "_S.*". Those keys go through
        // addEventTracking() directly.
        Pattern p = Pattern.compile("^[0-9a-zA-Z\\-.][0-9a-zA-Z\\-_.]*$");
        // For example, "a.b-c_1" and "1x" match, while "_x", "a b" and "" do not.
        Matcher m = p.matcher(eventKey);

        // The length limit applies to the encoded value string after reserved names are removed,
        // not to the raw items. A null list from an empty item name returns false before the key
        // pattern is tested.
        if (eventValueList == null || eventKey.length() > 10000 || eventValueList.length() > 10000 ) {
            return false;
        } else if (!m.matches()) {
            return false;
        } else {
            return addEventTracking(context, eventKey, eventValueList);
        }
    }

    private static String encodeParam(String name, String value) {
        String query = null;

        try {
            // A null name gives a null result. A null value becomes empty, so ("k", null) encodes
            // as "k=".
            if (name != null) {
                if (value == null) {
                    value = "";
                }

                final String escapedName = URLEncoder.encode(name, "UTF-8");
                final String escapedValue = URLEncoder.encode(value, "UTF-8");

                query = escapedName + "=" + escapedValue;
            }
        } catch (UnsupportedEncodingException e) {
            PLog.e(e);
        }

        return query;
    }

    public static boolean isEventTrackingEnabled(Context context) {
        // メタデータでイベントトラッキングが有効か確認
        if (!MetaDataReader.usesEventTracking(context)) {
            return false;
        }

        return PreferenceStore.getBooleanPrefDefaultTrue(context, "popinfo_event_tracking_enabled");
    }

    /**
     * Returns null when there are no rows, when nothing remains outside an unfinished session, or
     * on any exception. In the exception case it also calls clearEventTracking with null.
     */
    private static JSONObject buildEventJson(Context context) {
        PLog.d("<ET> makeEventTrackingJson()");

      JSONObject jsondata = new JSONObject();
      String jsontimestamp = "";
      String eventName = "";
      String eventValue = "";
      String eventTime = "";
      JSONArray array_event = new JSONArray();
      JSONArray array_session = new JSONArray();
      JSONObject jsonEvent = null;
      Cursor cur = null;

      Date dt = new Date();
      // Timestamps are formatted in Tokyo time with a numeric offset such as +0900.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
      sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
      jsontimestamp = sdf.format(dt);

      PopinfoDatabase dbc = PopinfoDatabase.getInstance(context);
      SQLiteDatabase db = dbc.getReadableDatabase();

      try {
        // 40日より古いイベントは削除
        dt = new Date();
        // 40 days is 1000 × 3600 × 24 × 40 = 3,456,000,000 ms. That exceeds the int maximum of
        // about 2.1 billion, which is why the 1000L long literal is needed.
        long deleteTimestamp = dt.getTime() - (1000L * 3600 * 24 * 40);

        int deleteCount = db.delete("events", "timestamp < " + deleteTimestamp, null);
        if(deleteCount>0) {
            // The deletion count is queued as its own event, for example "num=3" plus device info,
            // before the rows query below runs.
            addEventTracking(context, "_event.delete", makeEventValue("num", String.valueOf(deleteCount)));
        }
        PLog.i("<ET> makeEventTrackingJson delete rows: " + Integer.toString(deleteCount));

        String sql = String.format("SELECT id,name,value,timestamp FROM %s ORDER BY timestamp ASC", "events");
        cur = db.rawQuery(sql, null);
        // Returns before pendingEventIds is replaced, so in this case the list keeps its previous
        // contents.
        if (cur.getCount() == 0) {
            return null;
        }

        jsondata.put("timestamp", jsontimestamp);

        JSONArray sessionDetails = new JSONArray();

        boolean inSession = false;

        pendingEventIds = new ArrayList<String>();

        while (cur.moveToNext()) {
          eventName = cur.getString(cur.getColumnIndex("name"));
          eventValue = cur.getString(cur.getColumnIndex("value"));
          if(eventValue == null) {
              eventValue = "";
          }

          long ts = cur.getLong(cur.getColumnIndex("timestamp"));
          dt = new Date(ts);
          eventTime = sdf.format(dt);

          if (eventName.equals("") || eventTime.equals("")) {
              // Caught below, where the events are cleared with a null list and null is returned.
              throw new IllegalArgumentException("Event name or timestamp is empty");
          }

          jsonEvent = new JSONObject();
          jsonEvent.put("name", eventName);
          jsonEvent.put("timestamp", eventTime);
          jsonEvent.put("value", eventValue);

          // "_S" events are grouped into sessions only on API 14 and later. Outside a session,
          // "_S.app.active" or "_S.push.open" opens one, and any other "_S" event goes to the flat
          // list. Inside a session, "_S.app.background" closes it, and every other "_S" event
          // joins it, including another start event. For example, active, x, background gives one
          // session of three events. A session still open when the rows run out is left out of
          // sessions.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && eventName.startsWith("_S")) {
              // 中間イベントかの判定
              if (!inSession) {
                  // セッション開始を表すイベント
                  if (eventName.equals("_S.app.active") || eventName.equals("_S.push.open")) {
                      inSession = true;
                      sessionDetails.put(jsonEvent);
                      pendingEventIds.add(cur.getString(cur.getColumnIndex("id")));
                  } else {
                      array_event.put(jsonEvent);
                  }
              } else {
                  // セッション終了を表すイベント
                  if (eventName.equals("_S.app.background")) {
                      inSession = false;
                      sessionDetails.put(jsonEvent);
                      array_session.put(sessionDetails);
                      sessionDetails = new JSONArray();
                      // Ids of a completed session are dropped, so the list ends up holding only
                      // the ids of the session still open at the end.
                      pendingEventIds.clear();
                  } else {
                      sessionDetails.put(jsonEvent);
                      pendingEventIds.add(cur.getString(cur.getColumnIndex("id")));
                  }
              }
          } else {
              array_event.put(jsonEvent);
          }
        }
        // For example, rows forming only an unclosed session make both arrays empty, which gives
        // null.
        if (array_event.length() == 0 && array_session.length() == 0) {
          return null;
        }
        jsondata.put("events", array_event);
        jsondata.put("sessions", array_session);

        return jsondata;
      } catch (Exception e) {
        PLog.e(e);
        PopinfoDatabase.clearEventTracking(context, null);
        return null;
      } finally {
        if (cur != null) {
            cur.close();
        }
        // Runs on every path, including null returns, where jsondata holds only the timestamp or
        // nothing.
        PLog.i("<ET> makeEventTrackingJson result: " + jsondata.toString());
      }
    }
}
