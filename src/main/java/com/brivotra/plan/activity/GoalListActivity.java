/*
 * Shows goals grouped by goal level, each row with a progress bar, a status-and-dates line and tap
 * and long-press actions. Every resume calls loadGoals, which reads goal levels, goals and
 * per-goal progress on a worker thread. It packs them into GoalSection objects and hands them to
 * renderGoals on the UI thread, which rebuilds the whole list container. The loading and
 * reloadPending flags are touched only on the UI thread, and they make overlapping load requests
 * collapse into one follow-up load. Tapping a row opens the goal detail screen; long-pressing asks
 * before deleting, after which the list loads again.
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
import app.plan.data.GoalDataHelper;
import app.plan.data.ScopeHelper;

import com.brivotra.plan.R;

import java.util.ArrayList;
import java.util.List;

public class GoalListActivity extends BaseActivity {

    private LinearLayout           listContainer;
    private TextView               emptyView;

    /** 加载进行中标记；加载中再次请求时置 reloadPending，结束后再加载一次 */
    private boolean loading;
    private boolean reloadPending;

    /**
     * Holds one level's result during loading. progressList runs parallel to goals, so
     * progressList.get(j) is the progress of goals.get(j), and renderGoals relies on both lists
     * having the same size.
     */
    private static class GoalSection {
        final int level;
        final List<TaskBrief> goals;
        final List<Integer> progressList;

        GoalSection(int level, List<TaskBrief> goals, List<Integer> progressList) {
            this.level = level;
            this.goals = goals;
            this.progressList = progressList;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goal_list);
        listContainer = findViewById(R.id.ll_goal_list);
        emptyView = findViewById(R.id.tv_goal_empty);

        setupActionBar();
        // getActionBar can return null, for example with a theme that has no action bar, so the
        // title is only set when one exists.
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.title_goal_list);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_goal_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // New goals are created in a separate editor; this list picks them up through onResume
        // when the user returns.
        if (id == R.id.action_add_goal) {
            startActivity(new Intent(this, GoalEditActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume keeps the list current after returning from the editor or
        // detail screen.
        loadGoals();
    }

    // ---- 工作线程 ----

    private void loadGoals() {
        // A load is already running on a worker thread, so the request is remembered instead of
        // starting a second thread. At most one load runs at a time, and any number of requests
        // during one load produce only one extra load.
        if (loading) {
            reloadPending = true;
            return;
        }
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker only reads data and builds sections; no views are touched until
                // runOnUiThread.
                final List<GoalSection> sections = new ArrayList<GoalSection>();
                List<Integer> levels = goalDao.listExistingGoalLevels();
                for (int i = 0; i < levels.size(); i++) {
                    int level = levels.get(i);
                    List<TaskBrief> goals = goalDao.listGoalsByLevel(level);
                    // Levels without goals get no section, so no header with a zero count is ever
                    // shown.
                    if (!goals.isEmpty()) {
                        List<Integer> progressList = new ArrayList<Integer>();
                        for (int j = 0; j < goals.size(); j++) {
                            // Adds one progress value per goal, in the same order as goals;
                            // createGoalView draws a negative value as a dash.
                            progressList.add(GoalDataHelper.computeProgress(goals.get(j), goalDao, planDao));
                        }
                        sections.add(new GoalSection(level, goals, progressList));
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the isFinishing check so it never stays set.
                        // When the activity is finishing, the result is dropped and any pending
                        // reload is not run.
                        loading = false;
                        if (isFinishing()) {
                            return;
                        }
                        renderGoals(sections);
                        // Requests made while this load ran are served by one new load, which can
                        // start now that loading is false.
                        if (reloadPending) {
                            reloadPending = false;
                            loadGoals();
                        }
                    }
                });
            }
        }).start();
    }


    // ---- 渲染 ----

    private void renderGoals(List<GoalSection> sections) {
        // Full rebuild: all old headers and rows are removed, so the container always mirrors the
        // latest sections.
        listContainer.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        int total = 0;
        for (int i = 0; i < sections.size(); i++) {
            GoalSection section = sections.get(i);
            total += section.goals.size();
            listContainer.addView(createHeaderView(inflater, section.level, section.goals.size()));
            for (int j = 0; j < section.goals.size(); j++) {
                listContainer.addView(createGoalView(inflater, section.goals.get(j), section.progressList.get(j)));
            }
        }
        // Empty sections are never built, so total is 0 exactly when there are no sections, e.g.
        // no levels or no goals in any level.
        emptyView.setVisibility(total == 0 ? View.VISIBLE : View.GONE);
    }

    private View createHeaderView(LayoutInflater inflater, int level, int count) {
        // The view is inflated with the container as parent but not attached, so its layout params
        // match the container while renderGoals does the addView.
        View view = inflater.inflate(R.layout.list_item_goal_header, listContainer, false);
        TextView label = view.findViewById(R.id.tv_goal_header_label);
        TextView countView = view.findViewById(R.id.tv_goal_header_count);
        label.setText(GoalDataHelper.getLevelName(this, level));
        // count is the number of goals in this section; a section of 3 goals fills the string's
        // count placeholder with 3.
        countView.setText(getString(R.string.label_goal_count, Integer.valueOf(count)));
        return view;
    }

    private View createGoalView(LayoutInflater inflater, final TaskBrief goal, int progress) {
        View view = inflater.inflate(R.layout.list_item_goal, listContainer, false);
        TextView title = view.findViewById(R.id.tv_goal_title);
        TextView meta = view.findViewById(R.id.tv_goal_meta);
        TextView percent = view.findViewById(R.id.tv_goal_percent);
        ProgressBar bar = view.findViewById(R.id.pb_goal);

        title.setText(goal.title);
        meta.setText(describeGoal(goal));
        // Negative progress is treated as no value: the bar is emptied and a dash replaces the
        // percentage. Values from 0 up are shown as they are, e.g. 42 sets the bar to 42 and the
        // text to "42%".
        if (progress < 0) {
            bar.setProgress(0);
            percent.setText("—");// em dash
        } else {
            bar.setProgress(progress);
            percent.setText(progress + "%");
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GoalListActivity.this, GoalDetailActivity.class);
                intent.putExtra("extra_goal_id", goal.goalId);
                startActivity(intent);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                confirmDelete(goal);
                // Returning true consumes the long press, so the click listener does not also open
                // the detail screen.
                return true;
            }
        });
        return view;
    }

    /**
     * Builds "status" or "status · dates"; e.g. start "S" and end "E" give "<status> · S ~ E".
     */
    private String describeGoal(TaskBrief goal) {
        StringBuilder sb = new StringBuilder();
        sb.append(GoalDataHelper.getStatusName(this, goal.status));
        String dateRange = describeDates(goal);
        if (dateRange.length() > 0) {
            sb.append(" · ").append(dateRange);
        }
        return sb.toString();
    }

    private String describeDates(TaskBrief goal) {
        // The start text comes from startDate and the end text from targetDate, with null treated
        // as empty. For a goal where ScopeHelper.isLongTerm(scopeType) holds, the end is always the
        // forever label, whatever targetDate holds.
        String start = goal.startDate != null ? goal.startDate : "";
        String end = ScopeHelper.isLongTerm(goal.scopeType)
                ? getString(R.string.label_forever) : (goal.targetDate != null ? goal.targetDate : "");
        // An empty result tells describeGoal to leave out the " · " separator.
        if (start.length() == 0 && end.length() == 0) {
            return "";
        }
        // Only an end: the target-only string gets it, e.g. end "E" fills that string's
        // placeholder; the next branch does the same with the start-only string.
        if (start.length() == 0) {
            return getString(R.string.label_date_target_only, end);
        }
        if (end.length() == 0) {
            return getString(R.string.label_date_start_only, start);
        }
        // Both present: start "S" and end "E" give "S ~ E".
        return start + " ~ " + end;
    }

    private void confirmDelete(final TaskBrief goal) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_delete_confirm_title)
                .setMessage(getString(R.string.dialog_delete_goal_named_message, goal.title))
                .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The goal is deleted by goalId before reloading. If a load is still
                        // running, loadGoals marks a reload instead, so a list read before the
                        // delete is replaced once that load finishes.
                        goalDao.deleteGoal(goal.goalId);
                        showToast(getString(R.string.toast_deleted));
                        loadGoals();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

}
