/*
 * Runs on a worker thread, loads one habit's check-in dates for a given year and month, and posts
 * them to the UI thread as a MonthLoadCallback. It keeps the activity, the views and the shared
 * Calendar. With them, the callback can check that this month is still on screen and then render
 * into the same views.
 */
package com.brivotra.plan.activity;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.plan.data.HabitLogDataHelper;

import java.util.Calendar;
import java.util.Set;

/**
 * 月份数据异步加载器。
 * 在后台线程拉取打卡日期，回到主线程渲染日历。
 */
final class MonthLoader implements Runnable {

    final HabitLogDataHelper dao;
    final long habitId;
    final int year;
    final int month;
    final Activity activity;
    final Calendar calendar;
    final LinearLayout monthGrid;
    final TextView monthCount;

    MonthLoader(HabitLogDataHelper dao, long habitId, int year, int month,
                Activity activity, Calendar calendar,
                LinearLayout monthGrid, TextView monthCount) {
        this.dao = dao;
        this.habitId = habitId;
        this.year = year;
        this.month = month;
        this.activity = activity;
        // This is the live Calendar, not a copy; year and month above are the snapshot that is
        // compared against it.
        this.calendar = calendar;
        this.monthGrid = monthGrid;
        this.monthCount = monthCount;
    }

    @Override
    public void run() {
        // The query runs here, off the UI thread.
        final Set<String> checked = dao.listCheckDatesInMonth(habitId, year, month);
        activity.runOnUiThread(new MonthLoadCallback(this, checked));
    }
}
