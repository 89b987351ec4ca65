/*
 * Forwards each settings-screen change (push, location, location mode) to NotificationSettings and
 * passes the caller's callback through unchanged, so the result goes straight to it.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.content.Context;

import jp.quavalor.popinfo.sdk.activation.NotificationSettings;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

/**
 * 設定画面の変更をサーバーに送信します。結果は callback に通知されます。
 */
final class PopinfoBackendApiRequester {

    static void requestEnabled(Context context, boolean enabled, PopinfoAsyncCallback<Boolean> callback) {
        NotificationSettings.setPushEnabled(context, enabled, callback);
    }

    static void requestLocationEnabled(Context context, boolean enabled, PopinfoAsyncCallback<Boolean> callback) {
        NotificationSettings.setLocationEnabled(context, enabled, callback);
    }

    /**
     * The mode string is passed on as given, with no check of its value here.
     */
    static void requestLocationMode(Context context, String mode, PopinfoAsyncCallback<Boolean> callback) {
        NotificationSettings.setLocationMode(context, mode, callback);
    }
}
