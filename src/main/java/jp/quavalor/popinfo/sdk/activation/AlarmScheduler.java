/*
 * Registers, refreshes or cancels the SDK's background alarms, each one named by an action string
 * handed to AlarmUtils. scheduleAll is the entry point. When the stored active flag is off, it
 * cancels everything. Otherwise it runs the setters for each alarm in turn. Most setters check a
 * manifest meta-data switch, a stored preference or a device permission, then either schedule
 * their alarm or cancel it, so calling one again after a setting changes brings that alarm back in
 * line with the current state. Times computed here are offsets from SystemClock.elapsedRealtime,
 * and the get-info and location due times are also written to preferences.
 */
package jp.quavalor.popinfo.sdk.activation;

import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.format.DateUtils;

import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.quavalor.popinfo.sdk.device.BluetoothStatus;
import jp.quavalor.popinfo.sdk.device.LocationStatus;
import jp.quavalor.popinfo.sdk.device.WifiScanManager;
import jp.quavalor.popinfo.sdk.event.EventTracker;

/**
 * Holds no fields, so every decision is read fresh from preferences, meta-data and device status
 * each time a method runs.
 */
public final class AlarmScheduler {

    /**
     * アラームを設定します
     *
     * @param context   Context
     */
    public static void scheduleAll(Context context) {
        // When the active flag reads false, every alarm is cancelled and the method returns before
        // any setter runs, so a stopped SDK keeps none of its alarms registered.
        if (!PreferenceStore.getBooleanPrefDefaultTrue(context, "popinfo_active")) {// 停止フラグがたっていた場合は全アラームをキャンセルする
            cancelAllAlarms(context);
            return;
        }

        setAliveCheckAlarm(context);
        setDailyAlarm(context);
        setUpdateStatusAlarm(context);
        setEventSendAlarm(context);

        // A stored next app-alive time greater than zero is reused as is. A value of zero or less
        // falls back to a random schedule over a span of 230 hours, which is 828,000,000 ms.
        long alarmTime = PreferenceStore.getLongPref(context,
                "popinfo_next_app_alive");
        if (alarmTime <= 0) {
            AlarmUtils.scheduleRandom(context,
                    230 * 60 * 60 * 1000L,
                    "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_APP_ALIVE");
        } else {
            AlarmUtils.setAlarm(
                    context, alarmTime, "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_APP_ALIVE");
        }

        setUserStatusAlarm(context);

        setGetInfoAlarm(context);

        // The location alarm is re-armed at the time last saved by setLocationAlarm rather than at
        // a newly computed one.
        setLocationAlarm(context, PreferenceStore.getLongPref(context, "popinfo_location_alarm_time"));

        setTriggerListAlarm(context);
        setWhitelistAlarm(context);
        setWifiScanAlarm(context);
        setBluetoothScanAlarm(context);
    }

    /**
     * 位置情報更新アラームを再設定します.
     *位置情報取得許可がない場合はアラームをキャンセルします.
     *@param context Context
     *@param millis  この時刻に位置更新を行います
     */
    public static void setLocationAlarm(Context context, long millis) {
        // Permission decides between arming and cancelling. Only a time of zero or more is saved,
        // so a negative argument arms the alarm without overwriting the remembered time that
        // scheduleAll reuses.
        if (LocationStatus.isLocationAllowed(context)) {
            AlarmUtils.setAlarm(context, millis, "jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM");
            if (millis >= 0) {
                PreferenceStore.setLocationAlarmTime(context, millis);
            }
        } else {
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM");
        }
    }

