/*
 * Stand-in for the LibVLC engine (org.videolan.libvlc), whose native libraries cannot load on a
 * JVM. It decodes and renders nothing: it keeps the state the app sets and reads back and raises
 * the player events the app listens to. Only the members the app calls are here.
 */
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {

    private static boolean librariesLoaded;

    private final Context mContext;
    private boolean mReleased;

    public LibVLC(Context context) {
        loadLibraries();
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Nothing native to load; only remembered, as the real call may run more than once. */
    public static synchronized void loadLibraries() {
        librariesLoaded = true;
    }

    public void release() {
        mReleased = true;
    }

    public boolean isReleased() {
        return mReleased;
    }
}
