/*
 * Downloads files over HTTP on a shared fixed pool of five threads, writing each to a local path
 * and reporting progress to an optional Handler as Message objects that carry a FileBean.
 * addDownloadFile wraps the request in a DownloadRunnable whose constructor records the URL in
 * urllist before the task is queued. The task removes the URL again in its finally block whatever
 * the outcome, so has() is true from queuing until the task ends. urllist is guarded by lock
 * because add runs on the caller's thread and remove runs on pool threads. The handler and the
 * user agent are plain fields that the worker reads at each step.
 */
package com.milato.hihz.biz;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.milato.hihz.entiy.FileBean;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.vlc.VLCApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadFilePool {
    private static  DownloadFilePool instance;
    private final int MaxPool = 5;
    /**
     * With five threads, at most five downloads run at once; further tasks wait in the executor's
     * queue.
     */
    private  ExecutorService threadpool = Executors.newFixedThreadPool(MaxPool);
    private Handler mHandler = null;
    private Object lock = new Object();
    private  String agent = "";

    private DownloadFilePool(){

    }

    public void setAgent(String agent){
        this.agent = agent;
    }

    public static DownloadFilePool getInstance(){
        if(instance == null){
            instance = new DownloadFilePool();
        }
        return instance;
    }

    public void addDownloadFile(long dbID,String httpUrl, String localPath){
        Runnable mRunnable = new DownloadRunnable(dbID, httpUrl, localPath);
        threadpool.execute(mRunnable);
    }

    public void setHandler(Handler handler){
        // The handler is stored only when the saved isAgreeIn flag is true; otherwise any earlier
        // handler stays, and with none set, downloads still run but send no messages.
        boolean isAgreeIn = (boolean) SPUtils.get(VLCApplication.getAppContext(), "isAgreeIn", false);
        if (isAgreeIn){
            mHandler = handler;
        }
    }

    class DownloadRunnable implements Runnable {
        public DownloadRunnable(long dbID,String _httpUrl, String _localPath){
            httpUrl = _httpUrl;
            localPath = _localPath;
            this.dbID = dbID;
            add(httpUrl);
        }
        private String httpUrl = "";
        private String localPath = "";
        private long dbID = -1;
        @Override
        public void run() {
            InputStream input = null;
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            byte[] buf = new byte[1024];
            HttpURLConnection conn = null;
            try {
                URL url = new URL(httpUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type","application/octet-stream");
                // An empty agent leaves the connection's default User-Agent in place.
                if (!TextUtils.isEmpty(agent)){
                    conn.setRequestProperty("User-Agent",  agent);
                }
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.setRequestProperty("Connection","Keep-Alive");
                conn.connect();
                // A reply other than 200 sends what 264 with status false and length 0, then
                // returns; the finally block still closes the connection and frees the URL.
                if (conn.getResponseCode()!=HttpURLConnection.HTTP_OK){
                    if (mHandler != null){
                        FileBean stFileBeane = new FileBean();
                        stFileBeane.setDbID(dbID);
                        stFileBeane.setFilelen(0);
                        stFileBeane.setStatus(false);
                        stFileBeane.setLocalpath(localPath);
                        Message mm = new Message();
                        mm.what =  264;
                        mm.obj = stFileBeane;
                        mHandler.sendMessage(mm);
                    }
                    return;
                }
                //文件长度
                long filelen = 0;
                // API 24 and up read the length as a long, while older levels use the int form;
                // both give -1 when the server sends no length.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    filelen = conn.getContentLengthLong();  //Android 7.0以上的写法  ;
                }else{
                    filelen = conn.getContentLength();
                }
                // Sent before any byte is read, with the reported length, so the receiver learns
                // the total size. The catch branch reuses what 263 with status false, so only the
                // status flag tells the two apart.
                if (mHandler != null){
                    FileBean stFileBeane = new FileBean();
                    stFileBeane.setDbID(dbID);
                    stFileBeane.setFilelen(filelen);
                    stFileBeane.setStatus(true);
                    stFileBeane.setLocalpath(localPath);
                    Message mm = new Message();
                    mm.what = 263;
                    mm.obj = stFileBeane;
                    mHandler.sendMessage(mm);
                }
                //获取输入流
                input = conn.getInputStream();
                //获取缓冲输入流
                bis = new BufferedInputStream(input);
                int len = 0;
                //创建输出流
                File localFile = new File(localPath);
                // The local file is created, or truncated if it exists, before copying.
                fos = new FileOutputStream(localFile);
                // Copies through the 1024-byte buffer, flushing after each chunk; a 3000-byte body
                // takes at least three reads, such as 1024, 1024 and 952, before -1 ends the loop.
                while ((len = bis.read(buf))!=-1){
                    fos.write(buf,0,len);
                    fos.flush();
                }
                // what 265 is sent only after the whole stream has been written.
                if (mHandler != null){
                    FileBean stFileBeane = new FileBean();
                    stFileBeane.setDbID(dbID);
                    stFileBeane.setFilelen(filelen);
                    stFileBeane.setStatus(true);
                    stFileBeane.setLocalpath(localPath);
                    Message mm = new Message();
                    mm.what = 265;
                    mm.obj = stFileBeane;
                    mHandler.sendMessage(mm);
                }

            }catch (Exception ex){
                // Any exception in the try lands here, whether from a bad URL or an I/O error
                // mid-copy; a partly written file stays at localPath.
                if (mHandler != null){
                    //请求失败
                    FileBean stFileBeane = new FileBean();
                    stFileBeane.setDbID(dbID);
                    stFileBeane.setFilelen(0);
                    stFileBeane.setStatus(false);
                    stFileBeane.setLocalpath(localPath);
                    Message mm = new Message();
                    mm.what = 263;
                    mm.obj = stFileBeane;
                    mHandler.sendMessage(mm);
                }

            }finally {
                if (bis != null){
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null){
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null){
                    conn.disconnect();
                }
                // Runs on every path, so has() turns false once the task ends.
                remove(httpUrl);
            }

        }
    }

    /**
     * Linear scan under the lock; true while any queued or running task holds this URL.
     */
    public boolean has(String imgUrl) {
        synchronized (lock) {
            for (String s : urllist) {
                if (s.equals(imgUrl)) return true;
            }
        }
        return false;
    }

    private ArrayList<String> urllist = new ArrayList<String>();
    public void add(String imgUrl) {
        synchronized (lock) {
            urllist.add(imgUrl);
        }
    }
    /**
     * Removes every equal entry, so if one URL was queued twice, the first task to finish clears
     * it for both.
     */
    public void remove(String imgUrl) {
        synchronized (lock) {
            for (Iterator<String> it = urllist.iterator(); it.hasNext();) {
                String url = it.next();
                if (imgUrl.equals(url)) it.remove();
            }
        }
    }



}
