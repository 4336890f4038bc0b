/*
 * Runs OTA firmware checks and log-file uploads in the background, and relays their progress to
 * observers on the main thread. At creation it asks a version endpoint for the latest OTA build
 * for the stored device type, records it in OTAVersionDB, and queues a download on
 * OTADownloadThread unless a complete copy is already on disk. Worker threads report back by
 * posting numbered messages to mHandler, which turns them into OTADownloadObservable or
 * UploadObservable updates or deletes uploaded files. A connectivity receiver uploads pending DVR
 * log files to OSS. Bound clients use uploadOTA and DownloadLogFile through MyBinder.
 */
package com.milato.hihz.http;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.HttpMethod;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.GeneratePresignedUrlRequest;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.reflect.TypeToken;
import com.milato.hihz.biz.DownloadFilePool;
import com.milato.hihz.biz.OTADownloadThread;
import com.milato.hihz.biz.OTAVersionDB;
import com.milato.hihz.biz.UploadResultCallback;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.common.Config;
import com.milato.hihz.common.ShortTimeTaskPool;
import com.milato.hihz.common.Type;
import com.milato.hihz.entiy.DownloadFileEntity;
import com.milato.hihz.entiy.DvrVersionEntity;
import com.milato.hihz.entiy.FileBean;
import com.milato.hihz.entiy.HttpResultBean;
import com.milato.hihz.entiy.OTAVersionBean;
import com.milato.hihz.entiy.ResponeXLEntity;
import com.milato.hihz.observable.OTADownloadObservable;
import com.milato.hihz.observable.UploadObservable;
import com.milato.hihz.utils.DeviceTools;
import com.milato.hihz.utils.FileRequestBody;
import com.milato.hihz.utils.FileUtil;
import com.milato.hihz.utils.GsonUtils;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.vlc.VLCApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Bound service; the only binder it hands out is MyBinder, which exposes the instance itself, so
 * clients call its public methods directly.
 */
public class AppService extends Service {

    /**
     * Log tag; it is the runtime simple class name, so a subclass would log under its own name.
     */
    public String Tag = getClass().getSimpleName();

    private String type1 = Type.DvrVersionType.SG09.getVal();
    private String type2 = Type.DvrVersionType.A60.getVal();
    private String type3 = Type.DvrVersionType.A60FR.getVal();
    private String type4 = Type.DvrVersionType.HIDVR.getVal();
    private String type5 = Type.DvrVersionType.F6.getVal();
    private String type6 = Type.DvrVersionType.HIDVR_PRO.getVal();
    private String type7 = Type.DvrVersionType.HiDVR_F6.getVal();
    private String type8 = Type.DvrVersionType.SG09_HLA.getVal();
    private String type9 = Type.DvrVersionType.HZ_X1.getVal();
    private String type10 = Type.DvrVersionType.HS01.getVal();
    private String type11 = Type.DvrVersionType.HS02.getVal();
    private String type12 = Type.DvrVersionType.HS03.getVal();
    private String type13 = Type.DvrVersionType.F5.getVal();
    private String type14 = Type.DvrVersionType.wHIDVR.getVal();
    private String type15 = Type.DvrVersionType.wLIPSTICK.getVal();
    private String type16 = Type.DvrVersionType.wSG09p.getVal();
    private String type17 = Type.DvrVersionType.SG09p.getVal();
    private String type18 = Type.DvrVersionType.wF6.getVal();
    private String type19 = Type.DvrVersionType.wAIWAYS.getVal();
    private String type20 = Type.DvrVersionType.wINFINITI.getVal();
    private String type21 = Type.DvrVersionType.wEMOTION.getVal();
    private String type22 = Type.DvrVersionType.HIDVR_PROU.getVal();
    private String type23 = Type.DvrVersionType.HIDVR_PROUE.getVal();
    private String type24 = Type.DvrVersionType.HS02t.getVal();
    private String type25 = Type.DvrVersionType.U5a.getVal();
    private String type26 = Type.DvrVersionType.SG09a.getVal();
    private String type27 = Type.DvrVersionType.HS03t.getVal();
    private String type28 = Type.DvrVersionType.F6a.getVal();
    private String type29 = Type.DvrVersionType.SG11.getVal();
    private String type30 = Type.DvrVersionType.HIDVRa.getVal();
    private String type31 = Type.DvrVersionType.SG09c.getVal();
    private String type32 = Type.DvrVersionType.U5e.getVal();
    private String type33 = Type.DvrVersionType.SG09e.getVal();
    private String type34 = Type.DvrVersionType.HS02e.getVal();
    private String type35 = Type.DvrVersionType.HS02te.getVal();
    private String type36 = Type.DvrVersionType.GACT.getVal();

