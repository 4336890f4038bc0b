package com.milato.hihz.entiy;

/**
 * The newest firmware the cloud holds for one camera model.
 */
public class DvrVersionEntity {
    private String fileName;
    private String otaTypeModel;
    private String versionNo;
    private String fileUrl;

    public String getFileName() {
        return fileName;
    }

    public String getOtaTypeModel() {
        return otaTypeModel;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
