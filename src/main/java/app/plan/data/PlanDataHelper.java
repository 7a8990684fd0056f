/*
 * Stores, changes and reads plan tasks in the plan_task table, and keeps their habit_log rows in
 * step when tasks are deleted. Every row is read into a TaskRecord by readTask, and most list
 * methods pass a WHERE clause and sort order to queryTasks. Repeating tasks roll forward in
 * rollDueRepeats: each due source gets a copy inserted, its reminder cleared and its
 * repeat_rolled_flag set, all in one transaction per task. Most list and count queries leave out
 * rows with repeat_rolled_flag set unless they are completed or cancelled, so a rolled source
 * stops showing as open work. Errors are logged and turned into 0, -1, null or an empty list
 * instead of being thrown.
 */
package app.plan.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model.TaskRecord;
import app.store.DatabaseHelper;
import app.store.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns plan_task persistence and returns TaskRecord objects.
 */
public class PlanDataHelper {

    /**
     * Static, so it is shared by every PlanDataHelper in the process, and two rolls can never
     * interleave even when they run through different instances.
     */
    private static final Object rollLock = new Object();

    /**
     * Counts for one day, filled by loadTodaySummary.
     */
    public static class TodaySummary {
        /**
         * Tasks still open for the day: overdue plus due that day plus habits not yet checked that
         * day.
         */
        public int total;
        /**
         * Non-habit tasks completed within the day plus habit check-ins logged for that day.
         */
        public int done;
    }

    /**
     * Supplies the readable and writable databases; every method asks it again instead of keeping
     * a handle.
     */
    private final DatabaseHelper helper;

    public PlanDataHelper(DatabaseHelper helper) {
        this.helper = helper;
    }

    // ===== Insert / update =====

