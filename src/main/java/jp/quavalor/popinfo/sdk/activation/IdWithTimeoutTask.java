package jp.quavalor.popinfo.sdk.activation;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

/**
 * Resolves a message URL in the background, given a deadline.
 */
final class IdWithTimeoutTask extends PopinfoTask {

    private final Context context;
    private final long deadlineMillis;

    IdWithTimeoutTask(PopinfoAsyncCallback callback, Context context, long deadlineMillis) {
        super(callback);
        this.context = context;
        this.deadlineMillis = deadlineMillis;
    }

    @Override
    protected Object doInBackground(Object... unused) {
        // A null info list short-circuits to null, so getMessageUrl runs only after the list was
        // fetched.
        if (MessageStore.fetchInfoList(context) == null) {
            return null;
        }
        return MessageStore.getMessageUrl(context, deadlineMillis);
    }
}
