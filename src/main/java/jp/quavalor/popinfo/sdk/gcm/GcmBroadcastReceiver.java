/*
 * Receives C2DM intents and acts on the intent's action. A registration result stores the new id,
 * tells the app, and starts the user-status upload. A RECEIVE intent goes to GcmMessageHandler.
 * Any other action is ignored.
 */
package jp.quavalor.popinfo.sdk.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.quavalor.popinfo.sdk.common.CallbackDispatcher;
import jp.quavalor.popinfo.sdk.common.DeviceStatus;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;

// C2DM(GCM)の登録結果とメッセージを受信する
public final class GcmBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context x_oContext, Intent x_oIntent)
	{
		String a_sAction = x_oIntent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(a_sAction)) {
			// 登録結果: 登録IDを保存してアプリに通知し、ユーザー状態と共にサーバーに送信する
			String a_sRegistrationId = x_oIntent.getStringExtra("registration_id");
			// A null id means registration failed. Only the error extra is logged, and the stored
			// id, the callback and the status upload are all skipped.
			if (a_sRegistrationId == null) {
				PLog.e("C2DM registration failed: " + x_oIntent.getStringExtra("error"));
				return;
			}
			PreferenceStore.setRegistrationId(x_oContext, a_sRegistrationId);
			CallbackDispatcher.notifyTokenRegistered(x_oContext, a_sRegistrationId);
			DeviceStatus.startAction(x_oContext, "jp.quavalor.popinfo.sdk.action.SEND_USER_STATUS");
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(a_sAction)) {
			GcmMessageHandler.handleMessage(x_oContext, x_oIntent);
		}
	}
}
