package jp.quavalor.popinfo.sdk.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import jp.quavalor.popinfo.sdk.activation.PopinfoRegistrar;
import jp.quavalor.popinfo.sdk.common.DeviceStatus;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;

// Bluetooth (BLU300, iBeacon) の利用状態。Wi-Fi の WifiScanManager と同じ条件で判定する
public final class BluetoothStatus {

    private BluetoothStatus() {
    }

    /**
     * Scan alarm period in milliseconds, the same 30 s as Wi-Fi.
     */
    public static long getScanIntervalMillis(Context context) {
        return 30000;
    }

    /**
     * The bluetooth_enabled status flag. All three must hold: beacon metadata, the user's location
     * preference, and the "bluetooth" location type.
     */
    public static boolean isBluetoothEnabled(Context context) {
        return MetaDataReader.usesBeacon(context)
                && PreferenceStore.getBooleanPref(context, "popinfo_location_enabled")
                && LocationStatus.isTypeEnabled(context, "bluetooth");
    }

    /**
     * Gate of the Bluetooth scan alarm, as WifiScanManager.isScanAllowed is for Wi-Fi.
     */
    public static boolean isBluetoothScanAllowed(Context context) {
        if (!PreferenceStore.getBooleanPref(context, "popinfo_enabled")
                && !MetaDataReader.usesAnalytics(context)) {
            return false;
        }

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        return PopinfoRegistrar.isActivated(context) && isBluetoothEnabled(context)
                && adapter != null && adapter.isEnabled()
                && DeviceStatus.isLocationAvailable(context) && DeviceStatus.isBluetoothAvailable(context);
    }
}
