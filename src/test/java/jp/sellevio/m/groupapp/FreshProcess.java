package jp.sellevio.m.groupapp;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jp.lanbetia.userinsight.UserInsight;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.sellevio.m.groupapp.eventbus.RxBus;
import jp.sellevio.m.groupapp.eventbus.RxBusProvider;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * Robolectric runs every test in one process, while the app sets some state once per process
 * (Picasso's singleton, in AlpenGroupApplication.onCreate; the analytics singleton and its uuid,
 * which hold the session, user id and referrer; Timber's planted trees; the push SDK's
 * PreferenceStore, which keeps the first context's preferences; the app's event bus, to which the
 * activities of earlier tests stay subscribed). Before each test's Application is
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
                for (String name : new String[] {"instance", "uuid"}) {
                    Field field = UserInsight.class.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(null, null);
                }
                for (String name : new String[] {"preferences", "editor"}) {
                    Field field = PreferenceStore.class.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(null, null);
                }
                // the push SDK's other caches: manifest meta-data, app callback, database helpers, opt-in host
                for (String name : new String[] {"common.MetaDataReader.metaData", "common.CallbackDispatcher.callback",
                        "common.PopinfoDatabase.instance", "device.TriggerDatabase.instance",
                        "event.EventDatabase.instance", "common.OptInFragment.activity",
                        "device.WifiScanManager.wifiLock"}) {
                    int dot = name.lastIndexOf('.');
                    Field field = Class.forName("jp.quavalor.popinfo.sdk." + name.substring(0, dot))
                            .getDeclaredField(name.substring(dot + 1));
                    field.setAccessible(true);
                    field.set(null, null);
                }
                // timers an earlier test's screens left running (e.g. the top page's slide timer)
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getClass().getName().equals("java.util.TimerThread")) {
                        Field queue = thread.getClass().getDeclaredField("queue");
                        Field scheduling = thread.getClass().getDeclaredField("newTasksMayBeScheduled");
                        queue.setAccessible(true);
                        scheduling.setAccessible(true);
                        Object tasks = queue.get(thread);
                        Method clear = tasks.getClass().getDeclaredMethod("clear");
                        clear.setAccessible(true);
                        synchronized (tasks) {
                            scheduling.set(thread, false);
                            clear.invoke(tasks);
                            tasks.notify();
                        }
                    }
                }
                Field subject = RxBus.class.getDeclaredField("mSubject");
                subject.setAccessible(true);
                subject.set(RxBusProvider.INSTANCE.getInstance(), PublishSubject.create());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            Timber.uprootAll();
        }
        applicationCreated = true;
    }
}
