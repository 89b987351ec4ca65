package jp.quavalor.popinfo.sdk.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;

import jp.quavalor.popinfo.sdk.PopinfoService;

/**
 * Static helpers for the app's resources (looked up by name, since the SDK has no R class), the
 * device's permissions and state, and starting PopinfoService.
 */
public final class DeviceStatus
{
    private DeviceStatus() {}

    /**
     * Returns 0 when the app defines no resource of that name and type.
     */
    public static int getResourceId(Context context, String name, String type)
    {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Returns null when the app defines no such string.
     */
    public static String getString(Context context, String name)
    {
        int id = getResourceId(context, name, "string");
        return id == 0 ? null : context.getString(id);
    }

    /**
     * The string formatted with args, e.g. "%1$s" filled with the app name. Null when undefined.
     */
    public static String getFormattedString(Context context, String name, Object[] args)
    {
        int id = getResourceId(context, name, "string");
        return id == 0 ? null : context.getString(id, args);
    }

    public static String getAppName(Context context)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The push message as shown in the notification and the popup; a missing message shows as
     * empty text.
     */
    public static String formatMessage(String message)
    {
        return message == null ? "" : message;
    }

    /**
     * The push icon extra may be a URL or a plain name; its last path segment names the file in
     * the app's files directory, e.g. "http://host/img/a.png" gives "popinfo_icon_a.png".
     */
    public static String getIconFileName(String icon)
    {
        return "popinfo_icon_" + (icon == null ? "" : icon.substring(icon.lastIndexOf('/') + 1));
    }

    public static boolean hasIconFile(Context context, String icon)
    {
        return icon != null && context.getFileStreamPath(getIconFileName(icon)).exists();
    }

    public static boolean isMarshmallowOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The fragment path asks for location at run time, which applies only on Marshmallow or
     * later to apps that target it.
     */
    public static boolean useOptInFragment(Context context)
    {
        return isMarshmallowOrLater()
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;
    }

    public static void startAction(Context context, String action)
    {
        Intent intent = new Intent(context, PopinfoService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * A leading "." is taken relative to the package, e.g. ".MyCallback" gives
     * "<package>.MyCallback". Null stays null.
     */
    public static String resolveClassName(Context context, String raw)
    {
        if (raw != null && raw.startsWith(".")) {
            return context.getPackageName() + raw;
        }
        return raw;
    }

    /**
     * Wi-Fi scanning needs the Wi-Fi state permissions and a location permission.
     */
    public static boolean hasRequiredPermission(Context context)
    {
        return isGranted(context, Manifest.permission.ACCESS_WIFI_STATE)
                && isGranted(context, Manifest.permission.CHANGE_WIFI_STATE)
                && isLocationAvailable(context);
    }

    /**
     * From Marshmallow on, scan results are only delivered while a location provider is on.
     */
    public static boolean isDeviceReady(Context context)
    {
        if (!isMarshmallowOrLater()) {
            return true;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isLocationAvailable(Context context)
    {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean isBluetoothAvailable(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && isGranted(context, Manifest.permission.BLUETOOTH);
    }

    private static boolean isGranted(Context context, String permission)
    {
        return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
