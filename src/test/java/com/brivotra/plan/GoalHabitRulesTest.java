/*
 * Checks goal progress, goal deletion and habit streak statistics against rows written through the
 * application's repositories. Goals form trees through parentGoalId, with 0 meaning no parent, and
 * tasks attach to a goal by goalId. Progress is a percentage, with -1 meaning no data.
 */
package com.brivotra.plan;

import static com.brivotra.plan.DateRulesTest.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.TaskBrief;
import app.model.TaskRecord;
import app.plan.data.GoalDataHelper;
import app.plan.data.HabitLogDataHelper;
import app.store.DateUtils;

import org.junit.Test;

/** GoalDataHelper progress and delete rules, HabitLogDataHelper streaks. */
public class GoalHabitRulesTest extends AppTestCase {

    /**
     * A level 1 goal under parent, where 0 makes it top-level; callers read g.goalId after the
     * insert.
     */
    private TaskBrief goal(String title, long parent) {
        TaskBrief g = new TaskBrief();
        g.title = title;
        g.level = 1;
        g.parentGoalId = parent;
        g.createTime = g.updateTime = System.currentTimeMillis();
        app.goalRepository.insertGoal(g);
        return g;
    }

    /**
     * Attaches done + open one-off tasks to g and marks the first done of them completed.
     */
    private void tasks(TaskBrief g, int done, int open) {
        for (int i = 0; i < done + open; i++) {
            TaskRecord t = task("t", 0, null);
            t.goalId = g.goalId;
            app.planRepository.insertTask(t);
            if (i < done) app.planRepository.setCompleted(t.taskId, true, 1L);
        }
    }

    private int progress(TaskBrief g) {
        return GoalDataHelper.computeProgress(g, app.goalRepository, app.planRepository);
    }

    /**
     * half counts 1 of 2 because its cancelled task is ignored, giving 50; third is 1 of 3, and
     * empty reports -1. parent averages only the sub-goals that have data: (50 + 33) / 2 truncates
     * to 41, instead of counting empty as 0.
     */
    @Test
    public void progressAveragesSubGoalsWithDataFallsBackToTasksAndStopsAtDepth() {
        TaskBrief parent = goal("parent", 0);
        TaskBrief half = goal("half", parent.goalId);
        tasks(half, 1, 1);
        TaskRecord cancelled = task("c", 0, null);
        cancelled.goalId = half.goalId;
        app.planRepository.insertTask(cancelled);
        app.planRepository.setCancelled(cancelled.taskId, true, 1L);
        TaskBrief third = goal("third", parent.goalId);
        tasks(third, 1, 2);
        TaskBrief empty = goal("empty", parent.goalId);
        assertEquals(50, progress(half));
        assertEquals(-1, progress(empty));
        assertEquals(41, progress(parent));

        // own's only sub-goal has no data, so progress falls back to own's task: 1 of 1 gives 100.
        TaskBrief own = goal("own", 0);
        goal("noData", own.goalId);
        tasks(own, 1, 0);
        assertEquals(100, progress(own));

        // Eight nested goals with tasks only at the bottom. chain[1] is six levels above them and
        // still sees 100, while chain[0], seven levels above, gets -1, so the descent stops at a
        // depth limit.
        TaskBrief[] chain = new TaskBrief[8];
        for (int i = 0; i < 8; i++) chain[i] = goal("g" + i, i == 0 ? 0 : chain[i - 1].goalId);
        tasks(chain[7], 1, 0);
        assertEquals(100, progress(chain[1]));
        assertEquals(-1, progress(chain[0]));
    }

    @Test
    public void deleteGoalDetachesChildrenAndPlans() {
        TaskBrief parent = goal("parent", 0);
        TaskBrief child = goal("child", parent.goalId);
        TaskBrief other = goal("other", 0);
        tasks(parent, 0, 2);
        tasks(other, 0, 1);

        // deleteGoal returns how many goals it removed. child becomes top-level, parent's two
        // tasks move to goal 0 and other keeps its task. A second delete finds nothing and returns
        // 0.
        assertEquals(1, app.goalRepository.deleteGoal(parent.goalId));

        assertNull(app.goalRepository.findGoalById(parent.goalId));
        assertEquals(0L, app.goalRepository.findGoalById(child.goalId).parentGoalId);
        assertTrue(app.planRepository.listTasksForGoal(parent.goalId).isEmpty());
        assertEquals(2, app.planRepository.listTasksForGoal(0).size());
        assertEquals(1, app.planRepository.listTasksForGoal(other.goalId).size());
        assertEquals(0, app.goalRepository.deleteGoal(parent.goalId));
    }

    /**
     * Task 7 checks in 10, 9, 8, 5, 1 and 0 days back, plus a second check-in today that must not
     * count twice; task 8 checks in once, two days back. The longest run is 10-9-8, three days,
     * and the current run is today and yesterday, two. sameMonth is computed because how many of
     * these days fall in this month depends on today.
     */
    @Test
    public void habitStatsCountStreaksFromTodayOrYesterday() {
        HabitLogDataHelper logs = app.habitLogRepository;
        String today = DateUtils.today();
        int[] back = {10, 9, 8, 5, 1, 0};
        int sameMonth = 0;
        for (int d : back) {
            String day = DateUtils.addDays(today, -d);
            logs.checkIn(7L, day);
            if (day.substring(0, 7).equals(today.substring(0, 7))) sameMonth++;
        }
        logs.checkIn(7L, today);
        logs.checkIn(8L, DateUtils.addDays(today, -2));

        HabitLogDataHelper.HabitStats s = logs.getHabitStats(7L, today);
        assertTrue(s.checkedToday);
        assertEquals(2, s.currentStreak);
        assertEquals(3, s.longestStreak);
        assertEquals(6, s.totalCheckIns);
        assertEquals(sameMonth, s.monthCheckIns);

        // Without today's check-in, the current streak still counts from yesterday and gives 1.
        // Task 8's only check-in two days back gives no current streak, and its log is not mixed
        // into task 7's totals.
        logs.cancelCheckIn(7L, today);
        s = logs.getHabitStats(7L, today);
        assertFalse(s.checkedToday);
        assertEquals(1, s.currentStreak);
        s = logs.getHabitStats(8L, today);
        assertEquals(0, s.currentStreak);
        assertEquals(1, s.longestStreak);
    }
}
