/*
 * Obtains and activates the device's popinfo id, and reports the user's push, location, Wi-Fi and
 * Bluetooth flags to the server. initPopinfoId stops when an id is already stored, migrates a
 * legacy id when one exists, and otherwise requests a fresh id and activates it; each failed step
 * arms an alarm five minutes out. postUserStatus sends the current flags and saves them as a JSON
 * snapshot under popinfo_old_send_value. sendChangedStatus compares the live flags with that
 * snapshot to log an _update.status event. All shared state lives in preferences.
 */
package jp.quavalor.popinfo.sdk.activation;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.api.ActivateIdRequest;
import jp.quavalor.popinfo.sdk.api.IdRequest;
import jp.quavalor.popinfo.sdk.api.MigrateIdRequest;
import jp.quavalor.popinfo.sdk.api.UserStatusRequest;
import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.CallbackDispatcher;
import jp.quavalor.popinfo.sdk.common.DeviceStatus;
import jp.quavalor.popinfo.sdk.common.DialogFactory;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.NamedValue;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.device.BluetoothStatus;
import jp.quavalor.popinfo.sdk.device.LocationStatus;
import jp.quavalor.popinfo.sdk.device.WifiScanManager;
import jp.quavalor.popinfo.sdk.event.EventTracker;

import org.json.JSONException;
import org.json.JSONObject;

public final class PopinfoRegistrar {

    /**
     * Parses cachedStatus as-is when it is given, so its keys are whatever was stored and
     * malformed text throws JSONException. With null it builds a fresh snapshot of the four flags
     * from preferences and device state.
     */
    public static JSONObject buildUserStatus(Context appContext, String cachedStatus)
            throws JSONException {
        JSONObject status;

        if (cachedStatus != null) {
            status = new JSONObject(cachedStatus);
        } else {
            status = new JSONObject();

            boolean pushEnabled = PreferenceStore.getBooleanPref(appContext, "popinfo_enabled");
            status.put("push_enabled", pushEnabled);

            // Location counts as on only when the metadata enables GPS, the user preference is on,
            // and the GPS or network provider is enabled. The status senders read location through
            // LocationStatus.isLocationEnabled instead, which is a different call.
            boolean locationEnabled = MetaDataReader.usesGps(appContext)
                    && PreferenceStore.getBooleanPref(appContext, "popinfo_location_enabled")
                    && (LocationStatus.isProviderEnabled(appContext, LocationManager.GPS_PROVIDER)
                    || LocationStatus.isProviderEnabled(appContext, LocationManager.NETWORK_PROVIDER));
            status.put("location_enabled", locationEnabled);

            boolean wifiEnabled = WifiScanManager.isWifiLocationAllowed(appContext);
            status.put("wifi_enabled", wifiEnabled);

            boolean bluetoothEnabled = BluetoothStatus.isBluetoothEnabled(appContext);
            status.put("bluetooth_enabled", bluetoothEnabled);
        }

        return status;
    }

    /**
     * True whenever a popinfo_id preference exists, whatever its value.
     */
    public static boolean isActivated(Context appContext) {
        return PreferenceStore.getStringPref(appContext, "popinfo_id") != null;
    }

    /**
     * Reports a change only when the key exists in the snapshot and its boolean differs from
     * currentValue. A missing key counts as unchanged, and a non-boolean value throws
     * JSONException. Example: cached false and current true give compareTo 1, so the result is
     * true.
     */
    public static boolean hasStatusChanged(JSONObject cached, String key, boolean currentValue)
            throws JSONException {
        if (cached.has(key)) {
            Boolean oldValue = cached.getBoolean(key);
            Boolean newValue = currentValue;
            return newValue.compareTo(oldValue) != 0;
        }
        return false;
    }

