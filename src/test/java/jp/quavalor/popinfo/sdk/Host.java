package jp.quavalor.popinfo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import jp.quavalor.popinfo.sdk.activation.PopinfoRegistrar;
import jp.quavalor.popinfo.sdk.activation.StatusChecker;
import jp.quavalor.popinfo.sdk.common.PopinfoDatabase;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays the host's part for the SDK's tests: it delivers the intents the SDK started to
 * PopinfoService, fires alarms, offers the push host and answers its registration, and reads what
 * the stand-in server kept.
 */
final class Host {

    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for at most 10 s. */
    static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    /**
     * Runs every PopinfoService intent started so far, and those they start, in order; returns the
     * other services started (e.g. the push host's REGISTER).
     */
    static List<Intent> runServices() {
        List<Intent> others = new ArrayList<Intent>();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(PopinfoService.class.getName())) {
                Robolectric.buildService(PopinfoService.class, intent).create().get().onHandleIntent(intent);
            } else {
                others.add(intent);
            }
        }
        idle();
        return others;
    }

    /** The app's manifest says name=value (set before the SDK first reads its meta-data). */
    static void metaData(String name, boolean value) {
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.putBoolean(name, value);
    }

    /** The alarm armed for the action goes off. */
    static void fire(String action) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
                runServices();
                return;
            }
        }
        throw new AssertionError("no alarm armed for " + action);
    }

    static List<String> armedAlarms() {
        List<String> actions = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    /** The names of the tracked events not yet uploaded. */
    static List<String> events() {
        List<String> names = new ArrayList<String>();
        Cursor cursor = PopinfoDatabase.getInstance(app()).getReadableDatabase().rawQuery("SELECT name FROM events", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    /**
     * The state after the opt-in (push on, location answered) and the popinfo id job: defaults
     * applied and an id activated with the stand-in server. The services the id job started are left
     * to run. Returns the id.
     */
    static String optIn() {
        standin.Server.start();
        StatusChecker.checkAppStatus(app());
        PreferenceStore.putBooleanPref(app(), "popinfo_agreement_push", true);
        PreferenceStore.putBooleanPref(app(), "popinfo_agreement_location", true);
        PreferenceStore.putBooleanPref(app(), "popinfo_enabled", true);
        PopinfoRegistrar.initPopinfoId(app());
        return Popinfo.getPopinfoId(app());
    }

    /** The device has the platform's push host, which registers apps with C2DM. */
    static void offerC2dm() {
        Intent register = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.google.android.gsf";
        info.serviceInfo.name = "com.google.android.gsf.gtalkservice.PushMessagingRegistrar";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(register, info);
    }

    /** The push host's answer to a REGISTER request. */
    static void answerRegistration(String token) {
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .addCategory(app().getPackageName()).putExtra("registration_id", token));
        idle();
    }

    /** Opted in, activated and registered for push with token "token-<id>"; returns the id. */
    static String registered() {
        String id = optIn();
        offerC2dm();
        runServices();
        answerRegistration("token-" + id);
        runServices();
        return id;
    }

    /** A push message from the push host. */
    static void push(String id, String message) {
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app().getPackageName()).putExtra("id", id).putExtra("message", message));
        idle();
    }

    /** Wi-Fi on, its permissions and a location permission granted, a location provider on. */
    static void wifiReady() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_WIFI_STATE,
                android.Manifest.permission.CHANGE_WIFI_STATE, android.Manifest.permission.ACCESS_FINE_LOCATION);
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** What the stand-in server kept under name (e.g. user_status) from this popinfo id. */
    static List<JSONObject> kept(String name, String popinfoId) throws Exception {
        InputStream in = new URL("http://127.0.0.1:18080/standin/" + name).openStream();
        JSONArray all = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            if (popinfoId.equals(all.getJSONObject(i).optString("popinfo_id"))) {
                mine.add(all.getJSONObject(i));
            }
        }
        return mine;
    }

    /** The stand-in server's whole record under name, as text (popinfo_ids, segments). */
    static String keptText(String name) throws Exception {
        InputStream in = new URL("http://127.0.0.1:18080/standin/" + name).openStream();
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return text;
    }
}
