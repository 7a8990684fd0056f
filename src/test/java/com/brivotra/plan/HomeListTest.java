/*
 * Exercises the home plan list through its rows string, where each section appears as a sign, a
 * name and a count followed by its visible titles. A '-' sign marks an expanded section and '+' a
 * collapsed one whose titles are hidden. Plans are saved either through the editor or straight
 * through the PlanScreenCase helpers, and home.pause().resume() makes the home screen show them.
 * The second test checks the launch extra and that each menu item opens its screen.
 */
package com.brivotra.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.model.TaskRecord;

import com.brivotra.plan.activity.MainActivity;
import com.brivotra.plan.activity.PlanEditActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeListTest extends PlanScreenCase {

    @Test
    public void savedPlanShowsUnderItsScopeTabAndViewModesGroupAndCollapse() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        settle();
        ListView list = main.findViewById(R.id.lv_plan);
        LinearLayout tabs = main.findViewById(R.id.ll_scope_tabs);
        // With no plans stored, the scope tab strip is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.hsv_scope_tabs).getVisibility());

        shadowOf(main).clickMenuItem(R.id.action_add_plan);
        Intent add = shadowOf(main).getNextStartedActivity();
        PlanEditActivity edit = Robolectric.buildActivity(PlanEditActivity.class, add).setup().get();
        ((EditText) edit.findViewById(R.id.et_task_title)).setText("Week B");
        ((Spinner) edit.findViewById(R.id.sp_scope_type)).setSelection(1);
        shadowOf(edit).clickMenuItem(R.id.action_save_plan);
        settle();
        assertTrue(edit.isFinishing());
        home.pause().resume();
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.hsv_scope_tabs).getVisibility());
        assertEquals("-open:1,Week B", rows(list));

        // Adds a day plan and a completed week plan. Only the two scopes in use get tabs, and the
        // week tab stays selected.
        save(draft("Day A", 0, day(1)));
        TaskRecord done = draft("Week C", 1, day(2));
        done.completedFlag = true;
        done.completedTime = System.currentTimeMillis();
        save(done);
        home.pause().resume();
        settle();
        assertEquals(2, tabs.getChildCount());
        assertEquals("-open:1,Week B,-done:1,Week C", rows(list));
        assertTrue(tabs.getChildAt(1).isSelected());
        // Switching to the day tab shows only Day A. Week C stays in the done section of the week
        // tab.
        tabs.getChildAt(0).performClick();
        settle();
        assertEquals("-open:1,Day A", rows(list));
        assertTrue(tabs.getChildAt(0).isSelected());
        tabs.getChildAt(1).performClick();
        settle();
        // Clicking a section header collapses that section, and in tab mode the rows hide their
        // scope tag. After recreate, both the collapsed state and the selected tab come back.
        row(list, "done").performClick();
        settle();
        assertEquals("-open:1,Week B,+done:1", rows(list));
        assertEquals(View.GONE, row(list, "Week B").findViewById(R.id.tv_plan_scope_tag).getVisibility());
        main = home.recreate().get();
        settle();
        list = main.findViewById(R.id.lv_plan);
        tabs = main.findViewById(R.id.ll_scope_tabs);
        assertEquals("-open:1,Week B,+done:1", rows(list));
        assertTrue(tabs.getChildAt(1).isSelected());

        LinearLayout modes = main.findViewById(R.id.ll_view_modes);
        // View mode 1 is stored in settings and hides the tabs. It nests open and done sections
        // inside one section per scope, and the week count covers both of its plans. Collapsing
        // week hides everything under it.
        modes.getChildAt(1).performClick();
        settle();
        assertEquals(1, app.settingsStore.getHomeViewMode());
        assertEquals(View.GONE, main.findViewById(R.id.hsv_scope_tabs).getVisibility());
        assertEquals("-day:1,-open:1,Day A,-week:2,-open:1,Week B,+done:1", rows(list));
        row(list, "week").performClick();
        settle();
        assertEquals("-day:1,-open:1,Day A,+week:2", rows(list));

        // View mode 2 drops the scope grouping. All open plans appear together, each with its
        // scope tag shown, and collapsing open leaves done expanded.
        modes.getChildAt(2).performClick();
        settle();
        assertEquals("-open:2,Day A,Week B,-done:1,Week C", rows(list));
        TextView tag = row(list, "Week B").findViewById(R.id.tv_plan_scope_tag);
        assertEquals(View.VISIBLE, tag.getVisibility());
        assertEquals(app.getString(R.string.scope_week), tag.getText().toString());
        row(list, "open").performClick();
        settle();
        assertEquals("+open:2,-done:1,Week C", rows(list));
    }

    @Test
    public void taskIdExtraOpensEditorAndMenuOpensEachScreen() {
        TaskRecord t = save(draft("Open me", 0, day(1)));
        // extra_task_id makes the home screen start the editor for that task right away.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("extra_task_id", t.taskId)).setup().get();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(PlanEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(t.taskId, edit.getLongExtra("extra_task_id", 0));
        settle();

        shadowOf(main).clickMenuItem(R.id.action_add_plan);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(PlanEditActivity.class.getName(), add.getComponent().getClassName());
        // The add item passes a default scope of 0.
        assertEquals(0, add.getIntExtra("extra_default_scope_type", -1));
        // items and screens are parallel arrays: entry i must start the activity named at index i.
        int[] items = {R.id.action_today_focus, R.id.action_goals, R.id.action_quadrant,
                R.id.action_pomodoro, R.id.action_review, R.id.action_settings};
        String[] screens = {"TodayFocusActivity", "GoalListActivity", "QuadrantActivity",
                "PomodoroActivity", "ReviewActivity", "SettingsActivity"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals("com.brivotra.plan.activity." + screens[i],
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
