/*
 * Static helpers that request external storage read and write access at runtime once isAgreeIn is
 * set, and that pass an APK path to Common for installation.
 */
package com.milato.hihz.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.milato.hihz.vlc.VLCApplication;

/**
 * 功能描述:权限请求类
 */

public class RequestPermission {
    /**
     * Public so callers can match the results they receive against these codes.
     */
    public static final int INSTALL_REQUEST_CODE = 10000;
    public static final int UNKNOWN_APP_SOURCES_REQUEST_CODE = 10001;
    public static final int READ_AND_WRITE_REQUEST_CODE = 10003;


    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};


    /**
     * 动态申请读写权限
     */
    public static void requestReadAndWrite(Activity activity) {
        if((boolean)SPUtils.get(VLCApplication.getAppContext(),"isAgreeIn",false)) {
            // Runs only above API 21. It checks write access alone but requests read and write
            // together; the answer reaches the activity's onRequestPermissionsResult under
            // READ_AND_WRITE_REQUEST_CODE.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                //检查是否拥有权限
                int permission = ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission != PackageManager.PERMISSION_GRANTED) {

                    // 没有写文件的权限，去申请读写文件的权限，系统会弹出权限许可对话框
                    ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,
                            READ_AND_WRITE_REQUEST_CODE);
                }

            }
        }
    }

    /**
     * 安装应用的流程
     */
    public static void installApkCheck(Activity context, String path) {
        // Passes the path straight to Common.installApk.
        Common.installApk(path);


    }


}
