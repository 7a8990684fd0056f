/*
 * Main task list screen. On every resume and after each change, refreshPlans snapshots the view
 * mode, selected scope and collapse sets and starts a RefreshTask thread that builds a flat list
 * of header and task rows. ApplyResultTask then copies that list into items on the UI thread and
 * hands it to PlanAdapter. The view mode decides the shape: one scope chosen from tabs, all scopes
 * under collapsible scope headers, or all tasks grouped by state only. Task actions from the
 * adapter and the action dialog write to the DAOs on short-lived worker threads, adjust reminders
 * and notifications, then post refreshPlans back to the UI thread; the refreshing and
 * refreshQueued flags keep refreshes from running in parallel.
 */
package com.brivotra.plan.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.util.DayConstants;
import app.model.TaskRecord;
import app.plan.adapter.PlanAdapter;
import app.plan.adapter.PlanAdapter.PlanItem;
import app.plan.data.HabitLogDataHelper.HabitStats;
import app.plan.data.ReminderScheduler;
import app.plan.data.ScopeHelper;
import app.plan.data.SettingsStore;
import app.store.DateUtils;
import app.store.NotificationHelper;

import com.brivotra.plan.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main screen — the core task list.
 *
 * <h3>数据流转</h3>
 * <pre>
 *   onResume()
 *     → refreshPlans()  后台线程
 *         → RefreshTask 从 DB 读取任务 + 目标名称
 *         → 构建扁平 ITEM 列表（SCOPE > 状态 > PLAN）
 *         → runOnUiThread → PlanAdapter.setItems()  刷新列表
 *
 *   长按 → 弹出 PlanActionDialog 操作菜单
 *   点击 → 启动 PlanEditActivity
 * </pre>
 */
public class MainActivity extends BaseActivity implements PlanAdapter.PlanListener, PlanActionDialog.PlanActionListener {

    /**
     * These package-private fields are read and written by ApplyResultTask, which updates the tab
     * strip, list and empty view after a refresh.
     */
    HorizontalScrollView           scopeTabsScroll;
    private LinearLayout           scopeTabsContainer;
    private LinearLayout           viewModeContainer;
    /**
     * The home view modes stored through settingsDao. 0 shows one scope picked from the tab strip,
     * 1 lists every scope under its own header, and any other value lists all tasks grouped by
     * state alone (see RefreshTask).
     */
    private static final int[]    viewModes = { 0, 1, 2 };
    private ListView               planList;
    TextView                       emptyView;

    /**
     * Created once in onCreate with this activity as both context and PlanListener; it stays empty
     * until the first refresh posts rows.
     */
    PlanAdapter                    planAdapter;
    /** 主页扁平列表，交给 PlanAdapter 的始终是同一实例 */
    final List<PlanItem> items = new ArrayList<PlanItem>();

    /** 后台刷新进行中 */
    volatile boolean               refreshing;

    /** 刷新进行中再次请求时置位，当前刷新结束后再刷新一次 */
    volatile boolean               refreshQueued;
    /** 折叠集合仅主线程读写，后台线程只拿副本 */
    private final Set<Integer> collapsedScopes = new HashSet<Integer>();
    /**
     * Keys are built by makeStateKey from scope key and state, so the same state can be collapsed
     * in one scope and open in another.
     */
    private final Set<Long>    collapsedStates = new HashSet<Long>();
    /** 选中的主页 Tab，重建后从 Bundle 恢复 */
    int                            selectedScope = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        scopeTabsScroll = findViewById(R.id.hsv_scope_tabs);
        scopeTabsContainer = findViewById(R.id.ll_scope_tabs);
        planList = findViewById(R.id.lv_plan);
        emptyView = findViewById(R.id.tv_empty);
        viewModeContainer = findViewById(R.id.ll_view_modes);

        // The adapter reports row and header clicks back to this activity through PlanListener.
        planAdapter = new PlanAdapter(this, this);
        planList.setAdapter(planAdapter);

        // The mode tabs are built here and again in onResume, so the highlight follows the stored
        // mode each time the screen returns.
        showViewModes();

