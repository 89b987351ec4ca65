/*
 * Reads stored messages from the content provider at the URI that MessageUris supplies, and
 * fetches the server's info list. queryCursor builds the newest-first query that getMessages walks
 * into PopinfoMessage objects. getMessage and getMessageUrl look up one row by _ID, and
 * countUnread counts rows with read=0. Every method here that opens a cursor closes it before
 * returning, except queryCursor, which hands its cursor to the caller.
 */
package jp.quavalor.popinfo.sdk.activation;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.api.InfoListRequest;
import jp.quavalor.popinfo.sdk.common.MessageUris;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * メッセージデータを管理します。
 */
public final class MessageStore {

    /**
     * メッセージ取得カーソルを生成します。
     * @param context コンテキストです。
     * @param useLimit 取得数制限を設定する場合は<code>true</code>、しない場合は<code>false</code>を指定します。
     * @return メッセージ取得カーソルを返します。
     */
    public static Cursor queryCursor(Context context, boolean useLimit) {
        // カーソルの生成
        Uri contentUri = MessageUris.getUri(context);
        // Newest sent time first, so with a limit the oldest messages beyond it are left out.
        String sortOrder = "sent DESC";
        if (useLimit) {
            int limit = NotificationSettings.getMessagesNum(context);
            // The limit is appended to the sort-order text because this query call has no separate
            // limit argument. Example: a limit of 50 gives "sent DESC LIMIT 50". getMessagesNum
            // falls back to 1000 when its setting does not parse.
            sortOrder += " LIMIT " + limit;
        }
        // The caller owns the returned cursor and must close it; ContentResolver.query may also
        // return null.
        return context.getContentResolver().query(contentUri, null, null, null, sortOrder);
    }

    /**
     * メッセージを取得します。
     * @param context コンテキストです。
     * @param id メッセージIDを指定します。
     * @return メッセージを返します。
     */
    public static PopinfoMessage getMessage(Context context, long id) {
        // メッセージを取得
        PopinfoMessage message = null;
        // The id is a long, so concatenating it yields a plain numeric comparison.
        String whereClause = android.provider.BaseColumns._ID + " = " + id;
        Cursor cursor = context.getContentResolver().query(MessageUris.getUri(context), null, whereClause, null, null);
        if (cursor != null) {
            try {
                // With no matching row, message stays null, which is what callers get for an
                // unknown id.
                if (cursor.moveToFirst()) {
                    // Only some columns are read here; type, test, read and created keep their
                    // defaults, unlike getMessages.
                    message = new PopinfoMessage();
                    message.id = id;
                    // メッセージテーブルの各カラムから情報を取得
                    message.icon = cursor.getString(cursor.getColumnIndex("icon"));
                    message.shop = cursor.getString(cursor.getColumnIndex("shop"));
                    message.title = cursor.getString(cursor.getColumnIndex("title"));
                    message.contentType = cursor.getString(cursor.getColumnIndex("content_type"));
                    message.content = cursor.getString(cursor.getColumnIndex("content"));
                    message.url = cursor.getString(cursor.getColumnIndex("url"));
                    message.category = cursor.getString(cursor.getColumnIndex("category"));
                    message.sentTime = cursor.getLong(cursor.getColumnIndex("sent"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return message;
    }

    /**
     * お知らせ一覧をサーバーから取得します。直接呼び出す必要はありません。
     * @param context コンテキストです。
     * @return お知らせ一覧を返します。
     */
    public static JSONArray fetchInfoList(Context context) {
        try {
            final JSONObject response = new InfoListRequest(context).fetch();
            // getJSONArray throws when "info_list" is absent or not an array, which lands in the
            // JSONException branch.
            return response.getJSONArray("info_list");
        } catch (IOException e) {
            // Network and parse failures both give null rather than an empty array, so callers
            // must check for null.
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 未読のお知らせの数を取得します。サーバーへのリクエストは行われません。
     * @param context コンテキストです。
     * @return 未読のお知らせの数を返します。Push通知が無効、または未登録の場合は-1を返します。
     */
    public static int countUnread(Context context) {
        // Pushが無効な場合はエラーにする
        if (!PreferenceStore.getBooleanPref(context, "popinfo_enabled")
                || !PreferenceStore.isRegistered(context)) {
            // -1 keeps "count unavailable" apart from a real count of zero.
            return -1;
        }

        int unreadCount = 0;
        Uri contentUri = MessageUris.getUri(context);
        String where = "read=0";
        Cursor cursor = context.getContentResolver().query(contentUri, null, where, null, null);
        if (cursor != null) {
            // Only rows are counted and no column is read; a null cursor leaves the count at 0.
            unreadCount = cursor.getCount();
            cursor.close();
        }
        return unreadCount;
    }

    /**
     * 指定したお知らせに関連づけられたURLを取得します。
     * @param context コンテキストです。
     * @param messageId お知らせのIDです。
     * @return URLを返します。関連づけられたURLがない場合は<code>null</code>、もしくは空文字列を返します。
     */
    public static String getMessageUrl(Context context, long messageId) {
        // URLを取得
        String whereClause = android.provider.BaseColumns._ID + " = " + messageId;
        String url = null;
        Cursor cursor = context.getContentResolver().query(
                MessageUris.getUri(context), null, whereClause, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The stored value is returned as it is, so a row without a URL can give null
                    // or an empty string; an unknown id gives null.
                    url = cursor.getString(cursor.getColumnIndex("url"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return url;
    }

    /**
     * メッセージを取得します。
     * @param context コンテキストです。
     * @param useLimit 取得数制限を設定する場合は<code>true</code>、しない場合は<code>false</code>を指定します。
     * @return メッセージを返します。
     */
    public static List<PopinfoMessage> getMessages(Context context, boolean useLimit) {
        Cursor cursor = queryCursor(context, useLimit);
        List<PopinfoMessage> messages = new ArrayList<PopinfoMessage>();
        if (cursor != null) {
            try {
                // moveToNext from the start position visits every row in queryCursor's order,
                // newest first.
                while (cursor.moveToNext()) {
                    PopinfoMessage message = new PopinfoMessage();
                    // メッセージテーブルの各カラムから情報を取得
                    message.id = cursor.getLong(cursor.getColumnIndex("_id"));
                    message.type = cursor.getString(cursor.getColumnIndex("type"));
                    // Only the exact string "true" marks a test message; null or any other text
                    // gives false.
                    message.test = "true".equals(cursor.getString(cursor.getColumnIndex("test")));
                    message.shop = cursor.getString(cursor.getColumnIndex("shop"));
                    message.icon = cursor.getString(cursor.getColumnIndex("icon"));
                    message.title = cursor.getString(cursor.getColumnIndex("title"));
                    message.contentType = cursor.getString(cursor.getColumnIndex("content_type"));
                    message.content = cursor.getString(cursor.getColumnIndex("content"));
                    message.url = cursor.getString(cursor.getColumnIndex("url"));
                    message.sentTime = cursor.getLong(cursor.getColumnIndex("sent"));
                    message.category = cursor.getString(cursor.getColumnIndex("category"));
                    // read is stored as an integer and only 1 counts as read.
                    message.read = cursor.getInt(cursor.getColumnIndex("read")) == 1;
                    message.created = cursor.getLong(cursor.getColumnIndex("created"));
                    messages.add(message);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return messages;
    }

}
