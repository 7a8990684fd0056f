/*
 * Pins the date arithmetic the planner relies on: strict parsing in DateUtils, scope end dates,
 * when a repeating task may roll, and how ReminderScheduler moves a repeating reminder to its next
 * time. Reminder tests build their times from soon(). They derive expected values with java.time,
 * independently of the code under test, so they hold whatever the current date. task is also used
 * by other tests in the package.
 */
package com.brivotra.plan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;

import app.model.TaskRecord;
import app.plan.data.ReminderScheduler;
import app.plan.data.RepeatTaskFactory;
import app.plan.data.ScopeHelper;
import app.store.DateUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/** DateUtils, ScopeHelper, RepeatTaskFactory and ReminderScheduler rules. */
public class DateRulesTest extends AppTestCase {

    /**
     * Same text form as the app's date-time strings, so a LocalDateTime formatted with it compares
     * directly with computeNextRepeatDateTime's result.
     */
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** Now plus two hours, to the minute: never within a race of now, and no earlier day matches. */
    static LocalDateTime soon() {
        // The app's strings carry no seconds, so a value with seconds would not match its own
        // round trip through DT.
        return LocalDateTime.now().plusHours(2).truncatedTo(ChronoUnit.MINUTES);
    }

    /**
     * Due yesterday with a one-day scope, so a repeat has already reached its due date; a null
     * reminder gives reminderFlag false.
     */
    static TaskRecord task(String title, int repeatType, String reminder) {
        TaskRecord t = new TaskRecord();
        t.title = title;
        t.scopeAnchorDate = t.scopeStartDate = t.scopeEndDate = t.dueDate = DateUtils.addDays(DateUtils.today(), -1);
        t.repeatType = repeatType;
        t.reminderFlag = reminder != null;
        t.reminderTime = reminder;
        return t;
    }

