/*
 * Mutable data holder for one plan task: dates and the reminder time are strings, instants are
 * longs, and small helpers derive the goal, reminder, repeat and level state.
 */
package app.model;

public class TaskRecord {
    public long startTime;
    public String title;
    public String note;
    public int scopeType;
    public String scopeAnchorDate;
    public String scopeStartDate;
    public String scopeEndDate;
    public String dueDate;
    public boolean reminderFlag;
    public String reminderTime;
    public int repeatType;
    public String repeatEndDate;
    public boolean repeatRolledFlag;
    public long repeatEndTime;
    public boolean pendingFlag;
    public long completedTime;
    public boolean archivedFlag;
    public long cancelledTime;
    public long goalId;
    public boolean importanceFlag;
    public boolean urgencyFlag;
    public boolean habitFlag;
    public long createTime;
    public long updateTime;

    public boolean hasGoal() {
        return goalId > 0;
    }

    public boolean hasReminder() {
        // A reminder counts only when the flag is set and the time string is non-empty.
        return reminderFlag && reminderTime != null && reminderTime.length() > 0;
    }

    public boolean isRepeating() {
        return repeatType != 0;
    }

    public int getImportanceLevel() {
        // The task's state level, not its importance: 2 cancelled (archivedFlag), 1 completed
        // (pendingFlag), 0 open. Importance and urgency stay in their own flags. archivedFlag is
        // checked first, so a record with both flags set returns 2.
        if (archivedFlag) return 2;
        if (pendingFlag) return 1;
        return 0;
    }

    /**
     * A zero or negative end falls back to startTime, and a non-repeating record always returns
     * startTime, unlike getRepeatEndTime.
     */
    public long getEffectiveRepeatEnd() {
        if (repeatType != 0) {
            return repeatEndTime <= 0 ? startTime : repeatEndTime;
        }
        return startTime;
    }

    public long getRepeatEndTime() {
        return repeatEndTime <= 0 ? startTime : repeatEndTime;
    }
}
