/*
 * Repeatedly sends a DVR protocol command. setParams stores the payload, and sendDvrProtocol
 * starts a Timer that fires at once and then every time milliseconds. On each tick, if the
 * isAgreeIn preference is true, it posts sendDvrProtocolTask to the main thread, which runs a
 * ShortTimeTask on the shared pool. stopDvrProtocol cancels the timer.
 */
package com.milato.hihz.utils;

import android.os.Handler;
import android.os.Looper;

import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.common.ShortTimeTaskPool;
import com.milato.hihz.http.ShortTimeTask;
import com.milato.hihz.vlc.VLCApplication;

import java.util.Timer;
import java.util.TimerTask;

public class DvrBiz {
    private DvrBiz() {
    }

    private static DvrBiz instance;

    public Timer mDvrTimer = null;
    public int time=10000;
    public static DvrBiz getInstance() {
        if (instance == null) {
            instance = new DvrBiz();
        }
        return instance;
    }


    private String params = null;

    /**
     * Returns this so calls can chain, for example setParams(p).sendDvrProtocol().
     */
    public DvrBiz setParams(String params) {
        this.params = params;
        return this;
    }

    public void sendDvrProtocol() {
       // Canceling the previous timer leaves only one repeating schedule alive when this is called
       // again.
       if(mDvrTimer!=null){
           mDvrTimer.cancel();
       }
        mDvrTimer = new Timer();
        mDvrTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if((Boolean) SPUtils.get(VLCApplication.getAppContext(),"isAgreeIn",false)){
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable(){
                        public void run() {
                           // params is read at each tick, so a later setParams changes what the
                           // running timer sends.
                           sendDvrProtocolTask(params);
                        }
                    });
                }
            }
        }, 0,time );
    }

    @Deprecated
    public void sendDvrProtocolTask(String params){
        new ShortTimeTask(CameraCommand.sendDvrProtocol(params)).executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
    }
    public void stopDvrProtocol() {
        if(mDvrTimer!=null) {
            mDvrTimer.cancel();
        }
    }


}
