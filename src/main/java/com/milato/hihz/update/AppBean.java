package com.milato.hihz.update;

/**
 * The newest app of a package, as the cloud's update query gives it.
 */
public class AppBean {
    private Integer code;
    private String name;
    private String content;
    private String apkUrl;
    private boolean must;

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public boolean getMust() {
        return must;
    }
}
