/*
 * Shows firmware download progress in a dialog that can't be cancelled, with a percent label, a
 * size label, a file name, a status line and a progress bar. On the UI thread, callers can update
 * the views directly through setProgress, setDownloadSize and onError. From other threads they use
 * sendPercent and sendError, which post messages to a Handler built during construction. The
 * confirm and close controls report to a Callback, and dismiss resets the views so the same
 * instance can be shown again.
 */
package com.milato.hihz.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.vlc.VLCApplication;

public class OTAProgressDialog extends Dialog implements View.OnClickListener {
    private String Tag=this.getClass().getSimpleName();
    private TextView tv_percent=null,
            tv_size=null,
            tv_filename=null,
            tv_upload_sure=null;
    private ProgressBar pb_progress=null;
    private ImageView iv_close=null;
    private LayoutInflater mInflater = null;
    private View rootView = null;

    private  Callback callback=null;

    private  TextView tv_decribe=null;

    private  Handler mHandler=null;

    /**
     * Message.what codes that handleMessage tells apart; they only need to differ from each other.
     */
    private final int CHANGE_DOWNLOAD_PERCENT=101;
    private final int CHANGE_DOWNLOAD_ERROR=102;

    public OTAProgressDialog(Context context) {
        super(context, R.style.DialogTheme);
        initView();
    }

    protected OTAProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }


    private void initView(){
        mInflater = LayoutInflater.from(getContext());
        rootView = mInflater.inflate(R.layout.ota_upload_version_layout, null, false);
        setContentView(rootView);
        tv_percent=rootView.findViewById(R.id.tv_show_download_percent);
        tv_size=rootView.findViewById(R.id.tv_show_download_size);
        tv_filename=rootView.findViewById(R.id.tv_show_download_filename);
        tv_decribe=rootView.findViewById(R.id.tv_show_download_decribe);
        pb_progress=rootView.findViewById(R.id.pb_show_download_progress);
        tv_upload_sure=rootView.findViewById(R.id.tv_upload_firware_sure);
        tv_upload_sure.setOnClickListener(this);
        rootView.findViewById(R.id.iv_show_download_close).setOnClickListener(this);
        // Back key and outside taps don't close the dialog; the close icon's click handler calls
        // dismiss.
        setCancelable(false);

        // The Handler exists only if the stored isAgreeIn flag is true when the dialog is built
        // (false is passed as the default). Otherwise mHandler stays null and sendPercent and
        // sendError drop every update.
        if((boolean)SPUtils.get(VLCApplication.getAppContext(),"isAgreeIn",false)) {
            // No Looper is passed, so the Handler binds to the looper of the thread that
            // constructs the dialog, and messages sent from a worker thread run their view updates
            // there.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == CHANGE_DOWNLOAD_PERCENT) {
                        int progress = msg.arg1;
                        // obj carries already formatted size text that replaces the whole size
                        // label. For example, sendPercent(45, "4.5/10MB") shows 45% with the bar
                        // at 45 and the size label reading "4.5/10MB".
                        String msgStr = (String) msg.obj;
                        setProgress(progress);
                        setDownloadSize(msgStr);
                    } else if (msg.what == CHANGE_DOWNLOAD_ERROR) {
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

    @Override
    public void dismiss() {
        // The reset runs after super.dismiss, so the next show starts from 0%, "0/0", "-" and the
        // default status text and color, with the confirm control enabled again.
        super.dismiss();
        tv_percent.setText("0%");
        tv_size.setText("0/0");
        tv_filename.setText("-");
        pb_progress.setProgress(0);
        tv_decribe.setText(R.string.download_file);
        tv_decribe.setTextColor(Color.argb(0x79,0x7d,0x86,0x01));
        tv_upload_sure.setEnabled(true);

    }

    public void setFileName(String fileName) {
        // A null or empty name keeps the previous file name text.
        if(!TextUtils.isEmpty(fileName)) {
            tv_filename.setText(fileName);
        }
    }
    public void setDownloadSize(String size,String total,String unit){
        // Joined without spaces, so ("3", "10", "MB") gives "3/10MB".
        tv_size.setText(size+"/"+total+unit);
    }

    public void setDownloadSize(String size){
       tv_size.setText(size);
    }

    /**
     * 进度百分比
     */
    public void setProgress(int progress) {
        Log.e(Tag,"progress="+progress);
        tv_percent.setText(progress+"%");
        pb_progress.setProgress(progress);
    }
    public void onError(boolean error){
        // Only true changes anything: the status line switches to the failure text in opaque red.
        // Passing false leaves it as is, and dismiss restores the default.
        if(error==true){
            tv_decribe.setText(R.string.down_failed);
            tv_decribe.setTextColor(Color.argb(0xff,0xff,0x00,0x00));
        }
    }
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.iv_show_download_close){
            // Cancel is reported before dismiss, so the callback runs while the dialog still shows
            // and its views are not yet reset.
            if(callback!=null)
            callback.onCancel();
            dismiss();
        }
        else if(v.getId()==R.id.tv_upload_firware_sure){
            // Confirm only notifies the callback and leaves the dialog open.
            if(callback!=null)
            callback.update();
        }
    }

    public  void setCallback(Callback callback){
        this.callback=callback;
    }

    public   interface  Callback{
        void  update();
        void  onCancel();
    }


    public  void sendPercent(int progress,String msgStr){
        // Posting a Message instead of setting views directly lets worker threads report progress;
        // the percent travels in arg1 and the size text in obj.
        if(mHandler!=null&&getContext()!=null){
            Message msg=new Message();
            msg.what=CHANGE_DOWNLOAD_PERCENT;
            msg.arg1=progress;
            msg.obj=msgStr;
            mHandler.sendMessage(msg);
        }
    }
    public  void  sendError(){
        if(mHandler!=null&&getContext()!=null){
            Message msg=new Message();
            msg.what=CHANGE_DOWNLOAD_ERROR;
            mHandler.sendMessage(msg);
        }
    }
}
