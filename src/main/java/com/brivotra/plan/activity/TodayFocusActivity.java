/*
 * Builds one cross-goal to-do list for today from three queries: overdue tasks, tasks due today
 * and habits not yet checked in. It also handles row taps and the long-press action menu. reload()
 * runs the queries on a worker thread and turns each non-empty result into a labelled section
 * through addSection. It then swaps the rows into the adapter on the UI thread and refreshes the
 * home-screen widget. Every action handler writes through the shared data helpers from
 * BaseActivity and then calls reload(), which merges overlapping requests using the loading and
 * reloadPending flags; a task's taskId serves as its identifier throughout.
 */
package com.brivotra.plan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.model.TaskBrief;
import app.model.TaskRecord;
import app.plan.adapter.PlanAdapter;
import app.plan.data.HabitLogDataHelper;
import app.plan.data.ReminderScheduler;
import app.store.DateUtils;
import app.store.NotificationHelper;

import com.brivotra.plan.R;
import com.brivotra.plan.widget.PlanWidgetProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局待办总览：逾期、今日计划、待打卡。
 */
public class TodayFocusActivity extends BaseActivity implements PlanAdapter.PlanListener, PlanActionDialog.PlanActionListener {

    private ListView listView;
    private TextView emptyView;
    private PlanAdapter adapter;
    /**
     * Backing list handed to the adapter; it is only cleared and refilled on the UI thread, once
     * per finished load.
     */
    private final List<PlanAdapter.PlanItem> items = new ArrayList<>();
    /**
     * True while a load thread is running; cleared on the UI thread when that load's results
     * arrive.
     */
    private boolean loading;
    /**
     * Set when reload() is called during a running load, so that one more load starts after the
     * current one instead of two running at once; several requests in the meantime collapse into a
     * single extra load.
     */
    private boolean reloadPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_focus);

        listView = findViewById(R.id.lv_focus);
        emptyView = findViewById(R.id.tv_focus_empty);

        // The activity is both the context and the PlanListener, so row clicks and toggles come
        // back to the handler methods below.
        adapter = new PlanAdapter(this, this);
        listView.setAdapter(adapter);

        setupActionBar();
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.title_today_focus);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made in PlanEditActivity or PomodoroActivity
        // once the user returns here.
        reload();
    }

    /**
     * Appends one header plus one row per record; an empty list adds nothing, so with no overdue
     * tasks there is no overdue header at all. The header carries records.size() as its count.
     */
    private void addSection(final List<PlanAdapter.PlanItem> target,
                            final Map<Long, String> goalTitleById,
                            final String label,
                            final List<TaskRecord> records,
                            final String today) {
        if (records.isEmpty()) return;
        target.add(PlanAdapter.PlanItem.createLabelHeader(label, records.size()));
        for (int i = 0; i < records.size(); i++) {
            TaskRecord task = records.get(i);
            // Goals are matched by their goalId against task.goalId; a goal missing from the
            // map yields a null title, the same as a task without a goal.
            String goalTitle = task.hasGoal() ? goalTitleById.get(task.goalId) : null;
            HabitLogDataHelper.HabitStats habitStats = null;
            if (task.habitFlag) {
                // Habit stats are queried per habit row, keyed by taskId and today's date; this
                // runs on the load thread because addSection is only called from reload()'s
                // worker.
                habitStats = habitLogDao.getHabitStats(task.taskId, today);
            }
            target.add(PlanAdapter.PlanItem.createPlanItem(task, goalTitle, habitStats));
        }
    }

    private void reload() {
        // A second call while a load is running only marks a pending reload and returns.
        if (loading) { reloadPending = true; return; }
        loading = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                final String today = DateUtils.today();

                final Map<Long, String> goalTitleById = new HashMap<>();
                // The goal title map is built once per load, and all three sections share it.
                List<TaskBrief> goals = goalDao.listGoals();
                for (int i = 0; i < goals.size(); i++) {
                    TaskBrief goal = goals.get(i);
                    goalTitleById.put(goal.goalId, goal.title);
                }

                final List<PlanAdapter.PlanItem> resultHolder = new ArrayList<>();
                // Section order is fixed: overdue, due today, then pending habits. All three use
                // the same today string, so a load that spans midnight stays consistent.
                addSection(resultHolder, goalTitleById,
                        getString(R.string.label_focus_overdue),
                        planDao.listOverdueTasks(today), today);
                addSection(resultHolder, goalTitleById,
                        getString(R.string.label_focus_due_today),
                        planDao.listTasksDueOn(today), today);
                addSection(resultHolder, goalTitleById,
                        getString(R.string.label_focus_pending_habit),
                        planDao.listPendingHabits(today), today);

                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The flag is cleared before the isFinishing check, so it never stays set
                        // even when the results are dropped.
                        loading = false;
                        if (isFinishing()) return;
                        items.clear();
                        items.addAll(resultHolder);
                        adapter.setItems(items, true);
                        // The empty view appears only when all three sections were empty.
                        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                        PlanWidgetProvider.refreshAsync(TodayFocusActivity.this);
                        // A request that arrived mid-load triggers exactly one follow-up load
                        // here, started from the UI thread.
                        if (reloadPending) {
                            reloadPending = false;
                            reload();
                        }
                    }
                });
            }
        }).start();
    }

    // ---- PlanListener（全局视图，仅实现必要方法）----

    @Override public void onScopeHeaderClick(int scopeType) { }
    /**
     * The sections are built with createLabelHeader and need no header click handling in this
     * view, so both header callbacks do nothing.
     */
    @Override public void onStateHeaderClick(int scopeType, int state) { }

    // ---- 行点击 / 操作 ----

    @Override
    public void onPlanClick(TaskRecord task) {
        android.content.Intent intent = new android.content.Intent(this, PlanEditActivity.class);
        intent.putExtra("extra_task_id", task.taskId);
        startActivity(intent);
    }

    @Override
    public void onHabitToggle(final TaskRecord task, final boolean checked) {
        // The check-in write runs off the UI thread; reload() is then called back on the UI thread,
        // which owns its flags, and starts its own load thread and posts the results back.
        new Thread(new Runnable() {
            @Override public void run() {
                String today = DateUtils.today();
                if (checked) {
                    habitLogDao.checkIn(task.taskId, today);
                    // Checking in also removes any reminder notification already showing for this
                    // habit.
                    NotificationHelper.cancelReminderNotification(TodayFocusActivity.this, task.taskId);
                } else {
                    habitLogDao.cancelCheckIn(task.taskId, today);
                }
                runOnUiThread(new Runnable() {
                    @Override public void run() { reload(); }
                });
            }
        }).start();
    }

    @Override
    public void onHabitRecord(TaskRecord task) {
        CalendarDialog.show(this, habitLogDao, task.taskId, task.title);
    }

    @Override
    public void onPlanToggle(TaskRecord task, boolean checked) {
        // Stores the completion time along with the new state.
        planDao.setCompleted(task.taskId, checked, System.currentTimeMillis());
        if (checked) {
            NotificationHelper.cancelReminderNotification(this, task.taskId);
        }
        // Only one-off tasks have their scheduled reminder changed here: completing cancels it,
        // and un-completing reschedules it if the task has a reminder. Repeating tasks keep their
        // schedule.
        if (!task.isRepeating()) {
            if (checked) {
                ReminderScheduler.cancelTaskReminder(this, task);
            } else if (task.hasReminder()) {
                ReminderScheduler.scheduleReminder(this, task);
            }
        }
        reload();
    }

    @Override
    public void onPlanLongClick(TaskRecord task) {
        PlanActionDialog.show(this, task, this);
    }

    @Override
    public void startFocus(TaskRecord task) {
        android.content.Intent intent = new android.content.Intent(this, PomodoroActivity.class);
        intent.putExtra("extra_task_id", task.taskId);
        startActivity(intent);
    }

    @Override
    public void delete(final TaskRecord task) {
        planDao.deleteTask(task.taskId);
        // For repeating tasks, the reminder is also cleared on the whole chain, which
        // getRepeatChainId() anchors.
        if (task.isRepeating()) { planDao.clearReminderForChain(task.getRepeatChainId()); }
        ReminderScheduler.cancelTaskReminder(this, task);
        NotificationHelper.cancelReminderNotification(this, task.taskId);
        showToast(getString(R.string.toast_deleted));
        reload();
    }

    @Override
    public void restore(final TaskRecord task) {
        // Clearing the cancelled flag stores 0 as its timestamp. The reminder is rescheduled for
        // any task that has one, whether or not it repeats.
        planDao.setCancelled(task.taskId, false, 0L);
        if (task.hasReminder()) {
            ReminderScheduler.scheduleReminder(this, task);
        }
        reload();
    }

    @Override
    public void cancel(final TaskRecord task) {
        // 设置取消标记 + 清除提醒（循环计划使用 repeatChainId 锚点）
        planDao.setCancelled(task.taskId, true, System.currentTimeMillis());
        if (task.isRepeating()) { planDao.clearReminderForChain(task.getRepeatChainId()); }
        ReminderScheduler.cancelTaskReminder(this, task);
        NotificationHelper.cancelReminderNotification(this, task.taskId);
        showToast(getString(R.string.toast_cancelled));
        reload();
    }
}
