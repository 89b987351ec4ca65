/*
 * Returns null when fetchInfoList returns null, and otherwise the value MessageStore.getMessageUrl
 * gives for the stored messageId.
 */
package jp.quavalor.popinfo.sdk.activation;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

/**
 * Resolves a message URL in the background, given the message's id.
 */
final class IdWithTimeoutTask extends PopinfoTask {

    private final Context context;
    private final long messageId;

    IdWithTimeoutTask(PopinfoAsyncCallback callback, Context context, long messageId) {
        super(callback);
        this.context = context;
        this.messageId = messageId;
    }

    @Override
    protected Object doInBackground(Object... unused) {
        // The lookup runs only after fetchInfoList gives a result, so a failed fetch skips
        // getMessageUrl entirely.
        if (MessageStore.fetchInfoList(context) == null) {
            return null;
        }
        return MessageStore.getMessageUrl(context, messageId);
    }
}