    /**
     * Keeps only alarms whose saved intent has the reminder action, so other alarms the app sets
     * do not change the counts.
     */
    static List<ScheduledAlarm> reminderAlarms(AlarmManager am) {
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if ("com.brivotra.plan.action.REMINDER".equals(shadowOf(a.operation).getSavedIntent().getAction())) out.add(a);
        }
        return out;
    }

    /**
     * Invalid input yields null from parseDate and parseTime, and 0 from the millis parsers, never
     * an adjusted value. February 29 in a non-leap year, month 13, hour 24 and a one-digit hour
     * are all refused, and a date-only string is not a date-time.
     */
    @Test
    public void dateUtilsParsesStrictly() {
        assertEquals("2024-02-29", DateUtils.formatDate(DateUtils.parseDate("2024-02-29")));
        assertNull(DateUtils.parseDate("2023-02-29"));
        assertNull(DateUtils.parseDate("2024-05-10 09:00"));
        assertNull(DateUtils.parseDate("2024-13-01"));
        assertNull(DateUtils.parseDate(null));
        assertEquals("2024-05-10 09:05", DateUtils.formatMillis(DateUtils.parseDateTime("2024-05-10 09:05")));
        assertEquals(0L, DateUtils.parseDateTime("2024-05-10"));
        assertEquals(0L, DateUtils.parseDateTime("2024-05-10 24:00"));
        assertEquals(0L, DateUtils.parseDateMillis("2024-02-30"));
        assertArrayEquals(new int[]{23, 59}, DateUtils.parseTime("23:59"));
        assertNull(DateUtils.parseTime("9:05"));
        assertNull(DateUtils.parseTime("12:60"));
        // dayOfWeek numbers Monday 1 through Sunday 7, as the sample Monday and the following
        // Sunday show.
        assertEquals(1, DateUtils.dayOfWeek("2024-05-06"));
        assertEquals(7, DateUtils.dayOfWeek("2024-05-12"));
        // addMonths clamps to the month's last day: the 31st of January plus one month is the 29th
        // of February in a leap year.
        assertEquals("2024-02-29", DateUtils.addMonths("2024-01-31", 1));
        assertEquals(29, DateUtils.daysInMonth(2024, 2));
        assertEquals("2024-03-01", DateUtils.addDays("2024-02-29", 1));
    }

    @Test
    public void scopeEndDates() {
        // Scope types as these pairs fix them: 0 is one day, 1 a week from the anchor, 2 a month,
        // 3 three months, 4 six months and 5 a year. Each ends the day before the same day of the
        // next period, so a 15th anchor with type 2 ends on the 14th of the next month.
        assertEquals("2024-05-10", ScopeHelper.getScopeEndDate(0, "2024-05-10"));
        assertEquals("2024-05-12", ScopeHelper.getScopeEndDate(1, "2024-05-06"));
        assertEquals("2024-02-14", ScopeHelper.getScopeEndDate(2, "2024-01-15"));
        assertEquals("2024-04-14", ScopeHelper.getScopeEndDate(3, "2024-01-15"));
        assertEquals("2024-06-30", ScopeHelper.getScopeEndDate(4, "2024-01-01"));
        assertEquals("2024-12-31", ScopeHelper.getScopeEndDate(5, "2024-01-01"));
        // When the target month lacks the anchor's day, the end is that month's last day, not the
        // day before it. A 31st anchor with type 2 ends on the last day of February, and a
        // leap-day anchor with type 5 ends on February 28 of the next year.
        assertEquals("2024-02-29", ScopeHelper.getScopeEndDate(2, "2024-01-31"));
        assertEquals("2024-04-30", ScopeHelper.getScopeEndDate(2, "2024-03-31"));
        assertEquals("2025-02-28", ScopeHelper.getScopeEndDate(5, "2024-02-29"));
        // Type 6 has no end and returns the far-future value.
        assertEquals("9999-12-31", ScopeHelper.getScopeEndDate(6, "2024-05-10"));
    }

    /**
     * Rolling is allowed only strictly after the due date and up to repeatEndDate inclusive. It is
     * never allowed once the task has rolled, or when repeatType is 0.
     */
    @Test
    public void canRepeatOnNeedsRepeatUnrolledWithinEndAndAfterDue() {
        TaskRecord t = task("r", 2, null);
        t.dueDate = "2024-05-31";
        t.repeatEndDate = "2024-06-30";
        assertFalse(RepeatTaskFactory.canRepeatOn(t, "2024-05-31"));
        assertTrue(RepeatTaskFactory.canRepeatOn(t, "2024-06-01"));
        assertTrue(RepeatTaskFactory.canRepeatOn(t, "2024-06-30"));
        assertFalse(RepeatTaskFactory.canRepeatOn(t, "2024-07-01"));
        t.repeatRolledFlag = true;
        assertFalse(RepeatTaskFactory.canRepeatOn(t, "2024-06-01"));
        t.repeatRolledFlag = false;
        t.repeatType = 0;
        assertFalse(RepeatTaskFactory.canRepeatOn(t, "2024-06-01"));
    }

    /**
     * Starting five days back, daily steps stop at the first time after now, which is soon(). An
     * end date on that day still allows it, while one day earlier gives null. With no end date, a
     * start 2001 days back also gives null, so how far the catch-up reaches is limited somewhere
     * between 5 and 2001 days.
     */
    @Test
    public void dailyReminderCatchesUpToFirstTimeAfterNowWithinEndDate() {
        LocalDateTime expected = soon();
        TaskRecord t = task("d", 1, expected.minusDays(5).format(DT));
        assertEquals(expected.format(DT), ReminderScheduler.computeNextRepeatDateTime(t));
        t.repeatEndDate = expected.toLocalDate().toString();
        assertEquals(expected.format(DT), ReminderScheduler.computeNextRepeatDateTime(t));
        t.repeatEndDate = expected.toLocalDate().minusDays(1).toString();
        assertNull(ReminderScheduler.computeNextRepeatDateTime(t));
        t.repeatEndDate = null;
        t.reminderTime = expected.minusDays(2001).format(DT);
        assertNull(ReminderScheduler.computeNextRepeatDateTime(t));
        t.repeatType = 0;
        assertNull(ReminderScheduler.computeNextRepeatDateTime(t));
    }

    /**
     * The anchor is the 31st of January last year. Each expected month is rebuilt from its 1st and
     * clamped to day 31, so after a February ending on the 28th the next month must land on the
     * 31st again, not drift to the 28th.
     */
    @Test
    public void monthlyReminderClampsToAnchorDayWithoutDrift() {
        LocalDateTime anchor = LocalDate.of(LocalDate.now().getYear() - 1, 1, 31).atTime(soon().toLocalTime());
        String got = ReminderScheduler.computeNextRepeatDateTime(task("m", 3, anchor.format(DT)));
        LocalDateTime expected = null;
        // For example, a 31st anchor lands on the 28th or 29th in February, the 31st in March and
        // the 30th in April; the first such instant after now is expected.
        for (int k = 1; expected == null; k++) {
            LocalDate m = anchor.toLocalDate().withDayOfMonth(1).plusMonths(k);
            LocalDateTime c = m.withDayOfMonth(Math.min(31, m.lengthOfMonth())).atTime(anchor.toLocalTime());
            if (DateUtils.parseDateTime(c.format(DT)) > System.currentTimeMillis()) expected = c;
        }
        assertEquals(expected.format(DT), got);
    }

    /**
     * The anchor is a leap day, so every later year falls on the last day of February: the 28th
     * unless that year is a leap year. The first one after now is expected.
     */
    @Test
    public void yearlyLeapDayReminderFallsOnLastDayOfFebruary() {
        LocalDateTime anchor = LocalDate.of(2000, 2, 29).atTime(soon().toLocalTime());
        String got = ReminderScheduler.computeNextRepeatDateTime(task("y", 6, anchor.format(DT)));
        LocalDateTime expected = null;
        for (int y = 2001; expected == null; y++) {
            LocalDate feb = LocalDate.of(y, 2, 1);
            LocalDateTime c = feb.withDayOfMonth(feb.lengthOfMonth()).atTime(anchor.toLocalTime());
            if (DateUtils.parseDateTime(c.format(DT)) > System.currentTimeMillis()) expected = c;
        }
        assertEquals(expected.format(DT), got);
    }

    /**
     * Three tasks are set up: a rolled chain head without a reminder, its daily copy with a
     * reminder two days back, and a one-off reminder five days back. One pass must post one
     * notification, move the copy's reminder to the next daily time, clear the one-off's reminder,
     * and leave a single reminder alarm.
     */
    @Test
    public void reminderPassNotifiesRecentAndReschedulesByChainKey() {
        LocalDateTime next = soon();
        TaskRecord head = task("head", 1, null);
        head.repeatRolledFlag = true;
        app.planRepository.insertTask(head);
        TaskRecord copy = task("copy", 1, next.minusDays(2).format(DT));
        copy.repeatChainId = head.taskId;
        app.planRepository.insertTask(copy);
        TaskRecord once = task("once", 0, LocalDate.now().minusDays(5) + " 08:00");
        app.planRepository.insertTask(once);

        ReminderScheduler.rescheduleDay(app, app.planRepository, DateUtils.nowDateTime());

        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        TaskRecord stored = app.planRepository.findTaskById(copy.taskId);
        assertEquals(next.format(DT), stored.reminderTime);
        assertTrue(stored.reminderFlag);
        assertFalse(app.planRepository.findTaskById(once.taskId).hasReminder());
        AlarmManager am = app.getSystemService(AlarmManager.class);
        List<ScheduledAlarm> alarms = reminderAlarms(am);
        assertEquals(1, alarms.size());
        assertEquals(DateUtils.parseDateTime(next.format(DT)), alarms.get(0).triggerAtTime);
        // The alarm's request code is the chain head's id, while its intent carries the copy's id,
        // so the alarm slot is keyed by the chain, not the copy. Cancelling through the stored
        // copy therefore removes it.
        assertEquals((int) head.taskId, shadowOf(alarms.get(0).operation).getRequestCode());
        assertEquals(copy.taskId, shadowOf(alarms.get(0).operation).getSavedIntent().getLongExtra("extra_task_id", 0));
        ReminderScheduler.cancelTaskReminder(app, stored);
        assertTrue(reminderAlarms(am).isEmpty());
    }
}
