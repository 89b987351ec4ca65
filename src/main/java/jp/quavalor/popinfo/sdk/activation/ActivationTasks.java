/*
 * Starts one background task per request, each built with the caller's callback and started with
 * execute(): message URL lookup, message-list refresh, popinfo id fetch and registration-status
 * lookup. Only fetchRegistrationStatus can answer without starting a task.
 */
package jp.quavalor.popinfo.sdk.activation;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;

public final class ActivationTasks {

    public static void fetchMessageUrl(Context context, long messageId,
            PopinfoAsyncCallback<String> callback) {
        IdWithTimeoutTask task = new IdWithTimeoutTask(callback, context, messageId);
        task.execute();
    }

    public static void updateMessages(Context context, PopinfoAsyncCallback<Boolean> callback) {
        IdExistsTask task = new IdExistsTask(callback, context);
        task.execute();
    }

    public static void fetchPopinfoId(Context context, PopinfoAsyncCallback<String> callback) {
        IdRequestTask task = new IdRequestTask(callback, context);
        task.execute();
    }

    public static void fetchRegistrationStatus(Context context, PopinfoAsyncCallback<Integer> callback) {
        // When push is disabled or there is no registration, the callback gets -1 at once on the
        // calling thread and no task starts.
        if (!PreferenceStore.getBooleanPref(context, "popinfo_enabled")
                || !PreferenceStore.isRegistered(context)) {
            callback.onResponse(-1);
            return;
        }

        RegistrationStatusTask task = new RegistrationStatusTask(callback, context);
        task.execute();
    }
}
