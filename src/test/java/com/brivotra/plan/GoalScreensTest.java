/*
 * Drives the goal screens end to end under Robolectric: goals and plans are inserted straight
 * through the application's repositories, then the list, editor and detail activities are built,
 * clicked and read back. The texts helper flattens a whole rendered section into one bracketed
 * string so it can be compared at once. The menu and select helpers stand in for menu taps and
 * spinner picks. Every UI action is followed by settle so that posted work finishes before the
 * assertions run. The goal, plan, menu and texts helpers are package-visible statics that take the
 * application explicitly.
 */
package com.brivotra.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.model.TaskBrief;
import app.model.TaskRecord;
import app.plan.data.ScopeHelper;
import app.store.DateUtils;

import com.brivotra.plan.activity.GoalDetailActivity;
import com.brivotra.plan.activity.GoalEditActivity;
import com.brivotra.plan.activity.GoalListActivity;
import com.brivotra.plan.activity.MainActivity;
import com.brivotra.plan.activity.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class GoalScreensTest extends AppTestCase {

    @Test
    public void goalListGroupsByLevelWithProgressAndDeletesAfterConfirm() {
        // The short goal (level 3) sits under the long goal (level 1). It has one done and one
        // open plan, so it shows 50%. The long goal, which has no plans of its own, also shows
        // 50%, so its percent comes from its descendant's plans.
        long longGoal = goal("Learn Go", 1, 0, 0);
        long shortGoal = goal("Ship v1", 3, longGoal, 0);
        plan("Write docs", shortGoal, true);
        plan("Fix bug", shortGoal, false);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // menu returns the intent the home screen started, and the list activity is built with
        // exactly that intent.
        Intent open = menu(main, R.id.action_goals);
        assertEquals(GoalListActivity.class.getName(), open.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(GoalListActivity.class, open).setup().get();
        settle();

        // The children alternate between headers and goal rows: 0 is the level-1 header, 1 is
        // Learn Go, 2 is the level-3 header and 3 is Ship v1. No header appears for level 2
        // because no goal has that level.
        ViewGroup rows = list.findViewById(R.id.ll_goal_list);
        assertEquals("[长期目标][1 个][Learn Go][50%][进行中 · " + DateUtils.today() + " 起]"
                + "[短期目标][1 个][Ship v1][50%][进行中 · " + DateUtils.today() + " 起]", texts(rows));
        assertEquals(View.GONE, list.findViewById(R.id.tv_goal_empty).getVisibility());

        // Child 3 is the Ship v1 row, so the detail intent must carry shortGoal's id.
        rows.getChildAt(3).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(GoalDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(shortGoal, detail.getLongExtra("extra_goal_id", 0));

        // The long press on Learn Go must be consumed and must open a confirm dialog. Pressing the
        // negative button leaves all four children in place.
        assertTrue(rows.getChildAt(1).performLongClick());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(4, rows.getChildCount());
        rows.getChildAt(1).performLongClick();
        // Confirming deletes Learn Go and its header. Ship v1 stays with its own percent, so
        // deleting a parent does not remove its child.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(app.goalRepository.findGoalById(longGoal));
        assertEquals("[短期目标][1 个][Ship v1][50%][进行中 · " + DateUtils.today() + " 起]", texts(rows));
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goalEditorRefusesEmptyTitleThenCreatesEditsAndDeletes() {
        Activity list = Robolectric.buildActivity(GoalListActivity.class).setup().get();
        settle();
        // With no goals stored, the empty label is visible; the first test checks the opposite
        // GONE state.
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_goal_empty).getVisibility());
        Intent add = menu(list, R.id.action_add_goal);
        GoalEditActivity edit = Robolectric.buildActivity(GoalEditActivity.class, add).setup().get();
        settle();
        String today = DateUtils.today();
        // A new goal starts today, and its target date is derived from scope type 2, which is
        // therefore the editor's default scope.
        assertEquals(today, this.<TextView>view(edit, R.id.tv_goal_start_date_value).getText().toString());
        assertEquals(ScopeHelper.getScopeEndDate(2, today),
                this.<TextView>view(edit, R.id.tv_goal_target_date_value).getText().toString());

        // A title made only of spaces counts as empty: the toast appears, the editor stays open
        // and nothing is written.
        this.<EditText>view(edit, R.id.et_goal_title).setText("   ");
        menu(edit, R.id.action_save_goal);
        settle();
        assertEquals("请输入目标名称", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertTrue(app.goalRepository.listGoals().isEmpty());

        // Surrounding spaces are trimmed on save. Level spinner position 2 is stored as level 1,
        // since positions map 0→3, 1→2 and 2→1, as the parent test also shows. Scope position 5
        // maps straight to scopeType 5.
        this.<EditText>view(edit, R.id.et_goal_title).setText(" Run a marathon ");
        select(edit, R.id.sp_goal_level, 2);
        select(edit, R.id.sp_goal_scope, 5);
        menu(edit, R.id.action_save_goal);
        settle();
        assertTrue(edit.isFinishing());
        List<TaskBrief> goals = app.goalRepository.listGoals();
        assertEquals(1, goals.size());
        TaskBrief saved = goals.get(0);
        assertEquals("Run a marathon", saved.title);
        assertEquals(1, saved.level);
        assertEquals(5, saved.scopeType);
        assertEquals(today, saved.startDate);
        assertEquals(ScopeHelper.getScopeEndDate(5, today), saved.targetDate);
        assertEquals(0, saved.status);

        // Passing extra_goal_id reopens the editor on the saved goal: the title is refilled, level
        // position 2 is restored and the delete button is shown.
        Intent reopen = new Intent(app, GoalEditActivity.class).putExtra("extra_goal_id", saved.goalId);
        edit = Robolectric.buildActivity(GoalEditActivity.class, reopen).setup().get();
        settle();
        assertEquals("Run a marathon", this.<EditText>view(edit, R.id.et_goal_title).getText().toString());
        assertEquals(2, this.<Spinner>view(edit, R.id.sp_goal_level).getSelectedItemPosition());
        assertEquals(View.VISIBLE, view(edit, R.id.btn_goal_delete).getVisibility());
        // Scope position 6 has no end date. The target shows a fixed label instead of a date, the
        // picker is disabled and targetDate is saved as null. The goal count stays at one, so
        // saving an existing goal updates it rather than inserting a new one.
        select(edit, R.id.sp_goal_status, 1);
        select(edit, R.id.sp_goal_scope, 6);
        assertEquals("长期", this.<TextView>view(edit, R.id.tv_goal_target_date_value).getText().toString());
        assertFalse(view(edit, R.id.btn_pick_goal_target_date).isEnabled());
        menu(edit, R.id.action_save_goal);
        settle();
        saved = app.goalRepository.findGoalById(saved.goalId);
        assertEquals(1, saved.status);
        assertEquals(6, saved.scopeType);
        assertNull(saved.targetDate);
        assertEquals(1, app.goalRepository.listGoals().size());

        // On reopening, the null target is read back as the same label. Switching to scope 2
        // re-enables the picker. Then the delete button plus the confirm dialog removes the goal
        // and finishes the editor.
        edit = Robolectric.buildActivity(GoalEditActivity.class, reopen).setup().get();
        settle();
        assertEquals("长期", this.<TextView>view(edit, R.id.tv_goal_target_date_value).getText().toString());
        select(edit, R.id.sp_goal_scope, 2);
        assertTrue(view(edit, R.id.btn_pick_goal_target_date).isEnabled());
        view(edit, R.id.btn_goal_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(edit.isFinishing());
        assertTrue(app.goalRepository.listGoals().isEmpty());
    }

    @Test
    public void parentChoicesAreOnlyHigherLevelsAndResetWhenLevelRises() {
        // The three goals form a chain Top (level 1) → Mid (level 2) → Low (level 3).
        long top = goal("Top", 1, 0, 0);
        long mid = goal("Mid", 2, top, 0);
        goal("Low", 3, mid, 0);

        // extra_parent_goal_id preselects Mid as the parent, and the editor starts at level
        // position 0 (level 3). The parent choices hold only goals above level 3, so Low is
        // missing.
        Intent sub = new Intent(app, GoalEditActivity.class).putExtra("extra_parent_goal_id", mid);
        GoalEditActivity edit = Robolectric.buildActivity(GoalEditActivity.class, sub).setup().get();
        settle();
        Spinner level = view(edit, R.id.sp_goal_level);
        Spinner parent = view(edit, R.id.sp_parent_goal);
        assertEquals(0, level.getSelectedItemPosition());
        assertEquals("[无上级目标, [中期] Mid, [长期] Top]", items(parent).toString());
        assertEquals("[中期] Mid", parent.getSelectedItem());

        // Moving to level 2 drops Mid from the choices. The chosen parent is then no longer
        // allowed, so the selection resets to the first entry and a toast reports the reset.
        select(edit, R.id.sp_goal_level, 1);
        assertEquals("[无上级目标, [长期] Top]", items(parent).toString());
        assertEquals(0, parent.getSelectedItemPosition());
        assertEquals("上级目标已重置", ShadowToast.getTextOfLatestToast());
        select(edit, R.id.sp_parent_goal, 1);
        // At level 1 no goal ranks higher, so only the no-parent entry is left.
        select(edit, R.id.sp_goal_level, 2);
        assertEquals("[无上级目标]", items(parent).toString());

        // Going back to level 2 and picking Top at position 1 saves a level-2 goal whose
        // parentGoalId is Top. The test relies on listGoals returning the new goal first.
        select(edit, R.id.sp_goal_level, 1);
        select(edit, R.id.sp_parent_goal, 1);
        this.<EditText>view(edit, R.id.et_goal_title).setText("Child");
        menu(edit, R.id.action_save_goal);
        settle();
        TaskBrief child = app.goalRepository.listGoals().get(0);
        assertEquals("Child", child.title);
        assertEquals(2, child.level);
        assertEquals(top, child.parentGoalId);
    }

    @Test
    public void goalDetailShowsProgressSubGoalsAndPlansAndRunsItsMenu() {
        // Top has two sub-goals: Half, which is in progress with one of two plans done, and Empty,
        // which has status 2 and no plans. Top's direct plans are one done plan, one open plan,
        // and a habit checked in yesterday and today.
        long top = goal("Top", 1, 0, 0);
        long half = goal("Half", 2, top, 0);
        goal("Empty", 2, top, 2);
        plan("Done step", half, true);
        plan("Open step", half, false);
        plan("Direct plan", top, true);
        plan("Open plan", top, false);
        long habit = plan(app, "Habit", top, false, true);
        app.habitLogRepository.checkIn(habit, DateUtils.addDays(DateUtils.today(), -1));
        app.habitLogRepository.checkIn(habit, DateUtils.today());

        Intent open = new Intent(app, GoalDetailActivity.class).putExtra("extra_goal_id", top);
        GoalDetailActivity detail = Robolectric.buildActivity(GoalDetailActivity.class, open).setup().get();
        settle();
        // The meta line joins the level, the status, the start date and the top-level marker, and
        // the page percent reads 50%.
        assertEquals("Top", this.<TextView>view(detail, R.id.tv_goal_detail_title).getText().toString());
        assertEquals("长期目标 · 进行中 · " + DateUtils.today() + " 起 · 顶级目标",
                this.<TextView>view(detail, R.id.tv_goal_detail_meta).getText().toString());
        assertEquals("50%", this.<TextView>view(detail, R.id.tv_goal_detail_percent).getText().toString());
        // Sub-goal rows show title, percent and level with status, and Empty, having no plans,
        // shows a dash instead of a percent. Plan rows list the habit first, with its today state
        // and a streak of 2 from the two consecutive check-ins. Next comes the open plan with its
        // due date (tomorrow, as set by plan), and the completed plan comes last.
        assertEquals("[Empty][—][中期 · 已放弃][Half][50%][中期 · 进行中]",
                texts(view(detail, R.id.ll_sub_goals)));
        assertEquals("[Habit][今日已打卡 · 连续 2 天][Open plan][截止 " + DateUtils.addDays(DateUtils.today(), 1)
                + "][Direct plan][已完成]", texts(view(detail, R.id.ll_goal_plans)));

        // Each menu entry is checked only through the intent it starts: add-sub-goal passes the
        // goal as the parent, and edit passes it as the goal to edit.
        Intent addSub = menu(detail, R.id.action_add_sub_goal);
        assertEquals(GoalEditActivity.class.getName(), addSub.getComponent().getClassName());
        assertEquals(top, addSub.getLongExtra("extra_parent_goal_id", 0));
        Intent editIt = menu(detail, R.id.action_edit_goal);
        assertEquals(top, editIt.getLongExtra("extra_goal_id", 0));

        // Deleting from the detail menu finishes the screen. Half is detached rather than deleted,
        // and its parentGoalId becomes 0.
        menu(detail, R.id.action_delete_goal);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(detail.isFinishing());
        assertNull(app.goalRepository.findGoalById(top));
        assertEquals(0, app.goalRepository.findGoalById(half).parentGoalId);
    }

    /**
     * Incremented before each insert, so every goal made by goal gets a distinct, increasing
     * create and update time starting just after class load.
     */
    private static long clock = System.currentTimeMillis();

    private long goal(String title, int level, long parent, int status) {
        return goal(app, title, level, parent, status);
    }

    /**
     * Inserts a goal that starts today, with the given level, parent id (0 for none) and status,
     * and returns the id the repository assigns.
     */
    static long goal(MyApplication app, String title, int level, long parent, int status) {
        TaskBrief g = new TaskBrief();
        g.title = title;
        g.level = level;
        g.parentGoalId = parent;
        g.startDate = DateUtils.today();
        g.status = status;
        g.createTime = g.updateTime = ++clock;
        return app.goalRepository.insertGoal(g);
    }

    private long plan(String title, long goalId, boolean done) {
        return plan(app, title, goalId, done, false);
    }

    /**
     * Inserts a plan whose scope anchor, start and end dates are all today and which is due
     * tomorrow. completedTime is set only when done is true and is 0 otherwise. Returns the new
     * task id.
     */
    static long plan(MyApplication app, String title, long goalId, boolean done, boolean habit) {
        TaskRecord task = new TaskRecord();
        String today = DateUtils.today();
        task.title = title;
        task.scopeAnchorDate = task.scopeStartDate = task.scopeEndDate = today;
        task.dueDate = DateUtils.addDays(today, 1);
        task.goalId = goalId;
        task.completedFlag = done;
        task.habitFlag = habit;
        task.completedTime = done ? System.currentTimeMillis() : 0;
        task.createTime = task.updateTime = System.currentTimeMillis();
        return app.planRepository.insertTask(task);
    }

    /**
     * The cast is unchecked, to whatever view type the caller names. A wrong type fails with
     * ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(Activity a, int id) {
        return (T) a.findViewById(id);
    }

    /**
     * Runs onCreateOptionsMenu on a fresh menu and then onOptionsItemSelected with the id, as a
     * tap would. Returns the next activity the screen started, or null when the item opens none.
     */
    static Intent menu(Activity a, int id) {
        a.onCreateOptionsMenu(new RoboMenu(a));
        a.onOptionsItemSelected(new RoboMenuItem(id));
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Sets the position, then calls the item-selected listener directly, with a null view and the
     * position as the id, so the activity reacts within this call. settle then runs any work it
     * posted. A spinner without a listener just takes the new position.
     */
    private void select(Activity a, int id, int position) {
        Spinner s = view(a, id);
        s.setSelection(position);
        if (s.getOnItemSelectedListener() != null) {
            s.getOnItemSelectedListener().onItemSelected(s, null, position, position);
        }
        settle();
    }

    /**
     * Collects every adapter item in order so a spinner's choices can be compared as a string.
     */
    private static List<Object> items(Spinner s) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) out.add(s.getItemAtPosition(i));
        return out;
    }

    /**
     * Flattens a view tree into bracketed texts in depth-first order; for example, a header
     * holding a title TextView and a count TextView yields two bracketed texts in a row.
     */
    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // A view that is not visible hides its whole subtree, so GONE rows and labels never reach
        // the string.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are skipped so blank labels add nothing. Buttons and edit fields are
        // TextViews, so their text counts too.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append('[').append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
