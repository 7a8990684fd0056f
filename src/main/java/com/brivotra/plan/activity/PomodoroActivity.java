/*
 * Runs a countdown that alternates a focus phase and a break phase for one task, whose title comes
 * from the "extra_task_id" extra. The countdown lives in two fields: remainingMillis holds the
 * time left while paused, and endMillis holds an elapsedRealtime deadline while running.
 * currentRemainingMillis chooses between them. A Handler re-runs onTick about every 250 ms until
 * the deadline passes, and then switchPhase rings the alerts and leaves the next phase paused for
 * the user to start. updateViews redraws the screen and keeps the ongoing notification in step,
 * while durations and alert toggles are read from and written back to settingsDao.
 */
package com.brivotra.plan.activity;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.model.TaskRecord;
import app.store.NotificationHelper;

import com.brivotra.plan.R;

import java.util.Locale;

/**
 * Single-task Pomodoro timer alternating focus and break phases. While running, a notification
 * mirrors the remaining time, and each phase end triggers the configured vibration and alert sound.
 */
public class PomodoroActivity extends BaseActivity {

    /**
     * Bundle keys under which onSaveInstanceState stores the phase, the time left and the run flag
     * for onCreate to restore.
     */
    private static final String STATE_PHASE = "pomodoro_phase";
    private static final String STATE_REMAINING = "pomodoro_remaining";
    private static final String STATE_RUNNING = "pomodoro_running";

    /**
     * tickRunnable is the only callback ever posted, so removeCallbacks(tickRunnable) cancels any
     * pending tick before a new one is posted or the activity ends.
     */
    private final Handler handler = new Handler();
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    private TextView taskTitleView;
    private TextView phaseView;
    private TextView timeView;
    private Button toggleButton;
    private TextView focusChip;
    private TextView breakChip;
    private CheckBox vibrateCheck;
    private CheckBox soundCheck;
    private Vibrator vibrator;
    /**
     * vibrator and player are set only while an alert is sounding, so stopAlerts can tell whether
     * anything needs cancelling or releasing.
     */
    private MediaPlayer player;

    /** 0 = focus, 1 = break. */
    private int phase = 0;
    /**
     * Phase lengths in minutes, loaded from settingsDao in onCreate and changed and stored back by
     * the picker dialogs; phaseDuration converts them to milliseconds.
     */
    private int focusMinutes;
    private int breakMinutes;
    /**
     * True from startTimer until a pause, reset or phase end; it decides whether endMillis or
     * remainingMillis is the live value.
     */
    private boolean running;

    /** Millis left in the current phase; valid while paused. */
    private long remainingMillis;
    /** Elapsed-realtime deadline; valid while running. */
    private long endMillis;
    /** Text currently shown in the notification, to avoid re-posting it when unchanged. */
    private String notificationText;

