package jp.sellevio.m.groupapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.view.mystore.MyStoreListFragment;
import jp.sellevio.m.groupapp.view.top.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObservableScrollViewBottomListenerTest {

	/**
	 * The my-store screen as the footer opens it: its ten slots are taller than the screen, and
	 * MainActivity's footer menu follows the scrolling of the screen's ObservableScrollView.
	 */
	@Test
	public void myStoreListFooterHidesOnScrollDownAndComesBackOnScrollUpAndAtTheBottom() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.btn_my_store).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		MyStoreListFragment fragment = (MyStoreListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
		ObservableScrollView scrollView = fragment.getView().findViewById(R.id.scroll_view);
		View footer = activity.findViewById(R.id.footer_menu);
		assertEquals(View.VISIBLE, footer.getVisibility());

		scrollView.scrollTo(0, 40);
		assertEquals(View.GONE, footer.getVisibility());

		scrollView.scrollTo(0, 20);
		assertEquals(View.VISIBLE, footer.getVisibility());

		scrollView.scrollTo(0, 40);
		scrollView.scrollTo(0, Integer.MAX_VALUE / 2);
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertNotNull(footer.getAnimation());
	}
}
