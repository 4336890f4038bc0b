/*
 * Shows a non-cancelable dialog with a percentage, a progress bar, size text, a file name and a
 * status line for a download. Worker code reports progress through sendPercent and sendError,
 * which post messages to a Handler that applies them on the thread that built the dialog. That
 * Handler exists only when the stored agreement flag was true at construction; otherwise those
 * reports are dropped. dismiss resets every widget so the same instance can be shown again, and
 * the close icon calls the registered Callback before dismissing.
 */
package com.milato.hihz.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.vlc.VLCApplication;

public class DvrVersionProgressDialog extends Dialog implements View.OnClickListener {

    private TextView tv_percent = null;
    private TextView tv_size = null;
    private TextView tv_filename = null;
    private ProgressBar pb_progress = null;
    private ImageView iv_close = null;
    private LayoutInflater mInflater = null;
    private View rootView = null;
    private Callback callback = null;
    private TextView tv_decribe = null;

    private Handler mHandler = null;
    /**
     * Message codes that the Handler switches on; sendPercent and sendError must post these same
     * values.
     */
    private final int CHANGE_DOWNLOAD_PERCENT = 101;
    private final int CHANGE_DOWNLOAD_ERROR = 102;

    public DvrVersionProgressDialog(Context context) {
        super(context, R.style.DialogTheme);
        initView();
    }

    protected DvrVersionProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    /**
     * Both constructors run this, so the views and the optional Handler are ready as soon as the
     * dialog exists.
     */
    private void initView() {
        mInflater = LayoutInflater.from(getContext());
        rootView = mInflater.inflate(R.layout.show_download_layout, null, false);
        setContentView(rootView);
        tv_percent = rootView.findViewById(R.id.tv_show_download_percent);
        tv_size = rootView.findViewById(R.id.tv_show_download_size);
        tv_filename = rootView.findViewById(R.id.tv_show_download_filename);
        tv_decribe = rootView.findViewById(R.id.tv_show_download_decribe);
        pb_progress = rootView.findViewById(R.id.pb_show_download_progress);
        iv_close = rootView.findViewById(R.id.iv_show_download_close);
        iv_close.setOnClickListener(this);

        // Back presses and outside taps do not close it, leaving the close icon or a call to
        // dismiss.
        setCancelable(false);
        // Progress updates are only delivered once the user has agreed to the terms
        if((Boolean) SPUtils.get(VLCApplication.getAppContext(), "isAgreeIn", false)){
            // Handler() binds to the Looper of the constructing thread, so the dialog must be
            // built on a thread with a Looper, normally the main one, where handleMessage then
            // updates the views.
            mHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == CHANGE_DOWNLOAD_PERCENT){
                        int percent = msg.arg1;
                        String size = (String) msg.obj;
                        setProgress(percent);
                        // Uses the one-argument overload, so the size string from sendPercent is
                        // shown exactly as given.
                        setDownloadSize(size);
                        tv_decribe.setText(R.string.download_ota_file);
                    }else if (msg.what == CHANGE_DOWNLOAD_ERROR){
                        onError(true);
                    }
                }
            };
        }

    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Resetting after super.dismiss means the next show starts at 0%, 0/0 and the default status
     * line.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        tv_percent.setText("0%");
        tv_size.setText("0/0");
        tv_filename.setText("-");
        pb_progress.setProgress(0);
        tv_decribe.setText(R.string.download_ota_file);
        tv_decribe.setTextColor(Color.argb(121, 125, 134, 1));
    }

    public void setFileName(String filename) {
        if (!TextUtils.isEmpty(filename)) {
            tv_filename.setText(filename);
        }
    }

    /**
     * Joins the parts with a slash and puts the unit only after the total, e.g. "12", "30", "MB"
     * gives "12/30MB".
     */
    public void setDownloadSize(String downZie, String totalSize, String unit) {
        tv_size.setText(downZie + "/" + totalSize + unit);
    }

    public void setDownloadSize(String downZie) {
        tv_size.setText(downZie);
    }

    public void setProgress(int progress) {
        tv_percent.setText(progress + "%");
        pb_progress.setProgress(progress);
    }

    public void onError(boolean isError){
        if(isError){
            tv_decribe.setText(R.string.down_failed);
            // 0xff * 10 / 10 evaluates to 255, so the red text is fully opaque.
            tv_decribe.setTextColor(Color.argb(0xff * 10 / 10, 255, 0, 0));
        }else {
            tv_decribe.setText(R.string.download_ota_file);
            tv_decribe.setTextColor(Color.argb(121, 125, 134, 1));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_show_download_close:
                // The callback runs before dismiss, while the views still hold the last progress.
                if (callback != null) {
                    callback.onCancel();
                }
                dismiss();
                break;
        }
    }

    public interface Callback {
        void onCancel();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Can be called from a worker thread because it only posts a message; with no Handler the
     * update is skipped.
     */
    public void sendPercent(int percent ,String downSize){
        if (mHandler != null && getContext() != null) {
            Message msg = new Message();
            msg.what = CHANGE_DOWNLOAD_PERCENT;
            msg.arg1 = percent;
            msg.obj = downSize;
            mHandler.sendMessage(msg);
        }
    }

    public void sendError(){
        if (mHandler != null && getContext() != null) {
            Message msg = new Message();
            msg.what = CHANGE_DOWNLOAD_ERROR;
            mHandler.sendMessage(msg);
        }
    }
}