    /**
     * Shows dialog type 3 only when every gate passes: the POPINFO_SHOW_SEGMENT_SETTINGS metadata
     * is on, segment settings aren't initialized yet, the id is activated, agreement is complete,
     * and the caller is an Activity on the main thread. Any failed gate returns silently.
     */
    public static void showSegmentSettings(Context appContext) {
        if (!MetaDataReader.getMetaBoolean(appContext, "POPINFO_SHOW_SEGMENT_SETTINGS")) {
            return;
        }

        if (PreferenceStore.getBooleanPref(appContext, "popinfo_segment_initialized")) {
            return;
        }

        if (!isActivated(appContext) || !PreferenceStore.isAgreementComplete(appContext)) {
            return;
        }

        if (!(appContext instanceof Activity)
                || !Thread.currentThread().equals(appContext.getMainLooper().getThread())) {
            return;
        }

        Activity activity = (Activity) appContext;
        DialogFactory.createDialog(activity, 3);
    }

    /**
     * Returns true only when ActivateIdRequest.execute reports success; IO and JSON errors are
     * logged and count as failure.
     */
    private static boolean activatePopinfoId(Context appContext, String pId) {
        boolean result = false;

        PLog.d("<INIT_DBG> popinfo ID Activate Start.");
        try {
            ActivateIdRequest request = new ActivateIdRequest(appContext, pId);
            result = request.execute();
        } catch (IOException ioe) {
            PLog.e(ioe);
        } catch (JSONException jsone) {
            PLog.e(jsone);
        }

        // On failure the id is not stored, and the GET_POPINFO_ID retry alarm is armed.
        if (!result) {
            scheduleIdRetry(appContext);
            PLog.d("<INIT_DBG> popinfo ID Activate Failed.");
            PLog.toast(appContext, "popinfo ID Activate Failed.");
            return false;
        }

        PreferenceStore.setId(appContext, pId);
        CallbackDispatcher.notifyGotPopinfoId(appContext, pId);
        DeviceStatus.startAction(appContext, "jp.quavalor.popinfo.sdk.action.EVENT_SEND");
        return true;
    }

    /**
     * Three paths, in priority order: a stored popinfo_id ends the call at once, a legacy
     * popinfo_server_registered_id is migrated, and only when neither exists is a new id requested
     * and activated.
     */
    public static void initPopinfoId(Context appContext) {
        String existingId = PreferenceStore.getStringPref(appContext, "popinfo_id");
        if (existingId != null) {
            PLog.d("<INIT_DBG> popinfo ID is already activated (popinfo is available)");
            return;
        }

        String legacyId = PreferenceStore.getStringPref(appContext, "popinfo_server_registered_id");
        if (legacyId != null) {
            PLog.d("<INIT_DBG> popinfo ID migrate Start.");
            try {
                // Listeners receive the popinfo_id read back from preferences after execute, not a
                // value the request returns.
                MigrateIdRequest request = new MigrateIdRequest(appContext,
                        PreferenceStore.getStringPref(appContext, "popinfo_server_registered_id"), "");
                request.execute();
                CallbackDispatcher.notifyGotPopinfoId(appContext,
                        PreferenceStore.getStringPref(appContext, "popinfo_id"));
                DeviceStatus.startAction(appContext, "jp.quavalor.popinfo.sdk.action.WHITELIST");
                StatusChecker.markActive(appContext);
                PreferenceStore.setRegistrationId(appContext, null);
                StatusChecker.runStatusCheck(appContext);
            } catch (Exception e) {
                scheduleIdRetry(appContext);
                PLog.e(e);
                PLog.d("<INIT_DBG> popinfo ID migrate Failed.");
                PLog.toast(appContext, "popinfo ID migrate Failed.");
            }
            return;
        }

        // requestPopinfoId and activatePopinfoId each arm their own retry on failure, so no else
        // branch is needed. The && skips activation when no id came back.
        String freshId = requestPopinfoId(appContext);
        if (freshId != null && activatePopinfoId(appContext, freshId)) {
            // Writing 3 here keeps StatusChecker.isApiVersionOutdated false for freshly activated
            // ids.
            PreferenceStore.putIntPref(appContext, "popinfo_updated_api_version", 3);
            DeviceStatus.startAction(appContext, "jp.quavalor.popinfo.sdk.action.WHITELIST");
            PreferenceStore.putBooleanPref(appContext, "popinfo_active", true);
            PLog.d("<INIT_DBG> Finish.");
            StatusChecker.runStatusCheck(appContext);
        }
    }

