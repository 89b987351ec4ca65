/*
 * Checks the rules and error paths the jobs rely on: pushes that must not notify, scans that must
 * not upload, digits in another locale, broken notification extras, the poll alarm's time,
 * sessions across rotation, failed uploads, and settings the server refuses. Each test builds its
 * state through Host and then acts through a single SDK entry point. The scan helper sets one scan
 * result and hands it straight to WifiScanManager instead of firing an alarm. saved runs a
 * settings change with a callback, waits for it and requires true, so a test continues only after
 * the server has taken the change.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.Host.app;
import static jp.quavalor.popinfo.sdk.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import jp.quavalor.popinfo.sdk.activation.AlarmScheduler;
import jp.quavalor.popinfo.sdk.activation.NotificationSettings;
import jp.quavalor.popinfo.sdk.activation.StatusChecker;
import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseSettings;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.DeviceStatus;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.quavalor.popinfo.sdk.device.WifiScanManager;
import jp.quavalor.popinfo.sdk.event.EventDatabase;
import jp.quavalor.popinfo.sdk.gcm.GcmMessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The rules and error paths the push SDK's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PopinfoRulesTest {

    /**
     * Every test talks to the server, directly or through the SDK, so it is started first.
     */
    @Before
    public void setUp() {
        standin.Server.start();
    }

    private static List<Notification> notifications() {
        // Every notification posted so far through the shadowed NotificationManager.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aPushWithoutAnIdARepeatedIdOrWithPushOffPostsNothing() {
        Host.registered();

        // A null id puts a null extra on the broadcast, so the push carries no usable id.
        Host.push(null, "no id");
        assertTrue(notifications().isEmpty());
        Host.push("101", "first");
        Host.push("101", "repeated");
        // Writing the preference directly turns push off locally without telling the server.
        PreferenceStore.putBooleanPref(app(), "popinfo_enabled", false);
        Host.push("102", "push off");

        // Of four pushes only "first" was posted: the one without an id, the repeat of 101 and the
        // one sent with push off were all dropped.
        assertEquals(1, notifications().size());
        assertEquals("first", shadowOf(notifications().get(0)).getContentText());
    }

    /** The trigger's network is seen at this level (the threshold is -70). */
    private static void scan(int level) {
        ScanResult kanda = new ScanResult();
        kanda.SSID = "StoreWiFi-Kanda";
        kanda.BSSID = "AA:BB:CC:00:00:01";
        kanda.level = level;
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(kanda));
        // Processes the results directly, and the tests read the server right after it returns.
        WifiScanManager.processScanResults(app());
    }

    @Test
    public void aScanBelowTheThresholdOrOfATriggerAlreadySentIsNotUploaded() throws Exception {
        Host.wifiReady();
        String id = Host.registered();
        PreferenceStore.putBooleanPref(app(), "popinfo_location_enabled", true);
        // Only the trigger list is needed here; no whitelist or status check is fired.
        Host.fire("jp.quavalor.popinfo.sdk.action.TRIGGER_LIST");

        // -75 is below -70, so nothing is kept; -60 is above it, so the first -60 scan uploads and
        // the second finds the trigger already sent, leaving one record.
        scan(-75);
        assertTrue(Host.kept("wifi", id).isEmpty());
        scan(-60);
        scan(-60);

        assertEquals(1, Host.kept("wifi", id).size());
    }

    /**
     * With the SDK's analytics on, a whitelisted network seen starts a stay, also where the device's
     * language writes numbers in other digits (Arabic here).
     */
    @Test
    public void aWhitelistedNetworkSeenStartsAStayAlsoInArabicDigits() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is changed for this test only and restored in finally so later tests
        // run in their usual locale.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            // The analytics flag is set before registration so the SDK reads it when it first
            // loads its meta-data.
            Host.metaData("POPINFO_USES_ANALYTICS", true);
            Host.wifiReady();
            Host.registered();
            PreferenceStore.putBooleanPref(app(), "popinfo_location_enabled", true);
            Host.fire("jp.quavalor.popinfo.sdk.action.ACTION_CHECK_ALARM_STATAUS");
            Host.fire("jp.quavalor.popinfo.sdk.action.WHITELIST");

            scan(-60);

            Cursor stays = EventDatabase.openReadable(app()).rawQuery("SELECT event_value FROM stay_list", null);
            assertTrue(stays.moveToFirst());
            // The stay is keyed by the network's SSID with an _ESSID suffix.
            assertEquals("StoreWiFi-Kanda_ESSID", stays.getString(0));
            stays.close();
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Native graphics mode means real bitmap decoding, so the file's bytes genuinely fail to
     * decode.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPushWithAnEmptyBadgeOrAnIconThatDoesNotDecodeIsStillNotified() throws Exception {
        // With popups off, the push only notifies, so the notification is the sole result to
        // check.
        Host.metaData("POPINFO_USES_POPUP", false);
        Host.registered();
        // A file of non-image bytes is saved in the app's files under popinfo_icon_broken.png.
        try (FileOutputStream icon = app().openFileOutput("popinfo_icon_broken.png", Context.MODE_PRIVATE)) {
            icon.write("not an image".getBytes(StandardCharsets.UTF_8));
        }

        // Each row is push id, extra name, extra value: first an empty badge, then an icon URL on
        // the local server.
        for (String[] extra : new String[][] {{"101", "badge", ""}, {"102", "icon", "http://127.0.0.1:18080/images/broken.png"}}) {
            app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
                    .putExtra("id", extra[0]).putExtra("message", "お知らせ " + extra[0]).putExtra(extra[1], extra[2]));
            Host.idle();
            assertEquals("お知らせ " + extra[0], shadowOf(notifications().get(0)).getContentText());
        }
    }

    /** Registered for push, then the push host is gone: the SDK polls, the next poll an interval from now. */
    @Test
    public void theNextPollIsArmedAnIntervalFromNow() {
        Host.registered();
        // Removing the resolver for REGISTER makes the push host absent; checkC2dmSupport then
        // records the lost support.
        shadowOf(app().getPackageManager()).removeResolveInfosForIntent(
                new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf"), "com.google.android.gsf");
        GcmMessageHandler.checkC2dmSupport(app());

        // Scheduling everything again arms the poll alarm now that push support is gone.
        AlarmScheduler.scheduleAll(app());
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ("jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                // The clock does not move between arming and this check, so the trigger time
                // equals now plus the stored interval.
                assertEquals(SystemClock.elapsedRealtime() + PreferenceStore.getGetInfoIntervalMillis(app()), alarm.triggerAtTime);
                return;
            }
        }
        throw new AssertionError("no poll armed");
    }

    @Test
    public void aReturnAfterARotationInTheBackgroundStartsASession() {
        Host.optIn();
        // The first session starts at setup and ends at pause and stop, so the app is in the
        // background during the rotations.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        for (int orientation : new int[] {Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT}) {
            Configuration config = new Configuration(app().getResources().getConfiguration());
            config.orientation = orientation;
            app().onConfigurationChanged(config);
        }
        Robolectric.buildActivity(Activity.class).setup();

        // Two active events: one from the first activity, one from the return, with the rotations
        // adding none.
        assertEquals(2, Collections.frequency(Host.events(), "_S.app.active"));
    }

    @Test
    public void eventsStayQueuedWhenTheUploadFails() {
        // checkAppStatus applies defaults and records the _install.sdk event that the failed
        // upload must keep.
        StatusChecker.checkAppStatus(app());
        PreferenceStore.setId(app(), "0000000"); // an id the server never issued

        // Queues the upload directly as an action; runServices runs it against the server.
        DeviceStatus.startAction(app(), "jp.quavalor.popinfo.sdk.action.EVENT_SEND");
        Host.runServices();

        assertTrue(Host.events().contains("_install.sdk"));
    }

    /** Makes the change and waits for the server to take it. */
    private static void saved(Consumer<PopinfoAsyncCallback<Boolean>> change) throws Exception {
        final List<Boolean> result = new ArrayList<Boolean>();
        change.accept(new PopinfoAsyncCallback<Boolean>() {
            @Override
            public void onResponse(Boolean saved) {
                result.add(saved);
            }
        });
        await(() -> !result.isEmpty());
        // The callback's true means the server took the change; anything else fails here.
        assertTrue(result.get(0));
    }

    private static void setLocationEnabled(boolean enabled) throws Exception {
        saved(callback -> NotificationSettings.setLocationEnabled(app(), enabled, callback));
    }

    @Test
    public void locationTurnedOnThenOffInTheSettingsReachesTheServerBothTimes() throws Exception {
        Host.wifiReady();
        String id = Host.registered();

        // On then off, each change waited on until the server took it.
        setLocationEnabled(true);
        setLocationEnabled(false);

        List<JSONObject> sent = Host.kept("user_status", id);
        // Three statuses: registration, location on, location off.
        assertEquals(3, sent.size());
        assertTrue(sent.get(1).getBoolean("wifi_enabled"));
        assertFalse(sent.get(2).getBoolean("wifi_enabled"));
    }

    /** The app uses Wi-Fi: the modes it sets are the Wi-Fi switch, on or off. */
    @Test
    public void deviceModesSetTheSourcesTheAppUses() throws Exception {
        Host.wifiReady();
        Host.registered();

        // With all four modes false the stored mode is "||"; with only the third argument true it
        // becomes "all".
        saved(callback -> NotificationSettings.setDeviceModes(app(), false, false, false, false, callback));
        assertEquals("||", PreferenceStore.getStringPref(app(), "popinfo_location_mode"));
        saved(callback -> NotificationSettings.setDeviceModes(app(), false, false, true, false, callback));
        assertEquals("all", PreferenceStore.getStringPref(app(), "popinfo_location_mode"));
    }

    /** The push switch the server does not take stays as it was, on the screen and in the settings. */
    @Test
    public void aPushSwitchTheServerRefusesStaysAsItWas() throws Exception {
        Host.registered();
        PreferenceStore.setId(app(), "0000000"); // an id the server never issued
        // The id the server rejects makes the toggle's save fail.
        PopinfoBaseSettings screen = Robolectric.buildActivity(PopinfoBaseSettings.class).setup().get();
        CheckBoxPreference push = (CheckBoxPreference) screen.findPreference("popinfo_enabled");

        ReflectionHelpers.callInstanceMethod(push, "onClick");
        // The loop waits for both dialogs so the screen has finished handling the failure before
        // the checks.
        await(() -> ShadowDialog.getShownDialogs().size() == 2); // the progress, then the error

        // After the refusal the checkbox is still checked and the push preference still on.
        assertTrue(push.isChecked());
        assertTrue(PopinfoSettingUtils.isPushEnabled(app()));
    }

    @Test
    public void theAboutTokenItemShowsThePopinfoId() {
        // The id is written straight to the preferences, so no server call is needed before the
        // screen reads it.
        PreferenceStore.setId(app(), "0123456789abcdef");
        PopinfoBaseSettings screen = Robolectric.buildActivity(PopinfoBaseSettings.class).setup().get();

        Preference about = screen.findPreference("popinfo_about_token");
        // The item's click listener is invoked directly, which opens an alert whose message is the
        // stored id.
        about.getOnPreferenceClickListener().onPreferenceClick(about);

        assertEquals("0123456789abcdef", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
