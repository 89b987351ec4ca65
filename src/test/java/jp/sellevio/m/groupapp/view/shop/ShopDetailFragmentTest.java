/*
 * Covers the shop detail screen and its my-store star. openDetail posts on the app's RxBus the
 * replace-fragment event a shop list posts, then polls until the scroll view is visible, meaning
 * the detail request has answered; tapStar clicks the star and polls its label. Registration is
 * checked in three places: the local SharedPreferencesManager list, and the JSON that kept returns
 * for "mystore" and "segments", keyed by the id ShopScreens.issuePopinfoId() returns.
 */
package jp.sellevio.m.groupapp.view.shop;

import static jp.sellevio.m.groupapp.view.top.Screens.content;
import static jp.sellevio.m.groupapp.view.shop.ShopScreens.dialog;
import static jp.sellevio.m.groupapp.view.top.Screens.dialogMessage;
import static jp.sellevio.m.groupapp.view.shop.ShopScreens.kept;
import static jp.sellevio.m.groupapp.view.shop.ShopScreens.startMain;
import static jp.sellevio.m.groupapp.view.shop.ShopScreens.text;
import static jp.sellevio.m.groupapp.view.top.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonArray;

import java.util.Arrays;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.event.Events;
import jp.sellevio.m.groupapp.eventbus.RxBusProvider;
import jp.sellevio.m.groupapp.model.manager.SharedPreferencesManager;
import jp.sellevio.m.groupapp.model.service.MyStoreService;
import jp.sellevio.m.groupapp.view.mystore.MyStoreListFragment;
import jp.sellevio.m.groupapp.view.top.MainActivity;
import jp.sellevio.m.groupapp.view.top.Screens;
import jp.sellevio.m.groupapp.view.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopDetailFragmentTest {

    /** Opens the detail screen of shopCd as a shop list does, and waits for its answer. */
    private static View openDetail(MainActivity activity, String shopCd) {
        // After idle() the main content is the ShopDetailFragment built from these Params: the
        // shop code and two label strings.
        RxBusProvider.INSTANCE.getInstance().post(new Events.OnReplaceFragmentEvent(ShopDetailFragment.name,
                new ShopDetailFragment.Params(shopCd, "大型スポーツ店", "東京都"), false));
        Screens.idle();
        View screen = content(activity).getView();
        // The scroll view turns visible once the detail request has answered, found or not; for
        // S999 the test then checks the dialog.
        waitUntil("the shop detail", () -> screen.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * A shop's data, the dial prompt, flyer and site pages, the external map; an unknown
     * shop, whose OK goes Back to the page before.
     */
    @Test
    public void shopDetailShowsTheShopAndOpensDialMapAndPages() {
        MainActivity activity = startMain();
        View shinjuku = openDetail(activity, "S002");
        // The header joins the Params' two labels with a full-width space, not the server's shop
        // name.
        assertEquals("大型スポーツ店　東京都", text(shinjuku, R.id.shop_detail_name));
        assertTrue(text(shinjuku, R.id.shop_name).startsWith("大型スポーツ館 新宿店"));
        assertEquals("東京都新宿区西新宿2-2-2", text(shinjuku, R.id.address));
        assertEquals("100台", text(shinjuku, R.id.parking));
        assertEquals("12/31は18:00閉店", text(shinjuku, R.id.rinjieigyojikan));
        assertEquals("03-0000-0002", text(shinjuku, R.id.tel));
        // S002 has no flyer, so its flyer row is hidden; S001 below has one.
        assertEquals(View.GONE, shinjuku.findViewById(R.id.digitalchirashi_url_area).getVisibility());
        assertEquals("マイストアに登録", text(shinjuku, R.id.register_text));

        shinjuku.findViewById(R.id.btn_tel).performClick();
        // The dial prompt shows a cancel button too; only OK starts the dialer.
        assertEquals(View.VISIBLE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI carries the phone text unchanged, dashes included.
        assertEquals("tel:03-0000-0002", dial.getDataString());

        shinjuku.findViewById(R.id.btn_map).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The map intent names the maps app's package and passes the shop's coordinates, to six
        // decimals, as the q parameter.
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        assertTrue(maps.getDataString().endsWith("q=35.690000,139.700500"));

        shinjuku.findViewById(R.id.btn_site).performClick();
        Screens.idle();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/web/shop/S002", site.getStringExtra("url"));

        View kanda = openDetail(activity, "S001");
        assertEquals(View.VISIBLE, kanda.findViewById(R.id.digitalchirashi_url_area).getVisibility());
        kanda.findViewById(R.id.digitalchirashi_url).performClick();
        Screens.idle();
        // The flyer link opens in WebActivity with the shop's flyer page URL, like the site page.
        assertEquals("http://127.0.0.1:18080/web/chirashi/S001", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // S999 is not a known shop, so the not-found dialog appears.
        openDetail(activity, "S999");
        assertEquals(activity.getString(R.string.mystore_not_found), dialogMessage());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // as the page's Back button
        Screens.idle();
        // OK acts as Back: the activity stays up, and the earlier S001 detail is showing again,
        // read from its saved Params argument.
        assertFalse(activity.isFinishing());
        assertEquals("S001", ((ShopDetailFragment.Params) content(activity).getArguments().getSerializable("params")).getShopCd());
    }

    /**
     * Flattens a JSON array of strings so it can be compared with a List.
     */
    private static List<String> values(JsonArray array) {
        List<String> out = new java.util.ArrayList<>();
        array.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    /**
     * Returns the screen so calls can be chained; the label is polled because registration answers
     * from the server.
     */
    private static View tapStar(View screen, String shows) {
        screen.findViewById(R.id.btn_register).performClick();
        waitUntil("the star to show " + shows, () -> shows.equals(text(screen, R.id.register_text)));
        return screen;
    }

    /**
     * With the popinfo id the push SDK got at start, the star registers a shop at the
     * server, in the my-store segment "1210" (when the shop has a push code) and in the local
     * list, and unregisters it again.
     */
    @Test
    public void myStoreStarRegistersAndUnregistersAtServerSegmentAndLocalList() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = startMain();
        // The returned id keys the server-side records checked below.
        String id = ShopScreens.issuePopinfoId();
        SharedPreferencesManager local = new SharedPreferencesManager(activity);

        tapStar(openDetail(activity, "S001"), "マイストアへ登録済");
        tapStar(openDetail(activity, "S003"), "マイストアへ登録済");   // no push code
        // Local order is registration order: S001, then S003.
        assertEquals(Arrays.asList("S001", "S003"), local.getMyStoreCodes());
        assertEquals("ゴルフショップ 川崎店", local.getMyStore("S003").getName());
        // Both shops reach the server's my-store list, while segment 1210 holds only P001; S003
        // adds nothing to it.
        assertEquals(Arrays.asList("S001", "S003"), values(kept("mystore").getAsJsonArray(id)));
        assertEquals(Arrays.asList("P001"), values(kept("segments").getAsJsonObject(id).getAsJsonArray("1210")));

        // Tapping the star of a registered shop unregisters it.
        tapStar(openDetail(activity, "S001"), "マイストアに登録");
        assertEquals(Arrays.asList("S003"), local.getMyStoreCodes());
        assertEquals(Arrays.asList("S003"), values(kept("mystore").getAsJsonArray(id)));
        // Unregistering leaves segment 1210 present but empty.
        assertEquals(Arrays.asList(), values(kept("segments").getAsJsonObject(id).getAsJsonArray("1210")));
        // The progress indicator is down once the last request has answered.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    /**
     * A failed registration (an id the server never issued) shows the error and takes the progress
     * indicator down; with ten stores the star offers the my-store list instead.
     */
    @Test
    public void failedRegistrationShowsErrorAndTenStoresOfferTheList() {
        MainActivity activity = startMain();
        // Set before openDetail, so the star's request is sent with this id.
        PreferenceStore.setId(activity, "not-issued");
        View kanda = openDetail(activity, "S001");
        kanda.findViewById(R.id.btn_register).performClick();
        // The null check lets the poll run before any dialog exists.
        waitUntil("the error", () -> dialog() != null && dialogMessage().equals("マイストア登録に失敗しました。"));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        // After the failure the label still offers registration.
        assertEquals("マイストアに登録", text(kanda, R.id.register_text));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        SharedPreferencesManager local = new SharedPreferencesManager(activity);
        // Ten codes fill the list to its limit, and S001 is not among them, so its star would make
        // an eleventh.
        List<String> ten = Arrays.asList("S002", "S003", "S004", "S005", "S006", "S007", "S008", "S010", "S011", "S012");
        for (String code : ten) {
            local.saveMyStore(code, new MyStoreService.MyStore(code, null, "1", "店 " + code, "住所", false, false));
        }
        local.saveMyStoreCodes(ten);
        kanda.findViewById(R.id.btn_register).performClick();
        // The limit is checked before any request: the dialog is read at once, without polling.
        assertEquals("マイストアは10件までしか登録できません。", dialogMessage());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // OK on the limit dialog opens the my-store list.
        assertTrue(content(activity) instanceof MyStoreListFragment);
    }
}
