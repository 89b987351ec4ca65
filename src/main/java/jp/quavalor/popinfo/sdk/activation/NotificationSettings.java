/*
 * Holds the SDK's in-app settings kept in PreferenceStore: message count, info interval, event
 * tracking, push and the location sources. Push and source changes share one path: checks on
 * agreement and activation, a comparison of old and new values, then applyChanges, which shows
 * dialog 9, keeps it in progressDialog and starts a SettingsUpdateTask. That task saves the new
 * preference only after the server update succeeds, then dismisses the kept dialog and calls back.
 * Sources are held as one mode string, either "all" or names wrapped in pipes such as
 * "|gps|wifi|", which PermissionState turns back into flags.
 */
package jp.quavalor.popinfo.sdk.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.DeviceStatus;
import jp.quavalor.popinfo.sdk.common.DialogFactory;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.NamedValue;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;

/**
 * アプリ内で通知・配信設定を管理するクラスです。
 */
public final class NotificationSettings {

    /** 進捗ダイアログ */
    static AlertDialog progressDialog = null;

    /**
     * お知らせ取得数を取得します。
     * @param context コンテキストです。
     * @return お知らせ取得数を返します。
     */
    public static int getMessagesNum(Context context) {
        // The default is a string resource looked up by name; if the stored value or that default
        // fails to parse, the result is 1000.
        String defaultValue = DeviceStatus.getString(context, "popinfo_messages_num_default");

        int numValue;

        try {
            numValue = Integer.parseInt(PreferenceStore.readString(context,
                    "popinfo_messages_num", defaultValue));
        } catch(NumberFormatException e) {
            numValue = 1000;
        }

        return numValue;
    }

    /**
     * お知らせ取得数を設定します。
     * @param context コンテキストです。
     * @param number お知らせ取得数を指定します。
     */
    public static void setMessagesNum(Context context, int number) {
        // Zero and negative counts store 1000, so this method never stores a non-positive count.
        if (number > 0) {
            PreferenceStore.putStringPref(context, "popinfo_messages_num", String.valueOf(number));
        } else {
            PreferenceStore.putStringPref(context, "popinfo_messages_num", String.valueOf(1000));
        }
    }

    /**
     * ダイアログを表示します。
     * @param context コンテキストです。
     * @param dialogId ダイアログIDを指定します。
     * @param show 生成したダイアログを保持して後で閉じられるようにする場合は<code>true</code>を指定します。
     */
    static void showProgress(Context context, int dialogId, boolean show) {

        Activity activity = null;
        // Dialogs are only made for an Activity; with any other Context nothing is created.
        if (context instanceof Activity) {
            activity = (Activity)context;
        }
        if (activity != null) {
            if (show) {
                // Keeping the dialog here lets SettingsUpdateTask.onPostExecute dismiss it and
                // reset the field to null.
                progressDialog = DialogFactory.createDialog(activity, dialogId);
            } else {
                // Created but not kept, so nothing here dismisses it later.
                DialogFactory.createDialog(activity, dialogId);
            }
        }
    }

