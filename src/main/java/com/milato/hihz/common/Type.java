/*
 * Groups the enums used for file formats, list rows, camera and mode settings, upload state and
 * device models. Most carry a number or string from getVal(), fixed in each constant's declaration
 * rather than taken from its position.
 */
package com.milato.hihz.common;

public class Type {


    public enum Action{
        dir,
        reardir
    }

    public enum Format {
        mov,
        avi,
        mp4,
        jpeg,
        all,
        ts,
        mkv
    }

    /**
     * val equals the ordinal here: unknow 0, video 1, image 2.
     */
    public enum FileType {
        unknow(0),
        video(1),
        image(2);
        private int val;

        FileType(int val) {
            this.val = val;
        }

        public int getVal(){
            return val;
        }
    }

    /**
     * val equals the ordinal, from unknow 0 to itemblank 4.
     */
    public enum FileListType{
        unknow(0),
        category(1),
        categoryblank(2),
        item(3),
        itemblank(4);

        private int val;

        public int getVal() {
            return val;
        }

        FileListType(int val){
            this.val = val;
        }
    }

    /**
     * DUALCAM_SETTING_MAX holds 4, the count of the four settings listed before it.
     */
    public enum DUALCAM_SETTING {
        DUALCAM_FRONT(0),
        DUALCAM_BEHIND(1),
        DUALCAM_BOTH(2),
        DUALCAM_BOTH2(3),
        DUALCAM_SETTING_MAX(4),;

        private int val;

        public int getVal() {
            return val;
        }

        DUALCAM_SETTING(int val) {
            this.val = val;
        }
    }

    /**
     * Values run one below the ordinal, so UNKNOW maps to -1 and WIFI_APP_MODE_PLAYBACK to 2.
     */
    public enum WIFI_APP_MODE_CMD {
        UNKNOW(-1),
        WIFI_APP_MODE_PHOTO(0),
        WIFI_APP_MODE_MOVIE(1),
        WIFI_APP_MODE_PLAYBACK(2);
        private int val;

        public int getVal() {
            return val;
        }

        WIFI_APP_MODE_CMD(int val) {
            this.val = val;
        }
    }

    /**
     * val equals the ordinal, DEFAULT 0 through FAILED 3.
     */
    public enum UploadStatus{
        DEFAULT(0),
        DOING(1),
        SUCCESS(2),
        FAILED(3);

        private int val;

        public int getVal() {
            return val;
        }

        UploadStatus(int val){
            this.val = val;
        }
    }

    /**
     * Each constant carries a model string; most match the constant name, but some differ, e.g.
     * A60 gives "HZA60-F3-V5.33P" and SG11 gives "SK-TECH".
     */
    public enum DvrVersionType{
        UNKNONW(""),
        A60("HZA60-F3-V5.33P"),
        SG09("SG09"),
        A60FR("HZA60-F3D-V5.33P"),
        HIDVR("HIDVR"),
        F6("F6"),
        HIDVR_PRO("HIDVR_PRO"),
        HiDVR_F6("HIDVR_F6"),
        SG09_HLA("HLA"),
        HZ_X1("HZ_X1"),
        HS01("HS01"),
        HS02("HS02"),
        HS03("HS03"),
        F5("F5"),
        wHIDVR("wHIDVR"),
        wLIPSTICK("wLIPSTICK"),
        wSG09p("wSG09p"),
        SG09p("SG09p"),
        wF6("wF6"),
        wAIWAYS("wAIWAYS"),
        wINFINITI("wINFINITI"),
        wEMOTION("wEMOTION"),
        HIDVR_PROU("HIDVR_PROU"),
        HIDVR_PROUE("HIDVR_PROUE"),
        HS02t("HS02t"),
        U5a("U5a"),
        SG09a("SG09a"),
        HS03t("HS03t"),
        F6a("F6a"),
        SG11("SK-TECH"),
        HIDVRa("HIDVRa"),
        SG09c("SG09c"),
        U5e("U5e"),
        SG09e("SG09e"),
        HS02e("HS02e"),
        HS02te("HS02te"),
        GACT("GACT");

        private String val;

        DvrVersionType(String val){
            this.val = val;
        }

        public String getVal() { return this.val; };

    }

    /**
     * Lists the same models as DvrVersionType, but A60FR and SG09 swap places and the unknown
     * entry is spelled UNKNOW rather than UNKNONW, so neither ordinals nor all names line up
     * between the two. val equals the ordinal throughout, from UNKNOW 0 to GACT 36.
     */
    public static enum DeviceType{
        UNKNOW(0),
        A60(1),
        A60FR(2),
        SG09(3),
        HIDVR(4),
        F6(5),
        HIDVR_PRO(6),
        HiDVR_F6(7),
        SG09_HLA(8),
        HZ_X1(9),
        HS01(10),
        HS02(11),
        HS03(12),
        F5(13),
        wHIDVR(14),
        wLIPSTICK(15),
        wSG09p(16),
        SG09p(17),
        wF6(18),
        wAIWAYS(19),
        wINFINITI(20),
        wEMOTION(21),
        HIDVR_PROU(22),
        HIDVR_PROUE(23),
        HS02t(24),
        U5a(25),
        SG09a(26),
        HS03t(27),
        F6a(28),
        SG11(29),
        HIDVRa(30),
        SG09c(31),
        U5e(32),
        SG09e(33),
        HS02e(34),
        HS02te(35),
        GACT(36);
        private int val;

        DeviceType(int val) {
            this.val = val;
        }

        public int getVal() {return val;}

    }
}