        // State is restored before handleIntent and before the first refresh in onResume, so the
        // first RefreshTask already sees the saved tab and collapsed groups. The default -1 means
        // no tab has been chosen, which lets RefreshTask pick the first scope.
        if (savedInstanceState != null) {
            selectedScope = savedInstanceState.getInt("main_tab_scope_type", -1);
            restoreIntSet(savedInstanceState.getSerializable("main_collapsed_scopes"),
                    collapsedScopes);
            restoreLongSet(savedInstanceState.getSerializable("main_collapsed_states"),
                    collapsedStates);
        }
        // A launch intent carrying a task id opens that task's editor on top of this screen.
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent, the same one handleIntent processes
        // next.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_plan) {
            Intent intent = new Intent(this, PlanEditActivity.class);
            // Only a real tab selection (0 or more) is passed as the default scope; -1 leaves the
            // editor to its own default.
            if (selectedScope >= 0) {
                intent.putExtra("extra_default_scope_type", selectedScope);
            }
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_goals) {
            startActivity(new Intent(this, GoalListActivity.class));
            return true;
        }
        if (id == R.id.action_review) {
            startActivity(new Intent(this, ReviewActivity.class));
            return true;
        }
        if (id == R.id.action_today_focus) {
            startActivity(new Intent(this, TodayFocusActivity.class));
            return true;
        }
        if (id == R.id.action_quadrant) {
            startActivity(new Intent(this, QuadrantActivity.class));
            return true;
        }
        if (id == R.id.action_pomodoro) {
            startActivity(new Intent(this, PomodoroActivity.class));
            return true;
        }
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On resume, the mode highlight is rebuilt from the stored value, and refreshPlans reloads
        // data that other screens may have changed.
        showViewModes();
        refreshPlans();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("main_tab_scope_type", selectedScope);
        // The sets are copied into plain HashSets, which are Serializable, and restoreIntSet and
        // restoreLongSet read them back in onCreate.
        outState.putSerializable("main_collapsed_scopes",
                new HashSet<Integer>(collapsedScopes));
        outState.putSerializable("main_collapsed_states",
                new HashSet<Long>(collapsedStates));
    }

    /**
     * Called by ApplyResultTask only in view mode 0. The tabs are rebuilt from scratch on each
     * refresh, and the one equal to selectedScope is marked selected.
     */
    void showScopeTabs(List<Integer> scopeTypes) {
        scopeTabsContainer.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < scopeTypes.size(); i++) {
            final int scopeType = scopeTypes.get(i);
            TextView tab = (TextView) inflater.inflate(R.layout.scope_tab, scopeTabsContainer, false);
            tab.setText(ScopeHelper.getScopeName(this, scopeType));
            tab.setSelected(scopeType == selectedScope);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the field changes here; the tab highlight updates when the refresh
                    // result rebuilds the tabs.
                    selectedScope = scopeType;
                    refreshPlans();
                }
            });
            scopeTabsContainer.addView(tab);
        }
    }

    private void showViewModes() {
        viewModeContainer.removeAllViews();
        // settingsDao holds the persisted mode, and reading it on each rebuild keeps the tabs in
        // sync with the stored value.
        int mode = settingsDao.getHomeViewMode();
        // Converts 10dp to pixels, rounded to nearest: density 2.0 gives (int)(20 + 0.5) = 20, and
        // density 1.75 gives (int)(17.5 + 0.5) = 18.
        int pad = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
        for (int i = 0; i < viewModes.length; i++) {
            final int m = viewModes[i];
            TextView tab = new TextView(this);
            tab.setText(SettingsStore.getHomeViewLabel(this, m));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(14);
            tab.setPadding(0, pad, 0, pad);
            boolean isSelected = m == mode;
            // The selected tab gets primary text on the summary background; the others get
            // secondary text on a transparent background.
            tab.setTextColor(getResources().getColor(isSelected ? R.color.colorPrimary : R.color.text_secondary));
            tab.setBackgroundColor(isSelected
                    ? getResources().getColor(R.color.summary_background) : Color.TRANSPARENT);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the current mode does nothing, avoiding a needless rebuild and
                    // refresh.
                    if (settingsDao.getHomeViewMode() == m) return;
                    settingsDao.setHomeViewMode(m);
                    showViewModes();
                    refreshPlans();
                }
            });
            // Width 0 with weight 1 makes all mode tabs share the row equally.
            viewModeContainer.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /** 从 Bundle 恢复折叠状态 — 排除类型异常元素 */
    private static void restoreIntSet(Object data, Set<Integer> target) {
        // Anything other than a Set, including null when the key was never saved, leaves target
        // untouched. Elements of another type are skipped rather than causing a ClassCastException
        // later, and target is added to without being cleared.
        if (!(data instanceof Set)) return;
        Set<?> source = (Set<?>) data;
        for (Object elem : source) {
            if (elem instanceof Integer) target.add((Integer) elem);
        }
    }

    private static void restoreLongSet(Object data, Set<Long> target) {
        if (!(data instanceof Set)) return;
        Set<?> source = (Set<?>) data;
        for (Object elem : source) {
            if (elem instanceof Long) target.add((Long) elem);
        }
    }

    /**
     * In this code it is always reached on the UI thread, from lifecycle calls, clicks, or
     * runOnUiThread in worker threads. Only one RefreshTask runs at a time: ApplyResultTask clears
     * refreshing and runs one queued refresh, so any number of requests during a refresh cost one
     * more refresh.
     */
    final void refreshPlans() {
        if (refreshing) {
            refreshQueued = true;
            return;
        }
        refreshing = true;
        int viewMode = settingsDao.getHomeViewMode();
        // This is a local snapshot; ApplyResultTask writes the scope the refresh actually shows
        // back to the field.
        int selectedScope = this.selectedScope;
        // The worker gets copies, so later header clicks on the UI thread never modify a set it is
        // reading.
        Set<Integer> scopesCopy = new HashSet<Integer>(collapsedScopes);
        Set<Long> statesCopy = new HashSet<Long>(collapsedStates);
        new Thread(new RefreshTask(this, selectedScope, viewMode, statesCopy, scopesCopy)).start();
    }

    /**
     * Packs the scope key into the high 32 bits and the state into the low 32: scope 2, state 3
     * gives 0x0000000200000003. The mask stops a negative state from sign-extending over the scope
     * half; scope key -1 with state 3 gives 0xFFFFFFFF00000003.
     */
    private static long makeStateKey(int scopeType, int state) {
        return ((long) scopeType << 32) | (state & 0xFFFFFFFFL);
    }

    /**
     * Runs on the RefreshTask thread. For one scope, or for all tasks when scopeType is null, it
     * appends a state header and its task rows for each state in DayConstants.planStates that has
     * tasks. The collapsedStates used here is the snapshot passed in, not the field.
     */
    final int addScopeItems(List<PlanItem> result, Integer scopeType,
                            Map<Long, String> goalNameMap, Set<Long> collapsedStates) {
        int total = 0;
        // null maps to -1, the scope key used for state headers and collapse keys in the all-tasks
        // mode.
        int scopeKey = scopeType != null ? scopeType.intValue() : -1;
        for (int s = 0; s < DayConstants.planStates.length; s++) {
            int state = DayConstants.planStates[s];
            List<TaskRecord> stateTasks = scopeType == null
                    ? planDao.listTasksByStatus(state)
                    : planDao.listTasksByScopeAndStatus(scopeType.intValue(), state);
            // Counted before the empty check and before collapsing, so the total includes tasks
            // hidden in collapsed states. RefreshTask uses it for scope header counts and to drop
            // scopes with no tasks.
            total += stateTasks.size();
            if (stateTasks.isEmpty()) continue;
            boolean collapsed = collapsedStates.contains(makeStateKey(scopeKey, state));
            result.add(PlanItem.createStateHeader(scopeKey, state, stateTasks.size(), collapsed));
            // A collapsed state keeps its header and count but adds no task rows.
            if (!collapsed) {
                for (int i = 0; i < stateTasks.size(); i++) {
                    TaskRecord task = stateTasks.get(i);
                    result.add(buildTaskRow(task, goalNameMap));
                }
            }
        }
        return total;
    }

    private PlanItem buildTaskRow(TaskRecord task, Map<Long, String> goalNameMap) {
        // goalNameMap is keyed by goalId, which task.goalId is matched against; a goal
        // missing from the map gives null.
        String goalName = task.hasGoal() ? goalNameMap.get(Long.valueOf(task.goalId)) : null;
        // Only habit tasks get habit stats, computed for today's date with one DAO query per
        // habit row.
        HabitStats habitStats = task.habitFlag
                ? habitLogDao.getHabitStats(task.taskId, DateUtils.today()) : null;
        return PlanItem.createPlanItem(task, goalName, habitStats);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        long taskId = intent.getLongExtra("extra_task_id", 0);
        // getLongExtra returns the default 0 when the extra is absent, so any id of 0 or less
        // means there is no task to open.
        if (taskId <= 0) return;

        // The extra is removed so that calling handleIntent again on this same Intent object finds
        // no id and opens nothing.
        intent.removeExtra("extra_task_id");
        Intent edit = new Intent(this, PlanEditActivity.class);
        edit.putExtra("extra_task_id", taskId);
        startActivity(edit);
    }

    // ---- 回调 ----

    @Override
    public void onScopeHeaderClick(int scopeType) {
        // Toggles whether this scope's tasks are listed under its header, then refreshes to
        // rebuild the list with the new state.
        if (collapsedScopes.contains(scopeType)) {
            collapsedScopes.remove(scopeType);
        } else {
            collapsedScopes.add(scopeType);
        }
        refreshPlans();
    }

    @Override
    public void onStateHeaderClick(int scopeType, int planState) {
        // scopeType is the header's scope key (-1 in the all-tasks mode), so collapse state is
        // kept per scope and state pair.
        long key = makeStateKey(scopeType, planState);
        if (collapsedStates.contains(key)) {
            collapsedStates.remove(key);
        } else {
            collapsedStates.add(key);
        }
        refreshPlans();
    }

    @Override
    public void onPlanLongClick(TaskRecord task) {
        // The dialog calls back into this activity as its PlanActionListener.
        PlanActionDialog.show(this, task, this);
    }

    @Override
    public void onPlanToggle(final TaskRecord task, final boolean checked) {
        // The helpers on the worker thread get the application context rather than the activity.
        final Context appContext = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                long ts = System.currentTimeMillis();
                planDao.setCompleted(task.taskId, checked, ts);
                if (checked) {
                    // Checking a task off removes its shown reminder notification; unchecking does
                    // not bring one back.
                    NotificationHelper.cancelReminderNotification(appContext, task.taskId);
                }
                // Only one-off tasks have their scheduled reminder cancelled or re-armed here;
                // repeating tasks keep their schedule whichever way the box is toggled.
                if (!task.isRepeating()) {
                    if (checked) {
                        ReminderScheduler.cancelTaskReminder(appContext, task);
                    } else if (task.hasReminder()) {
                        ReminderScheduler.scheduleReminder(appContext, task);
                    }
                }
                // The refresh is posted to the UI thread after the writes above have finished, so
                // the list reads the new state.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() { refreshPlans(); }
                });
            }
        }).start();
    }

    @Override
    public void onPlanClick(TaskRecord task) {
        Intent intent = new Intent(this, PlanEditActivity.class);
        intent.putExtra("extra_task_id", task.taskId);
        startActivity(intent);
    }

    @Override
    public void onHabitToggle(final TaskRecord task, final boolean checked) {
        final Context appContext = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Habit completion is recorded per date string, so toggling changes today's entry
                // only.
                String today = DateUtils.today();
                if (checked) {
                    habitLogDao.checkIn(task.taskId, today);
                    NotificationHelper.cancelReminderNotification(appContext, task.taskId);
                } else {
                    habitLogDao.cancelCheckIn(task.taskId, today);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() { refreshPlans(); }
                });
            }
        }).start();
    }

    @Override
    public void onHabitRecord(TaskRecord task) {
        // Shows CalendarDialog for this habit, identified by taskId, with habitLogDao as its
        // data source and the title for display.
        CalendarDialog.show(this, habitLogDao, task.taskId, task.title);
    }

    @Override
    public void startFocus(TaskRecord task) {
        Intent intent = new Intent(this, PomodoroActivity.class);
        intent.putExtra("extra_task_id", task.taskId);
        startActivity(intent);
    }

    @Override
    public void delete(final TaskRecord task) {
        final Context appContext = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The task row is removed first; a repeating task also has the reminders of its
                // chain, found through getRepeatChainId, cleared. Reminders and notifications are then cleared so
                // nothing fires for the deleted task.
                planDao.deleteTask(task.taskId);
                if (task.isRepeating()) {
                    planDao.clearReminderForChain(task.getRepeatChainId());
                }
                ReminderScheduler.cancelTaskReminder(appContext, task);
                NotificationHelper.cancelReminderNotification(appContext, task.taskId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.toast_deleted));
                        refreshPlans();
                    }
                });
            }
        }).start();
    }

    @Override
    public void restore(final TaskRecord task) {
        final Context appContext = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Clearing the cancelled flag stores 0 as its timestamp, where cancel stores the
                // current time.
                planDao.setCancelled(task.taskId, false, 0);
                if (task.hasReminder()) {
                    // A repeating task's reminder is recomputed by computeNextRepeatDateTime and saved both
                    // on the object and in the database before scheduling; a null result keeps the
                    // old reminderTime.
                    if (task.isRepeating()) {
                        String nextReminderTime = ReminderScheduler.computeNextRepeatDateTime(task);
                        if (nextReminderTime != null) {
                            task.reminderTime = nextReminderTime;
                            planDao.updateReminderTime(task.taskId, nextReminderTime);
                        }
                    }
                    ReminderScheduler.scheduleReminder(appContext, task);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() { refreshPlans(); }
                });
            }
        }).start();
    }

    @Override
    public void cancel(final TaskRecord task) {
        final Context appContext = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A cancelled task keeps its row: only the flag and time are set, and any
                // scheduled reminder and shown notification are removed; restore clears the flag
                // again.
                planDao.setCancelled(task.taskId, true, System.currentTimeMillis());
                ReminderScheduler.cancelTaskReminder(appContext, task);
                NotificationHelper.cancelReminderNotification(appContext, task.taskId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.toast_cancelled));
                        refreshPlans();
                    }
                });
            }
        }).start();
    }
}
