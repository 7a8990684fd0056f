/*
 * Plain data holder for a task summary, with helpers that read the completion flag and the
 * reminder time.
 */
package app.model;

public class TaskBrief {
    public long createTime;
    public String title;
    public int priority;
    public long reminderTime;
    public String note;
    public String tag;
    public int completedFlag;
    public long completedTime;
    public long updateTime;

    public int goalId = -1;

    public boolean isCompleted() {
        return completedFlag != 0;
    }

    /**
     * Zero or negative counts as unset.
     */
    public boolean isReminderUnset() {
        return reminderTime <= 0L;
    }
}
