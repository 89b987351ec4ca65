/*
 * Carries out a settings change started by NotificationSettings.applyChanges and finishes it.
 * sendChanges turns the requested items into server values checked against device state, sends
 * only those differing from the last-sent snapshot in popinfo_old_send_value, and updates that
 * snapshot. onPostExecute first dismisses the dialog applyChanges kept in
 * NotificationSettings.progressDialog. On success it saves the requested preference, records a
 * "_update.status" event for the values actually sent, may start location service, runs the status
 * check and reports true; on failure it shows dialog 10 and reports false.
 */
package jp.quavalor.popinfo.sdk.activation;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.api.PopinfoRequest;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.DeviceStatus;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.NamedValue;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.device.LocationServiceStarter;
import jp.quavalor.popinfo.sdk.device.WifiScanManager;
import jp.quavalor.popinfo.sdk.event.EventTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 設定画面の状態と内部データの整合性を取ります。
 */
final class SettingsUpdateTask extends PopinfoTask {

    /** コンテキスト */
    private final Context context;
    /** キー値 */
    private final List<NamedValue> items;
    /** 非同期完了メソッド */
    private final PopinfoAsyncCallback callback;
    /** キー */
    private final String key;
    /** 値 */
    private final Object value;
    /** 更新項目 */
    private List<NamedValue> updates;

    /**
     * Push通知設定をリクエストします。
     * @param asyncCallback
     *  ポストフライト処理の完了時に通知または例外を受け取る<code>PopinfoAsyncCallback</code>を指定します。
     * @param context コンテキストです。
     * @param items 送信するデータをリストで指定します。
     * @param callback 結果を受け取る<code>PopinfoAsyncCallback</code>を指定します。
     * @param key キーを指定します。
     * @param value 値を指定します。
     */
    SettingsUpdateTask(PopinfoAsyncCallback asyncCallback,
            Context context, List<NamedValue> items, PopinfoAsyncCallback callback, String key, Object value) {
        // applyChanges passes the same object as asyncCallback and callback; this class itself
        // only calls callback.
        super(asyncCallback);
        this.context = context;
        this.items = items;
        this.callback = callback;
        this.key = key;
        this.value = value;
    }

