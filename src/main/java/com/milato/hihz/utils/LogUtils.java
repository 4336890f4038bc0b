package com.milato.hihz.utils;

import android.util.Log;

/**
 * Error logging of the app's background work.
 */
public class LogUtils {

    public static void E(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
