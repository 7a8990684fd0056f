/*
 * Tests the focus timer screen under Robolectric using the main looper's clock. Clicks idle the
 * looper, and advance moves simulated time so timer ticks run. open starts the screen from the
 * main menu and stores it in screen, which text and click read, so open must come first. Each
 * state is checked through the ongoing notification's text, the latest toast, the vibrator shadow
 * and the settings store. Reopening the screen checks that choices persist.
 */
package com.brivotra.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brivotra.plan.activity.MainActivity;
import com.brivotra.plan.activity.PomodoroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class PomodoroTest extends AppTestCase {

    private PomodoroActivity screen;

    private PomodoroActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        shadowOf(main).clickMenuItem(R.id.action_pomodoro);
        Intent next = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(PomodoroActivity.class, next).setup().get();
        return screen;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads the first active notification's text, or null when none is shown, which the tests use
     * to check that no timer is running.
     */
    private String notificationText() {
        StatusBarNotification[] shown = app.getSystemService(NotificationManager.class).getActiveNotifications();
        return shown.length == 0 ? null
                : String.valueOf(shown[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Types a value into the first text field of the latest dialog and presses the positive
     * button. The error is cleared first so a later getError check sees only this attempt's
     * result. The dialog is returned so the caller can check whether it stayed open.
     */
    private static AlertDialog typeMinutes(String value) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class, null);
        input.setText(value);
        input.setError(null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Depth-first search that returns the first view of the given type, also matching its text
     * when text is given. The text check casts to TextView, so it only works for text view types.
     */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void timerStartsPausesResetsAndWaitsAfterPhaseEnd() {
        open();
        assertEquals("专注", text(R.id.tv_pomodoro_phase));
        assertEquals("25:00", text(R.id.tv_pomodoro_time));
        click(R.id.cb_pomodoro_sound);
        // Unticking sound saves false at once, while vibrate keeps its default of true.
        assertFalse(app.settingsStore.isPomodoroSoundEnabled());
        assertTrue(app.settingsStore.isPomodoroVibrateEnabled());

        click(R.id.tv_pomodoro_focus_chip);
        typeMinutes("1");
        assertEquals("01:00", text(R.id.tv_pomodoro_time));
        assertEquals("专注 1 分钟", text(R.id.tv_pomodoro_focus_chip));
        click(R.id.tv_pomodoro_break_chip);
        AlertDialog chips = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Picking a preset closes the break dialog without a positive-button press.
        find(chips.getWindow().getDecorView(), TextView.class, "10").performClick();
        assertFalse(chips.isShowing());
        assertEquals("休息 10 分钟", text(R.id.tv_pomodoro_break_chip));

        click(R.id.btn_pomodoro_toggle);
        assertEquals("暂停", text(R.id.btn_pomodoro_toggle));
        // The duration chips are locked while the timer runs.
        assertFalse(screen.findViewById(R.id.tv_pomodoro_focus_chip).isEnabled());
        assertEquals("剩余 01:00", notificationText());
        advance(20_000);
        String left = text(R.id.tv_pomodoro_time);
        // Twenty seconds into a one-minute run, either 00:40 or 00:41 is accepted, so the check
        // holds whichever side of a second the tick falls on.
        assertTrue(left, left.matches("00:4[01]"));
        assertEquals("剩余 " + left, notificationText());

        click(R.id.btn_pomodoro_toggle);
        assertEquals("开始", text(R.id.btn_pomodoro_toggle));
        // Pausing removes the notification, and the shown time stays frozen through 30 simulated
        // seconds.
        assertNull(notificationText());
        left = text(R.id.tv_pomodoro_time);
        assertTrue(left, left.matches("00:4[01]"));
        advance(30_000);
        assertEquals(left, text(R.id.tv_pomodoro_time));
        click(R.id.btn_pomodoro_reset);
        assertEquals("01:00", text(R.id.tv_pomodoro_time));

        click(R.id.btn_pomodoro_toggle);
        // Running 61 seconds takes the one-minute focus past its end. The phase turns to break at
        // 10:00 and waits for a start, with a toast, no notification and the vibrator running.
        advance(61_000);
        assertEquals("休息", text(R.id.tv_pomodoro_phase));
        assertEquals("10:00", text(R.id.tv_pomodoro_time));
        assertEquals("开始", text(R.id.btn_pomodoro_toggle));
        assertEquals("专注结束，休息 10 分钟", ShadowToast.getTextOfLatestToast());
        assertNull(notificationText());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        advance(120_000);
        // Two more simulated minutes leave the break untouched, since it does not start by itself.
        assertEquals("10:00", text(R.id.tv_pomodoro_time));
        click(R.id.btn_pomodoro_reset);
        // Reset also stops the vibration.
        assertFalse(shadowOf(vibrator).isVibrating());

        screen.finish();
        // A fresh screen shows the saved sound and vibrate choices and both durations.
        open();
        assertFalse(((CheckBox) screen.findViewById(R.id.cb_pomodoro_sound)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_pomodoro_vibrate)).isChecked());
        assertEquals("专注 1 分钟", text(R.id.tv_pomodoro_focus_chip));
        assertEquals("休息 10 分钟", text(R.id.tv_pomodoro_break_chip));
    }

    /**
     * Each bad entry leaves the dialog open with an error and the time at the default 25:00. The
     * bad entries are zero, a value above 180, an empty field, a negative number and a number too
     * large for an int.
     */
    @Test
    public void minutePickerAcceptsOnlyOneTo180() {
        open();
        click(R.id.tv_pomodoro_focus_chip);
        for (String bad : new String[]{"0", "181", "", "-5", "99999999999"}) {
            AlertDialog dialog = typeMinutes(bad);
            assertTrue(bad, dialog.isShowing());
            assertNotNull(bad, find(dialog.getWindow().getDecorView(), EditText.class, null).getError());
            assertEquals("25:00", text(R.id.tv_pomodoro_time));
        }
        // Surrounding spaces are accepted and 180 is the top limit, shown as 180:00.
        assertFalse(typeMinutes(" 180 ").isShowing());
        assertEquals("180:00", text(R.id.tv_pomodoro_time));
        click(R.id.tv_pomodoro_break_chip);
        // The break picker accepts typed minutes too, down to 1.
        assertFalse(typeMinutes("1").isShowing());
        assertEquals("休息 1 分钟", text(R.id.tv_pomodoro_break_chip));
    }
}
