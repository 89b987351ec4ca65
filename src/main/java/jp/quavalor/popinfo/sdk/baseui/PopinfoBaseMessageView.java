/*
 * Base activity for a message detail screen: onCreate parses the intent's "id" string as a long,
 * loads that message, marks its row read through the content provider, then hands the message, or
 * null, to the subclass's onInitialized.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;

import jp.quavalor.popinfo.sdk.activation.MessageStore;
import jp.quavalor.popinfo.sdk.common.MessageUris;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;

/**
 * お知らせ詳細画面の基底クラスです。
 * インテントの "id" (文字列) のお知らせを読み込み、既読にしてから onInitialized に渡します。
 */
public abstract class PopinfoBaseMessageView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PopinfoMessage message = null;
        String id = getIntent().getStringExtra("id");
        if (id != null) {
            try {
                // A non-numeric id is logged and leaves message null, so the subclass is still
                // called, with null.
                message = MessageStore.getMessage(this, Long.parseLong(id));
            } catch (NumberFormatException e) {
                PLog.e(e);
            }
        }
        if (message != null) {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            // The raw id string is the selection argument, and the row is updated only when a
            // message was found.
            getContentResolver().update(MessageUris.getUri(this), values, "_id = ?", new String[] { id });
        }
        onInitialized(message);
    }

    /**
     * お知らせを受け取ります。見つからない場合は <code>null</code> です。
     * @param message お知らせ
     */
    protected abstract void onInitialized(PopinfoMessage message);
}
