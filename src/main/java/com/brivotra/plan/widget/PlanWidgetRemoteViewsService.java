/*
 * Feeds the widget's list. Each data refresh collects overdue tasks, tasks due today and pending
 * habits, puts rows for goals matched to those tasks ahead of them, and caps the list at six
 * visible rows. Every row becomes a RowItem whose kind picks the fill-in intent for the provider's
 * template: goal rows name the goal details screen and the goal, plan rows give a task id for the
 * template's edit screen, and the overflow row names the today focus screen. getItemId maps each
 * kind to a separate id range.
 */
package com.brivotra.plan.widget;

import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.plan.data.GoalDataHelper;
import app.plan.data.PlanDataHelper;
import app.model.TaskBrief;
import app.model.TaskRecord;
import app.store.DateUtils;

import com.brivotra.plan.R;
import com.brivotra.plan.activity.GoalDetailActivity;
import com.brivotra.plan.activity.MyApplication;
import com.brivotra.plan.activity.TodayFocusActivity;

import java.util.ArrayList;
import java.util.List;

/** 提供小组件 ListView 的数据（今日待办投影）。 */
public class PlanWidgetRemoteViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetFactory();
    }

    /**
     * A fixed snapshot of one list row. id holds a goal's goalId or a task's taskId, and -1
     * for the overflow row.
     */
    private static class RowItem {
        final int kind; // 0 goal 1 plan 2 more
        final long id;
        final String title;
        final String meta;
        final int color;
        RowItem(int kind, long id, String title, String meta, int color) {
            this.kind = kind;
            this.id = id;
            this.title = title;
            this.meta = meta;
            this.color = color;
        }
    }

    class WidgetFactory implements RemoteViewsFactory {
        private final List<RowItem> rows = new ArrayList<RowItem>();
        /**
         * Set on each refresh and used by createPlanRow to decide whether a due date is overdue.
         */
        private String today;

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // Rows are cleared before the application check, so a missing application instance
            // leaves an empty list and the empty view shows.
            rows.clear();
            today = DateUtils.today();
            MyApplication app = MyApplication.getInstance();
            if (app == null) {
                return;
            }
            PlanDataHelper repo = app.planRepository;
            GoalDataHelper goalStore = app.goalRepository;

            // Fixes the display order: overdue, then due today, then pending habits. All three
            // lists feed both goal matching and the plan rows.
            List<TaskRecord> plain = new ArrayList<TaskRecord>();
            plain.addAll(repo.listOverdueTasks(today));
            plain.addAll(repo.listTasksDueOn(today));
            plain.addAll(repo.listPendingHabits(today));

            List<RowItem> built = new ArrayList<RowItem>();
            List<TaskBrief> goals = GoalDataHelper.matchGoals(plain, goalStore.listGoals());
            for (int i = 0; i < goals.size(); i++) {
                built.add(createGoalRow(goals.get(i), goalStore, repo));
            }
            for (int i = 0; i < plain.size(); i++) {
                built.add(createPlanRow(plain.get(i)));
            }

            // 超过 6 行时只显示前 5 行，另加一行提示剩余数量
            if (built.size() > 6) {
                // Example: 9 built rows exceed 6, so the first 5 are shown and the extra row
                // reports 9 - 5 = 4 hidden. Exactly 6 rows are shown in full with no extra row.
                int hidden = built.size() - 5;
                rows.addAll(built.subList(0, 5));
                rows.add(createMoreRow(hidden));
            } else {
                rows.addAll(built);
            }
        }

        private RowItem createGoalRow(TaskBrief goal, GoalDataHelper goalStore, PlanDataHelper repo) {
            String title = (goal.title != null && goal.title.length() > 0)
                    ? goal.title : getString(R.string.widget_untitled_goal);
            String progress = GoalDataHelper.getProgressText(
                    PlanWidgetRemoteViewsService.this, goal, goalStore, repo);
            String meta = getString(R.string.widget_row_goal, progress);
            // The goal's goalId serves as its row id, both for the detail click extra and for
            // getItemId.
            return new RowItem(0, goal.goalId, title, meta,
                    getResources().getColor(R.color.colorPrimary));
        }

        private RowItem createPlanRow(TaskRecord t) {
            // Habits are never overdue. Otherwise dates are compared as strings, so both must
            // share one ordering format, and a null date or null today counts as not overdue.
            boolean overdue = !t.habitFlag && t.dueDate != null && today != null && t.dueDate.compareTo(today) < 0;
            String kindLabel;
            int color;
            if (overdue) {
                kindLabel = getString(R.string.widget_row_overdue, t.dueDate);
                color = getResources().getColor(R.color.danger_color);
            } else if (t.habitFlag) {
                kindLabel = getString(R.string.widget_row_habit);
                color = getResources().getColor(R.color.colorPrimary);
            } else {
                kindLabel = getString(R.string.widget_row_due_today);
                color = getResources().getColor(R.color.text_secondary);
            }
            String title = (t.title != null && t.title.length() > 0)
                    ? t.title : getString(R.string.widget_untitled_plan);
            String meta = getString(R.string.widget_row_plan, kindLabel);
            // On click the task id becomes the row's extra_task_id.
            return new RowItem(1, t.taskId, title, meta, color);
        }

        private RowItem createMoreRow(int hidden) {
            return new RowItem(2, -1L,
                    getString(R.string.widget_more_title, hidden),
                    getString(R.string.widget_more_meta),
                    getResources().getColor(R.color.text_secondary));
        }

        @Override
        public void onDestroy() {
            rows.clear();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Positions outside the current rows return null instead of throwing.
            if (position < 0 || position >= rows.size()) {
                return null;
            }
            RowItem row = rows.get(position);
            RemoteViews remote = new RemoteViews(getPackageName(), R.layout.widget_task_row);
            remote.setTextViewText(R.id.widget_row_title, row.title);
            remote.setTextColor(R.id.widget_row_title,
                    getResources().getColor(R.color.text_primary));
            remote.setTextViewText(R.id.widget_row_meta, row.meta);
            remote.setTextColor(R.id.widget_row_meta, row.color);

            if (row.kind == 1) {
                Intent fillIn = new Intent();
                // Only the extra is given here; the provider's template PendingIntent supplies the
                // target PlanEditActivity.
                fillIn.putExtra("extra_task_id", row.id);
                remote.setOnClickFillInIntent(R.id.widget_row_root, fillIn);
            } else if (row.kind == 2) {
                Intent open = new Intent(PlanWidgetRemoteViewsService.this, TodayFocusActivity.class);
                remote.setOnClickFillInIntent(R.id.widget_row_root, open);
            } else {
                Intent open = new Intent(PlanWidgetRemoteViewsService.this, GoalDetailActivity.class);
                open.putExtra("extra_goal_id", row.id);
                remote.setOnClickFillInIntent(R.id.widget_row_root, open);
            }
            return remote;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // All rows use the single widget_task_row layout.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            if (position < 0 || position >= rows.size()) {
                return position;
            }
            RowItem row = rows.get(position);
            if (row.kind == 0) {
                return -row.id; // 目标行用负数 ID，避免与计划行冲突
            }
            if (row.kind == 2) {
                // Example: the overflow row at position 5 gets id -1000005, while plan rows keep
                // their positive taskId.
                return -1000000L - position;
            }
            return row.id;
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids let the host keep row identity across refreshes through getItemId.
            return true;
        }
    }
}
