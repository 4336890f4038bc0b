/*
 * Plain mutable holder with a getter and setter for each of its nine fields; it computes and
 * checks nothing, so callers keep the values consistent with each other.
 */
package com.milato.hihz.entiy;

public class DownloadFileEntity {

    /**
     * Primitive fields start at 0 and Strings at null until set.
     */
    private int code;
    private String filename;
    private long filelen;
    private int percent;
    private int idx;
    private int filecount;
    private long crtlen;
    private String filepath;
    /**
     * A primitive long, so an unset id reads 0 rather than null, unlike the Long id of
     * OTAVersionBean.
     */
    private long id;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public long getFilelen() {
        return filelen;
    }

    public void setFilelen(long filelen) {
        this.filelen = filelen;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Any int is stored as given, so values outside 0 to 100 pass through unchanged.
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public int getFilecount() {
        return filecount;
    }

    public void setFilecount(int filecount) {
        this.filecount = filecount;
    }

    public long getCrtlen() {
        return crtlen;
    }

    public void setCrtlen(long crtlen) {
        this.crtlen = crtlen;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
