/*
 * Drives backup export and restore end to end through the settings screen, and checks the
 * BackupHelper rules beneath it. Tests seed tasks and settings through the application's
 * repository and settings store. They act through real button clicks, dialogs and a simulated
 * storage-permission answer. After each step they call settle, so work the screen starts off the
 * main thread has finished before anything is asserted. A restore must swap three things together:
 * the task rows, the settings saved beside the backup, and the scheduled alarms. A rejected file
 * must leave all three as they were.
 */
package com.brivotra.plan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import app.model.TaskRecord;
import app.plan.data.BackupHelper;
import app.plan.data.ReminderScheduler;
import app.plan.data.SettingsStore;
import app.store.DateUtils;

import com.brivotra.plan.activity.MainActivity;
import com.brivotra.plan.activity.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class BackupTest extends AppTestCase {

    /**
     * Both storage permissions, in the order the screen is expected to request them;
     * answerPermission compares the request against this array element by element.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Due tomorrow, so a reminder at any time of day lies in the future and can be scheduled. All
     * four date fields share that day, which makes it a one-day plan. insertTask must return a
     * positive row id, and callers later read t.taskId.
     */
    private TaskRecord addTask(String title, String time) {
        TaskRecord t = new TaskRecord();
        t.title = title;
        t.scopeAnchorDate = t.scopeStartDate = t.scopeEndDate = t.dueDate = DateUtils.addDays(DateUtils.today(), 1);
        t.reminderFlag = true;
        t.reminderTime = t.dueDate + " " + time;
        assertTrue(app.planRepository.insertTask(t) > 0);
        return t;
    }

    /**
     * Trigger times of every alarm the shadow AlarmManager holds, whatever its action, so a
     * contains check tells whether a given reminder instant is scheduled.
     */
    private List<Long> alarmTimes() {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            times.add(a.getTriggerAtMs());
        }
        return times;
    }

    /**
     * Checks that the screen asked for exactly STORAGE, and grants both permissions in the shadow
     * application only when result is PERMISSION_GRANTED. It then delivers the answer as the
     * activity result of the request intent, with the same code for both permissions. settle
     * afterwards lets any export started by a grant finish.
     */
    private void answerPermission(SettingsActivity screen, int result) {
        assertArrayEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(STORAGE);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
        settle();
    }

    /**
     * Opens the restore chooser and clicks every item whose text equals name; none is clicked if
     * no backup has that name. It then presses the positive button of whichever dialog is latest,
     * so the step works whether picking an item opens a confirmation or only selects it. Both
     * settle calls let the work started by a click finish before the caller asserts.
     */
    private void restore(SettingsActivity screen, String name) {
        screen.findViewById(R.id.btn_restore_backup).performClick();
        settle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(chooser).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(name)) shadowOf(chooser).clickOnItem(i);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * The export holds 45 focus minutes and the Kept plan. Afterwards the live data diverges: a
     * scheduled later task is added, Kept is deleted and focus becomes 50. Every restored value
     * therefore differs from the live one, so a restore can be told apart from no change.
     */
    @Test
    public void exportThenRestoreSwapsDataSettingsAndReminders() throws Exception {
        TaskRecord kept = addTask("Kept plan", "10:00");
        SettingsStore store = app.settingsStore;
        store.setPomodoroFocusMinutes(45);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settle();

        screen.findViewById(R.id.btn_export_backup).performClick();
        // A denied answer must toast the failure and write nothing, so no backup is listed before
        // the second, granted attempt.
        answerPermission(screen, PackageManager.PERMISSION_DENIED);
        assertEquals("未获得存储权限", ShadowToast.getTextOfLatestToast());
        assertTrue(BackupHelper.listBackups().isEmpty());
        screen.findViewById(R.id.btn_export_backup).performClick();
        answerPermission(screen, PackageManager.PERMISSION_GRANTED);
        List<File> backups = BackupHelper.listBackups();
        assertEquals(1, backups.size());
        File backup = backups.get(0);
        assertEquals("已导出：" + backup.getName(), ShadowToast.getTextOfLatestToast());
        // Settings go to a separate file derived from the backup, and the screen's hint must
        // already report the new count of one.
        assertTrue(BackupHelper.getSettingsFile(backup).isFile());
        assertTrue(((TextView) screen.findViewById(R.id.tv_backup_hint)).getText().toString().endsWith("已有备份 1 个"));

        TaskRecord later = addTask("Added after backup", "11:00");
        ReminderScheduler.scheduleReminder(app, later);
        app.planRepository.deleteTask(kept.taskId);
        store.setPomodoroFocusMinutes(50);
        // Both reminder instants are parsed to millis, the unit of the trigger times that
        // alarmTimes returns.
        long keptAt = DateUtils.parseDateTime(kept.reminderTime);
        long laterAt = DateUtils.parseDateTime(later.reminderTime);
        // A file with a .db name but text content, backdated one minute before the real backup so
        // the two carry distinct times. restore picks it by name, not by list position.
        File broken = new File(BackupHelper.getBackupDirectory(), "Broken.db");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a database".getBytes("UTF-8"));
        }
        broken.setLastModified(backup.lastModified() - 60_000);

        // The broken file must fail without touching anything: the later task still exists and
        // focus minutes stay at 50.
        restore(screen, "Broken.db");
        assertEquals("恢复失败", ShadowToast.getTextOfLatestToast());
        assertNotNull(app.planRepository.findTaskById(later.taskId));
        assertEquals(50, store.getPomodoroFocusMinutes());

        // Before the good restore only the later reminder is scheduled, because Kept was deleted.
        // Afterwards the two swap, so restore schedules reminders from the restored rows and drops
        // those of the rows it replaced.
        assertTrue(alarmTimes().contains(laterAt));
        assertFalse(alarmTimes().contains(keptAt));
        restore(screen, backup.getName());
        assertEquals("恢复成功", ShadowToast.getTextOfLatestToast());
        assertEquals("Kept plan", app.planRepository.findTaskById(kept.taskId).title);
        assertNull(app.planRepository.findTaskById(later.taskId));
        assertEquals(45, store.getPomodoroFocusMinutes());
        // The open screen's label must show the restored value as well, not only the store.
        assertEquals("45 分钟", ((TextView) screen.findViewById(R.id.tv_pomodoro_focus_minutes_value)).getText().toString());
        assertTrue(alarmTimes().contains(keptAt));
        assertFalse(alarmTimes().contains(laterAt));
    }

    /**
     * Export must capture every kind of setting: integers including -1 for auto-clean days,
     * booleans, a time string, a ringtone URI holding a '|' that must come back verbatim, and a
     * section's expanded state.
     */
    @Test
    public void settingsFileRoundTripRestoresEachSetting() {
        SettingsStore store = app.settingsStore;
        store.setHomeViewMode(1);
        store.setAutoCleanEnabled(false);
        store.setAutoCleanDays(-1);
        store.setDefaultReminderTime("06:30");
        store.setPomodoroFocusMinutes(50);
        store.setPomodoroBreakMinutes(12);
        store.setPomodoroSoundEnabled(false);
        store.setPomodoroVibrateEnabled(false);
        store.setPomodoroRingtoneUri("content://tones/a|b");
        store.setSectionExpanded("today", false);
        // Only the directory is created; the .db file itself never exists, and exportSettings
        // still succeeds.
        BackupHelper.getBackupDirectory().mkdirs();
        File backup = new File(BackupHelper.getBackupDirectory(), "MinePlan_x.db");
        // The settings file takes the backup's base name with a .settings extension, so
        // MinePlan_x.db gives MinePlan_x.settings.
        assertEquals("MinePlan_x.settings", BackupHelper.exportSettings(app, backup).getName());

        // Every setting is changed after export, including the ringtone to null. The week section
        // is collapsed only now, so it never appears in the file.
        store.setHomeViewMode(2);
        store.setAutoCleanEnabled(true);
        store.setAutoCleanDays(3);
        store.setDefaultReminderTime("22:00");
        store.setPomodoroFocusMinutes(25);
        store.setPomodoroBreakMinutes(5);
        store.setPomodoroSoundEnabled(true);
        store.setPomodoroVibrateEnabled(true);
        store.setPomodoroRingtoneUri(null);
        store.setSectionExpanded("today", true);
        store.setSectionExpanded("week", false);
        // importSettings must return true and put back each exported value. week reading expanded
        // afterwards shows that a section state set after the export does not survive the import.
        assertTrue(BackupHelper.importSettings(app, backup));

        assertEquals(1, store.getHomeViewMode());
        assertFalse(store.isAutoCleanEnabled());
        assertEquals(-1, store.getAutoCleanDays());
        assertEquals("06:30", store.getDefaultReminderTime());
        assertEquals(50, store.getPomodoroFocusMinutes());
        assertEquals(12, store.getPomodoroBreakMinutes());
        assertFalse(store.isPomodoroSoundEnabled());
        assertFalse(store.isPomodoroVibrateEnabled());
        assertEquals("content://tones/a|b", store.getPomodoroRingtoneUri());
        assertFalse(store.isSectionExpanded("today", true));
        assertTrue(store.isSectionExpanded("week", true));
    }

    /**
     * Each bad file must make restoreBackup return false and leave the live task in place. Only a
     * version 5 file whose plan_task table has all 24 columns is accepted, and it replaces the
     * live rows entirely.
     */
    @Test
    public void restoreRefusesFilesThatAreNotValidBackups() {
        TaskRecord live = addTask("Live plan", "09:00");
        File dir = BackupHelper.getBackupDirectory();
        dir.mkdirs();
        List<File> bad = new ArrayList<>();
        bad.add(new File(dir, "missing.db"));
        // The 24 column names of the current plan_task table, left without types, which SQLite
        // allows; since the good file passes, column types are not part of the check.
        String fullTable = "CREATE TABLE plan_task (task_id, task_title, task_note, scope_type,"
                + " scope_anchor_date, scope_start_date, scope_end_date, due_date, reminder_flag,"
                + " reminder_time, repeat_type, repeat_end_date, repeat_rolled_flag, repeat_chain_id,"
                + " completed_flag, completed_time, cancelled_flag, cancelled_time, goal_id,"
                + " importance_flag, urgency_flag, habit_flag, create_time, update_time)";
        // The same columns with user_version 0 or 6 are refused, so the version alone can fail a
        // file whose table is correct.
        bad.add(database(dir, "version0.db", 0, fullTable));
        bad.add(database(dir, "version6.db", 6, fullTable));
        // A version 5 file with no plan_task is refused, and so is one whose plan_task lacks only
        // habit_flag.
        bad.add(database(dir, "notable.db", 5, "CREATE TABLE other (x)"));
        bad.add(database(dir, "nocolumn.db", 5, fullTable.replace(" habit_flag,", "")));
        for (File f : bad) {
            assertFalse(f.getName(), BackupHelper.restoreBackup(app, app.database, f));
            assertEquals(f.getName(), "Live plan", app.planRepository.findTaskById(live.taskId).title);
        }
        File good = database(dir, "good.db", 5, fullTable);
        assertTrue(BackupHelper.restoreBackup(app, app.database, good));
        // The good file's plan_task is empty, so once it replaces the live data the live task is
        // gone.
        assertNull(app.planRepository.findTaskById(live.taskId));
    }

    /**
     * Writes a SQLite file holding one statement's schema and the given user_version. It is closed
     * so the file is complete on disk before restoreBackup reads it.
     */
    private static File database(File dir, String name, int version, String sql) {
        File f = new File(dir, name);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL(sql);
        db.setVersion(version);
        db.close();
        return f;
    }
}
