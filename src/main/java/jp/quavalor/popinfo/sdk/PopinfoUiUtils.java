/*
 * Opens the SDK's segment and notification settings screens, each through an explicit intent to
 * the SDK's own activity.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.content.Intent;

import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseSettings;
import jp.quavalor.popinfo.sdk.baseui.SegmentSettingsActivity;

/**
 * SDK の画面を表示します。
 */
public final class PopinfoUiUtils {

    private PopinfoUiUtils() {}

    /**
     * セグメント設定画面を表示します。
     * @param context コンテキストです。
     */
    public static void showSegmentSettings(Context context) {
        // No flags are added, so the screen opens in the caller's task.
        context.startActivity(new Intent(context, SegmentSettingsActivity.class));
    }

    /**
     * 通知設定画面を表示します。
     * @param context コンテキストです。
     */
    public static void showPopinfoSettings(Context context) {
        context.startActivity(new Intent(context, PopinfoBaseSettings.class));
    }
}
