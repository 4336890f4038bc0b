/*
 * Handles storage permission. It checks whether write access is granted and asks for it, either
 * through a dialog the caller supplies or through a built-in AlertDialog that leads to system
 * settings. It can also open the app's details page in Settings. One shared instance holds the
 * Application used for permission checks and for starting the settings activity. getInstance,
 * getStoragePermissionResult and openSystemSetting depend on the stored isAgreeIn flag: while it
 * is false they return null, return false, or do nothing.
 */
package com.milato.hihz.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.milato.hihz.vlc.VLCApplication;

/**
 * 权限申请工具类
 */
public class PermissionUtils {

    private  final  String Tag=this.getClass().getName();

    /**
     * Used for checkSelfPermission and startActivity. Being the Application, it is not tied to any
     * single Activity.
     */
    public Application mApplication = null;
    private Intent mIntent = null;

    private  static  PermissionUtils instance;

    private PermissionUtils(Application application){
        this.mApplication=application;
    }

    /**
     * Creates the single instance on first call, and only while isAgreeIn is true. Later calls
     * return that instance and ignore the application argument, so callers must handle null while
     * the flag is false.
     */
    public  static  PermissionUtils getInstance(Application application){
        if((boolean)SPUtils.get(VLCApplication.getAppContext(),"isAgreeIn",false)) {
            if (instance == null) {
                instance = new PermissionUtils(application);
            }
            return instance;
        }
        else {
            return  null;
        }
    }

    public void showStoragePermission(int requestCode, Activity mActivity, Dialog dialog){
        // Rationale is true when the system suggests explaining the request, typically after an
        // earlier denial. In that case the caller's dialog is shown instead of asking again;
        // otherwise the system prompt is requested only if access isn't already granted.
        boolean result = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(result){
            if(dialog!=null)
            dialog.show();
        }else{
            if(!getStoragePermissionResult()){
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    public void showStoragePermission(int requestCode, Activity mActivity, int title, int Message, int setting_str, int cancel_str){
        // Below API 23 storage is granted at install time, so this method does nothing there.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            boolean result = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Log.e(Tag, "permission=" + result);
            // If a rationale is due, the user is steered to the settings screen instead of being
            // prompted again. Otherwise read and write are requested together under requestCode,
            // and the answer arrives in the activity's onRequestPermissionsResult.
            if (!getStoragePermissionResult()) {
                if(result) {
                    new AlertDialog.Builder(mActivity).setTitle(title).setMessage(Message).setNegativeButton(cancel_str, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).setPositiveButton(setting_str, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            openSystemSetting();
                        }
                    }).create().show();
                }
                else {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                }
            }
        }
    }

    public boolean getStoragePermissionResult() {
        if((boolean)SPUtils.get(VLCApplication.getAppContext(),"isAgreeIn",false)) {
            boolean result = true;
            // Below API 23 result stays true because access comes with installation. Returning
            // false while isAgreeIn is off makes callers treat that state like a denial.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result = mApplication.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;
                Log.e(Tag, result +"");
            }
            return result;
        }
        else{
            return  false;
        }
    }

    /**
     * Opens the app's details screen, where storage can be granted, in the form each API level
     * takes. FLAG_ACTIVITY_NEW_TASK is needed because the
     * activity is started from the Application context, not from an Activity.
     */
    public void openSystemSetting(){
        if((boolean)SPUtils.get(VLCApplication.getAppContext(),"isAgreeIn",false)) {
            // A fresh Intent on each call keeps flags and categories from an earlier call from
            // piling up.
            mIntent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // android 8.0引导
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                mIntent.setData(Uri.fromParts("package", mApplication.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// android 5.0-7.x
                mIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.setData(Uri.fromParts("package", mApplication.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {//4.4
                mIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // On API 19 the package is given as a "package:" URI and the default category is
                // added.
                mIntent.setData(Uri.parse("package:" + mApplication.getPackageName()));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //保证可以出现打开设置界面
                mIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                mIntent.setData(Uri.fromParts("package", mApplication.getPackageName(), null));
            }
            mApplication.startActivity(mIntent);
        }
    }

}
