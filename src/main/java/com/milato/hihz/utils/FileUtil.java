/*
 * Static helpers for file handling: closing without throwing, readable sizes, dated upload paths,
 * suffix checks against the Config lists and mapping a video name to a thumbnail name.
 */
package com.milato.hihz.utils;

import android.text.TextUtils;

import com.milato.hihz.common.Config;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {

    /**
     * Null is ignored, and a close failure is printed rather than thrown.
     */
    public static void close(Closeable c) {
        if (null != c) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses integer division, so results truncate: 1536 gives 1KB and 5,000,000 gives 4MB. Zero or
     * negative sizes give 0KB.
     */
    public static String getFileSize(long size) {
        if (size > 0 && size < 1024) {
            return size + "B";
        } else if (size >= 1024 && size < (1024 * 1024)) {
            return size / 1024 + "KB";
        } else if (size >= 1024 * 1024 && size < (1024 * 1024 * 1024)) {
            return size / 1024 / 1024 + "MB";
        } else if (size >= 1024 * 1024 * 1024) {
            return size / 1024 / 1024 / 1024 + "GB";
        }
        return "0KB";
    }


    /**
     * One formatter is shared by both path methods and created on first use.
     */
    private static SimpleDateFormat format;

    /**
     * Builds aiways/wxshare/<yyyy-MM-dd>/<epoch millis><name>. The millisecond prefix separates
     * repeat uploads of the same name on the same day.
     */
    public static String getOssPath(String name) {
        if (format == null) {
            format = new SimpleDateFormat("yyyy-MM-dd");//time
        }
        Date date = new Date();
        return "aiways/wxshare/" + format.format(date) + File.separator + date.getTime() + name;
    }

    /**
     * Returns only the date folder with a trailing separator.
     */
    public static String getOssDvrLogPath() {
        if (format == null) {
            format = new SimpleDateFormat("yyyy-MM-dd");//time
        }
        Date date = new Date();
        return format.format(date) + File.separator;
    }
    /**
     * Lowercases the name but not the suffixes, so Config entries must be lowercase to match. It
     * returns true at the first matching suffix; a null or empty name gives false.
     */
    public static boolean isVideoFile(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            boolean canShow = false;
            for (String suf : Config.VIDEO_SUFFIX) {

                        canShow = fileName.toLowerCase().endsWith(suf);
                    if(canShow){
                        return canShow;
                    }
            }
            return canShow;
        } else {
            return false;
        }
    }

    /**
     * Uses the same matching as isVideoFile, against Config.IMAGE_SUFFIX.
     */
    public static boolean isImageFile(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            boolean canShow = false;
            for (String suf : Config.IMAGE_SUFFIX) {
                        canShow = fileName.toLowerCase().endsWith(suf);
                    if(canShow){
                        return canShow;
                    }
            }
            return canShow;
        } else {
            return false;
        }
    }


    /**
     * Lowercases the name, replaces each .ts, .mp4, .mkv and .mov with .jpg and prefixes a dot, so
     * Clip.MP4 becomes .clip.jpg. A null or empty name gives default.jpg.
     */
    public static String video2Thumb(String name) {

        if (!TextUtils.isEmpty(name)) {
            return "." + name.toLowerCase().replace(".ts", ".jpg").replace(".mp4", ".jpg").replace(".mkv", ".jpg").replace(".mov", ".jpg");
        } else {
            return "default.jpg";
        }
    }
}
