/*
 * Shows one goal with its details, progress, sub-goals and linked plans, and lets the user open,
 * edit, add to or delete it. onResume calls loadGoal, which reads the goal, computes progress for
 * it and each sub-goal, and builds plan status texts on a worker thread. It then hands the
 * finished lists to showGoal on the UI thread, which fills the header and rebuilds both lists. The
 * loading and reloadRequested flags are read and written only on the UI thread, so overlapping
 * resumes collapse into one follow-up reload. Tapping a sub-goal opens another instance of this
 * screen for that goal.
 */
package com.brivotra.plan.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.TaskBrief;
import app.model.TaskRecord;
import app.plan.data.GoalDataHelper;
import app.plan.data.HabitLogDataHelper;
import app.plan.data.ScopeHelper;
import app.store.DateUtils;

import com.brivotra.plan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 目标详情：目标信息、子目标及关联计划，进度与习惯打卡统计在每次加载时于后台线程计算。
 */
public class GoalDetailActivity extends BaseActivity {

    private TextView titleView;
    private TextView metaView;
    private ProgressBar progressBar;
    private TextView percentView;
    private LinearLayout subGoalsContainer;
    private TextView subGoalsEmptyView;
    private LinearLayout plansContainer;
    private TextView plansEmptyView;

    /**
     * Taken from the launching intent's extra_goal_id; onCreate finishes the activity when it is
     * missing or not positive.
     */
    private long goalId;
    /**
     * True while a worker thread is loading; cleared in the UI-thread callback of either outcome.
     */
    private boolean loading;
    /**
     * Set when loadGoal is called during a load; the success callback then starts one more load so
     * edits made meanwhile are shown.
     */
    private boolean reloadRequested;

    /**
     * The start date comes from startDate and the target date from targetDate, and a long-term
     * scope shows the "forever" label instead of targetDate. Example: start "2024-01-01" with an
     * empty target gives the start-only string; with both set the result is "2024-01-01 ~
     * 2024-12-31"; with both empty it returns "" and buildMetaText leaves the date segment out.
     */
    private String formatDateRange(TaskBrief goal) {
        String start = goal.startDate != null ? goal.startDate : "";
        String target = ScopeHelper.isLongTerm(goal.scopeType)
                ? getString(R.string.label_forever)
                : (goal.targetDate != null ? goal.targetDate : "");
        if (start.length() == 0 && target.length() == 0) {
            return "";
        }
        if (start.length() == 0) {
            return getString(R.string.label_date_target_only, target);
        }
        if (target.length() == 0) {
            return getString(R.string.label_date_start_only, start);
        }
        return start + " ~ " + target;
    }

    /**
     * Runs on the loader's worker thread, once per plan with the same today value. Habit plans
     * show whether today is checked plus the current streak, keyed by taskId. Other plans show
     * the completed text when completedFlag is set, or else a due date formatted for their scope
     * type.
     */
    private String formatPlanStatus(TaskRecord plan, String today) {
        if (plan.habitFlag) {
            HabitLogDataHelper.HabitStats stats = habitLogDao.getHabitStats(plan.taskId, today);
            String checkedText = getString(stats.checkedToday
                    ? R.string.label_habit_checked_today
                    : R.string.label_habit_unchecked_today);
            return getString(R.string.plan_habit_streak, checkedText, stats.currentStreak);
        }
        if (plan.completedFlag) {
            return getString(R.string.plan_state_completed);
        }
        return getString(R.string.label_due_prefix,
                ScopeHelper.getScopeDisplayDate(this, plan.scopeType, plan.dueDate));
    }

    /**
     * A negative progress means there is nothing to measure, so the bar is set to 0 and a "no
     * progress" label replaces the percentage. For example, 40 shows "40%" with the bar at 40.
     */
    private void showGoal(TaskBrief goal, int progress,
                          List<GoalProgressItem> subGoalItems, List<PlanItem> planItems) {
        titleView.setText(goal.title);
        metaView.setText(buildMetaText(goal));
        if (progress < 0) {
            progressBar.setProgress(0);
            percentView.setText(R.string.label_no_progress);
        } else {
            progressBar.setProgress(progress);
            percentView.setText(progress + "%");
        }
        showSubGoals(subGoalItems);
        showPlans(planItems);
    }

