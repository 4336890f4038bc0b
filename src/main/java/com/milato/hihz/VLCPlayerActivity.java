/*
 * Plays one video URL full screen in a black frame, with LibVLC drawing into a single SurfaceView.
 * onCreate builds the view and a player on the shared LibVLC instance, with the media already set.
 * From then on the activity lifecycle drives playback: onStart attaches the surface and plays,
 * onStop pauses and detaches, and onDestroy stops and frees the player. While the surface is
 * attached, frame resizes are passed to the video output, and its layout callback resizes the
 * surface to keep the picture's aspect ratio. Every later callback uses the player made in
 * onCreate.
 */
package com.milato.hihz;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.vlc.VLCInstance;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * In-app player for the video in the "url" extra (a camera file over http:// or a local file://),
 * used when the VLC app is not installed. It plays with the shared LibVLC into its surface and
 * follows the local decoder choice of the settings ("HWDecode").
 */
public class VLCPlayerActivity extends Activity implements IVLCVout.OnNewVideoLayoutListener {

    private FrameLayout mSurfaceFrame;
    private SurfaceView mVideoSurface;
    private MediaPlayer mMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurfaceFrame = new FrameLayout(this);
        mSurfaceFrame.setBackgroundColor(Color.BLACK);
        mVideoSurface = new SurfaceView(this);
        mSurfaceFrame.addView(mVideoSurface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(mSurfaceFrame);

        mMediaPlayer = new MediaPlayer(VLCInstance.get());
        Media media = new Media(VLCInstance.get(), Uri.parse(getIntent().getStringExtra("url")));
        // A missing setting gives false, so software decoding is the default; the second argument
        // leaves hardware decoding unforced.
        media.setHWDecoderEnabled((boolean) SPUtils.get(this, "HWDecode", false), false);
        mMediaPlayer.setMedia(media);
        // setMedia has already been given the media, so this local reference is released right
        // away.
        media.release();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        // The surface must be set before attachViews; passing this to attachViews is what routes
        // onNewVideoLayout here.
        vlcVout.setVideoView(mVideoSurface);
        vlcVout.attachViews(this);
        mSurfaceFrame.addOnLayoutChangeListener(mLayoutChangeListener);
        mMediaPlayer.play();
    }

    /** In the background the video pauses; its surface goes, so the views are detached. */
    @Override
    protected void onStop() {
        super.onStop();
        // The listener is removed before the views are detached, so no window size is sent to a
        // detached output.
        mSurfaceFrame.removeOnLayoutChangeListener(mLayoutChangeListener);
        mMediaPlayer.pause();
        mMediaPlayer.getVLCVout().detachViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped before release; after release the player must not be touched.
        mMediaPlayer.stop();
        mMediaPlayer.release();
    }

    /**
     * A single final instance, so removeOnLayoutChangeListener in onStop finds the same object
     * that onStart added.
     */
    private final View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            mMediaPlayer.getVLCVout().setWindowSize(right - left, bottom - top);
        }
    };

    /** Fits the visible picture into the frame, keeping its aspect ratio. */
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height,
                                 int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        int frameW = mSurfaceFrame.getWidth();
        int frameH = mSurfaceFrame.getHeight();
        // Either the video size or the frame is not known yet (for example, before the first
        // layout). Returning here also avoids a division by zero below.
        if (width * height == 0 || frameW * frameH == 0) {
            return;
        }
        // The display aspect ratio of the visible picture. For example, 1280x720 with sar 1/1
        // gives 1.777; a zero sarDen is treated as square pixels.
        double videoAr = visibleWidth * (sarDen == 0 ? 1.0 : (double) sarNum / sarDen) / visibleHeight;
        double w = frameW;
        double h = frameH;
        // Frame narrower than the video: for example, 1080x1920 gives 0.5625 < 1.777, so the width
        // stays 1080 and h = 1080 / 1.777 ≈ 607.5 (bars above and below). Otherwise the height
        // stays and the width shrinks.
        if (w / h < videoAr) {
            h = w / videoAr;
        } else {
            w = h * videoAr;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mVideoSurface.getLayoutParams();
        // The surface is scaled by full/visible, so cropped borders fall outside the frame. For
        // example, height 1088 with 1080 visible gives ceil(607.5 * 1088 / 1080) = 612.
        lp.width = (int) Math.ceil(w * width / visibleWidth);
        lp.height = (int) Math.ceil(h * height / visibleHeight);
        mVideoSurface.setLayoutParams(lp);
    }
}
