/*
 * Creates a new goal or edits an existing one. The form covers title, level, parent goal, scope,
 * start and target dates, and status. onCreate fills the spinners, loads the goal or sets
 * defaults, attaches listeners and then builds the parent list, in that order, so selections exist
 * before any callback reads them. Changing the level rebuilds the list of possible parents and,
 * until the user picks a target date, resets the scope. Changing the scope or start date
 * recomputes the target date. Saving writes the form back into a TaskBrief and asks the widget to
 * refresh.
 */
package com.brivotra.plan.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.DayConstants;
import app.model.TaskBrief;
import app.plan.data.GoalDataHelper;
import app.plan.data.ScopeHelper;
import app.store.DateUtils;

import com.brivotra.plan.R;
import com.brivotra.plan.widget.PlanWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** 新建或编辑目标。 */
public class GoalEditActivity extends BaseActivity {

    private EditText titleInput;
    private Spinner levelSpinner;
    private Spinner parentSpinner;
    private Spinner scopeSpinner;
    private TextView startDateView;
    private TextView targetDateView;
    private Spinner statusSpinner;
    private Button deleteButton;

    /**
     * Positive when editing; 0 for a new goal, which also makes saveGoal insert instead of update.
     */
    private long goalId;
    /**
     * 0 means no parent; it matches the "none" entry at position 0 of parentGoalIds.
     */
    private long parentGoalId = 0;
    private String startDate;
    private String targetDate;
    /**
     * Once true, level and scope changes stop overwriting the target date. It is set when editing
     * an existing goal or when the user picks a target date by hand.
     */
    private boolean targetDateEdited;
    /**
     * Stays false during the first parent-list build in onCreate, so that build never shows the
     * "parent reset" toast.
     */
    private boolean parentSpinnerReady;

    private final int[] levelValues = DayConstants.goalLevels;
    private final int[] scopeValues = DayConstants.scopeTypes;
    /**
     * Positions in the status spinner map one-to-one to these stored status values.
     */
    private final int[] statusValues = {0, 1, 2};
    /**
     * Kept index-aligned with the parent spinner's items: entry 0 is 0L for "none", and each later
     * entry is the id of the goal shown at that position.
     */
    private final List<Long> parentGoalIds = new ArrayList<Long>();

    /**
     * Falls back to position 0 when the value is absent, so an unknown stored level, scope or
     * status selects the first spinner entry instead of failing.
     */
    private static int indexOfValue(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return 0;
    }

