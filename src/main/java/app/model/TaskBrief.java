/*
 * Plain data holder for one goal row, with helpers that read its status and its parent goal.
 */
package app.model;

public class TaskBrief {
    public long goalId;
    public String title;
    public int level;
    public long parentGoalId;
    public String startDate;
    public String targetDate;
    public int status;
    public long createTime;
    public long updateTime;

    public int scopeType = -1;

    public boolean isCompleted() {
        return status != 0;
    }

    /**
     * A zero or negative parent id means the goal has no parent.
     */
    public boolean isTopLevel() {
        return parentGoalId <= 0L;
    }
}
