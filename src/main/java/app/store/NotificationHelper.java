/*
 * Creates the app's three notification channels and posts or removes reminder, evening and
 * focus-timer notifications. On Android 8.0 and later, channels must exist before posting, so
 * createChannels should run before the show methods. Each show method picks its channel by ID,
 * points a tap intent at an activity, and posts under an ID that the matching cancel method
 * reuses. Before 8.0 there are no channels, so vibration is set on the notification itself.
 */
package app.store;

import a.a.a.a.e;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.brivotra.plan.R;
import com.brivotra.plan.activity.MainActivity;
import com.brivotra.plan.activity.PomodoroActivity;
import com.brivotra.plan.activity.TodayFocusActivity;

/**
 * 提醒通知助手
 * 负责创建 Android 通知渠道（Channel）和发送提醒通知。
 */
public class NotificationHelper {

    /**
     * Channel IDs tie each posted notification to the importance and sound chosen in
     * createChannels.
     */
    private static final String CHANNEL_REMINDER = "plan_reminder_channel";
    private static final String CHANNEL_EVENING = "plan_evening_channel";
    private static final String CHANNEL_POMODORO = "plan_pomodoro_channel";
    /**
     * Fixed IDs mean each new evening or focus-timer notification replaces the previous one.
     */
    private static final int NOTIFICATION_ID_EVENING = 6144;
    private static final int NOTIFICATION_ID_POMODORO = 5263181;

    /**
     * 创建通知渠道。Android 8.0+ 必须调用。
     */
    public static void createChannels(Context context) {
        // Below API 26 channels do not exist and nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        NotificationChannel reminderChannel = new NotificationChannel(
                CHANNEL_REMINDER,
                context.getString(R.string.notification_channel_reminders),
                NotificationManager.IMPORTANCE_HIGH);
        reminderChannel.enableVibration(true);
        // Calling this again for an existing channel does not replace its importance or vibration,
        // so edits here do not reach installs that already have the channel.
        manager.createNotificationChannel(reminderChannel);

        NotificationChannel eveningChannel = new NotificationChannel(
                CHANNEL_EVENING,
                context.getString(R.string.notification_channel_evening),
                NotificationManager.IMPORTANCE_DEFAULT);
        eveningChannel.enableVibration(true);
        manager.createNotificationChannel(eveningChannel);

        // 番茄钟渠道：IMPORTANCE_LOW，无声音无震动
        NotificationChannel pomodoroChannel = new NotificationChannel(
                CHANNEL_POMODORO,
                context.getString(R.string.notification_channel_pomodoro),
                NotificationManager.IMPORTANCE_LOW);
        // A null sound keeps this channel silent, matching the disabled vibration.
        pomodoroChannel.setSound(null, null);
        pomodoroChannel.enableVibration(false);
        manager.createNotificationChannel(pomodoroChannel);
    }

    /**
     * 发送任务提醒通知。
     */
    public static void showReminderNotification(Context context, long taskId, String title, String note) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // 点击通知跳转主界面
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TOP reuses an existing MainActivity in the task, and the intent carries the task
        // ID as extra_task_id.
        openIntent.putExtra("extra_task_id", taskId);

        // The request code is the task ID cast to int, so two tasks share one PendingIntent only
        // when their low 32 bits match; FLAG_UPDATE_CURRENT refreshes the extra for a reused code.
        PendingIntent pi = PendingIntent.getActivity(context, (int) taskId,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A null or empty note falls back to a default text, and a null title likewise uses a
        // default title.
        String text = note == null || note.length() == 0
                ? context.getString(R.string.notification_reminder_default_text)
                : note;

        e.b_2 builder = new e.b_2(context, CHANNEL_REMINDER);
        builder.c(android.R.drawable.ic_popup_reminder);
        builder.b(title == null
                ? context.getString(R.string.notification_reminder_title)
                : title);
        builder.a(text);
        builder.a(Notification.DEFAULT_ALL);
        builder.b(NotificationCompat.PRIORITY_HIGH);
        builder.a(true);
        builder.a(pi);

        Notification n = builder.a();

        // From 8.0 on, vibration comes from the channel; earlier versions need it on the
        // notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            n.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // 通知 ID 由 64 位任务 ID 折叠为 int
        manager.notify((int) (taskId ^ (taskId >>> 32)), n);
    }

    /**
     * 取消指定任务的提醒通知。
     */
    public static void cancelReminderNotification(Context context, long taskId) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Uses the same fold as showReminderNotification, e.g. 0x100000002 maps to 3, so the ID
        // passed must equal the one used when posting.
        manager.cancel((int) (taskId ^ (taskId >>> 32)));
    }

    /**
     * 发送晚间提醒。
     */
    public static void showEveningNotification(Context context, int overdueCount) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // 点击跳转到 TodayFocusActivity
        Intent openIntent = new Intent(context, TodayFocusActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A fixed request code keeps a single PendingIntent for the evening tap, refreshed on each
        // post.
        PendingIntent pi = PendingIntent.getActivity(context,
                6145,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // overdueCount fills the format argument of the text resource.
        String text = context.getString(R.string.notification_evening_text, overdueCount);

        e.b_2 builder = new e.b_2(context, CHANNEL_EVENING);
        builder.c(android.R.drawable.ic_popup_reminder);
        builder.b(context.getString(R.string.notification_evening_title));
        builder.a(text);
        builder.a(Notification.DEFAULT_ALL);
        builder.b(NotificationCompat.PRIORITY_HIGH);
        builder.a(true);
        builder.a(pi);

        Notification n = builder.a();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            n.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Posting under the fixed ID replaces any evening notification still shown.
        manager.notify(NOTIFICATION_ID_EVENING, n);
    }

    /**
     * 显示番茄钟进度通知。
     */
    public static void showPomodoroNotification(Context context, String title, String text) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        Intent intent = new Intent(context, PomodoroActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings back a running PomodoroActivity instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pi = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        e.b_2 builder = new e.b_2(context, CHANNEL_POMODORO);
        builder.c(android.R.drawable.ic_popup_reminder);
        builder.b(title);
        builder.a(text);
        builder.b(true);
        builder.c(true);
        builder.b(NotificationCompat.PRIORITY_LOW);
        builder.a(pi);

        // Posting under the fixed ID updates the shown progress in place.
        manager.notify(NOTIFICATION_ID_POMODORO, builder.a());
    }

    /**
     * 取消番茄钟通知。
     */
    public static void cancelPomodoro(Context context) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Same ID as showPomodoroNotification, so this removes that notification.
            manager.cancel(NOTIFICATION_ID_POMODORO);
        }
    }
}
