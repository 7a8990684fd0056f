/*
 * Stores and reads goals in the goal table and derives progress and display labels from them.
 * Every query goes through queryGoals, which turns rows into TaskBrief objects via fromCursor,
 * while writes build their columns with toContentValues, so the column-to-field mapping lives in
 * those two methods and they must stay in step. listSubGoals, updateGoal, deleteGoal and
 * matchGoals all key on goalId. computeProgress walks the parent tree through listSubGoals and falls back to task
 * counts from PlanDataHelper.
 */
package app.plan.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brivotra.plan.R;

import app.model.TaskBrief;
import app.store.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 目标管理总类：统筹管理用户目标，其中涵盖目标花名册、目标整体标识。
 */
public class GoalDataHelper {

    /**
     * The only state held; every method asks it for a readable or writable database handle on each
     * call.
     */
    private final DatabaseHelper dbHelper;

    public GoalDataHelper(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    // ===== 领域工具方法 =====

    /**
     * 计算目标的真实进度百分比（0~100），无可用数据时返回 -1。
     * 规则：有子目标时取「子目标进度的均值」（递归）；否则取「关联任务完成率」（PlanDataHelper.countGoalProgress 返回的总任务数/已完成任务数）。
     * 最大递归层数 6，避免环形数据导致死循环。
     */
    public static int computeProgress(TaskBrief goal, GoalDataHelper goalHelper, PlanDataHelper planHelper) {
        // Starts the recursion at depth 0; a null goal yields -1 at once.
        return computeProgress(goal, goalHelper, planHelper, 0);
    }

    /**
     * 递归版本：depth 为当前递归层数。
     */
    private static int computeProgress(TaskBrief goal, GoalDataHelper goalHelper, PlanDataHelper planHelper, int depth) {
        // Depths 0 through 6 are evaluated, so at most seven levels are read; a goal deeper than
        // that, or one reached again through a parent cycle, contributes -1 and its caller skips
        // it.
        if (goal == null || depth > 6) return -1;
        // 有子目标用子目标均值
        if (goalHelper != null) {
            // Each call runs a database query, so progress costs one query per goal visited in the
            // tree.
            List<TaskBrief> subs = goalHelper.listSubGoals(goal.goalId);
            if (!subs.isEmpty()) {
                int total = 0;
                int count = 0;
                for (int si = 0; si < subs.size(); si++) {
                    int p = computeProgress(subs.get(si), goalHelper, planHelper, depth + 1);
                    // Children with no data (-1) are left out of both sum and count, so they do
                    // not pull the average down; e.g. children at 50, 33 and -1 give (50+33)/2 =
                    // 41 after integer division.
                    if (p >= 0) {
                        total += p;
                        count++;
                    }
                }
                // If every child returned -1, control falls through to this goal's own task counts
                // instead of reporting no progress.
                if (count > 0) return total / count;
            }
        }
        // 无子目标用关联任务完成率
        if (planHelper != null) {
            int[] taskCounts = planHelper.countGoalProgress(goal.goalId);
            // taskCounts[0] is the task total; when it is 0 the division is skipped and -1 is
            // returned.
            if (taskCounts[0] > 0) {
                // Integer arithmetic truncates: 1 of 3 tasks gives 100/3 = 33.
                return taskCounts[1] * 100 / taskCounts[0];
            }
        }
        return -1;
    }

    /**
     * "L1 长期目标 / L2 中期目标 / L3 短期目标" 等级显示名称。
     */
    public static String getLevelName(android.content.Context ctx, int level) {
        // Only 1, 2 and 3 have their own names; any other level gets the default label.
        switch (level) {
            case 1: return ctx.getString(R.string.goal_level_long);
            case 2: return ctx.getString(R.string.goal_level_mid);
            case 3: return ctx.getString(R.string.goal_level_short);
            default: return ctx.getString(R.string.goal_level_default);
        }
    }

    /** 短名称版：长/中/短 或 默认。 */
    public static String getLevelShortName(android.content.Context ctx, int level) {
        // Same level mapping as getLevelName, using the abbreviated strings.
        switch (level) {
            case 1: return ctx.getString(R.string.goal_level_long_short);
            case 2: return ctx.getString(R.string.goal_level_mid_short);
            case 3: return ctx.getString(R.string.goal_level_short_short);
            default: return ctx.getString(R.string.goal_level_default);
        }
    }

    /** 目标状态显示名称。 */
    public static String getStatusName(android.content.Context ctx, int status) {
        // Status 0 and any value other than 1 or 2 read as ongoing.
        switch (status) {
            case 1: return ctx.getString(R.string.goal_status_done);
            case 2: return ctx.getString(R.string.goal_status_abandoned);
            default: return ctx.getString(R.string.goal_status_ongoing);
        }
    }

    /**
     * 将目标等级映射为默认的周期类型（scope_type）。
     */
    public static int mapScopeType(int level) {
        // Level 2 maps to scope 3 and level 3 to scope 2; every other level maps to scope 4.
        switch (level) {
            case 2: return 3;       // 中期 → 季度
            case 3: return 2;       // 短期 → 月度
            default: return 4;      // 其余 → 半年
        }
    }

    /**
     * 目标进度文案：无数据时返回 label_no_progress 文案，否则返回 "N%"。
     */
    public static String getProgressText(android.content.Context ctx, TaskBrief goal, GoalDataHelper goalHelper, PlanDataHelper planHelper) {
        int pct = computeProgress(goal, goalHelper, planHelper);
        // A negative percentage means no data and is shown as text; e.g. 41 becomes "41%".
        return pct < 0 ? ctx.getString(R.string.label_no_progress) : pct + "%";
    }

    private List<TaskBrief> queryGoals(String selection, String[] args, String orderBy) {
        List<TaskBrief> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A null column list selects every column, which fromCursor then looks up by name.
            cursor = dbHelper.getReadableDatabase().query("goal", null, selection, args, null, null, orderBy);
            while (cursor.moveToNext()) list.add(fromCursor(cursor));
        } catch (Exception ex) { Log.w("GoalDataHelper", "queryGoals failed", ex); }
        finally { if (cursor != null) cursor.close(); }
        // Any failure is logged and swallowed, so callers get whatever rows were read before the
        // error, possibly an empty list, but never null.
        return list;
    }

