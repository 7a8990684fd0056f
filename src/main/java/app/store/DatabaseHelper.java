/*
 * Creates and migrates the SQLite schema for tasks, goals and habit check-ins through one
 * process-wide SQLiteOpenHelper. A fresh install builds the current schema in onCreate. An
 * existing file runs every upgradeToVn step above its stored version, in order.
 * createGoalAndHabitTables serves both onCreate and upgradeToV2, so it always creates the current
 * goal layout, which upgradeToV4 has to allow for.
 */
package app.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 数据访问层：管理 plan_task、habit_log、goal 表，负责 DDL、升级脚本及索引。
 * <p>
 * 版本历史：<br>
 * v1 — 基础任务表<br>
 * v2 — plan_task 新增 goal_id、importance_flag、urgency_flag、habit_flag，新建 goal 与 habit_log 表<br>
 * v3 — 新增 cancelled_flag 和 cancelled_time<br>
 * v4 — 新增 goal.goal_scope_type（默认 -1）<br>
 * v5 — 新增 plan_task.repeat_chain_id
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mine_plan.db";
    private static final int DATABASE_VERSION = 5;

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        // Holding the application context keeps the singleton from retaining an Activity.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls cannot create two helpers for the same file.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    // ── DDL ────────────────────────────────────────────────────────

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This table must equal v1 plus every upgrade step; a column added in a new upgrade must
        // also be added here or fresh installs will lack it.
        db.execSQL("CREATE TABLE plan_task ("
                + "task_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "task_title TEXT NOT NULL, "
                + "task_note TEXT, "
                + "scope_type INTEGER NOT NULL, "
                + "scope_anchor_date TEXT NOT NULL, "
                + "scope_start_date TEXT NOT NULL, "
                + "scope_end_date TEXT NOT NULL, "
                + "due_date TEXT NOT NULL, "
                + "reminder_flag INTEGER NOT NULL, "
                + "reminder_time TEXT, "
                + "repeat_type INTEGER NOT NULL, "
                + "repeat_end_date TEXT, "
                + "repeat_rolled_flag INTEGER NOT NULL, "
                + "repeat_chain_id INTEGER NOT NULL DEFAULT 0, "
                + "completed_flag INTEGER NOT NULL, "
                + "completed_time INTEGER NOT NULL, "
                + "cancelled_flag INTEGER NOT NULL DEFAULT 0, "
                + "cancelled_time INTEGER NOT NULL DEFAULT 0, "
                + "goal_id INTEGER NOT NULL DEFAULT 0, "
                + "importance_flag INTEGER NOT NULL DEFAULT 0, "
                + "urgency_flag INTEGER NOT NULL DEFAULT 0, "
                + "habit_flag INTEGER NOT NULL DEFAULT 0, "
                + "create_time INTEGER NOT NULL, "
                + "update_time INTEGER NOT NULL"
                + ")");
        // Indexes serve lookups by scope start, by completion and due date, by reminder time and
        // by goal.
        db.execSQL("CREATE INDEX idx_plan_task_scope ON plan_task(scope_type, scope_start_date)");
        db.execSQL("CREATE INDEX idx_plan_task_completed ON plan_task(completed_flag, due_date)");
        db.execSQL("CREATE INDEX idx_plan_task_reminder ON plan_task(reminder_flag, reminder_time)");
        db.execSQL("CREATE INDEX idx_plan_task_goal ON plan_task(goal_id)");

        createGoalAndHabitTables(db);
    }

    /**
     * goal already contains goal_scope_type, so a database upgraded through upgradeToV2 has the
     * column before v4 runs.
     */
    private void createGoalAndHabitTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE goal ("
                + "goal_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "goal_title TEXT NOT NULL, "
                + "goal_level INTEGER NOT NULL, "
                + "parent_goal_id INTEGER NOT NULL DEFAULT 0, "
                + "goal_start_date TEXT, "
                + "goal_target_date TEXT, "
                + "goal_status INTEGER NOT NULL DEFAULT 0, "
                + "goal_scope_type INTEGER NOT NULL DEFAULT -1, "
                + "goal_create_time INTEGER NOT NULL, "
                + "goal_update_time INTEGER NOT NULL"
                + ")");
        db.execSQL("CREATE INDEX idx_goal_parent ON goal(parent_goal_id)");
        db.execSQL("CREATE INDEX idx_goal_level ON goal(goal_level)");

        db.execSQL("CREATE TABLE habit_log ("
                + "log_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "task_id INTEGER NOT NULL, "
                + "check_date TEXT NOT NULL, "
                + "check_time INTEGER NOT NULL"
                + ")");
        // The unique index allows one check-in per task per date; inserting a duplicate pair
        // violates the constraint.
        db.execSQL("CREATE UNIQUE INDEX idx_habit_log_task ON habit_log(task_id, check_date)");
    }

    // ── 升级辅助 ──────────────────────────────────────────────────

    private boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (column.equals(cursor.getString(nameIndex))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // 查询失败时记录日志并视为列不存在
            Log.w("DatabaseHelper", "hasColumn failed for " + table + "." + column, e);
            // A failed query reports false, which in upgradeToV4 leads to the ALTER being
            // attempted.
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private void upgradeToV2(SQLiteDatabase db) {
        // Each ALTER fails if the column already exists, so this step must only run on a database
        // at v1.
        db.execSQL("ALTER TABLE plan_task ADD COLUMN goal_id INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE plan_task ADD COLUMN importance_flag INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE plan_task ADD COLUMN urgency_flag INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE plan_task ADD COLUMN habit_flag INTEGER NOT NULL DEFAULT 0");

        // Same index name as in onCreate; a fresh install never reaches this step.
        db.execSQL("CREATE INDEX idx_plan_task_goal ON plan_task(goal_id)");

        createGoalAndHabitTables(db);
    }

    private void upgradeToV3(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE plan_task ADD COLUMN cancelled_flag INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE plan_task ADD COLUMN cancelled_time INTEGER NOT NULL DEFAULT 0");
    }

    private void upgradeToV4(SQLiteDatabase db) {
        // Skipped when the column exists, as it does after upgradeToV2 created goal; without the
        // check an upgrade from v1 would fail here.
        if (hasColumn(db, "goal", "goal_scope_type")) return;
        db.execSQL("ALTER TABLE goal ADD COLUMN goal_scope_type INTEGER NOT NULL DEFAULT -1");
    }

    private void upgradeToV5(SQLiteDatabase db) {
        // Existing rows get repeat_chain_id 0 from the default.
        db.execSQL("ALTER TABLE plan_task ADD COLUMN repeat_chain_id INTEGER NOT NULL DEFAULT 0");
    }

    // ── 升级入口 ──────────────────────────────────────────────────

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative: from version 2 this runs v3, v4 and v5 in that order.
        // SQLiteOpenHelper runs onUpgrade in a transaction, so a failing step leaves the stored
        // version unchanged.
        if (oldVersion < 2) upgradeToV2(db);
        if (oldVersion < 3) upgradeToV3(db);
        if (oldVersion < 4) upgradeToV4(db);
        if (oldVersion < 5) upgradeToV5(db);
    }
}
