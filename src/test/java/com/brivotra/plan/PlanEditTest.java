/*
 * Drives the plan editor screen under Robolectric the way a user would. It opens the editor from
 * the main screen or with an intent and expands its collapsed sections. It then fills fields
 * through text boxes, spinners and the date and time picker dialogs, and saves from the menu. Each
 * check reads the outcome from the latest toast, the repository's open tasks and the reminder
 * alarms held by the alarm manager shadow. The interaction helpers call settle() after every click
 * or selection so posted work runs before the next step.
 */
package com.brivotra.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.model.TaskBrief;
import app.model.TaskRecord;
import app.store.DateUtils;

import com.brivotra.plan.activity.MainActivity;
import com.brivotra.plan.activity.PlanEditActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PlanEditTest extends AppTestCase {

    /**
     * Read once per test instance; every expected date in a test is an offset from it.
     */
    private final String today = DateUtils.today();

    /**
     * The goal is inserted before the main screen is built so the editor's goal spinner lists it.
     * Position 1 is then asserted to select it through goalId.
     */
    @Test
    public void newPlanWithEveryFieldSavesAndSchedulesReminder() {
        TaskBrief goal = new TaskBrief();
        goal.title = "Fitness";
        goal.level = 1;
        goal.createTime = System.currentTimeMillis();
        app.goalRepository.insertGoal(goal);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        shadowOf(main).clickMenuItem(R.id.action_add_plan);
        PlanEditActivity edit = Robolectric.buildActivity(PlanEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        expandSections(edit);
        String due = DateUtils.addDays(today, 10), end = DateUtils.addDays(today, 60);
        text(edit, R.id.et_task_title, "Run 5k");
        spin(edit, R.id.sp_scope_type, 2);
        click(edit, R.id.btn_pick_due_date);
        pickDate(due);
        // Picking a reminder time ticks the reminder box by itself, which the next line checks.
        click(edit, R.id.btn_pick_reminder_time);
        pickTime(10, 30);
        assertTrue(((CheckBox) edit.findViewById(R.id.cb_reminder)).isChecked());
        spin(edit, R.id.sp_repeat_type, 2);
        click(edit, R.id.btn_pick_repeat_end_date);
        pickDate(end);
        spin(edit, R.id.sp_goal, 1);
        click(edit, R.id.cb_importance);
        click(edit, R.id.cb_urgency);
        text(edit, R.id.et_task_note, "bring shoes");
        save(edit);

        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        TaskRecord t = only();
        assertEquals("Run 5k", t.title);
        assertEquals(2, t.scopeType);
        // The scope starts today even though the due date is ten days out.
        assertEquals(today, t.scopeStartDate);
        assertEquals(due, t.dueDate);
        assertTrue(t.reminderFlag);
        // The reminder joins the picked due date with the picked time, so it is the due date
        // followed by " 10:30".
        assertEquals(due + " 10:30", t.reminderTime);
        assertEquals(2, t.repeatType);
        assertEquals(end, t.repeatEndDate);
        assertEquals(goal.goalId, t.goalId);
        assertTrue(t.importanceFlag && t.urgencyFlag && !t.habitFlag);
        assertEquals("bring shoes", t.note);
        // There is exactly one reminder alarm, and its trigger is that date and time in epoch
        // milliseconds as DateUtils parses it.
        List<ScheduledAlarm> alarms = reminderAlarms();
        assertEquals(1, alarms.size());
        assertEquals(DateUtils.parseDateTime(due + " 10:30"), alarms.get(0).getTriggerAtMs());
    }

    /**
     * Three refusals are made in order on one editor. The first has an empty title. The second has
     * a due date of yesterday, which falls before a scope that starts today. The third has a
     * repeat end two days out while the due date is five days out. Each shows its own toast and
     * keeps the editor open.
     */
    @Test
    public void refusalsShowTheirToastAndSaveNothing() {
        PlanEditActivity edit = newEditor();
        expandSections(edit);
        save(edit);
        assertEquals("请输入计划标题", ShadowToast.getTextOfLatestToast());

        text(edit, R.id.et_task_title, "Past");
        click(edit, R.id.btn_pick_due_date);
        pickDate(DateUtils.addDays(today, -1));
        save(edit);
        assertEquals("截止日不能早于周期开始日", ShadowToast.getTextOfLatestToast());

        // The due date is made valid first so the next refusal comes from the repeat end alone.
        click(edit, R.id.btn_pick_due_date);
        pickDate(DateUtils.addDays(today, 5));
        spin(edit, R.id.sp_repeat_type, 2);
        click(edit, R.id.btn_pick_repeat_end_date);
        pickDate(DateUtils.addDays(today, 2));
        save(edit);
        assertEquals("重复截止日不能早于截止日", ShadowToast.getTextOfLatestToast());

        // Nothing was stored and no alarm was armed across all three attempts.
        assertFalse(edit.isFinishing());
        assertTrue(app.planRepository.listOpenTasks().isEmpty());
        assertTrue(reminderAlarms().isEmpty());
    }

    /**
     * No due date is picked, so it defaults to today, and a reminder at 00:00 today is already
     * past. The plan still saves, with the reminder switched off and its time cleared.
     */
    @Test
    public void pastReminderTimeSavesPlanWithReminderOff() {
        PlanEditActivity edit = newEditor();
        expandSections(edit);
        text(edit, R.id.et_task_title, "Early");
        click(edit, R.id.btn_pick_reminder_time);
        pickTime(0, 0);
        save(edit);

        assertEquals("提醒时间已过，已关闭提醒", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        TaskRecord t = only();
        assertEquals(today, t.dueDate);
        assertFalse(t.reminderFlag);
        assertNull(t.reminderTime);
        assertTrue(reminderAlarms().isEmpty());
    }

    /**
     * A repeating plan is saved, then rolled two days later into a copy chained to it, and the
     * head's reminder is switched back on. Editing the copy and then deleting it must each turn
     * the head's reminder off. After the edit only one reminder alarm, for the copy, may remain.
     */
    @Test
    public void editAndDeleteRepeatingPlanKeepsChainReminderOnOneTask() {
        PlanEditActivity edit = newEditor();
        expandSections(edit);
        text(edit, R.id.et_task_title, "Swim");
        click(edit, R.id.btn_pick_due_date);
        pickDate(DateUtils.addDays(today, 1));
        click(edit, R.id.btn_pick_reminder_time);
        pickTime(10, 0);
        spin(edit, R.id.sp_repeat_type, 2);
        save(edit);
        // Right after saving, the head is the one open task.
        TaskRecord head = only();
        // the next occurrence, as the daily roll makes it; the head's reminder is left on as stale
        app.planRepository.rollDueRepeats(DateUtils.addDays(today, 2));
        // Switches the head's reminder back on after the roll, so the save below must switch it
        // off again.
        app.planRepository.setTaskReminder(head.taskId, true, head.reminderTime);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The main list shows the copy because the rolled head is hidden; clicking that row starts
        // the editor for the copy.
        rowTitled(main, "Swim").performClick();
        edit = Robolectric.buildActivity(PlanEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // only() now returns the copy, since the rolled head no longer counts as open.
        TaskRecord copy = only();
        assertEquals(head.taskId, copy.repeatChainId);
        assertEquals("Swim", ((EditText) edit.findViewById(R.id.et_task_title)).getText().toString());
        assertTrue(((CheckBox) edit.findViewById(R.id.cb_reminder)).isChecked());
        text(edit, R.id.et_task_title, "Swim long");
        click(edit, R.id.btn_pick_reminder_time);
        pickTime(11, 0);
        save(edit);

        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        copy = app.planRepository.findTaskById(copy.taskId);
        assertEquals("Swim long", copy.title);
        assertTrue(copy.reminderFlag);
        // The new reminder keeps the copy's due date and takes the picked 11:00.
        assertEquals(copy.dueDate + " 11:00", copy.reminderTime);
        assertFalse(app.planRepository.findTaskById(head.taskId).reminderFlag);
        List<ScheduledAlarm> alarms = reminderAlarms();
        assertEquals(1, alarms.size());
        assertEquals(DateUtils.parseDateTime(copy.reminderTime), alarms.get(0).getTriggerAtMs());

        // The head's reminder is switched on again before the delete, so the delete path is
        // checked on its own.
        app.planRepository.setTaskReminder(head.taskId, true, head.reminderTime);
        // An intent carrying extra_task_id opens the editor on an existing task instead of a blank
        // one.
        edit = Robolectric.buildActivity(PlanEditActivity.class, new Intent(app, PlanEditActivity.class)
                .putExtra("extra_task_id", copy.taskId)).setup().get();
        click(edit, R.id.btn_task_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        assertNull(app.planRepository.findTaskById(copy.taskId));
        assertFalse(app.planRepository.findTaskById(head.taskId).reminderFlag);
        assertTrue(reminderAlarms().isEmpty());
    }

    /**
     * An intent with no task id opens a blank editor for a new plan.
     */
    private PlanEditActivity newEditor() {
        PlanEditActivity edit = Robolectric.buildActivity(PlanEditActivity.class,
                new Intent(app, PlanEditActivity.class)).setup().get();
        settle();
        return edit;
    }

    /**
     * Opens both collapsed sections by clicking their headers; only the category-and-note card's
     * visibility is checked.
     */
    private static void expandSections(PlanEditActivity edit) {
        click(edit, R.id.tv_section_remind_repeat);
        click(edit, R.id.tv_section_category_note);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.card_category_note).getVisibility());
    }

    private static void click(PlanEditActivity edit, int id) {
        edit.findViewById(id).performClick();
        settle();
    }

    /**
     * Does not settle; the value is read when save runs.
     */
    private static void text(PlanEditActivity edit, int id, String value) {
        ((EditText) edit.findViewById(id)).setText(value);
    }

    private static void spin(PlanEditActivity edit, int id, int position) {
        ((Spinner) edit.findViewById(id)).setSelection(position);
        settle();
    }

    /**
     * Works on the latest dialog, so the matching picker button must have been clicked just
     * before. Calendar months are zero-based and updateDate takes them the same way, so the month
     * passes through unchanged.
     */
    private static void pickDate(String ymd) {
        Calendar c = DateUtils.calendarOf(ymd);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Also needs the time picker to be the latest dialog.
     */
    private static void pickTime(int hour, int minute) {
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void save(PlanEditActivity edit) {
        shadowOf(edit).clickMenuItem(R.id.action_save_plan);
        settle();
    }

    /**
     * Fails unless exactly one task is open, and returns that task.
     */
    private TaskRecord only() {
        List<TaskRecord> open = app.planRepository.listOpenTasks();
        assertEquals(1, open.size());
        return open.get(0);
    }

    /**
     * Keeps only alarms whose saved intent has the reminder action, so any other alarm is not
     * counted.
     */
    private List<ScheduledAlarm> reminderAlarms() {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("com.brivotra.plan.action.REMINDER".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                found.add(a);
            }
        }
        return found;
    }

    /**
     * Searches only the list's current child views, so the row must already be laid out. When no
     * title matches, it fails with the number of children it looked at.
     */
    static View rowTitled(MainActivity main, String title) {
        ListView list = (ListView) main.findViewById(R.id.lv_plan);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_plan_title);
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " among " + list.getChildCount());
    }
}
