/*
 * Decides whether a repeating task may spawn an instance for a target scope date and builds that
 * instance. Content, flags and the repeat rule are copied, while completion state and reminder
 * time are reset. copyForRepeat always runs canRepeatOn first and returns null when it refuses.
 */
package app.plan.data;

import app.model.TaskRecord;

/**
 * 统一构造重复任务实例
 * ----------------------
 * 若任务存在未被停止且未过期的重复规则，由工厂生成下一期副本。
 */
public class RepeatTaskFactory {

    /**
     * 判断指定任务能否在 targetScopeAnchorDate 对应的作用域上生成重复实例。
     */
    public static boolean canRepeatOn(TaskRecord task, String targetScopeAnchorDate) {
        if (task == null) return false;
        // 重复类型 0 表示不重复
        if (task.repeatType == 0) return false;
        // A task already marked as rolled produces no further instance.
        if (task.repeatRolledFlag) return false;
        // 终点存在且目标作用域已超出 → 不生成
        if (task.repeatEndDate != null && task.repeatEndDate.length() > 0) {
            // Dates compare as yyyy-MM-dd text with an inclusive end date; targetScopeAnchorDate
            // must be non-null whenever an end date or due date is set.
            if (targetScopeAnchorDate.compareTo(task.repeatEndDate) > 0) {
                return false;
            }
        }
        // 目标作用域不晚于原任务截止日 → 不生成
        if (task.dueDate != null) {
            // The target must lie strictly after the due date: due 2024-05-31 rejects 2024-05-31
            // and accepts 2024-06-01.
            if (targetScopeAnchorDate.compareTo(task.dueDate) <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 由原任务构造指定作用域的副本。
     */
    public static TaskRecord copyForRepeat(TaskRecord origin, String nextScopeAnchorDate) {
        if (!canRepeatOn(origin, nextScopeAnchorDate)) {
            return null;
        }
        TaskRecord next = new TaskRecord();
        next.title = origin.title;
        next.note = origin.note;
        // 副本继承原任务的作用域类型，并锚定到下一期
        next.scopeType = origin.scopeType;
        next.scopeAnchorDate = nextScopeAnchorDate;
        ScopeHelper.identityDate(origin.scopeType, nextScopeAnchorDate);
        next.scopeStartDate = nextScopeAnchorDate;
        String nextEndDate = ScopeHelper.getScopeEndDate(origin.scopeType, nextScopeAnchorDate);
        next.scopeEndDate = nextEndDate;
        next.dueDate = nextEndDate;
        next.reminderFlag = origin.reminderFlag;
        // The copy gets no concrete reminder time even when reminderFlag is carried over.
        next.reminderTime = null;
        next.repeatType = origin.repeatType;
        next.repeatEndDate = origin.repeatEndDate;
        next.repeatRolledFlag = false;
        // A copy made from a copy already has repeatChainId set, so a whole chain keeps the value
        // fixed by its first task.
        next.repeatChainId = origin.repeatChainId > 0 ? origin.repeatChainId : origin.taskId;
        next.completedFlag = false;
        next.completedTime = 0;
        // 继承目标 / 四象限 / 习惯 等标记
        next.goalId = origin.goalId;
        next.importanceFlag = origin.importanceFlag;
        next.urgencyFlag = origin.urgencyFlag;
        next.habitFlag = origin.habitFlag;
        // 创建与更新时间取当前时刻
        next.updateTime = next.createTime = System.currentTimeMillis();
        return next;
    }
}
