/*
 * Registers exact alarms for task reminders, cancels them, and moves repeating reminders forward.
 * Each alarm's PendingIntent is keyed by a long that is folded into an int request code.
 * Scheduling and cancelling must therefore derive that key the same way, from
 * getReminderKey. computeNextRepeatDateTime steps a reminder time through advanceDateTime and
 * clampDayOfMonth until it passes the current time. rescheduleDay uses it under the shared lock to
 * notify due tasks and then store and re-register the next time or turn the reminder off, while
 * rescheduleAll cancels and re-registers a whole list.
 */
package app.plan.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.model.TaskRecord;
import app.store.DateUtils;
import app.store.NotificationHelper;

import com.brivotra.plan.receiver.ReminderReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * <h2>任务提醒调度器</h2>
 * <p>
 * 负责将 {@link TaskRecord} 的提醒时间注册至 {@link AlarmManager}，
 * 并处理重复任务、过期提醒的重新调度逻辑。
 */
public class ReminderScheduler {
    // ── 同步锁 ───────────────────────────────────────────────────────────
    private static final Object LOCK = new Object();

    // ── 构建提醒 PendingIntent ──────────────────────────────────────────────

    private static PendingIntent buildReminderIntent(Context context, long reminderKey,
                                                      long taskId, String title, String note) {
        // The component and action decide which PendingIntent matches; extras are not part of that
        // match, so a cancel built with empty extras still finds the alarm, and
        // FLAG_UPDATE_CURRENT swaps in the newest extras for a reused key. For a key of
        // 0x100000002 the fold gives 2 ^ 1 = 3, and keys with the same fold share one
        // PendingIntent.
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("com.brivotra.plan.action.REMINDER");
        intent.putExtra("extra_task_id", taskId);
        intent.putExtra("extra_task_title", title);
        intent.putExtra("extra_task_note", note);
        // 请求码由 64 位键折叠为 int
        return PendingIntent.getBroadcast(context,
                (int) (reminderKey ^ (reminderKey >>> 32)), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Keys the alarm by getReminderKey and passes taskId as the task ID extra;
     * cancelTaskReminder uses the same key, so changing one means changing the other.
     */
    private static PendingIntent taskPendingIntent(Context context, TaskRecord task) {
        return buildReminderIntent(context, task.getReminderKey(),
                task.taskId, task.title, task.note);
    }

    // ── 重复任务：计算下一个提醒时间 ─────────────────────────────────────────

    public static String computeNextRepeatDateTime(TaskRecord task) {
        // 重复类型 0 表示不重复
        if (task == null || task.repeatType == 0
                || !task.hasReminder()) return null;
        // Returns the first reminder time strictly after now, found by stepping from the stored
        // reminderTime. It returns null for a non-repeating task, one without a reminder, a repeat
        // type outside 1 to 6, an unparseable time, a passed end date, or after 2000 steps.
        long now = System.currentTimeMillis();
        String current = task.reminderTime;
        // monthDay and month come from the original reminder, not from each stepped value, so
        // clamping never drifts: monthly from 2024-01-31 goes to 2024-02-29 and then back to
        // 2024-03-31. If parsing fails they stay 0 and -1, which turns clamping and month forcing
        // off.
        int monthDay = 0;
        int month = -1;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            Date d = sdf.parse(task.reminderTime);
            if (d != null) {
                Calendar refCal = Calendar.getInstance();
                refCal.setTime(d);
                monthDay = refCal.get(Calendar.DAY_OF_MONTH);
                month = refCal.get(Calendar.MONTH);
            }
        } catch (Exception ignored) {}
        // The cap bounds the catch-up; a daily reminder more than 2000 days in the past yields
        // null.
        for (int i = 0; i < 2000; i++) {
            String next = advanceDateTime(current, task.repeatType, monthDay, month);
            if (next == null) break;
            long nextMs = DateUtils.parseDateTime(next);
            // parseDateTime returns 0 for text it rejects, so a non-positive value ends the
            // search.
            if (nextMs <= 0) {
                Log.w("ReminderScheduler", "computeNextRepeatDateTime parse failed: " + next);
                break;
            }
            if (nextMs > now) {
                // The end date is inclusive and compared as zero-padded yyyy-MM-dd text; with end
                // 2024-06-30, 2024-06-30 09:00 is returned and 2024-07-01 stops the loop.
                if (task.repeatEndDate != null && task.repeatEndDate.length() > 0
                        && next.length() >= 10) {
                    String nextDate = next.substring(0, 10);
                    if (nextDate.compareTo(task.repeatEndDate) > 0) break;
                }
                return next;
            }
            // A step still in the past becomes the base of the next step.
            current = next;
        }
        return null;
    }

    /**
     * 将 yyyy-MM-dd HH:mm 按重复类型推进一步。
     */
    private static String advanceDateTime(String dateTime, int repeatType,
                                           int monthDay, int month) {
        try {
            // This formatter keeps the default lenient parsing, unlike DateUtils.parseDateTime.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            Date date = sdf.parse(dateTime);
            if (date == null) return null;
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Types 1 and 2 add fixed days, 3 to 5 add months and 6 adds a year, each month-based
            // step then clamping to the anchored day; any other type returns null, which ends the
            // caller's loop.
            switch (repeatType) {
                case 1: // 每天
                    cal.add(Calendar.DAY_OF_MONTH, 1); break;
                case 2: // 每周
                    cal.add(Calendar.DAY_OF_MONTH, 7); break;
                case 3: // 每月
                    cal.add(Calendar.MONTH, 1); clampDayOfMonth(cal, monthDay); break;
                case 4: // 每季度
                    cal.add(Calendar.MONTH, 3); clampDayOfMonth(cal, monthDay); break;
                case 5: // 每半年
                    cal.add(Calendar.MONTH, 6); clampDayOfMonth(cal, monthDay); break;
                case 6: // 每年
                    cal.add(Calendar.YEAR, 1);
                    // Forcing the anchored month and day lets a yearly 29 February reminder fall
                    // on 28 February in common years and return to the 29th in leap years.
                    if (month >= 0) cal.set(Calendar.MONTH, month);
                    clampDayOfMonth(cal, monthDay); break;
                default:
                    return null;
            }
            return sdf.format(cal.getTime());
        } catch (Exception e) {
            Log.w("ReminderScheduler", "advanceDateTime failed: " + dateTime
                    + ", repeatType=" + repeatType, e);
            return null;
        }
    }

    /** 将 Calendar 的日期钳制到指定日，避免溢出（如 3 月 31 +1 月 → 4 月 30）。 */
    private static void clampDayOfMonth(Calendar cal, int targetDay) {
        // A target of 0 means no anchor day was found, so the stepped date is kept.
        if (targetDay <= 0) return;
        // The maximum is for the month now held in cal, e.g. 30 for April, so a target of 31
        // becomes 30.
        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, Math.min(targetDay, maxDay));
    }

