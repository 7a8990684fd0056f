/*
 * Handles the evening reminder broadcast. After checking the action, it moves the work to a
 * background thread kept alive by goAsync. There it re-arms the evening alarms, counts today's
 * items, and posts the evening notification only when that count is above zero. The PendingResult
 * is finished on every path, even when an Error is thrown.
 */
package com.brivotra.plan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.plan.data.EveningReminderScheduler;
import app.plan.data.PlanDataHelper;
import app.store.DatabaseHelper;
import app.store.DateUtils;
import app.store.NotificationHelper;

/**
 * 晚间提醒接收器。
 *
 * 接收器在子线程里：
 *  1. 重排晚间提醒闹钟；
 *  2. 用 PlanDataHelper 复算今日统计（实际 pending 数）；
 *  3. 仍有待办 → 发晚间通知；
 *  4. goAsync + finish 保证进程不会在线程工作前被回收。
 */
public class EveningReminderReceiver extends BroadcastReceiver {

    private void checkAndNotify(Context appContext) {
        // Re-arming comes first, so the next evening alarm is set even if loading the summary or
        // posting the notification throws below.
        EveningReminderScheduler.scheduleEveningReminders(appContext);
        PlanDataHelper planData = new PlanDataHelper(DatabaseHelper.getInstance(appContext));
        String today = DateUtils.today();
        // The count is the summary's total field. For example, a total of 3 posts a notification
        // carrying 3, while 0 only logs notify=false.
        int pending = planData.loadTodaySummary(today).total;
        Log.i("EveningReminder", "triggered: pendingToday=" + pending + ", notify=" + (pending > 0));
        if (pending > 0) {
            NotificationHelper.showEveningNotification(appContext, pending);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"com.brivotra.plan.action.EVENING_REMINDER".equals(intent.getAction())) {
            return;
        }
        final PendingResult pendingResult = goAsync();
        final Context appContext = context.getApplicationContext();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkAndNotify(appContext);
                } catch (Exception error) {
                    Log.w("EveningReminder", "evening reminder failed", error);
                } catch (Error fatalError) {
                    Log.e("EveningReminder", "evening reminder aborted by fatal Error", fatalError);
                } finally {
                    pendingResult.finish();
                }
            }
        });
        worker.start();
    }
}
