package com.milato.hihz.http;

import com.milato.hihz.update.AppBean;

/**
 * Answer of HttpUtils.checkAppUpdate, called off the main thread. onSuccess gets null when the
 * cloud holds no app for the package.
 */
public interface AppCheckListener {
    void onSuccess(AppBean appBean);

    void onFailed();
}
