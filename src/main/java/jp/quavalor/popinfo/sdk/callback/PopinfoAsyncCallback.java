package jp.quavalor.popinfo.sdk.callback;

/**
 * Receives the result of an SDK call that finishes in the background. onResponse runs on the main
 * thread.
 */
public abstract class PopinfoAsyncCallback<T> {

    public abstract void onResponse(T result);
}
