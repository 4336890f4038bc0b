/*
 * Offers four G-sensor sensitivity choices and reports the chosen one through a DialogListener.
 * setData stores a SettingMenu item and marks the button that matches its current value. After
 * that, each choice click passes the item's property together with a level code (LEVEL4, LEVEL2,
 * LEVEL0 or OFF) to the listener. Nothing is sent until setData has received non-null data and
 * setListener has been called. Choosing a level leaves the dialog open; only the close area
 * dismisses it.
 */
package com.milato.hihz.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.milato.hihz.R;
import com.milato.hihz.SettingsFragment;

public class ParkingMonitorDialog extends Dialog implements View.OnClickListener{

    private TextView tv_one=null,tv_two=null,tv_three=null,tv_four=null;

    private DialogListener listener=null;

    private SettingsFragment.SettingMenu settingMenu=null;

    /**
     * These are the codes passed to the listener; setData compares the item against separate
     * display values, not these codes.
     */
    private final String GSENSOR_HIGH = "LEVEL4";
    private final String GSENSOR_MIDDLE = "LEVEL2";
    private final String GSENSOR_LOW = "LEVEL0";
    private final String GSENSOR_OFF = "OFF";

    public ParkingMonitorDialog(Context context) {
        super(context);
        initView();
    }

    public ParkingMonitorDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected ParkingMonitorDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    /**
     * Every constructor runs this, so the four level views and the close area are bound whichever
     * theme or cancel settings are used.
     */
    private void initView(){
        setContentView(R.layout.dialog_parking);
        tv_one=findViewById(R.id.tv_set_sensitive_level_high);
        tv_two=findViewById(R.id.tv_set_sensitive_level_middle);
        tv_three=findViewById(R.id.tv_set_sensitive_level_low);
        tv_four=findViewById(R.id.tv_set_sensitive_level_close);

        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
        tv_three.setOnClickListener(this);
        tv_four.setOnClickListener(this);
        findViewById(R.id.rl_close_dialog).setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.tv_set_sensitive_level_high){
            // Clicks that arrive before setData or setListener are ignored without any feedback.
            if(listener!=null && settingMenu!=null) {
                listener.onClick(settingMenu.property,GSENSOR_HIGH);
            }
        }
        else if(view.getId()==R.id.tv_set_sensitive_level_middle){
            if(listener!=null && settingMenu!=null) {
                listener.onClick(settingMenu.property,GSENSOR_MIDDLE);
            }
        }
        else if(view.getId()==R.id.tv_set_sensitive_level_low){
            if(listener!=null && settingMenu!=null) {
                listener.onClick(settingMenu.property,GSENSOR_LOW);
            }
        }
        else if(view.getId()==R.id.tv_set_sensitive_level_close){
            if(listener!=null && settingMenu!=null) {
                listener.onClick(settingMenu.property,GSENSOR_OFF);
            }
        }
        else  if(view.getId()==R.id.rl_close_dialog){
            dismiss();
        }
    }

    /**
     * Null keeps any earlier item. A value that matches none of the four labels stores the item
     * but leaves the previous selection unchanged.
     */
    public  void setData(SettingsFragment.SettingMenu  data){
        if(data!=null) {
            settingMenu=data;
            // Each matching branch selects exactly one of the four views and clears the other
            // three; the comparison ignores case.
            if("高".equalsIgnoreCase(data.value)){
                tv_one.setSelected(true);
                tv_two.setSelected(false);
                tv_three.setSelected(false);
                tv_four.setSelected(false);
            }else  if("中".equalsIgnoreCase(data.value)){
                tv_one.setSelected(false);
                tv_two.setSelected(true);
                tv_three.setSelected(false);
                tv_four.setSelected(false);
            }else  if("低".equalsIgnoreCase(data.value)){
                tv_one.setSelected(false);
                tv_two.setSelected(false);
                tv_three.setSelected(true);
                tv_four.setSelected(false);
            }else  if("关".equalsIgnoreCase(data.value)){
                tv_one.setSelected(false);
                tv_two.setSelected(false);
                tv_three.setSelected(false);
                tv_four.setSelected(true);
            }
        }
    }
    /**
     * property is the property of the item given to setData; value is one of the level codes.
     */
    public  interface DialogListener{
        void onClick(String property,String value);
    }
    public  void  setListener(DialogListener listener){
        this.listener=listener;
    }
}
