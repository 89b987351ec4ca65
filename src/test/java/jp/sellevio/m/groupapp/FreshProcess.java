package jp.sellevio.m.groupapp;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric runs every test in one process, while the app sets some state once per process
 * (Picasso's singleton, in AlpenGroupApplication.onCreate). Before each test's Application is
 * created this clears what the test before it set, as a new process would. Registered in
 * META-INF/services; loaded in the sandbox, so the flag below is per sandbox.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    private static boolean applicationCreated;

    @Override
    public void onSetupApplicationState() {
        if (applicationCreated) {
            try {
                Field singleton = Picasso.class.getDeclaredField("singleton");
                singleton.setAccessible(true);
                singleton.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        applicationCreated = true;
    }
}
