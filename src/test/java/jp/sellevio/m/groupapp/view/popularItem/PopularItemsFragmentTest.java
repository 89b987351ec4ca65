/*
 * Checks the popular items grid by placing it by hand in MainActivity's content container, then
 * driving its refresh and an item tap. The grid loads from the test server asynchronously, so its
 * adapter count is polled. onRefresh is called directly after the SwipeRefreshLayout spinner is
 * switched on. The offline case comes from clearing the shadow ConnectivityManager's active
 * network, which is restored afterwards.
 */
package jp.sellevio.m.groupapp.view.popularItem;

import static jp.sellevio.m.groupapp.view.top.Screens.dialogMessage;
import static jp.sellevio.m.groupapp.view.top.Screens.idle;
import static jp.sellevio.m.groupapp.view.top.Screens.startedOne;
import static jp.sellevio.m.groupapp.view.top.Screens.startMain;
import static jp.sellevio.m.groupapp.view.top.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.view.top.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopularItemsFragmentTest {

    /**
     * Reads a view in an attached row; row 0 is the header, so the first item is row 1.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * The popular items MainActivity.createPopularItemsFragment() makes, shown where the shell shows
     * its pages: the grid from popitem/ (header + 8 items, normal and sale prices), a refresh that
     * replaces the list, a refresh while offline that says so, a tap that opens the item's page.
     */
    @Test
    public void popularItemsGridRefreshesAndOpensItems() {
        MainActivity activity = startMain(null);
        PopularItemsFragment fragment = activity.createPopularItemsFragment();
        // commitNow attaches the fragment synchronously, so getView() below is not null.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commitNow();
        // The pager is hidden and the container shown, so the grid, not the tabs, is what is on
        // screen.
        activity.findViewById(R.id.tabs_pager).setVisibility(View.GONE);
        activity.findViewById(R.id.content_fragment).setVisibility(View.VISIBLE);
        RecyclerView list = fragment.getView().findViewById(R.id.popular_items_recycler_view);
        // Nine is one header plus eight items.
        waitUntil("the popular items", () -> list.getAdapter().getItemCount() == 9);

        assertEquals("ランニングシューズ ライト", text(list, 1, R.id.item_name));
        assertEquals("¥12,800", text(list, 1, R.id.item_original_price));
        assertEquals("¥9,800", text(list, 1, R.id.item_discount_price));
        // From ¥12,800 to ¥9,800 is ¥3,000 off; 3,000 / 12,800 ≈ 0.234, shown as a whole 23
        // percent.
        assertEquals("(23%OFF)", text(list, 1, R.id.item_discount_rate));
        assertEquals("ランニングシャツ メンズ", text(list, 3, R.id.item_name));
        // Row 3 is an item with no sale, so it shows the single item_price view.
        assertEquals("¥3,900", text(list, 3, R.id.item_price));

        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true);
        fragment.onRefresh();
        // The spinner was switched on by hand, and its turning off marks the reload done; the
        // count is still nine.
        waitUntil("the refresh", () -> !swipe.isRefreshing());
        assertEquals(9, list.getAdapter().getItemCount());

        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the app see itself as offline; the old info is kept so it
        // can be put back.
        shadowOf(network).setActiveNetworkInfo(null);
        swipe.setRefreshing(true);
        fragment.onRefresh();
        idle();
        assertEquals("インターネットがオフラインです。接続を確認してください。", dialogMessage());
        // Offline, the refresh ends without a request: one idle() is enough, and the spinner is
        // already off.
        assertEquals(false, swipe.isRefreshing());
        // Put back before the item tap, so that part runs online again.
        shadowOf(network).setActiveNetworkInfo(online);

        list.getChildAt(3).findViewById(R.id.item_image).performClick();
        idle();
        // Row 3 holds item I0008; tapping its image opens that item's page.
        assertEquals("http://127.0.0.1:18080/web/item/I0008", startedOne().getStringExtra("url"));
    }
}
