/*
 * Shows a month calendar for one habit that marks the days it was checked in, with buttons to step
 * to the previous or next month. A single Calendar object holds the displayed month and the
 * navigation buttons shift it. Each change goes through refreshMonth, which updates the title,
 * empties the grid and starts a MonthLoader thread. The loader fetches that month's check-in dates
 * and posts a MonthLoadCallback, which calls renderMonth on the UI thread only if the Calendar
 * still shows the same month. renderMonth rebuilds the week header, the day cells and the month's
 * check-in count.
 */
package com.brivotra.plan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.plan.data.HabitLogDataHelper;
import app.store.DateUtils;

import com.brivotra.plan.R;

import java.util.Calendar;
import java.util.Set;

/**
 * 日历弹窗 —— 以月为单位展示有打卡记录的日期。
 */
public class CalendarDialog {

    /**
     * 显示打卡日历弹窗。
     *
     * @param activity 宿主 Activity
     * @param dao 习惯记录数据访问
     * @param habitId 习惯唯一标识
     * @param title 弹窗标题
     */
    public static void show(final Activity activity, final HabitLogDataHelper dao,
                            final long habitId, String title) {
        // Starts at the current month. The navigation listeners below change this same instance,
        // and pending loads compare against it to detect stale results.
        final Calendar calendar = Calendar.getInstance();
        final int pad = dpToPx(activity, 10);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        // 月标题
        final TextView monthTitle = new TextView(activity);
        monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setTextSize(15);
        monthTitle.setTextColor(activity.getResources().getColor(R.color.text_primary));

        // 上一月 / 下一月按钮
        final TextView prevButton = createNavButton(activity, "‹");
        final TextView nextButton = createNavButton(activity, "›");
        prevButton.setContentDescription(activity.getString(R.string.label_prev_month));
        nextButton.setContentDescription(activity.getString(R.string.label_next_month));

        // 导航栏
        LinearLayout nav = new LinearLayout(activity);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.addView(prevButton, new LinearLayout.LayoutParams(
                dpToPx(activity, 40), dpToPx(activity, 40)));
        nav.addView(monthTitle, new LinearLayout.LayoutParams(
                0, dpToPx(activity, 40), 1f));
        nav.addView(nextButton, new LinearLayout.LayoutParams(
                dpToPx(activity, 40), dpToPx(activity, 40)));
        root.addView(nav);

        // 日历网格容器
        final LinearLayout monthGrid = new LinearLayout(activity);
        monthGrid.setOrientation(LinearLayout.VERTICAL);
        monthGrid.setPadding(0, dpToPx(activity, 6), 0, 0);
        root.addView(monthGrid);

        // 本月打卡天数
        final TextView monthCount = new TextView(activity);
        monthCount.setTextSize(12);
        monthCount.setTextColor(activity.getResources().getColor(R.color.text_secondary));
        monthCount.setPadding(0, dpToPx(activity, 8), 0, 0);
        root.addView(monthCount);

        // 上一月
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Calendar.add also changes the year when needed: January minus one month gives
                // December of the previous year.
                calendar.add(Calendar.MONTH, -1);
                refreshMonth(activity, dao, habitId, calendar, monthTitle, monthGrid, monthCount);
            }
        });
        // 下一月
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                calendar.add(Calendar.MONTH, 1);
                refreshMonth(activity, dao, habitId, calendar, monthTitle, monthGrid, monthCount);
            }
        });

        // Initial fill; the grid stays empty until the first load returns.
        refreshMonth(activity, dao, habitId, calendar, monthTitle, monthGrid, monthCount);

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(root)
                .setPositiveButton(R.string.btn_close, null)
                .show();
    }

    // ========================================================
    // 内部方法 & 辅助
    // ========================================================

    private static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * A filled dot uses color as its fill, and strokeW is then ignored. Otherwise the dot is
     * transparent with a strokeW-wide outline in that color.
     */
    private static GradientDrawable createDot(int color, boolean filled, int strokeW) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        if (filled) {
            dot.setColor(color);
        } else {
            dot.setColor(Color.TRANSPARENT);
            dot.setStroke(strokeW, color);
        }
        return dot;
    }

    private static TextView createNavButton(Context context, String symbol) {
        TextView btn = new TextView(context);
        btn.setGravity(Gravity.CENTER);
        btn.setTextSize(22);
        btn.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        btn.setText(symbol);
        btn.setBackgroundResource(R.drawable.bg_btn_secondary);
        return btn;
    }

    private static void addWeekHeader(Context context, LinearLayout monthGrid) {
        String[] weekNames = context.getResources().getStringArray(R.array.week_names_short);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // One equal-width column for each name in the array.
        for (int c = 0; c < weekNames.length; c++) {
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(12);
            cell.setTextColor(context.getResources().getColor(R.color.text_secondary));
            cell.setText(weekNames[c]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, dpToPx(context, 24), 1f);
            row.addView(cell, lp);
        }
        monthGrid.addView(row);
    }

    /**
     * The grid is cleared right away and rendered later from the loader thread's result, so it
     * stays empty while a month loads. year and month are captured here so the callback can tell
     * whether the user has moved to another month.
     */
    private static void refreshMonth(final Activity activity,
                                     final HabitLogDataHelper dao,
                                     final long habitId,
                                     final Calendar calendar,
                                     final TextView monthTitle,
                                     final LinearLayout monthGrid,
                                     final TextView monthCount) {
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH) + 1; // 0-based → 1-based

        // 更新 UI 标题
        monthTitle.setText(activity.getString(R.string.label_month_year, year, month));

        // 清空网格
        monthGrid.removeAllViews();

        // 后台异步拉取 checkin dates
        new Thread(new MonthLoader(dao, habitId, year, month, activity, calendar, monthGrid, monthCount)).start();
    }

    /**
     * 渲染日历网格。
     */
    static void renderMonth(Context context, LinearLayout monthGrid, TextView monthCount,
                             int year, int month, Set<String> checkedDates) {
        // 星期标题
        addWeekHeader(context, monthGrid);

        // Today's date string is compared with each cell's formatYmd value to decide where the
        // ring goes.
        String today = DateUtils.today();

        // 起始偏移：1=周日→0  7=周六→6
        int dayOfWeek = DateUtils.dayOfWeek(DateUtils.firstDayOfMonth(year, month));
        // For example, a month starting on Wednesday gives dayOfWeek 4, so offset is 3 and day 1
        // lands in column 3.
        int offset = dayOfWeek - Calendar.SUNDAY;

        int lastDay = DateUtils.daysInMonth(year, month);
        // Number of rows, rounded up: offset 3 with 31 days gives (3+31+6)/7 = 5 weeks, and offset
        // 6 with 31 days gives 43/7 = 6 weeks.
        int weeks = (offset + lastDay + 6) / 7;

        int colorPrimary = context.getResources().getColor(R.color.colorPrimary);
        int textPrimary = context.getResources().getColor(R.color.text_primary);
        // This is the fixed 34 dp height of every cell.
        int cellHeight = dpToPx(context, 34);
        int strokePx = dpToPx(context, 2);

        for (int w = 0; w < weeks; w++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);

            for (int c = 0; c < 7; c++) {
                int cellIdx = w * 7 + c;
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(13);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, cellHeight, 1f);
                lp.setMargins(dpToPx(context, 3), dpToPx(context, 3),
                        dpToPx(context, 3), dpToPx(context, 3));

                // Maps a cell index to a day number. With offset 3, cellIdx 3 is day 1, while
                // cellIdx 2 gives day 0, which the next check leaves blank.
                int day = cellIdx - offset + 1;
                if (cellIdx < offset || day > lastDay) {
                    cell.setText("");
                } else {
                    String ymd = DateUtils.formatYmd(year, month, day);
                    cell.setText(String.valueOf(day));

                    // A check-in takes priority over the today ring, so today shows a filled dot
                    // once it has been checked in.
                    if (checkedDates.contains(ymd)) {
                        // 已打卡：实心圈
                        cell.setBackgroundDrawable(createDot(colorPrimary, true, strokePx));
                        cell.setTextColor(Color.WHITE);
                    } else if (ymd.equals(today)) {
                        // 今天：空心圈
                        cell.setBackgroundDrawable(createDot(colorPrimary, false, strokePx));
                        cell.setTextColor(colorPrimary);
                    } else {
                        // 普通天：主文字色
                        cell.setTextColor(textPrimary);
                    }
                }

                row.addView(cell, lp);
            }
            monthGrid.addView(row);
        }

        // 更新月份计数
        monthCount.setText(context.getString(R.string.label_month_checked_count, checkedDates.size()));
    }
}
