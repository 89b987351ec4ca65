/*
 * Drives the shop-type search through MainActivity: from the shop search button to the type list,
 * then one type's area screen, then a prefecture, checking which fragment fills the content area
 * and what its lists show. A helper opens one group of an expandable area list and clicks the
 * child row whose prefecture name matches. Each click is followed by Screens.idle so the fragment
 * transaction runs before the next lookup. Shop lists are filled off the main thread, so they are
 * polled with waitUntil instead of being read at once.
 */
package jp.sellevio.m.groupapp.view.shop;

import static jp.sellevio.m.groupapp.view.top.Screens.content;
import static jp.sellevio.m.groupapp.view.shop.ShopScreens.rows;
import static jp.sellevio.m.groupapp.view.shop.ShopScreens.startMain;
import static jp.sellevio.m.groupapp.view.shop.ShopScreens.text;
import static jp.sellevio.m.groupapp.view.top.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import java.util.List;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.view.top.MainActivity;
import jp.sellevio.m.groupapp.view.top.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric, so the activity, fragments and views live on a simulated main looper
 * that the test advances by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTypeFragmentTest {

    /** Taps the prefecture row named name in the area list of a screen, after opening its area. */
    private static void tapPrefecture(View screen, int area, String name) {
        ExpandableListView areas = screen.findViewById(R.id.area_list_view);
        // The area argument is a group position in the adapter, and the child rows of that group
        // exist only after the idle that follows lays them out.
        areas.expandGroup(area);
        Screens.idle();
        // Only the rows the list has created as children are searched, so a prefecture that is not
        // laid out yet is reported as missing.
        for (int i = 0; i < areas.getChildCount(); i++) {
            View row = areas.getChildAt(i);
            // Rows without a prefecture_name view are skipped before text() casts the lookup,
            // which would otherwise throw a NullPointerException.
            if (row.findViewById(R.id.prefecture_name) != null && name.equals(text(row, R.id.prefecture_name))) {
                // Only the first matching row is clicked, so a duplicate name resolves to the
                // earliest row.
                row.performClick();
                Screens.idle();
                return;
            }
        }
        throw new AssertionError("no prefecture row " + name);
    }

    /**
     * Shops near me → "search by shop type" → a type → its area screen (prefectures from
     * data/pref.json) → a prefecture → the shops of that type there (kbn 3); back on the type
     * screen a prefecture alone lists all its shops (kbn 2).
     */
    @Test
    public void shopTypeThenAreaThenPrefectureListsTheShopsThere() {
        // ShopScreens.startMain also empties the list of activities started at launch, so they do
        // not linger into later checks.
        MainActivity activity = startMain();
        activity.findViewById(R.id.btn_search_store).performClick();
        Screens.idle();
        // content(activity) is whatever fragment sits in R.id.content_fragment, and after the
        // search button it holds the shop_type_search entry.
        content(activity).getView().findViewById(R.id.shop_type_search).performClick();
        Screens.idle();
        View types = content(activity).getView();
        assertTrue(content(activity) instanceof ShopTypeFragment);
        List<View> typeRows = rows(types, R.id.shop_type_recycler_view);
        // rows counts only the children the RecyclerView has laid out, so four types must be on
        // screen; index 2 is the third type.
        assertEquals(4, typeRows.size());
        assertEquals("ゴルフ専門店", text(typeRows.get(2), R.id.shop_type_name));

        typeRows.get(2).performClick();
        Screens.idle();
        View area = content(activity).getView();
        assertTrue(content(activity) instanceof ShopTypeAreaFragment);
        assertEquals("ゴルフ専門店", text(area, R.id.shop_type_name));
        // The area screen's adapter has four groups, and group 1 is the one opened for both
        // prefectures below.
        assertEquals(4, ((ExpandableListView) area.findViewById(R.id.area_list_view)).getExpandableListAdapter().getGroupCount());
        tapPrefecture(area, 1, "神奈川県");
        View golfInKanagawa = content(activity).getView();
        assertEquals("ゴルフ専門店　神奈川県", text(golfInKanagawa, R.id.shop_type_name));
        // Polls until at least one row appears; checking the size right away could read a list
        // that is still empty.
        waitUntil("the shop list", () -> !rows(golfInKanagawa, R.id.shop_list_recycler_view).isEmpty());
        List<View> shops = rows(golfInKanagawa, R.id.shop_list_recycler_view);
        assertEquals(1, shops.size());
        assertEquals("ゴルフショップ 川崎店", text(shops.get(0), R.id.shop_name));
        assertEquals("神奈川県川崎市川崎区3-3-3", text(shops.get(0), R.id.shop_address));

        // The first Back returns from the shop list to the area screen, the second leaves the area
        // screen, and the assertion after it confirms the type screen is showing.
        golfInKanagawa.findViewById(R.id.btn_back).performClick();
        Screens.idle();
        content(activity).getView().findViewById(R.id.btn_back).performClick();
        Screens.idle();
        assertTrue(content(activity) instanceof ShopTypeFragment);
        // The type screen carries its own area list, and choosing a prefecture there lists shops
        // of every type, so the title is the prefecture name alone.
        tapPrefecture(content(activity).getView(), 1, "東京都");
        View tokyo = content(activity).getView();
        assertEquals("東京都", text(tokyo, R.id.shop_type_name));
        // Waits for exactly three rows, not just any row, so the checks on the first and third
        // rows read the full list.
        waitUntil("the shop list", () -> rows(tokyo, R.id.shop_list_recycler_view).size() == 3);
        // Only this name is trimmed before comparing, so whitespace around it does not fail the
        // test.
        assertEquals("スポーツストア 神田店", text(rows(tokyo, R.id.shop_list_recycler_view).get(0), R.id.shop_name).trim());
        assertEquals("アウトドアショップ 渋谷店", text(rows(tokyo, R.id.shop_list_recycler_view).get(2), R.id.shop_name));
    }
}
