/*
 * Shows the camera's live video stream with libVLC and overlays the camera clock, a blinking
 * record indicator, the received-data rate and the video resolution. Camera commands for snapshot,
 * record, microphone and camera switch go out as HTTP requests on AsyncTasks, and their replies
 * update icons and toasts on the UI thread. The lifecycle drives the stream: onResume starts or
 * resumes playback, onStop stops it and detaches the views, and onDestroy releases the player. On
 * each resume the camera's firmware version is compared with a stored update package. If the
 * package is newer, the OTA dialog uploads it through the bound AppService, and progress comes
 * back through the Observer update method.
 */
package com.milato.hihz;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.biz.OTAVersionDB;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.common.ShortTimeTaskPool;
import com.milato.hihz.common.Type;
import com.milato.hihz.entiy.HttpResultBean;
import com.milato.hihz.entiy.OTAVersionBean;
import com.milato.hihz.http.AppService;
import com.milato.hihz.http.ShortTimeTask;
import com.milato.hihz.http.TaskCallback;
import com.milato.hihz.observable.UploadObservable;
import com.milato.hihz.utils.DvrBiz;
import com.milato.hihz.utils.OTAProgressDialog;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.utils.TextUtil;
import com.milato.hihz.vlc.VLCInstance;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import tw.com.a_i_t.IPCamViewer.CameraUIConfig;

public class PreviewActivity extends Activity implements IVLCVout.OnNewVideoLayoutListener, OnClickListener, Observer {

    /**
     * Set from the camera's record status field by GetRecordStatus; the clock handler compares it
     * with "Recording" on each tick to decide whether the record indicator blinks. Being static,
     * it keeps its value across activity instances.
     */
    public static String mRecordStatus = "";
    public static String mVoiceStatus = "";
    //Camera clock start
    private static long mCameraUptimeMills;
    /**
     * The camera's wall-clock time at the moment mCameraUptimeMills was read. The displayed clock
     * is this time plus the uptime that has passed since then, so only one timestamp request is
     * needed per session.
     */
    private static Date mCameraTime;
    //Camera clock end
    static final String TAG = "VLCPlayerActivity";
    // Size
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_SCREEN = 1;
    private static final int SURFACE_FILL = 2;
    private static final int SURFACE_16_9 = 3;
    private static final int SURFACE_4_3 = 4;
    private static final int SURFACE_ORIGINAL = 5;
    /**
     * Chooses which of the six SURFACE_ modes updateVideoSurfaces and changeMediaPlayerLayout
     * apply. It is private and nothing in this class reassigns it, so best fit is the mode that
     * runs.
     */
    private static int CURRENT_SIZE = SURFACE_BEST_FIT;
    public static String mRecordmode = "";
    Button back;
    ImageView micImage;
    ImageView recordImage;
    ImageView capImage;
    ImageView rec_img;
    View progressBarView;
    View topContrlView;
    View bottomContrlView;
    private FrameLayout mVideoSurfaceFrame = null;
    private SurfaceView mVideoSurface = null;
    private MediaPlayer mMediaPlayer = null;
    private String videoUrl = null;
    private Handler mHandler = null;
    private OnLayoutChangeListener mOnLayoutChangeListener = null;
    /**
     * Video geometry last reported by onNewVideoLayout. The fields stay zero until the first
     * report, and a zero width or height makes updateVideoSurfaces fall back to MATCH_PARENT
     * sizing.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    /**
     * Sample aspect ratio as numerator and denominator; equal values mean square pixels and skip
     * the width correction.
     */
    private int mVideoSarNum = 0;
    private int mVideoSarDen = 0;
    /**
     * Camera address taken in onCreate; when it is null, the initial timestamp and status queries
     * are not sent.
     */
    public static String ip;
    /**
     * Set in onResume only when a newer firmware package is found; the OTA dialog's update
     * callback uploads it only if it is non-null and the service is bound.
     */
    private File uploadFile = null;
    private ServiceConnection mConn = null;
    /**
     * Stays null until onServiceConnected runs, which happens asynchronously after bindService.
     */
    private AppService mAppService = null;
    private Intent mintent = null;
    private String url = null;
    private boolean mic_on = true;
    private TextView speed;
    private TextView curdate;
    private TextView textView1 = null;
    private OTAProgressDialog mOTAProgressDialog = null;
    private Timer hs03Timer = null;
    private boolean hs03LimitFlag = false;
    /**
     * Filled by the version check in onResume; update() reads its version number after a
     * successful upload to store it in preferences.
     */
    private OTAVersionBean otaVersionBean = null;
    private String isAddOTA = null;
    /**
     * Time of the last back press that showed the exit toast, compared by exit() against a 2000 ms
     * window.
     */
    private long mExitTime;