    /** Formats milliseconds as mm:ss. */
    private static String formatTime(long millis) {
        // Rounds up to whole seconds so the display never shows 00:00 while time is left: 59001 ms
        // gives (59001 + 999) / 1000 = 60 s, shown as 01:00, while exactly 59000 ms shows 00:59.
        long totalSeconds = (millis + 999) / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        // Locale.US keeps the digits in ASCII whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pomodoro);

        taskTitleView = findViewById(R.id.tv_pomodoro_task);
        phaseView = findViewById(R.id.tv_pomodoro_phase);
        timeView = findViewById(R.id.tv_pomodoro_time);
        toggleButton = findViewById(R.id.btn_pomodoro_toggle);
        Button resetButton = findViewById(R.id.btn_pomodoro_reset);
        focusChip = findViewById(R.id.tv_pomodoro_focus_chip);
        breakChip = findViewById(R.id.tv_pomodoro_break_chip);
        vibrateCheck = findViewById(R.id.cb_pomodoro_vibrate);
        soundCheck = findViewById(R.id.cb_pomodoro_sound);
        // The checkboxes start from the stored preferences and write every change straight back,
        // so startAlerts, which rereads settingsDao, always follows the current boxes.
        vibrateCheck.setChecked(settingsDao.isPomodoroVibrateEnabled());
        soundCheck.setChecked(settingsDao.isPomodoroSoundEnabled());
        vibrateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsDao.setPomodoroVibrateEnabled(isChecked);
            }
        });
        soundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsDao.setPomodoroSoundEnabled(isChecked);
            }
        });

        setupActionBar();
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.title_pomodoro);
        }

        // The durations must be loaded before phaseDuration is used; the starting remainingMillis
        // is the full focus length and is overwritten if saved state exists.
        focusMinutes = settingsDao.getPomodoroFocusMinutes();
        breakMinutes = settingsDao.getPomodoroBreakMinutes();
        remainingMillis = phaseDuration(phase);

        // An absent extra defaults to 0, and any non-positive id skips the lookup; both that case
        // and a lookup returning null show the no-task text.
        long taskId = getIntent().getLongExtra("extra_task_id", 0L);
        TaskRecord task = taskId > 0 ? planDao.findTaskById(taskId) : null;
        taskTitleView.setText(task == null ? getString(R.string.pomodoro_no_task) : task.title);

        // The saved remaining time was already taken from the live deadline by
        // currentRemainingMillis, so it can be restored as it is.
        if (savedInstanceState != null) {
            phase = savedInstanceState.getInt(STATE_PHASE, 0);
            remainingMillis = savedInstanceState.getLong(STATE_REMAINING, phaseDuration(phase));
            running = savedInstanceState.getBoolean(STATE_RUNNING, false);
            if (running) {
                // Rebase the running countdown onto the current clock epoch.
                endMillis = SystemClock.elapsedRealtime() + remainingMillis;
            }
        }

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTimer();
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTimer();
            }
        });
        focusChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFocusMinutes();
            }
        });
        breakChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickBreakMinutes();
            }
        });

        // Views are drawn only after state is restored, so the labels, button text and
        // notification match the restored phase; a timer restored as running also takes back its
        // screen flag and ticking.
        updateChips();
        updateViews();
        if (running) {
            setKeepScreenOn(true);
            scheduleTick();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticking, silences alerts, clears the screen flag and removes the notification, so
        // nothing outlives the activity.
        handler.removeCallbacks(tickRunnable);
        stopAlerts();
        setKeepScreenOn(false);
        NotificationHelper.cancelPomodoro(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch anywhere silences a ringing alert before the event reaches the views; the event
        // is still dispatched as usual.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            stopAlerts();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PHASE, phase);
        // Saves the live time left rather than the field, because while running remainingMillis
        // can lag the deadline by up to one tick.
        outState.putLong(STATE_REMAINING, currentRemainingMillis());
        outState.putBoolean(STATE_RUNNING, running);
    }

    /**
     * Flips between running and paused, then refreshes the views, which also posts or cancels the
     * notification.
     */
    private void toggleTimer() {
        if (running) {
            pauseTimer();
        } else {
            startTimer();
        }
        updateViews();
    }

    private void startTimer() {
        // A zero or negative leftover restarts the current phase at its full length instead of
        // ending it at once.
        if (remainingMillis <= 0) {
            remainingMillis = phaseDuration(phase);
        }
        // Starting the timer silences any alert still ringing.
        stopAlerts();
        running = true;
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes; for
        // example, 25 minutes left at realtime 1,000,000 sets endMillis to 2,500,000.
        endMillis = SystemClock.elapsedRealtime() + remainingMillis;
        setKeepScreenOn(true);
        scheduleTick();
        updateChips();
    }

    private void pauseTimer() {
        // The time left is frozen from the deadline before the tick is cancelled; from here on,
        // remainingMillis is the live value.
        remainingMillis = currentRemainingMillis();
        running = false;
        handler.removeCallbacks(tickRunnable);
        setKeepScreenOn(false);
        updateChips();
    }

    private void resetTimer() {
        running = false;
        handler.removeCallbacks(tickRunnable);
        // Reset should not keep an alert ringing.
        stopAlerts();
        // Only the time returns to the full length; the current phase stays as it is.
        remainingMillis = phaseDuration(phase);
        setKeepScreenOn(false);
        updateViews();
        updateChips();
    }

    /** Remaining time for the live countdown, regardless of run state. */
    private long currentRemainingMillis() {
        if (running) {
            // Clamped at zero, so a deadline that passed before the next tick never yields a
            // negative time.
            long left = endMillis - SystemClock.elapsedRealtime();
            return left < 0 ? 0 : left;
        }
        return remainingMillis;
    }

    private void scheduleTick() {
        // Removing first keeps at most one pending tick, even when this is called repeatedly.
        handler.removeCallbacks(tickRunnable);
        handler.postDelayed(tickRunnable, 250L);
    }

    private void onTick() {
        // Once the deadline has passed the phase switches at once; otherwise the display updates,
        // and another tick is posted 250 ms later while the timer still runs.
        long left = endMillis - SystemClock.elapsedRealtime();
        if (left <= 0) {
            switchPhase();
            return;
        }
        remainingMillis = left;
        updateViews();
        if (running) {
            handler.postDelayed(tickRunnable, 250L);
        }
    }

    private void switchPhase() {
        handler.removeCallbacks(tickRunnable);
        running = false;
        setKeepScreenOn(false);
        // Sound the alert for the phase that just ended.
        startAlerts();
        // Advancing to the next phase pauses on it and waits for the user to start.
        String message;
        // The end of a focus phase leads to a break whose toast includes breakMinutes; the end of
        // a break returns to focus, each at full length.
        if (phase == 0) {
            phase = 1;
            remainingMillis = phaseDuration(1);
            message = getString(R.string.toast_focus_break_start, breakMinutes);
        } else {
            phase = 0;
            remainingMillis = phaseDuration(0);
            message = getString(R.string.toast_break_end);
        }
        showToast(message);
        // running is already false here, so updateViews cancels the notification posted during the
        // phase.
        updateViews();
        updateChips();
    }

    /**
     * Any phase other than 0 uses the break length; 25 focus minutes give 25 * 60 * 1000 =
     * 1,500,000 ms, computed in long arithmetic.
     */
    private long phaseDuration(int p) {
        int minutes = p == 0 ? focusMinutes : breakMinutes;
        return minutes * 60L * 1000L;
    }

    private void pickFocusMinutes() {
        // Ignored while running, matching the disabled chips, so a duration never changes under a
        // live deadline.
        if (running) {
            return;
        }
        MinutePickerDialog.show(this, getString(R.string.pomodoro_focus_minutes_title),
                focusMinutes, new MinutePickerDialog.OnMinuteSelectedListener() {
                    @Override
                    public void onMinuteSelected(int minutes) {
                        focusMinutes = minutes;
                        settingsDao.setPomodoroFocusMinutes(minutes);
                        // A new focus length resets the countdown only when focus is the current
                        // phase, and it discards any partly used time; a paused break keeps its
                        // time left.
                        if (phase == 0) {
                            remainingMillis = phaseDuration(0);
                            updateViews();
                        }
                        updateChips();
                    }
                });
    }

    private void pickBreakMinutes() {
        if (running) {
            return;
        }
        MinutePickerDialog.show(this, getString(R.string.pomodoro_break_minutes_title),
                breakMinutes, new MinutePickerDialog.OnMinuteSelectedListener() {
                    @Override
                    public void onMinuteSelected(int minutes) {
                        breakMinutes = minutes;
                        settingsDao.setPomodoroBreakMinutes(minutes);
                        // Likewise, a new break length resets the time only when the break is the
                        // current phase.
                        if (phase == 1) {
                            remainingMillis = phaseDuration(1);
                            updateViews();
                        }
                        updateChips();
                    }
                });
    }

    private void startAlerts() {
        // Stops any earlier alert first, so at most one vibration and one player run at a time;
        // each part fails silently and is kept in a field only once it has started.
        stopAlerts();
        if (settingsDao.isPomodoroVibrateEnabled()) {
            Vibrator v = null;
            try {
                v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    // Pattern: wait 0 ms, vibrate 600 ms, pause 600 ms, repeating from index 0
                    // until cancel is called.
                    v.vibrate(new long[]{0, 600, 600}, 0);
                    vibrator = v;
                }
            } catch (Exception ignored) {
            }
        }
        if (settingsDao.isPomodoroSoundEnabled()) {
            MediaPlayer p = null;
            try {
                p = new MediaPlayer();
                // Plays on the alarm stream and loops until stopAlerts; prepare is synchronous,
                // and a failure at any step releases the half-built player without storing it.
                p.setAudioStreamType(AudioManager.STREAM_ALARM);
                p.setDataSource(this, ringtoneUri());
                p.setLooping(true);
                p.prepare();
                p.start();
                player = p;
            } catch (Exception ignored) {
                if (p != null) {
                    try {
                        p.release();
                    } catch (Exception ignored2) {
                    }
                }
            }
        }
    }

    private void stopAlerts() {
        // Each call is wrapped on its own, so a failing cancel, stop or release still clears the
        // field, and later calls then do nothing.
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception ignored) {
            }
            vibrator = null;
        }
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
    }

    private Uri ringtoneUri() {
        String stored = settingsDao.getPomodoroRingtoneUri();
        // A non-empty stored URI wins; otherwise the default alarm tone is used, or the default
        // notification tone when there is no alarm default.
        if (stored != null && stored.length() > 0) {
            return Uri.parse(stored);
        }
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        return uri != null ? uri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    private void updateChips() {
        focusChip.setText(getString(R.string.pomodoro_chip_focus, focusMinutes));
        breakChip.setText(getString(R.string.pomodoro_chip_break, breakMinutes));
        // Durations can only change while paused; lock the chips while the timer runs.
        focusChip.setEnabled(!running);
        breakChip.setEnabled(!running);
    }

    /**
     * Shows remainingMillis, which onTick keeps current, and passes the same mm:ss text to the
     * notification.
     */
    private void updateViews() {
        phaseView.setText(phase == 0
                ? R.string.pomodoro_phase_focus : R.string.pomodoro_phase_break);
        String text = formatTime(remainingMillis);
        timeView.setText(text);
        toggleButton.setText(running ? R.string.btn_pomodoro_pause : R.string.btn_pomodoro_start);
        updateNotification(text);
    }

    /** Mirrors the countdown in a notification; cancels it once the timer is idle. */
    private void updateNotification(String text) {
        // notificationText holds what was last posted: while running, the notification is reposted
        // only when the text changes, so about once a second, and once the timer is idle it is
        // cancelled one time and then left alone.
        String next;
        if (running) {
            String phaseLabel = phase == 0
                    ? getString(R.string.pomodoro_phase_focus)
                    : getString(R.string.pomodoro_phase_break);
            next = getString(R.string.pomodoro_notification_text, text);
            if (!next.equals(notificationText)) {
                NotificationHelper.showPomodoroNotification(this,
                        getString(R.string.pomodoro_notification_title, phaseLabel), next);
            }
        } else if (notificationText != null) {
            NotificationHelper.cancelPomodoro(this);
            next = null;
        } else {
            next = null;
        }
        notificationText = next;
    }

    /**
     * The display is kept awake only while the countdown runs.
     */
    private void setKeepScreenOn(boolean keep) {
        if (keep) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
