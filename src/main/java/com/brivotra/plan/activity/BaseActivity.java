/*
 * Base class for the app's activities. It exposes the application's data helpers as static fields
 * shared by every subclass, sets up the action bar with an up arrow and offers small UI helpers.
 * The static fields are copied from the MyApplication instance in onCreate, so a subclass must
 * call super.onCreate before it uses planDao, goalDao, habitLogDao or the other helpers.
 */
package com.brivotra.plan.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.plan.data.GoalDataHelper;
import app.plan.data.HabitLogDataHelper;
import app.plan.data.PlanDataHelper;
import app.plan.data.SettingsStore;
import app.store.DatabaseHelper;

import com.brivotra.plan.R;

/**
 * 所有 Activity 基类。
 * 持有全局单例引用 (Application 单例提供)，
 * 并提供通用的页面初始化逻辑。
 */
@SuppressLint("Registered")
public class BaseActivity extends Activity {

    /** 全局 Application 单例 */
    public static MyApplication app;

    /** 数据库访问 */
    public static DatabaseHelper dataStore;

    /** 计划数据访问 */
    public static PlanDataHelper planDao;

    /** 目标数据访问 */
    public static GoalDataHelper goalDao;

    /** 习惯记录数据访问 */
    public static HabitLogDataHelper habitLogDao;

    /** 设置数据访问 */
    public static SettingsStore settingsDao;

    static {
        // Runs once when the class loads; the data helper fields stay null until the first
        // onCreate.
        app = MyApplication.getInstance();
    }

    /**
     * 初始化 ActionBar。
     */
    protected void setupActionBar() {
        ActionBar bar = getActionBar();
        if (bar == null) return;

        bar.setDisplayShowHomeEnabled(true);
        bar.setIcon(R.drawable.ic_home_logo);
        bar.setDisplayHomeAsUpEnabled(true);
        // setHomeAsUpIndicator exists only from API 18, so older devices keep the default up
        // indicator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
    }

    /**
     * 为双按钮绑定相同的点击回调。
     */
    protected void setClickListeners(int viewId1, int viewId2, final Runnable action) {
        // A single listener instance is shared by both views.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        };
        findViewById(viewId1).setOnClickListener(clickListener);
        findViewById(viewId2).setOnClickListener(clickListener);
    }

    /**
     * 在主线程显示 Toast。
     */
    protected void showToast(final String message) {
        // Posting through runOnUiThread lets background threads, such as the worker threads in
        // TodayFocusActivity, call this directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 从 Application 单例获取全局引用
        // These are reassigned whenever any activity is created, copying whatever the application
        // holds at that moment.
        dataStore = app.database;
        planDao = app.planRepository;
        goalDao = app.goalRepository;
        habitLogDao = app.habitLogRepository;
        settingsDao = app.settingsStore;
    }

    // ================================================================
    //  ActionBar Home 按钮
    // ================================================================

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation just closes this activity and returns to whatever is below it on the
            // back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
