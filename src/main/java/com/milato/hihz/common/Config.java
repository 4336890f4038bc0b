/*
 * Gathers app-wide constants: server endpoints built by appending paths to one host string,
 * storage paths, network timeouts and media file suffixes. Most are static finals, but
 * SDCARD_ROOT, CURRENT_PAGE_IDX, CGI_PATH and FAQ_URL are mutable statics that any code can
 * reassign.
 */
package com.milato.hihz.common;

import android.os.Environment;

import com.milato.hihz.vlc.VLCApplication;

import java.io.File;

public class Config {

    public static final boolean ISTEST = true;

    public static final String SERVICE_HOST = "http://api.dvrvendor.example";

    // 上传日志oss地址
    public static final String BUCKET_NAME = "dvrlogfile";

    // oss access
    public static final String OSS_ENDPOINT = "http://oss-cn-shenzhen.aliyuncs.com";

    // sts服务器地址
    public static final String STS_SERVER_URL = Config.SERVICE_HOST + "/anon/osstoken/get.hz";

    // 上传日志oss地址
    public static final String BUCKET_LOG_NAME = "dvrlogfile";

    public static final String OSS_PREFIX = "aiways/wxshare/";

    public static final String ServerIp = "http://api.dvrvendor.example";

    public static final int CONNECT_TIMEOUT = 3000;

    public static final int READ_TIMEOUT = 3000;

    public static final String FEED_BACK_USER = SERVICE_HOST + "/anon/userview/save.hz";

    /**
     * Computed when the class first loads, so the application context must already exist before
     * any Config field is touched.
     */
    public static String SDCARD_ROOT = VLCApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath();

    /**
     * Copied from SDCARD_ROOT at class load; reassigning SDCARD_ROOT later does not change this
     * path.
     */
    public static final String VERSION_DOWNLOAD_PATH = SDCARD_ROOT + "/";

    public static final String FILE_ROOT = Environment.getExternalStorageDirectory().getPath();

    /**
     * Ends with a separator, so a file name can be appended directly.
     */
    public static final String PATH_DVR_LOG = FILE_ROOT + File.separator + "DvrLog" + File.separator;

    public static int CURRENT_PAGE_IDX = -1;

    public static final String DVR_VERSION_URL = SERVICE_HOST + "/anon/version/select_last_one.hz";

    public static final String[] VIDEO_SUFFIX = {".ts", ".mp4", ".mkv", ".mov"};

    public static final String[] IMAGE_SUFFIX = {".png", ".jpg", ".jpeg"};

    public static String CGI_PATH = "/cgi-bin/Config.cgi";

    public static String FAQ_URL = "http://help.dvrvendor.example/gact/faq.html";


}
