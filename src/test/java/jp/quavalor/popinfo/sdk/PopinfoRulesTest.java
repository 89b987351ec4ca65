package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.Host.app;
import static jp.quavalor.popinfo.sdk.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.Preference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quavalor.popinfo.sdk.activation.NotificationSettings;
import jp.quavalor.popinfo.sdk.activation.StatusChecker;
import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseSettings;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.DeviceStatus;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.quavalor.popinfo.sdk.device.WifiScanManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules and error paths the push SDK's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PopinfoRulesTest {

    @Before
    public void setUp() {
        standin.Server.start();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aPushWithoutAnIdARepeatedIdOrWithPushOffPostsNothing() {
        Host.registered();

        Host.push(null, "no id");
        assertTrue(notifications().isEmpty());
        Host.push("101", "first");
        Host.push("101", "repeated");
        PreferenceStore.putBooleanPref(app(), "popinfo_enabled", false);
        Host.push("102", "push off");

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
        WifiScanManager.processScanResults(app());
    }

    @Test
    public void aScanBelowTheThresholdOrOfATriggerAlreadySentIsNotUploaded() throws Exception {
        Host.wifiReady();
        String id = Host.registered();
        PreferenceStore.putBooleanPref(app(), "popinfo_location_enabled", true);
        Host.fire("jp.quavalor.popinfo.sdk.action.TRIGGER_LIST");

        scan(-75);
        assertTrue(Host.kept("wifi", id).isEmpty());
        scan(-60);
        scan(-60);

        assertEquals(1, Host.kept("wifi", id).size());
    }

    @Test
    public void eventsStayQueuedWhenTheUploadFails() {
        StatusChecker.checkAppStatus(app());
        PreferenceStore.setId(app(), "0000000"); // an id the server never issued

        DeviceStatus.startAction(app(), "jp.quavalor.popinfo.sdk.action.EVENT_SEND");
        Host.runServices();

        assertTrue(Host.events().contains("_install.sdk"));
    }

    private static void setLocationEnabled(boolean enabled) throws Exception {
        final List<Boolean> result = new ArrayList<Boolean>();
        NotificationSettings.setLocationEnabled(app(), enabled, new PopinfoAsyncCallback<Boolean>() {
            @Override
            public void onResponse(Boolean saved) {
                result.add(saved);
            }
        });
        await(() -> !result.isEmpty());
        assertTrue(result.get(0));
    }

    @Test
    public void locationTurnedOnThenOffInTheSettingsReachesTheServerBothTimes() throws Exception {
        Host.wifiReady();
        String id = Host.registered();

        setLocationEnabled(true);
        setLocationEnabled(false);

        List<JSONObject> sent = Host.kept("user_status", id);
        assertEquals(3, sent.size());
        assertTrue(sent.get(1).getBoolean("wifi_enabled"));
        assertFalse(sent.get(2).getBoolean("wifi_enabled"));
    }

    @Test
    public void theAboutTokenItemShowsThePopinfoId() {
        PreferenceStore.setId(app(), "0123456789abcdef");
        PopinfoBaseSettings screen = Robolectric.buildActivity(PopinfoBaseSettings.class).setup().get();

        Preference about = screen.findPreference("popinfo_about_token");
        about.getOnPreferenceClickListener().onPreferenceClick(about);

        assertEquals("0123456789abcdef", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
