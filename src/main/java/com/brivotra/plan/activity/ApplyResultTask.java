/*
 * Applies one finished RefreshTask result on the UI thread. It clears the refreshing flag, writes
 * back the scope the refresh used, updates the tab strip in view mode 0, swaps the rows into the
 * adapter and shows the empty view when nothing is listed. It then starts a queued refresh if one
 * was requested meanwhile.
 */
package com.brivotra.plan.activity;

import android.view.View;

import com.brivotra.plan.widget.PlanWidgetProvider;

import java.util.List;

/** 后台构建树完成后切回主线程刷新 UI */
class ApplyResultTask implements Runnable {

    final RefreshTask refresh;
    final int scope;

    final List scopeTypes;
    final List items;
    final boolean preserveScroll;
    ApplyResultTask(RefreshTask refresh, int scope, List scopeTypes,
                         List items, boolean preserveScroll) {
        this.refresh = refresh;
        this.scope = scope;
        this.scopeTypes = scopeTypes;
        this.items = items;
        this.preserveScroll = preserveScroll;
    }

    @Override
    public void run() {
        MainActivity activity = refresh.activity;
        // Cleared before the finishing check so later refreshPlans calls are not blocked; a
        // finishing activity skips the update and the queued refresh.
        activity.refreshing = false;
        if (activity.isFinishing()) return;

        activity.selectedScope = scope;
        int mode = refresh.viewMode;
        // The tab strip shows only in mode 0, and only when at least one scope type exists.
        activity.scopeTabsScroll.setVisibility(mode == 0
                ? (scopeTypes.isEmpty() ? View.GONE : View.VISIBLE)
                : View.GONE);
        if (mode == 0) activity.showScopeTabs(scopeTypes);

        // The adapter keeps the same list object; only its contents are replaced.
        activity.items.clear();
        activity.items.addAll(items);
        activity.planAdapter.setItems(activity.items, preserveScroll);
        activity.emptyView.setVisibility(activity.items.isEmpty()
                ? View.VISIBLE : View.GONE);
        PlanWidgetProvider.refreshAsync(activity);

        if (activity.refreshQueued) {
            activity.refreshQueued = false;
            activity.refreshPlans();
        }
    }
}
