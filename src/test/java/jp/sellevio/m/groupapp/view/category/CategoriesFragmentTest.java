/*
 * Opens the categories tab of MainActivity, checks the Japanese and English titles its rows bind,
 * then taps two rows and checks each opens WebActivity with that category's page.
 */
package jp.sellevio.m.groupapp.view.category;

import static jp.sellevio.m.groupapp.view.top.Screens.idle;
import static jp.sellevio.m.groupapp.view.top.Screens.started;
import static jp.sellevio.m.groupapp.view.top.Screens.startMain;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.List;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.view.top.MainActivity;
import jp.sellevio.m.groupapp.view.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoriesFragmentTest {

    /** The categories tab lists data/category.json; a tap opens that category's web page. */
    @Test
    public void categoriesTabListsCategoriesAndOpensTheirPages() {
        MainActivity activity = startMain(null);
        // Tab 1 takes entry 0 of header_menu_titles: the array runs one behind the tab positions,
        // as for the brands tab at index 2.
        TabLayout.Tab tab = ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1);
        assertEquals(activity.getResources().getStringArray(R.array.header_menu_titles)[0], tab.getText().toString());
        tab.select();
        idle();

        Fragment page = activity.getSupportFragmentManager().getFragments().get(1);
        RecyclerView list = page.getView().findViewById(R.id.category_recycler_view);
        assertEquals(4, list.getAdapter().getItemCount());
        // getChildAt counts laid-out rows, so rows 0 and 2 are read from views already on screen.
        assertEquals("ゴルフ", ((TextView) list.getChildAt(0).findViewById(R.id.category_title_ja)).getText().toString());
        assertEquals("RUNNING", ((TextView) list.getChildAt(2).findViewById(R.id.category_title_en)).getText().toString());

        // Both a tap on the whole of row 0 and one on row 3's name area open a page; with this
        // data the URL's code is the row position plus one, 0 giving 01 and 3 giving 04.
        list.getChildAt(0).performClick();
        list.getChildAt(3).findViewById(R.id.category_name_area).performClick();
        idle();
        // Index 0 and 1 are matched to the two taps in the order they were made.
        List<Intent> started = started();
        assertEquals(2, started.size());
        assertEquals(WebActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/web/category/01/", started.get(0).getStringExtra("url"));
        assertEquals("http://127.0.0.1:18080/web/category/04/", started.get(1).getStringExtra("url"));
    }
}
