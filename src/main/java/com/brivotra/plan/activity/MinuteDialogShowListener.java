/*
 * Runs when the minute dialog appears and attaches MinuteConfirmClickListener to the positive
 * button. This replaces AlertDialog's default dismiss-on-click, so invalid input can keep the
 * dialog open. The click listener reads this object's fields directly.
 */
package com.brivotra.plan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

final class MinuteDialogShowListener implements DialogInterface.OnShowListener {

    final AlertDialog dialog;
    final EditText input;
    final Activity activity;
    final MinutePickerDialog.OnMinuteSelectedListener listener;

    MinuteDialogShowListener(AlertDialog dialog, EditText input,
                              Activity activity, MinutePickerDialog.OnMinuteSelectedListener listener) {
        this.dialog = dialog;
        this.input = input;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onShow(DialogInterface dlg) {
        Button confirmBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        confirmBtn.setOnClickListener(new MinuteConfirmClickListener(this));
    }
}
