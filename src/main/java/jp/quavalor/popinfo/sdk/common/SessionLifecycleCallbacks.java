/*
 * Tracks when the app comes to the foreground and goes to the background. It records
 * "_S.app.active" and "_S.app.background" events and keeps the session state in the
 * popinfo_session_start preference. One shared instance receives activity lifecycle and
 * configuration callbacks: a resume outside a session starts one, and the stop of the activity
 * recorded on the last counted resume ends it. An orientation change sets a flag that suppresses
 * both events during the recreation that follows, and the next resume clears it. Activities of
 * type PopinfoBasePopup never start or end a session.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Bundle;
import jp.quavalor.popinfo.sdk.baseui.PopinfoBasePopup;
import jp.quavalor.popinfo.sdk.event.EventTracker;

public final class SessionLifecycleCallbacks implements Application.ActivityLifecycleCallbacks, ComponentCallbacks
{
    /**
     * Single instance, so register can remove it before adding it again.
     */
    private static SessionLifecycleCallbacks instance = new SessionLifecycleCallbacks();
    /**
     * Set by onConfigurationChanged and cleared by the next onActivityResumed; while it is set,
     * onActivityStopped records no background event.
     */
    private boolean orientationChanged = false;
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Class name recorded on the last counted resume; only a stop of that class can end the
     * session.
     */
    private String currentActivityName;

    private SessionLifecycleCallbacks() {}

    /**
     * Unregistering first keeps repeated calls from adding the instance twice, so calling this
     * more than once leaves a single registration.
     */
    public static void register(Application application)
    {
        application.unregisterActivityLifecycleCallbacks(instance);
        application.unregisterComponentCallbacks(instance);
        application.registerActivityLifecycleCallbacks(instance);
        application.registerComponentCallbacks(instance);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        if (PLog.isDebugOut(activity)) {
            PLog.requestWritePermission(activity);
        }
        PLog.d("<LyfeCycleCallback> onActivityCreated: " + activity.getClass().getName() + " onCreate");
    }

    @Override
    public final void onActivityDestroyed(Activity activity)
    {
        PLog.d("<LyfeCycleCallback> onActivityDestroyed: " + activity.getClass().getName() + " onDestroy");
    }

    @Override
    public final void onActivityPaused(Activity activity)
    {
        PLog.d("<LyfeCycleCallback> onActivityPaused: " + activity.getClass().getName() + " onPause");
    }

    @Override
    public final void onActivityResumed(Activity activity)
    {
        PLog.d("<LyfeCycleCallback> onActivityResumed: " + activity.getClass().getName() + " onResume");
        // The first resume after an orientation change during a session belongs to recreation. It
        // only clears the flag and neither counts nor updates the current activity. A change that
        // came while the app was in the background leaves this resume a real return.
        if (!this.orientationChanged || !PreferenceStore.getBooleanPref(activity, "popinfo_session_start"))
        {
            this.orientationChanged = false;
            if ((!PreferenceStore.getBooleanPref(activity, "popinfo_session_start")) && (!(activity instanceof PopinfoBasePopup)))
            {
                PLog.d("<LyfeCycleCallback> Active");
                EventTracker.addEventTracking(activity, "_S.app.active", null);
                // Kept in preferences, so the session state is stored outside this instance.
                PreferenceStore.putBooleanPref(activity, "popinfo_session_start", true);
            }
            this.currentActivityName = activity.getClass().getName();
        }
        else
        {
            this.orientationChanged = false;
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
        PLog.d("<LyfeCycleCallback> onActivitySaveInstanceState: " + activity.getClass().getName() + " onSaveInstanceState");
    }

    @Override
    public final void onActivityStarted(Activity activity)
    {
        PLog.d("<LyfeCycleCallback> onActivityStarted: " + activity.getClass().getName() + " onStart");
    }

    @Override
    public final void onActivityStopped(Activity activity)
    {
        PLog.d("<LyfeCycleCallback> onActivityStopped: " + activity.getClass().getName() + " onStop");
        // When one activity opens another, the new one resumes before the old one stops, so
        // currentActivityName already names the new activity and the old stop records nothing.
        // Example: A starts B, B resumes, then A stops, and no background event is recorded; when
        // B later stops with nothing in front of it, the background event is recorded.
        if ((!this.orientationChanged) && (this.currentActivityName != null) && (this.currentActivityName.equals(activity.getClass().getName()))) {
            if (!(activity instanceof PopinfoBasePopup))
            {
                PLog.d("<LyfeCycleCallback> background");
                EventTracker.addEventTracking(activity, "_S.app.background", null);
                PreferenceStore.putBooleanPref(activity, "popinfo_session_start", false);
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        PLog.d("<LyfeCycleCallback> onConfigurationChanged:orientation: " + newConfig.orientation);
        // The field starts at ORIENTATION_UNDEFINED, so the first configuration that reports an
        // orientation also sets the flag.
        if (newConfig.orientation != this.orientation)
        {
            PLog.d("<LyfeCycleCallback> orientation changed:" + newConfig.orientation);
            this.orientation = newConfig.orientation;
            this.orientationChanged = true;
        }
    }

    @Override
    public final void onLowMemory() {}
}
