/*
 * Edits one plan or creates a new one. onCreate binds the views and fills the scope, repeat and
 * goal spinners, then either seeds defaults or copies an existing TaskRecord into the controls,
 * and only then attaches listeners. Edited values live in fields (dates, reminder time, selected
 * goal) that the picker dialogs update and the label methods read. Refreshes cascade:
 * refreshDueDateLabel calls applyForeverScope, which calls updateRepeatControls, which calls
 * updateRepeatEndControls. savePlan validates the form, writes the record, then sets or clears
 * reminder alarms for the plan and its repeat chain before refreshing the widget and closing;
 * confirmDelete does the matching teardown.
 */
package com.brivotra.plan.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import app.util.DayConstants;
import app.plan.data.GoalDataHelper;
import app.plan.data.ReminderScheduler;
import app.plan.data.ScopeHelper;
import app.model.TaskBrief;
import app.model.TaskRecord;
import app.store.DateUtils;
import app.store.NotificationHelper;

import com.brivotra.plan.R;
import com.brivotra.plan.widget.PlanWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 计划详情页：新建或编辑单条计划。
 * <p>
 * 入参 extra_task_id &gt; 0 表示编辑已有计划，否则为新建；
 * 新建可通过 extra_default_scope_type 指定默认周期。
 * 字段：标题、周期、截止日、提醒、重复、目标、习惯、重要/紧急、备注，以及删除。
 */
public class PlanEditActivity extends BaseActivity {

    private EditText titleInput;
    private TextView dueDateValue;
    private CheckBox reminderCheckBox;
    private TextView reminderTimeValue;
    private Spinner repeatSpinner;
    private TextView repeatEndDateValue;
    private Button clearRepeatEndButton;
    private Spinner goalSpinner;
    private CheckBox habitCheckBox;
    private Button habitRecordButton;
    private EditText noteInput;
    private Button deleteButton;
    private Spinner scopeSpinner;
    private CheckBox importanceCheckBox;
    private CheckBox urgencyCheckBox;

    /** 目标 ID 对应的下拉选项，index 0 为“无目标”哨兵（ID=0） */
    private final List<Long> goalIds = new ArrayList<>();
    /** 当前选择的目标 ID（0 = 无目标） */
    private long selectedGoalId = 0L;

    /** 正在编辑的计划 ID；0 表示新建（由入参 extra_task_id 决定） */
    private long taskId;
    /** 周期锚点日期 */
    private String scopeStartDate;
    /** 截止日 */
    private String dueDate;
    /**
     * 截止日是否已由用户明确选择（{@code pickDueDate} / 编辑既有计划时置 true）；
     * 为 false 时截止日在切换周期下拉框期间跟随周期结束日联动。
     */
    private boolean dueDateChosen;
    /** 提醒时刻（HH:mm） */
    private String reminderTime;
    /** 重复截止日 */
    private String repeatEndDate;

    /**
     * Spinner position i maps to scopeTypes[i] or repeatTypes[i], so the adapter items built in
     * setupSpinners must keep the same order as these arrays.
     */
    private final int[] scopeTypes = DayConstants.scopeTypes;
    private final int[] repeatTypes = {0, 1, 2, 3, 4, 5, 6};

    /** 在值数组中查找值对应的下标，未命中返回 0。 */
    private static int indexOfValue(int[] values, int value) {
        // Falling back to 0 makes an unknown stored value select the first item; for example
        // indexOfValue(repeatTypes, 9) returns 0, the no-repeat entry.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return 0;
    }

