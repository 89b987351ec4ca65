/*
 * Runs the SDK's start-up and maintenance checks against stored preferences. runStatusCheck arms
 * alarms and starts id acquisition or the SDK-version report. It shows the opt-in UI until
 * agreement is complete, and after agreement logs the one-time _install.status event and requests
 * token registration. checkAppStatus compares a stored environment snapshot (app version, SDK
 * version 358, OS, model, vendor, carrier) with the current one. It logs _install.sdk on a new
 * install or _update.env for each changed field, and on an SDK version change converts older
 * location-mode settings. markActive and sendStatusNow start actions or post status on demand.
 */
package jp.quavalor.popinfo.sdk.activation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.api.UserStatusRequest;
import jp.quavalor.popinfo.sdk.common.DeviceStatus;
import jp.quavalor.popinfo.sdk.common.DialogFactory;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.OptInFragment;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.device.BluetoothStatus;
import jp.quavalor.popinfo.sdk.device.LocationStatus;
import jp.quavalor.popinfo.sdk.device.WifiScanManager;
import jp.quavalor.popinfo.sdk.event.EventTracker;

import org.json.JSONException;

public final class StatusChecker {

    /**
     * Alarms are scheduled first on every call, before any branch can skip work. The closing
     * showSegmentSettings call does nothing unless all of its own gates pass.
     */
    public static void runStatusCheck(Context appContext) {
        PLog.i("Checking status");
        AlarmScheduler.scheduleAll(appContext);

        if (!PopinfoRegistrar.isActivated(appContext)) {
            // Id acquisition is handed to the GET_POPINFO_ID action, so the segment dialog can't
            // be shown yet. It is polled for instead, under the same metadata, flag, Activity and
            // main-thread gates that showSegmentSettings applies.
            DeviceStatus.startAction(appContext, "jp.quavalor.popinfo.sdk.action.GET_POPINFO_ID");

            if (MetaDataReader.getMetaBoolean(appContext, "POPINFO_SHOW_SEGMENT_SETTINGS")
                    && !PreferenceStore.getBooleanPref(appContext, "popinfo_segment_initialized")
                    && appContext instanceof Activity
                    && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                // Polling starts 1000 ms from now and stops 10000 ms ahead on the wall clock, so
                // about ten checks run before it gives up.
                long deadline = System.currentTimeMillis() + 10000L;
                Handler handler = new Handler();
                Runnable retryTask = new SegmentSettingsRetry(appContext, deadline);
                handler.postDelayed(retryTask, 1000L);
            }
        } else if (isApiVersionOutdated(appContext)) {
            DeviceStatus.startAction(appContext, "jp.quavalor.popinfo.sdk.action.ACTION_SEND_SDK_VERSION_CHANGED");
        }

        // Until agreement is complete, only the opt-in UI is offered, and only from an Activity on
        // the main thread. It is an OptInFragment or dialog type 0, chosen by useOptInFragment;
        // other callers skip it.
        if (!PreferenceStore.isAgreementComplete(appContext)) {
            if (appContext instanceof Activity
                    && Thread.currentThread().equals(appContext.getMainLooper().getThread())) {
                Activity activity = (Activity) appContext;
                if (DeviceStatus.useOptInFragment(appContext)) {
                    (new OptInFragment()).addToActivity(activity);
                } else {
                    DialogFactory.createDialog(activity, 0);
                }
            }
        } else {
            // The popinfo_recorded_install_status flag makes this a one-time event. checkAppStatus
            // also sets it on an SDK upgrade, so upgraded installs never log _install.status.
            if (!PreferenceStore.getBooleanPref(appContext, "popinfo_recorded_install_status")) {
                List<PopinfoEventItem> items = new ArrayList<>();
                items.add(new PopinfoEventItem("pushEnabled",
                        String.valueOf(PreferenceStore.getBooleanPref(appContext, "popinfo_enabled"))));
                items.add(new PopinfoEventItem("locationEnabled",
                        String.valueOf(LocationStatus.isLocationEnabled(appContext))));
                items.add(new PopinfoEventItem("wifiEnabled",
                        String.valueOf(WifiScanManager.isWifiLocationAllowed(appContext))));
                items.add(new PopinfoEventItem("bluetoothEnabled",
                        String.valueOf(BluetoothStatus.isBluetoothEnabled(appContext))));
                EventTracker.addEventTracking(appContext, "_install.status",
                        EventTracker.makeEventValueList(items));

                PreferenceStore.putBooleanPref(appContext, "popinfo_recorded_install_status", true);
                DeviceStatus.startAction(appContext, "jp.quavalor.popinfo.sdk.action.EVENT_SEND");
            }

            // Token registration is requested on each check while push is on and no registration
            // exists.
            if (PreferenceStore.getBooleanPref(appContext, "popinfo_enabled")
                    && !PreferenceStore.isRegistered(appContext)) {
                DeviceStatus.startAction(appContext, "jp.quavalor.popinfo.sdk.action.REGISTER_GCM_TOKEN");
            }

            if (DeviceStatus.useOptInFragment(appContext)) {
                OptInFragment frag = new OptInFragment();
                frag.endOptIn();
            }
        }

        PopinfoRegistrar.showSegmentSettings(appContext);
    }

