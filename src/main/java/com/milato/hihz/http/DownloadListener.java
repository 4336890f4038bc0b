package com.milato.hihz.http;

/**
 * Progress and outcome of HttpUtils.download, called off the main thread.
 */
public interface DownloadListener {
    void onSuccess(String path);

    void onProgress(long progress, long total);

    void onFailed();
}
