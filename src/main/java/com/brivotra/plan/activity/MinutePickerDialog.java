/*
 * Shows a dialog for picking a minute count and hands the result to OnMinuteSelectedListener. The
 * user either types a number into a field or taps one of a row of preset chips. Typed values go
 * through MinuteDialogShowListener and MinuteConfirmClickListener, which replace the positive
 * button's handler so that an out-of-range entry keeps the dialog open. A chip tap dismisses the
 * dialog and delivers its value at once.
 */
package com.brivotra.plan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivotra.plan.R;

/**
 * 分钟数选择对话框 —— 数字输入框 + 快捷芯片。
 */
public class MinutePickerDialog {

    public interface OnMinuteSelectedListener {
        void onMinuteSelected(int minutes);
    }

    /**
     * All presets lie within the 1 to 180 range enforced on typed input, which matters because
     * chip taps skip that check.
     */
    private static final int[] PRESET_MINUTES = {5, 10, 15, 20, 25, 30};

    /**
     * 显示分钟选择对话框。
     */
    public static void show(final Activity activity, String title, int defaultMinutes,
                            final OnMinuteSelectedListener listener) {
        int hPad = dpToPx(activity, 20);

        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setGravity(Gravity.CENTER);
        input.setTextSize(20);
        input.setText(String.valueOf(defaultMinutes));
        // Places the cursor after the prefilled default so the user can edit it directly.
        input.setSelection(input.getText().length());
        input.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(hPad, dpToPx(activity, 12), hPad, dpToPx(activity, 16));

        layout.addView(input);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(R.string.btn_confirm, null)
                .setNegativeButton(R.string.btn_cancel, null)
                .create();

        // --- 快捷芯片行 ---
        LinearLayout chipRow = new LinearLayout(activity);
        chipRow.setOrientation(LinearLayout.HORIZONTAL);
        chipRow.setPadding(0, dpToPx(activity, 14), 0, 0);
        layout.addView(chipRow);

        for (int k = 0; k < PRESET_MINUTES.length; k++) {
            final int minutes = PRESET_MINUTES[k];
            TextView chip = createChip(activity, minutes);
            LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(
                    0, dpToPx(activity, 32), 1.0f);
            // The 6 dp gap goes only between chips, not before the first one.
            if (k > 0) chipLp.leftMargin = dpToPx(activity, 6);
            chip.setLayoutParams(chipLp);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Chips skip validation: the dialog is dismissed and the preset is delivered
                    // straight away.
                    dialog.dismiss();
                    listener.onMinuteSelected(minutes);
                }
            });
            chipRow.addView(chip);
        }

        // 确认按钮校验
        dialog.setOnShowListener(new MinuteDialogShowListener(dialog, input, activity, listener));

        dialog.show();
    }

    private static TextView createChip(Context context, int minutes) {
        TextView chip = new TextView(context);
        chip.setText(String.valueOf(minutes));
        chip.setGravity(Gravity.CENTER);
        chip.setTextSize(13);
        chip.setBackgroundResource(R.drawable.bg_chip);
        chip.setTextColor(context.getResources().getColor(R.color.chip_text_color));
        return chip;
    }

    private static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: with density 1.5, 15 dp gives 22.5 + 0.5 = 23.0, so 23 px.
        return (int) (density * dp + 0.5f);
    }

    /**
     * 从字符串解析分钟数，失败返回 -1。
     */
    static int parseMinutes(String text) {
        try {
            // Trimming accepts padded input such as " 45 ". Empty text or a value beyond int range
            // throws and becomes -1, which the 1 to 180 check then rejects.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