    /**
     * Decides between new install and update by whether the popinfo_enabled key exists at all, not
     * by its value.
     */
    public static void checkAppStatus(Context appContext) {
        PLog.d("<INIT_DBG> check APP Status");
        int appVersion;
        String appVersionName;
        String carrier;
        try {
            // A missing package gives version -1, '<unknown version>' and an empty carrier.
            appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
            appVersionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
            carrier = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
            // Keeps carrier non-null for storage and for the event value.
            if (carrier == null) {
                carrier = "<unknown carrier>";
            }
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = -1;
            appVersionName = "<unknown version>";
            carrier = "";
        }

        if (!PreferenceStore.hasKey(appContext, "popinfo_enabled")) {
            PLog.d("<INIT_DBG> New Install");
            PreferenceStore.putStringPref(appContext, "popinfo_app_version_name", appVersionName);
            PreferenceStore.putIntPref(appContext, "popinfo_evt_app_version", appVersion);
            // 358 is the SDK version this code records; the update branch compares against the
            // same constant.
            PreferenceStore.putIntPref(appContext, "popinfo_sdk_version", 358);
            PreferenceStore.putStringPref(appContext, "popinfo_os_version", android.os.Build.VERSION.RELEASE);
            PreferenceStore.putStringPref(appContext, "popinfo_model", android.os.Build.MODEL);
            PreferenceStore.putStringPref(appContext, "popinfo_vender", android.os.Build.MANUFACTURER);
            PreferenceStore.putStringPref(appContext, "popinfo_carrier", carrier);
            // readAgain true applies the XML defaults even if they were applied before.
            PreferenceManager.setDefaultValues(appContext, DeviceStatus.getResourceId(appContext,
                    "popinfo_prefs_default_values", "xml"), true);
            List<PopinfoEventItem> items = new ArrayList<>();
            items.add(new PopinfoEventItem("appVer", String.valueOf(appVersion)));
            items.add(new PopinfoEventItem("appVerName", appVersionName));
            items.add(new PopinfoEventItem("vendor", android.os.Build.MANUFACTURER));
            items.add(new PopinfoEventItem("model", android.os.Build.MODEL));
            items.add(new PopinfoEventItem("osVer", android.os.Build.VERSION.RELEASE));
            items.add(new PopinfoEventItem("popinfoVer", String.valueOf(358)));
            items.add(new PopinfoEventItem("carrier", carrier));
            EventTracker.addEventTracking(appContext, "_install.sdk", EventTracker.makeEventValueList(items));
        } else {
            PLog.d("<INIT_DBG> App UPDATE");

            // This block runs once per SDK upgrade, because the stored version differs from 358
            // only until it is rewritten further down.
            if (PreferenceStore.getIntPref(appContext, "popinfo_sdk_version") != 358) {
                PLog.d("PopinfoManager.onSendApiVersionChanged()");
                // A leftover popinfo_initialized key is turned into both agreement prefs set to 1
                // and is then removed.
                if (PreferenceStore.hasKey(appContext, "popinfo_initialized")) {
                    PreferenceStore.putIntPref(appContext, "popinfo_agreement_push", 1);
                    PreferenceStore.putIntPref(appContext, "popinfo_agreement_location", 1);
                    PreferenceStore.removePref(appContext, "popinfo_initialized");
                }
                // A missing mode is filled from the resource default and stored, so later reads
                // find a value.
                String mode = PreferenceStore.getStringPref(appContext, "popinfo_location_mode");
                if (mode == null) {
                    PreferenceStore.putStringPref(appContext, "popinfo_location_mode",
                            DeviceStatus.getString(appContext, "popinfo_location_mode_default"));
                    mode = DeviceStatus.getString(appContext, "popinfo_location_mode_default");
                }
                // The mode is rewritten only when it mentions network or a legacy
                // popinfo_wifi_enabled key exists. The result is 'all' while nothing is excluded,
                // else a pipe-wrapped list. Example: GPS used with mode 'network', Wi-Fi used with
                // popinfo_wifi_enabled true, and beacons used give [network, wifi, bluetooth] with
                // modeAll false, stored as '|network|wifi|bluetooth|'.
                if (mode.contains("network") || PreferenceStore.hasKey(appContext, "popinfo_wifi_enabled")) {
                    List locationTypes = new ArrayList();
                    boolean modeAll = true;
                    if (MetaDataReader.usesGps(appContext)) {
                        if (mode.equals("all")) {
                            locationTypes.add("network");
                            locationTypes.add("gps");
                        } else if (mode.equals("network")) {
                            modeAll = false;
                            locationTypes.add("network");
                        }
                    }
                    // When the app uses Wi-Fi, it is listed if the legacy key is absent or true;
                    // only an explicit false excludes it from 'all'.
                    if (MetaDataReader.usesWifi(appContext)) {
                        if (!PreferenceStore.hasKey(appContext, "popinfo_wifi_enabled")) {
                            locationTypes.add("wifi");
                        } else if (PreferenceStore.getBooleanPref(appContext, "popinfo_wifi_enabled")) {
                            locationTypes.add("wifi");
                        } else {
                            modeAll = false;
                        }
                    }
                    if (MetaDataReader.usesBeacon(appContext)) {
                        locationTypes.add("bluetooth");
                    }
                    String sep = "|";
                    String joinedTypes = sep + TextUtils.join(sep, locationTypes) + sep;
                    PreferenceStore.putStringPref(appContext, "popinfo_location_mode",
                            modeAll ? "all" : joinedTypes);
                    PreferenceStore.removePref(appContext, "popinfo_wifi_enabled");
                }
                // Upgraded installs are marked as having their install status recorded, and
                // defaults are reset to resource values.
                PreferenceStore.putBooleanPref(appContext, "popinfo_recorded_install_status", true);
                applyDefaultSettings(appContext);
            }

            // Each stored field that differs from the current value is rewritten and added to one
            // _update.env event. A null stored OS, model, vendor or carrier counts as no change,
            // but a null stored version name counts as a change.
            List<PopinfoEventItem> items = new ArrayList<>();
            int storedAppVersion = PreferenceStore.getIntPref(appContext, "popinfo_evt_app_version");
            String storedAppVersionName = PreferenceStore.getStringPref(appContext, "popinfo_app_version_name");
            int storedApiVersion = PreferenceStore.getIntPref(appContext, "popinfo_sdk_version");
            String storedOsVersion = PreferenceStore.getStringPref(appContext, "popinfo_os_version");
            String storedModel = PreferenceStore.getStringPref(appContext, "popinfo_model");
            String storedVendor = PreferenceStore.getStringPref(appContext, "popinfo_vender");
            String storedCarrier = PreferenceStore.getStringPref(appContext, "popinfo_carrier");
            // An app version change also resets the defaults via applyDefaultSettings.
            if (appVersion != storedAppVersion || !appVersionName.equals(storedAppVersionName)) {
                PreferenceStore.putIntPref(appContext, "popinfo_evt_app_version", appVersion);
                PreferenceStore.putStringPref(appContext, "popinfo_app_version_name", appVersionName);
                items.add(new PopinfoEventItem("appVer", String.valueOf(appVersion)));
                items.add(new PopinfoEventItem("appVerName", appVersionName));
                applyDefaultSettings(appContext);
            }
            // Model and vendor are rewritten and reported together when either one differs.
            if ((storedModel != null && !storedModel.equals(android.os.Build.MODEL))
                    || (storedVendor != null && !storedVendor.equals(android.os.Build.MANUFACTURER))) {
                PreferenceStore.putStringPref(appContext, "popinfo_vender", android.os.Build.MANUFACTURER);
                PreferenceStore.putStringPref(appContext, "popinfo_model", android.os.Build.MODEL);
                items.add(new PopinfoEventItem("model", android.os.Build.MODEL));
                items.add(new PopinfoEventItem("vendor", android.os.Build.MANUFACTURER));
            }

            if (storedOsVersion != null && !storedOsVersion.equals(android.os.Build.VERSION.RELEASE)) {
                items.add(new PopinfoEventItem("osVer", android.os.Build.VERSION.RELEASE));
                PreferenceStore.putStringPref(appContext, "popinfo_os_version", android.os.Build.VERSION.RELEASE);
            }

            // storedApiVersion was read after the migration block, which leaves the stored version
            // untouched. So an upgrade is reported here and 358 is stored, which closes the
            // migration for later runs.
            if (storedApiVersion != 358) {
                items.add(new PopinfoEventItem("popinfoVer", String.valueOf(358)));
                PreferenceStore.putIntPref(appContext, "popinfo_sdk_version", 358);
            }

            if (storedCarrier != null && !storedCarrier.equals(carrier)) {
                items.add(new PopinfoEventItem("carrier", carrier));
                PreferenceStore.putStringPref(appContext, "popinfo_carrier", carrier);
            }

            // The event is queued and the registration id set to null only when something changed.
            if (items.size() > 0) {
                EventTracker.addEventTracking(appContext, "_update.env", EventTracker.makeEventValueList(items));
                PreferenceStore.setRegistrationId(appContext, null);
            }
        }
    }