    private ArrayAdapter<String> createAdapter(List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, R.layout.spinner_item, android.R.id.text1, items);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        return adapter;
    }

    /**
     * Defaults a new goal to level 3, open status and today's start date. When a parent id is
     * given and found, the level becomes one below the parent's, capped at 3, and the parent is
     * preselected. Example: a parent at level 1 gives a child at level 2, and a parent at level 3
     * gives a child at level 3.
     */
    private void initForNewGoal(long parentId) {
        deleteButton.setVisibility(View.GONE);
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.action_add_goal);
        }
        startDate = DateUtils.today();
        targetDateEdited = false;
        levelSpinner.setSelection(indexOfValue(levelValues, 3));
        statusSpinner.setSelection(0);
        TaskBrief parent = parentId > 0 ? goalDao.findGoalById(parentId) : null;
        if (parent != null) {
            // 子目标默认比父目标低一级，最低到 3
            int childLevel = Math.min(parent.level + 1, 3);
            levelSpinner.setSelection(indexOfValue(levelValues, childLevel));
            parentGoalId = parent.goalId;
        }
        applyDefaultScope();
    }

    /**
     * Reads the start date (falling back to today), the target date, the scope and the parent
     * from the goal. Marking the target date as edited keeps the stored
     * dates from being replaced by scope defaults.
     */
    private void fillForm(TaskBrief goal) {
        deleteButton.setVisibility(View.VISIBLE);
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.title_edit_goal);
        }
        titleInput.setText(goal.title);
        levelSpinner.setSelection(indexOfValue(levelValues, goal.level));
        statusSpinner.setSelection(indexOfValue(statusValues, goal.status));
        startDate = goal.startDate != null ? goal.startDate : DateUtils.today();
        targetDate = goal.targetDate;
        targetDateEdited = true;
        // A scopeType of -1 means no scope was stored, so one is derived from the level the same way
        // new goals get theirs.
        int scopeType = goal.scopeType == -1
                ? GoalDataHelper.mapScopeType(goal.level)
                : goal.scopeType;
        scopeSpinner.setSelection(indexOfValue(scopeValues, scopeType));
        parentGoalId = goal.parentGoalId;
    }

    /**
     * Also dims the row to half opacity, so a long-term scope visibly has no target date to pick.
     */
    private void setTargetDateEnabled(boolean enabled) {
        View row = findViewById(R.id.row_goal_target_date);
        row.setEnabled(enabled);
        row.setAlpha(enabled ? 1f : 0.5f);
        findViewById(R.id.btn_pick_goal_target_date).setEnabled(enabled);
    }

    /**
     * Picks the scope that mapScopeType gives for the selected level and recomputes the target
     * date. It does nothing once the target date has been set by hand or loaded.
     */
    private void applyDefaultScope() {
        if (targetDateEdited) {
            return;
        }
        int scopeType = GoalDataHelper.mapScopeType(selectedLevel());
        scopeSpinner.setSelection(indexOfValue(scopeValues, scopeType));
        updateTargetDate();
    }

    /**
     * Listeners are attached after the initial selections are made in onCreate. A level change
     * rebuilds the parent list before applying the default scope.
     */
    private void bindListeners() {
        levelSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                loadParentGoals();
                applyDefaultScope();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        scopeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                updateTargetDate();
                refreshDateLabels();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        setClickListeners(R.id.row_goal_start_date, R.id.btn_pick_goal_start_date, new Runnable() {
            @Override
            public void run() {
                pickStartDate();
            }
        });
        setClickListeners(R.id.row_goal_target_date, R.id.btn_pick_goal_target_date, new Runnable() {
            @Override
            public void run() {
                pickTargetDate();
            }
        });
        deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                confirmDelete();
            }
        });
    }

    /**
     * Unlike the detail screen's delete, this one also refreshes the widget before closing.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_delete_confirm_title)
                .setMessage(R.string.dialog_delete_goal_message)
                .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goalDao.deleteGoal(goalId);
                        PlanWidgetProvider.refreshAsync(GoalEditActivity.this);
                        showToast(getString(R.string.toast_deleted));
                        finish();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * Spinner positions index straight into the value arrays, because populateSpinners builds each
     * adapter from the same array in the same order.
     */
    private int selectedLevel() {
        return levelValues[levelSpinner.getSelectedItemPosition()];
    }

    private int selectedScope() {
        return scopeValues[scopeSpinner.getSelectedItemPosition()];
    }

    private int selectedStatus() {
        return statusValues[statusSpinner.getSelectedItemPosition()];
    }

    /**
     * DatePicker months are zero-based, so one is added before formatting: choosing March 5
     * reports month 2 and stores formatYmd(year, 3, 5). updateTargetDate returns early once the
     * target is edited, so the labels are refreshed again here to show the new start date either
     * way.
     */
    private void pickStartDate() {
        Calendar cal = DateUtils.calendarOf(startDate != null ? startDate : DateUtils.today());
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                startDate = DateUtils.formatYmd(year, month + 1, dayOfMonth);
                updateTargetDate();
                refreshDateLabels();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Does nothing for a long-term scope, which has no target date. A picked date marks the target
     * as edited, so later scope or start changes keep it.
     */
    private void pickTargetDate() {
        if (ScopeHelper.isLongTerm(selectedScope())) {
            return;
        }
        Calendar cal = DateUtils.calendarOf(targetDate != null ? targetDate : DateUtils.today());
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                targetDate = DateUtils.formatYmd(year, month + 1, dayOfMonth);
                targetDateEdited = true;
                refreshDateLabels();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Rebuilds the parent choices for the current level and leaves out the goal being edited, so
     * it cannot be its own parent. The previous parent stays selected when it is still listed.
     * Otherwise the selection falls back to "none" and parentGoalId becomes 0. Example: with
     * parent 7 selected, a level change whose list no longer holds 7 selects position 0 and, after
     * setup, shows the reset toast.
     */
    private void loadParentGoals() {
        int level = selectedLevel();
        List<TaskBrief> candidateParents = goalDao.listGoalsBelowLevel(level);
        long previousId = parentGoalId;
        List<String> items = new ArrayList<String>();
        parentGoalIds.clear();
        items.add(getString(R.string.label_parent_goal_none));
        parentGoalIds.add(0L);
        int selectedPos = 0;
        for (int i = 0; i < candidateParents.size(); i++) {
            TaskBrief goal = candidateParents.get(i);
            if (goal.goalId == goalId) {
                continue;
            }
            items.add(getString(R.string.label_goal_option,
                    GoalDataHelper.getLevelShortName(this, goal.level), goal.title));
            parentGoalIds.add(goal.goalId);
            if (goal.goalId == parentGoalId) {
                selectedPos = parentGoalIds.size() - 1;
            }
        }
        parentSpinner.setAdapter(createAdapter(items));
        parentSpinner.setSelection(selectedPos);
        parentGoalId = parentGoalIds.get(selectedPos);
        if (parentSpinnerReady && previousId != 0 && previousId != parentGoalId) {
            showToast(getString(R.string.toast_parent_goal_reset));
        }
        // The listener is attached again after each rebuild. It checks the position against the
        // list's bounds before reading from it.
        parentSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < parentGoalIds.size()) {
                    parentGoalId = parentGoalIds.get(position);
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
    }

    private void refreshDateLabels() {
        startDateView.setText(startDate != null ? startDate : getString(R.string.label_not_set));
        boolean longTerm = ScopeHelper.isLongTerm(selectedScope());
        targetDateView.setText(longTerm
                ? getString(R.string.label_forever)
                : (targetDate != null ? targetDate : getString(R.string.label_not_set)));
        setTargetDateEnabled(!longTerm);
    }

    /**
     * Derives the target date from the selected scope and the start date, or clears it for a
     * long-term scope. It does nothing once the user or the loaded goal has set the target.
     */
    private void updateTargetDate() {
        if (targetDateEdited) {
            return;
        }
        int scopeType = selectedScope();
        targetDate = ScopeHelper.isLongTerm(scopeType)
                ? null
                : ScopeHelper.getScopeEndDate(scopeType, startDate);
        refreshDateLabels();
    }

    /**
     * An empty or whitespace-only title is rejected before anything is written. Edits reload the
     * stored goal and overwrite only the form fields, so fields the form does not edit keep their
     * stored values. Only new goals get a createTime.
     */
    private void saveGoal() {
        String title = titleInput.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            showToast(getString(R.string.toast_goal_title_required));
            return;
        }
        // The same timestamp is used for createTime and updateTime, so a new goal starts with both
        // equal.
        long now = System.currentTimeMillis();
        TaskBrief goal;
        if (goalId > 0) {
            goal = goalDao.findGoalById(goalId);
            if (goal == null) {
                showToast(getString(R.string.toast_goal_not_found));
                finish();
                return;
            }
        } else {
            goal = new TaskBrief();
            goal.createTime = now;
        }

        goal.title = title;
        goal.level = selectedLevel();
        goal.parentGoalId = parentGoalId;
        goal.startDate = startDate;
        goal.scopeType = selectedScope();
        // A long-term goal is saved without a target date, even if one was picked before the scope
        // was changed.
        goal.targetDate = ScopeHelper.isLongTerm(goal.scopeType) ? null : targetDate;
        goal.status = selectedStatus();
        goal.updateTime = now;

        if (goalId > 0) {
            goalDao.updateGoal(goal);
        } else {
            goalDao.insertGoal(goal);
        }
        PlanWidgetProvider.refreshAsync(this);
        showToast(getString(R.string.toast_saved));
        finish();
    }

    private void populateSpinners() {
        List<String> levels = new ArrayList<String>();
        for (int i = 0; i < levelValues.length; i++) {
            levels.add(GoalDataHelper.getLevelName(this, levelValues[i]));
        }
        levelSpinner.setAdapter(createAdapter(levels));
        List<String> scopes = new ArrayList<String>();
        for (int i = 0; i < scopeValues.length; i++) {
            scopes.add(ScopeHelper.getScopeName(this, scopeValues[i]));
        }
        scopeSpinner.setAdapter(createAdapter(scopes));
        List<String> statuses = new ArrayList<String>();
        for (int i = 0; i < statusValues.length; i++) {
            statuses.add(GoalDataHelper.getStatusName(this, statusValues[i]));
        }
        statusSpinner.setAdapter(createAdapter(statuses));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goal_edit);
        titleInput = findViewById(R.id.et_goal_title);
        levelSpinner = findViewById(R.id.sp_goal_level);
        parentSpinner = findViewById(R.id.sp_parent_goal);
        scopeSpinner = findViewById(R.id.sp_goal_scope);
        startDateView = findViewById(R.id.tv_goal_start_date_value);
        targetDateView = findViewById(R.id.tv_goal_target_date_value);
        statusSpinner = findViewById(R.id.sp_goal_status);
        deleteButton = findViewById(R.id.btn_goal_delete);
        setupActionBar();

        populateSpinners();
        // goalId selects edit mode. preParent is used only when creating a goal from a parent's
        // detail screen.
        goalId = getIntent().getLongExtra("extra_goal_id", 0);
        long preParent = getIntent().getLongExtra("extra_parent_goal_id", 0);

        if (goalId > 0) {
            TaskBrief goal = goalDao.findGoalById(goalId);
            if (goal == null) {
                showToast(getString(R.string.toast_goal_not_found));
                finish();
                return;
            }
            fillForm(goal);
        } else {
            initForNewGoal(preParent);
        }
        bindListeners();
        // Runs after the goal or defaults are loaded, so the parent taken from the goal or the
        // intent can be found and preselected.
        loadParentGoals();
        parentSpinnerReady = true;
        // Called last so the date labels and the target row's enabled state match the final scope
        // and dates.
        refreshDateLabels();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_goal_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_save_goal) {
            saveGoal();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
