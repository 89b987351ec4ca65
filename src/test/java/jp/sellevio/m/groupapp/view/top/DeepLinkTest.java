package jp.sellevio.m.groupapp.view.top;

import static jp.sellevio.m.groupapp.view.top.Screens.content;
import static jp.sellevio.m.groupapp.view.top.Screens.idle;
import static jp.sellevio.m.groupapp.view.top.Screens.started;
import static jp.sellevio.m.groupapp.view.top.Screens.startedOne;
import static jp.sellevio.m.groupapp.view.top.Screens.startMain;
import static jp.sellevio.m.groupapp.view.top.Screens.startMainLoaded;
import static jp.sellevio.m.groupapp.view.top.Screens.topPage;
import static jp.sellevio.m.groupapp.view.top.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.view.item.SearchActivity;
import jp.sellevio.m.groupapp.view.mystore.MyStoreListFragment;
import jp.sellevio.m.groupapp.view.news.PopInfoListFragment;
import jp.sellevio.m.groupapp.view.shop.ShopLocationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Only slides the ViewPager currently holds as children are searched, which is why the test
     * moves the current item first so the wanted slide exists.
     */
    private static void tapSlide(ViewPager slides, String title) {
        for (int i = 0; i < slides.getChildCount(); i++) {
            View slide = slides.getChildAt(i);
            if (((TextView) slide.findViewById(R.id.information_title)).getText().toString().equals(title)) {
                // The click goes to the slide's image view, not its title.
                slide.findViewById(R.id.information_image).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no slide " + title);
    }

    /**
     * groupapp://appgoto/... links in the running app (from the top page's slides and through
     * transitionScreen, as news pages use it): each path opens its screen, an unknown path nothing;
     * and with no MainActivity running, the link starts MainActivity with the event, which it
     * replays once its tabs are laid out.
     */
    @Test
    public void appLinksOpenTheirScreens() {
        MainActivity activity = startMainLoaded();
        TopFragment top = topPage(activity);
        ViewPager slides = top.getView().findViewById(R.id.information_view_pager);
        // Moving to item 1 makes the pager create the slide that holds the news title.
        slides.setCurrentItem(1);
        idle();
        tapSlide(slides, "新着のお知らせ");
        Fragment news = content(activity);
        assertTrue(news instanceof PopInfoListFragment);
        // A non-null adapter on the news list is taken as the sign that its data has loaded.
        waitUntil("the news list", () -> ((RecyclerView) news.getView().findViewById(R.id.news_list_recycler_view)).getAdapter() != null);
        // No idle follows the top button; the idle after setCurrentItem runs both steps.
        activity.findViewById(R.id.btn_top).performClick();
        slides.setCurrentItem(2);
        idle();
        tapSlide(slides, "近くの店舗を探す");
        assertTrue(content(activity) instanceof ShopLocationFragment);

        // With false, the link is handled inside the running activity.
        top.transitionScreen("groupapp://appgoto/mystore", false);
        idle();
        assertTrue(content(activity) instanceof MyStoreListFragment);
        // A trailing slash and a foreign scheme must both leave the screen as it was; one idle
        // covers both calls before the check.
        top.transitionScreen("groupapp://appgoto/news/", false);
        top.transitionScreen("otherapp://appgoto/news", false);
        idle();
        assertTrue(content(activity) instanceof MyStoreListFragment);
        // The top path shows the tab pager and hides the content container instead of pushing a
        // fragment.
        top.transitionScreen("groupapp://appgoto/top", false);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs_pager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content_fragment).getVisibility());
        // The item path starts SearchActivity rather than a fragment, so it is checked through the
        // started activity.
        top.transitionScreen("groupapp://appgoto/item", false);
        idle();
        assertEquals(SearchActivity.class.getName(), startedOne().getComponent().getClassName());

        // No idle is needed before startedOne, because the shadow records an activity start as
        // soon as it is made.
        top.transitionScreen("groupapp://appgoto/news", true);
        Intent start = startedOne();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // Screens.startMain builds a second MainActivity from that intent and replaces the
        // controller that Screens.main() returns.
        MainActivity started = startMain(start);
        waitUntil("the replayed event", () -> content(started) instanceof PopInfoListFragment);
        // The replayed news screen covers the tabs, so the pager is gone.
        assertEquals(View.GONE, started.findViewById(R.id.tabs_pager).getVisibility());
        // content(started) is read again on each poll, so the check follows whichever news
        // fragment is current.
        waitUntil("its news list", () -> ((RecyclerView) content(started).getView().findViewById(R.id.news_list_recycler_view)).getAdapter() != null);
    }
}
