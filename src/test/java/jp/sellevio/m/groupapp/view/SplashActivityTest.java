package jp.sellevio.m.groupapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.github.salomonbrys.kodein.TypesKt;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.time.Duration;

import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.sellevio.m.groupapp.AlpenGroupApplication;
import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.log.ReleaseTree;
import jp.sellevio.m.groupapp.view.top.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Retrofit;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * The manifest's launcher in the manifest's Application: the Application has built Kodein, Picasso's
	 * singleton and Timber's ReleaseTree, the push SDK counts the session from the first resume, the
	 * analytics session has started, and after 1 s the splash opens MainActivity and finishes.
	 */
	@Test
	public void launcherOpensMainActivityAfterOneSecond() throws Exception {
		standin.Server.start();
		AlpenGroupApplication app = (AlpenGroupApplication) RuntimeEnvironment.getApplication();
		Field picasso = Picasso.class.getDeclaredField("singleton");
		picasso.setAccessible(true);
		assertNotNull(picasso.get(null));
		assertEquals(1, Timber.treeCount());
		assertTrue(Timber.forest().get(0) instanceof ReleaseTree);
		Retrofit api = app.getKodein().Instance(TypesKt.TT(Retrofit.class), "Api");
		assertEquals(app.getString(R.string.api_url), api.baseUrl().toString());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		assertTrue(PreferenceStore.getBooleanPref(app, "popinfo_session_start"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		Robolectric.buildActivity(MainActivity.class, next).setup();
		assertTrue(app.isMainActivityCreated());

		// the analytics session has started: only a start with the app's id draws a session id
		assertEquals(12, app.getSharedPreferences("com.userlocal.userinsight", Context.MODE_PRIVATE).getString("session_id", "").length());
	}
}
