/*
 * Renders a loaded month on the UI thread. It drops the result when the activity is finishing or
 * when the dialog's Calendar has moved to another month in the meantime; after two quick taps on
 * next, the result for the skipped month is discarded.
 */
package com.brivotra.plan.activity;

/**
 * 月份加载成功回调 —— 在主线程渲染日历网格。
 */
class MonthLoadCallback implements Runnable {

    final MonthLoader loader;
    final java.util.Set<String> checkedDates;

    MonthLoadCallback(MonthLoader loader, java.util.Set<String> checkedDates) {
        this.loader = loader;
        this.checkedDates = checkedDates;
    }

    @Override
    public void run() {
        // 确保数据仍在当前月（防止竞态）
        if (loader.activity.isFinishing()) return;
        int y = loader.calendar.get(java.util.Calendar.YEAR);
        // Year is compared as well as month, so the same month in another year is also treated as
        // stale.
        if (y != loader.year) return;
        int mo = loader.calendar.get(java.util.Calendar.MONTH) + 1;
        if (mo != loader.month) return;

        CalendarDialog.renderMonth(loader.activity, loader.monthGrid,
                loader.monthCount, loader.year, loader.month, checkedDates);
    }
}
