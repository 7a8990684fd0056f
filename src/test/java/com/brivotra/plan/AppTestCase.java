package com.brivotra.plan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.JobIntentService;

import app.store.DatabaseHelper;

import com.brivotra.plan.activity.BaseActivity;
import com.brivotra.plan.activity.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Each test starts from the MyApplication that Robolectric creates from the manifest, with a fresh
 * database: statics the app keeps across Application instances are reset here, in test code only.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected MyApplication app;

    @Before
    public void useFreshApplication() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // BaseActivity copies the instance in a static initializer that ran in an earlier test.
        BaseActivity.app = app;
        settle();
    }

    @After
    public void resetStatics() throws Exception {
        settle();
        DatabaseHelper helper = (DatabaseHelper) staticField(DatabaseHelper.class, "instance").get(null);
        if (helper != null) helper.close();
        staticField(DatabaseHelper.class, "instance").set(null, null);
        ((Map<?, ?>) staticField(JobIntentService.class, "sClassWorkEnqueuer").get(null)).clear();
    }

    /** Waits for the app's worker threads and runs what they posted to the main thread. */
    protected static void settle() {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                String name = t.getName();
                if (t.isAlive() && (name.startsWith("Thread-") || name.equals("plan-maintenance"))) {
                    busy = true;
                }
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        throw new AssertionError("app threads did not finish");
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
