/*
 * Runs periodic Wi-Fi scans and turns their results into detections. handleScanAlarm checks the
 * enabled, activation, location, permission and readiness gates, cancels the scan alarm if any
 * gate fails, and otherwise requests a scan while holding a shared scan-only WifiLock.
 * processScanResults reads the latest results and wraps each access point in a WifiTriggerItem. If
 * push features are enabled and registered, it uploads the matching info_ids. If analytics is on,
 * it records every item as a detection and schedules a delayed check. The lock is the only shared
 * state: it is created once and guarded by the class monitor.
 */
package jp.quavalor.popinfo.sdk.device;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quavalor.popinfo.sdk.activation.PopinfoRegistrar;
import jp.quavalor.popinfo.sdk.api.WifiUploader;
import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.DeviceStatus;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.quavalor.popinfo.sdk.event.TriggerScheduler;

import org.json.JSONException;

// Wi-Fi スキャン実行モジュール
public final class WifiScanManager {
    // WifiLock 生成時の同期用
    private static final Object lock = WifiScanManager.class;

    /**
     * Null until the first allowed alarm, then reused by later alarms.
     */
    private static WifiManager.WifiLock wifiLock = null;

    private WifiScanManager() {
        // すべて static なので、インスタンスを作る必要はない
    }

    public static long getScanIntervalMillis() {
        // A fixed 30000 ms, which is 30 seconds between scans.
        return 30000;
    }

    // 条件に合う info_id を集めてサーバーに送信する
    private static void reportScanResults(Context context, List<WifiTriggerItem> items) {
        // The map is keyed by info_id, so when two access points match the same info_id, the item
        // that comes later in the list replaces the earlier one.
        HashMap<Integer, DetectedDevice> allInfoIds = new HashMap<Integer, DetectedDevice>();

        for (WifiTriggerItem item : items) {
            allInfoIds.putAll(item.queryInfoIds(context));
        }

        // 1件以上あればデータを送信
        final boolean shouldSend = allInfoIds.size() > 0;

        // A failed upload is only logged, and the method returns normally.
        if (shouldSend) {
            try {
                new WifiUploader(context, allInfoIds).send();
            } catch (IOException e) {
                PLog.e(e);
            } catch (JSONException e) {
                PLog.e(e);
            }
        }
    }

    public static boolean isScanAllowed(Context context) {
            // Needs at least one of the popinfo_enabled preference or the analytics metadata. If
            // both are off, no other check runs.
            if (!PreferenceStore.getBooleanPref(context, "popinfo_enabled") &&
                    !MetaDataReader.usesAnalytics(context)) {
                return false;
            }

            final WifiManager wifiManager = (WifiManager)
                context.getSystemService(Context.WIFI_SERVICE);

            // The null check comes before isWifiEnabled, so a missing Wi-Fi service gives false
            // instead of throwing.
            return PopinfoRegistrar.isActivated(context) && isWifiLocationAllowed(context) &&
                wifiManager != null && wifiManager.isWifiEnabled() &&
                DeviceStatus.hasRequiredPermission(context) && DeviceStatus.isDeviceReady(context);
    }

    /**
     * Same gates as isScanAllowed, except that the caller's flag plus the usesWifi metadata
     * replace isWifiLocationAllowed. The location preference and LocationStatus are therefore not
     * consulted here.
     */
    public static boolean isScanAllowedWithFlag(Context context, boolean flag) {
        if (!PreferenceStore.getBooleanPref(context, "popinfo_enabled") &&
                !MetaDataReader.usesAnalytics(context)) {
            return false;
        }

        final WifiManager wifiManager = (WifiManager)
            context.getSystemService(Context.WIFI_SERVICE);

        return PopinfoRegistrar.isActivated(context) &&
            MetaDataReader.usesWifi(context) &&
            flag && wifiManager != null && wifiManager.isWifiEnabled() &&
            DeviceStatus.hasRequiredPermission(context) && DeviceStatus.isDeviceReady(context);
    }

    private static void recordWifiEvents(Context context, List<WifiTriggerItem> items) {
        for (WifiTriggerItem item : items) {
            TriggerScheduler.addDetection(context, item);
        }

        // After every item is queued, one check for the "wifi" category is scheduled 15000 ms (15
        // s) ahead.
        TriggerScheduler.scheduleCheck(context, "wifi", 15000L);
    }

    public static boolean isWifiLocationAllowed(Context context) {
        // All three must hold: Wi-Fi use declared in metadata, the location preference set, and
        // the "wifi" location type enabled.
        return
                MetaDataReader.usesWifi(context) &&
                PreferenceStore.getBooleanPref(context, "popinfo_location_enabled") &&
                LocationStatus.isTypeEnabled(context, "wifi");
    }

    // Wi-Fi スキャンを実行する
    public static void handleScanAlarm(Context context) {
        PLog.d("PWifiManager.onWifiScanAlarm()");

        // スキャンが許可されていない場合、アラームをキャンセル
        if (!isScanAllowed(context)) {
            PLog.d("WifiScanAlarm Cancelled");
            // The alarm is identified by this action string, which must match the one used when
            // scheduling for the cancel to take effect.
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.WIFI_SCAN");

            return;
        }

        // WifiManager を取得
        final WifiManager wifiManager = (WifiManager)
            context.getSystemService(Context.WIFI_SERVICE);

        // WifiLockを確保
        synchronized (lock) {
            if (wifiLock == null) {
                // The lock is created once in scan-only mode and shared by later alarms.
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "popinfo");
            }
        }

        // startScan only requests a scan, and its results arrive asynchronously. The finally block
        // releases the lock even if startScan throws.
        wifiLock.acquire();

        // スキャン実行
        try {
            wifiManager.startScan();
        } finally {
            synchronized (lock) {
                if (wifiLock != null) {
                    wifiLock.release();
                }
            }
        }
    }

    // スキャン結果を処理する
    public static void processScanResults(Context context) {
        // The gates are checked again here because settings may have changed since the scan was
        // requested.
        if (!isScanAllowed(context)) {
            return;
        }

        // WifiManager を取得
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // 最新のスキャン結果を取得
        final List<ScanResult> scanResults = wifiManager.getScanResults();

        // If getScanResults gives null, nothing is reported or recorded.
        if (scanResults != null) {
            final List<WifiTriggerItem> items = new ArrayList<WifiTriggerItem>();

            for (ScanResult scanResult : scanResults) {
                items.add(new WifiTriggerItem(scanResult));
            }

            // もし PopInfo 系の機能が有効なら、ロケーションデータをサーバーに送信
            if (PreferenceStore.getBooleanPref(context, "popinfo_enabled")
                    && PreferenceStore.isRegistered(context)) {
                reportScanResults(context, items);
            }

            if (MetaDataReader.usesAnalytics(context)) {
                recordWifiEvents(context, items);
            }
        }
    }
}
