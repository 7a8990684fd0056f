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

    private TaskRecord add(TaskRecord t, int scopeType) {
        t.scopeType = scopeType;
        app.planRepository.insertTask(t);
        return t;
    }

    private static List<Long> ids(List<TaskRecord> tasks) {
        List<Long> out = new ArrayList<>();
        for (TaskRecord t : tasks) out.add(t.startTime);
        return out;
    }

    private TaskRecord copyOf(TaskRecord source) {
        for (TaskRecord t : app.planRepository.listTasksByStatus(0)) if (t.repeatEndTime == source.startTime) return t;
        return null;
    }

    @Test
    public void rollDueRepeatsCopiesSourcesAndCarriesOrRecomputesReminders() {
        PlanDataHelper plans = app.planRepository;
        String today = DateUtils.today();
        String future = DateUtils.addDays(today, 2) + " 09:00";
        String next = soon().format(DT);
        TaskRecord weekly = add(task("weekly", 2, future), 1);
        TaskRecord daily = task("daily", 1, DateUtils.addDays(next.substring(0, 10), -2) + next.substring(10));
        daily.pendingFlag = true;
        add(daily, 0);
        TaskRecord ended = task("ended", 1, null);
        ended.repeatEndDate = DateUtils.addDays(today, -1);
        add(ended, 0);
        TaskRecord habit = task("habit", 1, null);
        habit.habitFlag = true;
        add(habit, 0);
        TaskRecord cancelled = add(task("cancelled", 1, null), 0);
        plans.setCancelled(cancelled.startTime, true, 1L);

        assertEquals(2, plans.rollDueRepeats(today));

        TaskRecord w = plans.findTaskById(weekly.startTime);
        assertTrue(w.repeatRolledFlag);
        assertFalse(w.reminderFlag);
        assertNull(w.reminderTime);
        TaskRecord wCopy = copyOf(weekly);
        assertEquals(today, wCopy.scopeStartDate);
        assertEquals(DateUtils.addDays(today, 6), wCopy.dueDate);
        assertEquals(1, wCopy.scopeType);
        assertEquals(future, wCopy.reminderTime);
        assertTrue(wCopy.reminderFlag);
        TaskRecord dCopy = copyOf(daily);
        assertEquals(today, dCopy.dueDate);
        assertEquals(next, dCopy.reminderTime);
        assertFalse(dCopy.pendingFlag);
        assertTrue(plans.findTaskById(daily.startTime).repeatRolledFlag);
        assertFalse(plans.findTaskById(ended.startTime).repeatRolledFlag);
        assertFalse(plans.findTaskById(habit.startTime).repeatRolledFlag);
        assertFalse(plans.findTaskById(cancelled.startTime).repeatRolledFlag);

        List<Long> open = ids(plans.listTasksByStatus(0));
        assertFalse(open.contains(weekly.startTime));
        assertTrue(open.contains(ended.startTime));
        assertEquals(4, plans.listOpenTasks().size());
        assertEquals(ids(plans.listTasksByStatus(1)).toString(), "[" + daily.startTime + "]");
        assertFalse(ids(plans.listOverdueTasks(today)).contains(weekly.startTime));
        assertEquals(0, plans.rollDueRepeats(today));
    }

    @Test
    public void statusViewsFilterOpenCompletedCancelledAndHideRolled() {
        PlanDataHelper plans = app.planRepository;
        TaskRecord open = add(task("open", 0, null), 1);
        TaskRecord done = add(task("done", 0, null), 2);
        plans.setCompleted(done.startTime, true, 5L);
        TaskRecord gone = add(task("gone", 0, null), 1);
        plans.setCompleted(gone.startTime, true, 5L);
        plans.setCancelled(gone.startTime, true, 6L);
        TaskRecord rolled = add(task("rolled", 1, null), 1);
        plans.markRepeatRolled(rolled.startTime);

        assertEquals("[" + open.startTime + "]", ids(plans.listTasksByStatus(0)).toString());
        assertEquals("[" + done.startTime + "]", ids(plans.listTasksByStatus(1)).toString());
        assertEquals("[" + gone.startTime + "]", ids(plans.listTasksByStatus(2)).toString());
        assertFalse(plans.findTaskById(gone.startTime).pendingFlag);
        assertEquals("[" + open.startTime + "]", ids(plans.listTasksByScopeAndStatus(1, 0)).toString());
        assertTrue(plans.listTasksByScopeAndStatus(2, 0).isEmpty());
        assertEquals("[" + done.startTime + "]", ids(plans.listTasksByScopeAndStatus(2, 1)).toString());
        assertEquals("[" + gone.startTime + "]", ids(plans.listTasksByScopeAndStatus(1, 2)).toString());
        assertTrue(plans.listTasksByScopeAndStatus(2, 2).isEmpty());
    }

    @Test
    public void purgeHonoursSwitchKeepForeverAndCutoffAndCancelsChainAlarm() {
        PlanDataHelper plans = app.planRepository;
        long now = System.currentTimeMillis();
        long tenDaysAgo = now - 10L * 24 * 3600 * 1000;
        TaskRecord head = task("head", 1, null);
        head.repeatRolledFlag = true;
        add(head, 0);
        TaskRecord copy = task("copy", 1, soon().plusDays(1).format(DT));
        copy.repeatEndTime = head.startTime;
        add(copy, 0);
        ReminderScheduler.scheduleReminder(app, copy);
        plans.setCompleted(copy.startTime, true, tenDaysAgo);
        TaskRecord habit = task("habit", 0, null);
        habit.habitFlag = true;
        add(habit, 0);
        app.goalRepository.checkIn(habit.startTime, DateUtils.today());
        plans.setCancelled(habit.startTime, true, tenDaysAgo);
        TaskRecord recent = add(task("recent", 0, null), 0);
        plans.setCompleted(recent.startTime, true, now - 24L * 3600 * 1000);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        assertEquals(1, reminderAlarms(am).size());

        app.syncHelper.setAutoCleanEnabled(false);
        assertEquals(0, ExpiredRecordPurger.purgeExpired(app, plans, app.syncHelper));
        app.syncHelper.setAutoCleanEnabled(true);
        app.syncHelper.setAutoCleanDays(-1);
        assertEquals(0, ExpiredRecordPurger.purgeExpired(app, plans, app.syncHelper));
        assertEquals(1, reminderAlarms(am).size());
        app.syncHelper.setAutoCleanDays(7);
        assertEquals(2, ExpiredRecordPurger.purgeExpired(app, plans, app.syncHelper));

        assertNull(plans.findTaskById(copy.startTime));
        assertNull(plans.findTaskById(habit.startTime));
        assertNotNull(plans.findTaskById(recent.startTime));
        assertNotNull(plans.findTaskById(head.startTime));
        assertEquals(0, app.goalRepository.getHabitStats(habit.startTime, DateUtils.today()).totalCheckIns);
        assertTrue(reminderAlarms(am).isEmpty());
    }
}
