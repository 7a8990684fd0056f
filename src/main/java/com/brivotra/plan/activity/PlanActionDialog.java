/*
 * Shows a long-press action menu for one plan and routes the choice to a PlanActionListener. Which
 * entries appear depends on the task's cancelledFlag, habitFlag and completedFlag. The click handler
 * maps each position back to an action using the same flags, so the two lists must change
 * together. Deleting always goes through a confirmation dialog before listener.delete is called.
 */
package com.brivotra.plan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.model.TaskRecord;

import com.brivotra.plan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 计划操作菜单：专注 / 完成 / 取消 / 删除。
 */
public class PlanActionDialog {

    /**
     * 计划操作回调接口。
     */
    public interface PlanActionListener {
        /** 开始专注 */
        void startFocus(TaskRecord task);
        /** 切换完成状态 */
        void onPlanToggle(TaskRecord task, boolean done);
        /** 删除计划 */
        void delete(TaskRecord task);
        /** 恢复已取消的计划 */
        void restore(TaskRecord task);
        /** 取消计划 */
        void cancel(TaskRecord task);
    }

    /**
     * 显示计划操作菜单。
     * <p>已归档显示专注/恢复/删除；习惯隐藏完成标记；其他显示完整操作。</p>
     */
    public static void show(final Activity activity, final TaskRecord task, final PlanActionListener listener) {
        // Cancelled takes priority over habit: a task with both flags gets the cancelled menu.
        final boolean cancelled = task.cancelledFlag;
        // completedFlag chooses the toggle entry: when it is set, the entry offers mark-pending and
        // the toggle passes false; otherwise it offers mark-completed and passes true.
        final boolean done = task.completedFlag;
        final boolean habit = task.habitFlag;

        List<String> opts = new ArrayList<>();
        // Cancelled menu: focus, restore, delete. Habit menu: focus, cancel, delete. All other
        // tasks: focus, toggle, cancel, delete.
        if (cancelled) {
            opts.add(activity.getString(R.string.label_pomodoro_focus));
            opts.add(activity.getString(R.string.action_restore_plan));
            opts.add(activity.getString(R.string.btn_delete));
        } else if (habit) {
            opts.add(activity.getString(R.string.label_pomodoro_focus));
            opts.add(activity.getString(R.string.action_cancel_plan));
            opts.add(activity.getString(R.string.btn_delete));
        } else {
            opts.add(activity.getString(R.string.label_pomodoro_focus));
            opts.add(activity.getString(done ? R.string.action_mark_pending : R.string.action_mark_completed));
            opts.add(activity.getString(R.string.action_cancel_plan));
            opts.add(activity.getString(R.string.btn_delete));
        }

        new AlertDialog.Builder(activity)
                .setTitle(task.title)
                .setItems(opts.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // Position 0 is focus in every menu.
                        if (which == 0) {
                            listener.startFocus(task);
                        } else if (which == 1) {
                            if (cancelled) {
                                listener.restore(task);
                            } else if (!habit) {
                                listener.onPlanToggle(task, !done);
                            } else {
                                listener.cancel(task);
                            }
                        } else if (which == 2) {
                            // Position 2 is delete in the cancelled and habit menus, but cancel in
                            // the four-entry menu.
                            if (cancelled || habit) {
                                showDeleteConfirm(activity, task, listener);
                            } else {
                                listener.cancel(task);
                            }
                        } else {
                            // Only the four-entry menu reaches position 3, which is its delete
                            // entry.
                            showDeleteConfirm(activity, task, listener);
                        }
                    }
                })
                .show();
    }

    /** 显示删除确认对话框。 */
    private static void showDeleteConfirm(final Activity activity, final TaskRecord task,
                                           final PlanActionListener listener) {
        // The task is deleted only from the positive button; dismissing the confirmation leaves it
        // untouched.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_delete_confirm_title)
                .setMessage(activity.getString(R.string.dialog_delete_plan_named_message, task.title))
                .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        listener.delete(task);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }
}