    public long insertTask(TaskRecord task) {
        // create_time is written on insert, and task_id is left out so SQLite assigns it. The new
        // id is copied back into the passed task, and -1 is returned both when the insert throws
        // and when db.insert reports failure.
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            long id = db.insert("plan_task", null, toContentValues(task, true));
            task.taskId = id;
            return id;
        } catch (Exception e) {
            Log.w("PlanDataHelper", "insertTask failed", e);
            return -1L;
        }
    }

    /**
     * Rewrites every column except create_time on the row whose task_id equals task.taskId,
     * and returns the number of rows changed, so 0 means no such row or an error.
     */
    public int updateTask(TaskRecord task) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            return db.update("plan_task", toContentValues(task, false), "task_id=?",
                    new String[]{String.valueOf(task.taskId)});
        } catch (Exception e) {
            Log.w("PlanDataHelper", "updateTask failed", e);
            return 0;
        }
    }

    // ===== Complete / cancel / reminder =====

    public int setCompleted(long taskId, boolean done, long completedAt) {
        // Completed and cancelled stay mutually exclusive: marking a task done also clears its
        // cancelled state. Undoing completion resets completed_time to 0 and leaves the cancelled
        // state as it is. The write goes through runUpdate, so it runs in its own transaction.
        ContentValues cv = new ContentValues();
        cv.put("completed_flag", done ? 1 : 0);
        cv.put("completed_time", done ? completedAt : 0L);
        if (done) {
            cv.put("cancelled_flag", 0);
            cv.put("cancelled_time", 0L);
        }
        cv.put("update_time", System.currentTimeMillis());
        return runUpdate("updateCompleted failed", cv, "task_id=?",
                new String[]{String.valueOf(taskId)});
    }

    public int setCancelled(long taskId, boolean cancelled, long cancelledAt) {
        // Mirror of setCompleted. Cancelling clears any completion, and un-cancelling only resets
        // the cancelled fields.
        ContentValues cv = new ContentValues();
        cv.put("cancelled_flag", cancelled ? 1 : 0);
        cv.put("cancelled_time", cancelled ? cancelledAt : 0L);
        if (cancelled) {
            cv.put("completed_flag", 0);
            cv.put("completed_time", 0L);
        }
        cv.put("update_time", System.currentTimeMillis());
        return runUpdate("updateCancelled failed", cv, "task_id=?",
                new String[]{String.valueOf(taskId)});
    }

    public int updateReminderTime(long taskId, String reminderTime) {
        // Only moves the time, and reminder_flag is left as stored, so a disabled reminder stays
        // disabled.
        ContentValues cv = new ContentValues();
        cv.put("reminder_time", reminderTime);
        cv.put("update_time", System.currentTimeMillis());
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            return db.update("plan_task", cv, "task_id=?",
                    new String[]{String.valueOf(taskId)});
        } catch (Exception e) {
            Log.w("PlanDataHelper", "updateReminderTime failed", e);
            return 0;
        }
    }

    public int setTaskReminder(long taskId, boolean enabled, String reminderTime) {
        // Sets the flag and the time together. Passing false with null switches the reminder off
        // completely, as clearTaskReminder and refreshReminders do.
        ContentValues cv = new ContentValues();
        cv.put("reminder_flag", enabled ? 1 : 0);
        cv.put("reminder_time", reminderTime);
        cv.put("update_time", System.currentTimeMillis());
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            return db.update("plan_task", cv, "task_id=?",
                    new String[]{String.valueOf(taskId)});
        } catch (Exception e) {
            Log.w("PlanDataHelper", "setTaskReminder failed", e);
            return 0;
        }
    }

    public int clearReminderForChain(long chainId) {
        // Matches the chain head, whose own task_id equals chainId, as well as every row whose
        // repeat_chain_id points to it. For example, chainId 40 clears task 40 and any task with
        // repeat_chain_id 40.
        ContentValues cv = new ContentValues();
        cv.put("reminder_flag", 0);
        cv.putNull("reminder_time");
        cv.put("update_time", System.currentTimeMillis());
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            return db.update("plan_task", cv,
                    "repeat_chain_id=? OR task_id=?",
                    new String[]{String.valueOf(chainId), String.valueOf(chainId)});
        } catch (Exception e) {
            Log.w("PlanDataHelper", "clearReminderForChain failed", e);
            return 0;
        }
    }

    public int clearReminderForChainExcept(long chainId, long exceptTaskId) {
        // Same match as clearReminderForChain, minus one row. For example, chainId 40 and
        // exceptTaskId 57 clear the chain but leave task 57's reminder as it is.
        ContentValues cv = new ContentValues();
        cv.put("reminder_flag", 0);
        cv.putNull("reminder_time");
        cv.put("update_time", System.currentTimeMillis());
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            return db.update("plan_task", cv,
                    "(repeat_chain_id=? OR task_id=?) AND task_id<>?",
                    new String[]{String.valueOf(chainId), String.valueOf(chainId),
                            String.valueOf(exceptTaskId)});
        } catch (Exception e) {
            Log.w("PlanDataHelper", "clearReminderForChainExcept failed", e);
            return 0;
        }
    }

    // ===== Repeat roll =====

    public int rollDueRepeats(String today) {
        // Picks repeating, not yet rolled, non-habit, non-cancelled tasks, whether or not they are
        // completed, oldest due date first. When RepeatTaskFactory.copyForRepeat returns null, the
        // source is left unchanged and is picked again on the next call. The return value counts
        // only tasks whose whole step committed.
        synchronized (rollLock) {
            List<TaskRecord> tasks = queryTasks(
                    "repeat_type<>? AND repeat_rolled_flag=? AND habit_flag=0 AND cancelled_flag=0",
                    new String[]{String.valueOf(0), String.valueOf(0)},
                    "due_date ASC");
            int rolled = 0;
            int failed = 0;

            for (int i = 0; i < tasks.size(); i++) {
                TaskRecord source = tasks.get(i);
                TaskRecord next = RepeatTaskFactory.copyForRepeat(source, today);
                if (next == null) {
                    continue;
                }
                boolean opened = false;
                SQLiteDatabase db = null;
                try {
                    db = helper.getWritableDatabase();
                    db.beginTransaction();
                    opened = true;

                    // The reminder is moved onto the copy before the insert, so the new row is
                    // stored with it.
                    refreshReminder(source, next);
                    long insertedId = insertTask(next);
                    // Leaving through continue skips setTransactionSuccessful, so the finally
                    // block ends the transaction without committing it and the source stays
                    // unrolled.
                    if (insertedId <= 0) {
                        failed++;
                        Log.w("PlanDataHelper", "rollDueRepeats insert next failed for taskId=" + source.taskId);
                        continue;
                    }

                    // The source is cleared and flagged only after its successor exists, so a
                    // source is never marked rolled without a new row in the same committed
                    // transaction.
                    clearTaskReminder(source);
                    markRepeatRolled(source.taskId);
                    db.setTransactionSuccessful();
                    rolled++;
                } catch (Exception e) {
                    failed++;
                    Log.w("PlanDataHelper", "rollDueRepeats failed for taskId=" + source.taskId, e);
                } finally {
                    // opened is set only after beginTransaction succeeds, so endTransaction is
                    // never called for a transaction that was never begun.
                    if (opened && db != null) {
                        db.endTransaction();
                    }
                }
            }

            if (failed > 0) {
                Log.w("PlanDataHelper", "rollDueRepeats finished with " + failed
                        + " failed task(s), rolled=" + rolled);
            }
            // After rolling, repeating tasks whose reminder time has already passed get a
            // recomputed time or have their reminder switched off.
            refreshReminders(DateUtils.nowDateTime());
            return rolled;
        }
    }

    private void clearTaskReminder(TaskRecord task) {
        // Clears the in-memory record as well as the row, so the caller's TaskRecord matches what
        // was stored.
        task.reminderFlag = false;
        task.reminderTime = null;
        setTaskReminder(task.taskId, false, null);
    }

    // Carries the source reminder over to the next occurrence, recomputing it when already past.
    private void refreshReminder(TaskRecord source, TaskRecord target) {
        // A missing or empty source reminder gives the copy no reminder at all.
        if (!source.reminderFlag || source.reminderTime == null
                || source.reminderTime.length() == 0) {
            target.reminderFlag = false;
            target.reminderTime = null;
            return;
        }
        String nextReminder = source.reminderTime;
        // A reminder that is still in the future is copied as it is. Only one at or before the
        // current time is replaced by ReminderScheduler.computeNextRepeatDateTime, and a null from that
        // disables the copy's reminder.
        if (DateUtils.parseDateTime(nextReminder) <= System.currentTimeMillis()) {
            nextReminder = ReminderScheduler.computeNextRepeatDateTime(source);
        }
        if (nextReminder == null) {
            target.reminderFlag = false;
            target.reminderTime = null;
            return;
        }
        target.reminderFlag = true;
        target.reminderTime = nextReminder;
    }

    public int markRepeatRolled(long taskId) {
        // Once set, the flag takes the source out of rollDueRepeats and out of the open-task lists
        // and counts.
        ContentValues cv = new ContentValues();
        cv.put("repeat_rolled_flag", 1);
        cv.put("update_time", System.currentTimeMillis());
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            return db.update("plan_task", cv, "task_id=?",
                    new String[]{String.valueOf(taskId)});
        } catch (Exception e) {
            Log.w("PlanDataHelper", "markRepeatRolled failed", e);
            return 0;
        }
    }

    // ===== Delete =====

    public int deleteTask(long taskId) {
        // The task's habit_log rows are removed first and in the same transaction, so a failed
        // delete leaves both tables unchanged. The return value is the number of plan_task rows
        // removed, 0 on error.
        boolean opened = false;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            opened = true;
            db.delete("habit_log", "task_id=?", new String[]{String.valueOf(taskId)});
            int count = db.delete("plan_task", "task_id=?", new String[]{String.valueOf(taskId)});
            db.setTransactionSuccessful();
            return count;
        } catch (Exception e) {
            Log.w("PlanDataHelper", "deleteTask failed", e);
            return 0;
        } finally {
            if (opened && db != null) {
                db.endTransaction();
            }
        }
    }

    public int deleteCompletedBefore(long beforeTime) {
        // The cutoff is inclusive (completed_time <= beforeTime). runDelete also removes matching
        // habit_log rows.
        return runDelete("deleteCompletedBefore failed",
                "completed_flag=? AND completed_time<=?",
                new String[]{String.valueOf(1), String.valueOf(beforeTime)});
    }

    public int deleteCancelledBefore(long beforeTime) {
        // Same as deleteCompletedBefore, keyed on the cancelled flag and cancelled time.
        return runDelete("deleteCancelledBefore failed",
                "cancelled_flag=? AND cancelled_time<=?",
                new String[]{String.valueOf(1), String.valueOf(beforeTime)});
    }

    // ===== Queries =====

    // Repeating tasks are keyed by their chain id, others by their own task id.
    public List<Long> listReminderKeysBefore(long beforeTime) {
        // Selects rows with a reminder that were completed or cancelled at or before beforeTime,
        // the same rows deleteCompletedBefore and deleteCancelledBefore would remove. For example,
        // task 57 with repeat_type 2 and chain 40 gives key 40, and the same task with chain 0 or
        // repeat_type 0 gives 57. Several rows of one chain can give the same key, and the list
        // keeps each copy. An error leaves whatever was collected before it.
        List<Long> reminderKeys = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query("plan_task",
                    new String[]{"task_id", "repeat_type", "repeat_chain_id"},
                    "reminder_flag=? AND ((completed_flag=? AND completed_time<=?) OR (cancelled_flag=? AND cancelled_time<=?))",
                    new String[]{
                            String.valueOf(1),
                            String.valueOf(1), String.valueOf(beforeTime),
                            String.valueOf(1), String.valueOf(beforeTime)},
                    null, null, null);
            while (cursor.moveToNext()) {
                long taskId = cursor.getLong(0);
                int repeatType = cursor.getInt(1);
                long chainId = cursor.getLong(2);
                long reminderKey = repeatType != 0 && chainId > 0L ? chainId : taskId;
                reminderKeys.add(Long.valueOf(reminderKey));
            }
        } catch (Exception e) {
            Log.w("PlanDataHelper", "listReminderKeysBefore failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return reminderKeys;
    }

    /**
     * Open means neither completed nor cancelled and not rolled over. The leading completed_flag
     * sort has no effect here, since every row matched has completed_flag 0.
     */
    public List<TaskRecord> listOpenTasks() {
        return queryTasks(
                "completed_flag=? AND cancelled_flag=? AND repeat_rolled_flag=0",
                new String[]{String.valueOf(0), String.valueOf(0)},
                "completed_flag ASC, due_date ASC, task_id DESC");
    }

    /**
     * view 1 lists completed tasks, view 2 lists cancelled ones, and any other value lists open
     * tasks. The filter clauses have no placeholders, so no arguments are bound.
     */
    public List<TaskRecord> listTasksByStatus(int view) {
        return queryTasks(
                filterClause(view),
                toArgs(view, null),
                orderClause(view));
    }

    /**
     * toArgs returns only the scope value, which fills the single scope_type placeholder. The
     * view's filter clause is literal text.
     */
    public List<TaskRecord> listTasksByScopeAndStatus(int scopeType, int view) {
        return queryTasks(
                "scope_type=? AND " + filterClause(view),
                toArgs(view, String.valueOf(scopeType)),
                orderClause(view));
    }

    public List<TaskRecord> listUpcomingReminders(String afterDateTime) {
        // Finds enabled, non-cancelled reminders after afterDateTime on tasks that are either not
        // completed or repeating. reminder_time is compared as text, so afterDateTime must use the
        // same layout as the stored times.
        return queryTasks(
                "reminder_flag=? AND cancelled_flag=? AND reminder_time>? AND (completed_flag=? OR repeat_type<>?)",
                new String[]{String.valueOf(1), String.valueOf(0), afterDateTime, String.valueOf(0), String.valueOf(0)},
                "reminder_time ASC");
    }

    public List<TaskRecord> listDueReminders(String currentDateTime) {
        // Finds reminders at or before currentDateTime on open, unrolled tasks, latest first. As
        // in listUpcomingReminders, the comparison is on text.
        return queryTasks(
                "reminder_flag=? AND cancelled_flag=? AND completed_flag=? AND repeat_rolled_flag=0 AND reminder_time IS NOT NULL AND reminder_time<=?",
                new String[]{String.valueOf(1), String.valueOf(0), String.valueOf(0), currentDateTime},
                "reminder_time DESC");
    }

    /**
     * Returns null both when no row has that id and when the query fails.
     */
    public TaskRecord findTaskById(long taskId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query("plan_task", null, "task_id=?",
                    new String[]{String.valueOf(taskId)}, null, null, null);
            if (!cursor.moveToFirst()) {
                return null;
            }
            return readTask(cursor);
        } catch (Exception e) {
            Log.w("PlanDataHelper", "findTaskById failed", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * due_date is compared as text with today, so both must use the same date layout. Habits are
     * left out because they are counted through listPendingHabits.
     */
    public List<TaskRecord> listOverdueTasks(String today) {
        return queryTasks(
                "completed_flag=? AND habit_flag=? AND due_date<? AND cancelled_flag=? AND repeat_rolled_flag=0",
                new String[]{String.valueOf(0), String.valueOf(0), today, String.valueOf(0)},
                "due_date ASC, task_id DESC");
    }

    public List<TaskRecord> listTasksDueOn(String today) {
        return queryTasks(
                "completed_flag=? AND habit_flag=? AND due_date=? AND cancelled_flag=? AND repeat_rolled_flag=0",
                new String[]{String.valueOf(0), String.valueOf(0), today, String.valueOf(0)},
                "task_id DESC");
    }

    /**
     * A habit is pending for a day when it is not cancelled and has no habit_log row with that
     * check_date.
     */
    public List<TaskRecord> listPendingHabits(String today) {
        List<TaskRecord> tasks = new ArrayList<TaskRecord>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.rawQuery(
                    "SELECT * FROM plan_task WHERE habit_flag=1 AND cancelled_flag=0 " +
                            "AND task_id NOT IN (SELECT task_id FROM habit_log WHERE check_date=?) " +
                            "ORDER BY task_id DESC",
                    new String[]{today});
            while (cursor.moveToNext()) {
                tasks.add(readTask(cursor));
            }
        } catch (Exception e) {
            Log.w("PlanDataHelper", "listPendingHabitTasks failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tasks;
    }

    /**
     * Three queries run first, so total is the sum of their sizes; for example, 2 overdue, 3 due
     * today and 1 pending habit give 6. done comes from one query with two scalar subqueries over
     * the half-open range [dayStart, dayEnd). If that query fails, done stays 0 while total is
     * kept.
     */
    public TodaySummary loadTodaySummary(String today) {
        TodaySummary summary = new TodaySummary();
        List<TaskRecord> overdue = listOverdueTasks(today);
        List<TaskRecord> dueToday = listTasksDueOn(today);
        List<TaskRecord> pendingHabits = listPendingHabits(today);

        List<TaskRecord> stillOpen = new ArrayList<TaskRecord>();
        stillOpen.addAll(overdue);
        stillOpen.addAll(dueToday);
        stillOpen.addAll(pendingHabits);
        summary.total = stillOpen.size();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            long dayStart = DateUtils.parseDateMillis(today);
            long dayEnd = DateUtils.nextDayMillis(today);
            cursor = db.rawQuery(
                    "SELECT " +
                            "(SELECT COUNT(*) FROM plan_task WHERE completed_flag=1 AND habit_flag=0 AND cancelled_flag=0 AND completed_time>=? AND completed_time<?)," +
                            "(SELECT COUNT(*) FROM habit_log AS h INNER JOIN plan_task AS p ON h.task_id=p.task_id WHERE h.check_date=? AND p.habit_flag=1 AND p.cancelled_flag=0)",
                    new String[]{String.valueOf(dayStart), String.valueOf(dayEnd), today});
            if (cursor.moveToFirst()) {
                summary.done = cursor.getInt(0) + cursor.getInt(1);
            }
        } catch (Exception e) {
            Log.w("PlanDataHelper", "loadTodaySummary failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return summary;
    }

    /**
     * Lists each scope type once, leaving out rows that were rolled over but are still open, so a
     * type used only by rolled sources does not appear.
     */
    public List<Integer> listScopeTypes() {
        List<Integer> types = new ArrayList<Integer>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.rawQuery(
                    "SELECT DISTINCT scope_type FROM plan_task WHERE NOT (repeat_rolled_flag=1 AND completed_flag=0 AND cancelled_flag=0) ORDER BY scope_type ASC",
                    null);
            while (cursor.moveToNext()) {
                types.add(cursor.getInt(0));
            }
        } catch (Exception e) {
            Log.w("PlanDataHelper", "listExistingScopeTypes failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return types;
    }

    /**
     * Returns {total, completed, habits} over non-cancelled, unrolled rows. SUM gives NULL when no
     * rows match, so the isNull checks turn an empty table into {0, 0, 0}, the same result as an
     * error.
     */
    public int[] countOverallStats() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.rawQuery(
                    "SELECT COUNT(*), " +
                            "SUM(CASE WHEN completed_flag=? THEN 1 ELSE 0 END), " +
                            "SUM(CASE WHEN habit_flag=? THEN 1 ELSE 0 END) " +
                            "FROM plan_task WHERE cancelled_flag=0 AND repeat_rolled_flag=0",
                    new String[]{String.valueOf(1), String.valueOf(1)});
            if (cursor.moveToFirst()) {
                return new int[]{
                        cursor.getInt(0),
                        cursor.isNull(1) ? 0 : cursor.getInt(1),
                        cursor.isNull(2) ? 0 : cursor.getInt(2)
                };
            }
        } catch (Exception e) {
            Log.w("PlanDataHelper", "countOverallTaskStat failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new int[]{0, 0, 0};
    }

    /**
     * Returns {total, completed} for one goal, counting neither habits nor cancelled or rolled
     * rows. As in countOverallStats, a NULL sum for a goal with no tasks becomes 0.
     */
    public int[] countGoalProgress(long goalId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.rawQuery(
                    "SELECT COUNT(*), SUM(CASE WHEN completed_flag=? THEN 1 ELSE 0 END) " +
                            "FROM plan_task WHERE goal_id=? AND habit_flag=0 AND cancelled_flag=0 AND repeat_rolled_flag=0",
                    new String[]{String.valueOf(1), String.valueOf(goalId)});
            if (cursor.moveToFirst()) {
                return new int[]{cursor.getInt(0), cursor.isNull(1) ? 0 : cursor.getInt(1)};
            }
        } catch (Exception e) {
            Log.w("PlanDataHelper", "countTasksForGoalProgress failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new int[]{0, 0};
    }

    public List<TaskRecord> listTasksForGoal(long goalId) {
        // A rolled row is shown only when it is completed or cancelled, so a goal's finished
        // history stays visible while rolled-over open sources are hidden.
        return queryTasks(
                "goal_id=? AND (repeat_rolled_flag=0 OR completed_flag=1 OR cancelled_flag=1)",
                new String[]{String.valueOf(goalId)},
                "completed_flag ASC, due_date ASC, task_id DESC");
    }

    // ===== Internal helpers =====

    private ContentValues toContentValues(TaskRecord task, boolean includeCreateTime) {
        // includeCreateTime is false for updates, so create_time keeps its first value.
        // update_time is taken from the record and is not stamped here.
        ContentValues cv = new ContentValues();
        cv.put("task_title", task.title);
        cv.put("task_note", task.note);
        cv.put("scope_type", task.scopeType);
        cv.put("scope_anchor_date", task.scopeAnchorDate);
        cv.put("scope_start_date", task.scopeStartDate);
        cv.put("scope_end_date", task.scopeEndDate);
        cv.put("due_date", task.dueDate);
        cv.put("reminder_flag", task.reminderFlag ? 1 : 0);
        cv.put("reminder_time", task.reminderTime);
        cv.put("repeat_type", task.repeatType);
        cv.put("repeat_end_date", task.repeatEndDate);
        cv.put("repeat_rolled_flag", task.repeatRolledFlag ? 1 : 0);
        cv.put("repeat_chain_id", task.repeatChainId);
        cv.put("completed_flag", task.completedFlag ? 1 : 0);
        cv.put("completed_time", task.completedTime);
        cv.put("cancelled_flag", task.cancelledFlag ? 1 : 0);
        cv.put("cancelled_time", task.cancelledTime);
        cv.put("goal_id", task.goalId);
        cv.put("importance_flag", task.importanceFlag ? 1 : 0);
        cv.put("urgency_flag", task.urgencyFlag ? 1 : 0);
        cv.put("habit_flag", task.habitFlag ? 1 : 0);
        if (includeCreateTime) {
            cv.put("create_time", task.createTime);
        }
        cv.put("update_time", task.updateTime);
        return cv;
    }

    /**
     * Any view other than 1 or 2 falls back to open tasks; for example, view 0 or 5 both list open
     * tasks.
     */
    private String filterClause(int view) {
        if (view == 1) {
            return "cancelled_flag=0 AND completed_flag=1";
        }
        if (view == 2) {
            return "cancelled_flag=1";
        }
        return "cancelled_flag=0 AND completed_flag=0 AND repeat_rolled_flag=0";
    }

    /**
     * Follows the same view numbers as filterClause, newest first for completed and cancelled,
     * earliest due date first for open tasks.
     */
    private String orderClause(int view) {
        if (view == 1) {
            return "completed_time DESC, task_id DESC";
        }
        if (view == 2) {
            return "cancelled_time DESC, task_id DESC";
        }
        return "due_date ASC, task_id DESC";
    }

    private String[] toArgs(int view, String first) {
        // view does not change the result, because filterClause adds no placeholders. Only the
        // optional scope argument is bound.
        if (first == null) {
            return null;
        }
        return new String[]{first};
    }

    private TaskRecord readTask(Cursor cursor) {
        // Columns are looked up by name, so this works for both db.query with all columns and the
        // SELECT * queries. Flags read as true only when the stored value is exactly 1.
        TaskRecord task = new TaskRecord();
        task.taskId = cursor.getLong(cursor.getColumnIndex("task_id"));
        task.title = cursor.getString(cursor.getColumnIndex("task_title"));
        task.note = cursor.getString(cursor.getColumnIndex("task_note"));
        task.scopeType = cursor.getInt(cursor.getColumnIndex("scope_type"));
        task.scopeAnchorDate = cursor.getString(cursor.getColumnIndex("scope_anchor_date"));
        task.scopeStartDate = cursor.getString(cursor.getColumnIndex("scope_start_date"));
        task.scopeEndDate = cursor.getString(cursor.getColumnIndex("scope_end_date"));
        task.dueDate = cursor.getString(cursor.getColumnIndex("due_date"));
        task.reminderFlag = cursor.getInt(cursor.getColumnIndex("reminder_flag")) == 1;
        task.reminderTime = cursor.getString(cursor.getColumnIndex("reminder_time"));
        task.repeatType = cursor.getInt(cursor.getColumnIndex("repeat_type"));
        task.repeatEndDate = cursor.getString(cursor.getColumnIndex("repeat_end_date"));
        task.repeatRolledFlag = cursor.getInt(cursor.getColumnIndex("repeat_rolled_flag")) == 1;
        task.repeatChainId = cursor.getLong(cursor.getColumnIndex("repeat_chain_id"));
        task.completedFlag = cursor.getInt(cursor.getColumnIndex("completed_flag")) == 1;
        task.completedTime = cursor.getLong(cursor.getColumnIndex("completed_time"));
        task.cancelledFlag = cursor.getInt(cursor.getColumnIndex("cancelled_flag")) == 1;
        task.cancelledTime = cursor.getLong(cursor.getColumnIndex("cancelled_time"));
        task.goalId = cursor.getLong(cursor.getColumnIndex("goal_id"));
        task.importanceFlag = cursor.getInt(cursor.getColumnIndex("importance_flag")) == 1;
        task.urgencyFlag = cursor.getInt(cursor.getColumnIndex("urgency_flag")) == 1;
        task.habitFlag = cursor.getInt(cursor.getColumnIndex("habit_flag")) == 1;
        task.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
        task.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
        return task;
    }

    private List<TaskRecord> queryTasks(String selection, String[] selectionArgs, String orderBy) {
        // Never returns null. On failure the error is logged and the rows read so far are
        // returned.
        List<TaskRecord> tasks = new ArrayList<TaskRecord>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query("plan_task", null, selection, selectionArgs, null, null, orderBy);
            while (cursor.moveToNext()) {
                tasks.add(readTask(cursor));
            }
        } catch (Exception e) {
            Log.w("PlanDataHelper", "queryTasks failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tasks;
    }

    private void refreshReminders(String currentDateTime) {
        // Selects repeating tasks with an enabled reminder that is due and that are neither
        // completed nor cancelled. Rolled sources are not picked up, because rollDueRepeats has
        // already switched off their reminder_flag.
        List<TaskRecord> tasks = queryTasks(
                "repeat_type<>? AND reminder_flag=? AND completed_flag=? " +
                        "AND cancelled_flag=? AND reminder_time<=?",
                new String[]{String.valueOf(0), String.valueOf(1), String.valueOf(0),
                        String.valueOf(0), currentDateTime},
                "reminder_time ASC");

        // Each task gets a new time from ReminderScheduler.computeNextRepeatDateTime. A null result
        // switches its reminder off, and any other result moves the time while leaving
        // reminder_flag set.
        for (int i = 0; i < tasks.size(); i++) {
            TaskRecord task = tasks.get(i);
            String nextReminder = ReminderScheduler.computeNextRepeatDateTime(task);
            if (nextReminder == null) {
                setTaskReminder(task.taskId, false, null);
            } else {
                updateReminderTime(task.taskId, nextReminder);
            }
        }
    }

    /**
     * selection is placed inside the subquery, so selectionArgs bind to the same placeholders as
     * in the plan_task delete that follows. It must run before that delete, or the subquery would
     * find no tasks.
     */
    private void deleteHabitLogs(SQLiteDatabase db, String selection, String[] selectionArgs) {
        db.delete("habit_log",
                "task_id IN (SELECT task_id FROM plan_task WHERE " + selection + ")",
                selectionArgs);
    }

    /**
     * Applies one update inside its own transaction and returns the number of changed rows, or 0
     * when anything throws.
     */
    private int runUpdate(String message, ContentValues cv, String selection, String[] selectionArgs) {
        boolean opened = false;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            opened = true;
            int count = db.update("plan_task", cv, selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } catch (Exception e) {
            Log.w("PlanDataHelper", message, e);
            return 0;
        } finally {
            if (opened && db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * habit_log rows are removed before their tasks and in the same transaction, so neither table
     * is left changed if either delete fails. The return value counts only plan_task rows.
     */
    private int runDelete(String message, String selection, String[] selectionArgs) {
        boolean opened = false;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            opened = true;
            deleteHabitLogs(db, selection, selectionArgs);
            int count = db.delete("plan_task", selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } catch (Exception e) {
            Log.w("PlanDataHelper", message, e);
            return 0;
        } finally {
            if (opened && db != null) {
                db.endTransaction();
            }
        }
    }
}
