/*
 * Routes SDK events to the app's callback object, which is created on first use and reused for
 * every later call. The class name comes from the POPINFO_CALLBACK_CLASS manifest meta-data,
 * resolved through DeviceStatus. If that class is absent, cannot be instantiated or does not
 * extend PopinfoBaseCallback, the base class with its default behaviour is used instead. Each
 * notify method logs a debug line and forwards its arguments, some after reading preferences or
 * unpacking an Intent.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import jp.quavalor.popinfo.sdk.callback.PopinfoBaseCallback;
import jp.quavalor.popinfo.sdk.device.DetectedDevice;
import jp.quavalor.popinfo.sdk.device.IBeaconDevice;

public final class CallbackDispatcher {

    /**
     * Stays null until getCallback first runs, and is not replaced after that.
     */
    private static PopinfoBaseCallback callback;
    
    static void notifyOptInStarted(final Context context) {
        PLog.d("<PopinfoCallBack> onOptInStarted()");
        getCallback(context).onOptInStarted(context);
    }
    
    /**
     * Reads the stored push and location opt-in flags so the callback receives the final result of
     * the agreement steps.
     */
    static void notifyOptInEnded(final Context context) {
        final boolean pushEnabled = PreferenceStore.getBooleanPref(context, "popinfo_enabled");
        final boolean locationEnabled = PreferenceStore.getBooleanPref(context, "popinfo_location_enabled");
        PLog.d("<PopinfoCallBack> onOptInEnded(): pushEnabled:locationEnabled" +
                pushEnabled + ":" + locationEnabled);
        getCallback(context).onOptInEnded(context, pushEnabled, locationEnabled);
    }
    
    public static void notifyGotPopinfoId(final Context context, final String popinfoId) {
        PLog.d("<PopinfoCallBack> onGotPopinfoId(): popinfoId=" + popinfoId);
        getCallback(context).onGotPopinfoId(context, popinfoId);
    }
    
    public static void notifyTokenRegistered(final Context context, final String registrationId) {
        PLog.d("<PopinfoCallBack> onTokenRegistered(): popinfoId=" + registrationId);
        getCallback(context).onTokenRegistered(context, registrationId);
    }
    
    public static void notifyReceivedPushMessage(final Context context, final Intent intent) {
        PLog.d("<PopinfoCallBack> onReceivedPushMessage()");
        getCallback(context).onReceivedPushMessage(context, intent);
    }
    
    public static void notifyUpdateLocation(final Context context, final Location location) {
        PLog.d("<PopinfoCallBack> onUpdateLocation()");
        getCallback(context).onUpdateLocation(context, location);
    }
    
    /**
     * Only iBeacon detections reach the callback; any other DetectedDevice subtype is logged and
     * then dropped.
     */
    public static void notifyWhiteListDeviceIn(final Context context, final DetectedDevice detectedDevice) {
        PLog.d("<PopinfoCallBack> onFindWhiteListDeviceIn()");
        if(detectedDevice instanceof IBeaconDevice) {
            final IBeaconDevice whiteBeacon = (IBeaconDevice) detectedDevice;
            getCallback(context).onFindIBeaconDeviceIn(context, whiteBeacon.proximityUuid, whiteBeacon.major,
                    whiteBeacon.minor, whiteBeacon.proximity);
        }
    }
    
    /**
     * Returns false without calling the callback unless the Intent carries both the id and src
     * extras. The id must be a decimal string, because Long.valueOf throws NumberFormatException
     * otherwise. Underscores are removed from src, so push_tap reaches the callback as pushtap.
     */
    public static boolean notifyInfoTapAction(final Context context, final Intent intent) {
        PLog.d("<PopinfoCallBack> onInfoTapAction()");
        final String infoIdString = intent.getStringExtra("id");
        String tapSource = intent.getStringExtra("src");
        final boolean callResult;
        if (infoIdString != null && tapSource != null) {
            final long infoId = Long.valueOf(infoIdString);
            tapSource = tapSource.replace("_", "");
            callResult = getCallback(context).onInfoTapAction(context, infoId, tapSource);
        }
        else {
            callResult = false;
        }
        return callResult;
    }
    
    public static Class<?> getMessageActivityClass(final Context context) {
        PLog.d("<PopinfoCallBack> updateMessageActivity()");
        return getCallback(context).updateMessageActivity(context);
    }

    public static Class<?> getPopupActivityClass(final Context context) {
        PLog.d("<PopinfoCallBack> updatePopupActivity()");
        return getCallback(context).updatePopupActivity(context);
    }
    
    public static boolean notifyPopupViewAppeared(final Context context, final String message) {
        PLog.d("<PopinfoCallBack> onPopupViewAppeared(): msg=" + message);
        return getCallback(context).onPopupViewAppeared(context, message);
    }

    /**
     * Builds the callback on the first call. Any exception from class loading or the no-argument
     * constructor is logged and the code falls through to the default instance, so the method
     * never returns null.
     */
    private static PopinfoBaseCallback getCallback(final Context context) {
        if(callback == null) {
            final String raw = MetaDataReader.getMetaString(context, "POPINFO_CALLBACK_CLASS");
            final String className = DeviceStatus.resolveClassName(context, raw);
            if(className != null) {
                try {
                    final Class<?> callbackClass = Class.forName(className);
                    final Object callbackObj = callbackClass.newInstance();
                    if(callbackObj instanceof PopinfoBaseCallback) {
                        callback = (PopinfoBaseCallback) callbackObj;
                    } else {
                        PLog.e("Specified callback class does not extend PopinfoBaseCallback");
                    }
                } catch (Exception e){
                    PLog.e(e);
                }
            }

            if(callback == null) {
                callback = new PopinfoBaseCallback();
            }
        }
        return callback;
    }
}