    /**
     * Cancels by action string, so an alarm survives a stop unless its action appears in this
     * list. Keep the list in step with the actions scheduled elsewhere in this class.
     */
    public static void cancelAllAlarms(Context context) {
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.TRIGGER_LIST");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.WHITELIST");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.WIFI_SCAN");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.DAILY_ALARM");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.EVENT_SEND");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.CHECK_USER_STATUS");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.ACTION_SEND_SDK_VERSION_CHANGED");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_ALARM_STATAUS");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_APP_ALIVE");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.CHECK_UPDATE_STATUS");
    }

    public static void setTriggerListAlarm(Context context) {
        // Trigger lists are scheduled only when Wi-Fi or beacon use is declared in meta-data, over
        // a 30-minute span.
        if (MetaDataReader.usesWifi(context) || MetaDataReader.usesBeacon(context)) {
            AlarmUtils.scheduleRandom(context, 30 * 60 * 1000L, "jp.quavalor.popinfo.sdk.action.TRIGGER_LIST");
        }
    }

    public static void setWhitelistAlarm(Context context) {
        // Either permission is enough to keep the 3-hour whitelist refresh. It is cancelled only
        // when Wi-Fi and Bluetooth scanning are both disallowed.
        boolean wifiAllowed = WifiScanManager.isScanAllowed(context);
        boolean bluetoothAllowed = BluetoothStatus.isBluetoothScanAllowed(context);
        if (wifiAllowed || bluetoothAllowed) {
            AlarmUtils.scheduleRandom(context, 3 * 60 * 60 * 1000L, "jp.quavalor.popinfo.sdk.action.WHITELIST");
        } else {
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.WHITELIST");
        }
    }

    public static void setWifiScanAlarm(Context context) {
        if (WifiScanManager.isScanAllowed(context)) {
            // Unlike the one-shot random setters, this one uses scheduleRepeating, with the period
            // taken from the scan manager.
            AlarmUtils.scheduleRepeating(context,
                    WifiScanManager.getScanIntervalMillis(), "jp.quavalor.popinfo.sdk.action.WIFI_SCAN");
        } else {
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.WIFI_SCAN");
        }
    }

    public static void setBluetoothScanAlarm(Context context) {
        PLog.d("<BLT_DBG> setBluetoothScanAlarm()");
        // Same pattern as the Wi-Fi scan alarm, with the repeat period read per context from
        // BluetoothStatus.
        if (BluetoothStatus.isBluetoothScanAllowed(context)) {
            PLog.i("<BLT_DBG> setBluetoothScanAlarm: Set Bluetooth scan alarm.");
            AlarmUtils.scheduleRepeating(context,
                    BluetoothStatus.getScanIntervalMillis(context), "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN");
        } else {
            PLog.i("<BLT_DBG> setBluetoothScanAlarm: Cancel Bluetooth scan alarm.");
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN");
        }
    }

    /**
     * 位置情報取得間隔に1〜5秒のランダムな時間を加えた時刻に
     * 位置情報更新アラームをセットする。
     *
     * @param context アプリケーションコンテキスト
     */
    public static void setRandomizedLocationAlarm(Context context) {
        long time = PreferenceStore.getLocationIntervalMillis(context);
        // Math.random() is in [0,1), so the factor lies in [1,5) seconds and the truncated jitter
        // is between 1000 and 4999 ms.
        int rand = (int) ((Math.random() * 4 + 1) * DateUtils.SECOND_IN_MILLIS);
        // Example: an interval of 600000, elapsed time 1000000 and jitter 2500 give 1603500. The
        // result goes through setLocationAlarm, so the permission check and saving rules apply to
        // it.
        time = time + SystemClock.elapsedRealtime() + rand;
        setLocationAlarm(context, time);
    }

    public static void setGetInfoAlarm(Context context) {
        // ポーリングモードか否か
        // GCMが利用可能か否か
        // 通知フラグがONか否か
        // 登録完了しているか否か
        if (MetaDataReader.usesPollingMode(context) &&
                !PreferenceStore.getBooleanPref(context, "popinfo_c2dm_available") &&
                PreferenceStore.getBooleanPref(context, "popinfo_enabled") &&
                PreferenceStore.isRegistered(context)) {
            // All four conditions must hold: polling mode declared, the c2dm flag false,
            // notifications enabled and registration complete. Otherwise the alarm is cancelled.
            // The due time is saved before arming; for example, an interval of 3600000 at elapsed
            // time 5000000 stores 8600000.
            long intervalMillis = PreferenceStore.getGetInfoIntervalMillis(context);
            long alarmTime = SystemClock.elapsedRealtime() + intervalMillis;
            PreferenceStore.setGetInfoAlarmTime(context, alarmTime);
            AlarmUtils.setAlarm(context, alarmTime, "jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM");
        } else {
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM");
        }
    }

    /**
     * 日次アラームを設定するメソッドです。
     */
    public static void setDailyAlarm(Context context) {
        // Scheduled unconditionally over a 23-hour span. Only cancelAllAlarms removes it.
        AlarmUtils.scheduleRandom(context,
                23 * DateUtils.HOUR_IN_MILLIS, "jp.quavalor.popinfo.sdk.action.DAILY_ALARM");
    }

    public static void setEventSendAlarm(Context context) {
        if (EventTracker.isEventTrackingEnabled(context)) {
            // Hourly sending follows the event-tracking switch and is cancelled as soon as
            // tracking is off.
            AlarmUtils.scheduleRandom(context, DateUtils.HOUR_IN_MILLIS, "jp.quavalor.popinfo.sdk.action.EVENT_SEND");
        } else {
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.EVENT_SEND");
        }
    }

    public static void setUserStatusAlarm(Context context) {
        // The span is 6 days plus 17 hours: 518,400,000 + 61,200,000 = 579,600,000 ms, or 161
        // hours. The second term is computed in int arithmetic but stays well below the int limit.
        AlarmUtils.scheduleRandom(context,
                6 * 24 * 60 * 60 * 1000L + 17 * 3600 * 1000,
                "jp.quavalor.popinfo.sdk.action.CHECK_USER_STATUS");
    }

    public static void setUpdateStatusAlarm(Context context) {
        // Requires a declared location source, the stored location setting on, and at least one of
        // the GPS or network providers enabled. If any of these fails, the 3-minute status check
        // is cancelled.
        if (MetaDataReader.usesAnyLocationSource(context) &&
                PreferenceStore.getBooleanPref(context, "popinfo_location_enabled") &&
                (LocationStatus.isProviderEnabled(context, LocationManager.GPS_PROVIDER) ||
                LocationStatus.isProviderEnabled(context, LocationManager.NETWORK_PROVIDER))) {
            AlarmUtils.scheduleRandom(context,
                    3 * DateUtils.MINUTE_IN_MILLIS,
                    "jp.quavalor.popinfo.sdk.action.CHECK_UPDATE_STATUS");
        } else {
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.CHECK_UPDATE_STATUS");
        }
    }

    public static void setAliveCheckAlarm(Context context) {
        // One-shot alarm set one hour after the current elapsedRealtime. It has no condition and
        // is set every time scheduleAll runs while the SDK is active.
        AlarmUtils.setAlarm(context, SystemClock.elapsedRealtime() + DateUtils.HOUR_IN_MILLIS,
                "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_ALARM_STATAUS");
    }

}
