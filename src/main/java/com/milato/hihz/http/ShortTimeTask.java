/*
 * Runs one GET on url in doInBackground with the Config timeouts, reads the whole reply body and
 * packs its status code and text into an HttpResultBean that onPostExecute hands to the callback.
 * The optional TaskCallback is read from a field on the worker thread, so it has to be set before
 * execute() for every step to reach it. A failed request skips onTaskDoing, but onResult still
 * runs.
 */
package com.milato.hihz.http;

import android.os.AsyncTask;

import com.milato.hihz.common.Config;
import com.milato.hihz.entiy.HttpResultBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One short GET request: onPreTask, the request and onTaskDoing run on the executor's thread,
 * onResult on the main thread. A request that fails leaves the code at 0 and the result null.
 */
public class ShortTimeTask extends AsyncTask<Void, Void, HttpResultBean> {

    private String url = null;
    private TaskCallback callback = null;

    public ShortTimeTask(String url) {
        this.url = url;
    }

    public void setCallback(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected HttpResultBean doInBackground(Void... voids) {
        if (callback != null) {
            callback.onPreTask();
        }
        HttpResultBean bean = new HttpResultBean();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(Config.CONNECT_TIMEOUT);
            conn.setReadTimeout(Config.READ_TIMEOUT);
            int code = conn.getResponseCode();
            // Codes below 400 read the normal stream, and 400 and up read the error stream. The
            // error stream can be null, so a 404 with no body ends with code 404 and result "".
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
            }
            // The code is stored only after the body has been read, so an exception while reading
            // still leaves it at 0.
            bean.setCode(code);
            bean.setResult(out.toString("UTF-8"));
        } catch (Exception e) {
            // The finally block still disconnects, but onTaskDoing is skipped, so only onResult
            // hears about the failure.
            return bean;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (callback != null) {
            callback.onTaskDoing(bean.getResult(), bean);
        }
        return bean;
    }

    @Override
    protected void onPostExecute(HttpResultBean bean) {
        if (callback != null) {
            callback.onResult(bean);
        }
    }
}
