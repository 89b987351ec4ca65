/*
 * Default callback that the SDK invokes for its events: ID receipt, token registration, beacon
 * detection, location updates, opt-in, push receipt, taps and popups. Every notification method is
 * empty, the two boolean hooks return true, and the two activity hooks load a class named by a
 * string resource. Apps subclass it to override only the events they need.
 */
package jp.quavalor.popinfo.sdk.callback;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import jp.quavalor.popinfo.sdk.common.DeviceStatus;

public class PopinfoBaseCallback {
    public void onGotPopinfoId(Context context, String popinfoid) {
    }

    public void onTokenRegistered(Context context, String token) {
    }

    public void onFindIBeaconDeviceIn(Context context, String proximityUuid, int major, int minor, int proximity) {
    }

    public void onUpdateLocation(Context context, Location location) {
    }

    public void onOptInStarted(Context context) {}
    public void onOptInEnded(Context context, boolean pushEnabled, boolean locationEnabled) {}

    public boolean onInfoTapAction(Context context, long infoId, String tapSource) {
        return true;
    }

    public void onReceivedPushMessage(Context context, Intent intent) {}
    public boolean onPopupViewAppeared(Context context, String message) {return true;}

    /**
     * Reads the class name from the popinfo_class_messageview string resource and loads it by
     * reflection. A name that matches no class returns null instead of throwing.
     */
    public Class<?> updateMessageActivity(Context context) {
        Class<?> activityClass = null;
        try
        {
            String className = DeviceStatus.getString(context, "popinfo_class_messageview");
            activityClass = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
        }

        return activityClass;
    }

    public Class<?> updatePopupActivity(Context context) {
        Class<?> activityClass = null;
        try {
            String className = DeviceStatus.getString(context, "popinfo_class_popup");
            activityClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
        }

        return activityClass;
    }
}