    /**
     * 測位方法の新旧の値を比較し、変更があればサーバーに送信します。
     * @param context コンテキストです。
     * @param key キーを指定します。
     * @param value 値を指定します。
     * @param oldValue 古い値を指定します。
     * @param newValue 新しい値を指定します。
     * @param callback <code>PopinfoAsyncCallback</code>を指定します。ポストフライト処理の完了時に通知または例外を受け取ります。
     */
    private static void compareAndUpdate(Context context,
            String key, Object value,
            String oldValue, String newValue, PopinfoAsyncCallback<Boolean> callback) {

        // 同意前はエラーダイアログ表示
        if (!PreferenceStore.isAgreementComplete(context)) {
            // Checks run in this order, so before agreement dialog 14 is shown even when the app
            // is also not activated; in both cases the callback gets false and no request is made.
            showProgress(context, 14, false);
            callback.onResponse(false);
            return;

        } else if (!PopinfoRegistrar.isActivated(context)) {
            showProgress(context, 11, false);
            callback.onResponse(false);
            return;
        }

        // Each mode string becomes four flags, each true only when the app uses that source.
        // Example: old "|gps|" and new "|wifi|" for an app using GPS and Wi-Fi give
        // location_enabled false and wifi_enabled true.
        PermissionState oldPerms = new PermissionState(context, oldValue);
        PermissionState newPerms = new PermissionState(context, newValue);

        List<NamedValue> updates = new ArrayList<NamedValue>();

        // GPS and network map to one server item, sent when either flag changes and set true when
        // either new flag is on.
        if (oldPerms.gps != newPerms.gps || oldPerms.network != newPerms.network) {
            updates.add(new NamedValue("location_enabled",
                    newPerms.gps || newPerms.network));
        }
        if (oldPerms.wifi != newPerms.wifi) {
            updates.add(new NamedValue("wifi_enabled", newPerms.wifi));
        }
        if(oldPerms.bluetooth != newPerms.bluetooth) {
            updates.add(new NamedValue("bluetooth_enabled", newPerms.bluetooth));
        }

        // With no source changed, nothing is sent, no preference is written and the callback gets
        // true.
        if (updates.size() == 0) {
            // 変更なし
            callback.onResponse(true);
            return;
        }

        applyChanges(context, key, value, updates, callback);
    }

    /**
     * Push通知扱い権限同期タスクを生成します。
     * @param context コンテキストです。
     * @param key キーを指定します。
     * @param value 値を指定します。
     * @param send サーバに送信を行うキーと値を指定します。
     * @param callback <code>PopinfoAsyncCallback</code>を指定します。ポストフライト処理の完了時に通知または例外を受け取ります。
     */
    private static void applyChanges(
            Context context,
            String key,
            Object value,
            List<NamedValue> send,
            PopinfoAsyncCallback<Boolean> callback) {
        // The dialog is stored before the task starts, because the task's completion is what
        // dismisses it.
        showProgress(context, 9, true);

        // 更新したキーと値を更新処理内に保存して更新処理が完了した時にある程度の値を更新する
        SettingsUpdateTask updateTask =
                new SettingsUpdateTask(callback, context, send, callback, key, value);
        // The key and value travel with the task and are written only on success, so a failed
        // update leaves the old setting in place.
        updateTask.execute();
    }

    /**
     * 測位方法を設定します。
     * @param context コンテキストです。
     * @param modes 設定する測位方法をパイプ文字で区切って組み合わせた文字列を指定します。<br>
     * <ul>
     * <li>gps……GPSを使用</li>
     * <li>network……ネットワーク情報を使用</li>
     * <li>wifi……Wi-Fi情報を使用</li>
     * <li>bluetooth……Bluetooth情報を使用</li>
     * <li>all……すべての測位方法を使用</li>
     * </ul>
     * 複数の情報源を使う場合は<code>gps|wifi</code>のように「|」で区切ります。
     * @param callback <code>PopinfoAsyncCallback</code>を指定します。ポストフライト処理の完了時に通知または例外を受け取ります。
     */
    public static void setLocationMode(Context context, String modes, PopinfoAsyncCallback<Boolean> callback) {
        // The stored mode is read first for comparison; modes is passed both as the value to save
        // and as the new state.
        String oldValue = PreferenceStore.getStringPref(context, "popinfo_location_mode");

        compareAndUpdate(context, "popinfo_location_mode", modes, oldValue, modes, callback);
    }

    /**
     * <p>イベント計測を行うかどうかを設定します。</p>
     * @param context コンテキストです。
     * @param enable イベントトラッキングを送信する場合は<code>true</code>、しない場合は<code>false</code>を指定します。
     */
    public static void setEventTracking(Context context, boolean enable) {
        // SharedPreferences に書き込み
        PreferenceStore.putBooleanPref(context, "popinfo_event_tracking_enabled", enable);
        // イベント計測アラーム予約
        AlarmScheduler.setEventSendAlarm(context);
    }

