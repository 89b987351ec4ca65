/*
 * Handles an incoming push message intent and turns it into a list update, an optional popup and a
 * status bar notification. handleMessage changes line breaks in string extras to LF and records a
 * receive event. It stops if the message has no id, the agreement or feature is off, or the id was
 * seen recently; otherwise it forwards the extras to PopinfoService, shows a popup if enabled, and
 * posts notification 0, whose tap goes through PopinfoService to the message activity.
 * checkC2dmSupport stores whether a service handles the C2DM registration action, and
 * requestC2dmRegistration cancels any pending retry alarm before sending that request.
 */
package jp.quavalor.popinfo.sdk.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import java.util.List;

import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.activation.NotificationBuilder;
import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.CallbackDispatcher;
import jp.quavalor.popinfo.sdk.common.DeviceStatus;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.quavalor.popinfo.sdk.event.EventTracker;

// GCMメッセージの受信および表示処理を行う
public final class GcmMessageHandler
{
	// 受信したGCMメッセージの処理を行う
	public static void handleMessage(Context x_oContext, Intent x_oIntent)
	{
		PLog.i("GCM message received");
		
		// GCMメッセージの内容をログとして出力する
		if (PLog.isDebugSdk(x_oContext)) {
			// Calls getExtras() once per key, so the intent is expected to carry extras.
			for (String a_sKey : x_oIntent.getExtras().keySet())
				PLog.v(a_sKey + ": " + x_oIntent.getExtras().get(a_sKey));
		}
		
		// 受信したGCMメッセージに含まれる文字列の改行コードをCRLFからLFに置き換える
		Bundle a_oExtras = x_oIntent.getExtras();
		for (String a_sKey : a_oExtras.keySet()) {
			Object a_oValue = a_oExtras.get(a_sKey);
			if (a_oValue instanceof String) {
				String a_sValue = (String)a_oValue;
				// getExtras() returns a copy, so writing back with putExtra while iterating
				// a_oExtras does not disturb the loop, and every later getExtras() call sees the
				// LF-only text.
				x_oIntent.putExtra(a_sKey, a_sValue.replace("\r\n", "\n"));
			}
		}		
		
		// GCMメッセージに設定されたIDを確認する
		String a_sMessageId = x_oIntent.getStringExtra("id");
		// A message without an id is dropped before any event is recorded. An event is still
		// recorded for a message that the later checks then ignore.
		if (x_oIntent.getStringExtra("id") == null) return;
		EventTracker.addEventTracking(x_oContext, "_push.receive", EventTracker.makeEventValue("id", a_sMessageId));
		
		// アプリの状態が利用可能でない場合は処理を中止する
		if (!PreferenceStore.isAgreementComplete(x_oContext)) return;
		if (!PreferenceStore.getBooleanPref(x_oContext, "popinfo_enabled")) return;
		
		// C2DMが利用可能な場合はリストの更新を通知する
		if (PreferenceStore.getBooleanPref(x_oContext, "popinfo_c2dm_available")) {
			PreferenceStore.setMessagesReceived(x_oContext, false);
			Intent a_oRecvIntent = new Intent("jp.quavalor.popinfo.sdk.intent.UPDATE_LIST");
			a_oRecvIntent.setPackage(x_oContext.getPackageName());
			x_oContext.sendBroadcast(a_oRecvIntent);
		}
		
		// 重複メッセージの確認
		String a_sRecentMessages = PreferenceStore.readString(x_oContext, "popinfo_recent_messages", "\t");
		// Recent ids are kept as one tab-delimited string that starts with a tab, such as
		// "\tB\tA\t". Wrapping the id in tabs keeps id "1" from matching inside "12".
		if (a_sRecentMessages.indexOf("\t" + a_sMessageId + "\t") >= 0) {
			PLog.w("Ignoring duplicate message (id: " + a_sMessageId + ")");
			return;
		}
		
		PLog.toast(x_oContext, "GCM message received");
		
		// 重複メッセージ抑止のために、最近受信したメッセージの情報を保存する 
		a_sRecentMessages = "\t" + a_sMessageId + a_sRecentMessages;
		// Trimming to 1024 characters drops the oldest ids from the end. An id cut in half keeps
		// no trailing tab, so it matches nothing.
		if (a_sRecentMessages.length() > 1024) a_sRecentMessages = a_sRecentMessages.substring(0, 1024);
		PreferenceStore.putStringPref(x_oContext, "popinfo_recent_messages", a_sRecentMessages);
		
		// ウィジェットの更新に必要な情報をSDKのサービスに対して送信する
		Intent a_oServiceIntent = new Intent(x_oContext, PopinfoService.class);
		a_oServiceIntent.setAction("jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
		a_oServiceIntent.putExtras(x_oIntent.getExtras());
		// The service receives the already normalized extras to refresh the widget, whether or not
		// a popup or notification follows.
		x_oContext.startService(a_oServiceIntent);
		
		// 通知に表示するメッセージを取得する
		String a_sMessage = DeviceStatus.formatMessage(x_oIntent.getStringExtra("message"));
		
		// ポップアップメッセージの表示
		if (MetaDataReader.usesPopup(x_oContext) && PreferenceStore.getBooleanPref(x_oContext, "popinfo_popup_enabled")) {
			// The popup opens only when notifyPopupViewAppeared returns true and a popup class is
			// set. NEW_TASK lets it start from a context outside any activity, and NO_HISTORY
			// keeps it off the back stack once left.
			if (CallbackDispatcher.notifyPopupViewAppeared(x_oContext, a_sMessage)) {
				Class<?> a_oPopupActivity = CallbackDispatcher.getPopupActivityClass(x_oContext);
				if (a_oPopupActivity != null) {
					Intent a_oActivityIntent = new Intent(x_oContext, a_oPopupActivity);
					a_oActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
					a_oActivityIntent.putExtras(x_oIntent.getExtras());
					x_oContext.startActivity(a_oActivityIntent);
				}
			}
		}

		// アクティビティの表示に必要な情報を設定する
		Class<?> a_oActivityClass = CallbackDispatcher.getMessageActivityClass(x_oContext);
		Intent a_oActivityIntent = new Intent(x_oContext, a_oActivityClass);
		a_oActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		a_oActivityIntent.putExtra("id", a_sMessageId);
		a_oActivityIntent.putExtra("src", "_notification");
		// The message activity is not started directly: it is wrapped as the "activity" extra of a
		// service intent with category _notification, so a tap on the notification goes through
		// PopinfoService.
		Intent a_oServiceActivityIntent = new Intent(x_oContext, PopinfoService.class);
		a_oServiceActivityIntent.setAction("jp.quavalor.popinfo.sdk.intent.START_ACTIVITY");
		a_oServiceActivityIntent.addCategory("_notification");
		a_oServiceActivityIntent.putExtra("activity", a_oActivityIntent);

		// 表示されるアクティビティをサービスで表示させるPendingIntentを設定する
		PendingIntent a_oPendingIntent = (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) ?
					PendingIntent.getService(x_oContext, 0, a_oServiceActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT)
					:
					PendingIntent.getService(x_oContext, 0, a_oServiceActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);		

		// 通知領域に表示される情報を設定する
		Notification a_oNotification = NotificationBuilder.createNotification(
				x_oContext, 
				a_sMessage,
				x_oIntent.getStringExtra("badge"),
				a_oPendingIntent,
				x_oIntent.getStringExtra("icon"));
		// Earlier notifications are cleared first, and the fixed id 0 makes each new message
		// replace the previous one instead of stacking.
		NotificationBuilder.cancelAllNotifications(x_oContext);
		
		// 通知を表示する
		NotificationManager a_oNotificationManager = (NotificationManager)x_oContext.getSystemService(Context.NOTIFICATION_SERVICE);
		a_oNotificationManager.notify(0, a_oNotification);
		
		// GCMメッセージを受信したことをアプリ側に通知する
		CallbackDispatcher.notifyReceivedPushMessage(x_oContext, x_oIntent);
	}
	
	// GCM(C2DM)をこのアプリで通知を受信できるかどうかを確認する
	public static boolean checkC2dmSupport(Context x_oContext)
	{
		// 標準で利用されるC2DMサービスが接続可能かどうかをチェックする
		boolean a_bC2dmAvailable = false;
		// Only asks the package manager whether some service in the gsf package answers the
		// registration action; nothing is started here.
		Intent a_oConnectIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		a_oConnectIntent.setPackage("com.google.android.gsf");
		// A broadcast PendingIntent in the "app" extra identifies the calling package to the
		// registration service.
		a_oConnectIntent.putExtra("app", PendingIntent.getBroadcast(x_oContext, 0, new Intent(), 0));
		a_oConnectIntent.putExtra("sender", MetaDataReader.getMetaString(x_oContext, "POPINFO_SENDER_ID"));
		List<ResolveInfo> a_aResolveInfos = x_oContext.getPackageManager().queryIntentServices(a_oConnectIntent, 0);
		if (a_aResolveInfos != null && a_aResolveInfos.size() > 0) a_bC2dmAvailable = true;
		
		// The stored flag is what handleMessage later reads as popinfo_c2dm_available to decide
		// whether to broadcast the list update.
		PreferenceStore.setC2dmAvailable(x_oContext, a_bC2dmAvailable);
		return(a_bC2dmAvailable);		
	}
	
	// C2DMサービスに登録要求を発行する
	public static void requestC2dmRegistration(Context x_oContext)
	{
		// C2DM登録再試行要求をキャンセルする
		AlarmUtils.cancelAlarm(x_oContext, "jp.quavalor.popinfo.sdk.intent.C2DM_RETRY");
		
		Intent a_oIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		a_oIntent.setPackage("com.google.android.gsf");
		a_oIntent.putExtra("app", PendingIntent.getBroadcast(x_oContext, 0, new Intent(), 0));
		// The sender id here comes from MetaDataReader.getSenderId, while checkC2dmSupport reads
		// the POPINFO_SENDER_ID meta string directly.
		a_oIntent.putExtra("sender", MetaDataReader.getSenderId(x_oContext));
		x_oContext.startService(a_oIntent);
	}
}
