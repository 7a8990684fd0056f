/*
 * Shows open tasks in a two-by-two grid by their importance and urgency flags, each cell listing
 * its tasks under a colored title with a count. buildCells inflates the four cells once in
 * onCreate. reload runs on every resume and after each action: it reads goals and tasks on a
 * background thread and hands them to populate on the UI thread. populate fills goalTitleById so
 * buildMeta can name each task's goal, then rebuilds every cell. A long press opens
 * PlanActionDialog, whose callbacks here update planDao, adjust reminders and reload.
 */
package com.brivotra.plan.activity;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.TaskBrief;
import app.model.TaskRecord;
import app.plan.data.ReminderScheduler;
import app.plan.data.ScopeHelper;

import com.brivotra.plan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Eisenhower matrix: tasks split by importance × urgency.
 */
public class QuadrantActivity extends BaseActivity implements PlanActionDialog.PlanActionListener {
    /**
     * Quadrant keys in cell order: cells 0 and 1 go in the top row and 2 and 3 in the bottom row,
     * and each index also serves as the key for color and name.
     */
    private static final int[] quadrantIds = new int[]{0, 1, 2, 3};

    private LinearLayout topRow;
    private LinearLayout bottomRow;
    private TextView emptyView;

    /**
     * Indexed by quadrant, filled once by buildCells and reused by every populate.
     */
    private final LinearLayout[] quadrantLists = new LinearLayout[4];
    private final TextView[] countViews = new TextView[4];
    private final TextView[] emptyViews = new TextView[4];
    /**
     * Goal titles keyed by goalId, rebuilt on each populate and read by buildMeta.
     */
    private final Map<Long, String> goalTitleById = new HashMap<Long, String>();

