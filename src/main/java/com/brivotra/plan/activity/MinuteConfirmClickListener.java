/*
 * Validates the typed minutes when confirm is pressed, and only then closes the dialog and
 * notifies the listener.
 */
package com.brivotra.plan.activity;

import android.view.View;

import com.brivotra.plan.R;

class MinuteConfirmClickListener implements View.OnClickListener {

    final MinuteDialogShowListener showListener;

    MinuteConfirmClickListener(MinuteDialogShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View v) {
        String text = showListener.input.getText().toString();
        int minutes = MinutePickerDialog.parseMinutes(text);
        // Accepts 1 to 180 inclusive. "0", "181" or unparsable text (parsed as -1) put an error on
        // the field and leave the dialog open.
        if (minutes < 1 || minutes > 180) {
            showListener.input.setError(showListener.activity.getString(R.string.pomodoro_minutes_range, 1, 180));
            return;
        }
        showListener.dialog.dismiss();
        showListener.listener.onMinuteSelected(minutes);
    }
}
