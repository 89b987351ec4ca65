/*
 * Reads the application's manifest meta-data and answers SDK configuration questions from it.
 * loadMetaData fetches the bundle once and keeps it in a static field, so every later call reads
 * the same object, including the per-source flags that isLocationSourceEnabled writes into it.
 * Location sources come from the comma-separated POPINFO_LOCATION_SOURCES list when that key
 * exists. GPS and Wi-Fi otherwise fall back to single boolean keys, while beacons are read only
 * from the list.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public final class MetaDataReader
{
    /**
     * Cached bundle, filled on the first lookup and not replaced afterwards.
     */
    private static Bundle metaData;

    /**
     * Strips the "project:" or "c2dm:" prefix, so "project:12345" yields "12345". A missing key, a
     * null value or any other prefix is logged and gives null.
     */
    public static String getSenderId(Context context)
    {
        Bundle bundle = loadMetaData(context);
        if (!bundle.containsKey("POPINFO_SENDER_ID"))
        {
            PLog.e("Meta-data POPINFO_SENDER_ID is not defined");
        }
        else
        {
            String value = bundle.getString("POPINFO_SENDER_ID");
            if (value != null)
            {
                if (value.startsWith("project:")) {
                    return value.substring("project:".length());
                }
                if (value.startsWith("c2dm:")) {
                    return value.substring("c2dm:".length());
                }
            }
            PLog.e("Meta-data POPINFO_SENDER_ID must start with \"project:\"");
        }
        return null;
    }

    public static boolean hasMetaData(Context context, String name)
    {
        return loadMetaData(context).containsKey(name);
    }

    /**
     * An absent key counts as true here and in usesPopup, usesEventTracking and usesPollingMode,
     * whereas getMetaBoolean defaults to false.
     */
    public static boolean isSkipInitAgreement(Context context)
    {
        Bundle bundle = loadMetaData(context);
        return bundle.getBoolean("POPINFO_SKIP_INIT_AGREEMENT", true);
    }

    public static boolean getMetaBoolean(Context context, String name)
    {
        Bundle bundle = loadMetaData(context);
        return bundle.getBoolean(name);
    }

    public static String getMetaString(Context context, String name)
    {
        Bundle bundle = loadMetaData(context);
        return bundle.getString(name);
    }

    public static boolean usesPopup(Context context)
    {
        Bundle bundle = loadMetaData(context);
        return bundle.getBoolean("POPINFO_USES_POPUP", true);
    }

    public static boolean usesEventTracking(Context context)
    {
        Bundle bundle = loadMetaData(context);
        return bundle.getBoolean("POPINFO_USES_EVENT_TRACKING", true);
    }

    /**
     * Looks up one source name in the list. Example: with POPINFO_LOCATION_SOURCES =
     * "GPS,iBeacon", the source "GPS" matches and stores true under POPINFO_LOCATION_SOURCES_GPS,
     * while "Wi-Fi" stores false. Entries are compared exactly, so case and surrounding spaces
     * must match.
     */
    private static boolean isLocationSourceEnabled(Context context, String source)
    {
        Bundle bundle = loadMetaData(context);
        String key = "POPINFO_LOCATION_SOURCES_" + source;
        boolean enabled;
        // A per-source key already in the bundle wins, whether it was cached by an earlier call or
        // set directly in the manifest.
        if (bundle.containsKey(key)) {
            enabled = bundle.getBoolean(key);
        } else {
            // the result is cached in the meta-data bundle under the per-source key
            String sources = bundle.getString("POPINFO_LOCATION_SOURCES");
            if (sources != null)
            {
                String[] sourceNames = TextUtils.split(sources, ",");
                for (String s : sourceNames)
                {
                    if (s.equals(source))
                    {
                        bundle.putBoolean(key, true);
                        return true;
                    }
                }
            }
            // A missing list also caches false, so later calls skip the split.
            bundle.putBoolean(key, false);
            enabled = false;
        }
        return enabled;
    }

    public static boolean usesPollingMode(Context context)
    {
        Bundle bundle = loadMetaData(context);
        return bundle.getBoolean("POPINFO_USES_POLLING_MODE", true);
    }

    /**
     * Short-circuits, so the beacon sources are only checked when neither GPS nor Wi-Fi is in use.
     */
    public static boolean usesAnyLocationSource(Context context)
    {
        return (usesGps(context)) || (usesWifi(context)) || (usesBeacon(context));
    }

    public static boolean usesGps(Context context)
    {
        Bundle bundle = loadMetaData(context);
        // With a sources list present, POPINFO_USES_LOCATION is ignored even if it is set.
        if (bundle.containsKey("POPINFO_LOCATION_SOURCES")) {
            return isLocationSourceEnabled(context, "GPS");
        }
        if (bundle.containsKey("POPINFO_USES_LOCATION")) {
            return bundle.getBoolean("POPINFO_USES_LOCATION");
        }
        return false;
    }

    public static boolean usesWifi(Context context)
    {
        Bundle bundle = loadMetaData(context);
        if (bundle.containsKey("POPINFO_LOCATION_SOURCES")) {
            return isLocationSourceEnabled(context, "Wi-Fi");
        }
        // Without a list, an absent POPINFO_USES_WIFI key means false.
        return bundle.getBoolean("POPINFO_USES_WIFI");
    }

    public static boolean usesBeacon(Context context)
    {
        return (isLocationSourceEnabled(context, "BLU300")) || (isLocationSourceEnabled(context, "iBeacon"));
    }

    public static boolean usesBlu300(Context context)
    {
        return isLocationSourceEnabled(context, "BLU300");
    }

    public static boolean usesIBeacon(Context context)
    {
        return isLocationSourceEnabled(context, "iBeacon");
    }

    public static boolean usesAnalytics(Context context)
    {
        return getMetaBoolean(context, "POPINFO_USES_ANALYTICS");
    }

    /**
     * Fetches the meta-data with GET_META_DATA. A package without any meta-data, or a failed
     * lookup, yields an empty bundle, so callers never receive null.
     */
    private static Bundle loadMetaData(Context context)
    {
        try
        {
            if (metaData == null)
            {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData == null) {
                    metaData = new Bundle();
                } else {
                    metaData = appInfo.metaData;
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            metaData = new Bundle();
        }
        return metaData;
    }
}