    /**
     * True for any stored value other than 3.
     */
    public static boolean isApiVersionOutdated(Context appContext) {
        int updatedVersion = PreferenceStore.getIntPref(appContext, "popinfo_updated_api_version");
        if (updatedVersion != 3) {
            return true;
        }
        return false;
    }

    /**
     * GET_TIME_STAMP starts on every call. SEND_USER_STATUS starts only when popinfo_active was
     * explicitly false, since a missing key reads as true. The flag ends up true either way.
     */
    public static void markActive(Context appContext) {
        DeviceStatus.startAction(appContext, "jp.quavalor.popinfo.sdk.action.GET_TIME_STAMP");
        if (!PreferenceStore.getBooleanPrefDefaultTrue(appContext, "popinfo_active")) {
            DeviceStatus.startAction(appContext, "jp.quavalor.popinfo.sdk.action.SEND_USER_STATUS");
        }
        PreferenceStore.putBooleanPref(appContext, "popinfo_active", true);
        PLog.d("<INACTIVATE_DBG> popinfo active!");
    }

    /**
     * Posts with a null parameter list, unlike postUserStatus. Returns true only when execute
     * throws no IO or JSON exception.
     */
    public static boolean sendStatusNow(Context appContext) {
        boolean success = false;
        try {
            UserStatusRequest request = new UserStatusRequest(appContext, null);
            request.execute();
            success = true;
        } catch (IOException ioe) {
            PLog.e(ioe);
        } catch (JSONException jsone) {
            PLog.e(jsone);
        }
        return success;
    }

    /**
     * Resource defaults are parsed as integers. A non-numeric message count falls back to 1000,
     * and a location interval that is non-numeric or outside 1..999 falls back to 5, stored as a
     * string. Example: '30' gives "30", while '0' or 'abc' gives "5".
     */
    private static void applyDefaultSettings(Context context) {
        try {
            int defaultNum = Integer.parseInt(DeviceStatus.getString(context, "popinfo_messages_num_default"));
            NotificationSettings.setMessagesNum(context, defaultNum);
        } catch (NumberFormatException e) {
            PLog.e(e);
            NotificationSettings.setMessagesNum(context, 1000);
        }
        try {
            int defaultInterval = Integer.parseInt(DeviceStatus.getString(context, "popinfo_location_interval_default"));
            if (defaultInterval > 0 && defaultInterval <= 999) {
                PreferenceStore.putStringPref(context, "popinfo_location_interval", String.valueOf(defaultInterval));
            } else {
                PreferenceStore.putStringPref(context, "popinfo_location_interval", String.valueOf(5));
            }
        } catch (NumberFormatException e) {
            PLog.e(e);
            PreferenceStore.putStringPref(context, "popinfo_location_interval", String.valueOf(5));
        }
    }
}
