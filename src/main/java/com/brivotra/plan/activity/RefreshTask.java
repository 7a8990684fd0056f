/*
 * Builds the home list off the UI thread from the snapshot values taken in refreshPlans, then
 * posts it to the UI thread through ApplyResultTask. It first purges expired records, then loads
 * scope types and a goal-name map. It shapes the rows by view mode and hands over the result, the
 * scope actually shown and whether the scroll position should be kept.
 */
package com.brivotra.plan.activity;

import app.model.TaskBrief;
import app.plan.adapter.PlanAdapter.PlanItem;
import app.plan.data.ExpiredRecordPurger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** RefreshTask 捕获 activity + 快照状态，后台加载树 */
/**
 * Background data loader — captures only activity, selectedScope,
 * viewMode and snapshot sets (collapsedStates, collapsedScopes)
 * to build the flat tree off the UI thread.
 */
class RefreshTask implements Runnable {

    final MainActivity activity;
    final int selectedScope;
    final int viewMode;
    final Set collapsedStates;
    final Set collapsedScopes;
    RefreshTask(MainActivity activity, int selectedScope, int viewMode,
                     Set collapsedStates, Set collapsedScopes) {
        this.activity = activity;
        this.selectedScope = selectedScope;
        this.viewMode = viewMode;
        this.collapsedStates = collapsedStates;
        this.collapsedScopes = collapsedScopes;
    }

    @Override
    public void run() {
        // Purging runs before any read, so the records it removes are not listed.
        ExpiredRecordPurger.purgeExpired(activity, BaseActivity.planDao, BaseActivity.settingsDao);

        List<Integer> scopeTypes = BaseActivity.planDao.listScopeTypes();
        // Goal titles are keyed by goalId, which buildTaskRow looks up by task.goalId.
        Map<Long, String> goalNameMap = new HashMap<Long, String>();
        List<TaskBrief> goals = BaseActivity.goalDao.listGoals();
        for (int i = 0; i < goals.size(); i++) {
            TaskBrief g = goals.get(i);
            goalNameMap.put(g.goalId, g.title);
        }

        List<PlanItem> result = new ArrayList<PlanItem>();
        int scope = selectedScope;
        boolean preserveScroll = true;

        // Mode 0: with no scope types the scope becomes -1 and the list stays empty. Otherwise a
        // missing or unknown selection falls back to the first scope type, e.g. selected 5 with
        // scopes [1, 3] shows scope 1.
        if (viewMode == 0) {
            if (scopeTypes.isEmpty()) {
                scope = -1;
                preserveScroll = false;
            } else {
                if (scope < 0 || !scopeTypes.contains(scope)) {
                    scope = scopeTypes.get(0);
                }
                activity.addScopeItems(result, scope, goalNameMap, collapsedStates);
                preserveScroll = false;
            }
        } else if (viewMode == 1) {
            for (int i = 0; i < scopeTypes.size(); i++) {
                int scopeType = scopeTypes.get(i);
                List<PlanItem> scopeItems = new ArrayList<PlanItem>();
                int total = activity.addScopeItems(scopeItems, scopeType, goalNameMap, collapsedStates);
                // Scopes with no tasks get no header. The header count includes tasks inside
                // collapsed states, and a collapsed scope keeps its header but drops its rows.
                if (total == 0) continue;
                boolean collapsed = collapsedScopes.contains(scopeType);
                result.add(PlanItem.createScopeHeader(scopeType, total, collapsed));
                if (!collapsed) {
                    result.addAll(scopeItems);
                }
            }
            preserveScroll = false;
        } else {
            // Any other mode lists all tasks grouped by state only, under scope key -1; only this
            // path keeps the scroll position.
            activity.addScopeItems(result, null, goalNameMap, collapsedStates);
        }

        activity.runOnUiThread(new ApplyResultTask(this,
                scope, scopeTypes, result, preserveScroll));
    }
}
