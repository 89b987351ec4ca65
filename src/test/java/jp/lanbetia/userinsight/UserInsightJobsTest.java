/*
 * End-to-end Robolectric tests of the analytics library as the app uses it. Logs wait in the
 * library's queue. sentLog advances the main looper in 20-second steps so the heartbeat sends
 * them, then reads back what the local log server received over HTTP. Each test finds its log by
 * session id plus one field, so logs from other tests or sessions never match.
 */
package jp.lanbetia.userinsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Scanner;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.view.item.SearchActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's own Application starts the session; logs reach the stand-in log server
 * through the 20 s heartbeat, run here by moving the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInsightJobsTest {

    /**
     * The library's own preference file. The tests read session_id, log_id and life_cycle from it.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.userlocal.userinsight", Context.MODE_PRIVATE);
    }

    static String session() {
        // An empty result means no session is stored, and sentLog would then match only logs whose
        // session_id is missing or empty.
        return prefs().getString("session_id", "");
    }

    /** Runs heartbeats until the log server has a log of this session whose key has this value. */
    static JSONObject sentLog(String sessionId, String key, String value) throws Exception {
        // Runs up to 100 rounds of a 20 s heartbeat followed by a real 100 ms sleep, so a missing
        // log fails the test after roughly 10 s of wall time.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            try (InputStream in = new URL("http://127.0.0.1:18080/standin/logs").openStream()) {
                // The \A delimiter makes Scanner return the whole response body as a single token.
                JSONArray logs = new JSONArray(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
                // Searching from the end finds the newest matching log first.
                for (int j = logs.length() - 1; j >= 0; j--) {
                    JSONObject log = logs.getJSONObject(j);
                    if (sessionId.equals(log.optString("session_id")) && value.equals(log.optString(key))) {
                        return log;
                    }
                }
            } catch (IOException e) {
                // After a failed read the loop does not give up: it retries on the next heartbeat.
                standin.Server.start(); // the run that served it ended: serve from this one
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no log with " + key + "=" + value + " reached the log server");
    }

    @Before
    public void setUp() {
        // Starts the log server before each test. sentLog calls this again whenever a read fails.
        standin.Server.start();
    }

    @Test
    public void startLogReachesTheLogServer() throws Exception {
        // The start log is matched by action, not by name. Its site_key must equal the resource
        // app id, the same value BaseAlpenApplication passes to startSession.
        JSONObject start = sentLog(session(), "action", "start");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.userinsight_app_id), start.getString("site_key"));
        assertEquals("1", start.getString("install"));
        assertFalse(start.getString("idfa").isEmpty());
        // a device the server has not synced yet opens the sync page in the browser
        Intent sync;
        // The browser launch happens off the test thread, so the started activities are polled up
        // to 100 times, 50 ms apart. If none starts, sync stays null and the next line throws a
        // NullPointerException.
        for (int i = 0; (sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null && i < 100; i++) {
            Thread.sleep(50);
        }
        // The query is cleared before the base address is compared; the idfa parameter is then
        // checked separately against the start log.
        assertEquals("http://tracking.example/data/sync", sync.getData().buildUpon().clearQuery().toString());
        assertEquals(start.getString("idfa"), sync.getData().getQueryParameter("idfa"));
    }

    @Test
    public void screenSendsAPageLog() throws Exception {
        // The test only drives the screen's lifecycle. The page name view_product_search comes
        // from SearchActivity itself.
        Robolectric.buildActivity(SearchActivity.class).setup();
        JSONObject page = sentLog(session(), "name", "view_product_search");
        assertEquals("page", page.getString("action"));
        assertEquals("1", page.getString("stay_count"));
    }

    @Test
    public void conversionGoesOutWithItsProperties() throws Exception {
        // Properties are sent nested under event_properties, not as top-level fields of the log.
        UserInsight.logConversion("purchase", Collections.singletonMap("item", "A100"));
        JSONObject event = sentLog(session(), "name", "purchase");
        assertEquals("event", event.getString("action"));
        assertEquals("A100", event.getJSONObject("event_properties").getString("item"));
    }

    @Test
    public void userIdAndProfileGoOutWithLaterLogs() throws Exception {
        // The id and profile are set before the conversion, so the check is that they are attached
        // to logs made afterwards.
        UserInsight.setUserID("member-42");
        UserInsight.setUserProfile("rank", "gold");
        UserInsight.logConversion("profile_check");
        JSONObject event = sentLog(session(), "name", "profile_check");
        assertEquals("member-42", event.getString("user_id"));
        assertEquals("gold", event.getJSONObject("user_profile").getString("rank"));
    }

    @Test
    public void lastClickedLinkIsTheOneTheServerAnswers() throws Exception {
        // Called directly on the test thread; the link's id, name and date come from the server's
        // answer for this address.
        Link link = UserInsight.getLastClickedLink("http://tracking.example/l/spring");
        assertEquals("L001", link.getLinkId());
        assertEquals("春のセール", link.getLinkName());
        // The expected time is parsed in the default time zone, so getLastClickedDate must give
        // the same instant.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-04-01 12:00"), link.getLastClickedDate());
    }

    @Test
    public void referrerBroadcastGoesOutWithLaterLogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage makes the broadcast explicit to this app. idle then runs its delivery on the
        // main looper before the next conversion is logged.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=spring_mail"));
        shadowOf(Looper.getMainLooper()).idle();
        UserInsight.logConversion("after_referrer");
        assertEquals("utm_source=spring_mail", sentLog(session(), "name", "after_referrer").getString("referrer"));
    }

    @Test
    public void backgroundSendsTheExitLogAndForegroundRestoresTheQueue() throws Exception {
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class).setup();
        // The log id of the page log made during setup, read before the screen goes to the
        // background.
        String pageLogId = prefs().getString("log_id", "");
        screen.pause().stop();
        // Waits up to 15 s for the library to write stop to life_cycle before it looks for the
        // exit log.
        for (int i = 0; i < 150 && !"stop".equals(prefs().getString("life_cycle", "")); i++) {
            Thread.sleep(100);
        }
        // The exit log must reuse the page log's id. Once it is sent, the in-memory queue has been
        // released to null.
        assertEquals(pageLogId, sentLog(session(), "action", "exit").getString("log_id"));
        assertNull(UserInsight.getInstance().logQueue.queue);

        screen.start();
        // Starting the screen again restores the queue, and a fresh conversion must still reach
        // the server.
        assertNotNull(UserInsight.getInstance().logQueue.queue);
        UserInsight.logConversion("back_again");
        sentLog(session(), "name", "back_again");
    }
}
