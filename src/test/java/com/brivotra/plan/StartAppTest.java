/*
 * Resolves the launcher entry point the way a home screen does: it asks the package manager for
 * MAIN/LAUNCHER activities in the app's own package, expects exactly one, and expects it to be
 * MainActivity. It then starts that class by name with the same intent. It checks the application
 * singleton, the repositories, three notification channels and the visible empty-list view.
 * Finally, collectTexts walks the window's view tree depth-first to print the text the screen
 * shows.
 */
package com.brivotra.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivotra.plan.activity.MainActivity;
import com.brivotra.plan.activity.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * The README's start command: starts the app the way a launcher does and prints what the main
 * screen shows.
 */
public class StartAppTest extends AppTestCase {

    @Test
    public void launcherStartsMainScreenWithEmptyPlanList() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        String name = found.get(0).activityInfo.name;
        assertEquals(MainActivity.class.getName(), name);

        // The class is loaded from the resolved name rather than named directly, so what starts is
        // whatever the manifest declares; asSubclass throws if that class is not an Activity.
        Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                launch).setup().get();
        settle();

        assertSame(app, MyApplication.getInstance());
        assertTrue(app.planRepository != null && app.goalRepository != null && app.habitLogRepository != null);
        // App startup is expected to have created exactly three notification channels.
        assertEquals(3, ((NotificationManager) app.getSystemService(NotificationManager.class))
                .getNotificationChannels().size());
        View empty = screen.findViewById(R.id.tv_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());

        StringBuilder shown = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), shown);
        System.out.println("Started " + app.getClass().getSimpleName() + " and " + name
                + "; the main screen shows:" + shown);
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree, because
        // none of its children can be seen either.
        if (view.getVisibility() != View.VISIBLE) return;
        // Any TextView subclass with non-empty text counts, for example a Button. Each text is
        // added on its own indented, bracketed line, so a label "Plans" adds "\n  [Plans]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