    /**
     * サーバーに送信します。
     * @return 成功した場合は <code>true</code> を、失敗した場合は <code>false</code> を返します。
     */
    private Boolean sendChanges() {
        try {
            // デバイスの状態にあわせてサーバーデータを生成する
            String oldStatus = PreferenceStore.getStringPref(context, "popinfo_old_send_value");

            List<NamedValue> serverUpdates = new ArrayList<NamedValue>();
            // The last-sent snapshot; each device-derived value below is sent only if it differs
            // from it.
            JSONObject oldStatuses = PopinfoRegistrar.buildUserStatus(context, oldStatus);

            for (NamedValue namedValue : items) {

                // push_enabled passes through as requested, with no snapshot check, so it is sent
                // whenever it is present.
                if (namedValue.first.equals("push_enabled")) {
                    serverUpdates.add(new NamedValue("push_enabled", namedValue.second));

                } else if (namedValue.first.equals("location_enabled")) {
                    // 引数のフラグをもとに
                    boolean shouldEnable = (Boolean)namedValue.second;
                    LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

                    // 登録状態、設定、パーミッションとプロバイダを調べる
                    boolean allowed = PopinfoRegistrar.isActivated(context)
                            && MetaDataReader.usesGps(context)
                            && shouldEnable
                            && lm != null
                            && DeviceStatus.isLocationAvailable(context)
                            && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

                    // The requested flag is only a wish: the value is false whenever registration,
                    // app configuration, location availability or both providers rule location
                    // out. Example: enabling with GPS and network providers off yields false, and
                    // if the snapshot already holds false nothing is sent for it.
                    if (PopinfoRegistrar.hasStatusChanged(
                            oldStatuses, namedValue.first, allowed)) {

                        serverUpdates.add(new NamedValue(
                                "location_enabled", allowed));
                    }

                } else if (namedValue.first.equals("wifi_enabled")) {
                    // 引数のフラグをもとに
                    boolean shouldEnable = (Boolean)namedValue.second;
                    // The Wi-Fi decision is left to WifiScanManager with the requested flag.
                    boolean allowed = WifiScanManager.isScanAllowedWithFlag(context, shouldEnable);

                    if (PopinfoRegistrar.hasStatusChanged(oldStatuses, namedValue.first, allowed)) {

                        serverUpdates.add(new NamedValue("wifi_enabled", allowed));
                    }
                } else if (namedValue.first.equals("bluetooth_enabled")) {
                    // 引数のフラグをもとに
                    boolean shouldEnable = (Boolean)namedValue.second;
                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

                    // 登録状態、設定、パーミッション、機能状態を調べる
                    boolean allowed = PopinfoRegistrar.isActivated(context)
                            && MetaDataReader.usesBeacon(context)
                            && shouldEnable
                            && btAdapter != null
                            && btAdapter.isEnabled()
                            && DeviceStatus.isLocationAvailable(context)
                            && DeviceStatus.isBluetoothAvailable(context);

                    // Bluetooth also needs an adapter that is present and on; a device without one
                    // always yields false.
                    if (PopinfoRegistrar.hasStatusChanged(
                            oldStatuses, namedValue.first, allowed)) {

                        serverUpdates.add(new NamedValue(
                                "bluetooth_enabled", allowed));
                    }
                }
            }

            // Kept in the field so onPostExecute builds its event from what was really sent; it
            // stays set even if the send below fails, but the error path does not read it.
            updates = serverUpdates;

            if (updates.size() > 0) {
                // The snapshot is merged and saved only after send returns, so a failed send keeps
                // the old snapshot and the same values differ again on the next attempt.
                new PopinfoRequest(this.context, updates, true).send();
                // The values sent update the snapshot of the last sent status.
                for (NamedValue sent : updates) {
                    oldStatuses.put(sent.first, sent.second);
                }
                PreferenceStore.putStringPref(context, "popinfo_old_send_value", oldStatuses.toString());
            }

            // true also covers the case where nothing differed and no request was made.
            return true;

        } catch (IOException e) {
            PLog.e(e);

        } catch (JSONException e) {
            PLog.e(e);
        }

        return false;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The Boolean from sendChanges is what onPostExecute casts from result.
        return sendChanges();
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean resultBool = (Boolean)result;

        // Dismissed and cleared before either branch, so the error branch can store its own dialog
        // in the same field.
        if (NotificationSettings.progressDialog != null && NotificationSettings.progressDialog.isShowing()) {
            // プログレスダイアログが表示中ならば閉じる
            NotificationSettings.progressDialog.dismiss();
        }

        NotificationSettings.progressDialog = null;

        if (resultBool) {

            // 成功 -> 値を保存

            if (key.equals("popinfo_location_mode")) {
                // Only the mode key holds a String; every other key, such as popinfo_enabled or
                // popinfo_location_enabled, is saved as a Boolean, so a value of another type
                // would fail the cast.
                PreferenceStore.putStringPref(context, key, (String)value);
            } else {
                PreferenceStore.putBooleanPref(context, key, (Boolean)value);
            }

            // サーバに送信するリストから設定イベントデータの作成
            List<PopinfoEventItem> eventList = new ArrayList<PopinfoEventItem>();

            // Events come only from values actually sent, so a change that altered nothing on the
            // server records no event.
            if (updates != null) {
                // Example: wifi_enabled true becomes the item wifiEnabled with "true". The local
                // key and value shadow the fields only inside this loop.
                for (NamedValue nv : updates) {
                    // 語尾の _enabled を Enabled に
                    String key = nv.first.replace("_enabled", "Enabled");
                    // 値を文字列に変換
                    String value = nv.second.toString();
                    // アイテム生成
                    PopinfoEventItem item = new PopinfoEventItem(key, value);
                    eventList.add(item);
                }

                // イベントがあれば送信
                if (eventList.size() > 0) {
                    // イベントトラッキング送信
                    EventTracker.addEventTracking(
                            context, "_update.status",
                            EventTracker.makeEventValueList(eventList));
                }
            }

            // Push通知、Wi-Fi、Bluetooth のON/OFF変更のみチェックを行う
            for (NamedValue nv : items) {
                // Goes by the requested items rather than the values sent, so a requested ON
                // starts the service even when the server value did not change; the break keeps it
                // to one start.
                if (nv.first.equals("push_enabled")
                        || nv.first.equals("wifi_enabled")
                        || nv.first.equals("bluetooth_enabled")) {
                    // ON のときだけスタートさせる
                    if((Boolean)nv.second) {
                        LocationServiceStarter.start(context);
                        break;
                    }
                }
            }

            // The status check and the true response follow every successful save.
            StatusChecker.runStatusCheck(context);
            callback.onResponse(true);

        } else {

            // エラー
            NotificationSettings.showProgress(context, 10, true);
            // Dialog 10 stays in progressDialog, so the next task to complete dismisses it.
            callback.onResponse(false);
        }
    }

}
