/*
 * Lists video files held on a camera reachable over HTTP and downloads the ones the user selects.
 * initView registers for EventBus events and starts fileTypeExc, which picks the camera directory
 * from its reply and calls updateFileList. That starts a chain of GetFileListTask pages whose
 * filtered nodes are added to curFileList, which feeds the adapter and the FILENUM count.
 * downFiles queues the selected nodes in selectedFiles, and downloadFile and DownloadTask take
 * from the head of that queue one file at a time until it is empty. onPause, onResume and the
 * UPDATEDATA event cancel or restart the listing through the shared curTask.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.adapter.NewVideoListAdapter;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.CustomDialog;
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

/**
 * curTask is shared by the paging tasks, onPause and updateData; it points at the listing task
 * that is running, or is null when none is.
 */
public class RemoteFileFragment extends Fragment implements View.OnClickListener {

    private RecyclerView recyclerView = null;
    private GetFileListTask curTask = null;
    private ArrayList<FileNode> curFileList = null;
    FileNode.Format fileType = FileNode.Format.all;
    private NewVideoListAdapter mNewVideoListAdapter = null;
    private View view = null;
    /**
     * isSelect only records the mode last set through setChooseStatus.
     */
    private boolean isSelect = false;
    /**
     * Set only when onPause cancels a running listing, so onResume restarts only an interrupted
     * listing.
     */
    private boolean taskResume = false;
    private CustomDialog loadingDialog = null;

