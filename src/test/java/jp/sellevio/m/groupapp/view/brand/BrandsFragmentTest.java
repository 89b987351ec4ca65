/*
 * Opens the brands tab of MainActivity, checks its title and list size, then taps two brands and
 * checks the web pages they open, in tap order.
 */
package jp.sellevio.m.groupapp.view.brand;

import static jp.sellevio.m.groupapp.view.top.Screens.idle;
import static jp.sellevio.m.groupapp.view.top.Screens.started;
import static jp.sellevio.m.groupapp.view.top.Screens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.view.top.MainActivity;
import jp.sellevio.m.groupapp.view.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrandsFragmentTest {

    /** The brands tab lists data/brand.json; a tap on a brand's logo opens its web page. */
    @Test
    public void brandsTabListsBrandsAndOpensTheirPages() {
        MainActivity activity = startMain(null);
        // The tab at index 2 takes entry 1 of header_menu_titles, so that array runs one behind
        // the tab positions.
        TabLayout.Tab tab = ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2);
        assertEquals(activity.getResources().getStringArray(R.array.header_menu_titles)[1], tab.getText().toString());
        tab.select();
        idle();

        // The page is looked up by its tab's index, which relies on the fragment manager listing
        // the pages in tab order.
        Fragment page = activity.getSupportFragmentManager().getFragments().get(2);
        assertTrue(page instanceof BrandsFragment);
        RecyclerView list = page.getView().findViewById(R.id.brand_recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());

        // One tap on the second row's logo and one on the third row itself, both queued before
        // idle; rows 1 and 2 give B002 and B003, in that order.
        list.getChildAt(1).findViewById(R.id.brand_image).performClick();
        list.getChildAt(2).performClick();
        idle();
        List<Intent> started = started();
        assertEquals(2, started.size());
        assertEquals(WebActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/web/brand/B002/", started.get(0).getStringExtra("url"));
        assertEquals("http://127.0.0.1:18080/web/brand/B003/", started.get(1).getStringExtra("url"));
    }
}
