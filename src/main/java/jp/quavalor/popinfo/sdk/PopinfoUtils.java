package jp.quavalor.popinfo.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import jp.quavalor.popinfo.sdk.activation.MessageActions;
import jp.quavalor.popinfo.sdk.activation.MessageStore;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;

/**
 * お知らせとセグメントを扱います。セグメントの取得と設定はサーバーと通信するため、メインスレッド以外から呼び出します。
 */
public final class PopinfoUtils {

    private PopinfoUtils() {}

    /**
     * 保存済みのお知らせを新しい順に、お知らせ取得数まで取得します。
     * @param context コンテキストです。
     * @return お知らせのリストを返します。
     */
    public static List<PopinfoMessage> getPopinfoMessages(Context context) {
        return MessageStore.getMessages(context, true);
    }

    /**
     * ユーザーに設定されているセグメントを取得します。
     * @param context コンテキストです。
     * @return キー key_id, value_id などを持つセグメントのリストを返します。取得に失敗した場合は空のリストを返します。
     */
    public static List<HashMap<String, String>> getSegments(Context context) {
        return MessageActions.getSegments(context, false);
    }

    /**
     * セグメントを設定します。
     * @param context コンテキストです。
     * @param key セグメントキーを指定します。
     * @param values セグメントの値を指定します。
     * @return セグメントが設定された場合、<code>true</code>を返します。
     */
    public static boolean setSegments(Context context, String key, String[] values) {
        return MessageActions.setSegments(context, key, values);
    }
}
