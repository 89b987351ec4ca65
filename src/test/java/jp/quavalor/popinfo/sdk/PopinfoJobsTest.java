/*
 * Drives each SDK job from its trigger to its result under Robolectric. A test builds its starting
 * state through Host (opt-in, push registration, Wi-Fi readiness), then triggers the job by an SDK
 * call, a broadcast, a UI click or a fired alarm. Host.runServices then runs the queued
 * PopinfoService intents and those they start. Results are read from preferences, the event table,
 * armed alarms, notifications, started activities and what the standin server recorded. Order
 * matters: optIn comes before any server call that needs an id, and each push broadcast is
 * followed by runServices so the work its receiver started actually runs.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.Host.app;
import static jp.quavalor.popinfo.sdk.Host.await;
import static jp.quavalor.popinfo.sdk.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quavalor.popinfo.sdk.activation.MessageActions;
import jp.quavalor.popinfo.sdk.activation.MessageStore;
import jp.quavalor.popinfo.sdk.activation.NotificationSettings;
import jp.quavalor.popinfo.sdk.baseui.PopinfoBasePopup;
import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseSettings;
import jp.quavalor.popinfo.sdk.baseui.SegmentSettingsActivity;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;
import jp.quavalor.popinfo.sdk.device.TriggerDatabase;
import jp.quavalor.popinfo.sdk.event.EventDatabase;
import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.view.news.PopInfoMessageActivity;
import jp.sellevio.m.groupapp.view.top.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The push SDK's jobs, each from its start to its result against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PopinfoJobsTest {

    /**
     * Prefix shared by the SDK's alarm and service actions; tests append the action name and match
     * it against the action of each scheduled alarm's saved intent.
     */
    private static final String ACTION = "jp.quavalor.popinfo.sdk.action.";

    /**
     * Every test needs the server up: Host.kept and Host.keptText read from it, and the SDK's
     * uploads checked here go to it.
     */
    @Before
    public void setUp() {
        standin.Server.start();
    }

    @Test
    public void startAppliesDefaultsRecordsTheInstallArmsAlarmsAndAsksForAnId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // start queues its service work but nothing runs it in this test, so the last assertion
        // sees the queued intent itself.
        Popinfo.start(activity);

        assertEquals("all", PreferenceStore.getStringPref(activity, "popinfo_location_mode"));
        assertTrue(Host.events().contains("_install.sdk"));
        // containsAll lets start arm further alarms without failing the test; the order of the
        // scheduled alarms is not checked.
        assertTrue(Host.armedAlarms().containsAll(Arrays.asList(ACTION + "DAILY_ALARM",
                ACTION + "ACTION_CHECK_ALARM_STATAUS", ACTION + "TRIGGER_LIST")));
        // getNextStartedService removes the intent from the queue, so this consumes the first
        // started service, which must be the id request.
        assertEquals(ACTION + "GET_POPINFO_ID", shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void optInAsksForPushThenLocationAndEndsInTheAppsCallback() {
        // The grant lets the SDK's permission checks pass; the answer to its permission request is
        // still delivered by hand further down.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work so the opt-in dialog fragment is attached before it is looked up by
        // tag.
        idle();

        // The opt-in has two steps: the positive button of the push dialog, then the result sent
        // to the permission fragment.
        DialogFragment push = (DialogFragment) activity.getFragmentManager().findFragmentByTag("popinfo_optin_dialog");
        ((AlertDialog) push.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the platform answers the location permission request the SDK made
        activity.getFragmentManager().findFragmentByTag("DialogV23Fragment").onRequestPermissionsResult(1,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
        idle();

        // After both answers push is on, the location flag is stored, and the app's own
        // "InformationDialog" fragment shows the flow reached the app's callback.
        assertTrue(PopinfoSettingUtils.isPushEnabled(activity));
        assertTrue(PreferenceStore.getBooleanPref(activity, "popinfo_location_enabled"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("InformationDialog"));
    }

    @Test
    public void anIdIsObtainedAndActivated() throws Exception {
        Popinfo.start(Robolectric.buildActivity(Activity.class).setup().get());
        // Runs the queued GET_POPINFO_ID intent and everything it starts, so the id is both
        // obtained and activated before the checks.
        Host.runServices();

        String id = Popinfo.getPopinfoId(app());
        assertNotNull(id);
        // popinfo_ids is kept as JSON text mapping each id to a flag; the substring test finds
        // this id mapped to true.
        assertTrue(Host.keptText("popinfo_ids").contains("\"" + id + "\":true"));
    }

    @Test
    public void pushRegistrationSendsTheTokenWithTheUserStatus() throws Exception {
        // optIn leaves the id job's services queued; the runServices below runs them and returns
        // the intents meant for other services.
        String id = Host.optIn();
        Host.offerC2dm();

        // With offerC2dm done, the first of those other intents is the REGISTER request to the
        // push host.
        List<Intent> register = Host.runServices();
        assertEquals("100000000001", register.get(0).getStringExtra("sender"));
        // The REGISTRATION broadcast hands the token to the SDK's receiver; the following
        // runServices runs the service work that sends it to the server.
        Host.answerRegistration("token-" + id);
        Host.runServices();

        assertTrue(PreferenceStore.isRegistered(app()));
        // get(0) is the first user_status the server kept for this id, the one sent at
        // registration.
        assertEquals("token-" + id, Host.kept("user_status", id).get(0).getString("token"));
    }

    @Test
    public void aPushPostsANotificationAndStoresItsMessage() {
        Host.registered();

        // Host.push only idles the main looper; runServices is still needed for any PopinfoService
        // work the receiver started.
        Host.push("101", "春のセールのお知らせ");
        Host.runServices();

        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("春のセールのお知らせ", shadowOf(notification).getContentText());
        assertEquals(R.drawable.popinfo_notification_icon, notification.getSmallIcon().getResId());
        // The sound is a resource URI built from the app's package name and the raw resource id.
        assertEquals("android.resource://jp.sellevio.m.groupapp/" + R.raw.popinfo_alarm, notification.sound.toString());
        // Besides notifying, the push starts the PopinfoBasePopup activity.
        assertEquals(PopinfoBasePopup.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> "jp.quavalor.popinfo.sdk.intent.UPDATE_LIST".equals(i.getAction())));
        // The message is stored under the numeric id 101, parsed from the string extra "101", with
        // the pushed text as its title.
        assertEquals("春のセールのお知らせ", MessageStore.getMessage(app(), 101).title);
    }

    @Test
    public void tappingTheNotificationOpensTheMessageAsRead() throws Exception {
        Host.registered();
        Host.push("102", "500円クーポン");
        Host.runServices();

        // Sending the notification's contentIntent stands for the user's tap; runServices then
        // runs whatever the tap started.
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).contentIntent.send();
        Host.runServices();

        Intent opened = shadowOf(app()).getNextStartedActivity();
        // getNextStartedActivity removes intents in start order, so activities started earlier,
        // such as the popup from the push, are skipped until the message screen appears.
        while (!opened.getComponent().getClassName().equals(PopInfoMessageActivity.class.getName())) {
            opened = shadowOf(app()).getNextStartedActivity();
        }
        assertEquals("102", opened.getStringExtra("id"));
        assertTrue(Host.events().contains("_S.push.open"));
        // Creating the message screen with the tap's intent is what marks the message read.
        Robolectric.buildActivity(PopInfoMessageActivity.class, opened).create();
        assertTrue(MessageStore.getMessages(app(), false).get(0).read);
    }

    @Test
    public void updateMessagesStoresTheServersListNewestFirstUpToTheMessageCount() throws Exception {
        Host.optIn();
        final List<Boolean> result = new ArrayList<Boolean>();

        PopinfoUtilsAsync.updateMessages(app(), new PopinfoAsyncCallback<Boolean>() {
            @Override
            public void onResponse(Boolean updated) {
                result.add(updated);
            }
        });
        // The callback may come later; await idles the main looper every 20 ms and fails after 10
        // s.
        await(() -> !result.isEmpty());

        assertTrue(result.get(0));
        List<Long> ids = new ArrayList<Long>();
        for (PopinfoMessage message : PopinfoUtils.getPopinfoMessages(app())) {
            ids.add(message.id);
        }
        // The expected order 102, 101, 104 is not sorted by id; it follows the list the server
        // returns.
        assertEquals(Arrays.asList(102L, 101L, 104L), ids);
        // The same three stored messages now come back as two, so the message count limits what
        // getPopinfoMessages returns.
        NotificationSettings.setMessagesNum(app(), 2);
        assertEquals(2, PopinfoUtils.getPopinfoMessages(app()).size());
    }

    @Test
    public void theSegmentScreenSavesTheCheckedValues() throws Exception {
        final String id = Host.optIn();
        final SegmentSettingsActivity screen = Robolectric.buildActivity(SegmentSettingsActivity.class).setup().get();
        final ViewGroup content = screen.findViewById(android.R.id.content);
        // The screen fills its content view only after loading, so the test waits for a first
        // child; in that layout child 0 is the list and child 1 the save button.
        await(() -> content.getChildCount() > 0);
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        ListView list = (ListView) layout.getChildAt(0);

        // "好きなスポーツ: ゴルフ" (1200/02) is checked besides the default 01
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        // Clicking the save button sends the checked values; the screen finishes once the save has
        // completed.
        layout.getChildAt(1).performClick();
        await(screen::isFinishing);

        // Expected record for this id: category 1100 with no values, 1200 with the default 01 plus
        // the clicked 02.
        assertTrue(Host.keptText("segments").contains("\"" + id + "\":{\"1100\":[],\"1200\":[\"01\",\"02\"]"));
    }

    @Test
    public void theSettingsScreenSavesThePushToggleToTheServerAndSwitchesEventTracking() throws Exception {
        final String id = Host.registered();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PopinfoUiUtils.showPopinfoSettings(activity);
        // The intent showPopinfoSettings started is taken from the launching activity and used to
        // build the real settings screen.
        PopinfoBaseSettings screen = Robolectric.buildActivity(PopinfoBaseSettings.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        // Preference.onClick is not public, so reflection calls it to act like a tap on the
        // checkbox.
        ReflectionHelpers.callInstanceMethod(screen.findPreference("popinfo_enabled"), "onClick");
        // The _update.status event is stored when the save has gone through, so it serves as the
        // signal to stop waiting.
        await(() -> Host.events().contains("_update.status"));

        // get(1) is the status sent by this toggle; get(0) is the one from registration.
        assertFalse(Host.kept("user_status", id).get(1).getBoolean("push_enabled"));
        assertFalse(((CheckBoxPreference) screen.findPreference("popinfo_enabled")).isChecked());
        assertFalse(PopinfoSettingUtils.isPushEnabled(app()));

        // event tracking off: no new events stored and no upload armed; on: armed again
        ReflectionHelpers.callInstanceMethod(screen.findPreference("popinfo_event_tracking_enabled"), "onClick");
        // A foreground and background cycle of a new activity would add session events; equal
        // lists before and after prove none were stored.
        List<String> events = Host.events();
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertEquals(events, Host.events());
        assertFalse(Host.armedAlarms().contains(ACTION + "EVENT_SEND"));
        ReflectionHelpers.callInstanceMethod(screen.findPreference("popinfo_event_tracking_enabled"), "onClick");
        // Switching tracking back on re-arms the upload alarm at once, without a service run.
        assertTrue(Host.armedAlarms().contains(ACTION + "EVENT_SEND"));
    }

    @Test
    public void sessionEventsAreUploadedOnTheEventSendAlarm() throws Exception {
        String id = Host.optIn();
        // Runs the id job's services so the id is active before events are uploaded for it.
        Host.runServices();

        // One setup, pause and stop produces the active and background events of a single session.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        Host.fire(ACTION + "EVENT_SEND");

        List<JSONObject> uploads = Host.kept("events", id);
        // The last upload kept for this id, first session of its sessions array.
        String session = uploads.get(uploads.size() - 1).getJSONArray("sessions").getJSONArray(0).toString();
        assertTrue(session.contains("_S.app.active") && session.contains("_S.app.background"));
        // Uploaded events are removed from the local table once the server took them.
        assertTrue(Host.events().isEmpty());
    }

    @Test
    public void aStatusChangeIsSentOnTheDailyAlarm() throws Exception {
        String id = Host.registered();
        // The status sent at registration reported Wi-Fi off.
        assertFalse(Host.kept("user_status", id).get(0).getBoolean("wifi_enabled"));

        // Turning the location flag on changes the status, so the daily alarm's run sends a second
        // one.
        PreferenceStore.putBooleanPref(app(), "popinfo_location_enabled", true);
        Host.fire(ACTION + "DAILY_ALARM");

        assertTrue(Host.kept("user_status", id).get(1).getBoolean("wifi_enabled"));
        assertTrue(Host.events().contains("_update.status"));
    }

    @Test
    public void scanResultsMatchingATriggerAreUploaded() throws Exception {
        Host.wifiReady();
        final String id = Host.registered();
        PreferenceStore.putBooleanPref(app(), "popinfo_location_enabled", true);
        // Each fire runs its alarm's service intents to completion, so the trigger list and
        // whitelist are stored before the scan below.
        Host.fire(ACTION + "ACTION_CHECK_ALARM_STATAUS");
        Host.fire(ACTION + "TRIGGER_LIST");
        Host.fire(ACTION + "WHITELIST");
        ScanResult kanda = new ScanResult();
        kanda.SSID = "StoreWiFi-Kanda";
        kanda.BSSID = "AA:BB:CC:00:00:01";
        kanda.level = -60;
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(kanda));

        Host.fire(ACTION + "WIFI_SCAN");
        // One row in the sent table marks the trigger as uploaded; the test waits for it before
        // reading the server.
        await(() -> TriggerDatabase.openReadable(app()).rawQuery("SELECT * FROM sent", null).getCount() == 1);

        JSONObject sent = Host.kept("wifi", id).get(0).getJSONArray("wifi").getJSONObject(0);
        assertEquals(201, sent.getInt("info_id"));
        // The BSSID was scanned in upper case and is uploaded in lower case.
        assertEquals("aa:bb:cc:00:00:01", sent.getString("bssid"));
        // Two Wi-Fi triggers and two whitelist entries came from the server's lists, though only
        // one network was seen.
        assertEquals(2, TriggerDatabase.openReadable(app()).rawQuery("SELECT * FROM wifi", null).getCount());
        assertEquals(2, EventDatabase.openReadable(app()).rawQuery("SELECT * FROM whitelist", null).getCount());
    }

    @Test
    public void aClickLinkOpensWhereItRedirects() throws Exception {
        Host.optIn();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The SDK follows the click URL's redirect; the await loop consumes started activities
        // until one matches a VIEW intent for the redirect target.
        MessageActions.openUrl(activity, "http://click.pushsdk.example/c/101", 101);
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://click.pushsdk.example/web/sale"));
        await(() -> {
            for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // filterEquals compares action, data, type, class and categories, not extras.
                if (opened.filterEquals(view)) {
                    return true;
                }
            }
            return false;
        });

        assertTrue(Host.events().contains("_S.detail.openUrl"));
    }

    @Test
    public void aDebugToastShowsWhenPopinfoDebugIsSet() throws Exception {
        // The debug flag in the manifest meta-data turns PLog toasts on.
        Host.metaData("POPINFO_DEBUG", true);

        PLog.toast(app(), "popinfo ID: 0123456789abcdef");
        // runServices ends by idling the main looper, which lets the toast show.
        Host.runServices();

        assertEquals("popinfo ID: 0123456789abcdef", ShadowToast.getTextOfLatestToast());
    }
}
