/*
 * Shows a dialog of four sensitivity choices for one setting and reports the tapped choice to a
 * listener, which applies the value. The constructors inflate the layout and wire clicks at once,
 * so setData can run before show. setData stores the setting and marks the row whose label equals
 * its current value. A later tap passes that setting's property name and the row's level string to
 * DialogListener.onClick. Picking a level leaves the dialog open; only the close area calls
 * dismiss.
 */
package com.milato.hihz.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.SettingsFragment;

public class SensitiveLevelDialog extends Dialog implements View.OnClickListener{

    private TextView tv_one = null;
    private TextView tv_two = null;
    private TextView tv_three = null;
    private TextView tv_four = null;
    private DialogListener listener = null;
    /**
     * Set by setData. Its property is the key handed to the listener, so level taps do nothing
     * until setData has run with a non-null menu.
     */
    private SettingsFragment.SettingMenu settingMenu = null;
    /**
     * Level strings sent to the listener. The high, middle, low and close rows map to these four
     * in that order.
     */
    private final String GSENSOR_HIGH = "LEVEL4";//高
    private final String GSENSOR_MIDDLE = "LEVEL2";//中
    private final String GSENSOR_LOW = "LEVEL0";//低
    private final String GSENSOR_OFF = "OFF";//关闭

    public SensitiveLevelDialog(Context context) {
        super(context);
        initView();
    }

    public SensitiveLevelDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();

    }

    protected SensitiveLevelDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();

    }

    private void initView() {
        // Views are looked up right after setContentView, so every constructor leaves the four
        // rows and the close area ready for clicks and for setData.
        setContentView(R.layout.sensitive_level_layout);
        tv_one = (TextView) findViewById(R.id.tv_set_sensitive_level_high);
        tv_two = (TextView) findViewById(R.id.tv_set_sensitive_level_middle);
        tv_three = (TextView) findViewById(R.id.tv_set_sensitive_level_low);
        tv_four = (TextView) findViewById(R.id.tv_set_sensitive_level_close);

        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
        tv_three.setOnClickListener(this);
        tv_four.setOnClickListener(this);
        findViewById(R.id.rl_close_dialog).setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        // Each level row sends its own constant. A missing listener or setting makes the tap a
        // no-op, and the dialog stays open either way.
        if (view.getId() == R.id.tv_set_sensitive_level_high) {
            if (listener != null && settingMenu != null) {
                listener.onClick(settingMenu.property, GSENSOR_HIGH);
            }
        } else if (view.getId() == R.id.tv_set_sensitive_level_middle) {
            if (listener != null && settingMenu != null) {
                listener.onClick(settingMenu.property, GSENSOR_MIDDLE);
            }
        } else if (view.getId() == R.id.tv_set_sensitive_level_low) {
            if (listener != null && settingMenu != null) {
                listener.onClick(settingMenu.property, GSENSOR_LOW);
            }
        } else if (view.getId() == R.id.tv_set_sensitive_level_close) {
            if (listener != null && settingMenu != null) {
                listener.onClick(settingMenu.property, GSENSOR_OFF);
            }
        } else if (view.getId() == R.id.rl_close_dialog) {
            dismiss();
        }
    }

    public void setData(SettingsFragment.SettingMenu settingMenu) {
        if (settingMenu != null) {
            this.settingMenu = settingMenu;

            // The current value is compared with the displayed label, not the level string, so a
            // value of 高 selects only the first row. A value matching none of the four labels
            // leaves the earlier selection states as they were.
            if ("高".equalsIgnoreCase(settingMenu.value)) {
                tv_one.setSelected(true);
                tv_two.setSelected(false);
                tv_three.setSelected(false);
                tv_four.setSelected(false);
            } else if ("中".equalsIgnoreCase(settingMenu.value)) {
                tv_one.setSelected(false);
                tv_two.setSelected(true);
                tv_three.setSelected(false);
                tv_four.setSelected(false);
            } else if ("低".equalsIgnoreCase(settingMenu.value)) {
                tv_one.setSelected(false);
                tv_two.setSelected(false);
                tv_three.setSelected(true);
                tv_four.setSelected(false);
            } else if ("关".equalsIgnoreCase(settingMenu.value)) {
                tv_one.setSelected(false);
                tv_two.setSelected(false);
                tv_three.setSelected(false);
                tv_four.setSelected(true);
            }
        }
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public interface DialogListener {
        void onClick(String property, String val);
    }
}
