/*
 * Static text checks: phone-number format, Wi-Fi name and password formats, and a version-string
 * comparison that applies only to one device type.
 */
package com.milato.hihz.utils;

import android.text.TextUtils;

import com.milato.hihz.common.Type;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

    /**
     * 11位数字，第一位是1，第二位是3、4、5、7或8
     */
    public static boolean isPhoneNumber(String ph) {
        // The pattern is anchored at both ends, so find succeeds only when the whole input is
        // exactly eleven digits.
        String num = "^1[34578]\\d{9}$";
        Pattern p = Pattern.compile(num);
        Matcher m = p.matcher(ph);
        return m.find();
    }


    public static boolean verifyWifiName(String name){
        return name.matches("^[a-z0-9A-Z_]+$");
    }

    public static boolean verifyWifiPsw(String psw){
        return psw.matches("^[a-z0-9A-Z]+$");
    }


    public static boolean isNewVersion(String cur, String version, int device) {
        if (TextUtils.isEmpty(cur) || TextUtils.isEmpty(version)) {
            return false;
        }
        if (Type.DeviceType.GACT.getVal() == device
                && version.toLowerCase().contains("GACT".toLowerCase())) {
            // Compares the number after the first underscore. Cur "A_105" and version "GACT_110"
            // give 105 and 110, so the result is true. A parse failure or a zero on either side
            // returns false.
            String[] versionArr = cur.split("_");
            String[] latestVersion = version.split("_");
            if (versionArr.length > 1 && latestVersion.length > 1) {
                long vn = 0;
                long lvn = 0;
                try {
                    vn = Long.parseLong(versionArr[1]);
                    lvn = Long.parseLong(latestVersion[1]);
                } catch (Exception e) {
                    lvn = 0;
                }
                if (vn != 0 && lvn != 0 && lvn > vn) {
                    return true;
                }
            }
        }
        return false;
    }
}