    /**
     * Push通知を設定します。
     * @param context コンテキストです。
     * @param enabled Push通知を有効にする場合は<code>true</code>、無効にする場合は<code>false</code>を指定します。
     * @param callback <code>PopinfoAsyncCallback</code>を指定します。ポストフライト処理の完了時に通知または例外を受け取ります。
     */
    public static void setPushEnabled(Context context, boolean enabled, PopinfoAsyncCallback<Boolean> callback) {

        // 規約同意前はメッセージ出すだけ
        if (!PreferenceStore.isAgreementComplete(context)) {
            // Same agreement and activation order as compareAndUpdate, except that an inactive app
            // may still be switched on locally.
            showProgress(context, 14, false);
            callback.onResponse(false);
            return;

        } else if (!PopinfoRegistrar.isActivated(context)) {
            // 登録中ではない状態の場合
            if ( enabled ) {  // ON の場合
                // ON のみ許可
                PreferenceStore.putBooleanPref(context, "popinfo_enabled", true);
                // Turning push on before activation only writes the preference and runs the status
                // check; no server request is made.
                StatusChecker.runStatusCheck(context);
                callback.onResponse(true);
                return;
            } else {
                showProgress(context, 11, false );
                callback.onResponse(false);
                return;
            }
        }

        // Repeating the current setting reports true without a request.
        if (PreferenceStore.getBooleanPref(context, "popinfo_enabled") == enabled) {
            // 変更なし
            callback.onResponse(true);
            return;
        }

        List<NamedValue> send = new ArrayList<NamedValue>();
        // Only push_enabled is sent; on success SettingsUpdateTask saves enabled under
        // popinfo_enabled.
        send.add(new NamedValue("push_enabled", enabled));

        applyChanges(context, "popinfo_enabled", enabled, send, callback);
    }

    /**
     * デバイスの利用パーミッションを設定して配信先のお知らせ情報源を切り替えます。
     * @param context コンテキストです。
     * @param gps GPSパーミッションを利用する場合<code>true</code>を指定します。
     * @param network ネットワークパーミッションを利用する場合<code>true</code>を指定します。
     * @param wifi Wifiパーミッションを利用する場合<code>true</code>を指定します。
     * @param bluetooth Bluetoothパーミッションを利用する場合<code>true</code>を指定します。
     * @param callback <code>PopinfoAsyncCallback</code>を指定します。ポストフライト処理の完了時に通知または例外を受け取ります。
     */
    public static void setDeviceModes(Context context, boolean gps, boolean network, boolean wifi, boolean bluetooth,
            PopinfoAsyncCallback<Boolean> callback) {

        String oldValue = PreferenceStore.getStringPref(context, "popinfo_location_mode");

        List<NamedValue> send = new ArrayList<NamedValue>();
        // Only the sources the app uses are listed. gps and network are always added or left out
        // together under the same check.
        if (MetaDataReader.usesGps(context)) {
            send.add(new NamedValue("gps", gps));
            send.add(new NamedValue("network", network));
        }
        if (MetaDataReader.usesWifi(context)) {
            send.add(new NamedValue("wifi", wifi));
        }
        if (MetaDataReader.usesBeacon(context)) {
            send.add(new NamedValue("bluetooth", bluetooth));
        }

        String newModesString;
        // Example: an app using GPS and Wi-Fi but not beacons, called with gps true, network false
        // and wifi true, lists gps, network and wifi; network is off, so the result is
        // "|gps|wifi|". With every listed flag on the result is "all", and with no used source it
        // is "||".
        if (send.size() != 0) {
            List<String> enabledValues = new ArrayList<String>();
            boolean allOn = true;
            for (NamedValue namedValue : send) {
                Boolean value = (Boolean)namedValue.second;
                if (value) {
                    enabledValues.add(namedValue.first);
                } else {
                    allOn = false;
                }
            }

            if (allOn) {
                newModesString = "all";
            } else {
                // The outer pipes let PermissionState find each name with a contains test on
                // "|name|" without matching part of another name.
                newModesString = "|" + TextUtils.join("|", enabledValues) + "|";
            }
        } else {
            newModesString = "||";
        }
        // On success the new string is saved under popinfo_location_mode.
        compareAndUpdate(context, "popinfo_location_mode", newModesString, oldValue, newModesString, callback);
    }

