package jp.quavalor.popinfo.sdk.activation;

import android.os.AsyncTask;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

/**
 * Runs doInBackground on a worker thread and hands its result to the callback on the main thread.
 */
abstract class PopinfoTask extends AsyncTask<Object, Void, Object> {

    private final PopinfoAsyncCallback callback;

    PopinfoTask(PopinfoAsyncCallback callback) {
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result) {
        callback.onResponse(result);
    }
}
