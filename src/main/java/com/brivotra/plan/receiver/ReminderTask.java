/*
 * Holds what the reminder worker thread needs and runs showDueReminder through
 * ReminderScheduler.runSynchronized. It logs any Exception and always finishes the broadcast's
 * PendingResult afterwards.
 */
package com.brivotra.plan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import app.plan.data.ReminderScheduler;

class ReminderTask implements Runnable {

        final ReminderReceiver receiver;
        final Context appContext;
        final long taskId;
        final BroadcastReceiver.PendingResult result;

        ReminderTask(ReminderReceiver receiver, Context appContext, long taskId, BroadcastReceiver.PendingResult result) {
            this.receiver = receiver;
            this.appContext = appContext;
            this.taskId = taskId;
            this.result = result;
        }

        @Override
        public void run() {
            try {
                ReminderScheduler.runSynchronized(new ReminderRunner(this));
            } catch (Exception taskError) {
                Log.w("ReminderReceiver", "reminder task failed, taskId=" + taskId, taskError);
            } finally {
                // Finishing in finally releases the broadcast even when the work throws; an Error
                // is not caught here but still passes through this block.
                result.finish();
            }
        }
    }
