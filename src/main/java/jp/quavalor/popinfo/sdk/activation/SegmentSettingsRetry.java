/*
 * Runnable that re-checks registration about once a second and calls showSegmentSettings once
 * registered. It stops silently when the wall-clock deadline passes.
 */
package jp.quavalor.popinfo.sdk.activation;

import android.content.Context;
import android.os.Handler;

import jp.quavalor.popinfo.sdk.common.PreferenceStore;

final class SegmentSettingsRetry implements Runnable {

    private final Context context;
    private final long deadlineMillis;

    SegmentSettingsRetry(Context context, long deadlineMillis) {
        this.context = context;
        this.deadlineMillis = deadlineMillis;
    }

    @Override
    public void run() {
        if (PreferenceStore.isRegistered(context)) {
            PopinfoRegistrar.showSegmentSettings(context);
        } else if (System.currentTimeMillis() < deadlineMillis) {
            // new Handler() uses the current thread's looper, so retries stay on the thread that
            // posted them.
            new Handler().postDelayed(this, 1000L);
        }
    }
}