    private TaskBrief fromCursor(Cursor c) {
        TaskBrief t = new TaskBrief();
        t.goalId = c.getLong(c.getColumnIndex("goal_id"));
        t.title = c.getString(c.getColumnIndex("goal_title"));
        t.level = c.getInt(c.getColumnIndex("goal_level"));
        t.parentGoalId = c.getLong(c.getColumnIndex("parent_goal_id"));
        t.startDate = c.getString(c.getColumnIndex("goal_start_date"));
        t.targetDate = c.getString(c.getColumnIndex("goal_target_date"));
        t.status = c.getInt(c.getColumnIndex("goal_status"));
        t.scopeType = c.getInt(c.getColumnIndex("goal_scope_type"));
        t.createTime = c.getLong(c.getColumnIndex("goal_create_time"));
        t.updateTime = c.getLong(c.getColumnIndex("goal_update_time"));
        return t;
    }

    /**
     * goal_id is never put, so inserts leave the id to the database and updates cannot change it;
     * includeCreate is false for updates so the stored creation time is kept.
     */
    private ContentValues toContentValues(TaskBrief item, boolean includeCreate) {
        ContentValues cv = new ContentValues();
        cv.put("goal_title", item.title);
        cv.put("goal_level", item.level);
        cv.put("parent_goal_id", item.parentGoalId);
        cv.put("goal_start_date", item.startDate);
        cv.put("goal_target_date", item.targetDate);
        cv.put("goal_status", item.status);
        cv.put("goal_scope_type", item.scopeType);
        if (includeCreate) cv.put("goal_create_time", item.createTime);
        cv.put("goal_update_time", item.updateTime);
        return cv;
    }

    // ===== 按层级查询 =====

    /**
     * 查询层级数字小于指定值的所有目标（数字更小=层级更高）。
     */
    public List<TaskBrief> listGoalsBelowLevel(int currentLevel) {
        // Strict comparison: with currentLevel 3 this returns goals at levels 1 and 2, newest
        // first.
        return queryGoals("goal_level<?", new String[]{String.valueOf(currentLevel)}, "goal_create_time DESC");
    }

    public long insertGoal(TaskBrief item) {
        try {
            // SQLiteDatabase.insert reports failure as -1, and that value is copied into
            // goalId just like a real row id.
            long id = dbHelper.getWritableDatabase().insert("goal", null, toContentValues(item, true));
            item.goalId = id;
            return id;
        } catch (Exception ex) {
            Log.w("GoalDataHelper", "insertGoal failed", ex);
            return -1L;
        }
    }

    public List<TaskBrief> listGoals() {
        // No filter: every goal, newest creation time first.
        return queryGoals(null, null, "goal_create_time DESC");
    }

    /**
     * 按层级（1/2/3）查询目标列表。
     */
    public List<TaskBrief> listGoalsByLevel(int level) {
        return queryGoals("goal_level=?", new String[]{String.valueOf(level)}, "goal_create_time DESC");
    }

