/*
 * Plain holder with a getter and setter for each of its five fields, doing no checks.
 */
package com.milato.hihz.entiy;

public class FileBean {
    private String fileurl;
    private long filelen;
    /**
     * Primitive long, so it reads 0 until setDbID is called.
     */
    private long dbID;
    /**
     * Defaults to false; its getter follows the isX naming used for booleans.
     */
    private boolean status;
    private String localpath;

    public String getFileurl() {
        return fileurl;
    }

    public void setFileurl(String fileurl) {
        this.fileurl = fileurl;
    }

    public long getDbID() {
        return dbID;
    }

    public void setDbID(long dbID) {
        this.dbID = dbID;
    }

    public long getFilelen() {
        return filelen;
    }

    public void setFilelen(long filelen) {
        this.filelen = filelen;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getLocalpath() {
        return localpath;
    }

    public void setLocalpath(String localpath) {
        this.localpath = localpath;
    }
}
