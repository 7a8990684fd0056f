/*
 * Tests the actions on a home plan row: the check zone and the long-press menu. The stored record
 * is tracked through stored and the reminder alarm count through alarms. Each long-press pick is
 * checked against the menu labels expected for the task's current flags, so the label arrays
 * change as completion or cancellation changes.
 */
package com.brivotra.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.model.TaskRecord;

import com.brivotra.plan.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PlanActionsTest extends PlanScreenCase {

    /**
     * Set by openHome; row and meta always read from the current list.
     */
    private MainActivity main;
    private ListView list;

    private void openHome() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        list = main.findViewById(R.id.lv_plan);
    }

    private String meta(String title) {
        return ((TextView) row(list, title).findViewById(R.id.tv_plan_meta)).getText().toString();
    }

    @Test
    public void checkboxCompletesPlanCancelsItsAlarmAndUndoRearmsIt() {
        // A reminded open plan has exactly one alarm once the home screen is open.
        TaskRecord t = save(remind(draft("Pay rent", 0, day(1))));
        openHome();
        assertEquals(1, alarms(t.taskId));

        View zone = row(list, "Pay rent").findViewById(R.id.fl_check_zone);
        // The box ticks as soon as it is tapped. After settle, the task is stored as complete and
        // its alarm is gone. It also moves to the done section with a struck-through title and a
        // completed-at note.
        zone.performClick();
        assertTrue(((CheckBox) zone.findViewById(R.id.cb_plan_completed)).isChecked());
        settle();
        assertTrue(stored(t).completedFlag);
        assertEquals(0, alarms(t.taskId));
        assertEquals("-done:1,Pay rent", rows(list));
        View done = row(list, "Pay rent");
        assertTrue(((CheckBox) done.findViewById(R.id.cb_plan_completed)).isChecked());
        TextView title = done.findViewById(R.id.tv_plan_title);
        assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // Formatting the string with an empty argument gives its fixed prefix, which the meta text
        // must contain.
        assertTrue(meta("Pay rent").contains(app.getString(R.string.plan_completed_at, "")));

        // Unticking reverses everything, including rearming the single alarm.
        done.findViewById(R.id.fl_check_zone).performClick();
        settle();
        assertFalse(stored(t).completedFlag);
        assertEquals(1, alarms(t.taskId));
        assertEquals("-open:1,Pay rent", rows(list));
        assertFalse(((CheckBox) row(list, "Pay rent").findViewById(R.id.cb_plan_completed)).isChecked());
    }

    @Test
    public void longPressMenuFollowsFlagsAndEachEntryActs() {
        TaskRecord t = save(remind(draft("Write report", 0, day(1))));
        TaskRecord habit = draft("Run", 0, day(1));
        habit.habitFlag = true;
        save(habit);
        openHome();
        // An open plain task offers focus, mark completed, cancel and delete. A cancelled task
        // offers focus, restore and delete.
        String[] normal = menu(R.string.label_pomodoro_focus, R.string.action_mark_completed,
                R.string.action_cancel_plan, R.string.btn_delete);
        String[] archived = menu(R.string.label_pomodoro_focus, R.string.action_restore_plan,
                R.string.btn_delete);

        longPressPick(row(list, "Write report"), normal, 0);
        Intent focus = shadowOf(main).getNextStartedActivity();
        assertEquals("com.brivotra.plan.activity.PomodoroActivity", focus.getComponent().getClassName());
        assertEquals(t.taskId, focus.getLongExtra("extra_task_id", 0));

        // Once the task is completed, entry 1 reads mark pending, so the expected label is swapped
        // for the round trip and then swapped back.
        longPressPick(row(list, "Write report"), normal, 1);
        assertTrue(stored(t).completedFlag);
        assertEquals(0, alarms(t.taskId));
        normal[1] = app.getString(R.string.action_mark_pending);
        longPressPick(row(list, "Write report"), normal, 1);
        assertFalse(stored(t).completedFlag);
        assertEquals(1, alarms(t.taskId));

        normal[1] = app.getString(R.string.action_mark_completed);
        // Cancelling drops the alarm and moves the task to the cancelled section. Its row shows a
        // cancelled-at note and no completed-at note.
        longPressPick(row(list, "Write report"), normal, 2);
        assertTrue(stored(t).cancelledFlag);
        assertEquals(0, alarms(t.taskId));
        assertEquals(app.getString(R.string.toast_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals("-open:1,Run,-cancelled:1,Write report", rows(list));
        assertTrue(meta("Write report").contains(app.getString(R.string.plan_cancelled_at, "")));
        assertFalse(meta("Write report").contains(app.getString(R.string.plan_completed_at, "")));

        // Restore clears the cancelled flag and rearms the alarm.
        longPressPick(row(list, "Write report"), archived, 1);
        assertFalse(stored(t).cancelledFlag);
        assertEquals(1, alarms(t.taskId));

        // A habit has no mark-completed entry, so cancel sits at index 1.
        longPressPick(row(list, "Run"), menu(R.string.label_pomodoro_focus,
                R.string.action_cancel_plan, R.string.btn_delete), 1);
        assertTrue(stored(habit).cancelledFlag);
        // Declining the delete confirmation keeps the habit.
        longPressPick(row(list, "Run"), archived, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(stored(habit) != null);

        // The delete confirmation names the task. Confirming removes the task and its alarm,
        // leaving only the cancelled habit.
        longPressPick(row(list, "Write report"), normal, 3);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_delete_plan_named_message, "Write report"),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(stored(t));
        assertEquals(0, alarms(t.taskId));
        assertEquals(app.getString(R.string.toast_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("-cancelled:1,Run", rows(list));
    }
}
