/*
 * Drives the settings screen through its widgets and dialogs and checks that each change is
 * written straight into the app's SettingsStore. It then finishes and reopens the screen to check
 * that every widget is restored from the store. The helpers all act on the shared screen field,
 * which open() replaces with a fresh SettingsActivity each time. click() and select() advance the
 * main looper after acting, so work that a listener posts has run before the next assertion reads
 * the store. Each open() also builds a new MainActivity, so the second pass sees only the
 * persisted values.
 */
package com.brivotra.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.plan.data.SettingsStore;

import com.brivotra.plan.activity.MainActivity;
import com.brivotra.plan.activity.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class SettingsTest extends AppTestCase {

    /**
     * The activity the helpers act on; only open() assigns it, so after reopening, every lookup
     * goes to the new instance.
     */
    private SettingsActivity screen;

    /**
     * Reaches the settings screen the way a user does, through the main screen's menu, and builds
     * SettingsActivity from the intent that MainActivity actually started, so it gets whatever
     * extras the real navigation passes.
     */
    private SettingsActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        screen = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        return screen;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * Advances the paused main looper by 100 ms of simulated time; tasks posted or delayed within
     * that window run, and anything scheduled later stays queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The looper is idled after setSelection so that any selection callback queued on the main
     * looper has stored the value before the caller asserts.
     */
    private void select(int spinnerId, int position) {
        ((Spinner) screen.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    @Test
    public void eachSettingIsStoredAndShownOnReopening() {
        open();
        SettingsStore store = app.settingsStore;
        // For the home view mode, the spinner position and the stored value are the same number:
        // position 2 is stored as 2.
        select(R.id.sp_home_view_mode, 2);
        assertEquals(2, store.getHomeViewMode());
        // The first click unchecks the box, so auto-clean is on when the screen first opens;
        // turning it off must also disable the days spinner.
        click(R.id.cb_auto_clean_enabled);
        assertFalse(store.isAutoCleanEnabled());
        assertFalse(screen.findViewById(R.id.sp_auto_clean_days).isEnabled());
        // Turned back on so that the reopened screen is expected to show it checked.
        click(R.id.cb_auto_clean_enabled);
        select(R.id.sp_auto_clean_days, 4);
        // The days spinner maps positions to day counts rather than storing the index: position 4
        // is stored as 30 days.
        assertEquals(30, store.getAutoCleanDays());

        click(R.id.row_default_reminder_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set to 7:05 and confirmed with the positive button; the store keeps
        // zero-padded HH:mm, so 7 h 5 min becomes "07:05".
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:05", store.getDefaultReminderTime());

        click(R.id.btn_pick_pomodoro_focus_minutes);
        AlertDialog minutes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Focus minutes are typed into the dialog's text field and take effect only when the
        // positive button is pressed.
        PomodoroTest.find(minutes.getWindow().getDecorView(), EditText.class, null).setText("40");
        minutes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.row_pomodoro_break_minutes);
        minutes = (AlertDialog) ShadowDialog.getLatestDialog();
        // The break-minutes dialog is a list: tapping the "15" entry commits the choice on its
        // own, with no positive button.
        PomodoroTest.find(minutes.getWindow().getDecorView(), TextView.class, "15").performClick();
        assertEquals(40, store.getPomodoroFocusMinutes());
        assertEquals(15, store.getPomodoroBreakMinutes());
        // The value label shows the stored number followed by the unit suffix, so 15 is shown as
        // "15 分钟".
        assertEquals("15 分钟", text(R.id.tv_pomodoro_break_minutes_value));

        click(R.id.btn_pick_pomodoro_ringtone);
        // The ringtone button starts the system ringtone picker for a result; the test reads that
        // request and answers it with a fake content URI below.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // The picked URI is stored as its string form.
        assertEquals(tone.toString(), store.getPomodoroRingtoneUri());
        click(R.id.cb_pomodoro_sound_enabled);
        assertFalse(store.isPomodoroSoundEnabled());
        // Turning sound off disables the ringtone button at once.
        assertFalse(screen.findViewById(R.id.btn_pick_pomodoro_ringtone).isEnabled());

        // The activity is finished so that open() builds a new MainActivity and a new
        // SettingsActivity, and every value checked below must come from the store.
        screen.finish();
        open();
        assertEquals(2, ((Spinner) screen.findViewById(R.id.sp_home_view_mode)).getSelectedItemPosition());
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_auto_clean_enabled)).isChecked());
        assertEquals(4, ((Spinner) screen.findViewById(R.id.sp_auto_clean_days)).getSelectedItemPosition());
        assertEquals("07:05", text(R.id.tv_default_reminder_time_value));
        assertEquals("40 分钟", text(R.id.tv_pomodoro_focus_minutes_value));
        assertEquals("15 分钟", text(R.id.tv_pomodoro_break_minutes_value));
        assertFalse(((CheckBox) screen.findViewById(R.id.cb_pomodoro_sound_enabled)).isChecked());
        // After reopening, it is the enclosing ringtone row that is checked for being disabled,
        // not the button.
        assertFalse(screen.findViewById(R.id.row_pomodoro_ringtone).isEnabled());
        // Turning sound off keeps the previously picked ringtone URI in the store.
        assertEquals(tone.toString(), store.getPomodoroRingtoneUri());
    }
}
