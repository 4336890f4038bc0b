package com.milato.hihz.http;

import com.google.gson.reflect.TypeToken;
import com.milato.hihz.common.Config;
import com.milato.hihz.entiy.ResponeXLEntity;
import com.milato.hihz.update.AppBean;
import com.milato.hihz.utils.GsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * File downloads and the app update query. The listeners are called on OkHttp's threads.
 */
public class HttpUtils {

    private static final String APP_UPDATE_URL = Config.SERVICE_HOST + "/anon/app/select_last_one.hz";

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Writes the body of url to path, reporting the bytes written so far and the total (-1 when
     * the server gives no length). A failed or cancelled download removes the partial file.
     * Cancelling the returned call stops the download.
     */
    public static Call download(String url, final String path, final DownloadListener listener) {
        Call call = client.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(path);
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        listener.onFailed();
                        return;
                    }
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    long total = body.contentLength();
                    long done = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                            done += len;
                            listener.onProgress(done, total);
                        }
                    }
                } catch (IOException e) {
                    file.delete();
                    listener.onFailed();
                    return;
                }
                listener.onSuccess(file.getAbsolutePath());
            }
        });
        return call;
    }

    /**
     * Asks the cloud for the newest app of packageName. onSuccess gets the app, or null when the
     * cloud holds none; a failed request or an unreadable reply calls onFailed.
     */
    public static void checkAppUpdate(String packageName, final AppCheckListener listener) {
        String url;
        try {
            url = APP_UPDATE_URL + "?packageName=" + URLEncoder.encode(packageName, "UTF-8");
        } catch (IOException e) {
            listener.onFailed();
            return;
        }
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponeXLEntity<AppBean> entity;
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        listener.onFailed();
                        return;
                    }
                    entity = GsonUtils.getInstance().getGson().fromJson(body.string(),
                            new TypeToken<ResponeXLEntity<AppBean>>() {
                            }.getType());
                } catch (Exception e) {
                    listener.onFailed();
                    return;
                }
                if (entity == null) {
                    listener.onFailed();
                    return;
                }
                listener.onSuccess(entity.getData());
            }
        });
    }
}
