/*
 * Tests the shops-near-me screen, whose list and mini map follow the device location. nearMe()
 * grants fine location and turns the GPS provider on before startMain, then opens the screen from
 * the footer. fixAtShibuya() feeds one GPS reading through the shadow LocationManager, and the
 * list is polled until the search for that point answers. Without those steps the screen searches
 * a default centre, which the last test checks through the full map opened from the mini map.
 */
package jp.sellevio.m.groupapp.view.shop;

import static jp.sellevio.m.groupapp.view.top.Screens.content;
import static jp.sellevio.m.groupapp.view.shop.ShopScreens.map;
import static jp.sellevio.m.groupapp.view.shop.ShopScreens.rows;
import static jp.sellevio.m.groupapp.view.shop.ShopScreens.startMain;
import static jp.sellevio.m.groupapp.view.shop.ShopScreens.text;
import static jp.sellevio.m.groupapp.view.top.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.model.service.ShopService;
import jp.sellevio.m.groupapp.view.top.MainActivity;
import jp.sellevio.m.groupapp.view.top.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopLocationFragmentTest {

    private static LocationManager locations() {
        // Robolectric's LocationManager; its shadow both enables providers and delivers readings.
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    /** With the location allowed and GPS on, the footer's "shop search" opens shops near me. */
    private static ShopLocationFragment nearMe() {
        // Permission and provider state are set before startMain, so the screen finds location
        // available when it opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = startMain();
        activity.findViewById(R.id.btn_search_store).performClick();
        Screens.idle();
        return (ShopLocationFragment) content(activity);
    }

    /** A GPS fix at the Shibuya shop. */
    private static void fixAtShibuya() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.658);
        fix.setLongitude(139.7016);
        // A current time is set; a new Location's time is otherwise 0.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations()).simulateLocation(fix);
    }

    /** Footer "shop search" → location fix → shops around the fix, nearest first, with pins. */
    @Test
    public void shopsNearTheLocationFixAreListedWithDistanceIconsPinsAndMyStoreStar() {
        ShopLocationFragment fragment = nearMe();
        fixAtShibuya();
        // Five shops come back around the reading.
        waitUntil("the shop list", () -> rows(fragment.getView(), R.id.shop_recycler_view).size() == 5);

        List<View> rows = rows(fragment.getView(), R.id.shop_recycler_view);
        assertEquals("アウトドアショップ 渋谷店", text(rows.get(0), R.id.shop_name));
        // The Shibuya shop sits at the reading itself, so its distance is 0 in metres; the farther
        // Shinjuku row is given in km.
        assertEquals("0", text(rows.get(0), R.id.distance));
        assertEquals("m", text(rows.get(0), R.id.distance_unit));
        assertEquals("営業時間:11:00-20:00", text(rows.get(0), R.id.shop_open_time));
        assertEquals("マイストアに登録", text(rows.get(0), R.id.btn_register_mystore));
        // Shinjuku: duty-free icon after the name
        CharSequence second = ((android.widget.TextView) rows.get(1).findViewById(R.id.shop_name)).getText();
        assertTrue(second.toString().startsWith("大型スポーツ館 新宿店"));
        // The duty-free mark is an ImageSpan inside the name text, and exactly one is expected.
        assertEquals(1, ((Spanned) second).getSpans(0, second.length(), ImageSpan.class).length);
        assertEquals("km", text(rows.get(1), R.id.distance_unit));
        // The fifth and last row is the Yokohama shop; trim() drops whitespace around its name.
        assertEquals("スポーツストア 横浜店", text(rows.get(4), R.id.shop_name).trim());

        GoogleMap miniMap = map(fragment.getChildFragmentManager());
        List<Marker> pins = miniMap.getMarkers();
        assertEquals(5, pins.size());
        // The first pin matches the first row: its tag is the Shibuya record S005, drawn with
        // pin_mift.
        assertEquals("S005", ((ShopService.Shop) pins.get(0).getTag()).getShop_cd());
        assertEquals(R.drawable.pin_mift, pins.get(0).getIcon().getResourceId());
        // The camera centres on the reading, not on a shop.
        assertEquals(new LatLng(35.658, 139.7016), miniMap.getCameraPosition().target);

        // The server id is issued only now, just before the row's star is tapped.
        ShopScreens.issuePopinfoId();
        rows.get(0).findViewById(R.id.btn_register_mystore).performClick();
        // The row's own star button changes its label once the server answers.
        waitUntil("the row's star", () -> "マイストアへ登録済".equals(text(rows.get(0), R.id.btn_register_mystore)));
    }

    /**
     * Leaving the page before the first fix stops the wait for it (no timeout comes later), and
     * coming back waits again: the fix that then arrives is searched.
     */
    @Test
    public void aPauseBeforeTheFirstFixStopsTheTimeoutAndAResumeWaitsForTheFixAgain() throws Exception {
        ShopLocationFragment fragment = nearMe();

        // Pausing before any reading arrives should stop the wait for one.
        Screens.main().pause();
        Thread.sleep(13000);   // past the 10 s timeout's last tick
        Screens.idle();
        // Had the 10 s timeout still run, it would have shown this toast.
        assertFalse(ShadowToast.showedToast("位置情報を取得できませんでした。"));

        // After resume a new wait begins, and the reading sent now is the one searched.
        Screens.main().resume();
        fixAtShibuya();
        // The Shibuya shop in the first row shows the list came from this reading.
        waitUntil("the shops near the fix", () -> !rows(fragment.getView(), R.id.shop_recycler_view).isEmpty()
                && text(rows(fragment.getView(), R.id.shop_recycler_view).get(0), R.id.shop_name).equals("アウトドアショップ 渋谷店"));
    }

    /**
     * Without a location the default centre is searched; a tap on the mini map opens the
     * full map with pins for the shops around that centre.
     */
    @Test
    public void miniMapTapOpensFullMapWithPinsAroundTheDefaultCentre() {
        // No permission or GPS is set up here, so the screen has no location and searches the
        // default centre.
        MainActivity activity = startMain();
        activity.findViewById(R.id.btn_search_store).performClick();
        Screens.idle();
        ShopLocationFragment fragment = (ShopLocationFragment) content(activity);
        waitUntil("the shop list", () -> !rows(fragment.getView(), R.id.shop_recycler_view).isEmpty());
        // The Kanda shop comes first around the default centre.
        assertEquals("スポーツストア 神田店", text(rows(fragment.getView(), R.id.shop_recycler_view).get(0), R.id.shop_name).trim());

        // A click on the map fragment's view starts MapsActivity, which is then built from that
        // intent so it runs.
        fragment.getChildFragmentManager().findFragmentById(R.id.map).getView().performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), opened.getComponent().getClassName());
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, opened).setup().get();
        GoogleMap fullMap = map(maps.getSupportFragmentManager());
        // Pins are added later on the full map too, so their count is polled.
        waitUntil("the pins", () -> fullMap.getMarkers().size() == 5);

        assertEquals(new LatLng(35.688622, 139.772037), fullMap.getCameraPosition().target);
        // The zoom must be exactly 13, with no tolerance.
        assertEquals(13f, fullMap.getCameraPosition().zoom, 0f);
        assertEquals("スポーツストア 神田店", fullMap.getMarkers().get(0).getTitle());
        assertEquals("大型スポーツ館 新宿店", fullMap.getMarkers().get(1).getTitle());
        // Pin icons differ by shop: the Shinjuku pin uses pin_depo, while the Shibuya pin in the
        // first test uses pin_mift.
        assertEquals(R.drawable.pin_depo, fullMap.getMarkers().get(1).getIcon().getResourceId());
    }
}