    /**
     * Logs an _update.status event for the flags that differ from the last snapshot, and only then
     * posts the full status, which refreshes the snapshot. A JSONException inside
     * sendChangedStatus still returns true, so the status is posted in that case too.
     */
    public static void checkUserStatusChange(Context appContext) {
        PLog.d("<DAILY_DBG> PUserManager.onCheckUpdateStatus()");
        boolean changed = sendChangedStatus(appContext);
        if (changed) {
            PLog.d("<DAILY_DBG> UserStatus changed.");
            postUserStatus(appContext);
        }
    }

    public static void sendUserStatus(Context appContext) {
        PLog.d("<SEND_USERSTATUS_DBG> PUserManager.onSendUserStatus()");
        boolean success = postUserStatus(appContext);
        if (!success) {
            PLog.d("<SEND_USERSTATUS_DBG> sendUserStatus Failed.");
            return;
        }
    }

    /**
     * Returns true only when both the request and the snapshot rebuild finish without IO or JSON
     * exceptions.
     */
    public static boolean postUserStatus(Context appContext) {
        boolean success = false;

        String regToken = PreferenceStore.getStringPref(appContext, "popinfo_registration_id");
        boolean pushEnabled = PreferenceStore.getBooleanPref(appContext, "popinfo_enabled");
        boolean locationEnabled = LocationStatus.isLocationEnabled(appContext);
        boolean wifiEnabled = WifiScanManager.isWifiLocationAllowed(appContext);
        boolean bluetoothEnabled = BluetoothStatus.isBluetoothEnabled(appContext);

        List<NamedValue> params = new ArrayList<>();
        // With no registration token, the token parameter is left out rather than sent as null.
        if (regToken != null) {
            params.add(new NamedValue("token", regToken));
        }
        params.add(new NamedValue("push_enabled", pushEnabled));
        params.add(new NamedValue("location_enabled", locationEnabled));
        params.add(new NamedValue("wifi_enabled", wifiEnabled));
        params.add(new NamedValue("bluetooth_enabled", bluetoothEnabled));

        try {
            UserStatusRequest request = new UserStatusRequest(appContext, params);
            request.execute();
            // These writes happen only after execute returns, so a failed send keeps the old
            // snapshot and the next check compares against it again. If building the snapshot
            // throws, the request has already gone out but success stays false.
            PreferenceStore.setServerRegisteredId(appContext, regToken);
            // The flags just sent are the snapshot later changes are compared with.
            PreferenceStore.putStringPref(appContext, "popinfo_old_send_value",
                    buildUserStatus(appContext, null).toString());
            success = true;
        } catch (IOException ioe) {
            PLog.e(ioe);
        } catch (JSONException jsone) {
            PLog.e(jsone);
        }

        return success;
    }

    /**
     * Returns the id from IdRequest, or null after arming the retry alarm when the request throws
     * or yields null.
     */
    private static String requestPopinfoId(Context appContext) {
        String result = null;

        PLog.d("<INIT_DBG> popinfo ID Request Start.");
        try {
            IdRequest request = new IdRequest(appContext);
            result = request.execute();
        } catch (IOException ioe) {
            PLog.e(ioe);
        } catch (JSONException jsone) {
            PLog.e(jsone);
        }

        if (result == null) {
            scheduleIdRetry(appContext);
            PLog.d("<INIT_DBG> popinfo ID Request Failed.");
            PLog.toast(appContext, "popinfo ID Request Failed.");
            return null;
        }

        PLog.i("<INIT_DBG> popinfo ID: " + result);
        PLog.toast(appContext, "popinfo ID: " + result);
        return result;
    }

