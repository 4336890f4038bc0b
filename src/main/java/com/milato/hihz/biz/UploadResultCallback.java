package com.milato.hihz.biz;

/**
 * Outcome of an upload to object storage.
 */
public interface UploadResultCallback {

    void onProgress(long totalSize, long uploadedSize);

    void onSucceed(String fileUrl);

    void onFailed(String msg);
}
