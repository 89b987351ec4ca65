package jp.sellevio.m.groupapp.view;

import static jp.sellevio.m.groupapp.view.top.Screens.idle;
import static jp.sellevio.m.groupapp.view.top.Screens.startMain;
import static jp.sellevio.m.groupapp.view.top.Screens.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.view.top.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens' logScreen calls reach the analytics library's log server. */
@RunWith(RobolectricTestRunner.class)
public class ScreenAnalyticsTest {

    /**
     * The menu entries sit in a popup window, so the entry is looked up in the shadow
     * Application's latest popup, not in the activity; idle then lets the tap's work run.
     */
    private static void menu(MainActivity activity, int button) {
        activity.findViewById(R.id.btn_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
        idle();
    }

    /** The page names the log server got from this session (none while no run serves it). */
    private static Set<String> pagesSent(String session) throws Exception {
        Set<String> pages = new HashSet<>();
        standin.Server.start(); // takes over if the run that served it ended
        try (InputStream in = new URL("http://127.0.0.1:18080/standin/logs").openStream()) {
            // The \\A delimiter makes the Scanner return the whole body as one token, which is
            // parsed as a JSON array of log objects.
            JSONArray logs = new JSONArray(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
            for (int i = 0; i < logs.length(); i++) {
                JSONObject log = logs.getJSONObject(i);
                // optString gives an empty string for a missing key instead of throwing, so
                // getString for the name is reached only for page entries of this session.
                if (session.equals(log.optString("session_id")) && "page".equals(log.optString("action"))) {
                    pages.add(log.getString("name"));
                }
            }
        } catch (IOException e) {
            // served by no run at this moment
        }
        return pages;
    }

    @Test
    public void screensOpenedSendTheirPageLogs() throws Exception {
        MainActivity activity = startMain(null);
        activity.findViewById(R.id.btn_news).performClick();
        RecyclerView news = activity.findViewById(R.id.news_list_recycler_view);
        waitUntil("the news list", () -> news.getAdapter() != null);
        activity.findViewById(R.id.btn_coupon).performClick();
        menu(activity, R.id.btn_agc_point);
        menu(activity, R.id.btn_agc_setting);

        // The library keeps its session id in its own preferences file; the empty default comes
        // back if none was stored.
        String session = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.userlocal.userinsight", Context.MODE_PRIVATE).getString("session_id", "");
        Set<String> expected = new HashSet<>(Arrays.asList("view_top", "view_news", "view_coupon", "view_point", "view_point_setting"));
        // the library sends its queue on its 20 s heartbeat
        for (int i = 0; i < 60 && !pagesSent(session).containsAll(expected); i++) {
            // Each round moves the main looper's clock 20 s so a heartbeat falls due, then waits
            // 100 ms of real time for the send; 60 rounds cover up to 20 minutes of simulated
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            Thread.sleep(100);
        }
        // pagesSent is called again for the failure message, which lists the names that did
        // arrive.
        assertTrue(pagesSent(session).toString(), pagesSent(session).containsAll(expected));
    }
}