    /**
     * Arms the GET_POPINFO_ID alarm 300000 ms (5 × 60 × 1000, five minutes) ahead, measured on the
     * elapsed-realtime clock, which counts through sleep and ignores wall-clock changes.
     */
    private static void scheduleIdRetry(Context appContext) {
        PLog.d("<INIT_DBG> retry popinfo ID request.");
        long fiveMinutes = 300000L;
        long futureTime = SystemClock.elapsedRealtime() + fiveMinutes;
        AlarmUtils.setAlarm(appContext, futureTime,
                "jp.quavalor.popinfo.sdk.action.GET_POPINFO_ID");
    }

    /**
     * Returns false only when no flag changed. It returns true both after logging events and when
     * a JSONException cut the comparison short. The snapshot itself is not updated here.
     */
    private static boolean sendChangedStatus(Context appContext) {
        boolean sent = true;
        List<PopinfoEventItem> items = new ArrayList<>();

        String cached = PreferenceStore.getStringPref(appContext, "popinfo_old_send_value");

        boolean pushEnabled = PreferenceStore.getBooleanPref(appContext, "popinfo_enabled");
        boolean locationEnabled = LocationStatus.isLocationEnabled(appContext);
        boolean wifiEnabled = WifiScanManager.isWifiLocationAllowed(appContext);
        boolean bluetoothEnabled = BluetoothStatus.isBluetoothEnabled(appContext);

        try {
            // With no stored snapshot the baseline comes from current state, so push, Wi-Fi and
            // Bluetooth compare equal. Only location can differ, because the baseline uses another
            // location check.
            JSONObject cachedStatus = buildUserStatus(appContext, cached);

            if (hasStatusChanged(cachedStatus, "push_enabled", pushEnabled)) {
                // Event keys are camel-cased from the JSON keys, e.g. push_enabled becomes
                // pushEnabled, which matches the _install.status keys in StatusChecker.
                String safeKey = "push_enabled".replace("_enabled", "Enabled");
                items.add(new PopinfoEventItem(safeKey, String.valueOf(pushEnabled)));
            }

            if (hasStatusChanged(cachedStatus, "location_enabled", locationEnabled)) {
                String safeKey = "location_enabled".replace("_enabled", "Enabled");
                items.add(new PopinfoEventItem(safeKey, String.valueOf(locationEnabled)));

                // A location change also passes the stored popinfo_location_alarm_time to
                // AlarmScheduler.setLocationAlarm; Wi-Fi and Bluetooth changes call their
                // scan-alarm setters.
                long alarmTime = PreferenceStore.getLongPref(appContext, "popinfo_location_alarm_time");
                AlarmScheduler.setLocationAlarm(appContext, alarmTime);
            }

            if (hasStatusChanged(cachedStatus, "wifi_enabled", wifiEnabled)) {
                String safeKey = "wifi_enabled".replace("_enabled", "Enabled");
                items.add(new PopinfoEventItem(safeKey, String.valueOf(wifiEnabled)));
                AlarmScheduler.setWifiScanAlarm(appContext);
            }

            if (hasStatusChanged(cachedStatus, "bluetooth_enabled", bluetoothEnabled)) {
                String safeKey = "bluetooth_enabled".replace("_enabled", "Enabled");
                items.add(new PopinfoEventItem(safeKey, String.valueOf(bluetoothEnabled)));
                AlarmScheduler.setBluetoothScanAlarm(appContext);
            }

            // All changed flags go out together as one _update.status event.
            if (items.size() > 0) {
                EventTracker.addEventTracking(appContext, "_update.status",
                        EventTracker.makeEventValueList(items));
            } else {
                sent = false;
            }
        } catch (JSONException e) {
            PLog.e(e);
        }

        return sent;
    }
}
