/*
 * Checks the home-screen widget from two sides: the provider's summary counts and the list rows
 * that PlanWidgetRemoteViewsService's factory builds. The test stores a goal and a mix of overdue,
 * due-today, habit, completed and cancelled plans, binds widget id 7 to PlanWidgetProvider and
 * sends the update broadcast. It then drives the factory directly, checking the rows' text and
 * order and, through tap(), which activity each row opens. Finally, it adds one more plan to show
 * that the list is capped at six rows, with the last row summing up the rest.
 */
package com.brivotra.plan.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import app.model.TaskBrief;
import app.model.TaskRecord;
import app.store.DateUtils;

import com.brivotra.plan.AppTestCase;
import com.brivotra.plan.R;
import com.brivotra.plan.activity.GoalDetailActivity;
import com.brivotra.plan.activity.PlanEditActivity;
import com.brivotra.plan.activity.TodayFocusActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTestCase {

    /**
     * Returns the new row's id from insertTask; a completed plan gets the current time as its
     * completion time and an open one gets 0.
     */
    private long plan(String title, String due, long goalId, boolean habit, boolean done) {
        TaskRecord t = new TaskRecord();
        t.title = title;
        t.scopeAnchorDate = t.scopeStartDate = t.scopeEndDate = t.dueDate = due;
        t.goalId = goalId;
        t.habitFlag = habit;
        t.completedFlag = done;
        t.completedTime = done ? System.currentTimeMillis() : 0;
        return app.planRepository.insertTask(t);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The host applies a list item as a collection child; a tap sends the list's template
     * PendingIntent filled in with the row's intent.
     */
    private Intent tap(RemoteViews item, View list) throws Exception {
        item.addFlags(2);
        View row = item.apply(app, new FrameLayout(app));
        // The applied row carries its fill-in intent as a RemoteResponse tag, and the first
        // element of its launch options is that intent.
        Intent fillIn = ((RemoteViews.RemoteResponse) row.getTag(
                com.android.internal.R.id.fillInIntent)).getLaunchOptions(row).first;
        ((PendingIntent) list.getTag()).send(app, 0, fillIn);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void widgetShowsCountsAndRowsWithClickIntents() throws Exception {
        String today = DateUtils.today();
        TaskBrief goal = new TaskBrief();
        goal.title = "Run a marathon";
        goal.level = 1;
        long goalId = app.goalRepository.insertGoal(goal);
        String yesterday = DateUtils.addDays(today, -1);
        long late = plan("Late", yesterday, goalId, false, false);
        for (int i = 0; i < 3; i++) plan("Today" + i, today, 0, false, false);
        plan("Walk", today, 0, true, false);
        plan("Done", today, 0, false, true);
        // The cancelled plan is left out of both counts and of the list.
        app.planRepository.setCancelled(plan("Cancelled", today, 0, false, false), true, 1);

        // The host shows the initial layout, then the system sends the update broadcast.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        ComponentName provider = new ComponentName(app, PlanWidgetProvider.class);
        widgets.bindAppWidgetId(7, provider);
        AppWidgetManager.getInstance(app).updateAppWidget(7,
                new RemoteViews(app.getPackageName(), R.layout.widget_plan_summary));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
        settle();
        // Counts worked out from the data: open = Late + Today0..2 + Walk = 5, and completed =
        // Done = 1; the goal, the cancelled plan and the completed plan are not counted as open.
        assertEquals("待办 5 · 已完成 1", text(widgets.getViewFor(7), R.id.tv_widget_counts));

        RemoteViewsFactory factory = Robolectric.buildService(PlanWidgetRemoteViewsService.class)
                .create().get().onGetViewFactory(new Intent());
        factory.onDataSetChanged();
        // Expected order: the goal first, then the overdue plan with its date, then today's plans
        // in reverse insertion order (Today2 before Today0), and the habit last.
        String[] expected = {"Run a marathon|目标 · 进度 0%", "Late|计划 · 逾期 " + yesterday,
                "Today2|计划 · 今日到期", "Today1|计划 · 今日到期", "Today0|计划 · 今日到期",
                "Walk|计划 · 待打卡"};
        assertEquals(6, factory.getCount());
        for (int i = 0; i < 6; i++) {
            View row = factory.getViewAt(i).apply(app, new FrameLayout(app));
            assertEquals(expected[i],
                    text(row, R.id.widget_row_title) + "|" + text(row, R.id.widget_row_meta));
        }
        View list = widgets.getViewFor(7).findViewById(R.id.widget_list);
        Intent started = tap(factory.getViewAt(0), list);
        assertEquals(GoalDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(goalId, started.getLongExtra("extra_goal_id", 0));
        started = tap(factory.getViewAt(1), list);
        assertEquals(PlanEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(late, started.getLongExtra("extra_task_id", 0));

        // Adding "Later" makes seven items. The count stays at 6: five items are shown, and the
        // sixth row becomes "还有 2 项" (two more), which opens TodayFocusActivity.
        plan("Later", today, 0, false, false);
        factory.onDataSetChanged();
        assertEquals(6, factory.getCount());
        View more = factory.getViewAt(5).apply(app, new FrameLayout(app));
        assertEquals("还有 2 项", text(more, R.id.widget_row_title));
        assertEquals(TodayFocusActivity.class.getName(),
                tap(factory.getViewAt(5), list).getComponent().getClassName());
        // A position past the last row gives null.
        assertNull(factory.getViewAt(6));
    }
}