    /**
     * お知らせ情報の再取得間隔(INT)を取得します。
     * @param context コンテキストです。
     * @return お知らせ情報の再取得間隔(INT)(分)を返します。
     */
    public static int getInfoInterval(Context context) {
        String defalutSource = DeviceStatus.getString(context, "popinfo_getinfo_interval_default");
        String source = PreferenceStore.readString(context, "popinfo_getinfo_interval", defalutSource);

        int interval = -1;
        try {
            // Any parse failure, including a default that is not a number, gives -1.
            interval = Integer.parseInt(source);
        } catch(NumberFormatException e) {
            interval = -1;
        }

        return interval;
    }

    /**
     * デバイスの利用パーミッションを設定して配信先のお知らせ情報源を切り替えます。
     * @param context コンテキストです。
     * @param enable 位置情報をONにするかどうかを指定します。ONにする場合は <code>true</code> 、OFFの場合は<code>false</code>です。
     * @param callback 非同期完了メソッドを返します。
     */
    public static void setLocationEnabled(Context context, boolean enable, PopinfoAsyncCallback<Boolean> callback) {

        // When the stored flag already matches, the callback gets false and nothing is sent, while
        // setPushEnabled reports true in that case.
        if (PreferenceStore.getBooleanPref(context, "popinfo_location_enabled") == enable) {
            // 変更なし
            callback.onResponse(false);
            return;
        }

        String oldValue = PreferenceStore.getStringPref(context, "popinfo_location_mode");
        // Enabling compares an empty mode, which PermissionState reads as every source off, with
        // the stored mode, and disabling does the reverse, so each used source the stored mode
        // turns on counts as changed. On success the boolean is saved under
        // popinfo_location_enabled and the mode string is left as it is; if the stored mode turns
        // nothing on, no update is made and the callback gets true without saving the flag.
        if (enable) {
            compareAndUpdate(context, "popinfo_location_enabled", enable, "", oldValue, callback);
        } else {
            compareAndUpdate(context, "popinfo_location_enabled", enable, oldValue, "", callback);
        }
    }

    /**
     * 配信先のお知らせ情報源のパーミッション状態を保持します。
     */
    private static final class PermissionState {
        /** GPS */
        public boolean gps;
        /** ネットワーク */
        public boolean network;
        /** Wi-Fi */
        public boolean wifi;
        /** Bluetooth */
        public boolean bluetooth;

        /**
         * 指定されたコンテキストから
         * <code>PermissionState</code>のインスタンスを生成します。
         * @param context コンテキストです。
         * @param value 比較する値を指定します。
         */
        public PermissionState(Context context, String value) {
            // The literal "all" sets every source the app uses; any other string, including an
            // empty one, sets only the used sources whose name appears between pipes, e.g. "|gps|"
            // sets gps alone. network is gated by the usesGps check, matching setDeviceModes.
            if (value.equals("all")) {
                gps = MetaDataReader.usesGps(context);
                network = MetaDataReader.usesGps(context);
                wifi = MetaDataReader.usesWifi(context);
                bluetooth = MetaDataReader.usesBeacon(context);
            } else {
                gps = MetaDataReader.usesGps(context) && value.contains("|gps|");
                network = MetaDataReader.usesGps(context) && value.contains("|network|");
                wifi = MetaDataReader.usesWifi(context) && value.contains("|wifi|");
                bluetooth = MetaDataReader.usesBeacon(context) && value.contains("|bluetooth|");
            }
        }
    }

}
