/*
 * Finishes a redirected URL open: onResponse treats the delivered object as the URL String and
 * opens it through MessageActions.openUrlInBrowser with the stored message id.
 */
package jp.quavalor.popinfo.sdk.activation;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.exception.InvalidArgumentException;

/**
 * URLを開く際の非同期完了メソッドパターンです。
 */
final class UrlOpenCallback extends PopinfoAsyncCallback {

    /** コンテキスト */
    private final Context context;

    /** 開くURLのメッセージID */
    private final long messageId;

    /**
     * リダイレクトURLを開く際の非同期完了メソッドパターンを生成します。
     * @param context コンテキストです。
     * @param messageId メッセージIDを指定します。
     */
    UrlOpenCallback(Context context, long messageId) {
        super();
        this.context = context;
        this.messageId = messageId;
    }

    @Override
    public void onResponse(Object success) {
        final String url = (String)success;
        try {
            // A null URL makes openUrlInBrowser throw; the error is only logged, so nothing opens
            // and no event is recorded.
            MessageActions.openUrlInBrowser(context, url, messageId);
        } catch (InvalidArgumentException e) {
            PLog.e(e);
        }
    }

}
