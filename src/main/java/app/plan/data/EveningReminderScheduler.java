/*
 * Sets three one-shot exact alarms, one for each time in REMINDER_TIMES, and each fires a
 * broadcast to EveningReminderReceiver at the next occurrence of that time of day. Each slot has
 * its own PendingIntent request code, so calling scheduleEveningReminders again replaces the three
 * alarms instead of adding more.
 */
package app.plan.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brivotra.plan.receiver.EveningReminderReceiver;

import java.util.Calendar;

public class EveningReminderScheduler {
    // 每日提醒时点 {小时, 分钟}.
    private static final int[][] REMINDER_TIMES = new int[][] {
            {18, 0},
            {20, 0},
            {22, 0}
    };

    /**
     * Returns today's hour:minute in the default time zone, or tomorrow's when that moment is now
     * or already past; for 20:00 asked at 20:30 it gives 20:00 the next day, and asked at 19:00 it
     * gives today.
     */
    private static long nextOccurrence(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    private static Intent buildReminderIntent(Context context) {
        Intent intent = new Intent(context, EveningReminderReceiver.class);
        intent.setAction("com.brivotra.plan.action.EVENING_REMINDER");
        return intent;
    }

    public static void scheduleEveningReminders(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        int i = 0;
        while (i < REMINDER_TIMES.length) {
            long triggerAtMillis = nextOccurrence(REMINDER_TIMES[i][0], REMINDER_TIMES[i][1]);
            // 每个时点使用独立的 requestCode, 三条系统闹钟才能同时存在.
            int requestCode = 1000000 + i;
            PendingIntent operation = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    buildReminderIntent(context),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // From API 23 the while-idle variant lets the alarm fire during Doze; older versions
            // use plain setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
            }
            i = i + 1;
        }
    }
}
