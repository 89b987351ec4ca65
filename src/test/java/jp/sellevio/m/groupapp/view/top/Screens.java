package jp.sellevio.m.groupapp.view.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.sellevio.m.groupapp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests of the main shell, top page, tabs, items and web pages share. */
public final class Screens {

    private Screens() {
    }

    private static ActivityController<MainActivity> main;

    /** MainActivity as the splash opens it (or with the given intent), the stand-in server up. */
    public static MainActivity startMain(Intent intent) {
        standin.Server.start();
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return main.get();
    }

    /** The MainActivity startMain started, to pause, resume or recreate (as after a rotation). */
    public static ActivityController<MainActivity> main() {
        return main;
    }

    /** MainActivity with its top page loaded from the server. */
    public static MainActivity startMainLoaded() {
        MainActivity activity = startMain(null);
        waitUntil("the top page", () -> activity.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE);
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the main looper run until done holds (network answers come on other threads). */
    public static void waitUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The top page, the first page of MainActivity's tabs. */
    public static TopFragment topPage(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TopFragment) {
                return (TopFragment) f;
            }
        }
        throw new AssertionError("no top page");
    }

    public static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /**
     * The activities started since the last call, in the order they were started; left out: the
     * platform's permission prompt (MainActivity's first start asks for the location), and the
     * analytics library's sync page, which it opens on its own at some point of the session start.
     */
    public static List<Intent> started() {
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())
                    && (i.getData() == null || !"tracking.example".equals(i.getData().getHost()))) {
                started.add(0, i);
            }
        }
        return started;
    }

    /** The one activity started since the last call. */
    public static Intent startedOne() {
        List<Intent> started = started();
        assertEquals(started.toString(), 1, started.size());
        return started.get(0);
    }

    /** The message of the app's latest dialog (Utils.showMessage shows it in a view of its own). */
    public static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
    }

    /** The drawable resource an image view shows. */
    public static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }
}
