/*
 * Base for plan screen tests that builds task records with their dates filled in, stores them and
 * arms their reminders. It reads a plan list back as a comma-separated string of titles and header
 * codes. row turns one entry of that string back into a laid-out child view. longPressPick drives
 * the long-press menu on that view and checks its entries against strings built with menu.
 */
package com.brivotra.plan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.model.TaskRecord;
import app.plan.data.ReminderScheduler;
import app.plan.data.ScopeHelper;
import app.store.DateUtils;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Plans made as PlanEditActivity.savePlan makes them, and readers of what the plan screens show. */
abstract class PlanScreenCase extends AppTestCase {

    /**
     * Read once per instance; day and draft measure every date from it.
     */
    final String TODAY = DateUtils.today();

    String day(int offset) {
        return DateUtils.addDays(TODAY, offset);
    }

    TaskRecord draft(String title, int scope, String due) {
        TaskRecord t = new TaskRecord();
        t.title = title;
        t.scopeType = scope;
        // Start and anchor are set to the earlier of due and today. For example, a due date of
        // day(-3) starts on day(-3), and a due date of day(2) starts today. The string comparison
        // relies on dates sharing one fixed-width, year-first form.
        t.scopeAnchorDate = t.scopeStartDate = due.compareTo(TODAY) < 0 ? due : TODAY;
        // The end date follows from the scope type and the start.
        t.scopeEndDate = ScopeHelper.getScopeEndDate(scope, t.scopeStartDate);
        t.dueDate = due;
        t.createTime = t.updateTime = System.currentTimeMillis();
        return t;
    }

    TaskRecord save(TaskRecord t) {
        app.planRepository.insertTask(t);
        // Scheduled after the insert, once the record has the id that alarms(taskId) later
        // matches.
        ReminderScheduler.scheduleReminder(app, t);
        return t;
    }

    TaskRecord remind(TaskRecord t) {
        t.reminderFlag = true;
        // Set for tomorrow at 09:00, so the reminder is in the future.
        t.reminderTime = day(1) + " 09:00";
        return t;
    }

    /** Reminder alarms (ReminderReceiver) armed for that task id. */
    int alarms(long taskId) {
        int n = 0;
        for (ShadowAlarmManager.ScheduledAlarm a
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms without an operation are skipped. A match needs the reminder action and this
            // task id, with 0 used when the extra is missing.
            Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (i != null && "com.brivotra.plan.action.REMINDER".equals(i.getAction())
                    && i.getLongExtra("extra_task_id", 0) == taskId) n++;
        }
        return n;
    }

    TaskRecord stored(TaskRecord t) {
        return app.planRepository.findTaskById(t.taskId);
    }

    /** Rows as "title" or "+label:count" (collapsed) / "-label:count" / "label:count" (no arrow). */
    String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Renders every adapter position without a recycled view, so rows off screen are read
            // too.
            View v = list.getAdapter().getView(i, null, list);
            TextView title = v.findViewById(R.id.tv_plan_title);
            if (out.length() > 0) out.append(',');
            // Plan rows have a title view; header rows do not, and fall through to the header
            // format.
            if (title != null) {
                out.append(title.getText());
                continue;
            }
            TextView arrow = v.findViewById(R.id.tv_scope_header_arrow);
            if (arrow.getVisibility() == View.VISIBLE) {
                out.append("\u25b8".contentEquals(arrow.getText()) ? '+' : '-');
            }
            out.append(code(((TextView) v.findViewById(R.id.tv_scope_header_label)).getText()))
                    .append(':').append(((TextView) v.findViewById(R.id.tv_scope_header_count))
                            .getText().toString().replaceAll("\\D", ""));
        }
        return out.toString();
    }

    /**
     * Matches the label against the string resources, whose array runs in parallel with codes. A
     * label with no match is returned as its own text.
     */
    private String code(CharSequence label) {
        int[] ids = {R.string.plan_state_pending, R.string.plan_state_completed,
                R.string.plan_state_cancelled, R.string.scope_day, R.string.scope_week,
                R.string.label_focus_overdue, R.string.label_focus_due_today,
                R.string.label_focus_pending_habit};
        String[] codes = {"open", "done", "cancelled", "day", "week", "overdue", "today", "habit"};
        for (int i = 0; i < ids.length; i++) {
            if (app.getString(ids[i]).contentEquals(label)) return codes[i];
        }
        return label.toString();
    }

    /** The laid-out list child that shows this title or header code. */
    View row(ListView list, String shown) {
        // Measures and lays out at 480 by 4000 pixels so the list creates child views that can be
        // returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        String[] all = rows(list).split(",");
        for (int i = 0; i < all.length; i++) {
            // Strips a leading + or - and a trailing :count before comparing, so "+open:3" matches
            // open.
            if (all[i].replaceAll("^[+-]|:\\d+$", "").equals(shown)) {
                // The index is taken relative to the first visible position, because child views
                // exist only for laid-out rows.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError(shown + " not in " + Arrays.toString(all));
    }

    /** Long-presses the row, checks the menu shown and picks an entry. */
    void longPressPick(View row, String[] expectedMenu, int pick) {
        row.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String[] shown = new String[shadowOf(menu).getItems().length];
        for (int i = 0; i < shown.length; i++) shown[i] = shadowOf(menu).getItems()[i].toString();
        // Compares the menu items as text and in order before clicking the entry at index pick.
        org.junit.Assert.assertEquals(Arrays.toString(expectedMenu), Arrays.toString(shown));
        shadowOf(menu).clickOnItem(pick);
        settle();
    }

    String[] menu(int... ids) {
        String[] s = new String[ids.length];
        for (int i = 0; i < ids.length; i++) s[i] = app.getString(ids[i]);
        return s;
    }
}
