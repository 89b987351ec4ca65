/*
 * Passes the context and callback unchanged to ActivationTasks.updateMessages, which fetches and
 * stores the messages.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;

import jp.quavalor.popinfo.sdk.activation.ActivationTasks;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

/**
 * サーバーとの通信をバックグラウンドで行い、結果をメインスレッドで通知します。
 */
public final class PopinfoUtilsAsync {

    private PopinfoUtilsAsync() {}

    /**
     * お知らせ一覧をサーバーから取得して保存します。
     * @param context コンテキストです。
     * @param callback 取得できた場合は <code>true</code>、失敗した場合は <code>false</code> を受け取ります。
     */
    public static void updateMessages(Context context, PopinfoAsyncCallback<Boolean> callback) {
        ActivationTasks.updateMessages(context, callback);
    }
}