    private Dialog mPauseVideoDialog = null;
    private LayoutInflater mInflater = null;
    private MyClickListener myClickListener = null;
    boolean isStreamPlaying = true;
    int checkStreamCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // The clock handler is created only when the "isAgreeIn" preference is true. Otherwise
        // mTimeHandler stays null, TimeThread never posts, and the clock, record blink and speed
        // label stay unchanged.
        if ((boolean) SPUtils.get(this, "isAgreeIn", false)) {
            mHandler = new Handler();
            // Created in onCreate with no explicit Looper, so it is bound to the main thread and
            // handleMessage can touch views for the ticks posted by TimeThread.
            mTimeHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    long uptimeMills = SystemClock.uptimeMillis();
                    // Example: mCameraTime is 12:00:00 when uptime reads 50,000 ms; a tick at
                    // uptime 53,500 gives an offset of 3,500 ms and shows 12:00:03.
                    long offsetMills = uptimeMills - mCameraUptimeMills;
                    Date cameraTime = new Date(mCameraTime.getTime() + offsetMills);
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss",
                            Locale.US);
                    String timeString = sDateFormat.format(cameraTime);
                    curdate.setText(timeString);
                    // While recording, each tick of about one second flips the indicator between
                    // visible and invisible, so it blinks; in any other state it is hidden.
                    if (mRecordStatus.equals("Recording")) {
                        if (rec_img.getVisibility() == View.VISIBLE) {
                            rec_img.setVisibility(View.INVISIBLE);
                        } else {
                            rec_img.setVisibility(View.VISIBLE);
                        }
                    } else {
                        rec_img.setVisibility(View.INVISIBLE);
                    }
                    showNetSpeed();
                    super.handleMessage(msg);
                }
            };
        }

        // The record confirmation dialog is built once here and reused. Its two buttons go to
        // MyClickListener, its width comes from a dimension resource, and its height wraps its
        // content.
        mPauseVideoDialog = new Dialog(this, R.style.HzProgressDialog);
        mInflater = LayoutInflater.from(this);
        View pauseVideoLayout = mInflater.inflate(R.layout.pause_video_cassette_layout, null, false);
        myClickListener = new MyClickListener();
        pauseVideoLayout.findViewById(R.id.tv_pause_video_cassette_sure).setOnClickListener(myClickListener);
        pauseVideoLayout.findViewById(R.id.tv_pause_video_cassette_cancel).setOnClickListener(myClickListener);
        mPauseVideoDialog.setContentView(pauseVideoLayout);
        mPauseVideoDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams pauseVideoLayoutParams = mPauseVideoDialog.getWindow().getAttributes();
        pauseVideoLayoutParams.width = (int) getResources().getDimension(R.dimen.dialog_width);
        pauseVideoLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPauseVideoDialog.getWindow().setAttributes(pauseVideoLayoutParams);


        isAddOTA = (String) SPUtils.get(getApplicationContext(), "isAddOTATYPE", "");

        // The stream address must come from the "url" extra. finish() ends the screen but does not
        // stop the rest of onCreate from running.
        if (getIntent() != null && getIntent().hasExtra("url")) {
            videoUrl = getIntent().getStringExtra("url");
        }
        if (videoUrl == null) {
            finish();
        }
        initView();
        // The first timestamp and status queries run only on a fresh creation, not when state is
        // restored. onStart also sends GetRecordStatus, so a fresh launch queries the status
        // twice.
        ip = CameraCommand.getCameraIp();
        if (ip != null && savedInstanceState == null) {
            new GetTimeStamp().execute();
            new GetRecordStatus().execute();
        }

        mOTAProgressDialog = new OTAProgressDialog(this);
        mOTAProgressDialog.setCallback(new OTAProgressDialog.Callback() {
            @Override
            public void update() {
                String ip;
                if (uploadFile != null && mAppService != null) {
                    ip = CameraCommand.getCameraIp();
                    if (!TextUtils.isEmpty(CameraUIConfig.getP2pIp())) {
                        ip = CameraUIConfig.getP2pIp();
                    }
                    url = "http://" + ip + "/action/upload";
                    mAppService.uploadOTA(uploadFile.getAbsolutePath(), url);
                }else{
                    mOTAProgressDialog.dismiss();
                }
            }

            @Override
            public void onCancel() {
            }
        });
        // Captures the AppService instance from the binder; until this runs, an OTA update request
        // closes the dialog instead of uploading.
        mConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                AppService.MyBinder myBinder = (AppService.MyBinder) service;
                mAppService = myBinder.getService();
            }
        };
        mintent = new Intent(this, AppService.class);
        // The binding and the observer registration are undone in onDestroy, which pairs with this
        // onCreate.
        bindService(mintent, mConn, Context.BIND_AUTO_CREATE);
        UploadObservable.getInstance().addObserver(this);
    }

    /**
     * Init Views
     */
    private void initView() {
        mVideoSurfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        mVideoSurface = (SurfaceView) findViewById(R.id.player_surface);
        // A tap on the video frame toggles both control bars in onClick.
        mVideoSurfaceFrame.setOnClickListener(this);
        progressBarView = (ProgressBar) findViewById(R.id.progressBarView);
        micImage = (ImageView) findViewById(R.id.btn_mic);
        recordImage = (ImageView) findViewById(R.id.btn_record);
        capImage = (ImageView) findViewById(R.id.btn_snapshot);
        rec_img = (ImageView) findViewById(R.id.image_rec);
        rec_img.setVisibility(View.INVISIBLE);
        curdate = (TextView) findViewById(R.id.time_label);
        speed = (TextView) findViewById(R.id.rate_label);
        textView1 = (TextView) findViewById(R.id.textView1);
        back = (Button) findViewById(R.id.preview_back);
        back.setOnClickListener(this);
        micImage.setOnClickListener(this);
        recordImage.setOnClickListener(this);
        capImage.setOnClickListener(this);
        findViewById(R.id.preview_back).setOnClickListener(this);
        topContrlView = findViewById(R.id.preview_topbar);
        bottomContrlView = findViewById(R.id.preview_bottombar);
        // Giving the bars a click listener makes them take taps themselves; those taps reach the
        // default branch of onClick and do nothing, so they do not toggle the bars.
        topContrlView.setOnClickListener(this);
        bottomContrlView.setOnClickListener(this);

        // The resolution label is fetched once per creation; the task cancels itself when
        // MainActivity reports no connection.
        new GetMenuSettingsValues().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the record and microphone icons each time the screen becomes visible, because
        // the camera state may have changed meanwhile.
        new GetRecordStatus().execute();
    }

    /**
     * Toggles the inline progress view, not a dialog window.
     */
    private void showProgressDialog(boolean visible) {
        progressBarView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * start stream
     */
    private void playStart() {
        showProgressDialog(true);
        // The first call builds the player: it attaches the surface and this activity as layout
        // listener, turns off hardware decoding, mutes audio and starts playback. Later calls,
        // after playStop, reuse the same player.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer(VLCInstance.get());
            final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            if (mVideoSurface != null)
                vlcVout.setVideoView(mVideoSurface);
            vlcVout.attachViews(this);

            Media media = new Media(VLCInstance.get(), Uri.parse(videoUrl));
            media.setHWDecoderEnabled(false, true);
            mMediaPlayer.setMedia(media);
            mMediaPlayer.setVolume(0);
            media.release();
            mMediaPlayer.play();

            // Buffering events show the spinner and time-changed events hide it, so the spinner
            // stays up until frames start advancing.
            mMediaPlayer.setEventListener(new MediaPlayer.EventListener() {
                @Override
                public void onEvent(MediaPlayer.Event event) {
                    switch (event.type) {
                        case MediaPlayer.Event.Buffering:
                            showProgressDialog(true);
                            break;
                        case MediaPlayer.Event.TimeChanged:
                            showProgressDialog(false);
                            break;
                    }
                }
            });
        } else {
            try {
                // Reuse path: playStop stopped the player and detached its views, so playback is
                // restarted, the views are reattached and audio is muted again. Exceptions here
                // are ignored.
                if (!mMediaPlayer.isPlaying()) {
                    mMediaPlayer.play();
                }
                final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
                if (mVideoSurface != null)
                    vlcVout.setVideoView(mVideoSurface);
                vlcVout.attachViews(this);
                mMediaPlayer.setVolume(0);
            } catch (Exception e) {

            }
        }
        // Layout changes of the frame post updateVideoSurfaces through mHandler. Removing a
        // pending runnable first merges a burst of layout changes into one update. Without
        // mHandler (the preference is off), layout changes cause no resize.
        if (mOnLayoutChangeListener == null) {
            mOnLayoutChangeListener = new OnLayoutChangeListener() {
                private final Runnable mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateVideoSurfaces();
                    }
                };

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (left != oldLeft || top != oldTop || right != oldRight
                            || bottom != oldBottom) {
                        if (mHandler != null) {
                            mHandler.removeCallbacks(mRunnable);
                            mHandler.post(mRunnable);
                        }
                    }
                }
            };
        }
        mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);

        // One clock thread per play session; playStop signals it and clears the reference so the
        // next start makes a new one.
        if (timestampthread == null) {
            timestampthread = new TimeThread();
            timestampthread.start();
        }
    }


    /**
     * stop stream
     */
    private void playStop() {
        // Teardown order: the layout listener is removed first, then playback is stopped and the
        // views detached while the player object is kept for reuse, and finally the clock thread
        // is told to end after its current sleep.
        if (mOnLayoutChangeListener != null) {
            mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            mOnLayoutChangeListener = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            vlcVout.detachViews();
        }

        if (timestampthread != null) {
            timestampthread.stopTimeThread();
            timestampthread = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses here; stopping, detaching and the DvrBiz stop call happen in onStop.
        mMediaPlayer.pause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isAddOTA = (String) SPUtils.get(getApplicationContext(), "isAddOTATYPE", "");
    }

    @Override
    protected void onStop() {
        super.onStop();
        playStop();
        // Pairs with the sendDvrProtocol calls in update(), which run after an OTA upload ends.
        DvrBiz.getInstance().setParams("live").stopDvrProtocol();
    }

    @Override
    protected void onResume() {
        super.onResume();
        playStart();
        // Each resume checks the camera firmware version on the shared short-task pool. onPreTask
        // waits 150 ms before the request goes out.
        ShortTimeTask task = new ShortTimeTask(CameraCommand.getVersion());
        task.setCallback(new TaskCallback() {
            @Override
            public void onPreTask() {
                super.onPreTask();
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResult(HttpResultBean bean) {
                // A reply that arrives after the activity started finishing is dropped, so no
                // dialog is shown on a closing screen.
                if (isFinishing()) {
                    return;
                }
                if (bean != null && bean.getCode() == 200 && !TextUtils.isEmpty(bean.getResult())) {
                    Log.e("bean---", bean.getResult());
                    // Reads the "FWversion=" value from the reply, using "0.0" when it is absent.
                    String versionNo = CameraCommand.normalParseResult(bean.getResult(),"FWversion=","0.0");
                    // Only the GACT device type maps to a package type; any other device looks up
                    // the local package table with an empty type string.
                    int deviceType = (int) SPUtils.get(PreviewActivity.this, "device_type", Type.DeviceType.UNKNOW.getVal());
                    String type = "";
                    if (deviceType == Type.DeviceType.GACT.getVal()) {
                        type = Type.DvrVersionType.GACT.getVal();
                    }
                    if (!TextUtils.isEmpty(versionNo)) {
                        otaVersionBean = OTAVersionDB.getInstance().getEntityByType(type);

                        if (otaVersionBean != null) {
                            Log.e("tagVersion",versionNo+"---"+otaVersionBean.getVersionNo());
                            // When TextUtil.isNewVersion decides the camera needs the stored
                            // package, its local file becomes uploadFile. The dialog is shown only
                            // if it is not already up, so repeated resumes do not stack it.
                            if (TextUtil.isNewVersion(versionNo, otaVersionBean.getVersionNo(), deviceType)) {
                                uploadFile = new File(otaVersionBean.getLcoalPath());
                                if (!mOTAProgressDialog.isShowing()) {
                                    mOTAProgressDialog.show();
                                }
                            }
                        }
                    }
                }
            }
        });
        task.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            // Releases the native player and restarts the shared VLC instance. The dialogs are
            // dismissed so no window is left attached to a destroyed activity.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        VLCInstance.restart();
        if (hs03Timer != null) {
            hs03Timer.cancel();
        }
        if (mPauseVideoDialog != null && mPauseVideoDialog.isShowing()) {
            mPauseVideoDialog.dismiss();
        }
        UploadObservable.getInstance().deleteObserver(this);
        if (mConn != null) {
            unbindService(mConn);
        }
        if (mOTAProgressDialog != null && mOTAProgressDialog.isShowing()) {
            mOTAProgressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The mic button sends the opposite of the current microphone state. The record button
            // asks for confirmation first. The snapshot button shows the spinner, which
            // CameraSnapShot hides on reply. The back button opens MainActivity.
            case R.id.btn_mic:
                new CameraVoiceMode().execute();
                break;
            case R.id.btn_record:
                mPauseVideoDialog.show();
                break;
            case R.id.btn_snapshot:
                new CameraSnapShot().execute();
                progressBarView.setVisibility(View.VISIBLE);
                break;
            case R.id.preview_back:
                startActivity(new Intent(PreviewActivity.this, MainActivity.class));
                finish();
                break;
            case R.id.player_surface_frame:
                // Both bars take the state derived from the top bar, so they stay in step even if
                // only one was changed elsewhere.
                int vis = (topContrlView.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
                topContrlView.setVisibility(vis);
                bottomContrlView.setVisibility(vis);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height,
                                 int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // Stores the geometry that libVLC reports for the decoded video and recomputes the view
        // sizes from it.
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
        updateVideoSurfaces();
    }

    private void updateVideoSurfaces() {
        // The decor view size serves as the display size; a zero area means the window is not laid
        // out yet, so nothing is changed.
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();
        if (sw * sh == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }

        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();
        // With no video size known yet, the surface and frame fill their parent and libVLC's own
        // aspect and scale settings do the fitting.
        if (mVideoWidth * mVideoHeight == 0) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurface.setLayoutParams(lp);
            lp = mVideoSurfaceFrame.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurfaceFrame.setLayoutParams(lp);
            changeMediaPlayerLayout(sw, sh);
            return;
        }

        // When the surface is still MATCH_PARENT from that fallback, libVLC's aspect and scale are
        // reset, because from here on the view sizes do the fitting.
        if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            mMediaPlayer.setAspectRatio(null);
            mMediaPlayer.setScale(0);
        }

        double dw = sw, dh = sh;
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // If the decor size disagrees with the configured orientation, for example when it is wide
        // while portrait is set, width and height are swapped to follow the orientation.
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }

        double ar, vw;
        // The visible width is corrected by the sample aspect ratio. Example: 720 visible pixels
        // with SAR 4:3 give vw = 960; with a visible height of 576 this makes ar about 1.667.
        if (mVideoSarDen == mVideoSarNum) {
            vw = mVideoVisibleWidth;
            ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
        } else {
            vw = mVideoVisibleWidth * (double) mVideoSarNum / mVideoSarDen;
            ar = vw / mVideoVisibleHeight;
        }

        double dar = dw / dh;

        // Example for best fit: display 1920x1080 (dar about 1.778) and ar 1.333 give dar >= ar,
        // so dw = 1080 × 1.333 = 1440 and dh stays 1080, with bars at the sides. Fit screen takes
        // the other branch, dh = 1920 / 1.333 = 1440, and crops. Fill keeps the display size.
        switch (CURRENT_SIZE) {
            case SURFACE_BEST_FIT:
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FIT_SCREEN:
                if (dar >= ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_ORIGINAL:
                dh = mVideoVisibleHeight;
                dw = vw;
                break;
        }

        // The surface is scaled up by full size over visible size, so the decoder's hidden border
        // falls outside the frame. Example: height 1088, visible 1080 and dh 1080 give ceil(1088)
        // = 1088. Rounding the surface up and the frame down keeps the surface at least as large
        // as the frame.
        lp.width = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
        lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
        mVideoSurface.setLayoutParams(lp);

        lp = mVideoSurfaceFrame.getLayoutParams();
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        mVideoSurfaceFrame.setLayoutParams(lp);

        mVideoSurface.invalidate();
    }

    /**
     * Used only while the video size is unknown. Instead of sizing views, it asks libVLC to fit
     * the picture itself through its scale and aspect-ratio settings, where scale 0 lets the
     * player fit automatically.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        switch (CURRENT_SIZE) {
            case SURFACE_BEST_FIT:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_FIT_SCREEN:
            case SURFACE_FILL: {
                Media.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
                // With no current video track there is nothing to measure, so the earlier settings
                // stay.
                if (vtrack == null)
                    return;
                // LeftBottom and RightTop orientations mean the picture is rotated a quarter turn,
                // so its width and height trade places on screen.
                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
                if (CURRENT_SIZE == SURFACE_FIT_SCREEN) {
                    int videoW = vtrack.width;
                    int videoH = vtrack.height;

                    if (videoSwapped) {
                        int swap = videoW;
                        videoW = videoH;
                        videoH = swap;
                    }
                    if (vtrack.sarNum != vtrack.sarDen)
                        videoW = videoW * vtrack.sarNum / vtrack.sarDen;

                    double ar = videoW / (double) videoH;
                    double dar = displayW / (double) displayH;

                    float scale;
                    // Example: display 1920x1080 (dar 1.778) and video 1280x720 (ar 1.778) give
                    // dar >= ar, so the scale is 1920 / 1280 = 1.5.
                    if (dar >= ar)
                        scale = (float) displayW / videoW; /* horizontal */
                    else
                        scale = (float) displayH / videoH; /* vertical */
                    mMediaPlayer.setScale(scale);
                    mMediaPlayer.setAspectRatio(null);
                } else {
                    mMediaPlayer.setScale(0);
                    // Fill forces the display's own ratio, such as "1920:1080", written the other
                    // way round for a rotated track.
                    mMediaPlayer.setAspectRatio(!videoSwapped ? "" + displayW + ":" + displayH
                            : "" + displayH + ":" + displayW);
                }
                break;
            }
            case SURFACE_16_9:
                mMediaPlayer.setAspectRatio("16:9");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_4_3:
                mMediaPlayer.setAspectRatio("4:3");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_ORIGINAL:
                mMediaPlayer.setAspectRatio(null);
                // Scale 1 maps one video pixel to one screen pixel.
                mMediaPlayer.setScale(1);
                break;
        }
    }

    @Override
    public void update(Observable observable, Object arg) {

        // Reacts to the shared upload status. On success it shows a toast, saves the uploaded
        // version under "isAddOTATYPE", sends the DvrBiz protocol, returns to MainActivity and
        // finishes. On failure it shows a toast, closes the dialog and sends the protocol. While
        // the upload runs, it passes the percentage to the dialog.
        if (observable != null && observable instanceof UploadObservable) {
            if (UploadObservable.getInstance().getStatus().getVal() == Type.UploadStatus.SUCCESS.getVal()) {
                Toast.makeText(this, getResources().getString(R.string.device_success), Toast.LENGTH_LONG).show();
                // otaVersionBean here is the package picked by the last onResume version check,
                // whose file was the one uploaded.
                SPUtils.put(this, "isAddOTATYPE", otaVersionBean.getVersionNo());
                DvrBiz.getInstance().setParams("live").sendDvrProtocol();
                startActivity(new Intent(PreviewActivity.this, MainActivity.class));
                finish();
            } else if (UploadObservable.getInstance().getStatus().getVal() == Type.UploadStatus.FAILED.getVal()) {
                Toast.makeText(this, getResources().getString(R.string.device_failed), Toast.LENGTH_LONG).show();
                if (mOTAProgressDialog != null && mOTAProgressDialog.isShowing()) {
                    mOTAProgressDialog.dismiss();
                }
                DvrBiz.getInstance().setParams("live").sendDvrProtocol();
            } else if (UploadObservable.getInstance().getStatus().getVal() == Type.UploadStatus.DOING.getVal()) {
                if (mOTAProgressDialog != null) {
                    mOTAProgressDialog.setProgress(UploadObservable.getInstance().getPercent());
                }
            }
        }
    }

    //speed major
    private long lastTotalRxBytes = 0;
    private long lastTimeStamp = 0;

    /**
     * Shows the change in received kilobytes between two ticks of about one second, labelled as
     * KB/S. Example: 10,240 then 10,752 shows "512KB/S". The first call only sets the baseline,
     * because the previous count is still zero.
     */
    private void showNetSpeed() {
        long nowTotalRxBytes = getTotalRxBytes();
        long speed = nowTotalRxBytes - lastTotalRxBytes;
        if (lastTotalRxBytes != 0)
            this.speed.setText(speed + "KB/S");
        lastTotalRxBytes = nowTotalRxBytes;
    }

    private long getTotalRxBytes() {
        // Returns the device-wide received total in whole kilobytes (integer division by 1024), or
        // 0 when per-UID counters are unsupported; a 0 keeps the baseline at zero, so no speed is
        // ever shown.
        return TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024);//KB
    }

    private class GetMenuSettingsValues extends AsyncTask<URL, Integer, String> {
        @Override
        protected void onPreExecute() {
            // Cancelling before the background step runs means onPostExecute is not called, so the
            // resolution label stays as laid out.
            if (!MainActivity.isConnected) {
                this.cancel(true);
            }
        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = CameraCommand.commandGetMenuSettingsValuesUrl();
            String response = null;
            if (url != null)
                response = CameraCommand.sendRequest(url);
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null)
                return;
            HashMap<String, String> map = DVRHelper.getMenuSettingValues(response);
            if (map.size() == 0)
                return;
            String lable = map.get("Camera.Menu.VideoRes");
            if (lable == null)
                return;
            // Any VideoRes value containing "1080P" shows 1080P; every other value shows 720P.
            if (lable.contains("1080P")) {
                textView1.setText("1080P");
            } else {
                textView1.setText("720P");
            }
        }
    }

    private class GetTimeStamp extends AsyncTask<URL, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(URL... params) {
            URL url = CameraCommand.commandTimeStampUrl();
            String response = null;
            if (url != null) {
                response = CameraCommand.sendRequest(url);
            }
            return response;
        }

        protected void onPostExecute(String response) {
            if (response != null) {
                HashMap<String, String> map = DVRHelper.getMenuSettingValues(response);
                if (map.size() > 0) {
                    // Calendar months start at zero, so the camera's month is reduced by one; for
                    // example "3" becomes March. If a field is missing or not a number, the
                    // calendar keeps the phone's current time, and that time is still stored as
                    // the camera time.
                    Calendar calendar = Calendar.getInstance();
                    try {
                        calendar.set(
                                Integer.parseInt(map.get("Camera.Preview.MJPEG.TimeStamp.year")),
                                Integer.parseInt(map.get("Camera.Preview.MJPEG.TimeStamp.month")) - 1,
                                Integer.parseInt(map.get("Camera.Preview.MJPEG.TimeStamp.day")),
                                Integer.parseInt(map.get("Camera.Preview.MJPEG.TimeStamp.hour")),
                                Integer.parseInt(map.get("Camera.Preview.MJPEG.TimeStamp.minute")),
                                Integer.parseInt(map.get("Camera.Preview.MJPEG.TimeStamp.second")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mCameraTime = calendar.getTime();
                    // Pairs the camera time with the uptime now, which the clock handler uses as
                    // the base for its offset.
                    mCameraUptimeMills = SystemClock.uptimeMillis();
                } else {
                    Toast.makeText(PreviewActivity.this, PreviewActivity.this.getResources().getString(R.string.disconnected), Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(response);
            }
        }
    }

    /**
     * Delegates to switchCamera; the View argument is not used.
     */
    public void switchCameraClick(View v) {
        switchCamera();
    }

    /**
     * The stream is stopped first and the background step waits a second before sending commands.
     * The stream restarts after the switch command returns, whatever its reply, or at once when
     * the camera id cannot be read.
     */
    public void switchCamera() {
        // Stop live streaming in order to change the camera.
        playStop();

        new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog(true);
            }

            @Override
            protected String doInBackground(String... params) {
                // Wait a sec for dismissing the live streaming.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                URL url = CameraCommand.commandCameraGetcamidUrl();
                String response = null;
                if (url != null) {
                    response = CameraCommand.sendRequest(url);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    playStart();
                    return;
                }
                // A camid of "front" switches to the rear camera; any other value, including a
                // missing key, switches to the front camera.
                String camid = DVRHelper.getMenuSettingValues(response)
                        .get("Camera.Preview.Source.1.Camid");
                URL url = "front".equals(camid) ? CameraCommand.commandCameraSwitchtoRearUrl() :
                        CameraCommand.commandCameraSwitchtoFrontUrl();
                new AsyncTask<URL, Integer, String>() {
                    @Override
                    protected String doInBackground(URL... params) {
                        return CameraCommand.sendRequest(params[0]);
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        // Playback restarts whatever the switch reply was, reusing the player that
                        // playStop kept.
                        playStart();
                    }
                }.execute(url);
            }
        }.execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first KEYCODE_BACK event of a press, not auto-repeats, goes to exit(), and it
        // is consumed so the default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exit() {
        // Two presses within 2000 ms leave the screen. Example: a press at t=10,000 shows the
        // toast; one at 11,500 (1,500 ms later) finishes. A press at 12,500 instead shows the
        // toast again and resets the window.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(PreviewActivity.this, R.string.confirm_exit,
                    Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();

        } else {
            finish();
            startActivity(new Intent(PreviewActivity.this, MainActivity.class));
        }
    }

    private class TimeThread extends Thread {
        /**
         * Read by the loop after every one-second sleep, so the thread ends within about a second
         * of stopTimeThread.
         */
        boolean mPlaying = true;

        public void run() {
            while (mPlaying) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Ticks are skipped until the camera time has arrived and the handler exists,
                // which keeps the handler from using a null mCameraTime.
                if (mCameraTime == null || mTimeHandler == null) {
                    continue;
                }
                mTimeHandler.sendMessage(mTimeHandler.obtainMessage());
            }
        }

        public void stopTimeThread() {
            mPlaying = false;
        }
    }

    private TimeThread timestampthread;
    private Handler mTimeHandler = null;

    private class CameraSnapShot extends AsyncTask<URL, Integer, String> {
        @Override
        protected String doInBackground(URL... params) {
            URL url = CameraCommand.commandCameraSnapshotUrl();
            String response = null;
            if (url != null) {
                response = CameraCommand.sendRequest(url);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // Any non-null reply other than exactly "709\n?" counts as success; the spinner is
            // hidden in both cases.
            if (response != null && !response.equals("709\n?")) {
                Toast.makeText(PreviewActivity.this, PreviewActivity.this.getResources().getString(R.string.command_succeeded_1), Toast.LENGTH_SHORT).show();
                progressBarView.setVisibility(View.GONE);
            } else {
                Toast.makeText(PreviewActivity.this, PreviewActivity.this.getResources().getString(R.string.command_failed_1), Toast.LENGTH_SHORT).show();
                progressBarView.setVisibility(View.GONE);
            }
            super.onPostExecute(response);
        }
    }

    private class GetRecordStatus extends AsyncTask<URL, Integer, String> {
        @Override
        protected String doInBackground(URL... params) {
            URL url = CameraCommand.commandCameraStautsUrl();
            String response = null;
            if (url != null) {
                response = CameraCommand.sendRequest(url);
            }
            return response;
        }

        protected void onPostExecute(String response) {
            if (response != null) {
                HashMap<String, String> map = DVRHelper.getMenuSettingValues(response);
                if (map.size() > 0) {
                    // A reply without the MovieAudio key ends the screen as an unsupported device.
                    // The fields below are still updated from the same reply, because finish()
                    // does not return from this method.
                    if (!map.containsKey("Camera.Preview.MJPEG.status.MovieAudio")) {
                        Toast.makeText(PreviewActivity.this, getResources().getString(R.string.illegal_device), Toast.LENGTH_SHORT).show();
                        PreviewActivity.this.finish();
                    }
                    mRecordStatus = map.get("Camera.Preview.MJPEG.status.record");
                    // The record icon is chosen from the reported state: record_off while the
                    // camera reports "Recording", record_on otherwise.
                    recordImage.setImageResource("Recording".equals(mRecordStatus) ? R.mipmap.record_off : R.mipmap.record_on);
                    String mVoice = map.get("Camera.Preview.MJPEG.status.MovieAudio");
                    // The microphone counts as on only for "ON" in any letter case; a missing
                    // value counts as off.
                    mic_on = "ON".equalsIgnoreCase(mVoice);
                    micImage.setImageResource(mic_on ? R.mipmap.mic : R.mipmap.guanbi);
                    if ("NotVideomode".equals(map.get("Camera.Preview.MJPEG.status.mode"))) {
                        Toast.makeText(PreviewActivity.this, "Not At Video Mode", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            super.onPostExecute(response);
        }
    }

    private class CameraRecord extends AsyncTask<URL, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            String response = null;
            // Sends the same record command each time. The resulting state is read back by
            // GetRecordStatus after success rather than assumed here.
            URL url = CameraCommand.commandCameraRecordUrl();
            if (url != null) {
                response = CameraCommand.sendRequest(url);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null && !response.equals("709\n?")) {
                Toast.makeText(PreviewActivity.this, PreviewActivity.this.getResources().getString(R.string.command_succeeded), Toast.LENGTH_SHORT).show();

                // Refresh the record status.
                new GetRecordStatus().execute();
            } else {
                Toast.makeText(PreviewActivity.this, PreviewActivity.this.getResources().getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(response);
        }
    }

    private class CameraVoiceMode extends AsyncTask<URL, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            String response = null;
            URL url;
            // Asks for the opposite of the last known microphone state. mic_on and the icon change
            // only after a successful reply, so a failed request leaves them matching the camera.
            if (mic_on) {
                url = CameraCommand.commandVoiceModeUrl("off");
            } else {
                url = CameraCommand.commandVoiceModeUrl("on");
            }
            if (url != null) {
                Log.d(TAG, url.toString());
                response = CameraCommand.sendRequest(url);
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null && !response.equals("709\n?")) {
                Toast.makeText(PreviewActivity.this, PreviewActivity.this.getResources().getString(R.string.command_succeeded), Toast.LENGTH_SHORT).show();
                if (mic_on) {
                    mic_on = false;
                    micImage.setImageResource(R.mipmap.guanbi);
                } else {
                    mic_on = true;
                    micImage.setImageResource(R.mipmap.mic);
                }
            } else {
                Toast.makeText(PreviewActivity.this, PreviewActivity.this.getResources().getString(R.string.command_failed), Toast.LENGTH_SHORT).show();

            }
            super.onPostExecute(response);
        }
    }

    class MyClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Cancel only closes the dialog. Confirm sends the record command only while the
            // dialog is showing, then closes it.
            if (v.getId() == R.id.tv_pause_video_cassette_cancel) {
                if (mPauseVideoDialog != null && mPauseVideoDialog.isShowing()) {
                    mPauseVideoDialog.dismiss();
                }
            } else if (v.getId() == R.id.tv_pause_video_cassette_sure) {
                if (mPauseVideoDialog != null && mPauseVideoDialog.isShowing()) {
                    new CameraRecord().execute();
                    mPauseVideoDialog.dismiss();
                }
            }
        }
    }
}
