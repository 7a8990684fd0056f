/*
 * Shows a review screen of goal progress. On each resume a worker thread reads every goal, counts
 * the goals by status, computes each goal's progress through GoalDataHelper, and averages the
 * non-negative values overall and per level. Per-goal results go into a map keyed by
 * goalId, so the per-level pass reuses them instead of computing them again. The totals are
 * then handed to the main thread, which fills the summary text, the overall bar and one inflated
 * row per level. The loading and refreshPending flags keep at most one computation running and
 * collapse repeated triggers into one rerun.
 */
package com.brivotra.plan.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivotra.plan.R;

import app.model.TaskBrief;
import app.plan.data.GoalDataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 复盘页：查看整体进度概况，以及各级别的平均进度。
 */
public class ReviewActivity extends BaseActivity {

    /**
     * Per-level result built on the worker thread and read on the main thread. Every field is
     * final, so nothing changes after construction while it passes between the two threads.
     */
    private static class ReviewLevel {
        final int level;
        final int total;
        /**
         * Counts the goals in the level whose status is 1, the same status value refresh
         * counts as completed.
         */
        final int completedCount;
        final int percent; // -1 表示暂无可计算进度
        ReviewLevel(int level, int total, int completedCount, int percent) {
            this.level = level;
            this.total = total;
            this.completedCount = completedCount;
            this.percent = percent;
        }
    }

    /**
     * Shown in place of a percentage when no goal in the group gives a non-negative progress
     * value.
     */
    private static final String EM_DASH = "\u2014";
    private static final String PERCENT_SUFFIX = "%";

    /**
     * Views found once in onCreate; showStats and createLevelRow write to them only on the main
     * thread.
     */
    private View summaryView;
    private TextView overallPercentText;
    private ProgressBar overallProgress;
    private TextView goalStatText;
    private TextView planStatText;
    private TextView levelsTitle;
    private LinearLayout levelsContainer;
    private TextView emptyText;

