/*
 * Downloads queued OTA files one at a time on a single background thread and reports each step to
 * an Android Handler as numbered messages. Callers queue OTAVersionBean items with addTask and
 * start the thread once with startNow. run takes the head of the list under lock, streams its URL
 * to the local path in 1 KB chunks, and then waits on lock once the queue is empty. The list,
 * isStop, isNext, idx and filecount are shared with the caller's thread through lock. nextTask
 * cuts the current file, and finish stops the loop and clears the singleton.
 */
package com.milato.hihz.biz;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.milato.hihz.common.Config;
import com.milato.hihz.entiy.DownloadFileEntity;
import com.milato.hihz.entiy.OTAVersionBean;
import com.milato.hihz.utils.LogUtils;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.vlc.VLCApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class OTADownloadThread extends Thread
{
    private final String Tag = getClass().getSimpleName();

    /**
     * Shared singleton; finish() sets it to null so a later getInstance builds a fresh thread,
     * because one Thread object can be started only once.
     */
    private static OTADownloadThread instance;
    /**
     * Monitor that guards list, isStop, isNext, idx and filecount, and on which run waits while
     * the queue is empty.
     */
    private Object lock = null;
    private boolean isStop = false;
    /**
     * Set by nextTask to cut the file being downloaded; run clears it at the start of every loop
     * pass.
     */
    private boolean isNext = false;
    private boolean isStart = false;
    private Handler mHandler = null;

    private ArrayList<OTAVersionBean> list = null;
    private URL url = null;
    private File file = null;

    private HttpURLConnection connection = null;

    private InputStream inputStream = null;
    private FileOutputStream fileOutputStream = null;

    /**
     * Content-Length of the current response; HttpURLConnection gives -1 when it is unknown, which
     * keeps percent at 0.
     */
    private long filelen = 0;
    /**
     * Bytes written for the current file; it is reset to 0 after each file, whether that file
     * succeeded or failed.
     */
    private long currentfilelen = 0;
    /**
     * idx is the 1-based position of the current file in the batch, and filecount is the batch
     * size taken when the first item is removed. For example, with three queued tasks filecount is
     * 3 and idx runs 1, 2, 3; tasks added later in the batch are not counted in filecount.
     */
    private int idx = 0;
    private int filecount = 0;

    private OTADownloadThread()
    {
        super();
        lock = new Object();
        list = new ArrayList<OTAVersionBean>();
        isStop = false;
        isStart = false;
        isNext = false;
    }

    public static OTADownloadThread getInstance()
    {
        if (instance == null)
        {
            instance = new OTADownloadThread();
        }
        return instance;
    }

    @Override
    public void run()
    {
        super.run();
        while (true)
        {
            boolean isAdd = true;
            String url = null, localPath = null;
            long id = -1;
            synchronized (lock)
            {
                // Clearing the flag here discards any nextTask call made while no file was being
                // read, so it cannot cut the next file.
                isNext = false;
                if (isStop)
                {
                    // Ends the thread. Once finish has run, the thread ends on its next pass
                    // through the loop.
                    return;
                }
                if (list != null && list.size() > 0)
                {
                    if(filecount == 0)
                    {
                        filecount = list.size();
                    }
                    OTAVersionBean localEntity = list.remove(0);
                    idx++;
                    url = localEntity.getUrl();
                    localPath = localEntity.getLcoalPath();
                    id = localEntity.getId();
                } else
                {
                    // With an empty queue the batch counters restart, so the next batch is
                    // numbered from 1 again.
                    idx = 0;
                    filecount = 0;
                }
            }

            // When the queue was empty, url stays null, so this block is skipped and control falls
            // through to the 258 message and the wait below.
            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(localPath))
            {
                file = new File(localPath);
                try
                {

                    this.url = new URL(url);
                    connection = (HttpURLConnection)this.url.openConnection();
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    // A connect timeout of 3 s or a read timeout of 8 s throws an exception, which
                    // the catch below turns into message 259 with code 0.
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(8000);
                    connection.addRequestProperty("Connection", "Keep-Alive");
                    connection.connect();
                    int code = connection.getResponseCode();
                    LogUtils.E(Tag, "download="+localPath+"   code="+code);
                    if (mHandler != null)
                    {
                        // Message 256 is posted once per file as soon as the response code is
                        // known, whatever that code is.
                        mHandler.sendEmptyMessage(256);
                    }
                    if (code == HttpURLConnection.HTTP_OK)
                    {
                        int percent = 0;
                        File grooveDir = new File(Config.SDCARD_ROOT);
                        if (!grooveDir.exists())
                        {
                            grooveDir.mkdirs();
                        }
                        // The parent directory of the target file is created before the
                        // FileOutputStream is opened.
                        File parent = file.getParentFile();
                        if (!parent.exists())
                        {
                            parent.mkdirs();
                        }
                        filelen = connection.getContentLength();
                        inputStream = connection.getInputStream();
                        fileOutputStream = new FileOutputStream(file);
                        byte[] datas = new byte[1024];
                        int len = -1;
                        boolean cut = false;
                        while ((len = inputStream.read(datas)) != -1)
                        {
                            // The stop and next flags are checked under lock between chunks, so a
                            // cut takes effect after at most one more 1 KB read.
                            synchronized (lock)
                            {
                                if (isStop || isNext)
                                {
                                    cut = true;
                                    break;
                                }
                            }

                            fileOutputStream.write(datas, 0, len);
                            currentfilelen += len;
                            if (filelen > 0)
                            {
                                // Example: with filelen 2048, after the first 1024 bytes percent
                                // is 1024*100/2048 = 50.
                                percent = (int)(currentfilelen * 100 / filelen);
                            } else
                            {
                                percent = 0;
                            }
                            if (mHandler != null)
                            {
                                // A new entity carrying message 257 is posted for every chunk
                                // written, so the Handler sees progress once per KB.
                                DownloadFileEntity downloadFileEntity = new DownloadFileEntity();
                                downloadFileEntity.setId(id);
                                downloadFileEntity.setFilecount(filecount);
                                downloadFileEntity.setIdx(idx);
                                downloadFileEntity.setCode(code);
                                downloadFileEntity.setFilelen(filelen);
                                downloadFileEntity.setCrtlen(currentfilelen);
                                downloadFileEntity.setFilename(file.getName());
                                downloadFileEntity.setFilepath(localPath);
                                downloadFileEntity.setPercent(percent);
                                Message msg = new Message();
                                msg.what = 257;
                                msg.obj = downloadFileEntity;
                                mHandler.sendMessage(msg);
                            }
                        }
                        if (cut)
                        {
                            // A cut download is closed and its partial file deleted, and no
                            // completion message is posted for it.
                            fileOutputStream.close();
                            file.delete();
                        } else if (mHandler != null)
                        {
                            DownloadFileEntity downloadFileEntity = new DownloadFileEntity();
                            downloadFileEntity.setId(id);
                            downloadFileEntity.setFilecount(filecount);
                            downloadFileEntity.setIdx(idx);
                            downloadFileEntity.setCode(code);
                            downloadFileEntity.setFilelen(filelen);
                            downloadFileEntity.setCrtlen(currentfilelen);
                            downloadFileEntity.setFilename(file.getName());
                            downloadFileEntity.setFilepath(localPath);
                            downloadFileEntity.setPercent(percent);
                            Message msg = new Message();
                            // Message 260 is sent only when the stream reached its end without
                            // being cut.
                            msg.what = 260;
                            msg.obj = downloadFileEntity;
                            mHandler.sendMessage(msg);
                        }
                    } else
                    {
                        //Fail
                        if (mHandler != null)
                        {
                            // A response code other than 200 posts message 259 with that code and
                            // percent 0; no local file is opened.
                            DownloadFileEntity downloadFileEntity = new DownloadFileEntity();
                            downloadFileEntity.setId(id);
                            downloadFileEntity.setFilecount(filecount);
                            downloadFileEntity.setIdx(idx);
                            downloadFileEntity.setCode(code);
                            downloadFileEntity.setFilelen(filelen);
                            downloadFileEntity.setCrtlen(currentfilelen);
                            downloadFileEntity.setFilename(file.getName());
                            downloadFileEntity.setFilepath(localPath);
                            downloadFileEntity.setPercent(0);
                            Message msg = new Message();
                            msg.what = 259;
                            msg.obj = downloadFileEntity;
                            mHandler.sendMessage(msg);
                        }
                    }
                    filelen = 0;
                    currentfilelen = 0;
                } catch (Exception e)
                {
                    LogUtils.E(Tag, e.getMessage());

                    //error
                    if (mHandler != null)
                    {
                        DownloadFileEntity downloadFileEntity = new DownloadFileEntity();
                        downloadFileEntity.setId(id);
                        downloadFileEntity.setFilecount(filecount);
                        downloadFileEntity.setIdx(idx);
                        downloadFileEntity.setCode(0);
                        downloadFileEntity.setFilelen(filelen);
                        downloadFileEntity.setCrtlen(currentfilelen);
                        downloadFileEntity.setFilename(file.getName());
                        downloadFileEntity.setFilepath(localPath);
                        downloadFileEntity.setPercent(0);
                        Message msg = new Message();
                        msg.what = 259;
                        msg.obj = downloadFileEntity;
                        mHandler.sendMessage(msg);
                    }
                    filelen = 0;
                    currentfilelen = 0;
                } finally
                {
                    if (fileOutputStream != null)
                    {
                        try
                        {
                            fileOutputStream.close();
                        } catch (Exception e)
                        {

                        }
                    }
                    if (inputStream != null)
                    {
                        try
                        {
                            inputStream.close();
                        } catch (Exception e)
                        {

                        }
                    }
                    try
                    {
                        if (connection != null)
                        {
                            connection.disconnect();
                        }
                    } catch (Exception e)
                    {

                    }
                }
            }
            // Message 258 is posted whenever the queue is empty after a pass. This includes a wake
            // with nothing queued, such as nextTask or finish called while idle.
            synchronized (lock)
            {
                if (list.size() != 0)
                {
                    isAdd = false;
                }
            }
            if (isAdd)
            {
                if (mHandler != null)
                {
                    mHandler.sendEmptyMessage(258);
                }
            }

            synchronized (lock)
            {
                if (list.size() == 0)
                {
                    idx = 0;
                    filecount = 0;
                }
                // The empty check and the wait happen under the same lock, so an addTask between
                // them cannot be missed. addTask, nextTask and finish wake the thread.
                if (!isStop && list.size() == 0)
                {
                    try
                    {
                        lock.wait();
                    } catch (Exception e)
                    {
                    }
                }
            }

        }

    }

    /**
     * Appends one task and wakes the worker if it is waiting.
     */
    public void addTask(OTAVersionBean localEntity)
    {
        synchronized (lock)
        {
            if (list != null)
            {
                list.add(localEntity);
                lock.notifyAll();
            }
        }
    }

    /**
     * Ignores a null or empty list; otherwise appends the tasks in order behind any already
     * queued.
     */
    public void addTask(ArrayList<OTAVersionBean> list)
    {
        synchronized (lock)
        {
            if (list != null && list.size() > 0)
            {
                this.list.addAll(list);
                lock.notifyAll();
            }
        }
    }

    /**
     * Only cuts a file that is in its read loop; when idle, the wake just leads to another 258 and
     * another wait.
     */
    public void nextTask()
    {
        synchronized (lock)
        {
            isNext = true;
            lock.notifyAll();
        }
    }

    /**
     * Sets the stop flag and drops pending tasks. A running download is cut at its next chunk and
     * its partial file deleted, and then run returns.
     */
    public void finish()
    {
        synchronized (lock)
        {
            isStop = true;
            list.clear();
            try
            {
                lock.notify();
            } catch (Exception e)
            {
            }
        }
        instance = null;
    }

    /**
     * isStart makes Thread.start run at most once for this instance.
     */
    public void startNow()
    {
        if (!isStart)
        {
            isStart = true;
            start();
        }
    }

    public void setHandler(Handler mHandler)
    {
        // The Handler is stored only when the "isAgreeIn" preference is true; otherwise the
        // previous handler, null at first, is kept and no messages are posted.
        if((Boolean) SPUtils.get(VLCApplication.getAppContext(), "isAgreeIn" ,false)) {
            this.mHandler = mHandler;
        }
    }
}
