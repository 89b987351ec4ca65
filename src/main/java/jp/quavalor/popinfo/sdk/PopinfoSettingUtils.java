/*
 * Reads the push-enabled flag from the SDK's preferences under popinfo_enabled.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;

import jp.quavalor.popinfo.sdk.common.PreferenceStore;

/**
 * 通知設定の状態を取得します。
 */
public final class PopinfoSettingUtils {

    private PopinfoSettingUtils() {}

    /**
     * @param context コンテキストです。
     * @return Push通知が有効な場合は <code>true</code> を返します。
     */
    public static boolean isPushEnabled(Context context) {
        // A key that was never written gives PreferenceStore's default.
        return PreferenceStore.getBooleanPref(context, "popinfo_enabled");
    }
}