    /** 构造下拉框适配器。 */
    private ArrayAdapter<String> createAdapter(List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.spinner_item, android.R.id.text1, items);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        return adapter;
    }

    /** 注册可折叠区块的点击展开/收起，并记住展开状态。 */
    private void setupCollapsibleSection(int titleViewId, int containerId,
                                         final String key, boolean defaultExpanded) {
        final TextView titleView = findViewById(titleViewId);
        final View container = findViewById(containerId);
        // The title is captured once, so each toggle replaces the arrow prefix instead of stacking
        // it: "▸ X" becomes "▾ X", not "▾ ▸ X".
        final String plainTitle = titleView.getText().toString();
        // The initial state is read from settingsDao under this key; defaultExpanded is used when
        // nothing is stored.
        final boolean expanded = settingsDao.isSectionExpanded(key, defaultExpanded);
        container.setVisibility(expanded ? View.VISIBLE : View.GONE);
        titleView.setText((expanded ? "▾ " : "▸ ") + plainTitle);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new state is derived from the current visibility, not from a captured flag,
                // so it stays correct after repeated clicks; it is stored at once so the next
                // visit restores it.
                boolean newExpanded = container.getVisibility() != View.VISIBLE;
                container.setVisibility(newExpanded ? View.VISIBLE : View.GONE);
                settingsDao.setSectionExpanded(key, newExpanded);
                titleView.setText((newExpanded ? "▾ " : "▸ ") + plainTitle);
            }
        });
    }

    /**
     * 在 goalSpinner 里按 ID 选中目标（0 = 无目标）；找不到对应项时回退到“无目标”哨兵。
     * 同步维护 selectedGoalId。
     */
    private void selectGoal(long goalId) {
        // An id that is not in goalIds gives -1, so both the spinner and selectedGoalId fall back
        // to the no-goal entry at index 0.
        int index = goalIds.indexOf(goalId);
        goalSpinner.setSelection(index < 0 ? 0 : index);
        selectedGoalId = index < 0 ? 0L : goalId;
    }

    // --- 页面装配 ---

    /**
     * 长期周期：无截止、不可重复。长期周期时把 repeatSpinner 置为“不重复”并清空重复截止日，
     * 禁用截止日选择，再刷新重复控件可用性。
     */
    private void applyForeverScope(boolean forever) {
        // Only a long-term scope forces the repeat to none; switching to another scope leaves the
        // repeat selection as it is and only re-enables the due-date controls.
        if (forever) {
            repeatSpinner.setSelection(0);
            repeatEndDate = null;
        }
        View dueDateRow = findViewById(R.id.row_due_date);
        dueDateRow.setEnabled(!forever);
        dueDateRow.setAlpha(forever ? 0.5f : 1f);
        findViewById(R.id.btn_pick_due_date).setEnabled(!forever);
        updateRepeatControls();
    }

    /** 从提醒时刻串（yyyy-MM-dd HH:mm）抽出 HH:mm 部分，无效时返回 null。 */
    private static String extractTime(String reminderTime) {
        // A value of 16 or more characters yields characters 11 to 15, the HH:mm part; null or
        // shorter values give null, which updateReminderLabel later replaces with the default
        // time.
        if (reminderTime == null || reminderTime.length() < 16) return null;
        return reminderTime.substring(11, 16);
    }

    /** 绑定各控件的点击/选中事件，将用户操作转发到统一的选择器或状态刷新方法。 */
    private void bindListeners() {
        // These listeners are attached after the initial selections are made; a Spinner can still
        // report its current selection once laid out, and that just reruns the same refresh.
        scopeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onScopeChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        setClickListeners(R.id.row_due_date, R.id.btn_pick_due_date,
                new Runnable() {
                    @Override
                    public void run() {
                        pickDueDate();
                    }
                });
        setClickListeners(R.id.row_reminder_time, R.id.btn_pick_reminder_time,
                new Runnable() {
                    @Override
                    public void run() {
                        pickReminderTime();
                    }
                });
        // Toggling only refreshes the label; the checkbox state itself is read in savePlan.
        reminderCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateReminderLabel();
            }
        });
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateRepeatEndControls();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.btn_pick_repeat_end_date).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pickRepeatEndDate();
                    }
                });
        clearRepeatEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null end date shows as never and is saved as no end date.
                repeatEndDate = null;
                updateRepeatEndLabel();
            }
        });
        findViewById(R.id.btn_task_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });
        // 习惯复选：切换"记录"按钮显隐，并联动重复类型/重复截止日。
        habitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateHabitButton();
                updateRepeatControls();
            }
        });
        // 习惯打卡日历入口。
        habitRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordHabit();
            }
        });
    }

    /** 删除确认：确认后删计划、取消提醒与通知、刷新小部件并关闭页面。 */
    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_delete_confirm_title)
                .setMessage(R.string.dialog_delete_plan_message)
                .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The record is read before it is deleted, so its repeat chain and alarm
                        // can still be found; if it is already missing, only the alarm keyed by
                        // taskId is cancelled.
                        TaskRecord deletedTask = planDao.findTaskById(taskId);
                        planDao.deleteTask(taskId);
                        if (deletedTask != null) {
                            if (deletedTask.isRepeating()) {
                                // For a repeating plan, the reminder is cleared across the whole
                                // chain identified by getRepeatChainId.
                                planDao.clearReminderForChain(deletedTask.getRepeatChainId());
                            }
                            ReminderScheduler.cancelTaskReminder(PlanEditActivity.this, deletedTask);
                        } else {
                            ReminderScheduler.cancelReminder(PlanEditActivity.this, taskId);
                        }
                        // The shown notification is cancelled in both branches before the widget
                        // refresh and finish.
                        NotificationHelper.cancelReminderNotification(PlanEditActivity.this, taskId);
                        PlanWidgetProvider.refreshAsync(PlanEditActivity.this);
                        showToast(getString(R.string.toast_deleted));
                        finish();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /** 把重复类型下拉顺位还原为重复类型值。 */
    private int selectedRepeatType() {
        // Position must fall inside repeatTypes; setupSpinners adds exactly seven labels to match
        // its seven values.
        return repeatTypes[repeatSpinner.getSelectedItemPosition()];
    }

    /** 把周期类型下拉顺位还原为周期类型值。 */
    private int selectedScopeType() {
        return scopeTypes[scopeSpinner.getSelectedItemPosition()];
    }

    /** 初始化新建模式：今日为周期锚点，按 extra_default_scope_type 预设默认周期。 */
    private void setupNewPlan() {
        deleteButton.setVisibility(View.GONE);
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.action_add_plan);
        }
        // Today becomes the scope anchor, so every scope-end calculation for a new plan is
        // relative to today.
        scopeStartDate = DateUtils.today();
        // 截止日默认为周期类型 0 下的周期结束日；用户用 pickDueDate 改过（dueDateChosen=true）前随周期切换联动。
        dueDate = ScopeHelper.getScopeEndDate(0, scopeStartDate);
        dueDateChosen = false;
        reminderTime = settingsDao.getDefaultReminderTime();
        repeatEndDate = null;
        // 新建默认周期可由入口预设。
        int defaultScope = getIntent().getIntExtra("extra_default_scope_type", 0);
        // An unknown extra value maps to the first scope item through indexOfValue.
        scopeSpinner.setSelection(indexOfValue(scopeTypes, defaultScope));
        // Called directly because the listeners are not bound yet; this recomputes dueDate for the
        // preset scope and runs the long-term and repeat cascade.
        refreshDueDateLabel();
        reminderCheckBox.setChecked(false);
        repeatSpinner.setSelection(0);
        // 新建计划清空习惯与重要/紧急勾选。
        habitCheckBox.setChecked(false);
        importanceCheckBox.setChecked(false);
        urgencyCheckBox.setChecked(false);
        selectGoal(0L);
        // Always hides the record button here, because a new plan has taskId 0.
        updateHabitButton();
    }

    /** 周期下拉变化：刷新截止日与重复控件可用性。 */
    private void onScopeChanged() {
        // Skipped once the activity is finishing, for example after save or delete has called
        // finish.
        if (isFinishing()) return;
        refreshDueDateLabel();
    }

    /**
     * 打开习惯打卡日历。标题取自输入框，为空用默认文案。
     */
    private void recordHabit() {
        String title = titleInput.getText().toString().trim();
        // The calendar is keyed by taskId; updateHabitButton shows this button only when taskId >
        // 0.
        CalendarDialog.show(this, habitLogDao,
                taskId, title.isEmpty() ? getString(R.string.label_habit_record) : title);
    }

    /** 从计划对象回填全部控件，并按已有重复/习惯状态同步相关控件可用性。 */
    private void populateFields(TaskRecord task) {
        deleteButton.setVisibility(View.VISIBLE);
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.title_edit_plan);
        }
        titleInput.setText(task.title);
        noteInput.setText(task.note == null ? "" : task.note);
        scopeStartDate = task.scopeAnchorDate;
        dueDate = task.dueDate;
        dueDateChosen = true; // 已存在的计划，截止日回填后视为用户决定。
        repeatEndDate = task.repeatEndDate;
        // Only the HH:mm part is kept. savePlan rebuilds the date part from getReminderDate,
        // so moving the due date also moves the reminder date.
        reminderTime = extractTime(task.reminderTime);
        // The scope is selected before refreshDueDateLabel so the long-term check sees the stored
        // type; dueDate keeps its stored value because dueDateChosen is true.
        scopeSpinner.setSelection(indexOfValue(scopeTypes, task.scopeType));
        repeatSpinner.setSelection(indexOfValue(repeatTypes, task.repeatType));
        refreshDueDateLabel();
        reminderCheckBox.setChecked(task.reminderFlag);
        // 重复计划已滚出过一轮：禁用提醒勾选。
        if (task.isRepeating() && task.repeatRolledFlag) {
            // The checkbox is only disabled here; savePlan separately forces the reminder off for
            // such plans.
            reminderCheckBox.setEnabled(false);
        }
        habitCheckBox.setChecked(task.habitFlag);
        importanceCheckBox.setChecked(task.importanceFlag);
        urgencyCheckBox.setChecked(task.urgencyFlag);
        // 目标：把当前计划的 goalId 回填到 spinner（找不到对应项时回退到“无目标”哨兵）。
        selectGoal(task.goalId);
        updateHabitButton();
        updateReminderLabel();
    }

    /** 弹截止日选择（长期周期跳过），选完刷新截止日与提醒标签，并标记 dueDateChosen 避免被 refreshDueDateLabel 覆写。 */
    private void pickDueDate() {
        // Long-term scopes have no due date, so no picker is offered.
        if (ScopeHelper.isLongTerm(selectedScopeType())) return;
        Calendar calendar = DateUtils.calendarOf(dueDate);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, hence the + 1: picking the third month gives
                // monthOfYear 2 and a stored month of 3.
                dueDate = DateUtils.formatYmd(year, monthOfYear + 1, dayOfMonth);
                // From now on, scope changes no longer overwrite this pick in refreshDueDateLabel.
                dueDateChosen = true;
                dueDateValue.setText(DateUtils.withWeekday(dueDate));
                updateReminderLabel();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** 弹 HH:mm 时刻选择，选完同步提醒标签并自动勾选提醒复选框。 */
    private void pickReminderTime() {
        int[] time = DateUtils.parseTime(reminderTime);
        // With no parsable reminderTime, the dialog opens at 09:00.
        int hour = time != null ? time[0] : 9;
        int minute = time != null ? time[1] : 0;
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                // Locale.US keeps the digits ASCII; for example 7 and 5 become "07:05", the form
                // that savePlan appends to the reminder date.
                reminderTime = String.format(Locale.US, "%02d:%02d", hourOfDay, minuteOfHour);
                // 用户已显式选定时刻：若还没勾上提醒，自动勾选。
                if (!reminderCheckBox.isChecked()) {
                    reminderCheckBox.setChecked(true);
                }
                updateReminderLabel();
            }
        }, hour, minute, true).show();
    }

    /** 弹重复结束日期选择（默认从当前 repeatEndDate 或今日起算）。 */
    private void pickRepeatEndDate() {
        // With no end date set, the picker starts at today.
        Calendar calendar = DateUtils.calendarOf(repeatEndDate == null ? DateUtils.today() : repeatEndDate);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                repeatEndDate = DateUtils.formatYmd(year, monthOfYear + 1, dayOfMonth);
                updateRepeatEndLabel();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** 刷新提醒时间标签（提醒日期 + 时刻），时刻为空时取默认提醒时刻。 */
    private void updateReminderLabel() {
        // Filling a null time with the default here means a checked reminder always has a time to
        // append at save.
        if (reminderTime == null) reminderTime = settingsDao.getDefaultReminderTime();
        // Shows the same date-plus-time string that savePlan stores when the reminder is on.
        reminderTimeValue.setText(getReminderDate() + " " + reminderTime);
    }

    /** 刷新重复结束日期标签。 */
    private void updateRepeatEndLabel() {
        repeatEndDateValue.setText(repeatEndDate == null ? getString(R.string.label_repeat_end_never) : repeatEndDate);
    }

    /** 周期变化时重算截止日标签与各依赖控件的可用性。
     *  仅当用户尚未用 {@code pickDueDate} 显式选定截止日时，才跟随周期锚点联动刷新截止日。 */
    private void refreshDueDateLabel() {
        // A picked or stored due date survives scope changes; otherwise it becomes the end of the
        // newly selected scope, anchored at scopeStartDate.
        if (!dueDateChosen) {
            dueDate = ScopeHelper.getScopeEndDate(selectedScopeType(), scopeStartDate);
        }
        boolean forever = ScopeHelper.isLongTerm(selectedScopeType());
        dueDateValue.setText(forever ? getString(R.string.label_forever) : DateUtils.withWeekday(dueDate));
        updateReminderLabel();
        // Runs last, so the repeat controls are reset only after the due-date label reflects the
        // new scope.
        applyForeverScope(forever);
    }

    /** 提醒日期：长期周期用今日，否则用截止日。 */
    private String getReminderDate() {
        // A long-term plan has no real due date, so its reminder falls on today.
        return ScopeHelper.isLongTerm(selectedScopeType()) ? DateUtils.today() : dueDate;
    }

    /**
     * 保存计划：标题校验 → 截止日/重复截止日校验 → 填充计划 → 入库 →
     * 处理提醒闹钟 → 刷新小部件 → toast → finish。
     */
    private void savePlan() {
        String title = titleInput.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            showToast(getString(R.string.toast_plan_title_required));
            return;
        }
        int scopeType = selectedScopeType();
        int repeatType = selectedRepeatType();

        boolean reminderFlag = reminderCheckBox.isChecked();
        String extraNote = noteInput.getText().toString().trim();

        long now = System.currentTimeMillis();

        TaskRecord task;
        if (taskId > 0) {
            // For edits the stored record is reloaded and modified, so fields this page doesn't
            // show, such as createTime, completedFlag and completedTime, keep their stored values.
            task = planDao.findTaskById(taskId);
            if (task == null) {
                showToast(getString(R.string.toast_plan_not_found));
                finish();
                return;
            }
        } else {
            task = new TaskRecord();
            task.completedFlag = false;
            task.completedTime = 0;
            task.repeatRolledFlag = false;
            task.createTime = now;
        }
        // 保存前的重复身份与提醒链，入库后据此处理旧链的提醒。
        boolean oldRepeating = task.isRepeating();
        // Captured before the fields are overwritten, so the alarm code below can still reach the
        // chain the plan belonged to before this edit.
        long oldChainId = task.getRepeatChainId();
        task.title = title;
        task.note = extraNote.isEmpty() ? null : extraNote;
        task.scopeType = scopeType;
        task.scopeAnchorDate = scopeStartDate;
        ScopeHelper.identityDate(scopeType, scopeStartDate);
        task.scopeStartDate = scopeStartDate;
        // scopeEndDate is always derived from the scope, independent of a due date the user may
        // have picked.
        task.scopeEndDate = ScopeHelper.getScopeEndDate(scopeType, scopeStartDate);
        boolean forever = ScopeHelper.isLongTerm(scopeType);
        // Compares the date strings in their shared yyyy-MM-dd form; a due date before the scope
        // start aborts the save before anything is written.
        if (!forever && dueDate != null && dueDate.compareTo(task.scopeStartDate) < 0) {
            showToast(getString(R.string.toast_due_before_scope_start));
            return;
        }
        // Checked only for a repeating plan with an explicit end; a null repeatEndDate means no
        // end and passes.
        if (!forever && repeatType != 0 && repeatEndDate != null
                && dueDate != null && repeatEndDate.compareTo(dueDate) < 0) {
            showToast(getString(R.string.toast_repeat_end_before_due));
            return;
        }
        // Long-term plans store a fixed far-future due date and never repeat, whatever the spinner
        // shows.
        task.dueDate = forever ? "9999-12-31" : dueDate;
        task.reminderFlag = reminderFlag;
        // The stored reminder is the reminder date plus HH:mm; for example due date D and 08:30
        // become "D 08:30". An unchecked reminder stores null.
        task.reminderTime = reminderFlag ? getReminderDate() + " " + reminderTime : null;
        task.repeatType = forever ? 0 : repeatType;
        // The end date is dropped whenever the plan doesn't repeat, so a previously picked end
        // date doesn't persist.
        task.repeatEndDate = forever || repeatType == 0 ? null : repeatEndDate;
        task.goalId = selectedGoalId;
        task.habitFlag = habitCheckBox.isChecked();
        task.importanceFlag = importanceCheckBox.isChecked();
        task.urgencyFlag = urgencyCheckBox.isChecked();
        // 习惯任务保存时清空 completedFlag/completedTime。
        if (task.habitFlag) {
            task.completedFlag = false;
            task.completedTime = 0;
        }
        task.updateTime = now;

        // 重复计划已滚出过一轮：清空提醒并跳过闹钟处理。
        boolean rolledLockout = task.isRepeating() && task.repeatRolledFlag;
        if (rolledLockout) {
            task.reminderFlag = false;
            task.reminderTime = null;
        }
        // 提醒时刻已过：关掉提醒，保存后提示。
        boolean reminderPassed = reminderFlag && task.reminderTime != null
                && DateUtils.parseDateTime(task.reminderTime) <= now;
        if (reminderPassed) {
            task.reminderFlag = false;
            task.reminderTime = null;
            // The local reminderFlag is cleared too, so the alarm section below treats the plan as
            // having no reminder.
            reminderFlag = false;
        }

        // A result of zero or less aborts with a toast; the page stays open and no alarm is
        // touched.
        long result = taskId > 0 ? planDao.updateTask(task) : planDao.insertTask(task);
        if (result <= 0) {
            showToast(getString(R.string.toast_save_failed));
            return;
        }

        // In the locked-out case the whole alarm block is skipped, and chain reminders stay as
        // they were.
        if (!rolledLockout) {
            // 由重复改为不重复：处理旧链的提醒。
            if (oldRepeating && !task.isRepeating() && !task.repeatRolledFlag) {
                // oldChainId identifies the chain from before the edit; its reminder is
                // cancelled, then the chain's reminder is pointed at this task id or cleared to
                // match the new choice.
                ReminderScheduler.cancelReminder(this, oldChainId);
                if (reminderFlag) {
                    planDao.clearReminderForChainExcept(oldChainId, task.taskId);
                } else {
                    planDao.clearReminderForChain(oldChainId);
                }
            }
            // Any previous alarm for this task is cancelled first, so the scheduling below can't
            // leave two alarms for one task.
            ReminderScheduler.cancelTaskReminder(this, task);
            if (task.isRepeating()) {
                // Every record in the current chain gets the reminder set or cleared together.
                long chainId = task.getRepeatChainId();
                if (reminderFlag) {
                    planDao.clearReminderForChainExcept(chainId, task.taskId);
                } else {
                    planDao.clearReminderForChain(chainId);
                }
            }
            if (reminderFlag && task.reminderTime != null) {
                if (DateUtils.parseDateTime(task.reminderTime) <= now) {
                    showToast(getString(R.string.toast_reminder_time_passed));
                } else {
                    // Only a reminder time later than now reaches scheduleReminder.
                    ReminderScheduler.scheduleReminder(this, task);
                }
            }
        }
        PlanWidgetProvider.refreshAsync(this);

        // When the reminder was switched off because its time had passed, that message replaces
        // the plain saved message.
        showToast(getString(reminderPassed ? R.string.toast_reminder_time_passed : R.string.toast_saved));
        finish();
    }

    /** 把所有目标填入目标下拉框，第一项固定为“无目标”（ID=0）。 */
    private void loadGoals() {
        List<TaskBrief> goals = goalDao.listGoals();
        List<String> labels = new ArrayList<>();
        // goalIds is rebuilt in step with labels, so spinner position i always maps to
        // goalIds.get(i), with position 0 being the no-goal id 0.
        goalIds.clear();
        labels.add(getString(R.string.label_goal_none));
        goalIds.add(0L);
        for (int i = 0; i < goals.size(); i++) {
            TaskBrief goal = goals.get(i);
            labels.add(getString(R.string.label_goal_option, GoalDataHelper.getLevelShortName(this, goal.level), goal.title));
            // The value stored per goal is its goalId; that is what selectedGoalId and
            // task.goalId then hold.
            goalIds.add(goal.goalId);
        }
        goalSpinner.setAdapter(createAdapter(labels));
        goalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check keeps an invalid position from throwing; selectedGoalId then
                // keeps its last value.
                if (position >= 0 && position < goalIds.size()) {
                    selectedGoalId = goalIds.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** 配置可折叠区块的展开/收起，并记住用户上次的展开状态。 */
    private void setupSections() {
        // Each key stores one section's expansion state; only the plan info section starts
        // expanded on first use.
        setupCollapsibleSection(R.id.tv_section_plan_info, R.id.card_plan_info,
                "plan_edit_plan_info", true);
        setupCollapsibleSection(R.id.tv_section_remind_repeat, R.id.card_remind_repeat,
                "plan_edit_remind_repeat", false);
        setupCollapsibleSection(R.id.tv_section_category_note, R.id.card_category_note,
                "plan_edit_category_note", false);
    }

    /** 装配周期与重复两个 Spinner。 */
    private void setupSpinners() {
        List<String> scopeNames = new ArrayList<>();
        // Names are added in scopeTypes order, so spinner position and value array stay aligned.
        for (int i = 0; i < scopeTypes.length; i++) {
            scopeNames.add(ScopeHelper.getScopeName(this, scopeTypes[i]));
        }
        scopeSpinner.setAdapter(createAdapter(scopeNames));

        List<String> repeatNames = new ArrayList<>();
        // Label order must match repeatTypes 0 to 6; position 0 is the no-repeat item that the
        // other methods reset to.
        repeatNames.add(getString(R.string.label_repeat_none));
        repeatNames.add(getString(R.string.label_repeat_day));
        repeatNames.add(getString(R.string.label_repeat_week));
        repeatNames.add(getString(R.string.label_repeat_month));
        repeatNames.add(getString(R.string.label_repeat_quarter));
        repeatNames.add(getString(R.string.label_repeat_half_year));
        repeatNames.add(getString(R.string.label_repeat_year));
        repeatSpinner.setAdapter(createAdapter(repeatNames));
    }

    /** 依 {@link #habitCheckBox} 的勾选状态切换"记录"按钮的显隐（仅已持久化任务显示）。 */
    private void updateHabitButton() {
        // Records need a stored task id, so a new plan never shows the button even with the habit
        // box ticked.
        boolean visible = taskId > 0 && habitCheckBox.isChecked();
        habitRecordButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** 切换重复控件可用性：习惯 / 长期周期 任一成立则重复禁用（重复类型置“不重复”、重复截止日清空）；
     * 否则启用。重复截止日是否可填另由 {@link #updateRepeatEndControls()} 依选中的重复类型判定。 */
    private void updateRepeatControls() {
        boolean habit = habitCheckBox.isChecked();
        boolean forever = ScopeHelper.isLongTerm(selectedScopeType());
        boolean repeatable = !habit && !forever;
        repeatSpinner.setEnabled(repeatable);
        findViewById(R.id.row_repeat_type).setAlpha(repeatable ? 1f : 0.5f);
        findViewById(R.id.row_repeat_end_date).setAlpha(repeatable ? 1f : 0.5f);
        // For example, ticking habit while a weekly repeat is selected resets the repeat to
        // position 0, clears repeatEndDate and refreshes its label; unticking it doesn't restore
        // the earlier repeat.
        if (!repeatable && repeatSpinner.getSelectedItemPosition() != 0) {
            repeatSpinner.setSelection(0);
            repeatEndDate = null;
            updateRepeatEndLabel();
        }
        updateRepeatEndControls();
    }

    /** 重复截止日的可填条件 = （周期≠长期）且（重复类型≠不重复）。 */
    private void updateRepeatEndControls() {
        // Doesn't check the habit box itself; when habit is ticked, updateRepeatControls has
        // already set the repeat to none, which makes this false.
        boolean repeatable = !ScopeHelper.isLongTerm(selectedScopeType())
                && selectedRepeatType() != 0;
        findViewById(R.id.btn_pick_repeat_end_date).setEnabled(repeatable);
        clearRepeatEndButton.setEnabled(repeatable);
        updateRepeatEndLabel();
    }

    // --- Activity 生命周期 + 菜单 ---

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_edit);

        titleInput = findViewById(R.id.et_task_title);
        scopeSpinner = findViewById(R.id.sp_scope_type);
        dueDateValue = findViewById(R.id.tv_due_date_value);
        reminderCheckBox = findViewById(R.id.cb_reminder);
        reminderTimeValue = findViewById(R.id.tv_reminder_time_value);
        repeatSpinner = findViewById(R.id.sp_repeat_type);
        repeatEndDateValue = findViewById(R.id.tv_repeat_end_date_value);
        clearRepeatEndButton = findViewById(R.id.btn_clear_repeat_end_date);
        goalSpinner = findViewById(R.id.sp_goal);
        habitCheckBox = findViewById(R.id.cb_habit);
        habitRecordButton = findViewById(R.id.btn_habit_record);
        importanceCheckBox = findViewById(R.id.cb_importance);
        urgencyCheckBox = findViewById(R.id.cb_urgency);
        noteInput = findViewById(R.id.et_task_note);
        deleteButton = findViewById(R.id.btn_task_delete);

        setupActionBar();
        // The spinners and goal list must be filled before setupNewPlan or populateFields selects
        // items in them.
        setupSpinners();
        loadGoals();
        // A missing or non-positive extra_task_id means a new plan.
        taskId = getIntent().getLongExtra("extra_task_id", 0L);
        if (taskId <= 0) {
            setupNewPlan();
        } else {
            TaskRecord task = planDao.findTaskById(taskId);
            if (task == null) {
                showToast(getString(R.string.toast_plan_not_found));
                finish();
                // Returning here skips listener binding on a page that is already finishing.
                return;
            }
            populateFields(task);
        }
        // Binding after the initial values are set keeps the setup calls from triggering the
        // listeners' callbacks directly.
        bindListeners();
        setupSections();
        // A final pass makes the repeat-end buttons and label match the loaded repeat type and
        // scope.
        updateRepeatEndControls();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_plan_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home arrow closes without saving, like the cancel button.
            finish();
            return true;
        }
        if (id == R.id.action_save_plan) {
            // savePlan calls finish only when the record is written or no longer exists;
            // validation failures keep the page open.
            savePlan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
