/*
 * Gives the app three message-related actions: reading and writing the user's segment values on
 * the server, and opening a message's URL. getSegments fetches the list through SegmentListRequest
 * and lets parseSegments filter it into string maps. setSegments posts one key with its values
 * through PopinfoRequest. openUrl hands click-measurement URLs to RedirectResolveTask with a
 * UrlOpenCallback, whose onResponse passes the String it receives to openUrlInBrowser; other URLs
 * go to openUrlInBrowser at once. openUrlInBrowser records an open event before it starts the view
 * intent.
 */
package jp.quavalor.popinfo.sdk.activation;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quavalor.popinfo.sdk.api.PopinfoRequest;
import jp.quavalor.popinfo.sdk.api.SegmentListRequest;
import jp.quavalor.popinfo.sdk.common.DeviceStatus;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.event.EventTracker;
import jp.quavalor.popinfo.sdk.exception.InvalidArgumentException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * メッセージに対するアクションを提供します。
 */
public final class MessageActions {

    /**
     * Segmentのリストを取得します。
     * @param context コンテキストです。
     * @param withResearch 設定されていないSegmentの値も含む場合は <code>true</code> を指定します。
     * @return セグメントリストを返します。取得に失敗した場合は空のリストを返します。
     */
    public static ArrayList<HashMap<String, String>> getSegments(Context context, boolean withResearch) {

        // Starts empty, so an IOException or JSONException from the fetch still returns an empty
        // list rather than null.
        ArrayList<HashMap<String, String>> segments = new ArrayList<HashMap<String, String>>();

        try {

            segments = parseSegments(new SegmentListRequest(context).fetch(), withResearch);

        } catch (IOException e) {
            PLog.e(e);
        } catch (JSONException e) {
            PLog.e(e);
        }

        return segments;
    }

    /**
     * セグメントJSONレスポンスからセグメントVOのリストに変換します。
     * @param json セグメントリストのJSONレスポンスを指定します。
     * @param withResearch 設定されていないSegmentの値も含む場合は <code>true</code> を指定します。
     * @return セグメントリストを返します。
     */
    private static ArrayList<HashMap<String, String>> parseSegments(JSONObject json, boolean withResearch) {

        ArrayList<HashMap<String, String>> segments = new ArrayList<HashMap<String, String>>();

        // optJSONArray gives null for a missing or non-array "segmentlist", and the empty list is
        // returned.
        JSONArray segmentArray = json.optJSONArray("segmentlist");

        if (segmentArray == null) {
            return segments;
        }

        try {

            for (int i = 0; i < segmentArray.length(); i++) {

                JSONObject segmentItem = segmentArray.getJSONObject(i);
                // A missing is_set reads as false, so such an entry is dropped when withResearch
                // is false.
                boolean is_set = segmentItem.optBoolean("is_set");

                // withResearch true keeps every entry; false keeps only those whose is_set is
                // true. Example: three entries with is_set true, false and absent give one map
                // when false and three maps when true.
                if (withResearch || is_set) {

                    HashMap<String, String> segment = new HashMap<String, String>();

                    // Each field is copied with optString, so callers get strings (is_set as
                    // "true" or "false") and a missing field becomes an empty string instead of
                    // null.
                    segment.put("is_default",segmentItem.optString("is_default"));
                    segment.put("value_name",segmentItem.optString("value_name"));
                    segment.put("is_multiple",segmentItem.optString("is_multiple"));
                    segment.put("value_id",segmentItem.optString("value_id"));
                    segment.put("key_id",segmentItem.optString("key_id"));
                    segment.put("key_name",segmentItem.optString("key_name"));
                    segment.put("is_set",segmentItem.optString("is_set"));

                    segments.add(segment);

                }
            }

        } catch (JSONException e) {
            PLog.e(e);
            // A malformed element stops the loop, and clearing drops the maps already added, so
            // callers get either the full filtered list or nothing.
            segments.clear();
        }

        return segments;
    }

