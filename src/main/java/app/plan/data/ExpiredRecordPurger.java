/*
 * Deletes completed and cancelled records older than the configured number of days, cancelling the
 * matching reminders first, and returns the deleted-row count that the data helper reports.
 */
package app.plan.data;

import android.content.Context;

import java.util.List;

public class ExpiredRecordPurger {
    public static int purgeExpired(Context context, PlanDataHelper dataHelper,
            SettingsStore settingsStore) {
        if (dataHelper == null || settingsStore == null) {
            return 0;
        }
        if (!settingsStore.isAutoCleanEnabled()) {
            return 0;
        }
        int days = settingsStore.getAutoCleanDays();
        // -1 turns cleanup off even when the switch is enabled.
        if (days == -1) {
            return 0;
        }
        // For 7 days the cutoff is now minus 604,800,000 ms.
        long cutoffMillis = System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L;
        List<Long> reminderKeys = dataHelper.listReminderKeysBefore(cutoffMillis);
        cancelReminders(context, reminderKeys);
        int deleted = 0;
        deleted += dataHelper.deleteCompletedBefore(cutoffMillis);
        deleted += dataHelper.deleteCancelledBefore(cutoffMillis);
        return deleted;
    }

    private static void cancelReminders(Context context, List<Long> reminderKeys) {
        if (context == null || reminderKeys == null) {
            return;
        }

        for (int i = 0; i < reminderKeys.size(); i = i + 1) {
            ReminderScheduler.cancelReminder(context, reminderKeys.get(i).longValue());
        }
    }
}
