/*
 * Lists video files stored on a camera that is reached over HTTP, plays them, and downloads the
 * selected ones to local storage. onCreate first asks the camera for a count that picks the
 * "Event" or "Normal" directory. Then updateFileList pages through the camera's list with
 * GetFileListTask, and each batch starts the next until the browser reports completion. Downloads
 * run as a queue in selectedFiles: downloadFile takes the head, DownloadTask removes it and starts
 * the transfer, and each success calls downloadFile again. An UPDATEDATA event cancels paging,
 * empties the list and repeats the whole lookup.
 */
package com.milato.hihz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.adapter.NewVideoListAdapter;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.EventBusTag;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import tw.com.a_i_t.IPCamViewer.FileBrowser;
import tw.com.a_i_t.IPCamViewer.FileNode;

public class RemoteJinJiFileFragment extends Fragment implements View.OnClickListener {
    private RecyclerView recyclerView = null;

    /**
     * Batch task now running, or null. onPause and updateData cancel paging through this
     * reference.
     */
    private GetFileListTask curTask = null;
    /**
     * Filtered entries shown in the list. Selection, clearing and downloads all read from this
     * list.
     */
    private ArrayList<FileNode> curFileList = null;
    FileNode.Format fileType = FileNode.Format.all;
    private NewVideoListAdapter mNewVideoListAdapter = null;
    String mIp;
    /**
     * Offset for the next batch request. updateFileList resets it to 0, and each batch that is not
     * cancelled advances it.
     */
    private int mfrom;
    private View view = null;
    private boolean isSelect = false;
    /**
     * Set when onPause cancels paging, so that onResume knows to restart it.
     */
    private boolean taskResume = false;
    /**
     * Download queue. The head entry is the file being handled now.
     */
    private List<FileNode> selectedFiles;
    String mPath = "/cgi-bin/Config.cgi";
    /**
     * Directory passed to each batch request. fileTypeExc sets it before paging starts.
     */
    String mDirectory = "Normal";

