/*
 * Background task that fetches a popinfo id with PopinfoIdFetch and returns it from
 * doInBackground.
 */
package jp.quavalor.popinfo.sdk.activation;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.api.PopinfoIdFetch;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

final class IdRequestTask extends PopinfoTask {

    private final Context context;

    IdRequestTask(PopinfoAsyncCallback callback, Context context) {
        super(callback);
        this.context = context;
    }

    private String fetchIdFromServer() {
        String result = null;
        try {
            PopinfoIdFetch fetch = new PopinfoIdFetch(context);
            // An IOException is swallowed, so a network failure and a null from execute both yield
            // null.
            result = fetch.execute();
        } catch (IOException e) {
            // ignore
        }
        return result;
    }

    @Override
    protected Object doInBackground(Object... unused) {
        return fetchIdFromServer();
    }
}
