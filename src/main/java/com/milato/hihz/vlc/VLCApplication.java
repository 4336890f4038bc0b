package com.milato.hihz.vlc;

import android.app.Application;
import android.content.Context;

import com.milato.hihz.utils.DBUtil;

/**
 * The app's Application. Its context is kept for the classes that have none of their own (Config
 * reads it when it is loaded), and it opens the greenDAO database that OTAVersionDB reads.
 */
public class VLCApplication extends Application {

    private static VLCApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DBUtil.getInstance().init(this);
    }

    public static Context getAppContext() {
        return instance;
    }
}
