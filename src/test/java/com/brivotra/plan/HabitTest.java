/*
 * Builds a habit through the plan editor, toggles today's check-in from its home row, and then
 * inspects the month calendar dialog. The dialog's parts are reached by layout position, starting
 * from its '‹' arrow, whose grandparent holds the header row, the day grid and the month count.
 * White text in the grid marks checked days.
 */
package com.brivotra.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.TaskRecord;
import app.store.DateUtils;

import com.brivotra.plan.activity.MainActivity;
import com.brivotra.plan.activity.PlanEditActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

public class HabitTest extends AppTestCase {

    @Test
    public void habitRowChecksInAndOutAndCalendarMarksDaysAcrossMonths() {
        String today = DateUtils.today();
        PlanEditActivity edit = Robolectric.buildActivity(PlanEditActivity.class,
                new Intent(app, PlanEditActivity.class)).setup().get();
        ((EditText) edit.findViewById(R.id.et_task_title)).setText("Read");
        // Ticking the habit box before saving makes the stored task a habit. It is the only open
        // task, hence get(0).
        edit.findViewById(R.id.cb_habit).performClick();
        shadowOf(edit).clickMenuItem(R.id.action_save_plan);
        settle();
        TaskRecord habit = app.planRepository.listOpenTasks().get(0);
        assertTrue(habit.habitFlag);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertFalse(box(main).isChecked());
        // Each tap on the check zone flips today's check-in, and the row's box follows it. The
        // third tap leaves today checked for the calendar checks below.
        PlanEditTest.rowTitled(main, "Read").findViewById(R.id.fl_check_zone).performClick();
        settle();
        assertTrue(app.habitLogRepository.getHabitStats(habit.taskId, today).checkedToday);
        assertTrue(box(main).isChecked());
        PlanEditTest.rowTitled(main, "Read").findViewById(R.id.fl_check_zone).performClick();
        settle();
        assertFalse(app.habitLogRepository.getHabitStats(habit.taskId, today).checkedToday);
        assertFalse(box(main).isChecked());
        PlanEditTest.rowTitled(main, "Read").findViewById(R.id.fl_check_zone).performClick();
        settle();

        // Day 15 exists in every month, so setting it after stepping back one month always gives a
        // valid date in the previous month, whatever today's day is.
        Calendar month = DateUtils.calendarOf(today);
        month.add(Calendar.MONTH, -1);
        month.set(Calendar.DAY_OF_MONTH, 15);
        app.habitLogRepository.checkIn(habit.taskId, DateUtils.formatDate(month.getTime()));
        PlanEditTest.rowTitled(main, "Read").findViewById(R.id.tv_habit_record).performClick();
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Read", shadowOf(dialog).getTitle().toString());
        // Index 0 of the root is the header row, which holds the arrows and has the month title at
        // index 1. Index 1 is the grid and index 2 is the month count.
        ViewGroup root = (ViewGroup) find(dialog.getWindow().getDecorView(), "‹").getParent().getParent();
        TextView title = (TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        LinearLayout grid = (LinearLayout) root.getChildAt(1);
        TextView count = (TextView) root.getChildAt(2);
        Calendar now = DateUtils.calendarOf(today);
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", title.getText().toString());
        assertEquals("本月打卡 1 天", count.getText().toString());
        // In this month only today is white, so the earlier-month check-in does not leak in.
        // Today's column header must be the suffix of today's weekday label.
        TextView cell = find(grid, String.valueOf(now.get(Calendar.DAY_OF_MONTH)));
        assertEquals(Color.WHITE, cell.getCurrentTextColor());
        assertEquals(1, countWhite(grid));
        ViewGroup week = (ViewGroup) cell.getParent();
        TextView header = (TextView) ((ViewGroup) grid.getChildAt(0)).getChildAt(week.indexOfChild(cell));
        assertTrue(DateUtils.withWeekday(today).endsWith(header.getText().toString()));

        // The back arrow redraws the same views for the previous month, where only the 15th is
        // checked. Two forward taps then land on next month, which has no check-ins.
        find(root, "‹").performClick();
        settle();
        assertEquals(month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月", title.getText().toString());
        assertEquals("本月打卡 1 天", count.getText().toString());
        assertEquals(Color.WHITE, find(grid, "15").getCurrentTextColor());
        assertEquals(1, countWhite(grid));
        find(root, "›").performClick();
        find(root, "›").performClick();
        settle();
        assertEquals("本月打卡 0 天", count.getText().toString());
        assertEquals(0, countWhite(grid));
    }

    private static CheckBox box(MainActivity main) {
        return (CheckBox) PlanEditTest.rowTitled(main, "Read").findViewById(R.id.cb_plan_completed);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * if none matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView t = find(((ViewGroup) view).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Counts the white day cells, starting at row 1 because row 0 of the grid is the weekday
     * header.
     */
    private static int countWhite(ViewGroup grid) {
        int n = 0;
        for (int w = 1; w < grid.getChildCount(); w++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(w);
            for (int c = 0; c < row.getChildCount(); c++) {
                if (((TextView) row.getChildAt(c)).getCurrentTextColor() == Color.WHITE) n++;
            }
        }
        return n;
    }
}
