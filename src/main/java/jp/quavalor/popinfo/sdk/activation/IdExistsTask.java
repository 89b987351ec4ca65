/*
 * Background task that calls MessageStore.fetchInfoList and returns a Boolean: true for a non-null
 * result, false for null.
 */
package jp.quavalor.popinfo.sdk.activation;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

final class IdExistsTask extends PopinfoTask {

    private final Context context;

    IdExistsTask(PopinfoAsyncCallback callback, Context context) {
        super(callback);
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object... unused) {
        return MessageStore.fetchInfoList(context) != null;
    }
}
