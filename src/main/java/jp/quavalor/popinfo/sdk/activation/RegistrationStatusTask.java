package jp.quavalor.popinfo.sdk.activation;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

/**
 * Refreshes the info list in the background, then reports the unread count as an Integer.
 */
final class RegistrationStatusTask extends PopinfoTask {

    private final Context context;

    RegistrationStatusTask(PopinfoAsyncCallback callback, Context context) {
        super(callback);
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object... unused) {
        // A failed fetch leaves the stored messages, which are still counted.
        MessageStore.fetchInfoList(context);
        return MessageStore.countUnread(context);
    }
}
