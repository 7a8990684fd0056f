/*
 * Exercises the plan repository's repeat roll, its status and scope views, and the expired-record
 * purger against the app instance from AppTestCase. Records are built with DateRulesTest's task
 * helper, given a scope and inserted through add. Repository setters then change them before the
 * call under test runs. Assertions reread records by id, because the rolled copies and flags are
 * written by the repository and not by the test's own objects.
 */
package com.brivotra.plan;

import static com.brivotra.plan.DateRulesTest.DT;
import static com.brivotra.plan.DateRulesTest.reminderAlarms;
import static com.brivotra.plan.DateRulesTest.soon;
import static com.brivotra.plan.DateRulesTest.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;

import app.model.TaskRecord;
import app.plan.data.ExpiredRecordPurger;
import app.plan.data.PlanDataHelper;
import app.plan.data.ReminderScheduler;
import app.store.DateUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** PlanDataHelper roll and status rules, ExpiredRecordPurger. */
public class PlanDataRulesTest extends AppTestCase {

    /**
     * Sets the scope before inserting so the stored row gets it, and returns the same object so
     * callers can read its taskId afterwards.
     */
    private TaskRecord add(TaskRecord t, int scopeType) {
        t.scopeType = scopeType;
        app.planRepository.insertTask(t);
        return t;
    }

    /**
     * Keeps list order, so a one-element result prints as "[id]" and can be compared with a built
     * string.
     */
    private static List<Long> ids(List<TaskRecord> tasks) {
        List<Long> out = new ArrayList<>();
        for (TaskRecord t : tasks) out.add(t.taskId);
        return out;
    }

    /**
     * Finds a source's rolled copy by scanning open tasks for the first whose repeatChainId is the
     * source id. It returns null when no such copy is open, so a copy that was completed or
     * cancelled is not found here.
     */
    private TaskRecord copyOf(TaskRecord source) {
        for (TaskRecord t : app.planRepository.listTasksByStatus(0)) if (t.repeatChainId == source.taskId) return t;
        return null;
    }

    /**
     * Five repeating sources are set up and only two should roll. Weekly and daily qualify; ended
     * has a repeat end date of yesterday, habit carries the habit flag, and cancelled is cancelled
     * before the roll.
     */
    @Test
    public void rollDueRepeatsCopiesSourcesAndCarriesOrRecomputesReminders() {
        PlanDataHelper plans = app.planRepository;
        String today = DateUtils.today();
        String future = DateUtils.addDays(today, 2) + " 09:00";
        String next = soon().format(DT);
        TaskRecord weekly = add(task("weekly", 2, future), 1);
        // The daily source's reminder is the soon() date moved back two days at the same clock
        // time, so it is already past. Its copy is expected to get next, the same clock time on
        // the later date.
        TaskRecord daily = task("daily", 1, DateUtils.addDays(next.substring(0, 10), -2) + next.substring(10));
        daily.completedFlag = true;
        add(daily, 0);
        TaskRecord ended = task("ended", 1, null);
        ended.repeatEndDate = DateUtils.addDays(today, -1);
        add(ended, 0);
        TaskRecord habit = task("habit", 1, null);
        habit.habitFlag = true;
        add(habit, 0);
        TaskRecord cancelled = add(task("cancelled", 1, null), 0);
        plans.setCancelled(cancelled.taskId, true, 1L);

        // Two copies are made, for weekly and daily; ended, habit and cancelled add nothing to the
        // count.
        assertEquals(2, plans.rollDueRepeats(today));

        // The rolled source loses its reminder so that only the copy keeps one.
        TaskRecord w = plans.findTaskById(weekly.taskId);
        assertTrue(w.repeatRolledFlag);
        assertFalse(w.reminderFlag);
        assertNull(w.reminderTime);
        // The weekly copy starts its scope today, is due six days later and keeps scope type 1. It
        // keeps the source's reminder time unchanged because that time is still ahead.
        TaskRecord wCopy = copyOf(weekly);
        assertEquals(today, wCopy.scopeStartDate);
        assertEquals(DateUtils.addDays(today, 6), wCopy.dueDate);
        assertEquals(1, wCopy.scopeType);
        assertEquals(future, wCopy.reminderTime);
        assertTrue(wCopy.reminderFlag);
        // The daily copy is due today and starts uncompleted even though its source was completed.
        TaskRecord dCopy = copyOf(daily);
        assertEquals(today, dCopy.dueDate);
        assertEquals(next, dCopy.reminderTime);
        assertFalse(dCopy.completedFlag);
        assertTrue(plans.findTaskById(daily.taskId).repeatRolledFlag);
        assertFalse(plans.findTaskById(ended.taskId).repeatRolledFlag);
        assertFalse(plans.findTaskById(habit.taskId).repeatRolledFlag);
        assertFalse(plans.findTaskById(cancelled.taskId).repeatRolledFlag);

        // Rolled sources drop out of the open view and the overdue list, while a source that did
        // not roll stays open.
        List<Long> open = ids(plans.listTasksByStatus(0));
        assertFalse(open.contains(weekly.taskId));
        assertTrue(open.contains(ended.taskId));
        // There are four open tasks: the two copies plus ended and habit. Daily is completed,
        // weekly is rolled and cancelled is cancelled.
        assertEquals(4, plans.listOpenTasks().size());
        // A completed source stays in the completed view after it rolls.
        assertEquals(ids(plans.listTasksByStatus(1)).toString(), "[" + daily.taskId + "]");
        assertFalse(ids(plans.listOverdueTasks(today)).contains(weekly.taskId));
        // A second roll on the same day makes no further copies, since both sources now carry the
        // rolled flag.
        assertEquals(0, plans.rollDueRepeats(today));
    }

