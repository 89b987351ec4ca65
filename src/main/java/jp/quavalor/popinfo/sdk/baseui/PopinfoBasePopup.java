/*
 * Shows the pushed "message" extra in an alert titled with the app name. Any dismissal of the
 * dialog finishes the activity.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.quavalor.popinfo.sdk.common.DeviceStatus;

/**
 * プッシュ受信時のポップアップ画面の基底クラスです。
 * インテントの "message" を表示し、閉じると終了します。ポップアップはセッションを開始・終了しません。
 */
public class PopinfoBasePopup extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AlertDialog.Builder(this).setTitle(DeviceStatus.getAppName(this))
                .setMessage(DeviceStatus.formatMessage(getIntent().getStringExtra("message")))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Finishing on dismiss rather than on the OK button also closes the screen
                        // when the dialog is cancelled, for example with back.
                        finish();
                    }
                })
                .show();
    }
}
