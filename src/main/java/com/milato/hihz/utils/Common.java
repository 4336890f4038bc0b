package com.milato.hihz.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.milato.hihz.vlc.VLCApplication;

import java.io.File;

/**
 * App-wide helpers: the folder of downloaded camera files, the media index, installed packages,
 * installing a downloaded APK and the app's own version.
 */
public class Common {

    private static final String LOCAL_DIR_NAME = "DVR";

    /** Where camera files are downloaded and where the local-files tab lists them; made if missing. */
    public static File getLocalDir() {
        File dir = new File(VLCApplication.getAppContext().getExternalFilesDir(null), LOCAL_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Adds a downloaded file to the media index. */
    public static void updateMediaStore(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the installer for the APK at path, handed over through the app's FileProvider. */
    public static void installApk(String path) {
        Context context = VLCApplication.getAppContext();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : "";
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