    String mIp;
    String mPath = "/cgi-bin/Config.cgi";
    String mDirectory = "Normal";
    private int mfrom;
    /**
     * Total number of files in the current download batch, used for the "done/total" text in the
     * progress dialog.
     */
    private int downFileCount = 0;
    /**
     * Download queue; its head is always the file being handled next, and DownloadTask removes it
     * before the transfer starts.
     */
    private List<FileNode> selectedFiles;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_file_browsers, null);
        initView();
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void initView() {

        // init content view
        recyclerView = view.findViewById(R.id.file_rv);
        curFileList = new ArrayList<>();
        mNewVideoListAdapter = new NewVideoListAdapter(getContext());
        EventBus.getDefault().register(this);
        // adapter setListener
        mNewVideoListAdapter.setListener(new NewVideoListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode node) {
                startPlayer(node);
            }

            // Only flips the node's mSelected flag; downFiles reads these flags later to build the
            // queue.
            @Override
            public void onSelectItem(FileNode fileNode) {
                if (fileNode.mSelected) {
                    fileNode.mSelected = false;
                } else {
                    fileNode.mSelected = true;
                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mNewVideoListAdapter);

        // The listing does not start here: fileTypeExc must first choose mDirectory, and its
        // onPostExecute calls updateFileList.
        new fileTypeExc().execute();
        mIp = CameraCommand.getCameraIp();

        // The dialog is shown only when a camera IP is known; the listing task's onPostExecute or
        // onCancelled dismisses it, as does a malformed URL in updateFileList.
        loadingDialog = new CustomDialog(getContext(), "数据文件加载中...");
        if (mIp != null) {
            loadingDialog.show();
        }
    }

    /**
     * Entering or leaving selection mode first clears every selection, so each mode starts with
     * nothing marked.
     */
    public void setChooseStatus(boolean status) {
        isSelect = status;
        clearFiles();
        if (mNewVideoListAdapter != null) {
            mNewVideoListAdapter.setChooseStatus(status);
            mNewVideoListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With a null or empty IP no request is made and the current list is kept.
     */
    private void updateFileList() {
        mIp = CameraCommand.getCameraIp();
        this.mfrom = 0;
        try {
            if (mIp != null && !mIp.isEmpty()) {
                curFileList.clear();
                new GetFileListTask().execute(new FileBrowser(new URL("http://" + mIp + mPath), 16));
            }
        } catch (MalformedURLException e) {
            if (loadingDialog != null && loadingDialog.isShowing()) {

                loadingDialog.dismiss();
            }
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only an in-flight listing is cancelled; downloads started by DownloadTask are not
        // touched here.
        if (curTask != null) {
            curTask.cancel(true);
            taskResume = true;
        }
    }

    /**
     * Returns the number of kept files as text, or "0" before initView has created the list.
     */
    public String fileNum() {
        if (curFileList != null) {
            return String.valueOf(curFileList.size());
        } else {
            return String.valueOf(0);
        }
    }

    //异步获取服务器端文件
    private class GetFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {
        @Override
        protected void onPreExecute() {
            // Recording the task lets onPause and updateData cancel whichever page is running.
            curTask = this;
        }

        @Override
        protected FileBrowser doInBackground(FileBrowser... fileBrowsers) {
            // mfrom is the paging cursor: each call fetches from this offset and returns the
            // offset for the next page, so updateFileList must reset it to 0 before a fresh
            // listing. A cancelled request leaves it alone.
            int next = fileBrowsers[0].retrieveFileList(0, mDirectory, fileType, mfrom);
            if (!isCancelled()) {
                mfrom = next;
            }
            return fileBrowsers[0];
        }

        @Override
        protected void onPostExecute(FileBrowser browser) {
            curTask = null;
            // With the fragment detached, no UI work is done; curTask was cleared first, so no
            // further page is requested.
            if (getActivity() == null) {
                return;
            }

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            List<FileNode> fileNodes = browser.getFileList();
            if (fileNodes != null && fileNodes.size() != 0) {
                for (FileNode node : fileNodes) {
                    // A node is kept only if it is not already in the list (as judged by
                    // FileNode's equals), has a positive size and is not a JPEG.
                    if (!curFileList.contains(node) && node.mSize > 0 && (node.mFormat != FileNode.Format.jpeg && node.mFormat != FileNode.Format.jpg)) {
                        // In DCIM every such node is kept; in Normal the name must contain "mov"
                        // or "MOV" and must not contain "sos" or "SOS", so "clip_0001.MOV" is kept
                        // and "SOS_0001.MOV" is dropped.
                        if (mDirectory.equals("DCIM")) {
                            if (!curFileList.contains(node) && node.mSize > 0) {
                                curFileList.add(node);
                            }
                        } else {
                            if ((node.mName.contains("mov") || node.mName.contains("MOV")) && (!node.mName.contains("sos") && !node.mName.contains("SOS"))) {
                                if (!curFileList.contains(node) && node.mSize > 0) {
                                    curFileList.add(node);
                                }
                            }
                        }
                    }
                }
            }
            // The count is posted after each page, so listeners on FILENUM see it grow as pages
            // arrive.
            EventBus.getDefault().post("" + curFileList.size(), EventBusTag.FILENUM);
            mNewVideoListAdapter.setDate(curFileList);
            mNewVideoListAdapter.notifyDataSetChanged();


            // The next page is requested with the same browser until it reports completion or a
            // page comes back empty; the new task becomes curTask so it can still be cancelled.
            if (!browser.isCompleted() && fileNodes.size() != 0) {
                curTask = new GetFileListTask();
                curTask.execute(browser);
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing curTask stops the paging chain, since no new task is started from here. A
            // newer chain may already own curTask.
            if (curTask == this) {
                curTask = null;
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    public void startPlayer(FileNode fileNode) {
        if (Common.isInstalled(getActivity(), "org.videolan.vlc")) {
            if (!(getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString()).startsWith("GACT")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.parse("http://" + mIp + fileNode.mName), "video/*");
                intent.setClassName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity");
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.parse("http://" + mIp + fileNode.mName), "video/*");
                intent.setClassName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity");
                startActivity(intent);
            }
        } else {
            if (!(getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString()).startsWith("GACT")) {
                Intent intent = new Intent(getActivity(), VLCPlayerActivity.class);
                intent.putExtra("url", "http://" + mIp + fileNode.mName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), VLCPlayerActivity.class);
                intent.putExtra("url", "http://" + mIp + fileNode.mName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Asks the camera for its file-type property to decide whether listings come from DCIM or
     * Normal.
     */
    private class fileTypeExc extends AsyncTask<URL, Integer, String> {
        @Nullable
        @Override
        protected String doInBackground(URL... urls) {
            // The execute arguments are ignored; the URL comes from CameraCommand, and a null URL
            // yields a null reply.
            URL url = CameraCommand.fileTypeProperty();
            if (url != null) {
                return CameraCommand.sendRequest(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            // The reply is scanned for an <amount> value: "0" lists DCIM, anything else lists
            // Normal. With no reply, or a reply without <amount>, Normal is used.
            if (response != null) {
                if (response.contains("<amount>")) {
                    // Takes the text between the first <amount> and the following </amount>, so
                    // "<amount>0</amount>" gives "0".
                    String num = response.split("<amount>")[1].split("</amount>")[0];
                    if (num.equals("0")) {
                        mDirectory = "DCIM";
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
            super.onPostExecute(response);
        }
    }

    /**
     * Only clears the mSelected flags; the adapter is refreshed by the caller.
     */
    public void clearFiles() {
        if (curFileList != null) {
            for (FileNode node : curFileList) {
                if (node.mSelected) {
                    node.mSelected = false;
                }
            }
        }
    }


    /**
     * The queue is rebuilt from the current selection in list order, and downFileCount keeps the
     * batch size for the progress text.
     */
    public void downFiles() {
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        } else {
            selectedFiles.clear();
        }

        for (FileNode node : curFileList) {
            if (node.mSelected) {
                selectedFiles.add(node);
            }
        }

        downFileCount = selectedFiles.size();
        downloadFile();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paging cut off by onPause starts again from the first page.
        if (taskResume) {
            taskResume = false;
            updateFileList();
        }
    }

    /**
     * Called once for each file: from downFiles for the first one, then again after each success
     * or skip.
     */
    private void downloadFile() {
        // Orientation stays locked while the queue runs and goes back to user control when the
        // queue empties, a download fails, or the user cancels or declines the last file.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // An empty queue ends the batch, which is also how the last successful download finishes
        // the recursion.
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }

        // The head is unselected before its transfer so the list shows it as taken.
        selectedFiles.get(0).mSelected = false;
        mNewVideoListAdapter.notifyDataSetChanged();

        // The local name is whatever follows the last "/", so "/SD/Normal/clip.MOV" becomes
        // "clip.MOV"; a name with no "/" is used whole because lastIndexOf gives -1.
        String fileName = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);

        File file = new File(Common.getLocalDir(), fileName);
        Log.i("TAG", "target path:" + file.getAbsolutePath());
        // For an existing local file, "no" drops the head and moves on, or on the last file just
        // unlocks orientation; "yes" deletes the file and downloads over it.
        if (file.exists()) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(fileName);
            alertDialog.setMessage(getString(R.string.msg_file_exists));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (selectedFiles.size() > 1) {
                        selectedFiles.remove(0);
                        downloadFile();
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }

                    dialogInterface.dismiss();
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    file.delete();
                    DownloadTask(selectedFiles.get(0).mName, file.getAbsolutePath());
                    dialogInterface.dismiss();
                }
            });
            alertDialog.show();
        } else {
            DownloadTask(selectedFiles.get(0).mName, file.getAbsolutePath());
        }
    }

    /**
     * The head is removed before the transfer, so the remaining queue drives both the counter and
     * the check in onSuccess.
     */
    private void DownloadTask(String name, String path) {
        Call call;
        if (selectedFiles.size() > 0) {
            selectedFiles.remove(0);
        }

        String url = "http://" + mIp + name;

        int i = name.lastIndexOf("/");
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.dialog_title_tips));
        // The counter is files started over the batch: with 3 selected, removing the first leaves
        // 2 queued, giving 1/3.
        progressDialog.setMessage(getString(R.string.file_downloading) + "\n" + name.substring(i + 1) + "\n" + getString(R.string.please_wait ) +" " + (downFileCount - selectedFiles.size()) + "/" + downFileCount);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // onSuccess and onFailed switch to the UI thread before touching views or the queue;
        // onProgress updates the dialog directly.
        call = HttpUtils.download(url, path, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                Log.d("TAG", " download success:" + path);
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The saved file is passed to Common.updateMediaStore before the next
                            // file is handled.
                            Common.updateMediaStore(getActivity(), new File(path));

                            // An empty queue means this was the last file, so the toast appears
                            // once for each batch.
                            if (selectedFiles.size() == 0) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                Toast.makeText(getActivity(), R.string.download_finish, Toast.LENGTH_SHORT).show();
                            }

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // Continues the batch, or on an empty queue resets downFileCount and
                            // orientation.
                            downloadFile();
                        }
                    });
            }

            @Override
            public void onProgress(long currentLength, long totalLength) {
                // Sizes are scaled to KB or MB when large: 5,242,880 of 2,621,440 bytes becomes
                // 5120 of 2560 KB, then 5 of 2 MB, since integer division drops the half.
                String unit = "Bytes";
                long valueTotal = totalLength;
                long valueCurrent = currentLength;
                if (totalLength > 1024) {
                    valueTotal /= 1024;
                    valueCurrent /= 1024;
                    unit = "KB";
                }
                if (valueTotal > 1024) {
                    valueTotal /= 1024;
                    valueCurrent /= 1024;
                    unit = "MB";
                }

                progressDialog.setMax((int) valueTotal);
                progressDialog.setProgress((int) valueCurrent);
                progressDialog.setProgressNumberFormat("%1d/%2d " + unit);
            }

            @Override
            public void onFailed() {
                Log.e("TAG", "download failed !");
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            if (progressDialog.isShowing())
                                progressDialog.setMessage(getString(R.string.down_failed));
                        }
                    });
            }
        });
        // Cancelling stops the current transfer and ends the batch; the queued files stay in
        // selectedFiles until downFiles rebuilds it.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.down_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (call != null) {
                    call.cancel();
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                dialogInterface.dismiss();
            }
        });
        progressDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initView, so events stop reaching this fragment once it
        // is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * A data-update event redoes the whole listing: the running page is cancelled, the list is
     * cleared, and directory detection runs again before a new listing starts.
     */
    @Subscriber(tag = EventBusTag.UPDATEDATA)
    private void updateData(String data) {
        mIp = CameraCommand.getCameraIp();
        if (mIp != null) {
            loadingDialog.show();
        }
        if (curTask != null) {
            curTask.cancel(true);
        }
        curFileList.clear();
        new fileTypeExc().execute();
    }
}