    /**
     * Created once in onCreate and returned for every bind.
     */
    private MyBinder myBinder = null;
    /**
     * Built only when the user has accepted the agreement; otherwise it stays null and every "if
     * (mHandler != null)" post is dropped.
     */
    private Handler mHandler = null;
    /**
     * Shared by the two steps of asyncPutLogFile: the upload and the presigned-URL generation
     * afterwards.
     */
    private OSS mOss = null;
    /**
     * When non-null, asyncPutLogFile attaches OSS callback parameters so the server is told the
     * uploaded object name.
     */
    private String mCallbackAddress = null;

    private ConnectivityManager mConnectivityManager;
    private NetworkInfo netInfo;

    private BroadcastReceiver mConnectReceiver;

    /**
     * Guards uploadOTA against a second concurrent upload; only the handler clears it, on message
     * 261 (success or failure) or on message 262 at 100 percent.
     */
    public boolean limitUpload = false;

    /**
     * Passed to every log upload that the connectivity receiver starts.
     */
    private UploadResultCallback uploadResultCallback = null;


    /**
     * Cancelled and cleared in onDestroy if it was ever set.
     */
    private Timer hs03Timer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        myBinder = new MyBinder();
        createOTAVersion();

        // Gate on the stored consent flag; until it is true no handler exists, so download and
        // upload messages have nowhere to go.
        boolean isAgreeIn = (boolean) SPUtils.get(VLCApplication.getAppContext(), "isAgreeIn", false);
        if (isAgreeIn) {
            // The no-argument Handler binds to the looper of the calling thread; onCreate runs on
            // the main thread, so observers are notified there. Each message's what code selects
            // the event.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // 256: an OTA download has started; no payload.
                    if (msg.what == 256) {
                        OTADownloadObservable.getInstance().update(OTADownloadObservable.Type_Start, null);
                    } else if (msg.what == 257) {
                        DownloadFileEntity entity = null;
                        if (msg.obj != null && msg.obj instanceof DownloadFileEntity) {
                            entity = (DownloadFileEntity) msg.obj;
                        }
                        OTADownloadObservable.getInstance().update(OTADownloadObservable.Type_Progress, entity);
                    } else if (msg.what == 259) {
                        DownloadFileEntity entity = null;
                        if (msg.obj != null && msg.obj instanceof DownloadFileEntity) {
                            entity = (DownloadFileEntity) msg.obj;
                        }
                        OTADownloadObservable.getInstance().update(OTADownloadObservable.Type_Failed, entity);
                    } else if (msg.what == 258) {
                        OTADownloadObservable.getInstance().update(OTADownloadObservable.Type_AllFinish, null);
                    } else if (msg.what == 260) {
                        if (msg.obj != null && msg.obj instanceof DownloadFileEntity) {
                            DownloadFileEntity entity = (DownloadFileEntity) msg.obj;

                            OTAVersionBean downloadBean = OTAVersionDB.getInstance().getEntityByID(entity.getId());
                            if (downloadBean != null) {
                                downloadBean.setServiceFileLen(entity.getFilelen());
                                OTAVersionDB.getInstance().updateEntity(downloadBean);
                            }
                        }
                    } else if (msg.what == 261) {
                        // 261: final uploadOTA result from OkHttp; arg1 values other than SUCCESS
                        // or FAILED are ignored and limitUpload stays set.
                        if (msg.arg1 == Type.UploadStatus.SUCCESS.getVal()) {
                            UploadObservable.getInstance().setStatus(Type.UploadStatus.SUCCESS);
                            UploadObservable.getInstance().change();
                            limitUpload = false;
                        } else if (msg.arg1 == Type.UploadStatus.FAILED.getVal()) {
                            UploadObservable.getInstance().setStatus(Type.UploadStatus.FAILED);
                            UploadObservable.getInstance().change();
                            limitUpload = false;
                        }
                    } else if (msg.what == 262) {
                        // 262: upload percentage from the request body's progress callback;
                        // reaching 100 also publishes SUCCESS and clears the guard, so a later 261
                        // may publish SUCCESS a second time.
                        UploadObservable.getInstance().setStatus(Type.UploadStatus.DOING);
                        UploadObservable.getInstance().setPercent(msg.arg1);
                        UploadObservable.getInstance().change();
                        if (msg.arg1 >= 100) {
                            UploadObservable.getInstance().setStatus(Type.UploadStatus.SUCCESS);
                            UploadObservable.getInstance().change();
                            limitUpload = false;
                        }
                    } else if (msg.what == 265) {
                        // 265: when a FileBean arrives, a log download finished; a broadcast with
                        // a fixed action tells listeners.
                        if (msg.obj instanceof FileBean) {
                            FileBean bean = (FileBean) msg.obj;
                            Intent intent = new Intent();
                            intent.setAction("com.milato.download_log_finish");
                            sendBroadcast(intent);
                        }
                    } else if (msg.what == 272) {
                        // log file uploaded: delete the local copy
                        if (msg.arg1 == 273) {
                            // Only arg1 273 (upload succeeded and a URL was produced) deletes the
                            // file; with 274 the file stays for the next connectivity-triggered
                            // attempt.
                            if (msg.obj != null && msg.obj instanceof String) {
                                String path = (String) msg.obj;
                                Log.e(Tag, "path=" + path);
                                File logFile = new File(path);
                                if (logFile.exists()) {
                                    logFile.delete();
                                }
                            }
                        }
                    }
                }
            };
        }

        // Callback handed to connectivity-triggered log uploads; results also reach the service
        // through message 272, which handles the local file cleanup.
        uploadResultCallback = new UploadResultCallback() {
            @Override
            public void onProgress(long totalSize, long uploadedSize) {

            }

            @Override
            public void onSucceed(String fileUrl) {

            }

            @Override
            public void onFailed(String msg) {

            }
        };

        // The handler may be null here if consent is missing; the download thread is started
        // either way.
        OTADownloadThread.getInstance().setHandler(mHandler);
        OTADownloadThread.getInstance().startNow();

        // Supplies OSS credentials by requesting tokens from the app server's token endpoint
        // rather than holding fixed keys.
        OSSAuthCredentialsProvider ossAuthCredentialsProvider = new OSSAuthCredentialsProvider("http://server.example/anon/osstoken/get.hz");

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(30 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数

        // Single OSS client with the timeouts, concurrency and retry limits set above;
        // asyncPutLogFile needs it to exist before any upload.
        mOss = new OSSClient(getApplication(), "http://oss-cn-shenzhen.aliyuncs.com", ossAuthCredentialsProvider, conf);
        OSSLog.enableLog();
        // Registered last so that mOss is ready before the first connectivity broadcast can start
        // an upload.
        registerConnectReceiver();
    }

    /**
     * Ensures the OTA download directory exists and starts the version check. On API 23 and later
     * both happen only when storage write permission is already granted; otherwise nothing is
     * checked until the next creation.
     */
    public void createOTAVersion() {
        File file = new File(Config.VERSION_DOWNLOAD_PATH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = this.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            if (permission == PackageManager.PERMISSION_GRANTED) {
                if (!file.exists()) {
                    file.mkdirs();
                }
                downloadOTAByMode();
            }
        } else {
            if (!file.exists()) {
                file.mkdirs();
            }
            downloadOTAByMode();
        }
    }

    private void downloadOTAByMode() {
        // Integer.MIN_VALUE is the fallback when no device type is stored; only a stored GACT type
        // triggers a version query.
        int curentMode = (int) SPUtils.get(AppService.this, "device_type", Integer.MIN_VALUE);
        if (curentMode == Type.DeviceType.GACT.getVal()) {
            getOTAVersionByType(type36);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    /**
     * Queries the latest OTA build for one device model and reconciles it with the local DB row
     * before queuing a download. JSON parsing happens in onTaskDoing, which stores the parsed
     * entity in resultBean; the decision is made in onResult.
     */
    private void getOTAVersionByType(final String otaTypeModel) {

        final ShortTimeTask task = new ShortTimeTask("http://server.example/anon/version/select_last_one.hz?otaType=2&otaTypeModel="
                + otaTypeModel);
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String json, HttpResultBean resultBean) {
                super.onTaskDoing(json, resultBean);
                if (TextUtils.isEmpty(json)) {
                    return;
                }
                boolean isAgreeIn = (boolean) SPUtils.get(VLCApplication.getAppContext(),"isAgreeIn",false);
                java.lang.reflect.Type type = null;
                if(isAgreeIn){
                    type = new TypeToken<ResponeXLEntity<DvrVersionEntity>>() {
                    }.getType();
                }
                ResponeXLEntity<DvrVersionEntity> response = null;
                try {
                    response = GsonUtils.getInstance().getGson().fromJson(json, type);
                } catch (Exception ex) {

                }
                if (response != null && response.getData() != null) {
                    resultBean.setObj(response.getData());
                }
            }

            @Override
            public void onResult(HttpResultBean resultBean) {
                // Proceeds only on HTTP 200 with a parsed DvrVersionEntity; any other result is
                // silently ignored.
                if (resultBean != null && resultBean.getCode() == 200 &&
                        resultBean.getObj() != null && resultBean.getObj() instanceof DvrVersionEntity) {
                    DvrVersionEntity entity = (DvrVersionEntity) resultBean.getObj();
                    // File names are appended to the download directory path, so any name with a
                    // path separator or a dot segment is rejected before anything is stored.
                    if (entity.getFileName() != null && !isPlainFileName(entity.getFileName())) {
                        Log.w(Tag, "ignoring OTA file name: " + entity.getFileName());
                        return;
                    }
                    OTAVersionBean downloadBean = OTAVersionDB.getInstance().getEntityByType(entity.getOtaTypeModel());

                    // Becomes true only when the same version is already fully present locally;
                    // that alone suppresses the download.
                    boolean versionIsSame = false;
                    // First time this model is seen: insert a row, then read back its ID by device
                    // type, because message 260 later looks rows up by ID.
                    if (downloadBean == null) {
                        downloadBean = new OTAVersionBean();
                        downloadBean.setDeviceType(entity.getOtaTypeModel());
                        downloadBean.setLcoalPath(Config.VERSION_DOWNLOAD_PATH + entity.getFileName());
                        downloadBean.setDownloadName(entity.getFileName());
                        downloadBean.setVersionNo(entity.getVersionNo());
                        downloadBean.setUrl(entity.getFileUrl());
                        OTAVersionDB.getInstance().addEntity(downloadBean);
                        downloadBean.setId(OTAVersionDB.getInstance().getIDByType(downloadBean.getDeviceType()));
                    } else {
                        // Row exists but was never filled with a version: fill it and download.
                        if (downloadBean.getVersionNo() == null) {
                            downloadBean.setVersionNo(entity.getVersionNo());
                            downloadBean.setDownloadName(entity.getFileName());
                            downloadBean.setLcoalPath(Config.VERSION_DOWNLOAD_PATH + entity.getFileName());
                            downloadBean.setUrl(entity.getFileUrl());
                            OTAVersionDB.getInstance().updateEntity(downloadBean);
                        } else {
                            // The version changed, or no URL was ever stored: overwrite the row
                            // and download again.
                            if (!downloadBean.getVersionNo().equals(entity.getVersionNo()) || TextUtils.isEmpty(downloadBean.getUrl())) {
                                downloadBean.setVersionNo(entity.getVersionNo());
                                downloadBean.setDownloadName(entity.getFileName());
                                downloadBean.setLcoalPath(Config.VERSION_DOWNLOAD_PATH + entity.getFileName());
                                downloadBean.setUrl(entity.getFileUrl());
                                OTAVersionDB.getInstance().updateEntity(downloadBean);
                            } else {
                                // Same version: it counts as complete only if the local file
                                // exists and its length equals the recorded server length; for
                                // example 1048576 bytes on disk against a stored 1048576 skips the
                                // download, while a partial 524288 queues it again.
                                File file = new File(Config.VERSION_DOWNLOAD_PATH + entity.getFileName());
                                if (file.exists()) {
                                    if (downloadBean.getServiceFileLen() != null) {
                                        if (file.length() == downloadBean.getServiceFileLen()) {
                                            versionIsSame = true;
                                        }
                                    }
                                }
                                downloadBean.setVersionNo(entity.getVersionNo());
                                downloadBean.setDownloadName(entity.getFileName());
                                downloadBean.setLcoalPath(Config.VERSION_DOWNLOAD_PATH + entity.getFileName());
                                downloadBean.setUrl(entity.getFileUrl());
                                OTAVersionDB.getInstance().updateEntity(downloadBean);
                            }
                        }
                    }
                    // Every case except a verified complete file queues the row on the download
                    // thread.
                    if (!versionIsSame) {
                        if (downloadBean != null) {
                            OTADownloadThread.getInstance().addTask(downloadBean);
                        }
                    }
                }
            }
        });
        // Runs on the shared short-task pool rather than the default executor.
        task.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());

    }

    /**
     * Returns true only for a bare file name. "fw.bin" gives getName "fw.bin" and passes,
     * "a/fw.bin" gives "fw.bin" and fails, and "." and ".." fail explicitly.
     */
    private static boolean isPlainFileName(String fileName) {
        return !".".equals(fileName) && !"..".equals(fileName)
                && fileName.equals(new File(fileName).getName());
    }

    /**
     * Posts a local file as a multipart form field "file" to the given URL. Progress arrives as
     * message 262 and the result as message 261; both go through mHandler, which also clears
     * limitUpload.
     */
    public void uploadOTA(String lacalPath, String url) {
        // Second calls return at once while an upload is running; no result message is sent for
        // them.
        if (limitUpload) {
            return;
        }
        limitUpload = true;
        final File file = new File(lacalPath);
        // The raw body is wrapped in FileRequestBody so that bytes written out are reported
        // through onLoading.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        FileRequestBody.FileCallback fileCallback = new FileRequestBody.FileCallback() {
            @Override
            public void onLoading(long totalSize, long writtenSize) {
                Message msg = new Message();
                msg.what = 262;
                // Percent is written*100/total in long arithmetic, capped at 100: 512 of 2048
                // bytes gives 51200/2048 = 25. An unknown or zero total reports 0 to avoid
                // dividing by zero.
                if (totalSize > 0) {
                    int progress = (int) ((writtenSize * 100) / totalSize);
                    if (progress > 100) {
                        progress = 100;
                    }
                    msg.arg1 = progress;
                } else {
                    msg.arg1 = 0;
                }
                if (mHandler != null) mHandler.sendMessage(msg);
            }
        };
        FileRequestBody fileRequestBody = new FileRequestBody(requestBody, fileCallback);

        // A fresh client with 10-second read, connect and write timeouts; a large upload fails if
        // one write stalls longer than that.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        OkHttpClient okHttpClient = builder.build();

        RequestBody multipartBody = new MultipartBody.Builder()
                .addFormDataPart("file", file.getName(), fileRequestBody)
                .setType(MultipartBody.FORM)
                .build();

        CameraCommand.getCameraIp();

        Request request = new Request.Builder()
                .url(url)  //接口
                .post(multipartBody)
                .build();

        // Asynchronous; both callbacks run off the main thread, which is why they post to mHandler
        // instead of touching observers.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(Tag, "1更新失败 ex=" + e.getMessage());
                Message msg = new Message();
                msg.what = 261;
                msg.arg1 = Type.UploadStatus.FAILED.getVal();
                if (mHandler != null) mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // is reported as FAILED.
                final int code = response.code();
                Message msg = new Message();
                msg.what = 261;
                if (response.code() == 200) {
                    Log.e(Tag, "2更新成功");
                    msg.arg1 = Type.UploadStatus.SUCCESS.getVal();
                } else {
                    Log.e(Tag, "3更新失败 code=" + code);
                    msg.arg1 = Type.UploadStatus.FAILED.getVal();
                }
                // The response is closed before the result is posted, releasing the connection
                // whatever the status.
                response.close();
                if (mHandler != null) mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Queues a DVR log download into the log directory, creating it if needed. The saved name is
     * "Android-HiDvr-", a yyyyMMddHHmmss timestamp of the call, "-" and the given name, so
     * repeated downloads of the same file do not overwrite each other.
     */
    public void DownloadLogFile(String url, String fileName) {
        File file = new File(Config.PATH_DVR_LOG);
        if (!file.exists()) {
            file.mkdirs();
        }

        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The pool receives the current handler, which is null without consent.
        DownloadFilePool.getInstance().setHandler(mHandler);
        DownloadFilePool.getInstance().addDownloadFile(0l, url, Config.PATH_DVR_LOG + "Android-HiDvr-" + simpleDateFormat.format(date) + "-" + fileName);
    }

    /**
     * Uploads pending DVR log files whenever the device reports an active connected network.
     */
    private void registerConnectReceiver() {
        mConnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Other actions are ignored.
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    netInfo = mConnectivityManager.getActiveNetworkInfo();
                    // No active network or a state other than CONNECTED does nothing.
                    if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                        DeviceTools.getWifiGateWay();
                        File file = new File(Config.PATH_DVR_LOG);
                        if (file.exists() && file.isDirectory()) {
                            // Only one file is uploaded per connectivity event, the first one
                            // listFiles returns, whose order is not defined; a successful upload
                            // deletes it, so the next event picks up another.
                            File[] files = file.listFiles();
                            if (files != null && files.length > 0) {

                                // The OSS object key is the log path prefix from FileUtil followed
                                // by the local file name.
                                asyncPutLogFile(FileUtil.getOssDvrLogPath() + files[0].getName(), files[0].getAbsolutePath(), uploadResultCallback);
                            }
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectReceiver, intentFilter);
    }

    /**
     * Uploads one local file to the "dvrlogfile" bucket under the given key. Validation failures
     * call callback.onFailed synchronously and send no handler message. After an upload attempt,
     * message 272 tells the handler whether to delete the local file: arg1 273 with the path on
     * success, 274 otherwise.
     */
    public void asyncPutLogFile(final String object, final String localFile, final UploadResultCallback callback) {

        long upload_start = System.currentTimeMillis();
        OSSLog.logDebug("upload start");

        // An empty key fails before the file is checked; a null key would throw here.
        if (object.equals("")) {
            Log.w("AsyncPutImage", "ObjectNull");
            callback.onFailed("ObjectNull");
            return;
        }

        File file = new File(localFile);
        if (!file.exists()) {
            Log.w("AsyncPutImage", "FileNotExist");
            Log.w("LocalFile", localFile);
            callback.onFailed("FileNotExist");
            return;
        }

        // 创建上传请求
        OSSLog.logDebug("create PutObjectRequest ");
        // The request reads the file from its path; the SDK also checks the CRC64 of the
        // transferred data.
        PutObjectRequest put = new PutObjectRequest("dvrlogfile", object, localFile);
        // 指定上传到OSS的文件CRC校验值
        put.setCRC64(OSSRequest.CRC64Config.YES);
        // Callback parameters are attached only when an address has been set; "${object}" is an
        // OSS placeholder that the server fills with the object key.
        if (mCallbackAddress != null) {
            // 传入对应的上传回调参数
            put.setCallbackParam(new HashMap<String, String>() {
                {
                    put("callbackUrl", mCallbackAddress);
                    put("callbackBody", "filename=${object}");
                }
            });
        }

        // 设置上传进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                long progress = 100 * currentSize / totalSize;

                // Only forwards raw byte counts to the caller; no percentage is passed on.
                callback.onProgress(totalSize, currentSize);
            }
        });

        OSSLog.logDebug(" asyncPutObject ");
        // 调用异步上传接口
        mOss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // The caller hears of success before the URL is built, and always with an empty
                // URL string.
                callback.onSucceed("");
                OSSLog.logDebug("upload cost: " + (System.currentTimeMillis() - upload_start) / 1000f);

                // Expiry is 604800000 ms after now; the same instant is passed to the constructor
                // and set again through setExpiration.
                Date date = new Date(new Date().getTime() + 604800000);
                GeneratePresignedUrlRequest getRequest = new GeneratePresignedUrlRequest("dvrlogfile", object, date.getTime(), HttpMethod.GET);
                // 设置过期时间
                getRequest.setExpiration(date.getTime());
                String url = "";
                try {
                    url = mOss.presignConstrainedObjectURL(getRequest);
                } catch (Exception ex) {
                    Log.d("OSSURL", ex.getMessage());
                }
                Log.d("OSSURL", url);
                // The signature query string is cut off, leaving only the bare object URL. The URL
                // is used just to decide whether the upload counts as complete.
                if (!TextUtils.isEmpty(url)) {
                    if (url.contains("?")) {
                        String[] temp = url.split("\\?");
                        url = temp[0];
                    }
                }

                // If signing threw, url stays empty and arg1 274 keeps the local file.
                Message msg = new Message();
                msg.what = 272;
                if (!TextUtils.isEmpty(url)) {
                    msg.arg1 = 273;
                    msg.obj = localFile;
                } else {
                    msg.arg1 = 274;
                }
                if (mHandler != null) mHandler.sendMessage(msg);
                Log.d("OSSURL", url);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                String errMsg = "";
                // When both exceptions are present, the service exception's text replaces the
                // client one in errMsg.
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                    errMsg = clientExcepion.toString();
                }
                if (serviceException != null) {
                    // 服务异常
                    errMsg = serviceException.toString();
                }
                // The caller is told first; the 274 message then leaves the local file in place
                // for a later retry.
                callback.onFailed(errMsg);
                Message msg = new Message();
                msg.what = 272;
                msg.arg1 = 274;
                if (mHandler != null) mHandler.sendMessage(msg);
            }
        });
    }


    /**
     * Stops the OTA download thread, unregisters the connectivity receiver that onCreate
     * registered, and cancels the timer if one exists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OTADownloadThread.getInstance().finish();
        if (mConnectReceiver != null) {
            unregisterReceiver(mConnectReceiver);
        }
        if (hs03Timer != null) {
            hs03Timer.cancel();
            hs03Timer = null;
        }
    }

    /**
     * Returned from onBind; getService gives the bound client this running instance so it can call
     * uploadOTA, DownloadLogFile or asyncPutLogFile.
     */
    public class MyBinder extends Binder {
        public AppService getService() {
            return AppService.this;
        }
    }

}
