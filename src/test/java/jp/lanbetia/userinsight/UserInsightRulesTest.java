/*
 * Robolectric tests of the analytics library's input limits, sampling, session timeout, link
 * lookup and background handling. Most checks read logs still waiting in the queue, since the main
 * looper's clock never moves here and no heartbeat sends them. The last test uses sentLog from
 * UserInsightJobsTest to see its log actually leave.
 */
package jp.lanbetia.userinsight;

import static jp.lanbetia.userinsight.UserInsightJobsTest.prefs;
import static jp.lanbetia.userinsight.UserInsightJobsTest.sentLog;
import static jp.lanbetia.userinsight.UserInsightJobsTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.sellevio.m.groupapp.view.item.SearchActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UserInsightRulesTest {

    /**
     * 256 characters, one more than a name or value may have; LONG.substring(1) gives 255, the
     * longest length that is accepted.
     */
    private static final String LONG = String.join("", Collections.nCopies(256, "a"));

    private static List<Map> queuedLogs() {
        LogQueue logQueue = UserInsight.getInstance().logQueue;
        // The copy is made inside synchronized(logQueue), so the test can iterate it while the
        // library keeps enqueuing.
        synchronized (logQueue) {
            return new ArrayList<Map>(logQueue.queue);
        }
    }

    /** Waits for the log of this name to be queued (not sent: the main looper's clock stands still). */
    private static Map queued(String name) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, which is about 5 s in all.
        for (int i = 0; i < 100; i++) {
            for (Map log : queuedLogs()) {
                if (name.equals(log.get("name"))) {
                    return log;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(name + " was not queued");
    }

    @Before
    public void setUp() {
        standin.Server.start();
    }

    @Test
    public void namesAndValuesOverTheLimitsAreRefused() throws Exception {
        // Each refused call below breaks one rule: a 256-character id, profile value, screen name,
        // event name, property value or property key, an empty screen name, or a non-string
        // property value.
        UserInsight.setUserID(LONG);
        UserInsight.setUserProfile("rank", LONG);
        UserInsight.logScreen(LONG);
        UserInsight.logScreen("");
        UserInsight.logConversion(LONG);
        UserInsight.logConversion("long_value", Collections.singletonMap("k", LONG));
        UserInsight.logConversion("long_key", Collections.singletonMap(LONG, "v"));
        UserInsight.logConversion("not_a_string", Collections.singletonMap("k", 1));
        String longest = LONG.substring(1);
        UserInsight.logScreen(longest);

        // The 255-character screen log must be queued, and the refused id and profile must be
        // absent from it.
        Map log = queued(longest);
        assertNull(log.get("user_id"));
        assertFalse(log.containsKey("user_profile"));
        for (Map queued : queuedLogs()) {
            assertFalse(Arrays.asList(LONG, "", "long_value", "long_key", "not_a_string").contains(queued.get("name")));
        }
    }

    @Test
    public void storedSamplingIsKeptUnderItsRateAndRatesOutOfRangeBecomeAHundred() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map data = new HashMap();
        data.put("rate", "50");
        data.put("log_flag", "0");
        // Stores rate 50 and log_flag 0 in the library's saved data before the session starts.
        UserInsight.getInstance().saveData(data);

        // With that stored state this device is left unsampled, so the screen log creates no
        // log_id.
        UserInsight.startSession(app, "rules-app", 10, 50);
        UserInsight.logScreen("unsampled");
        assertEquals("", prefs().getString("log_id", ""));

        // 150 is outside the rate's range, so the log must show s_rate 100 together with the new
        // site key.
        UserInsight.startSessionWithSampleRate(app, "rules-app", 150);
        UserInsight.logScreen("sampled");
        Map log = queued("sampled");
        assertEquals("100", log.get("s_rate"));
        assertEquals("rules-app", log.get("site_key"));
    }

    @Test
    public void aReturnPastTheSessionTimeoutStartsANewSession() {
        ActivityController<SearchActivity> back = Robolectric.buildActivity(SearchActivity.class).create();
        String first = session();
        // A stop 5 s ago keeps the session and gives a stayCount of 1, while a stop 11 s ago
        // starts a new one. The timeout therefore lies between 5 and 11 seconds.
        prefs().edit().putString("life_cycle", "stop").putLong("log_date", new Date().getTime() - 5000).commit();
        back.start();
        assertEquals(first, session());
        assertEquals(1, UserInsight.getInstance().stayCount);

        ActivityController<SearchActivity> later = Robolectric.buildActivity(SearchActivity.class).create();
        prefs().edit().putString("life_cycle", "stop").putLong("log_date", new Date().getTime() - 11000).commit();
        later.start();
        assertNotEquals(first, session());
        assertEquals(0, UserInsight.getInstance().stayCount);
    }

    @Test
    public void unknownLinkGivesNullNotTheEarlierLink() {
        // A known link returns a Link. The unknown one must return null, not the link looked up
        // just before it.
        assertNotNull(UserInsight.getLastClickedLink("http://tracking.example/l/coupon"));
        assertNull(UserInsight.getLastClickedLink("http://tracking.example/l/none"));
    }

    @Test
    public void queuedLogsWithPropertiesSurviveBackground() throws Exception {
        UserInsight.setUserProfile("rank", "gold");
        UserInsight.logConversion("kept", Collections.singletonMap("coupon", "C1"));
        queued("kept");
        // Leaving and re-entering the foreground directly, with no activity involved, must keep
        // the queued log's properties and profile until the heartbeat sends it.
        UserInsight.getInstance().onEnterBackground();
        UserInsight.getInstance().onEnterForeground();

        JSONObject event = sentLog(session(), "name", "kept");
        assertEquals("C1", event.getJSONObject("event_properties").getString("coupon"));
        assertEquals("gold", event.getJSONObject("user_profile").getString("rank"));
    }
}
