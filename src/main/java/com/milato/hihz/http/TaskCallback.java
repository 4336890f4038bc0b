package com.milato.hihz.http;

import com.milato.hihz.entiy.HttpResultBean;

/**
 * Steps of a ShortTimeTask. onPreTask and onTaskDoing run on the task's thread, onResult on the
 * main thread. Each step does nothing unless overridden.
 */
public class TaskCallback {

    public void onPreTask() {
    }

    public void onTaskDoing(String json, HttpResultBean resultBean) {
    }

    public void onResult(HttpResultBean resultBean) {
    }
}