    /**
     * Clears the container first because each reload rebuilds every row. The empty-state text is
     * visible only when there are no plans.
     */
    private void showPlans(List<PlanItem> items) {
        plansContainer.removeAllViews();
        plansEmptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < items.size(); i++) {
            final TaskRecord plan = items.get(i).task;
            View item = inflater.inflate(R.layout.list_item_goal_plan, plansContainer, false);
            TextView title = item.findViewById(R.id.tv_detail_plan_title);
            TextView status = item.findViewById(R.id.tv_detail_plan_state);
            title.setText(plan.title);
            status.setText(items.get(i).statusText);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GoalDetailActivity.this, PlanEditActivity.class);
                    // The plan editor is opened with the plan's taskId as its extra_task_id,
                    // the same value used as the habit-statistics key.
                    intent.putExtra("extra_task_id", plan.taskId);
                    startActivity(intent);
                }
            });
            plansContainer.addView(item);
        }
    }

    /**
     * Joins level name and status name with " · ", then adds the date range only when it is
     * non-empty. The top-level label is added when isTopLevel() returns true.
     */
    private String buildMetaText(TaskBrief goal) {
        StringBuilder meta = new StringBuilder();
        meta.append(GoalDataHelper.getLevelName(this, goal.level))
                .append(" · ")
                .append(GoalDataHelper.getStatusName(this, goal.status));
        String dateRange = formatDateRange(goal);
        if (dateRange.length() > 0) {
            meta.append(" · ").append(dateRange);
        }
        if (goal.isTopLevel()) {
            meta.append(" · ").append(getString(R.string.label_top_level_goal));
        }
        return meta.toString();
    }

    /**
     * After the user confirms, the goal is deleted and the screen closes, because there is nothing
     * left to show.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_delete_confirm_title)
                .setMessage(R.string.dialog_delete_goal_message)
                .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goalDao.deleteGoal(goalId);
                        showToast(getString(R.string.toast_deleted));
                        finish();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * Mirrors showPlans: rows are rebuilt from scratch and the empty text shows only for an empty
     * list. A negative progress shows a dash with an empty bar.
     */
    private void showSubGoals(List<GoalProgressItem> items) {
        subGoalsContainer.removeAllViews();
        subGoalsEmptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < items.size(); i++) {
            final TaskBrief goal = items.get(i).goal;
            int progress = items.get(i).progress;
            View item = inflater.inflate(R.layout.list_item_goal, subGoalsContainer, false);
            TextView title = item.findViewById(R.id.tv_goal_title);
            TextView meta = item.findViewById(R.id.tv_goal_meta);
            TextView percent = item.findViewById(R.id.tv_goal_percent);
            ProgressBar bar = item.findViewById(R.id.pb_goal);

            title.setText(goal.title);
            meta.setText(GoalDataHelper.getLevelShortName(this, goal.level) + " · "
                    + GoalDataHelper.getStatusName(this, goal.status));
            if (progress < 0) {
                bar.setProgress(0);
                percent.setText("—");
            } else {
                bar.setProgress(progress);
                percent.setText(progress + "%");
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a new detail screen on top of this one, so the user can walk down the
                    // goal tree and come back with Back.
                    Intent intent = new Intent(GoalDetailActivity.this, GoalDetailActivity.class);
                    intent.putExtra("extra_goal_id", goal.goalId);
                    startActivity(intent);
                }
            });
            subGoalsContainer.addView(item);
        }
    }

    /**
     * Coalesces requests. A call made while a load is running only sets reloadRequested. All
     * database reads and progress calculations run off the UI thread, and views are touched only
     * inside runOnUiThread.
     */
    private void loadGoal() {
        if (loading) {
            reloadRequested = true;
            return;
        }
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TaskBrief goal = goalDao.findGoalById(goalId);
                // The goal may have been deleted, for example from the edit screen, so the screen
                // closes instead of showing stale data.
                if (goal == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            if (!isFinishing()) {
                                finish();
                            }
                        }
                    });
                    return;
                }
                // Progress is computed separately for the goal and for each sub-goal, so a goal
                // with n sub-goals makes n + 1 computeProgress calls per load.
                final int progress = GoalDataHelper.computeProgress(goal, goalDao, planDao);
                List<TaskBrief> subGoals = goalDao.listSubGoals(goalId);
                List<GoalProgressItem> subGoalItems = new ArrayList<GoalProgressItem>();
                for (int i = 0; i < subGoals.size(); i++) {
                    TaskBrief sub = subGoals.get(i);
                    subGoalItems.add(new GoalProgressItem(sub,
                            GoalDataHelper.computeProgress(sub, goalDao, planDao)));
                }
                List<TaskRecord> plans = planDao.listTasksForGoal(goalId);
                // Read once, so every plan's habit status in this load is judged against the same
                // day.
                final String today = DateUtils.today();
                List<PlanItem> planItems = new ArrayList<PlanItem>();
                for (int i = 0; i < plans.size(); i++) {
                    TaskRecord task = plans.get(i);
                    planItems.add(new PlanItem(task, formatPlanStatus(task, today)));
                }
                final List<GoalProgressItem> finalSubGoals = subGoalItems;
                final List<PlanItem> finalPlans = planItems;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        // The results are dropped when the activity is already closing, so no
                        // views are updated after finish.
                        if (isFinishing()) {
                            return;
                        }
                        showGoal(goal, progress, finalSubGoals, finalPlans);
                        // Starts the pending reload only after the current results are shown, so
                        // at most one extra load follows each batch of requests.
                        if (reloadRequested) {
                            reloadRequested = false;
                            loadGoal();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goal_detail);
        titleView = findViewById(R.id.tv_goal_detail_title);
        metaView = findViewById(R.id.tv_goal_detail_meta);
        progressBar = findViewById(R.id.pb_goal_detail);
        percentView = findViewById(R.id.tv_goal_detail_percent);
        subGoalsContainer = findViewById(R.id.ll_sub_goals);
        subGoalsEmptyView = findViewById(R.id.tv_sub_goals_empty);
        plansContainer = findViewById(R.id.ll_goal_plans);
        plansEmptyView = findViewById(R.id.tv_goal_plans_empty);
        setupActionBar();
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.title_goal_detail);
        }
        // Defaults to 0 when the extra is absent, which the check below treats as invalid.
        goalId = getIntent().getLongExtra("extra_goal_id", 0);
        if (goalId <= 0) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_goal_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // The new sub-goal's parent is passed as extra_parent_goal_id, which the edit screen uses
        // to preselect the parent and default the level.
        if (id == R.id.action_add_sub_goal) {
            Intent intent = new Intent(this, GoalEditActivity.class);
            intent.putExtra("extra_parent_goal_id", goalId);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_edit_goal) {
            Intent intent = new Intent(this, GoalEditActivity.class);
            intent.putExtra("extra_goal_id", goalId);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_delete_goal) {
            confirmDelete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloading on every resume picks up changes made in the edit, add or plan screens opened from
     * here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadGoal();
    }

    /**
     * Pairs a sub-goal with the progress computed for it on the worker thread, so the UI thread
     * never recomputes it.
     */
    private static class GoalProgressItem {
        final TaskBrief goal;
        final int progress;

        GoalProgressItem(TaskBrief goal, int progress) {
            this.goal = goal;
            this.progress = progress;
        }
    }

    /**
     * Holds a plan together with its status text, which is built on the worker thread because
     * building it may read habit statistics.
     */
    private static class PlanItem {
        final TaskRecord task;
        final String statusText;

        PlanItem(TaskRecord task, String statusText) {
            this.task = task;
            this.statusText = statusText;
        }
    }
}
