/*
 * Mutable data holder for one plan task: dates and the reminder time are strings, instants are
 * longs, and small helpers derive the goal, reminder, repeat and level state.
 */
package app.model;

public class TaskRecord {
    public long taskId;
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
    public long repeatChainId;
    public boolean completedFlag;
    public long completedTime;
    public boolean cancelledFlag;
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

    public int getStateLevel() {
        // 2 cancelled, 1 completed, 0 open. Importance and urgency stay in their own flags.
        // cancelledFlag is checked first, so a record with both flags set returns 2.
        if (cancelledFlag) return 2;
        if (completedFlag) return 1;
        return 0;
    }

    /**
     * A zero or negative chain id falls back to taskId, and a non-repeating record always returns
     * taskId, unlike getRepeatChainId.
     */
    public long getReminderKey() {
        if (repeatType != 0) {
            return repeatChainId <= 0 ? taskId : repeatChainId;
        }
        return taskId;
    }

    public long getRepeatChainId() {
        return repeatChainId <= 0 ? taskId : repeatChainId;
    }
}