    /**
     * Size of the queue when downFiles filled it. The progress dialog uses it as the total in its
     * "done/total" counter.
     */
    private int downFileCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_file_browsers, null);
        initView();
        return view;
    }

    /**
     * Binds the list, attaches the adapter and registers for EventBus; onDestroy unregisters. A
     * tap plays the entry, and in selection mode it toggles the entry's mSelected flag instead.
     */
    public void initView() {
        recyclerView = (RecyclerView) view.findViewById(R.id.file_rv);
        curFileList = new ArrayList<FileNode>();
        mNewVideoListAdapter = new NewVideoListAdapter(getContext());
        EventBus.getDefault().register(this);

        mNewVideoListAdapter.setListener(new NewVideoListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode file) {
                startPlayer(file);
            }

            @Override
            public void onSelectItem(FileNode file) {
                file.mSelected = !file.mSelected;
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mNewVideoListAdapter);
    }

    /**
     * Selections are cleared whether the mode is turned on or off, so the adapter always starts
     * with nothing checked.
     */
    public void setChooseStatus(boolean status) {
        this.isSelect = status;
        clearFiles();
        if (mNewVideoListAdapter != null) {
            mNewVideoListAdapter.setChooseStatus(status);
            mNewVideoListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The directory lookup starts here, before any view exists. Its result triggers the first
     * listing.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new fileTypeExc().execute();
    }


    public void onResume() {
        super.onResume();
        // Paging cut off by onPause starts again from the first page.
        if (taskResume) {
            taskResume = false;
            updateFileList();
        }
    }

    /**
     * Restarts the listing from the first batch against the current camera IP. Nothing is fetched
     * when the IP is null or empty. Entries already in curFileList are kept, and the batch filter
     * skips any entry that contains() matches.
     */
    private void updateFileList() {
        mIp = CameraCommand.getCameraIp();
        mfrom = 0;
        try {
            if (mIp != null && !mIp.isEmpty()) {
                new GetFileListTask().execute(new FileBrowser(new URL("http://" + mIp + mPath), 16));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
        super.onPause();
        // Only the paging task is cancelled, and onResume starts it again. fileTypeExc and
        // downloads already in progress keep running.
        if (curTask != null) {
            curTask.cancel(true);
            taskResume = true;
        }
    }

    /**
     * Entry count as text, or "0" before the list exists.
     */
    public String fileNum() {
        if (curFileList != null) {
            return String.valueOf(curFileList.size());
        }
        return String.valueOf(0);
    }

    public void startPlayer(FileNode file) {
        boolean isGACT = false;
        boolean vlcIntentAvailable = Common.isInstalled(getActivity(),
                "org.videolan.vlc");
        if (vlcIntentAvailable) {
            if (getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString().startsWith("GACT")) {
                isGACT = true;
            }
            if (!isGACT) {
                Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
                vlcIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                vlcIntent.setDataAndType(
                        Uri.parse("http://" + mIp + file.mName),
                        "video/*");
                vlcIntent.setClassName("org.videolan.vlc",
                        "org.videolan.vlc.gui.video.VideoPlayerActivity");
                startActivity(vlcIntent);
            } else {
                Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
                vlcIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                vlcIntent.setDataAndType(
                        Uri.parse("http://" + mIp + file.mName),
                        "video/*");
                vlcIntent.setClassName("org.videolan.vlc",
                        "org.videolan.vlc.gui.video.VideoPlayerActivity");
                startActivity(vlcIntent);
            }
        } else {
            if (!getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString().startsWith("GACT")) {
                Intent intent = new Intent(getActivity(), VLCPlayerActivity.class);
                intent.putExtra("url", "http://" + mIp + file.mName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), VLCPlayerActivity.class);
                intent.putExtra("url", "http://" + mIp + file.mName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Only resets the flags. The adapter is not notified here; setChooseStatus does that.
     */
    public void clearFiles() {
        if (curFileList != null) {
            for (int index = 0; index < curFileList.size(); index++) {
                FileNode file = curFileList.get(index);
                if (file.mSelected) {
                    file.mSelected = false;
                }
            }
        }
    }

    /**
     * Copies the checked entries, in list order, into the reused queue and records the total
     * before the first download starts.
     */
    public void downFiles() {
        if (selectedFiles == null)
            selectedFiles = new ArrayList<>();
        else {
            selectedFiles.clear();
        }
        for (int index = 0; index < curFileList.size(); index++) {
            FileNode file = curFileList.get(index);
            if (file.mSelected) {
                selectedFiles.add(file);
            }
        }
        downFileCount = selectedFiles.size();
        downloadFile();
    }


    /**
     * Handles the queue head. Orientation stays locked while files remain and is released once the
     * queue is empty. The head's checkbox is cleared. The local name is the part after the last
     * "/", so "/a/b/c.MOV" is saved as c.MOV in Common.getLocalDir().
     */
    private void downloadFile() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        selectedFiles.get(0).mSelected = false;
        mNewVideoListAdapter.notifyDataSetChanged();
        String fileName = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);
        final File file = new File(Common.getLocalDir(), fileName);
        Log.i("TAG", "target path:" + file.getAbsolutePath());
        if (file.exists()) {
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(fileName);
            alertDialog.setMessage(getString(R.string.msg_file_exists));
            // Skipping moves on to the next entry. When this is the last entry, the queue simply
            // ends and orientation is released.
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm_no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (selectedFiles.size() > 1) {
                                selectedFiles.remove(0);
                                downloadFile();
                            } else {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            }
                            alertDialog.dismiss();
                        }
                    });
            // Overwriting deletes the old copy first. DownloadTask then drops the head from the
            // queue.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            file.delete();
                            DownloadTask(selectedFiles.get(0).mName, file.getAbsolutePath());
                            alertDialog.dismiss();
                        }
                    });
            alertDialog.show();
        } else {
            DownloadTask(selectedFiles.get(0).mName, file.getAbsolutePath());
        }
    }


    /**
     * Removes the head before starting, so the counter includes the current file: with 3 queued,
     * the removal leaves 2 and the first file shows 1/3. Only a success continues the queue; after
     * a failure or the cancel button, the remaining entries stay in selectedFiles.
     */
    private void DownloadTask(String remotePath, final String localPath) {
        if (selectedFiles.size() > 0)
            selectedFiles.remove(0);//已经在队列,先移除后再传递进去
        String url = "http://" + mIp + remotePath;
        int s = remotePath.lastIndexOf("/") + 1;

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.dialog_title_tips));
        progressDialog.setMessage(getString(R.string.file_downloading) + "\n" + remotePath.substring(s) + "\n" + getString(R.string.please_wait) + " " + (downFileCount - selectedFiles.size()) + "/" + downFileCount);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The returned Call is kept so that the cancel button can abort the transfer.
        final Call call = HttpUtils.download(url, localPath, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                Log.d("TAG", " download success:" + path);
                // The callback can arrive after the fragment is detached. With no activity there
                // is nothing to update.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Common.updateMediaStore(getActivity(), new File(path));
                        // An empty queue means this was the last file, so orientation is released
                        // and completion is shown. The downloadFile call below then returns at
                        // once.
                        if (selectedFiles.size() == 0) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            Toast.makeText(getActivity(), R.string.download_finish, Toast.LENGTH_SHORT).show();
                        }
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        downloadFile();
                    }
                });
            }

            @Override
            public void onProgress(long writedByte, long totalByte) {
                String portion = "Bytes";

                if (totalByte > 1024) {
                    portion = "KB";
                    totalByte /= 1024;
                    writedByte /= 1024;
                }
                if (totalByte > 1024) {
                    portion = "MB";
                    totalByte /= 1024;
                    writedByte /= 1024;
                }
                progressDialog.setMax((int) totalByte);
                progressDialog.setProgress((int) writedByte);
                progressDialog.setProgressNumberFormat("%1d/%2d " + portion);
            }

            @Override
            public void onFailed() {
                Log.e("TAG", "download failed !");
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        if (progressDialog.isShowing()) {
                            progressDialog.setMessage(getString(R.string.down_failed));
                        }
                    }
                });
            }
        });

        // Aborts the current call and closes the dialog without moving to the next queued file.
        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.down_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (call != null)
                    call.cancel();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                dialog.dismiss();
            }
        });
        progressDialog.show();
    }


    /**
     * Fetches one batch and, if more remain, starts a fresh task with the same browser, so only
     * one batch runs at a time.
     */
    private class GetFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {
        @Override
        protected void onPreExecute() {
            curTask = this;
        }

        @Override
        protected FileBrowser doInBackground(FileBrowser... params) {
            // The return value becomes mfrom, the offset for the next batch. A cancelled task
            // leaves mfrom unchanged.
            int next = params[0].retrieveFileList(0, mDirectory, fileType, mfrom);
            if (!isCancelled()) {
                mfrom = next;
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(FileBrowser browser) {
            curTask = null;

            if (getActivity() == null) {
                return;
            }

            List<FileNode> files = browser.getFileList();
            // Keeps unlisted entries with a positive size, drops jpeg and jpg, and outside "Event"
            // keeps only names containing mov/MOV and also sos/SOS. For example, "SOS_1.MOV"
            // passes but "A_1.MOV" does not. An empty batch ends paging as well.
            if (files != null && files.size() != 0) {
                for (FileNode file : files) {
                    if (!curFileList.contains(file) && file.mSize > 0) {
                        // pictures are skipped
                        if (file.mFormat == FileNode.Format.jpeg) {
                            continue;
                        } else if (file.mFormat == FileNode.Format.jpg) {
                            continue;
                        }
                        if (mDirectory.equals("Event")) {
                            if (!curFileList.contains(file) && file.mSize > 0) {
                                curFileList.add(file);
                            }
                        } else {
                            if ((file.mName.contains("mov") || file.mName.contains("MOV")) && (file.mName.contains("sos") || file.mName.contains("SOS"))) {
                                if (!curFileList.contains(file) && file.mSize > 0) {
                                    curFileList.add(file);
                                }
                            }
                        }
                    }
                }
            }
            // The adapter receives the whole accumulated list after every batch, not just the new
            // entries.
            mNewVideoListAdapter.setDate(curFileList);
            mNewVideoListAdapter.notifyDataSetChanged();
            /*
             * Continue to fetch remaining file list.
             */
            if (!browser.isCompleted() && files != null && files.size() != 0) {
                curTask = new GetFileListTask();
                curTask.execute(browser);
            }

        }

        @Override
        protected void onCancelled() {
            // A newer task may already own curTask, so this task clears only its own reference.
            if (curTask == this) {
                curTask = null;
            }
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscriber(tag = EventBusTag.UPDATEDATA)
    private void updateData(String data) {
        if (curTask != null) {
            curTask.cancel(true);
        }
        curFileList.clear();
        new fileTypeExc().execute();
    }

    /**
     * Asks the camera for a count. "<amount>0</amount>" selects "Event", and any other amount
     * selects "Normal". A null response, or one without an "<amount>" tag, also loads "Normal".
     */
    private class fileTypeExc extends AsyncTask<URL, Integer, String> {

        @Override
        protected String doInBackground(URL... urls) {
            String result = null;

            URL url_property = CameraCommand.fileTypeProperty();
            if (url_property != null) {
                result = CameraCommand.sendRequest(url_property);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String stringResponse) {
            if (stringResponse != null) {
                if (stringResponse.contains("<amount>")) {
                    // Takes the text between the first "<amount>" and the following "</amount>",
                    // so "<amount>0</amount>" yields "0".
                    String amount = stringResponse.split("<amount>")[1].split("</amount>")[0];
                    if (amount.equals("0")) {
                        mDirectory = "Event";
                        updateFileList();

                    } else {
                        mDirectory = "Normal";
                        updateFileList();

                    }
                } else {
                    mDirectory = "Normal";
                    updateFileList();
                }
            } else {
                mDirectory = "Normal";
                updateFileList();

            }
            super.onPostExecute(stringResponse);
        }
    }
}
