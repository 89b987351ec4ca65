/*
 * Tests MainActivity's launch paths and its navigation controls. On a first boot the location
 * permission prompt comes before the push SDK's opt-in fragment, which appears only once the
 * permission answer is delivered by hand. On a later boot, marked through
 * SharedPreferencesManager.booted, no permission is asked and the opt-in shows at once. Navigation
 * is checked through the footer's visibility while scrolling, the on and off icon resources of the
 * footer and menu buttons, the fragment in the content container, and the Back key walking down
 * the stack until the activity finishes.
 */
package jp.sellevio.m.groupapp.view.top;

import static jp.sellevio.m.groupapp.view.top.Screens.content;
import static jp.sellevio.m.groupapp.view.top.Screens.icon;
import static jp.sellevio.m.groupapp.view.top.Screens.idle;
import static jp.sellevio.m.groupapp.view.top.Screens.startedOne;
import static jp.sellevio.m.groupapp.view.top.Screens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.event.Events;
import jp.sellevio.m.groupapp.location.Central;
import jp.sellevio.m.groupapp.model.manager.SharedPreferencesManager;
import jp.sellevio.m.groupapp.view.card.CardPointEntranceFragment;
import jp.sellevio.m.groupapp.view.mystore.MyStoreListFragment;
import jp.sellevio.m.groupapp.view.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The push SDK's opt-in screen, which Popinfo.start adds on a fresh install. */
    private static final String OPT_IN = "DialogV23Fragment";

    /**
     * Back is sent as a down and up pair because the platform Activity acts on Back at key up, and
     * only after it has tracked the matching key down.
     */
    private static void back(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The idle lets the fragment pop run before the caller checks the screen.
        idle();
    }

    /**
     * First boot: the location permission is asked for before the push SDK starts. Then the footer
     * on scroll, the tabs, the footer buttons and their icons, the app-bar menu, and Back through
     * the fragment stack.
     */
    @Test
    public void firstBootAsksForLocationThenStartsPushAndNavigates() {
        MainActivity activity = startMain(null);
        // No permission is granted in this test, so the launch asks for fine location; index 0 is
        // the first permission of that request.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull("the push SDK waits for the permission answer", activity.getFragmentManager().findFragmentByTag(OPT_IN));
        // The denial is delivered straight to the activity with Central's request code, and even a
        // denial lets the push SDK start.
        activity.onRequestPermissionsResult(Central.REQUEST_GPS_PERMISSION,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertNotNull("Popinfo.start asks for the opt-in", activity.getFragmentManager().findFragmentByTag(OPT_IN));

        // the footer hides while a page scrolls down and comes back on scrolling up
        View scroll = Screens.topPage(activity).getView().findViewById(R.id.scroll_view);
        Screens.waitUntil("the top page", () -> scroll.getVisibility() == View.VISIBLE);
        View footer = activity.findViewById(R.id.footer_menu);
        // The footer follows scroll direction, not position: 0 to 100 is downward and hides it,
        // 100 to 50 is upward and shows it again although the page is not back at the top.
        scroll.scrollTo(0, 0);
        assertEquals(View.VISIBLE, footer.getVisibility());
        scroll.scrollTo(0, 100);
        assertEquals(View.GONE, footer.getVisibility());
        scroll.scrollTo(0, 50);
        assertEquals(View.VISIBLE, footer.getVisibility());

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        // icon gives the resource id the drawable was created from, so a button's state is read as
        // its on or off image.
        assertEquals(R.drawable.bottom_menu_on_01, icon(activity.findViewById(R.id.btn_top)));

        // My-store pushes a fragment into the content container, hides the tabs and turns the top
        // button's icon off.
        activity.findViewById(R.id.btn_my_store).performClick();
        idle();
        assertTrue(content(activity) instanceof MyStoreListFragment);
        assertEquals(R.drawable.bottom_menu_on_02, icon(activity.findViewById(R.id.btn_my_store)));
        assertEquals(R.drawable.bottom_menu_off_01, icon(activity.findViewById(R.id.btn_top)));
        assertEquals(View.GONE, tabs.getVisibility());

        // the app-bar menu: open, then its point entry pushes the card-point screen
        activity.findViewById(R.id.btn_menu).performClick();
        // The menu is a PopupWindow, which the shadow application records as the latest one shown.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertEquals(R.drawable.appbar_menu_close, icon(activity.findViewById(R.id.btn_menu)));
        // Picking a menu entry dismisses the popup and restores the plain menu icon, as the next
        // checks show.
        menu.getContentView().findViewById(R.id.btn_agc_point).performClick();
        idle();
        assertFalse(menu.isShowing());
        assertEquals(R.drawable.appbar_menu, icon(activity.findViewById(R.id.btn_menu)));
        assertTrue(content(activity) instanceof CardPointEntranceFragment);
        // With the card-point screen on top, the my-store button shows its off icon although
        // my-store is still beneath it; Back brings its on icon back.
        assertEquals(R.drawable.bottom_menu_off_02, icon(activity.findViewById(R.id.btn_my_store)));

        // Three Backs in turn: card-point to my-store, my-store to the tabs, then the top page
        // finishes the activity.
        back(activity);
        assertTrue(content(activity) instanceof MyStoreListFragment);
        assertEquals(R.drawable.bottom_menu_on_02, icon(activity.findViewById(R.id.btn_my_store)));
        back(activity);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content_fragment).getVisibility());
        assertEquals(R.drawable.bottom_menu_on_01, icon(activity.findViewById(R.id.btn_top)));
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue("Back on the top page leaves the app", activity.isFinishing());
    }

    /** A later boot starts the push SDK at once; a start event for a web page is replayed over the top tabs. */
    @Test
    public void laterBootStartsPushAtOnceAndReplaysStartEvent() {
        // booted() records a previous boot, so this launch skips the location prompt and starts
        // the push SDK straight away.
        new SharedPreferencesManager(RuntimeEnvironment.getApplication()).booted();
        String url = RuntimeEnvironment.getApplication().getString(R.string.golf5_url);
        // MainActivity.Companion.intent puts the event into the start intent, which the activity
        // replays after setup.
        MainActivity activity = startMain(MainActivity.Companion.intent(RuntimeEnvironment.getApplication(),
                new Events.OnStartWebActivityEvent(url)));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNotNull(activity.getFragmentManager().findFragmentByTag(OPT_IN));

        // startedOne fails unless exactly one activity was started apart from the ones
        // Screens.started leaves out.
        Intent web = startedOne();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra("url"));
        // The web event opens another activity, so the tabs stay visible behind it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs_pager).getVisibility());
        // The event extra is gone from the activity's intent once it has been replayed.
        assertFalse(activity.getIntent().hasExtra("start_action_event"));
    }
}
