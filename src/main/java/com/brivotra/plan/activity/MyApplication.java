/*
 * Builds the process-wide data helpers once at startup and exposes them through public fields,
 * with the running instance kept in a static field for code without a Context. onCreate stores the
 * instance first, opens the shared DatabaseHelper and passes it to the plan, goal and habit-log
 * helpers. It then creates the notification channels, cancels any pomodoro notification and starts
 * the background maintenance thread.
 */
package com.brivotra.plan.activity;

import android.app.Application;
import android.util.Log;

import app.plan.data.EveningReminderScheduler;
import app.plan.data.ExpiredRecordPurger;
import app.plan.data.GoalDataHelper;
import app.plan.data.HabitLogDataHelper;
import app.plan.data.PlanDataHelper;
import app.plan.data.ReminderScheduler;
import app.plan.data.SettingsStore;
import app.store.DatabaseHelper;
import app.store.DateUtils;
import app.store.NotificationHelper;

/**
 * 应用唯一持有方：创建并提供各数据助手，调度通知渠道与提醒闹钟。
 */
public class MyApplication extends Application {

    /** 持久层入口 */
    public DatabaseHelper database;
    /** 计划数据 */
    public PlanDataHelper planRepository;
    /** 目标数据 */
    public GoalDataHelper goalRepository;
    /** 习惯打卡数据 */
    public HabitLogDataHelper habitLogRepository;
    /** 偏好设置 */
    public SettingsStore settingsStore;

    private static MyApplication instance;

    /**
     * Returns null until onCreate has run.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        database = DatabaseHelper.getInstance(this);
        planRepository = new PlanDataHelper(database);
        goalRepository = new GoalDataHelper(database);
        habitLogRepository = new HabitLogDataHelper(database);
        settingsStore = new SettingsStore(this);
        NotificationHelper.createChannels(this);
        NotificationHelper.cancelPomodoro(this);
        startMaintenanceThread();
    }

    /**
     * 在后台线程执行启动期的数据维护与提醒重挂。
     */
    private void startMaintenanceThread() {
        // Runs off the main thread so startup isn't blocked. The order matters: rollDueRepeats and
        // purgeExpired run before listUpcomingReminders is read, so rescheduleAll sees the updated
        // records.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ReminderScheduler.rescheduleDay(MyApplication.this, planRepository,
                            DateUtils.nowDateTime());
                    planRepository.rollDueRepeats(DateUtils.today());
                    ExpiredRecordPurger.purgeExpired(MyApplication.this, planRepository, settingsStore);
                    ReminderScheduler.rescheduleAll(MyApplication.this,
                            planRepository.listUpcomingReminders(DateUtils.nowDateTime()));
                    EveningReminderScheduler.scheduleEveningReminders(MyApplication.this);
                } catch (Exception e) {
                    Log.w("MyApplication", "runMaintenance failed", e);
                } catch (Error e) {
                    Log.e("MyApplication", "runMaintenance aborted by fatal Error", e);
                }
            }
        }, "plan-maintenance").start();
    }
}