    /** 是否正在后台加载统计数据。 */
    private boolean loading;
    /** 有新的触发在加载中途到达时挂起一次，加载完成后再补算。 */
    private boolean refreshPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        summaryView = findViewById(R.id.ll_review_summary);
        overallPercentText = findViewById(R.id.tv_review_overall_percent);
        overallProgress = findViewById(R.id.pb_review_overall);
        goalStatText = findViewById(R.id.tv_review_goal_stat);
        planStatText = findViewById(R.id.tv_review_plan_stat);
        levelsTitle = findViewById(R.id.tv_review_levels_title);
        levelsContainer = findViewById(R.id.ll_review_levels);
        emptyText = findViewById(R.id.tv_review_empty);
        setupActionBar();
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.title_review);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume, so changes made on other screens show when the user returns;
        // refresh coalesces calls that arrive while a computation is still running.
        refresh();
    }

    /**
     * 在子线程中计算各任务进度，汇总本页所需统计数据，再回到主线程渲染到界面。
     */
    private void refresh() {
        // Called only on the main thread (from onResume and from the completion callback), so the
        // two flags need no locking. A call during a running load only marks a rerun: three
        // resumes during one load still give a single extra pass.
        if (loading) {
            refreshPending = true;
            return;
        }
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // ---- 各目标状态与进度 ----
                List<TaskBrief> goals = goalDao.listGoals();
                // Counts every goal, whether or not its progress can be computed.
                int totalGoals = goals.size();
                int ongoing = 0, completed = 0, abandoned = 0;
                int overallSum = 0, overallCount = 0;
                Map<Long, Integer> progressMap = new HashMap<Long, Integer>();
                for (int i = 0; i < goals.size(); i++) {
                    TaskBrief goal = goals.get(i);
                    // Status 1 counts as completed and 2 as abandoned; any other value, including
                    // 0 or an unexpected number, counts as ongoing, so the three counts always
                    // add up to totalGoals.
                    int status = goal.status;
                    if (status == 1) {
                        completed++;
                    } else if (status == 2) {
                        abandoned++;
                    } else {
                        ongoing++;
                    }
                    // A negative result means the goal has no computable progress. It is still
                    // stored in the map but left out of the average.
                    int progress = GoalDataHelper.computeProgress(goal, goalDao, planDao);
                    // buildLevels looks goals up by the same goalId key and treats a goal with
                    // no entry as -1.
                    progressMap.put(goal.goalId, progress);
                    if (progress >= 0) {
                        overallSum += progress;
                        overallCount++;
                    }
                }
                // Integer average that truncates: progress values 50, 75 and -1 give (50 + 75) / 2
                // = 62. With no usable value the result is -1, which tells showStats to show the
                // dash.
                final int overallPercent = overallCount > 0 ? overallSum / overallCount : -1;

                // ---- 计划概况 ----
                final int[] planStats = planDao.countOverallStats();

                // ---- 各级别的平均进度 ----
                // 进度复用上面的 progressMap，避免重复计算。
                final List<ReviewLevel> levels = buildLevels(progressMap);

                // Copied into final locals so the anonymous main-thread Runnable can capture them.
                final int finalOngoing = ongoing;
                final int finalCompleted = completed;
                final int finalAbandoned = abandoned;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the finishing check so a closing screen never leaves the
                        // flag set. If it stayed set, every later refresh would only set
                        // refreshPending.
                        loading = false;
                        if (isFinishing()) {
                            return;
                        }
                        showStats(totalGoals, finalOngoing, finalCompleted, finalAbandoned,
                                overallPercent, planStats, levels);
                        // The rerun starts only after the current results are shown, so a trigger
                        // that came mid-load gets data read after it arrived.
                        if (refreshPending) {
                            refreshPending = false;
                            refresh();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * @param progressMap 目标 -> 进度（-1 表示暂无可计算进度），复用 refresh 中已计算结果。
     */
    private List<ReviewLevel> buildLevels(Map<Long, Integer> progressMap) {
        List<ReviewLevel> result = new ArrayList<>();
        // Runs on the worker thread. Levels are processed in the order listExistingGoalLevels
        // returns them; a level with no goals is skipped and gets no row.
        List<Integer> levels = goalDao.listExistingGoalLevels();
        for (int i = 0; i < levels.size(); i++) {
            int level = levels.get(i);
            List<TaskBrief> goals = goalDao.listGoalsByLevel(level);
            if (goals.isEmpty()) {
                continue;
            }
            int completedCount = 0;
            int sum = 0;
            int count = 0;
            for (int j = 0; j < goals.size(); j++) {
                TaskBrief goal = goals.get(j);
                if (goal.status == 1) {
                    completedCount++;
                }
                // A goal missing from the map, because it was not among the goals read in
                // refresh, counts as having no computable progress.
                Integer progressObj = progressMap.get(goal.goalId);
                int progress = progressObj != null ? progressObj : -1;
                if (progress >= 0) {
                    sum += progress;
                    count++;
                }
            }
            // Same truncating average as the overall figure: a level whose goals have 30 and 45
            // gives 75 / 2 = 37. If every goal is -1, the level percent is -1.
            int percent = count > 0 ? sum / count : -1;
            result.add(new ReviewLevel(level, goals.size(), completedCount, percent));
        }
        return result;
    }

    private void showStats(int totalGoals,
                            int ongoing,
                            int completed,
                            int abandoned,
                            int overallPercent,
                            int[] planStats,
                            List<ReviewLevel> levelStats) {
        // ---- 整体进度 ----
        if (overallPercent < 0) {
            // An empty bar plus a dash tells "no measurable progress" apart from a real 0%.
            overallProgress.setProgress(0);
            overallPercentText.setText(EM_DASH);
        } else {
            overallProgress.setProgress(overallPercent);
            overallPercentText.setText(overallPercent + PERCENT_SUFFIX);
        }
        // The argument order (total, ongoing, completed, abandoned) must match the
        // placeholders in review_goal_stat.
        goalStatText.setText(getString(R.string.review_goal_stat,
                totalGoals,
                ongoing,
                completed,
                abandoned));
        // planStats is read by position, so countOverallStats must return at least three entries.
        planStatText.setText(getString(R.string.review_plan_stat,
                planStats[0],
                planStats[1],
                planStats[2]));

        // With no goals, the summary and the level title are hidden and the empty message is
        // shown. Level rows are still rebuilt from levelStats.
        final boolean hasGoals = totalGoals > 0;
        summaryView.setVisibility(hasGoals ? View.VISIBLE : View.GONE);
        levelsTitle.setVisibility(hasGoals ? View.VISIBLE : View.GONE);
        emptyText.setVisibility(hasGoals ? View.GONE : View.VISIBLE);

        // Old rows are removed first so that each refresh replaces the rows instead of appending
        // to them.
        levelsContainer.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < levelStats.size(); i++) {
            ReviewLevel stat = levelStats.get(i);
            View row = createLevelRow(inflater,
                    stat.level,
                    stat.total,
                    stat.completedCount,
                    stat.percent);
            levelsContainer.addView(row);
        }
    }

    private View createLevelRow(LayoutInflater inflater,
                                int level,
                                int total,
                                int completedCount,
                                int percent) {
        // Inflated against levelsContainer for its layout parameters but not attached, because
        // showStats adds the returned row itself.
        View row = inflater.inflate(R.layout.list_item_review_level, levelsContainer, false);
        TextView nameText = row.findViewById(R.id.tv_review_level_label);
        TextView countText = row.findViewById(R.id.tv_review_level_count);
        ProgressBar progressBar = row.findViewById(R.id.pb_review_level);
        TextView percentText = row.findViewById(R.id.tv_review_level_percent);

        nameText.setText(GoalDataHelper.getLevelName(this, level));
        countText.setText(getString(R.string.review_level_count, total, completedCount));
        // Uses the same -1 convention as the overall figure: an empty bar and a dash instead of
        // 0%.
        if (percent < 0) {
            progressBar.setProgress(0);
            percentText.setText(EM_DASH);
        } else {
            progressBar.setProgress(percent);
            percentText.setText(percent + PERCENT_SUFFIX);
        }
        return row;
    }
}