    /**
     * URLを開きます。
     * @param context コンテキストです。
     * @param url URL文字列を指定します。
     * @param messageId 開封イベントのメッセージIDを指定します。
     * @throws InvalidArgumentException 引数が不正な場合に投げられます。
     */
    public static void openUrl(Context context, String url, long messageId)
            throws InvalidArgumentException {
        // A messageId of 0 is accepted; only a negative id or a null URL is rejected, before any
        // request or event.
        if (url == null || messageId < 0) {
            throw new InvalidArgumentException("URL or MessageID is invalid.");
        }

        // A case-sensitive prefix test on scheme, host and trailing slash; any other host or
        // casing is opened directly.
        boolean isClickPopinfo = url.startsWith("http://click.pushsdk.example/") ||
                url.startsWith("https://click.pushsdk.example/");

        if (isClickPopinfo) {
            // クリック計測URLの場合はリダイレクト先を取得してから開く
            UrlOpenCallback urlOpenCallback = new UrlOpenCallback(context, messageId);

            RedirectResolveTask redirectTask = new RedirectResolveTask(urlOpenCallback, url);
            // Returns at once; the page is opened later by the callback when the task delivers its
            // result.
            redirectTask.execute();
        } else {
            // 通常のURLの場合はそのままブラウザで開く
            openUrlInBrowser(context, url, messageId);
        }
    }

    /**
     * セグメントを設定します。
     * ユーザーのセグメント情報を設定します。子キーに複数の値を設定可能です。
     * <code>null</code>を指定した場合、空の値を送信します。
     * @param context コンテキストです。
     * @param key セグメントキーを指定します。
     * @param values セグメントの値を指定します。
     * @return セグメントが設定された場合、<code>true</code>を返します。
     */
    public static boolean setSegments(Context context, String key, String[] values) {
        // Without activation no request is made and false is returned.
        if (PopinfoRegistrar.isActivated(context)) {

            try {

                JSONObject json = new JSONObject();
                if (values != null) {
                    JSONArray jsonArray = new JSONArray();
                    for (String value : values) {
                        jsonArray.put(value);
                    }
                    // Values keep their order and duplicates are sent as given. Example: key "k"
                    // with {"a","b"} sends {"k":["a","b"]}.
                    json.put(key, jsonArray);
                } else {
                    json.put(key, new JSONArray());
                }

                new PopinfoRequest(context, "segmentlist", json).send();

                // true means only that send returned without an IOException or JSONException.
                return true;

            } catch (IOException e) {
                PLog.e(e);

            } catch (JSONException e) {
                PLog.e(e);
            }
        }

        return false;
    }

    /**
     * ブラウザでURLを開きます。
     * @param context コンテキストです。
     * @param url URL文字列を指定します。
     * @param messageId メッセージのIDを指定します。
     * @throws InvalidArgumentException 引数が不正な場合に投げられます。
     */
    static void openUrlInBrowser(Context context, String url, long messageId)
            throws InvalidArgumentException {
        if (url == null) {
            throw new InvalidArgumentException("URL is null.");
        }
        // Eventを送る
        List<PopinfoEventItem> eventValue = new ArrayList<PopinfoEventItem>();
        // The event is recorded before the intent starts, so it is kept even when the launch fails
        // and the error dialog is shown.
        eventValue.add(new PopinfoEventItem("id", String.valueOf(messageId)));
        eventValue.add(new PopinfoEventItem("src", "button"));
        eventValue.add(new PopinfoEventItem("url", url));
        EventTracker.addEventTracking(context, "_S.detail.openUrl", EventTracker.makeEventValueList(eventValue));

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no activity can handle the URL, an alert built from string resources looked up
            // by name is shown, with the URL in the message; nothing is thrown to the caller.
            String message = DeviceStatus.getFormattedString(context, "popinfo_message_error_open_url", new Object[]{url});
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(DeviceStatus.getResourceId(context, "popinfo_error", "string")).setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

}
