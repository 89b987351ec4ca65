/*
 * Keeps the SDK's persistent settings in the app's default shared preferences: registration ids,
 * opt-in agreements, alarm times and polling intervals. The preferences object and one editor are
 * each cached in static fields on first use, and every write commits synchronously. Readers
 * swallow any exception, such as a value stored under another type, and return a fixed default.
 * The agreement checks decide which opt-in step is still needed and convert integer agreement
 * entries into booleans when they find them.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public final class PreferenceStore
{
    /**
     * Bound to whichever context reaches getPreferences first.
     */
    private static SharedPreferences preferences = null;
    /**
     * One editor shared by all writers; each put commits right away, so edits are not left pending
     * between calls.
     */
    private static SharedPreferences.Editor editor = null;

    /**
     * Unlike the typed getters, an exception here gives null rather than defaultValue.
     */
    public static String readString(Context context, String name, String defaultValue)
    {
        SharedPreferences preference = getPreferences(context);
        String value = null;
        try
        {
            value = preference.getString(name, defaultValue);
        }
        catch (Exception e) {}
        return value;
    }

    public static void setGetInfoAlarmTime(Context context, long time)
    {
        putLongPref(context, "popinfo_getinfo_alarm_time", time);
    }

    public static void putIntPref(Context context, String key, int value)
    {
        SharedPreferences.Editor sharedEditor = getEditor(context);
        sharedEditor.putInt(key, value);
        sharedEditor.commit();
    }

    public static void putLongPref(Context context, String key, long value)
    {
        SharedPreferences.Editor sharedEditor = getEditor(context);
        sharedEditor.putLong(key, value);
        sharedEditor.commit();
    }

    public static void putBooleanPref(Context context, String key, boolean value)
    {
        SharedPreferences.Editor sharedEditor = getEditor(context);
        sharedEditor.putBoolean(key, value);
        sharedEditor.commit();
    }

    /**
     * Needs a stored popinfo_id and a server-registered id. When popinfo_c2dm_available is true,
     * that id must also equal popinfo_registration_id, so a new registration id counts as
     * unregistered until the server id is updated.
     */
    public static boolean isRegistered(Context context)
    {
        if (getStringPref(context, "popinfo_id") == null) {
            return false;
        }
        String regId = getStringPref(context, "popinfo_server_registered_id");
        if (getBooleanPref(context, "popinfo_c2dm_available"))
        {
            if ((regId != null) && (regId.equals(getStringPref(context, "popinfo_registration_id")))) {
                return true;
            }
            return false;
        }
        // Without the c2dm flag, any stored server-registered id counts, whatever the registration
        // id is.
        if (regId != null) {
            return true;
        }
        return false;
    }

    static void setEnabled(Context context, boolean flag)
    {
        putBooleanPref(context, "popinfo_enabled", flag);
    }

    static void setLocationEnabled(Context context, boolean flag)
    {
        putBooleanPref(context, "popinfo_location_enabled", flag);
    }

    public static void setLocationAlarmTime(Context context, long time)
    {
        putLongPref(context, "popinfo_location_alarm_time", time);
    }

    public static void setLocationRequestTime(Context context, long time)
    {
        putLongPref(context, "popinfo_location_request_time", time);
    }

    public static void setC2dmAvailable(Context context, boolean enabled)
    {
        putBooleanPref(context, "popinfo_c2dm_available", enabled);
    }

    public static void setId(Context context, String id)
    {
        putStringPref(context, "popinfo_id", id);
    }

    public static void setRegistrationId(Context context, String registrationId)
    {
        putStringPref(context, "popinfo_registration_id", registrationId);
    }

    public static void setServerRegisteredId(Context context, String registrationId)
    {
        putStringPref(context, "popinfo_server_registered_id", registrationId);
    }

    public static void setMessagesReceived(Context context, boolean received)
    {
        putBooleanPref(context, "popinfo_messages_received", received);
    }

    // older versions stored the agreement as an int; it is migrated to a boolean here
    static boolean isPushAgreementRequired(Context context)
    {
        boolean registered = false;
        Map<String, ?> all = getPreferences(context).getAll();
        // An integer entry counts as agreed when it is above zero and is rewritten as a boolean;
        // for example, a stored 1 becomes true and the method returns false.
        if ((all.get("popinfo_agreement_push") instanceof Integer))
        {
            registered = getIntPref(context, "popinfo_agreement_push") > 0;
            putBooleanPref(context, "popinfo_agreement_push", registered);
            registered = !registered;
        }
        else
        {
            // A missing entry reads as false, so the push agreement stays required until an answer
            // is stored.
            registered = !getBooleanPref(context, "popinfo_agreement_push");
        }
        return registered;
    }

    /**
     * Returns false when no location source is configured. Otherwise the agreement is required
     * until popinfo_agreement_location is true and, when POPINFO_USES_ANALYTICS is set, also until
     * popinfo_agreement_analytics is true.
     */
    static boolean isLocationAgreementRequired(Context context)
    {
        if (!MetaDataReader.usesAnyLocationSource(context)) {
            return false;
        }
        boolean registered = false;
        Map<String, ?> all = getPreferences(context).getAll();
        if ((all.get("popinfo_agreement_location") instanceof Integer))
        {
            // Same conversion as for push; a stored 0 is rewritten as false and still requires the
            // agreement.
            registered = getIntPref(context, "popinfo_agreement_location") > 0;
            putBooleanPref(context, "popinfo_agreement_location", registered);
            if (!registered) {
                return true;
            }
        }
        else if (!getBooleanPref(context, "popinfo_agreement_location"))
        {
            return true;
        }
        if ((!MetaDataReader.getMetaBoolean(context, "POPINFO_USES_ANALYTICS")) || (getBooleanPref(context, "popinfo_agreement_analytics"))) {
            return false;
        }
        return true;
    }

    /**
     * Either check may rewrite integer entries; the location check runs only when push is not
     * required.
     */
    public static boolean isAgreementComplete(Context context)
    {
        return (!isPushAgreementRequired(context)) && (!isLocationAgreementRequired(context));
    }

    public static boolean hasKey(Context context, String key)
    {
        return getPreferences(context).contains(key);
    }

    public static String getStringPref(Context context, String key)
    {
        SharedPreferences pref = getPreferences(context);
        String value = null;
        try
        {
            value = pref.getString(key, null);
        }
        catch (Exception e) {}
        return value;
    }

    public static long getLongPref(Context context, String key)
    {
        SharedPreferences pref = getPreferences(context);
        long value = 0L;
        try
        {
            value = pref.getLong(key, 0L);
        }
        catch (Exception e) {}
        return value;
    }

    public static int getIntPref(Context context, String key)
    {
        SharedPreferences pref = getPreferences(context);
        int value = 0;
        try
        {
            value = pref.getInt(key, 0);
        }
        catch (Exception e) {}
        return value;
    }

    /**
     * A missing key or a value of another type reads as false.
     */
    public static boolean getBooleanPref(Context context, String key)
    {
        SharedPreferences pref = getPreferences(context);
        boolean value = false;
        try
        {
            value = pref.getBoolean(key, false);
        }
        catch (Exception e) {}
        return value;
    }

    /**
     * Same as getBooleanPref, but a missing key or a failed read gives true.
     */
    public static boolean getBooleanPrefDefaultTrue(Context context, String key)
    {
        SharedPreferences pref = getPreferences(context);
        boolean value = true;
        try
        {
            value = pref.getBoolean(key, true);
        }
        catch (Exception e) {}
        return value;
    }

    /**
     * The stored value is a string of minutes and falls back to the default string from
     * DeviceStatus.getString when unset. "5" gives 5 * 60 * 1000 = 300000 ms; text that does not
     * parse, or a null from readString, keeps 300000.
     */
    public static long getGetInfoIntervalMillis(Context context)
    {
        String defaultInterval = DeviceStatus.getString(context, "popinfo_getinfo_interval_default");
        long millis = 300000L;
        try
        {
            int interval = Integer.parseInt(readString(context, "popinfo_getinfo_interval", defaultInterval));
            millis = interval * 60 * 1000;
        }
        catch (NumberFormatException e) {}
        return millis;
    }

    /**
     * Same minute-to-millisecond conversion as getGetInfoIntervalMillis, but it reads
     * popinfo_location_interval and returns an int.
     */
    public static int getLocationIntervalMillis(Context context)
    {
        String defaultInterval = DeviceStatus.getString(context, "popinfo_location_interval_default");
        int millis = 300000;
        try
        {
            int interval = Integer.parseInt(readString(context, "popinfo_location_interval", defaultInterval));
            millis = interval * 60 * 1000;
        }
        catch (NumberFormatException e) {}
        return millis;
    }

    public static void removePref(Context context, String key)
    {
        SharedPreferences.Editor sharedEditor = getEditor(context);
        sharedEditor.remove(key);
        sharedEditor.commit();
    }

    public static void putStringPref(Context context, String key, String value)
    {
        SharedPreferences.Editor sharedEditor = getEditor(context);
        sharedEditor.putString(key, value);
        sharedEditor.commit();
    }

    /**
     * Later calls ignore their context and return the cached preferences.
     */
    private static SharedPreferences getPreferences(Context context)
    {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }

    /**
     * The cached editor comes from the cached preferences, so all writes land in the same
     * preferences.
     */
    private static SharedPreferences.Editor getEditor(Context context)
    {
        if (editor == null) {
            editor = getPreferences(context).edit();
        }
        return editor;
    }
}
