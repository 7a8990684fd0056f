/*
 * Records habit check-ins per task and day in habit_log and derives streak and count statistics
 * from those dates. checkIn and cancelCheckIn write or remove single rows, listCheckDatesInMonth
 * serves one calendar month, and getHabitStats reads all dates of a task once through
 * listCheckDatesAsc and computes every figure in memory. Dates are passed and stored as strings,
 * and all date arithmetic goes through DateUtils.
 */
package app.plan.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.store.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 打卡数据访问帮助者：只负责"打卡记录"的存取和聚合统计。
 * 连续天数 / 本月打卡 / 历史最长连续 这些衍生数字由此类统一算。
 */
public class HabitLogDataHelper {

    private final DatabaseHelper dbHelper;

    public HabitLogDataHelper(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /** 当日打卡（冲突时忽略，重复打卡不新增记录） */
    public void checkIn(long taskId, String date) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("task_id", taskId);
            cv.put("check_date", date);
            cv.put("check_time", System.currentTimeMillis());
            // CONFLICT_IGNORE turns a constraint violation into a no-op instead of an exception,
            // so a repeated check-in keeps the first check_time.
            db.insertWithOnConflict("habit_log", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception ex) { Log.w("HabitLogDataHelper", "checkIn failed", ex); }
    }

    /** 取消某日打卡 */
    public void cancelCheckIn(long taskId, String date) {
        try {
            // Removes every row for that task and date; a date with no check-in is a no-op.
            dbHelper.getWritableDatabase().delete("habit_log",
                    "task_id=? AND check_date=?",
                    new String[]{String.valueOf(taskId), date});
        } catch (Exception ex) { Log.w("HabitLogDataHelper", "cancelCheckIn failed", ex); }
    }

    /** 查看某月份的所有打卡日期（过滤 task_id+月份） */
    public Set<String> listCheckDatesInMonth(long taskId, int year, int month) {
        Set<String> dates = new HashSet<>();
        // The month becomes an inclusive first-to-last-day range compared as text against
        // check_date, so it matches only dates stored in the format DateUtils produces.
        String from = app.store.DateUtils.firstDayOfMonth(year, month);
        String to = app.store.DateUtils.lastDayOfMonth(year, month);
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query("habit_log",
                    new String[]{"check_date"},
                    "task_id=? AND check_date>=? AND check_date<=?",
                    new String[]{String.valueOf(taskId), from, to},
                    null, null, null);
            while (cursor.moveToNext()) dates.add(cursor.getString(0));
        } catch (Exception ex) { Log.w("HabitLogDataHelper", "listCheckDatesInMonth failed", ex); }
        finally { if (cursor != null) cursor.close(); }
        // Empty set on error or when nothing was checked that month.
        return dates;
    }

    /**
     * Ascending order is required by the run scan in getHabitStats.
     */
    private List<String> listCheckDatesAsc(long taskId) {
        List<String> dates = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query("habit_log",
                    new String[]{"check_date"}, "task_id=?",
                    new String[]{String.valueOf(taskId)},
                    null, null, "check_date ASC");
            while (cursor.moveToNext()) dates.add(cursor.getString(0));
        } catch (Exception ex) { Log.w("HabitLogDataHelper", "listCheckDatesAsc failed", ex); }
        finally { if (cursor != null) cursor.close(); }
        return dates;
    }

    /**
     * 一次查询算出：当前连续天数、历史最长连续、本月打卡天数、总打卡数、当日日号、是否今日已打卡。
     */
    public HabitStats getHabitStats(long taskId, String today) {
        HabitStats stats = new HabitStats();
        List<String> sorted = listCheckDatesAsc(taskId);
        // The set gives constant-time lookups for the backward walk below.
        Set<String> set = new HashSet<>(sorted);
        stats.checkedToday = set.contains(today);
        // 历史最长连续段：按日期升序扫描
        int best = 0, run = 0;
        String prev = null;
        for (String cur : sorted) {
            // A run continues only when the current date is exactly one day after the previous
            // one; any gap resets it to 1, e.g. days 1, 2, 4 give runs 1, 2, 1 and best 2.
            if (prev != null && app.store.DateUtils.addDays(prev, 1).equals(cur)) {
                run++;
            } else {
                run = 1;
            }
            if (run > best) best = run;
            prev = cur;
        }
        stats.longestStreak = best;
        // 计算连续天数：今天已打卡从今天往回数，否则从昨天往回数
        String d = stats.checkedToday ? today : app.store.DateUtils.addDays(today, -1);
        int streak = 0;
        while (set.contains(d)) { streak++; d = app.store.DateUtils.addDays(d, -1); }
        stats.currentStreak = streak;
        // 本月打卡
        int year = app.store.DateUtils.yearOf(today), month = app.store.DateUtils.monthOf(today);
        stats.dayOfMonth = app.store.DateUtils.dayOfMonth(today);
        stats.totalCheckIns = sorted.size();
        int monthCount = 0;
        for (String ds : sorted) {
            if (app.store.DateUtils.yearOf(ds) == year && app.store.DateUtils.monthOf(ds) == month) monthCount++;
        }
        stats.monthCheckIns = monthCount;
        return stats;
    }

    /** 习惯统计结果封装 */
    public static class HabitStats {
        /**
         * Consecutive days ending today, or ending yesterday when today is unchecked; 0 with no
         * check-ins.
         */
        public int currentStreak;
        public int longestStreak;
        public int totalCheckIns;
        public int monthCheckIns;
        public int dayOfMonth;
        public boolean checkedToday;
    }

}
