/*
 * Robolectric tests of the top page in MainActivity. One test checks what the loaded page shows
 * and where its buttons lead, and two check the version-up dialog across a rotation and alongside
 * offline and online refreshes. Every test starts from Screens.startMainLoaded, either directly or
 * through startOutOfDate, which first lowers the installed versionName. Results are read back from
 * views, from fragments found by tag or by the content fragment's arguments, and from the intents
 * returned by Screens.started and startedOne. Screens.idle sits between each action and the checks
 * on it.
 */
package jp.sellevio.m.groupapp.view.top;

import static jp.sellevio.m.groupapp.view.top.Screens.content;
import static jp.sellevio.m.groupapp.view.top.Screens.dialogMessage;
import static jp.sellevio.m.groupapp.view.top.Screens.idle;
import static jp.sellevio.m.groupapp.view.top.Screens.started;
import static jp.sellevio.m.groupapp.view.top.Screens.startedOne;
import static jp.sellevio.m.groupapp.view.top.Screens.startMainLoaded;
import static jp.sellevio.m.groupapp.view.top.Screens.topPage;
import static jp.sellevio.m.groupapp.view.top.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.view.shop.ShopTypeAreaFragment;
import jp.sellevio.m.groupapp.view.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopFragmentTest {

    /**
     * Base of the in-app page URLs the tests expect; the news button must open WEB + "ec".
     */
    private static final String WEB = "http://127.0.0.1:18080/web/";

    /**
     * The top page from the server and the data files: slides, EC news row, carousels and their
     * arrows; each of
     * the four store-type buttons opens its own store type, whose search opens the area search;
     * SNS links go to an outside browser, other links to the in-app web page.
     */
    @Test
    public void topPageShowsServerDataAndOpensStoreTypesAndLinks() {
        // The counts below (3 slides, 4 categories, 3 brands) come from the server and data files
        // this load reads, so changing those files changes these numbers.
        MainActivity activity = startMainLoaded();
        View page = topPage(activity).getView();

        ViewPager slides = page.findViewById(R.id.information_view_pager);
        assertEquals(3, slides.getAdapter().getCount());
        // One dot per slide, so the dot row must have as many children as the pager adapter has
        // pages.
        assertEquals(3, ((LinearLayout) page.findViewById(R.id.pager_dots)).getChildCount());
        assertEquals("春のセール開催中", ((TextView) slides.getChildAt(0).findViewById(R.id.information_title)).getText().toString());
        TextView news = page.findViewById(R.id.information);
        assertEquals("オンラインストア 送料無料キャンペーン", news.getText().toString());
        assertEquals(Color.RED, news.getCurrentTextColor());
        assertEquals(4, ((RecyclerView) page.findViewById(R.id.category_recycler_view)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) page.findViewById(R.id.brand_recycler_view)).getAdapter().getItemCount());
        // One press of next is enough to reach the end of the category row: afterwards prev shows
        // enabled and next shows disabled.
        page.findViewById(R.id.category_menu_next).performClick();
        idle();
        assertEquals(R.drawable.side_prev_enable, Screens.icon(page.findViewById(R.id.category_menu_prev)));
        assertEquals(R.drawable.side_next_disable, Screens.icon(page.findViewById(R.id.category_menu_next)));
        // The installed version is not older than the server's here, so no VersionUpDialog
        // fragment is added.
        assertNull("the app is up to date", topPage(activity).getChildFragmentManager().findFragmentByTag("VersionUpDialog"));

        // Each row pairs a button id with the string resource for the store name its dialog must
        // show.
        int[][] buttons = {{R.id.btn_sports_alpen, R.string.alpen_name}, {R.id.btn_sports_depo, R.string.sports_depo_name2},
                {R.id.btn_golf5, R.string.golf5_name}, {R.id.btn_mift, R.string.mift_name}};
        for (int[] button : buttons) {
            page.findViewById(button[0]).performClick();
            idle();
            // Every button's dialog is found under the same tag, "Example Shop", on the activity's
            // fragment manager.
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Example Shop");
            assertEquals(activity.getString(button[1]), ((TextView) dialog.getView().findViewById(R.id.store_category_name)).getText().toString());
            // Only the golf5 row presses search; the others cancel. Because golf5 is third and
            // mift is last, mift's cancel must leave the area search from golf5 as the content.
            dialog.getView().findViewById(button[0] == R.id.btn_golf5 ? R.id.store_category_search : R.id.dialog_cancel_button).performClick();
            idle();
        }
        // The area search gets its Params as a Serializable under "params"; golf5 must arrive as
        // type code "3" with its name.
        ShopTypeAreaFragment.Params area = (ShopTypeAreaFragment.Params) content(activity).getArguments().getSerializable("params");
        assertEquals("3", area.getShopTypeCd());
        assertEquals(activity.getString(R.string.golf5_name), area.getShopTypeName());

        // The top page comes back before the link checks, which click on the same page view found
        // at the start.
        activity.findViewById(R.id.btn_top).performClick();
        idle();
        page.findViewById(R.id.btn_facebook).performClick();
        page.findViewById(R.id.btn_contact).performClick();
        page.findViewById(R.id.btn_news).performClick();
        idle();
        // The intents come back in click order, and a count of 3 means each of the three clicks
        // started exactly one.
        List<Intent> started = started();
        assertEquals(3, started.size());
        Intent browser = started.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.facebook_url), browser.getDataString());
        // The first intent is an implicit ACTION_VIEW left for the system to resolve; the other
        // two name WebActivity and pass the page in the "url" extra.
        assertNull(browser.getComponent());
        assertEquals(WebActivity.class.getName(), started.get(1).getComponent().getClassName());
        assertEquals(activity.getString(R.string.contact_url), started.get(1).getStringExtra("url"));
        assertEquals(WEB + "ec", started.get(2).getStringExtra("url"));
    }

    /** MainActivity loaded with its top page, the app at a version older than the server's. */
    private static MainActivity startOutOfDate() {
        Application app = RuntimeEnvironment.getApplication();
        // The lowered version is written before the activity starts, so the page's version check
        // sees it as older than the server's.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.0";
        return startMainLoaded();
    }

    /** The version-up dialog comes back after a rotation and still opens the store. */
    @Test
    public void theVersionUpDialogComesBackAfterARotation() {
        startOutOfDate();
        // The result is discarded; the startedOne check below is meant to see only the intent from
        // the button pressed after the rotation.
        started();

        // recreate() stands for a rotation: a new activity instance whose fragments are restored
        // from saved state.
        MainActivity again = Screens.main().recreate().get();
        idle();
        // the restored dialog comes first (the reload may add one of its own)
        DialogFragment versionUp = (DialogFragment) topPage(again).getChildFragmentManager().getFragments().get(0);
        ((AlertDialog) versionUp.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=jp.sellevio.m.groupapp", startedOne().getDataString());
    }

    /**
     * An out-of-date version gets the version-up dialog, which opens the store; a refresh while
     * offline says so and keeps the page; back online it loads again.
     */
    @Test
    public void versionUpAndRefresh() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = startOutOfDate();
        TopFragment top = topPage(activity);
        // The dialog lives on the top page's child fragment manager, not the activity's.
        DialogFragment versionUp = (DialogFragment) top.getChildFragmentManager().findFragmentByTag("VersionUpDialog");
        ((AlertDialog) versionUp.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=jp.sellevio.m.groupapp", startedOne().getDataString());

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the connection can be restored further down.
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network is how the page sees being offline.
        shadowOf(network).setActiveNetworkInfo(null);
        top.onRefresh();
        idle();
        assertEquals("インターネットがオフラインです。\n接続を確認してください。", dialogMessage());
        // The offline refresh keeps the old content on screen instead of hiding it.
        assertEquals(View.VISIBLE, top.getView().findViewById(R.id.scroll_view).getVisibility());

        // The dialog was dismissed by its button, and the offline refresh did not show it again.
        assertNull(top.getChildFragmentManager().findFragmentByTag("VersionUpDialog"));
        shadowOf(network).setActiveNetworkInfo(online);
        top.onRefresh();
        // The reload finishes later, so the test polls until the dialog reappears (the app is
        // still out of date). The slide count of 3 then shows the data was loaded again.
        waitUntil("the reload", () -> top.getChildFragmentManager().findFragmentByTag("VersionUpDialog") != null);
        assertEquals(3, ((ViewPager) top.getView().findViewById(R.id.information_view_pager)).getAdapter().getCount());
    }
}