    // ── 取消提醒 ──────────────────────────────────────────────────────────

    /** 按给定键直接取消提醒（无需 TaskRecord 对象）。 */
    public static void cancelReminder(Context context, long reminderKey) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Only the key matters for matching; the task ID and texts are placeholders for the match.
        PendingIntent intent = buildReminderIntent(context, reminderKey, 0L, null, null);
        if (intent != null) {
            // Cancelling both the alarm and the PendingIntent removes the registration entirely.
            am.cancel(intent);
            intent.cancel();
        }
    }

    public static void cancelTaskReminder(Context context, TaskRecord task) {
        if (task == null) return;
        // Must use the same key as taskPendingIntent or the alarm is not found.
        cancelReminder(context, task.getReminderKey());
    }

    // ── 调度提醒 ──────────────────────────────────────────────────────────

    public static void scheduleReminder(Context context, TaskRecord task) {
        if (task == null || !task.hasReminder()) return;
        long triggerAt = DateUtils.parseDateTime(task.reminderTime);
        // An unparseable reminder time gives 0 and is dropped by this same check.
        if (triggerAt <= System.currentTimeMillis()) return; // 已过时不注册

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // Reusing the task's key means a new registration replaces any earlier alarm for it.
        PendingIntent intent = taskPendingIntent(context, task);

        // 使用 setExactAndAllowWhileIdle 确保在 Doze 模式下准时触发
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, intent);
        } else {
            // Before API 23 setExact is the exact-timing call available.
            am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, intent);
        }
    }

    // ── 重新调度 ──────────────────────────────────────────────────────────

    /**
     * 在 LOCK 下执行给定任务。
     */
    public static void runSynchronized(Runnable task) {
        // Lets callers run work under the same lock as rescheduleDay so the two never interleave.
        if (task == null) return;
        synchronized (LOCK) { task.run(); }
    }

    /**
     * 对指定日期执行提醒补发和重复任务迭代。
     */
    public static void rescheduleDay(Context context, PlanDataHelper planDataHelper, String currentDateTime) {
        if (context == null || planDataHelper == null || currentDateTime == null) return;
        // The whole pass holds LOCK, so concurrent reschedule passes run one at a time.
        synchronized (LOCK) {
            List<TaskRecord> dueTasks = planDataHelper.listDueReminders(currentDateTime);
            if (dueTasks.isEmpty()) return;

            // Only the first 10 characters are used as the day; a shorter string falls back to the
            // device's current date.
            String today = currentDateTime.length() >= 10 ? currentDateTime.substring(0, 10) : DateUtils.today();
            String threeDaysAgo = DateUtils.addDays(today, -3);
            // Example: a currentDateTime on 2024-05-10 gives a cutoff of 2024-05-07 00:00; older
            // reminders are advanced or cleared without a notification.
            long threeDaysAgoStart = DateUtils.parseDateTime(threeDaysAgo + " 00:00");

            int notifyCount = 0;
            for (int i = 0; i < dueTasks.size(); i++) {
                TaskRecord task = dueTasks.get(i);
                // At most five notifications per pass; further tasks are still advanced or
                // cleared. An unparseable reminderTime parses as 0 and falls below the cutoff.
                if (notifyCount < 5 && DateUtils.parseDateTime(task.reminderTime) >= threeDaysAgoStart) {
                    NotificationHelper.showReminderNotification(context,
                            task.taskId, task.title, task.note);
                    notifyCount++;
                }
                if (task.isRepeating()) {
                    String nextDt = computeNextRepeatDateTime(task);
                    if (nextDt != null) {
                        // The new time is stored first and then copied into the task, because
                        // scheduleReminder reads task.reminderTime.
                        planDataHelper.updateReminderTime(task.taskId, nextDt);
                        task.reminderTime = nextDt;
                        scheduleReminder(context, task);
                    } else {
                        // A repeating task with no later occurrence has its reminder turned off,
                        // like a one-off task.
                        planDataHelper.setTaskReminder(task.taskId, false, null);
                    }
                } else {
                    planDataHelper.setTaskReminder(task.taskId, false, null);
                }
            }
        }
    }

    /**
     * 重新注册所有有提醒的任务到 AlarmManager。
     */
    public static void rescheduleAll(Context context, List<TaskRecord> tasks) {
        if (tasks == null) return;
        for (int i = 0; i < tasks.size(); i++) {
            TaskRecord task = tasks.get(i);
            // Cancelling first means a task whose reminder is now past, which scheduleReminder
            // skips, still loses its stale alarm.
            cancelTaskReminder(context, task); // 清理旧的
            scheduleReminder(context, task);    // 重新注册
        }
    }
}
