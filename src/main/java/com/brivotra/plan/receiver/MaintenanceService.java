/*
 * Runs a background maintenance job that rebuilds reminder alarms, rolls repeating items forward
 * and re-arms the evening reminders. One try block covers every step, so the first failure is
 * logged and the remaining steps are skipped.
 */
package com.brivotra.plan.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import app.plan.data.EveningReminderScheduler;
import app.plan.data.PlanDataHelper;
import app.plan.data.ReminderScheduler;
import app.store.DatabaseHelper;
import app.store.DateUtils;

/**
 * JobIntentService 维护作业：重排提醒、滚动循环事项并重挂晚间提醒。
 */
public class MaintenanceService extends JobIntentService {

    public static void enqueue(Context context) {
        if (context == null) {
            return;
        }
        // Work is queued under the fixed job id 1001, which must stay the same for every enqueue
        // of this service.
        JobIntentService.enqueueWork(context, MaintenanceService.class, 1001, new Intent());
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            PlanDataHelper planData = new PlanDataHelper(DatabaseHelper.getInstance(this));
            ReminderScheduler.rescheduleDay(this, planData, DateUtils.nowDateTime());
            planData.rollDueRepeats(DateUtils.today());
            // This runs after rollDueRepeats, so the upcoming reminders are read only after
            // repeats have been rolled for today.
            ReminderScheduler.rescheduleAll(this,
                    planData.listUpcomingReminders(DateUtils.nowDateTime()));
            EveningReminderScheduler.scheduleEveningReminders(this);
        } catch (Exception error) {
            Log.w("MaintenanceService", "maintenance failed", error);
        } catch (Error fatalError) {
            Log.e("MaintenanceService", "maintenance aborted by fatal Error", fatalError);
        }
    }
}
