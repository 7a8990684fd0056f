/*
 * Wraps one private SharedPreferences file of app-wide settings, each as a getter and setter pair
 * over a fixed key with a built-in default. Setters use apply(), which updates the in-memory
 * values at once and writes to disk in the background, so a read right after a set already sees
 * the new value. The static label methods turn stored values into display strings and need no
 * instance.
 */
package app.plan.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivotra.plan.R;

/**
 * 配置：全局配置管家。
 * 自动清理、默认提醒时间、主页显示方式、番茄钟参数、各区展开记忆，全部存在这里。
 */
public class SettingsStore {

    private final SharedPreferences prefs;

    public SettingsStore(Context context) {
        // getApplicationContext 避免配置类持有 Activity 造成泄漏
        prefs = context.getApplicationContext().getSharedPreferences("mine_plan_settings", Context.MODE_PRIVATE);
    }

    // ==================== 自动清理 ====================

    /** 自动清理天数，-1=永久保留 */
    public int getAutoCleanDays() {
        // Defaults to 7 days when never set; -1 is the keep-forever value that getAutoCleanLabel
        // recognises.
        return prefs.getInt("auto_clean_days", 7);
    }

    public void setAutoCleanDays(int days) {
        prefs.edit().putInt("auto_clean_days", days).apply();
    }

    /** 是否启用自动清理 */
    public boolean isAutoCleanEnabled() {
        // Enabled by default until the user turns it off.
        return prefs.getBoolean("auto_clean_enabled", true);
    }

    public void setAutoCleanEnabled(boolean enabled) {
        prefs.edit().putBoolean("auto_clean_enabled", enabled).apply();
    }

    // ==================== 主页显示 ====================

    /** 0=标签 1=分组 2=列表 */
    public int getHomeViewMode() {
        // Defaults to 0, which getHomeViewLabel also uses for unknown modes.
        return prefs.getInt("home_view_mode", 0);
    }

    public void setHomeViewMode(int mode) {
        prefs.edit().putInt("home_view_mode", mode).apply();
    }

    // ==================== 默认提醒时间 ====================

    /** 格式 HH:mm，例如 09:00 18:00等*/
    public String getDefaultReminderTime() {
        String v = prefs.getString("default_reminder_time", "09:00");
        // Falls back to 09:00 if a null value comes back, so callers never receive null.
        return v != null ? v : "09:00";
    }

    public void setDefaultReminderTime(String time) {
        // The string is stored as given, with no check of the HH:mm format.
        prefs.edit().putString("default_reminder_time", time).apply();
    }

    // ==================== 番茄钟 ====================

    public int getPomodoroFocusMinutes() {
        // Focus defaults to 25 minutes and break to 5; setters store values unchecked, so zero or
        // negative minutes are kept as given.
        return prefs.getInt("pomodoro_focus_minutes", 25);
    }

    public void setPomodoroFocusMinutes(int minutes) {
        prefs.edit().putInt("pomodoro_focus_minutes", minutes).apply();
    }

    public int getPomodoroBreakMinutes() {
        return prefs.getInt("pomodoro_break_minutes", 5);
    }

    public void setPomodoroBreakMinutes(int minutes) {
        prefs.edit().putInt("pomodoro_break_minutes", minutes).apply();
    }

    public boolean isPomodoroSoundEnabled() {
        return prefs.getBoolean("pomodoro_sound_enabled", true);
    }

    public void setPomodoroSoundEnabled(boolean enabled) {
        prefs.edit().putBoolean("pomodoro_sound_enabled", enabled).apply();
    }

    public boolean isPomodoroVibrateEnabled() {
        return prefs.getBoolean("pomodoro_vibrate_enabled", true);
    }

    public void setPomodoroVibrateEnabled(boolean enabled) {
        prefs.edit().putBoolean("pomodoro_vibrate_enabled", enabled).apply();
    }

    /** null=未设置 */
    public String getPomodoroRingtoneUri() {
        return prefs.getString("pomodoro_ringtone_uri", null);
    }

    public void setPomodoroRingtoneUri(String uri) {
        // Passing null removes the key, so the getter returns null again.
        prefs.edit().putString("pomodoro_ringtone_uri", uri).apply();
    }

    // ==================== 各区展开记忆 ====================

    /** 各区展开状态，按 sectionKey 区分 */
    public boolean isSectionExpanded(String sectionKey, boolean defaultValue) {
        // Each section gets its own key by prefixing sectionKey, e.g. "today" becomes
        // section_expanded_today; defaultValue applies until that section is first set.
        return prefs.getBoolean("section_expanded_" + sectionKey, defaultValue);
    }

    public void setSectionExpanded(String sectionKey, boolean expanded) {
        prefs.edit().putBoolean("section_expanded_" + sectionKey, expanded).apply();
    }

    // ==================== 显示文案 ====================

    /** 自动清理天数的显示文案 */
    public static String getAutoCleanLabel(android.content.Context ctx, int days) {
        if (days == -1) return ctx.getString(R.string.auto_clean_forever);
        // Any value other than -1, including 0, is formatted into the days string.
        return ctx.getString(R.string.auto_clean_days, days);
    }

    public static String getHomeViewLabel(android.content.Context ctx, int mode) {
        switch (mode) {
            case 1:  return ctx.getString(R.string.home_view_group_label);
            case 2:  return ctx.getString(R.string.home_view_list_label);
            // Mode 0 and any unknown mode show the tabs label.
            case 0:
            default: return ctx.getString(R.string.home_view_tabs_label);
        }
    }

}
