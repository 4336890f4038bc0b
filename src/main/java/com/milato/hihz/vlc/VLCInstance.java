package com.milato.hihz.vlc;

import org.videolan.libvlc.LibVLC;

/**
 * The one LibVLC the players share, made on first use with the application context.
 */
public class VLCInstance {

    private static LibVLC sLibVLC = null;

    public static synchronized LibVLC get() {
        if (sLibVLC == null) {
            sLibVLC = new LibVLC(VLCApplication.getAppContext());
        }
        return sLibVLC;
    }

    /** Releases the shared instance; the next get() makes a new one. */
    public static synchronized void restart() {
        if (sLibVLC != null) {
            sLibVLC.release();
            sLibVLC = null;
        }
    }
}