    /**
     * One task per status, plus an open repeating task marked as rolled, checks that each status
     * view and each scope-and-status pair lists exactly the expected ids.
     */
    @Test
    public void statusViewsFilterOpenCompletedCancelledAndHideRolled() {
        PlanDataHelper plans = app.planRepository;
        TaskRecord open = add(task("open", 0, null), 1);
        TaskRecord done = add(task("done", 0, null), 2);
        plans.setCompleted(done.taskId, true, 5L);
        TaskRecord gone = add(task("gone", 0, null), 1);
        plans.setCompleted(gone.taskId, true, 5L);
        // Cancelling a completed task moves it to status 2 and, as asserted below, clears its
        // completed flag.
        plans.setCancelled(gone.taskId, true, 6L);
        TaskRecord rolled = add(task("rolled", 1, null), 1);
        // This task is marked rolled while still open, so it must not appear in the open view.
        plans.markRepeatRolled(rolled.taskId);

        assertEquals("[" + open.taskId + "]", ids(plans.listTasksByStatus(0)).toString());
        assertEquals("[" + done.taskId + "]", ids(plans.listTasksByStatus(1)).toString());
        assertEquals("[" + gone.taskId + "]", ids(plans.listTasksByStatus(2)).toString());
        assertFalse(plans.findTaskById(gone.taskId).completedFlag);
        assertEquals("[" + open.taskId + "]", ids(plans.listTasksByScopeAndStatus(1, 0)).toString());
        // Scope filtering combines with status: the only scope-2 task is completed, so scope 2 has
        // no open task.
        assertTrue(plans.listTasksByScopeAndStatus(2, 0).isEmpty());
        assertEquals("[" + done.taskId + "]", ids(plans.listTasksByScopeAndStatus(2, 1)).toString());
        assertEquals("[" + gone.taskId + "]", ids(plans.listTasksByScopeAndStatus(1, 2)).toString());
        assertTrue(plans.listTasksByScopeAndStatus(2, 2).isEmpty());
    }

    /**
     * The copy and the habit were finished ten days ago and recent one day ago, while the rolled
     * head is never finished. With a seven-day cutoff only the first two are old enough, which
     * gives the expected count of 2.
     */
    @Test
    public void purgeHonoursSwitchKeepForeverAndCutoffAndCancelsChainAlarm() {
        PlanDataHelper plans = app.planRepository;
        long now = System.currentTimeMillis();
        long tenDaysAgo = now - 10L * 24 * 3600 * 1000;
        TaskRecord head = task("head", 1, null);
        head.repeatRolledFlag = true;
        add(head, 0);
        TaskRecord copy = task("copy", 1, soon().plusDays(1).format(DT));
        copy.repeatChainId = head.taskId;
        add(copy, 0);
        ReminderScheduler.scheduleReminder(app, copy);
        plans.setCompleted(copy.taskId, true, tenDaysAgo);
        TaskRecord habit = task("habit", 0, null);
        habit.habitFlag = true;
        add(habit, 0);
        app.habitLogRepository.checkIn(habit.taskId, DateUtils.today());
        plans.setCancelled(habit.taskId, true, tenDaysAgo);
        TaskRecord recent = add(task("recent", 0, null), 0);
        plans.setCompleted(recent.taskId, true, now - 24L * 3600 * 1000);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Completing the copy left its reminder alarm armed, so the purge is what must cancel it.
        assertEquals(1, reminderAlarms(am).size());

        app.settingsStore.setAutoCleanEnabled(false);
        // With auto clean switched off, nothing is removed.
        assertEquals(0, ExpiredRecordPurger.purgeExpired(app, plans, app.settingsStore));
        app.settingsStore.setAutoCleanEnabled(true);
        // A day setting of -1 also removes nothing and leaves the alarm in place.
        app.settingsStore.setAutoCleanDays(-1);
        assertEquals(0, ExpiredRecordPurger.purgeExpired(app, plans, app.settingsStore));
        assertEquals(1, reminderAlarms(am).size());
        app.settingsStore.setAutoCleanDays(7);
        // With a 7-day cutoff the ten-day-old records go and the one-day-old one stays.
        assertEquals(2, ExpiredRecordPurger.purgeExpired(app, plans, app.settingsStore));

        assertNull(plans.findTaskById(copy.taskId));
        assertNull(plans.findTaskById(habit.taskId));
        assertNotNull(plans.findTaskById(recent.taskId));
        assertNotNull(plans.findTaskById(head.taskId));
        // Deleting the habit also deletes its check-ins, so its stats show zero.
        assertEquals(0, app.habitLogRepository.getHabitStats(habit.taskId, DateUtils.today()).totalCheckIns);
        assertTrue(reminderAlarms(am).isEmpty());
    }
}
