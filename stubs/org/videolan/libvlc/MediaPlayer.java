/*
 * Stand-in for LibVLC's MediaPlayer (org.videolan.libvlc). It decodes and renders nothing: it keeps
 * what the app sets and reads back (media, playing, volume, scale, aspect ratio, the attached
 * views) and, while it plays, raises the events the app listens to on the main thread: Opening,
 * Buffering, Playing, then TimeChanged every half second; Paused and Stopped when told to.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

public class MediaPlayer {

    private static final long TIME_TICK_MS = 500;

    public static class Event {
        public static final int Opening = 0;
        public static final int Buffering = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int TimeChanged = 5;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final VideoOutput mVout = new VideoOutput();
    private Media mMedia;
    private EventListener mListener;
    private boolean mPlaying;
    private boolean mReleased;
    private int mVolume = 100;
    private float mScale;
    private String mAspectRatio;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mPlaying) {
                // This event carries only its type, unlike LibVLC, whose TimeChanged event also
                // reports the new playback time.
                raise(Event.TimeChanged);
                mHandler.postDelayed(this, TIME_TICK_MS);
            }
        }
    };

    /**
     * The LibVLC argument is ignored here, while the real player is created inside that engine's
     * native instance.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public synchronized void setMedia(Media media) {
        if (media != null) {
            media.retain();
        }
        if (mMedia != null) {
            mMedia.release();
        }
        mMedia = media;
    }

    public synchronized Media getMedia() {
        return mMedia;
    }

    public synchronized void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public synchronized void play() {
        if (mPlaying || mMedia == null) {
            return;
        }
        mPlaying = true;
        // Opening, Buffering and Playing follow at once, with nothing opened. No end-of-media or
        // error event is ever raised, so playback goes on until pause(), stop() or release().
        post(Event.Opening);
        post(Event.Buffering);
        post(Event.Playing);
        mHandler.post(mTick);
    }

    public synchronized void pause() {
        if (!mPlaying) {
            return;
        }
        mPlaying = false;
        mHandler.removeCallbacks(mTick);
        post(Event.Paused);
    }

    public synchronized void stop() {
        boolean wasPlaying = mPlaying;
        mPlaying = false;
        mHandler.removeCallbacks(mTick);
        if (wasPlaying) {
            post(Event.Stopped);
        }
    }

    public synchronized boolean isPlaying() {
        return mPlaying;
    }

    public synchronized void setVolume(int volume) {
        mVolume = volume;
    }

    public synchronized int getVolume() {
        return mVolume;
    }

    public synchronized void setScale(float scale) {
        mScale = scale;
    }

    public synchronized float getScale() {
        return mScale;
    }

    public synchronized void setAspectRatio(String aspect) {
        mAspectRatio = aspect;
    }

    public synchronized String getAspectRatio() {
        return mAspectRatio;
    }

    /** Nothing is decoded, so no track is known. */
    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public synchronized void release() {
        stop();
        mListener = null;
        mVout.detachViews();
        if (mMedia != null) {
            mMedia.release();
            mMedia = null;
        }
        mReleased = true;
    }

    public synchronized boolean isReleased() {
        return mReleased;
    }

    private void post(final int type) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                raise(type);
            }
        });
    }

    private void raise(int type) {
        EventListener listener;
        Event event;
        synchronized (this) {
            listener = mListener;
            event = new Event(type);
        }
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    private static class VideoOutput implements IVLCVout {
        private SurfaceView mVideoView;
        private OnNewVideoLayoutListener mLayoutListener;
        private boolean mAttached;
        private int mWidth;
        private int mHeight;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            mVideoView = videoSurfaceView;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            mLayoutListener = onNewVideoLayoutListener;
            mAttached = true;
        }

        @Override
        public void detachViews() {
            mAttached = false;
            mLayoutListener = null;
        }

        @Override
        public boolean areViewsAttached() {
            return mAttached;
        }

        @Override
        public void setWindowSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }
    }
}