    /**
     * refreshing marks a load in flight, and refreshPending records a reload asked for meanwhile,
     * so any number of requests during a load become at most one extra load.
     */
    private boolean refreshing;
    private boolean refreshPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quadrant);

        topRow = findViewById(R.id.row_quadrant_top);
        bottomRow = findViewById(R.id.row_quadrant_bottom);
        emptyView = findViewById(R.id.tv_quadrant_empty);

        setupActionBar();
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.title_quadrant);
        }

        buildCells();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onPlanToggle(TaskRecord task, boolean isChecked) {
        // Tasks are addressed by their taskId; repeating tasks keep their reminders, while a
        // one-off task loses its reminder when checked and gets it back when unchecked if it has
        // one.
        planDao.setCompleted(task.taskId, isChecked, System.currentTimeMillis());
        if (!task.isRepeating()) {
            if (isChecked) {
                ReminderScheduler.cancelTaskReminder(this, task);
            } else if (task.hasReminder()) {
                ReminderScheduler.scheduleReminder(this, task);
            }
        }
        reload();
    }

    @Override
    public void startFocus(TaskRecord task) {
        // Passes taskId as the task id extra, which PomodoroActivity looks up when it is
        // positive.
        Intent intent = new Intent(this, PomodoroActivity.class);
        intent.putExtra("extra_task_id", task.taskId);
        startActivity(intent);
    }

    @Override
    public void delete(TaskRecord task) {
        // A repeating task also has its chain's reminders cleared, keyed by getRepeatChainId; the reminder is
        // cancelled in every case.
        planDao.deleteTask(task.taskId);
        if (task.isRepeating()) {
            planDao.clearReminderForChain(task.getRepeatChainId());
        }
        ReminderScheduler.cancelTaskReminder(this, task);
        showToast(getString(R.string.toast_deleted));
        reload();
    }

    @Override
    public void restore(TaskRecord task) {
        // Clears the cancelled flag with a zero timestamp and re-arms the reminder if the task has
        // one.
        planDao.setCancelled(task.taskId, false, 0L);
        if (task.hasReminder()) {
            ReminderScheduler.scheduleReminder(this, task);
        }
        reload();
    }

    @Override
    public void cancel(TaskRecord task) {
        // Records the current time as the cancel time and, like delete, clears a repeating task's
        // chain reminders and cancels its reminder.
        planDao.setCancelled(task.taskId, true, System.currentTimeMillis());
        if (task.isRepeating()) {
            planDao.clearReminderForChain(task.getRepeatChainId());
        }
        ReminderScheduler.cancelTaskReminder(this, task);
        showToast(getString(R.string.toast_cancelled));
        reload();
    }

    private int quadrantIndex(TaskRecord task) {
        boolean important = task.importanceFlag;
        boolean urgent = task.urgencyFlag;
        // Quadrant indices: 0 important+urgent, 1 important+not, 2 not+urgent, 3 not+not
        if (important) {
            return urgent ? 0 : 1;
        }
        return urgent ? 2 : 3;
    }

    private int quadrantColor(int key) {
        // Any key other than 0, 1 or 2 falls to the default, so quadrant 3 uses the secondary text
        // color.
        switch (key) {
            case 0: return getResources().getColor(R.color.danger_color);
            case 1: return getResources().getColor(R.color.colorPrimary);
            case 2: return getResources().getColor(R.color.colorAccent);
            default: return getResources().getColor(R.color.text_secondary);
        }
    }

    private String quadrantName(int key) {
        switch (key) {
            case 0: return getString(R.string.quadrant_important_urgent);
            case 1: return getString(R.string.quadrant_important_not_urgent);
            case 2: return getString(R.string.quadrant_not_important_urgent);
            default: return getString(R.string.quadrant_not_important_not_urgent);
        }
    }

    private void applyQuadrantBackground(TextView header, int color) {
        float density = getResources().getDisplayMetrics().density;
        // 6 dp converted to pixels; on a screen with density 2 the radius is 12 px.
        float radius = 6 * density;
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(color);
        // Round only the top (title bar) corners.
        bg.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        header.setBackgroundDrawable(bg);
    }

    private void buildCells() {
        LayoutInflater inflater = getLayoutInflater();
        float density = getResources().getDisplayMetrics().density;
        // A 3 dp margin on every side; with zero width and weight 1, the two cells in a row share
        // it evenly.
        int margin = (int) (3 * density);
        for (int i = 0; i < quadrantIds.length; i++) {
            final ViewGroup row = (i < 2) ? topRow : bottomRow;
            // Inflated against the row for its layout params but not attached, since new params
            // are set before addView.
            View cell = inflater.inflate(R.layout.quadrant_cell, row, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins(margin, margin, margin, margin);
            cell.setLayoutParams(params);

            // The title view also shows the count and carries the colored background with rounded
            // top corners.
            countViews[i] = cell.findViewById(R.id.tv_quadrant_title);
            quadrantLists[i] = cell.findViewById(R.id.ll_quadrant_tasks);
            emptyViews[i] = cell.findViewById(R.id.tv_quadrant_empty);

            applyQuadrantBackground(countViews[i], quadrantColor(quadrantIds[i]));
            row.addView(cell);
        }
    }

    private void reload() {
        // A call during a load only flags a follow-up, which runs after the current result is
        // shown.
        if (refreshing) {
            refreshPending = true;
            return;
        }
        refreshing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both reads run off the UI thread, and views are touched only inside
                // runOnUiThread.
                final List<TaskBrief> goals = goalDao.listGoals();
                final List<TaskRecord> tasks = planDao.listOpenTasks();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the finishing check, so a pending reload is
                        // dropped once the activity is finishing.
                        refreshing = false;
                        if (isFinishing()) {
                            return;
                        }
                        // Renders this load's data, then starts the deferred reload, if one was
                        // asked for, to pick up later changes.
                        populate(goals, tasks);
                        if (refreshPending) {
                            refreshPending = false;
                            reload();
                        }
                    }
                });
            }
        }).start();
    }

    private void populate(List<TaskBrief> goals, List<TaskRecord> tasks) {
        goalTitleById.clear();
        for (int i = 0; i < goals.size(); i++) {
            TaskBrief goal = goals.get(i);
            goalTitleById.put(goal.goalId, goal.title);
        }

        // One list per quadrant in quadrantIds order; quadrantIndex returns 0 to 3, so each task
        // lands in exactly one list.
        List<List<TaskRecord>> grouped = new ArrayList<List<TaskRecord>>();
        for (int i = 0; i < quadrantIds.length; i++) {
            grouped.add(new ArrayList<TaskRecord>());
        }
        for (int i = 0; i < tasks.size(); i++) {
            TaskRecord task = tasks.get(i);
            grouped.get(quadrantIndex(task)).add(task);
        }

        int total = 0;
        for (int i = 0; i < quadrantIds.length; i++) {
            List<TaskRecord> bucket = grouped.get(i);
            total += bucket.size();

            // Each cell is cleared and rebuilt from scratch, and its title combines the quadrant
            // name with the bucket size.
            quadrantLists[i].removeAllViews();
            countViews[i].setText(getString(R.string.label_quadrant_count,
                    quadrantName(quadrantIds[i]), bucket.size()));

            if (bucket.isEmpty()) {
                emptyViews[i].setVisibility(View.VISIBLE);
            } else {
                emptyViews[i].setVisibility(View.GONE);
                for (int j = 0; j < bucket.size(); j++) {
                    quadrantLists[i].addView(createTaskView(bucket.get(j)));
                }
            }
        }

        // The overall empty message appears only when all four buckets are empty.
        emptyView.setVisibility(total == 0 ? View.VISIBLE : View.GONE);
    }

    /** Habit or due-date label, followed by the goal title, joined with " · ". */
    private String buildMeta(TaskRecord task) {
        // The habit label takes precedence over a due date; a dated task with a goal yields the
        // due label, " · ", then the goal title, while a task with neither gives an empty string,
        // which hides the meta line.
        StringBuilder meta = new StringBuilder();
        if (task.habitFlag) {
            meta.append(getString(R.string.label_habit_check_in));
        } else if (task.dueDate != null) {
            meta.append(getString(R.string.label_due_prefix,
                    ScopeHelper.getScopeDisplayDate(this, task.scopeType, task.dueDate)));
        }
        // A goal whose id is missing from goalTitleById or whose title is empty adds nothing.
        String goalTitle = task.hasGoal() ? goalTitleById.get(task.goalId) : null;
        if (goalTitle != null && goalTitle.length() > 0) {
            if (meta.length() > 0) {
                meta.append(" · ");
            }
            meta.append(goalTitle);
        }
        return meta.toString();
    }

    private View createTaskView(final TaskRecord task) {
        // quadrantLists[0] only supplies layout params during inflation; populate attaches the
        // view to its own quadrant's list.
        View view = getLayoutInflater().inflate(R.layout.list_item_quadrant_task, quadrantLists[0], false);
        TextView titleView = view.findViewById(R.id.tv_quadrant_task_title);
        TextView metaView = view.findViewById(R.id.tv_quadrant_task_meta);

        titleView.setText(task.title);

        String meta = buildMeta(task);
        if (meta.length() == 0) {
            metaView.setVisibility(View.GONE);
        } else {
            metaView.setVisibility(View.VISIBLE);
            metaView.setText(meta);
        }

        // A tap opens the editor; a long press opens the action dialog with this activity as
        // listener and consumes the event.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuadrantActivity.this.openEditor(task);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PlanActionDialog.show(QuadrantActivity.this, task, QuadrantActivity.this);
                return true;
            }
        });
        return view;
    }

    private void openEditor(TaskRecord task) {
        // The editor gets taskId as the task id, the same key the focus screen receives.
        Intent intent = new Intent(this, PlanEditActivity.class);
        intent.putExtra("extra_task_id", task.taskId);
        startActivity(intent);
    }
}
