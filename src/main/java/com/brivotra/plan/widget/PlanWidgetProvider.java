/*
 * Draws the today-plan home screen widget. A background thread loads one today summary and renders
 * every placed widget with the counts, a tap target that opens the app, and a list whose rows come
 * from PlanWidgetRemoteViewsService. onUpdate uses goAsync so the broadcast stays alive until
 * rendering ends, while refreshAsync lets other code redraw without a broadcast. Both paths go
 * through updateWidgets, which stops silently when no widgets are placed or no application
 * instance exists.
 */
package com.brivotra.plan.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.plan.data.PlanDataHelper;
import app.store.DateUtils;

import com.brivotra.plan.R;
import com.brivotra.plan.activity.MainActivity;
import com.brivotra.plan.activity.MyApplication;
import com.brivotra.plan.activity.PlanEditActivity;

/** 今日计划桌面小组件。 */
public class PlanWidgetProvider extends AppWidgetProvider {

    private static void renderWidget(Context context, AppWidgetManager appWidgetManager,
                                     int appWidgetId, PlanDataHelper.TodaySummary summary) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_plan_summary);
        views.setTextViewText(R.id.tv_widget_counts,
                context.getString(R.string.widget_counts, summary.total, summary.done));

        // When the list adapter reports no rows, widget_empty is shown in place of the list.
        views.setEmptyView(R.id.widget_list, R.id.widget_empty);
        Intent serviceIntent = new Intent(context, PlanWidgetRemoteViewsService.class);
        views.setRemoteAdapter(R.id.widget_list, serviceIntent);

        // 点击标题或空白进入 App
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openPending = PendingIntent.getActivity(context, 1, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, openPending);

        // 点任务行 → 打开编辑页
        Intent editTemplate = new Intent(context, PlanEditActivity.class);
        editTemplate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The template is created without FLAG_IMMUTABLE so each row's fill-in intent can add its
        // extra_task_id before PlanEditActivity starts; FILL_IN_COMPONENT lets goal and overflow
        // rows name their own screen instead.
        PendingIntent templatePending = PendingIntent.getActivity(context, 2, editTemplate,
                PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_COMPONENT);
        views.setPendingIntentTemplate(R.id.widget_list, templatePending);

        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Marking the list data as changed makes the factory reload its rows, so the list is
        // rebuilt along with the counts.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
    }

    public static void refreshAsync(Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                updateWidgets(appContext);
            }
        }).start();
    }

    private static void updateWidgets(Context context) {
        AppWidgetManager am = AppWidgetManager.getInstance(context);
        if (am == null) {
            return;
        }
        // Ids are queried fresh here, so onUpdate redraws every placed widget of this provider,
        // not only the ids it was handed.
        int[] ids = am.getAppWidgetIds(new ComponentName(context, PlanWidgetProvider.class));
        if (ids == null || ids.length == 0) {
            return;
        }
        MyApplication app = MyApplication.getInstance();
        if (app == null) {
            return;
        }
        String today = DateUtils.today();
        // The summary is loaded once and shared by all widgets. For example, three placed widgets
        // cost one query and three updateAppWidget calls.
        PlanDataHelper.TodaySummary summary = app.planRepository.loadTodaySummary(today);
        for (int i = 0; i < ids.length; i++) {
            renderWidget(context, am, ids[i], summary);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final PendingResult pendingResult = goAsync();
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    updateWidgets(appContext);
                } finally {
                    pendingResult.finish();
                }
            }
        }).start();
    }
}
