/*
 * Stand-in for the app's host (an Android device and its launcher), played by Robolectric: it starts the
 * stand-in server, opens the activity of the manifest's MAIN/LAUNCHER intent filter in the manifest's
 * Application, runs the main looper in step with the clock, opens each activity the app starts, and once
 * the top page shows its data saves a picture of the screen to target/screen.png (-Dscreen=<file> names
 * another). It is the README's start command, not one of the tests (compiled as test code, see app/pom.xml).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import jp.sellevio.m.groupapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi") // a phone's screen
public class StartApp {

    private static final long STEP = 50;

    @Test
    public void start() throws Exception {
        standin.Server.start();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<? extends Activity> shown = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        long end = System.currentTimeMillis() + 60000;
        while (!topPageShown(shown.get())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no top page within 60 s; showing " + shown.get());
            }
            run(STEP);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && app.getPackageManager().resolveActivity(next, 0) == null) {
                System.out.println("host: no activity of the app, left to the system: " + next);
            } else if (next != null) {
                ActivityController<? extends Activity> last = shown;
                last.pause();
                shown = open(next);
                last.stop();
                if (last.get().isFinishing()) {
                    last.destroy();
                }
            }
        }
        run(2000); // the images on their way
        File file = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        View screen = shown.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("host: " + shown.get().getClass().getName() + " shows the top page; screen saved to " + file);
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The main looper runs as long as the clock does. */
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += STEP) {
            Thread.sleep(STEP);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
        }
    }

    /** The top page shows: its content is revealed, with information slides, categories and brands. */
    private static boolean topPageShown(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return false;
        }
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            View page = fragment.getView();
            ViewPager slides = page == null ? null : (ViewPager) page.findViewById(R.id.information_view_pager);
            if (slides != null) {
                RecyclerView categories = page.findViewById(R.id.category_recycler_view);
                RecyclerView brands = page.findViewById(R.id.brand_recycler_view);
                return page.findViewById(R.id.scroll_view).isShown() && slides.getAdapter().getCount() > 0
                        && categories.getAdapter().getItemCount() > 0 && brands.getAdapter().getItemCount() > 0;
            }
        }
        return false;
    }
}
