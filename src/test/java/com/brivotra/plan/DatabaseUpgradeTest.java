/*
 * Checks that DatabaseHelper upgrades a database written at version 1 or version 4 to version 5
 * without losing rows. Each case closes and clears the helper singleton. It then writes an old
 * schema with one seeded plan row straight to the app's database file. A new helper is obtained
 * and checked for column counts, the seeded row's values, and goal writes through the data
 * helpers.
 */
package com.brivotra.plan;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.TaskBrief;
import app.model.TaskRecord;
import app.plan.data.GoalDataHelper;
import app.plan.data.PlanDataHelper;
import app.store.DatabaseHelper;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;

public class DatabaseUpgradeTest extends AppTestCase {

    /**
     * Version 1 plan_task with 17 columns, left without its closing parenthesis so callers can
     * append columns first. Version 4 adds six more for 23, and the expected 24 after upgrade
     * means one new column, which is why repeat_chain_id is checked.
     */
    private static final String V1_TASKS = "CREATE TABLE plan_task ("
            + "task_id INTEGER PRIMARY KEY AUTOINCREMENT, task_title TEXT NOT NULL, "
            + "task_note TEXT, scope_type INTEGER NOT NULL, scope_anchor_date TEXT NOT NULL, "
            + "scope_start_date TEXT NOT NULL, scope_end_date TEXT NOT NULL, "
            + "due_date TEXT NOT NULL, reminder_flag INTEGER NOT NULL, reminder_time TEXT, "
            + "repeat_type INTEGER NOT NULL, repeat_end_date TEXT, "
            + "repeat_rolled_flag INTEGER NOT NULL, completed_flag INTEGER NOT NULL, "
            + "completed_time INTEGER NOT NULL, create_time INTEGER NOT NULL, "
            + "update_time INTEGER NOT NULL";
    /**
     * Suffix for the later flag columns; the default lets the seeded insert, which names only
     * version 1 columns, satisfy NOT NULL.
     */
    private static final String FLAG = " INTEGER NOT NULL DEFAULT 0";

    /**
     * settle runs first so no app thread is still using the old helper. The singleton is then
     * closed and reset, so getInstance builds a new helper over the file written here. The seeded
     * row gets id 1 in the empty table, and the version is stamped last, which makes the file read
     * as an older database to upgrade.
     */
    private DatabaseHelper upgradeFrom(int version, String... ddl) throws Exception {
        settle();
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((DatabaseHelper) instance.get(null)).close();
        instance.set(null, null);
        File file = app.getDatabasePath("mine_plan.db");
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : ddl) db.execSQL(sql);
        db.execSQL("INSERT INTO plan_task (task_title, scope_type, scope_anchor_date,"
                + " scope_start_date, scope_end_date, due_date, reminder_flag, repeat_type,"
                + " repeat_rolled_flag, completed_flag, completed_time, create_time, update_time)"
                + " VALUES ('Old plan', 0, '2024-05-01', '2024-05-01', '2024-05-01',"
                + " '2024-05-01', 0, 2, 0, 0, 0, 1, 1)");
        db.setVersion(version);
        db.close();
        return DatabaseHelper.getInstance(app);
    }

    private static int columns(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            return c.getCount();
        }
    }

    private void assertUpgraded(DatabaseHelper helper, int goals) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The version 1 file had no goal or habit_log table, so the 10 and 4 expected columns must
        // come from the upgrade itself.
        assertEquals(5, db.getVersion());
        assertEquals(24, columns(db, "plan_task"));
        assertEquals(10, columns(db, "goal"));
        assertEquals(4, columns(db, "habit_log"));
        PlanDataHelper plans = new PlanDataHelper(helper);
        TaskRecord old = plans.findTaskById(1);
        assertEquals("Old plan", old.title);
        assertEquals(2, old.repeatType);
        // repeat_chain_id did not exist before, so the seeded row reads 0. habit_flag also
        // defaults to 0, so the row is no pending habit.
        assertEquals(0, old.repeatChainId);
        assertEquals(1, plans.listOpenTasks().size());
        assertEquals(0, plans.listPendingHabits("2024-05-01").size());
        GoalDataHelper goalData = new GoalDataHelper(helper);
        TaskBrief goal = new TaskBrief();
        goal.title = "New goal";
        // The insert proves the goal table is writable. goals is the count the old file held, so
        // goals + 1 also proves the old goals survived.
        goalData.insertGoal(goal);
        assertEquals(goals + 1, goalData.listGoals().size());
    }

    @Test
    public void version1And4DatabasesOpenAtVersion5KeepingRows() throws Exception {
        // The version 1 file had no goal table, so 0 goals are expected; the version 4 file
        // carries one, Kept goal.
        assertUpgraded(upgradeFrom(1, V1_TASKS + ")"), 0);

        assertUpgraded(upgradeFrom(4, V1_TASKS + ", goal_id" + FLAG + ", importance_flag" + FLAG
                        + ", urgency_flag" + FLAG + ", habit_flag" + FLAG
                        + ", cancelled_flag" + FLAG + ", cancelled_time" + FLAG + ")",
                "CREATE TABLE goal (goal_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " goal_title TEXT NOT NULL, goal_level INTEGER NOT NULL,"
                        + " parent_goal_id" + FLAG + ", goal_start_date TEXT,"
                        + " goal_target_date TEXT,"
                        + " goal_status" + FLAG + ", goal_scope_type INTEGER NOT NULL DEFAULT -1,"
                        + " goal_create_time INTEGER NOT NULL, goal_update_time INTEGER NOT NULL)",
                "INSERT INTO goal (goal_title, goal_level, goal_create_time, goal_update_time)"
                        + " VALUES ('Kept goal', 1, 1, 1)",
                "CREATE TABLE habit_log (log_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " task_id INTEGER NOT NULL, check_date TEXT NOT NULL,"
                        + " check_time INTEGER NOT NULL)"), 1);
    }
}
