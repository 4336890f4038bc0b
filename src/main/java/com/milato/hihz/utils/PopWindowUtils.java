/*
 * Shows an inflated layout in a focusable, fixed-size PopupWindow centered over an Activity and
 * dims the Activity while it shows. The constructor builds the window and its content view.
 * showWindow lowers the Activity's alpha to half and shows the popup if it isn't already showing.
 * Any dismissal, through hideWindow or otherwise, runs the listener that restores full alpha.
 */
package com.milato.hihz.utils;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.milato.hihz.R;

public class PopWindowUtils {
    private PopupWindow window=null;
    private Activity activity=null;
    private View mContentView=null;
    private int layoutID=0;

    public PopWindowUtils(Activity activity1, int id){
        activity=activity1;
        layoutID=id;
        if(window==null){
            // Width and height come from the same dimension resource, so the popup is square at
            // that size regardless of its content.
            int width= (int) activity.getResources().getDimension(R.dimen.dimens_100);
            int height= (int) activity.getResources().getDimension(R.dimen.dimens_100);
            window=new PopupWindow(width,height);
            window.setBackgroundDrawable(new BitmapDrawable());
            window.setOutsideTouchable(false);
            // Focusable lets the popup receive key events such as back.
            window.setFocusable(true);
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        mContentView = inflater.inflate(id,null);
        window.setContentView(mContentView);
        // Restoring alpha in the listener rather than in hideWindow also covers dismissals
        // triggered by touches or the system.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(activity, 1.0f);

            }
        });
    }

    public int getLayoutID(){
        return  layoutID;
    }
    public View getContentView(){
        return mContentView;
    }

    public void setOutsideTouchable(boolean isOutSide){
        window.setOutsideTouchable(isOutSide);
    }
    public void showWindow(){
        if(window!=null){
            // Skipping when already showing keeps a second call from showing the window twice.
            if(!window.isShowing()) {
                setBackgroundAlpha(activity, 0.5f);
                window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0,  0);
            }
        }
    }

    public void hideWindow(){
        if(window!=null){
            if(window.isShowing()) {
                window.dismiss();
            }
        }
    }
    /**
     * 设置背景透明度
     * context
     * alpha
     */
    public  void setBackgroundAlpha(Activity context, float alpha) {
        // Changes the Activity window's own alpha. A value of 1.0 also clears FLAG_DIM_BEHIND and
        // any other value sets it, so the calls in showWindow and onDismiss switch the effect on
        // and off.
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha=alpha;
        if (alpha == 1.0f) {
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        context.getWindow().setAttributes(lp);
    }
}
