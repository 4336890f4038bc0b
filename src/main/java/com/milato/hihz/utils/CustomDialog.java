/*
 * Shows the given text in a themed, 90% opaque dialog that closes itself after ten seconds. The
 * back key and touches outside the dialog close it sooner.
 */
package com.milato.hihz.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.milato.hihz.R;

public class CustomDialog extends Dialog {
    private String text;

    public CustomDialog(Context context, String text) {
        super(context, R.style.DialogTheme);
        this.text = text;
        initView();
    }
    @Override//点击back键时
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the dialog directly and reports the key as handled; any other key, or back
        // while hidden, gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    private void initView() {
        setContentView(R.layout.dialog_view);
        TextView txt = (TextView) findViewById(R.id.txt);
        txt.setText(text);
        setCancelable(false);
        setCanceledOnTouchOutside(true);//点击外部可以消失
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha=0.9f;//这行增加透明度效果，0.0-1.0
        getWindow().setAttributes(lp);
        customDismiss();//设置dialog自动消失
    }

    /**
     * dialog消失
     */
    public void customDismiss() {
        // The timer runs 10000 ms with 1000 ms ticks that do nothing. Only onFinish acts, and it
        // dismisses the dialog only if it is still showing, so a dialog already closed is left
        // alone.
        new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (isShowing()) {
                    dismiss();
                }
            }

        }.start();
    }

}
