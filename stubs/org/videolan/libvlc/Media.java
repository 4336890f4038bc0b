/*
 * Stand-in for LibVLC's Media (org.videolan.libvlc): a media location with its decoder choice and
 * a reference count (the player keeps its own reference). Nothing is opened or decoded.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    private final LibVLC mLibVLC;
    private final Uri mUri;
    private boolean mHWDecoderEnabled = true;
    private boolean mHWDecoderForced;
    private int mRefCount = 1;

    public Media(LibVLC libVLC, Uri uri) {
        mLibVLC = libVLC;
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    /** enabled: try the hardware decoder; force: use no other one. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        mHWDecoderEnabled = enabled;
        mHWDecoderForced = force;
    }

    public boolean isHWDecoderEnabled() {
        return mHWDecoderEnabled;
    }

    synchronized void retain() {
        mRefCount++;
    }

    public synchronized void release() {
        if (mRefCount > 0) {
            mRefCount--;
        }
    }

    public synchronized boolean isReleased() {
        return mRefCount == 0;
    }

    /** A video track as the decoder reports it. */
    public static class VideoTrack {
        public static final class Orientation {
            public static final int TopLeft = 0;
            public static final int TopRight = 1;
            public static final int BottomLeft = 2;
            public static final int BottomRight = 3;
            public static final int LeftTop = 4;
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
            public static final int RightBottom = 7;
        }

        public final int width;
        public final int height;
        public final int sarNum;
        public final int sarDen;
        public final int orientation;

        public VideoTrack(int width, int height, int sarNum, int sarDen, int orientation) {
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.orientation = orientation;
        }
    }
}
