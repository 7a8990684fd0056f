/*
 * Turns an alarm broadcast into a reminder notification on a worker thread. onReceive passes the
 * task id to a ReminderTask, which owns the PendingResult, while showDueReminder does the database
 * work. It purges expired records, loads the task and shows the notification unless the task is
 * completed. For one-off items it clears the reminder flag; for repeating items with reminders on, it
 * stores and schedules the next reminder time.
 */
package com.brivotra.plan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.plan.data.ExpiredRecordPurger;
import app.plan.data.PlanDataHelper;
import app.plan.data.ReminderScheduler;
import app.plan.data.SettingsStore;
import app.model.TaskRecord;
import app.store.DatabaseHelper;
import app.store.NotificationHelper;

/**
 * 提醒接收器（收到 AlarmManager 广播后发通知）
 *
 * 关键约束：
 *  - 广播必须在很短的时间内返回，否则会触发 ANR；
 *  - 不能在主线程访问数据库（IO 操作）；
 *  - 此处使用 PendingResult.goAsync() + 工作线程来发通知。
 *
 * 流程：
 *  1. 系统拉起本接收器，立刻 goAsync() + 提交到工作线程；
 *  2. 工作线程根据 task_id 从数据库读 item；
 *  3. 调用 NotificationHelper 发通知；
 *  4. 循环事项且开启提醒 → 计算下一次提醒时刻并重新挂闹钟；
 *  5. finish 返回系统。
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields task id 0, which is still passed on and looked up.
        final long taskId = intent.getLongExtra("extra_task_id", 0L);
        final PendingResult pendingResult = goAsync();
        final Context appContext = context.getApplicationContext();
        Thread worker = new Thread(new ReminderTask(this, appContext, taskId, pendingResult));
        worker.start();
    }

    /**
     * 查单条并显示；循环事项（含已完成：已完成只屏蔽通知）补挂下一次提醒的闹钟。
     */
    final void showDueReminder(Context appContext, long taskId) {
        // Each stage below has its own try block, so a failed purge or notification still lets a
        // repeating item be rescheduled. An exception from findTaskById, however, propagates to
        // the caller.
        PlanDataHelper planData = new PlanDataHelper(DatabaseHelper.getInstance(appContext));

        // 触发提醒前先做自动清理；清理异常不中断本条提醒。
        try {
            ExpiredRecordPurger.purgeExpired(appContext, planData, new SettingsStore(appContext));
        } catch (Exception purgeError) {
            Log.w("ReminderReceiver", "auto clean failed, reminder continues", purgeError);
        }

        TaskRecord record = planData.findTaskById(taskId);
        if (record == null || record.cancelledFlag) {
            return;
        }
        // 非循环且已置 completedFlag 的事项不再处理
        boolean repeating = record.isRepeating();
        // A completed one-off item has nothing left to do, so it returns without showing or
        // rescheduling.
        if (record.completedFlag && !repeating) {
            return;
        }
        // 已完成只屏蔽通知，循环延续（下一次续挂）；未完成才显示
        if (!record.completedFlag) {
            try {
                // A one-off item's reminder flag is cleared only after the notification call returns.
                NotificationHelper.showReminderNotification(appContext,
                        record.taskId, record.title, record.note);
                // 一次性事项触发后取消提醒标记
                if (!repeating) planData.setTaskReminder(record.taskId, false, null);
            } catch (Exception showError) {
                Log.w("ReminderReceiver", "show reminder failed, taskId=" + taskId, showError);
            }
        }
        // 循环事项续挂下一次（已完成时同样续挂）
        if (repeating && record.reminderFlag) {
            try {
                String nextTime = ReminderScheduler.computeNextRepeatDateTime(record);
                if (nextTime == null) {
                    Log.w("ReminderReceiver", "compute next repeat time failed or chain ended, taskId=" + taskId);
                } else {
                    planData.updateReminderTime(record.taskId, nextTime);
                    // The in-memory record takes the new time before scheduling, so the record
                    // handed to scheduleReminder carries the same next time that was just stored.
                    record.reminderTime = nextTime;
                    ReminderScheduler.scheduleReminder(appContext, record);
                }
            } catch (Exception rescheduleError) {
                Log.w("ReminderReceiver", "reschedule repeat reminder failed, taskId=" + taskId, rescheduleError);
            }
        }
    }

}
