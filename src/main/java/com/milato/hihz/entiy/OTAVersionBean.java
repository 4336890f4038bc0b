package com.milato.hihz.entiy;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class OTAVersionBean {


    @Id(autoincrement = true)
    private Long id;

    private Long serviceFileLen;

    private String url;

    private Long versionCode;

    private String versionName;

    private String deviceType;

    private String downloadName;

    private String lcoalPath;


    private String serviceName;


    private Long localFileLen;


    private Boolean isOwn;


    private String versionNo;

    @Generated(hash = 101770183)
    public OTAVersionBean(Long id, Long serviceFileLen, String url, Long versionCode, String versionName, String deviceType, String downloadName, String lcoalPath, String serviceName, Long localFileLen, Boolean isOwn, String versionNo) {
        this.id = id;
        this.serviceFileLen = serviceFileLen;
        this.url = url;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.deviceType = deviceType;
        this.downloadName = downloadName;
        this.lcoalPath = lcoalPath;
        this.serviceName = serviceName;
        this.localFileLen = localFileLen;
        this.isOwn = isOwn;
        this.versionNo = versionNo;
    }


    @Generated(hash = 1077375441)
    public OTAVersionBean() {
    }


    public Long getId() {
        return id;
    }


    public void setId(Long id) {
        this.id = id;
    }


    public Long getServiceFileLen() {
        return serviceFileLen;
    }


    public void setServiceFileLen(Long serviceFileLen) {
        this.serviceFileLen = serviceFileLen;
    }


    public String getUrl() {
        return url;
    }


    public void setUrl(String url) {
        this.url = url;
    }


    public Long getVersionCode() {
        return versionCode;
    }


    public void setVersionCode(Long versionCode) {
        this.versionCode = versionCode;
    }


    public String getVersionName() {
        return versionName;
    }


    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }


    public String getDeviceType() {
        return deviceType;
    }


    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }


    public String getDownloadName() {
        return downloadName;
    }


    public void setDownloadName(String downloadName) {
        this.downloadName = downloadName;
    }


    public String getLcoalPath() {
        return lcoalPath;
    }


    public void setLcoalPath(String lcoalPath) {
        this.lcoalPath = lcoalPath;
    }


    public String getServiceName() {
        return serviceName;
    }


    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }


    public Long getLocalFileLen() {
        return localFileLen;
    }


    public void setLocalFileLen(Long localFileLen) {
        this.localFileLen = localFileLen;
    }


    public Boolean getIsOwn() {
        return isOwn;
    }


    public void setIsOwn(Boolean isOwn) {
        this.isOwn = isOwn;
    }


    public String getVersionNo() {
        return versionNo;
    }


    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }


}
