package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import jp.quavalor.popinfo.sdk.activation.StatusChecker;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.quavalor.popinfo.sdk.common.SessionLifecycleCallbacks;

/**
 * SDK の開始と状態取得を行います。
 */
public final class Popinfo {

    private Popinfo() {}

    /**
     * セッション計測のため、Application の onCreate から呼び出します。
     * @param application アプリケーションです。
     */
    public static void registerLifecycleCallbacks(Application application) {
        SessionLifecycleCallbacks.register(application);
    }

    /**
     * SDK を開始します。メインスレッドで Activity から呼び出すと、必要に応じて同意ダイアログを表示します。
     * @param activity 呼び出し元の Activity です。
     */
    public static void start(Activity activity) {
        StatusChecker.checkAppStatus(activity);
        StatusChecker.runStatusCheck(activity);
    }

    /**
     * popinfo ID を取得します。
     * @param context コンテキストです。
     * @return popinfo ID を返します。未取得の場合は <code>null</code> を返します。
     */
    public static String getPopinfoId(Context context) {
        return PreferenceStore.getStringPref(context, "popinfo_id");
    }
}
