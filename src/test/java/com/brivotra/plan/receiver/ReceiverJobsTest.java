/*
 * Checks the alarm receivers, startup maintenance and the maintenance job against Robolectric's
 * shadow AlarmManager, NotificationManager and JobScheduler. plan() stores a task whose scope and
 * due dates are all one day, given as a string relative to today. alarms() tells reminder alarms
 * from evening alarms by the action on each PendingIntent's saved intent. Evening alarms are
 * expected at 18:00, 20:00 and 22:00, all within the next 25 hours. Tests that need to prove the
 * alarms were registered again first cancel the existing ones, and a notification is looked up by
 * its id.
 */
package com.brivotra.plan.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import app.model.TaskRecord;
import app.plan.data.ReminderScheduler;
import app.store.DateUtils;

import com.brivotra.plan.AppTestCase;
import com.brivotra.plan.activity.MainActivity;
import com.brivotra.plan.activity.TodayFocusActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ReceiverJobsTest extends AppTestCase {

    /**
     * alarms() matches these action strings exactly, so they must equal the actions the app puts
     * on its alarm intents.
     */
    private static final String REMINDER = "com.brivotra.plan.action.REMINDER";
    private static final String EVENING = "com.brivotra.plan.action.EVENING_REMINDER";

    /**
     * A null reminder gives a task without a reminder flag. In these tests, repeatType 0 behaves
     * as one-off and 1 moves the reminder on by one day. Callers read taskId from the returned
     * record.
     */
    private TaskRecord plan(String title, String due, String reminder, int repeatType) {
        TaskRecord t = new TaskRecord();
        t.title = title;
        t.scopeAnchorDate = t.scopeStartDate = t.scopeEndDate = t.dueDate = due;
        t.reminderFlag = reminder != null;
        t.reminderTime = reminder;
        t.repeatType = repeatType;
        t.createTime = t.updateTime = System.currentTimeMillis();
        app.planRepository.insertTask(t);
        return t;
    }

    private AlarmManager alarmManager() {
        return app.getSystemService(AlarmManager.class);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Any alarm whose saved intent carries a different action is left out.
     */
    private List<ScheduledAlarm> alarms(String action) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) found.add(a);
        }
        return found;
    }

    /**
     * Each alarm is cancelled through its own PendingIntent, and the helper then asserts that none
     * remain, so a later assertThreeEveningAlarms can only pass if the code under test registered
     * them again.
     */
    private void cancelEveningAlarms() {
        for (ScheduledAlarm a : alarms(EVENING)) alarmManager().cancel(a.operation);
        assertEquals(0, alarms(EVENING).size());
    }

    /**
     * Each trigger is keyed as hour*100+minute, so 20:00 becomes 2000. The TreeSet sorts the keys,
     * so the order in which alarms were scheduled does not matter. Each trigger must lie strictly
     * in the future and less than 25 hours ahead.
     */
    private void assertThreeEveningAlarms() {
        Set<Integer> hours = new TreeSet<>();
        Calendar c = Calendar.getInstance();
        for (ScheduledAlarm a : alarms(EVENING)) {
            long ahead = a.getTriggerAtMs() - System.currentTimeMillis();
            assertTrue(ahead > 0 && ahead < AlarmManager.INTERVAL_DAY + AlarmManager.INTERVAL_HOUR);
            c.setTimeInMillis(a.getTriggerAtMs());
            hours.add(c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE));
        }
        assertEquals("[1800, 2000, 2200]", hours.toString());
    }

    /**
     * A calendar date string offset from today: day(1) is tomorrow and day(-9) is nine days ago.
     */
    private static String day(int offset) {
        return DateUtils.addDays(DateUtils.today(), offset);
    }

    private static String tomorrowAt9() {
        // Date and time in the form that DateUtils.parseDateTime reads.
        return day(1) + " 09:00";
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void startMaintenancePurgesExpiredAndRegistersAlarms() {
        TaskRecord upcoming = plan("Dentist", day(1), tomorrowAt9(), 0);
        TaskRecord old = plan("Old", day(-9), null, 0);
        app.planRepository.setCompleted(old.taskId, true,
                System.currentTimeMillis() - 8 * AlarmManager.INTERVAL_DAY);
        TaskRecord recent = plan("Recent", DateUtils.today(), null, 0);
        app.planRepository.setCompleted(recent.taskId, true, System.currentTimeMillis());
        cancelEveningAlarms();

        // The existing application's startup is run again, so the startup work acts on the rows
        // inserted above.
        app.onCreate();
        settle();

        assertThreeEveningAlarms();
        List<ScheduledAlarm> reminders = alarms(REMINDER);
        assertEquals(1, reminders.size());
        assertEquals(DateUtils.parseDateTime(tomorrowAt9()), reminders.get(0).getTriggerAtMs());
        Intent fired = shadowOf(reminders.get(0).operation).getSavedIntent();
        assertEquals(upcoming.taskId, fired.getLongExtra("extra_task_id", 0));
        assertNull(app.planRepository.findTaskById(old.taskId));
        assertTrue(app.planRepository.findTaskById(recent.taskId) != null);
    }

    @Test
    public void reminderAlarmNotifiesAndSwitchesOffOneOffReminder() {
        TaskRecord task = plan("Call mum", day(1), tomorrowAt9(), 0);
        ReminderScheduler.scheduleReminder(app, task);

        shadowOf(alarmManager()).fireAlarm(alarms(REMINDER).get(0));
        settle();

        Notification n = notifications().getNotification((int) task.taskId);
        assertEquals("plan_reminder_channel", n.getChannelId());
        assertEquals("Call mum", text(n, Notification.EXTRA_TITLE));
        assertEquals("计划时间到了", text(n, Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(task.taskId, open.getLongExtra("extra_task_id", 0));
        TaskRecord stored = app.planRepository.findTaskById(task.taskId);
        assertFalse(stored.reminderFlag);
        assertNull(stored.reminderTime);
        assertEquals(0, alarms(REMINDER).size());
    }

    @Test
    public void repeatingReminderMovesOnAndCompletedPlanStaysSilent() {
        TaskRecord daily = plan("Stretch", day(1), tomorrowAt9(), 1);
        ReminderScheduler.scheduleReminder(app, daily);
        shadowOf(alarmManager()).fireAlarm(alarms(REMINDER).get(0));
        settle();

        assertEquals(1, notifications().size());
        String next = day(2) + " 09:00";
        TaskRecord stored = app.planRepository.findTaskById(daily.taskId);
        assertTrue(stored.reminderFlag);
        assertEquals(next, stored.reminderTime);
        List<ScheduledAlarm> reminders = alarms(REMINDER);
        assertEquals(1, reminders.size());
        assertEquals(DateUtils.parseDateTime(next), reminders.get(0).getTriggerAtMs());

        TaskRecord done = plan("Done", DateUtils.today(), tomorrowAt9(), 0);
        app.planRepository.setCompleted(done.taskId, true, System.currentTimeMillis());
        // The broadcast is sent directly, without an alarm, to show that a completed plan's
        // reminder posts nothing: the count stays at the single earlier notification.
        app.sendBroadcast(new Intent(app, ReminderReceiver.class).setAction(REMINDER)
                .putExtra("extra_task_id", done.taskId));
        settle();
        assertEquals(1, notifications().size());
    }

    @Test
    public void eveningAlarmReArmsAndNotifiesOnlyWithOpenItems() {
        shadowOf(alarmManager()).fireAlarm(alarms(EVENING).get(0));
        settle();
        assertThreeEveningAlarms();
        assertEquals(0, notifications().size());

        plan("Pay rent", day(-1), null, 0);
        // Takes the third alarm in the shadow's list, whichever time it holds, since alarms()
        // keeps no time order.
        shadowOf(alarmManager()).fireAlarm(alarms(EVENING).get(2));
        settle();
        assertThreeEveningAlarms();
        Notification n = notifications().getNotification(6144);
        assertEquals("plan_evening_channel", n.getChannelId());
        assertEquals("今日还有 1 项待办", text(n, Notification.EXTRA_TEXT));
        assertEquals(TodayFocusActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void maintenanceJobIsQueuedAndNotifiesRollsAndReArms() {
        MaintenanceService.enqueue(app);
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(1001, jobs.get(0).getId());
        assertEquals(MaintenanceService.class.getName(), jobs.get(0).getService().getClassName());

        String today = DateUtils.today();
        // A reminder an hour in the past is already due, so running the job should notify it at
        // once and switch it off.
        String anHourAgo = DateUtils.formatMillis(System.currentTimeMillis() - 3600_000L);
        TaskRecord due = plan("Due", today, anHourAgo, 0);
        TaskRecord weekly = plan("Weekly", day(-1), null, 2);
        cancelEveningAlarms();

        Robolectric.buildService(MaintenanceService.class).create().get()
                .onHandleWork(new Intent());

        Notification n = notifications().getNotification((int) due.taskId);
        assertEquals("Due", text(n, Notification.EXTRA_TITLE));
        assertFalse(app.planRepository.findTaskById(due.taskId).reminderFlag);
        // The weekly plan from yesterday is marked as rolled over, and a new copy due today is
        // created that points back to it through repeatChainId.
        assertTrue(app.planRepository.findTaskById(weekly.taskId).repeatRolledFlag);
        List<TaskRecord> dueToday = app.planRepository.listTasksDueOn(today);
        // Two plans are due today, "Due" and the rolled copy; the copy is expected first.
        assertEquals(2, dueToday.size());
        assertEquals("Weekly", dueToday.get(0).title);
        assertEquals(weekly.taskId, dueToday.get(0).repeatChainId);
        assertThreeEveningAlarms();
    }
}
