/*
 * Presents the app's settings and writes each change to settingsDao as soon as the user makes it,
 * with text and enabled states updated to match. In onCreate, views are found, spinner adapters
 * are built, and stored values are loaded before the listeners are bound. Backup export and
 * restore both go through runWithStoragePermission. When permission has to be asked for, the
 * action waits in pendingPermissionAction, which is kept in the saved state across recreation.
 * File work runs on plain threads, and every main-thread callback checks isFinishing first.
 * Restore runs as: list loader, chooser dialog, confirm dialog, then a worker that restores the
 * database, imports settings and reschedules reminders.
 */
package com.brivotra.plan.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import app.model.TaskRecord;
import app.plan.data.BackupHelper;
import app.plan.data.ReminderScheduler;
import app.plan.data.SettingsStore;
import app.store.DateUtils;
import app.util.DayConstants;

import com.brivotra.plan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BaseActivity {
    private Spinner homeViewModeSpinner;
    private CheckBox autoCleanCheck;
    private Spinner autoCleanDaysSpinner;
    private TextView defaultReminderText;
    private TextView focusMinutesText;
    private TextView breakMinutesText;
    private CheckBox soundCheck;
    private TextView ringtoneText;
    private TextView backupHintText;
    /** 申请存储权限后需要继续执行的动作（{@link #ACTION_EXPORT} / {@link #ACTION_RESTORE} / 0），仅在等待权限结果时非 0。 */
    private int pendingPermissionAction = 0;

    /**
     * Spinner position maps directly to these mode values: setupSpinners builds the labels in this
     * order, and bindListeners indexes this array by position.
     */
    private final int[] homeViewModes = {0, 1, 2};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        homeViewModeSpinner = findViewById(R.id.sp_home_view_mode);
        autoCleanCheck = findViewById(R.id.cb_auto_clean_enabled);
        autoCleanDaysSpinner = findViewById(R.id.sp_auto_clean_days);
        defaultReminderText = findViewById(R.id.tv_default_reminder_time_value);
        focusMinutesText = findViewById(R.id.tv_pomodoro_focus_minutes_value);
        breakMinutesText = findViewById(R.id.tv_pomodoro_break_minutes_value);
        soundCheck = findViewById(R.id.cb_pomodoro_sound_enabled);
        ringtoneText = findViewById(R.id.tv_pomodoro_ringtone_value);
        backupHintText = findViewById(R.id.tv_backup_hint);

        setupActionBar();
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.title_settings);
        }

        // Brings back an action that was waiting for a permission answer when the activity was
        // recreated, so the result delivered to the new instance still runs it.
        if (savedInstanceState != null) {
            pendingPermissionAction = savedInstanceState.getInt(KEY_PENDING_STORAGE, 0);
        }

        // Adapters must exist before loadPreferences sets selections. Values are loaded before
        // listeners are bound, so the setChecked calls during loading do not go through the
        // write-back listeners.
        setupSpinners();
        loadPreferences();
        bindListeners();
        updateBackupHint();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE_PERMISSION) {
            return;
        }
        // Read and cleared before the grant check, so a denial also drops the waiting action.
        int action = pendingPermissionAction;
        pendingPermissionAction = 0;
        // Both requested permissions must be granted. An empty result array, as when the request
        // is interrupted, counts as denied.
        boolean granted = grantResults.length >= 2
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            performBackupAction(action);
        } else {
            showToast(getString(R.string.toast_storage_permission_denied));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PENDING_STORAGE, pendingPermissionAction);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled picker and a missing result intent.
        if (requestCode != REQUEST_RINGTONE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // A null pick leaves the stored ringtone unchanged.
        if (uri == null) {
            return;
        }
        settingsDao.setPomodoroRingtoneUri(uri.toString());
        updateRingtoneName();
    }

    /**
     * Linear search that returns the first matching index. A stored value not in the array falls
     * back to index 0, so the spinner shows its first entry: searching for 5 in {0, 1, 2} returns
     * 0.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return 0;
    }

    private void setupSpinners() {
        List<String> homeViewModeValues = new ArrayList<>();
        for (int i = 0; i < homeViewModes.length; i++) {
            homeViewModeValues.add(SettingsStore.getHomeViewLabel(this, homeViewModes[i]));
        }
        homeViewModeSpinner.setAdapter(createAdapter(homeViewModeValues));

        List<String> autoCleanDayValues = new ArrayList<>();
        // This label list and the position lookups in loadPreferences and bindListeners all use
        // DayConstants.autoCleanDayOptions, so spinner positions stay aligned with the day values.
        for (int i = 0; i < DayConstants.autoCleanDayOptions.length; i++) {
            autoCleanDayValues.add(SettingsStore.getAutoCleanLabel(this, DayConstants.autoCleanDayOptions[i]));
        }
        autoCleanDaysSpinner.setAdapter(createAdapter(autoCleanDayValues));
    }

    private ArrayAdapter<String> createAdapter(List<String> values) {
        // The spinner_item layout must contain a view with android.R.id.text1, where the adapter
        // writes each label.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, android.R.id.text1, values);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        return adapter;
    }

    private void loadPreferences() {
        homeViewModeSpinner.setSelection(indexOf(homeViewModes, settingsDao.getHomeViewMode()));
        autoCleanCheck.setChecked(settingsDao.isAutoCleanEnabled());
        autoCleanDaysSpinner.setSelection(indexOf(DayConstants.autoCleanDayOptions, settingsDao.getAutoCleanDays()));
        // Enables the interval spinner only while the auto-clean box, just set from the stored
        // flag, is checked.
        updateAutoCleanEnabled();
        defaultReminderText.setText(settingsDao.getDefaultReminderTime());
        updatePomodoroMinutes();
        soundCheck.setChecked(settingsDao.isPomodoroSoundEnabled());
        updateRingtoneName();
        // Runs after soundCheck is set, because the ringtone enabled state is read from that
        // checkbox.
        updateRingtoneEnabled();
    }

    private void bindListeners() {
        homeViewModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                // The position is always within homeViewModes because the adapter was built from
                // the same array.
                settingsDao.setHomeViewMode(homeViewModes[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        autoCleanCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored value is written first; the spinner's enabled state is then read back
                // from the checkbox.
                settingsDao.setAutoCleanEnabled(isChecked);
                updateAutoCleanEnabled();
            }
        });

        autoCleanDaysSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                // Stores the interval value at that position, not the position itself.
                settingsDao.setAutoCleanDays(DayConstants.autoCleanDayOptions[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        setClickListeners(R.id.row_default_reminder_time, R.id.btn_pick_default_reminder_time, new Runnable() {
            @Override
            public void run() {
                showTimePicker();
            }
        });

        setClickListeners(R.id.row_pomodoro_focus_minutes, R.id.btn_pick_pomodoro_focus_minutes, new Runnable() {
            @Override
            public void run() {
                showFocusMinutesPicker();
            }
        });

        setClickListeners(R.id.row_pomodoro_break_minutes, R.id.btn_pick_pomodoro_break_minutes, new Runnable() {
            @Override
            public void run() {
                showBreakMinutesPicker();
            }
        });

        soundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the flag, then enables or dims the ringtone controls to match.
                settingsDao.setPomodoroSoundEnabled(isChecked);
                updateRingtoneEnabled();
            }
        });

        setClickListeners(R.id.row_pomodoro_ringtone, R.id.btn_pick_pomodoro_ringtone, new Runnable() {
            @Override
            public void run() {
                pickRingtone();
            }
        });

        findViewById(R.id.btn_export_backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runWithStoragePermission(ACTION_EXPORT);
            }
        });

        findViewById(R.id.btn_restore_backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runWithStoragePermission(ACTION_RESTORE);
            }
        });
    }

    private void runWithStoragePermission(int action) {
        // Android 6.0 及以上需先取得存储读写权限。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            // Remembered so onRequestPermissionsResult can run the action once the user answers;
            // onSaveInstanceState keeps it across recreation.
            pendingPermissionAction = action;
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_STORAGE_PERMISSION);
            return;
        }
        // Reached below API 23, or when both permissions are already held; the action runs right
        // away.
        performBackupAction(action);
    }

    /**
     * Any other value, such as the cleared 0, does nothing.
     */
    private void performBackupAction(int action) {
        if (action == ACTION_EXPORT) {
            exportBackup();
        } else if (action == ACTION_RESTORE) {
            showRestoreChooser();
        }
    }

    private void exportBackup() {
        // Application context for the worker thread, which may outlive this activity.
        final Context appContext = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Settings are exported alongside the database only after the database export
                // returns a file. There are three outcomes: the database export failed; both
                // exports succeeded, and the toast names the file; or the database was written but
                // the settings export failed.
                final File backupFile = BackupHelper.exportBackup(appContext, dataStore);
                final String message;
                if (backupFile == null) {
                    message = getString(R.string.toast_export_failed);
                } else if (BackupHelper.exportSettings(appContext, backupFile) != null) {
                    message = getString(R.string.toast_exported, backupFile.getName());
                } else {
                    message = getString(R.string.toast_export_settings_failed);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        showToast(message);
                        // Refreshes the backup count so a newly written file is included.
                        updateBackupHint();
                    }
                });
            }
        }).start();
    }

    private void showTimePicker() {
        // The parseTime result is read as [hour, minute]; a null result falls back to the default
        // below.
        int[] time = DateUtils.parseTime(settingsDao.getDefaultReminderTime());
        int hour;
        int minute;
        if (time != null) {
            hour = time[0];
            minute = time[1];
        } else {
            // 未设置或无法解析时默认 09:00
            hour = 9;
            minute = 0;
        }
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                // Zero-padded 24-hour text formatted with Locale.US, so the digits stay ASCII
                // whatever the device locale: 7 and 5 become "07:05". The same text is stored and
                // displayed, and showTimePicker parses it back the next time.
                String value = String.format(Locale.US, "%02d:%02d", hourOfDay, minuteOfHour);
                settingsDao.setDefaultReminderTime(value);
                defaultReminderText.setText(value);
            }
        }, hour, minute, true).show();
    }

    private void showBreakMinutesPicker() {
        // The picker opens at the stored break minutes. A selection is saved, and both minute
        // labels are redrawn from the store.
        MinutePickerDialog.show(this, getString(R.string.pomodoro_break_minutes_title), settingsDao.getPomodoroBreakMinutes(), new MinutePickerDialog.OnMinuteSelectedListener() {
            @Override
            public void onMinuteSelected(int minute) {
                settingsDao.setPomodoroBreakMinutes(minute);
                updatePomodoroMinutes();
            }
        });
    }

    private void showFocusMinutesPicker() {
        // Same flow as the break picker, but for focus minutes.
        MinutePickerDialog.show(this, getString(R.string.pomodoro_focus_minutes_title), settingsDao.getPomodoroFocusMinutes(), new MinutePickerDialog.OnMinuteSelectedListener() {
            @Override
            public void onMinuteSelected(int minute) {
                settingsDao.setPomodoroFocusMinutes(minute);
                updatePomodoroMinutes();
            }
        });
    }

    private void pickRingtone() {
        // Starts from the system's default alarm sound. A non-empty stored URI replaces it, so the
        // picker highlights the current choice.
        Uri current = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        String saved = settingsDao.getPomodoroRingtoneUri();
        if (saved != null && saved.length() > 0) {
            current = Uri.parse(saved);
        }
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.label_pomodoro_ringtone));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        // The silent option is hidden, so a successful pick returns a URI; onActivityResult still
        // ignores null.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current);
        // The pick comes back through onActivityResult under REQUEST_RINGTONE.
        startActivityForResult(intent, REQUEST_RINGTONE);
    }

    private void updateAutoCleanEnabled() {
        autoCleanDaysSpinner.setEnabled(autoCleanCheck.isChecked());
    }

    private void updateBackupHint() {
        // Listing backups reads storage, so it runs off the main thread. The hint shows the backup
        // directory path and the number of backups.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int count = BackupHelper.listBackups().size();
                final String dirPath = BackupHelper.getBackupDirectory().getAbsolutePath();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        backupHintText.setText(getString(R.string.backup_hint, dirPath, count));
                    }
                });
            }
        }).start();
    }

    private void updatePomodoroMinutes() {
        focusMinutesText.setText(getString(R.string.pomodoro_minutes_value, settingsDao.getPomodoroFocusMinutes()));
        breakMinutesText.setText(getString(R.string.pomodoro_minutes_value, settingsDao.getPomodoroBreakMinutes()));
    }

    private void updateRingtoneName() {
        String uri = settingsDao.getPomodoroRingtoneUri();
        String name = null;
        // Falls back to the default label when no URI is stored, when the ringtone cannot be
        // resolved, when the lookup throws, or when its title is empty.
        if (uri != null && uri.length() > 0) {
            try {
                Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(uri));
                if (ringtone != null) {
                    name = ringtone.getTitle(this);
                }
            } catch (Exception ignored) {
                name = null;
            }
        }
        if (name == null || name.length() == 0) {
            name = getString(R.string.pomodoro_ringtone_default);
        }
        ringtoneText.setText(name);
    }

    private void updateRingtoneEnabled() {
        // The ringtone row and button are enabled only while sound is on. The value text and
        // chevron are also dimmed to half opacity.
        boolean enabled = soundCheck.isChecked();
        findViewById(R.id.row_pomodoro_ringtone).setEnabled(enabled);
        findViewById(R.id.btn_pick_pomodoro_ringtone).setEnabled(enabled);
        ringtoneText.setAlpha(enabled ? 1.0F : 0.5F);
        findViewById(R.id.tv_pomodoro_ringtone_chevron).setAlpha(enabled ? 1.0F : 0.5F);
    }

    private void showRestoreChooser() {
        // Listing runs on a worker thread. BackupListLoader then posts BackupChooserDialog to the
        // main thread, which shows either the list or a no-backup toast.
        new Thread(new BackupListLoader(this)).start();
    }

    private void confirmRestore(final File file) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_restore_confirm_title)
                .setMessage(getString(R.string.dialog_restore_confirm_message, file.getName()))
                .setPositiveButton(R.string.btn_restore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Application context for the worker thread, which may outlive this
                        // activity.
                        final Context appContext = getApplicationContext();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 恢复前先记下现有任务，以便恢复后取消它们的旧提醒。
                                final List<TaskRecord> snapshot = loadUpcomingReminderTasks();
                                // If the database restore fails, nothing else runs: settings, the
                                // day refresh and the reminders are left alone, and only a failure
                                // toast is shown.
                                boolean restored = BackupHelper.restoreBackup(appContext, dataStore, file);
                                if (!restored) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isFinishing()) {
                                                showToast(getString(R.string.toast_restore_failed));
                                            }
                                        }
                                    });
                                    return;
                                }
                                // Only decides which success toast is shown; a failed settings
                                // import does not undo the database restore.
                                final boolean settingsRestored = BackupHelper.importSettings(appContext, file);
                                // Refreshes the repository for today's date before reminders are
                                // rebuilt from it.
                                planDao.rollDueRepeats(DateUtils.today());
                                // 取消旧提醒并为恢复后的任务重排提醒。
                                rescheduleAll(appContext, snapshot);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        // Reloads the controls from the restored settings. The
                                        // listeners are already bound by now, so the setChecked
                                        // calls here write the loaded values back through them.
                                        loadPreferences();
                                        updateBackupHint();
                                        showToast(getString(settingsRestored
                                                ? R.string.toast_restore_success
                                                : R.string.toast_restore_success_no_settings));
                                    }
                                });
                            }
                        }).start();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /** 取消旧快照的提醒后，为恢复后的任务全量重排。 */
    private void rescheduleAll(Context appContext, List<TaskRecord> snapshot) {
        // Cancels the reminders of the tasks recorded before the restore first, since the restored
        // data may no longer contain them. Tasks are then reloaded, so the new schedule comes from
        // restored data.
        for (int i = 0; i < snapshot.size(); i++) {
            ReminderScheduler.cancelTaskReminder(appContext, snapshot.get(i));
        }
        ReminderScheduler.rescheduleAll(appContext, loadUpcomingReminderTasks());
    }

    private List<TaskRecord> loadUpcomingReminderTasks() {
        // The same query is used before and after the restore, so the snapshot and the reschedule
        // list are selected the same way, as of the current time.
        return planDao.listUpcomingReminders(DateUtils.nowDateTime());
    }

    /**
     * Bundle key under which pendingPermissionAction is saved.
     */
    private static final String KEY_PENDING_STORAGE = "settings_pending_storage";
    /**
     * Action codes; 0 means no action is pending.
     */
    private static final int ACTION_EXPORT = 1;
    private static final int ACTION_RESTORE = 2;
    /**
     * Separate request codes tell the permission callback and the ringtone picker result apart.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1001;
    private static final int REQUEST_RINGTONE = 1002;

    /**
     * Maps the tapped item position back to the File at the same index in the list the labels were
     * built from.
     */
    private static class BackupFileClickListener implements DialogInterface.OnClickListener {
        final BackupChooserDialog dialog;

        BackupFileClickListener(BackupChooserDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            BackupChooserDialog chooserDialog = this.dialog;
            chooserDialog.loader.activity.confirmRestore((File) chooserDialog.backups.get(which));
        }
    }

    private static class BackupChooserDialog implements Runnable {
        final BackupListLoader loader;
        /**
         * Raw list of File objects from listBackups; elements are cast when used.
         */
        final List backups;

        BackupChooserDialog(BackupListLoader loader, List backups) {
            this.loader = loader;
            this.backups = backups;
        }

        @Override
        public void run() {
            // Posted from the loader thread, so the screen may have started closing in the
            // meantime; the dialog is not shown then.
            if (loader.activity.isFinishing()) {
                return;
            }
            if (backups.isEmpty()) {
                SettingsActivity activity = loader.activity;
                activity.showToast(activity.getString(R.string.toast_no_backup));
                return;
            }
            // Labels are built in the same order as backups, so the tapped index selects the
            // matching file.
            String[] labels = new String[backups.size()];
            for (int i = 0; i < backups.size(); i++) {
                labels[i] = ((File) backups.get(i)).getName();
            }
            new AlertDialog.Builder(loader.activity)
                    .setTitle(R.string.dialog_select_backup_title)
                    .setItems(labels, new BackupFileClickListener(this))
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show();
        }
    }

    /**
     * Runs on a worker thread: reads the backup list, then hands it to the main thread together
     * with its activity reference.
     */
    private static class BackupListLoader implements Runnable {
        final SettingsActivity activity;

        BackupListLoader(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            final List<File> backups = BackupHelper.listBackups();
            activity.runOnUiThread(new BackupChooserDialog(this, backups));
        }
    }
}
