package jp.quavalor.popinfo.sdk.device;

import android.app.Activity;
import android.content.Context;

import jp.quavalor.popinfo.sdk.activation.AlarmScheduler;
import jp.quavalor.popinfo.sdk.common.DeviceStatus;

// 位置情報、Wi-Fi、Bluetooth の監視を開始する
public final class LocationServiceStarter {

    private LocationServiceStarter() {
    }

    /**
     * Starts monitoring after the user agreed to location use, once a location permission is
     * actually granted.
     */
    public static void checkAndStart(Activity activity) {
        if (DeviceStatus.isLocationAvailable(activity)) {
            start(activity);
        }
    }

    /**
     * Arms the location, Wi-Fi scan and Bluetooth scan alarms. Each one checks its own settings and
     * permissions and is cancelled instead when they do not allow it.
     */
    public static void start(Context context) {
        AlarmScheduler.setRandomizedLocationAlarm(context);
        AlarmScheduler.setWifiScanAlarm(context);
        AlarmScheduler.setBluetoothScanAlarm(context);
    }
}
