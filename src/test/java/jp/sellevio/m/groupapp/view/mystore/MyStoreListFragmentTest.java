/*
 * Checks the my-store list reached from the footer. Two store records and their ordered code list
 * are written into SharedPreferencesManager before MainActivity starts. The list, a row tap and
 * the add button are then used in order, each followed by Screens.idle() so the fragment swap is
 * done before content(activity) is read.
 */
package jp.sellevio.m.groupapp.view.mystore;

import static jp.sellevio.m.groupapp.view.top.Screens.content;
import static jp.sellevio.m.groupapp.view.shop.ShopScreens.rows;
import static jp.sellevio.m.groupapp.view.shop.ShopScreens.startMain;
import static jp.sellevio.m.groupapp.view.shop.ShopScreens.text;
import static jp.sellevio.m.groupapp.view.top.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;
import java.util.List;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.model.manager.SharedPreferencesManager;
import jp.sellevio.m.groupapp.model.service.MyStoreService;
import jp.sellevio.m.groupapp.view.shop.ShopDetailFragment;
import jp.sellevio.m.groupapp.view.shop.ShopLocationFragment;
import jp.sellevio.m.groupapp.view.shop.ShopScreens;
import jp.sellevio.m.groupapp.view.top.MainActivity;
import jp.sellevio.m.groupapp.view.top.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyStoreListFragmentTest {

    /** Footer "my store" → the stored stores in ten slots; a tap opens the detail, add opens shops near me. */
    @Test
    public void myStoreListShowsStoredStoresAndOpensDetailAndShopsNearMe() {
        SharedPreferencesManager local = new SharedPreferencesManager(RuntimeEnvironment.getApplication());
        // Records and the code list are written before startMain, so the screen finds them when it
        // first loads; the code list puts S003 before S001, the order the rows show.
        local.saveMyStore("S003", new MyStoreService.MyStore("S003", null, "3", "ゴルフショップ 川崎店", "神奈川県川崎市川崎区3-3-3", false, false));
        local.saveMyStore("S001", new MyStoreService.MyStore("S001", "P001", "1", "スポーツストア 神田店", "東京都千代田区神田1-1-1", true, false));
        local.saveMyStoreCodes(Arrays.asList("S003", "S001"));
        MainActivity activity = startMain();

        activity.findViewById(R.id.btn_my_store).performClick();
        Screens.idle();
        List<View> slots = rows(content(activity).getView(), R.id.shop_list_recycler_view);
        // Ten slots are drawn for two stores; an empty slot lacks the shop_name view, which the
        // null check on slot 2 relies on.
        assertEquals(10, slots.size());
        assertEquals("ゴルフショップ 川崎店", text(slots.get(0), R.id.shop_name));
        assertEquals("神奈川県川崎市川崎区3-3-3", text(slots.get(0), R.id.address));
        // startsWith leaves room for text that follows the shop name in the row.
        assertTrue(text(slots.get(1), R.id.shop_name).startsWith("スポーツストア 神田店"));
        assertNull(slots.get(2).findViewById(R.id.shop_name));

        slots.get(0).performClick();
        Screens.idle();
        View detail = content(activity).getView();
        assertTrue(content(activity) instanceof ShopDetailFragment);
        // The detail name differs from the stored record's name, so it comes from the detail
        // screen's own load; strip() trims surrounding whitespace.
        assertEquals("ゴルフ専門店", text(detail, R.id.shop_detail_name).strip());
        // The star label arrives later, so it is polled; S003 is already stored locally, hence the
        // registered label.
        waitUntil("the shop detail", () -> "マイストアへ登録済".equals(text(detail, R.id.register_text)));

        // The footer button is tapped again to get back to the list, whose add button opens the
        // shops-near-me screen.
        activity.findViewById(R.id.btn_my_store).performClick();
        Screens.idle();
        content(activity).getView().findViewById(R.id.btn_store_add).performClick();
        Screens.idle();
        assertTrue(content(activity) instanceof ShopLocationFragment);
    }
}
