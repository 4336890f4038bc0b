/*
 * Builds the dialog's whole view in code: a title, one row per entry of NAMES (the name on the
 * left, a blue value on the right) and a text OK button that dismisses it. updataView fills the
 * value views by index, so its parameters, NAMES and valueViews share one order, and a new entry
 * needs all three changed together. The values can be set before or after show().
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milato.hihz.R;

/**
 * Shows the SD card's health values that the camera reports (Camera.Menu.CardInfo.*), each under
 * the camera's own name for it.
 */
public class SdInformationDialog extends Dialog {

    private static final String[] NAMES = {"LifeTimeTotal", "RemainLifeTime", "RemainWrGBNum", "SizeOfDevSMART"};

    /**
     * valueViews[i] shows the value for NAMES[i].
     */
    private final TextView[] valueViews = new TextView[NAMES.length];

    public SdInformationDialog(Context context) {
        super(context, R.style.DialogTheme);
        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(context);
        title.setText(R.string.menu_memory_info);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        root.addView(title);

        for (int i = 0; i < NAMES.length; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setPadding(0, dp(8), 0, 0);
            TextView name = new TextView(context);
            name.setText(NAMES[i]);
            // The name takes a weight of 1 and zero width, which fills the row's spare room and
            // pushes the value view to the right end.
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            valueViews[i] = new TextView(context);
            valueViews[i].setTextColor(context.getResources().getColor(R.color.blues));
            row.addView(valueViews[i]);
            root.addView(row);
        }

        TextView okButton = new TextView(context);
        okButton.setText(R.string.confirm_sure);
        okButton.setGravity(Gravity.END);
        okButton.setPadding(0, pad, 0, 0);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(okButton);
        setContentView(root);
    }

    public void updataView(String lifeTimeTotal, String remainLifeTime, String remainWrGBNum, String sizeOfDevSMART) {
        String[] values = {lifeTimeTotal, remainLifeTime, remainWrGBNum, sizeOfDevSMART};
        for (int i = 0; i < values.length; i++) {
            // A null value shows as an empty text rather than "null".
            valueViews[i].setText(values[i] != null ? values[i] : "");
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }
}