    /**
     * 查询实际存在目标的层级列表（去重升序）。
     */
    public List<Integer> listExistingGoalLevels() {
        List<Integer> levels = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Reads the single selected column by index instead of going through fromCursor.
            cursor = dbHelper.getReadableDatabase()
                    .rawQuery("SELECT DISTINCT goal_level FROM goal ORDER BY goal_level ASC", null);
            while (cursor.moveToNext()) {
                levels.add(cursor.getInt(0));
            }
        } catch (Exception ex) {
            Log.w("GoalDataHelper", "listExistingGoalLevels failed", ex);
        } finally {
            if (cursor != null) cursor.close();
        }
        return levels;
    }

    /**
     * 查询指定目标的所有直接子目标。
     */
    public List<TaskBrief> listSubGoals(long parentGoalId) {
        // Only direct children; grandchildren are reached by calling again with each child's
        // goalId, as computeProgress does.
        return queryGoals("parent_goal_id=?", new String[]{String.valueOf(parentGoalId)}, "goal_create_time DESC");
    }

    public int updateGoal(TaskBrief item) {
        try {
            // The row is matched by goalId; returns rows changed, 0 when
            // no row matches or on error.
            return dbHelper.getWritableDatabase().update("goal", toContentValues(item, false), "goal_id=?", new String[]{String.valueOf(item.goalId)});
        } catch (Exception ex) {
            Log.w("GoalDataHelper", "updateGoal failed", ex);
            return 0;
        }
    }

    public int deleteGoal(long goalId) {
        SQLiteDatabase db = null;
        boolean inTx = false;
        try {
            db = dbHelper.getWritableDatabase();
            // inTx records that beginTransaction ran, so the finally block ends only a transaction
            // that was actually started.
            db.beginTransaction(); inTx = true;
            // 级联：解除子目标的父关系（变为顶级目标）
            ContentValues upd = new ContentValues(); upd.put("parent_goal_id", 0L);
            // Children are detached before the parent row goes, getting parent 0 so they become
            // top-level goals.
            db.update("goal", upd, "parent_goal_id=?", new String[]{String.valueOf(goalId)});
            // 级联：解除任务的目标关联，防止删除后孤儿引用
            ContentValues upd2 = new ContentValues(); upd2.put("goal_id", 0L);
            db.update("plan_task", upd2, "goal_id=?", new String[]{String.valueOf(goalId)});
            int rows = db.delete("goal", "goal_id=?", new String[]{String.valueOf(goalId)});
            // Reached only if all three statements succeeded; on any exception endTransaction runs
            // without it and the detach updates roll back together with the delete.
            db.setTransactionSuccessful();
            // Returns rows deleted, 0 when the id did not exist; the detach updates still commit
            // in that case.
            return rows;
        } catch (Exception ex) { Log.w("GoalDataHelper", "deleteGoal failed", ex); return 0; }
        finally { if (inTx) db.endTransaction(); }
    }

    public TaskBrief findGoalById(long goalId) {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query("goal", null, "goal_id=?", new String[]{String.valueOf(goalId)}, null, null, null);
            // Null both for a missing id and for a query error.
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } catch (Exception ex) { Log.w("GoalDataHelper", "findGoalById failed", ex); return null; }
        finally { if (cursor != null) cursor.close(); }
    }

    // ===== 目标整体（总）标识：根据日程/任务匹配所属目标 =====

    /** 根据日程/任务列表，找出其关联的未完成目标（去重） */
    public static List<TaskBrief> matchGoals(List<app.model.TaskRecord> tasks, List<TaskBrief> allGoals) {
        List<TaskBrief> result = new ArrayList<>();
        // Null inputs give an empty list, not null.
        if (tasks == null || allGoals == null) return result;
        java.util.Set<Long> seenIds = new java.util.HashSet<>();
        for (int i = 0; i < tasks.size(); i++) {
            app.model.TaskRecord t = tasks.get(i);
            // seenIds holds only goals already added, so a task whose goal is missing or completed
            // is looked up again each time it appears.
            if (!t.hasGoal() || seenIds.contains(t.goalId)) continue;
            // 通过 goalId 匹配目标
            TaskBrief matched = null;
            for (int j = 0; j < allGoals.size(); j++) {
                // Linear scan per task, comparing the task's goalId with each goal's goalId.
                if (allGoals.get(j).goalId == t.goalId) { matched = allGoals.get(j); break; }
            }
            // Completed goals are left out; the result keeps the order in which tasks first
            // reference their goals.
            if (matched != null && !matched.isCompleted()) {
                seenIds.add(matched.goalId);
                result.add(matched);
            }
        }
        return result;
    }


}
