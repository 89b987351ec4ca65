package jp.quavalor.popinfo.sdk.device;

import android.content.Context;
import android.location.LocationManager;

import jp.quavalor.popinfo.sdk.common.DeviceStatus;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;

// 位置情報の利用状態
public final class LocationStatus {

    private LocationStatus() {
    }

    public static boolean isProviderEnabled(Context context, String provider) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(provider);
    }

    /**
     * The location_enabled status flag: GPS configured, the user's location switch on, and the gps
     * or network provider on (the same rule as PopinfoRegistrar.buildUserStatus).
     */
    public static boolean isLocationEnabled(Context context) {
        return MetaDataReader.usesGps(context)
                && PreferenceStore.getBooleanPref(context, "popinfo_location_enabled")
                && (isProviderEnabled(context, LocationManager.GPS_PROVIDER)
                || isProviderEnabled(context, LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Location updates may run: location is enabled and a location permission is granted.
     */
    public static boolean isLocationAllowed(Context context) {
        return isLocationEnabled(context) && DeviceStatus.isLocationAvailable(context);
    }

    /**
     * Whether popinfo_location_mode includes the type: "all", or a "|gps|wifi|"-style list holding
     * "|type|".
     */
    public static boolean isTypeEnabled(Context context, String type) {
        final String mode = PreferenceStore.getStringPref(context, "popinfo_location_mode");
        return mode != null && (mode.equals("all") || mode.contains("|" + type + "|"));
    }
}
