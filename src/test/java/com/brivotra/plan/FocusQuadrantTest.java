/*
 * Drives the today-focus list and the importance/urgency quadrant screens over plans saved through
 * PlanScreenCase helpers. It checks which open plans each screen shows and where. It also checks
 * what the long-press menu actions do to the stored rows, the alarms and the on-screen list.
 */
package com.brivotra.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.model.TaskRecord;

import com.brivotra.plan.activity.QuadrantActivity;
import com.brivotra.plan.activity.TodayFocusActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class FocusQuadrantTest extends PlanScreenCase {

    /**
     * A draft with the two quadrant flags set; it is stored only when the caller saves it.
     */
    private TaskRecord plan(String title, String due, boolean important, boolean urgent) {
        TaskRecord t = draft(title, 0, due);
        t.importanceFlag = important;
        t.urgencyFlag = urgent;
        return t;
    }

    /**
     * Six tasks are saved and three are shown. Later is due tomorrow, Old is completed, and Walk
     * is a habit already checked in today, so each is left out. Sections appear as overdue, then
     * today, then pending habits, each with its count followed by its titles.
     */
    @Test
    public void todayFocusListsOverdueDueTodayAndPendingHabitsAndActsOnLongPress() {
        save(draft("Late", 0, day(-1)));
        TaskRecord now = save(remind(draft("Now", 0, TODAY)));
        save(draft("Later", 0, day(1)));
        TaskRecord old = draft("Old", 0, day(-2));
        old.completedFlag = true;
        old.completedTime = System.currentTimeMillis();
        save(old);
        TaskRecord read = draft("Read", 0, TODAY);
        read.habitFlag = true;
        save(read);
        TaskRecord walk = draft("Walk", 0, TODAY);
        walk.habitFlag = true;
        save(walk);
        app.habitLogRepository.checkIn(walk.taskId, TODAY);

        TodayFocusActivity focus = Robolectric.buildActivity(TodayFocusActivity.class).setup().get();
        settle();
        ListView list = focus.findViewById(R.id.lv_focus);
        assertEquals("overdue:1,Late,today:1,Now,habit:1,Read", rows(list));
        assertEquals(View.GONE, focus.findViewById(R.id.tv_focus_empty).getVisibility());

        // Menu entries for a plain plan in display order, so index 1 marks completed and 3
        // deletes. A habit's menu has no mark-completed entry, which moves cancel to index 1.
        String[] normal = menu(R.string.label_pomodoro_focus, R.string.action_mark_completed,
                R.string.action_cancel_plan, R.string.btn_delete);
        longPressPick(row(list, "Now"), normal, 1);
        assertTrue(stored(now).completedFlag);
        assertEquals(0, alarms(now.taskId));
        // Deleting asks for confirmation, answered here with the positive button.
        longPressPick(row(list, "Late"), normal, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        longPressPick(row(list, "Read"), menu(R.string.label_pomodoro_focus,
                R.string.action_cancel_plan, R.string.btn_delete), 1);
        assertTrue(stored(read).cancelledFlag);
        // After the three actions the list is empty and the empty hint shows, so each action
        // refreshes the open list in place.
        assertEquals("", rows(list));
        assertEquals(View.VISIBLE, focus.findViewById(R.id.tv_focus_empty).getVisibility());
    }

    /**
     * Reads one quadrant cell as its title followed by each task title in display order, joined by
     * '|'. row 0 is the top row, and col is the cell's index within it.
     */
    private String cell(QuadrantActivity q, int row, int col) {
        ViewGroup cell = (ViewGroup) ((ViewGroup) q.findViewById(row == 0
                ? R.id.row_quadrant_top : R.id.row_quadrant_bottom)).getChildAt(col);
        StringBuilder s = new StringBuilder(((TextView) cell.findViewById(R.id.tv_quadrant_title)).getText());
        ViewGroup tasks = cell.findViewById(R.id.ll_quadrant_tasks);
        for (int i = 0; i < tasks.getChildCount(); i++) {
            s.append('|').append(((TextView) tasks.getChildAt(i).findViewById(R.id.tv_quadrant_task_title)).getText());
        }
        return s.toString();
    }

    /**
     * Header text as a cell shows it: the quadrant name formatted with its count.
     */
    private String title(int name, int count) {
        return app.getString(R.string.label_quadrant_count, app.getString(name), count);
    }

    /**
     * Done is completed and the rolled chain head is not listed, so the bottom-right cell counts
     * two, Gym then Chat. Cancelling Gym there must clear its reminder and the head's reminder
     * flag, remove its alarm, and refresh the cell.
     */
    @Test
    public void quadrantPlacesOpenPlansByImportanceAndUrgencyAndCancelClearsChainReminders() {
        save(plan("Fire", day(1), true, true));
        save(plan("Plan", day(1), true, false));
        save(plan("Call", day(2), false, true));
        save(plan("Chat", day(1), false, false));
        TaskRecord done = plan("Done", day(1), true, true);
        done.completedFlag = true;
        save(done);
        TaskRecord head = remind(plan("Gym", day(-1), false, false));
        head.repeatType = 1;
        head.repeatRolledFlag = true;
        app.planRepository.insertTask(head);
        TaskRecord gym = remind(plan("Gym", TODAY, false, false));
        gym.repeatType = 1;
        gym.repeatChainId = head.taskId;
        save(gym);
        assertEquals(1, alarms(gym.taskId));

        QuadrantActivity q = Robolectric.buildActivity(QuadrantActivity.class).setup().get();
        settle();
        assertEquals(title(R.string.quadrant_important_urgent, 1) + "|Fire", cell(q, 0, 0));
        assertEquals(title(R.string.quadrant_important_not_urgent, 1) + "|Plan", cell(q, 0, 1));
        assertEquals(title(R.string.quadrant_not_important_urgent, 1) + "|Call", cell(q, 1, 0));
        assertEquals(title(R.string.quadrant_not_important_not_urgent, 2) + "|Gym|Chat", cell(q, 1, 1));

        ViewGroup neither = ((ViewGroup) q.findViewById(R.id.row_quadrant_bottom)).getChildAt(1)
                .findViewById(R.id.ll_quadrant_tasks);
        // The first row is the chain copy Gym, as the assertions on stored(gym) confirm; index 2
        // is the cancel entry.
        longPressPick(neither.getChildAt(0), menu(R.string.label_pomodoro_focus,
                R.string.action_mark_completed, R.string.action_cancel_plan, R.string.btn_delete), 2);
        assertTrue(stored(gym).cancelledFlag);
        assertFalse(stored(gym).reminderFlag);
        assertNull(stored(gym).reminderTime);
        assertFalse(stored(head).reminderFlag);
        assertEquals(0, alarms(gym.taskId));
        assertEquals(title(R.string.quadrant_not_important_not_urgent, 1) + "|Chat", cell(q, 1, 1));
    }
}
