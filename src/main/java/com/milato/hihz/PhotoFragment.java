/*
 * Lists the image files on a connected camera over HTTP, lets the user pick some, and downloads
 * the picks one at a time into the local folder. onCreate first asks the camera for a file-type
 * property to choose the Normal or Photo directory; GetFileListTask then fetches pages and chains
 * itself until the browser reports completion, merging each page into curFileList for the adapter.
 * The parent fragment drives selection through setChooseStatus, reads fileNum and calls downFiles,
 * which turns the selected nodes into a queue worked through by downloadFile and DownloadTask. An
 * UPDATEDATA event cancels the listing and rebuilds it from scratch.
 */
package com.milato.hihz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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

import com.milato.hihz.adapter.NewImageListAdapter;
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

public class PhotoFragment extends Fragment implements  View.OnClickListener {
    private RecyclerView recyclerView = null;
    /**
     * The listing task in flight, or null; onPause and updateData cancel through it.
     */
    private GetFileListTask curTask = null;
    public ArrayList<FileNode> curFileList = null;
    FileNode.Format fileType = FileNode.Format.all;
    private NewImageListAdapter mNewImageListAdapter = null;
    private View view = null;

    private boolean isSelect = false;
    /**
     * Set when onPause cut a listing short, so onResume starts it again.
     */
    private boolean taskResume = false;
    /**
     * Download queue: the head is the file being handled, and DownloadTask removes it before
     * starting the transfer.
     */
    private List<FileNode> selectedFiles;
    /**
     * Offset of the next page to fetch: reset to 0 by updateFileList and advanced by each fetch
     * that was not cancelled.
     */
    private int mfrom;
    String mPath = "/cgi-bin/Config.cgi";
    /**
     * Directory passed to retrieveFileList; fileTypeExc sets it to "Photo" or "Normal" before each
     * fresh listing.
     */
    String mDirectory = "Normal";
    /**
     * Camera address from CameraCommand, refreshed on each updateFileList and used for the preview
     * and download URLs.
     */
    String mIp;
    /**
     * Number of files picked for the current queue, the total in the progress dialog's n/total
     * figure.
     */
    private int downFileCount = 0;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_file_browsers, null);
        initView();
        return view;
    }


    public void initView() {
        recyclerView = view.findViewById(R.id.file_rv);
        curFileList = new ArrayList<>();
        mNewImageListAdapter = new NewImageListAdapter(getContext());
        // Paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
        mNewImageListAdapter.setListener(new NewImageListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileNode node) {
                //启动预览
                startPlayer(node);
            }

            @Override
            public void onSelectItem(FileNode node) {
                // In selection mode a tap flips the node's flag; downFiles later collects the
                // flagged nodes.
                node.mSelected = !node.mSelected;
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mNewImageListAdapter);
    }
    /**
     * 设置查看编辑和删除的按钮选项
     * @param isSelect
     */
    public void setChooseStatus(boolean isSelect){
        this.isSelect = isSelect;
        // Every node's mSelected is cleared whichever way the mode goes, so each selection starts
        // empty.
        clearFiles();
        // The adapter is null until onCreateView has run.
        if (null!=mNewImageListAdapter){
            mNewImageListAdapter.setChooseStatus(isSelect);
            mNewImageListAdapter.notifyDataSetChanged();
        }


    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listing starts here through the file-type probe, whose onPostExecute calls
        // updateFileList.
        new fileTypeExc().execute();
    }


    private void updateFileList() {
        mIp = CameraCommand.getCameraIp();
        // Each call restarts paging from the first file.
        mfrom = 0;
        try {
            // With no camera IP nothing is fetched and the list stays as it is.
            if (mIp == null || mIp.isEmpty())
                return;
            FileBrowser browser = new FileBrowser(new URL("http://" + mIp + mPath), 16);
            new GetFileListTask().execute(browser);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (curTask != null) {
            // cancel(true) may interrupt the fetch; doInBackground then leaves mfrom unchanged.
            curTask.cancel(true);
            taskResume = true;
        }
    }

    public String fileNum(){
        // Count of listed files after filtering, as text for the parent's num_tv; "0" before
        // initView has made the list.
        if (this.curFileList!=null){
            return String.valueOf(curFileList.size());
        }else {
            return String.valueOf(0);
        }

    }
    public void startPlayer(FileNode item) {
        Intent i = new Intent(getActivity(), ShowImgActivity.class);
        i.putExtra("image", "http://" + mIp + item.mName);
        i.putExtra("fileurl","http://" + mIp + item.mName);
        Log.e("android", "ip=" + mIp + "  path=" + item.mName);
        i.putExtra("type", "http");
        startActivity(i);
    }

    /**
     * Fetches one page of the camera listing per run; a run that gets a non-empty page while the
     * browser is incomplete starts the next run from onPostExecute.
     */
    private class GetFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {
        @Override
        protected void onPreExecute() {
            // Stored so a cancel can reach whichever page task is current.
            curTask = this;
        }

        @Override
        protected FileBrowser doInBackground(FileBrowser... params) {
            // Fetches one page starting at mfrom and stores the offset for the next page, unless
            // the request was cancelled.
            int next = params[0].retrieveFileList(0, mDirectory, fileType, mfrom);
            if (!isCancelled())
                mfrom = next;
            return params[0];
        }

        @Override
        protected void onPostExecute(FileBrowser browser) {
            // Cleared first; the follow-up page task below sets it again.
            curTask = null;
            // If the fragment is detached, the page is dropped and paging stops.
            if (getActivity() != null) {
                List<FileNode> files = browser.getFileList();
                // An empty or missing page ends paging too, because the chaining below is never
                // reached.
                if (files == null || files.size() == 0)
                    return;
                for (FileNode file : files) {
                    // In the Photo directory every file of nonzero size is kept; otherwise files
                    // whose name contains "mov" or "MOV" are also skipped. Nodes already in
                    // curFileList are skipped through contains.
                    if (mDirectory.equals("Photo")) {
                        if (!curFileList.contains(file) && file.mSize > 0)
                            curFileList.add(file);
                    } else if (!(file.mName.contains("mov") || file.mName.contains("MOV"))) {
                        if (!curFileList.contains(file) && file.mSize > 0)
                            curFileList.add(file);
                    }
                }

                // The adapter gets the whole accumulated list after each page, not just the new
                // files.
                mNewImageListAdapter.setDate(curFileList);
                mNewImageListAdapter.notifyDataSetChanged();
                // The next page runs on the same FileBrowser and starts from the mfrom stored by
                // doInBackground.
                if (!browser.isCompleted() && files.size() != 0) {
                    curTask = new GetFileListTask();
                    curTask.execute(browser);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the field only if no newer task has replaced it.
            if (curTask == this)
                curTask = null;
        }
    }

    /**
     * Probes the camera's file-type property and picks the listing directory from it.
     */
    private class fileTypeExc extends AsyncTask<URL,Integer,String> {
        @Override
        protected String doInBackground(URL... params) {
            URL url = CameraCommand.fileTypeProperty();
            if (url!=null){
                return CameraCommand.sendRequest(url);
            }
            return null;

        }
        @Override
        protected void onPostExecute(String response) {
            if (response!=null){
                // Takes the text between the first <amount> and </amount>. "<amount>0</amount>"
                // selects Photo and any other value selects Normal. A reply without <amount>, or no
                // reply at all, falls back to Normal.
                if (response.contains("<amount>")){
                    String amount = response.split("<amount>")[1].split("</amount>")[0];
                    // Every branch below calls updateFileList, so a finished probe always starts a
                    // fresh listing from offset 0.
                    if (amount.equals("0")){
                        mDirectory = "Photo";
                        updateFileList();
                    }else {
                        mDirectory = "Normal";
                        updateFileList();
                    }
                }else {
                    mDirectory = "Normal";
                    updateFileList();
                }
            }else {
                mDirectory = "Normal";
                updateFileList();
            }

            super.onPostExecute(response);
        }
    }

    public void clearFiles() {
        if (curFileList != null) {
            // Only the flags are reset; the list itself is kept.
            for (FileNode node : curFileList) {
                if (node.mSelected)
                    node.mSelected = false;
            }
        }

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
    public void downFiles(){
        // The queue list is reused across downloads and emptied first.
        if (selectedFiles == null)
            selectedFiles = new ArrayList<FileNode>();
        else
            selectedFiles.clear();
        for (FileNode file : curFileList) {
            if (file.mSelected)
                selectedFiles.add(file);
        }
        // E.g. three picked files give downFileCount 3, and the dialog then shows 1/3, 2/3 and 3/3
        // as they download.
        downFileCount = selectedFiles.size();
        downloadFile();

    }
    /**
     * Handles the head of the queue and, through the download callbacks, is called again for each
     * next file until the queue is empty.
     */
    private void downloadFile() {
        // Orientation stays locked for the whole queue; the empty queue, declining the last
        // existing file, a failure and a cancel each set it back to USER.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (selectedFiles.size() == 0) {
            // The queue is empty when nothing was selected or after the last file succeeded.
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        // The head's check mark is cleared and the list redrawn as the file is taken.
        selectedFiles.get(0).mSelected = false;
        mNewImageListAdapter.notifyDataSetChanged();
        // Keeps only the name after the last '/', so a camera path ending in /IMG001.JPG is saved
        // as IMG001.JPG under Common.getLocalDir().
        String fileName = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);
        File targetFile = new File(Common.getLocalDir(), fileName);
        Log.i("TAG", "target path:" + targetFile.getAbsolutePath());

        // An existing local file needs a choice: No skips it, Yes overwrites it.
        if (targetFile.exists()) {
            AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
            dlg.setTitle(fileName);
            dlg.setMessage(getString(R.string.msg_file_exists));
            dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // With more files waiting, the head is dropped and the next is tried; with
                    // only this one left the queue stops and keeps it until the next downFiles
                    // empties the list.
                    if (selectedFiles.size() > 1) {
                        selectedFiles.remove(0);
                        downloadFile();
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                    dialogInterface.dismiss();
                }
            });
            dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The old file is deleted before downloading; DownloadTask removes the head
                    // itself, so it is not removed here.
                    targetFile.delete();
                    DownloadTask(selectedFiles.get(0).mName, targetFile.getAbsolutePath());
                    dialogInterface.dismiss();
                }
            });
            dlg.show();
        } else {
            DownloadTask(selectedFiles.get(0).mName, targetFile.getAbsolutePath());
        }
    }

    /**
     * Downloads filePath from the camera to fileDest behind a progress dialog that cannot be
     * dismissed by tapping outside or pressing back.
     */
    private void DownloadTask(String filePath, String fileDest) {
        // The head is removed before the transfer, so selectedFiles.size() in the callbacks counts
        // the files still waiting.
        if (selectedFiles.size()>0){
            selectedFiles.remove(0);
        }
        String fullUrl = "http://" + mIp + filePath;
        final int position = filePath.lastIndexOf("/") + 1;
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.dialog_title_tips));
        // The n/total figure counts skipped files too: with 3 picked and the first skipped, the
        // second file's download shows 2/3.
        progressDialog.setMessage(getString(R.string.file_downloading) + "\n" + filePath.substring(position) + "\n" + getString(R.string.please_wait) + " " + (downFileCount - selectedFiles.size()) + "/" + downFileCount);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        final Call call = HttpUtils.download(fullUrl, fileDest, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                Log.d("TAG", " download success:" + path);
                if (getActivity() != null) {
                    // The work is posted to the UI thread because it changes dialogs and the
                    // activity, and nothing happens if the fragment has been detached.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Registers the saved file with the media store.
                            Common.updateMediaStore(getActivity(), new File(path));
                            // With the queue empty, the finish toast shows here; downloadFile
                            // below then resets downFileCount and returns.
                            if (selectedFiles.size() == 0) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                Toast.makeText(getActivity(), R.string.download_finish, Toast.LENGTH_SHORT).show();
                            }
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            // Moves on to the next queued file; this chain is how the whole queue
                            // gets processed.
                            downloadFile();
                        }
                    });

                }

            }

            @Override
            public void onProgress(long current, long total) {
                // Units are scaled by integer division: a total of 5,000,000 bytes becomes 4882 KB
                // and then 4 MB, and a current of 2,600,000 becomes 2539 and then 2, so the bar
                // shows 2/4 MB.
                String format = "Bytes";
                if (total > 1024) {
                    total /= 1024;
                    current /= 1024;
                    format = "KB";
                }
                if (total > 1024) {
                    total /= 1024;
                    current /= 1024;
                    format = "MB";
                }
                progressDialog.setMax((int) total);
                progressDialog.setProgress((int) current);
                progressDialog.setProgressNumberFormat("%1d/%2d " + format);
            }

            @Override
            public void onFailed() {
                Log.e("TAG", "download failed !");
                // After a failure downloadFile is not called again, so the remaining files stay
                // queued and the open dialog shows down_failed.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            if (progressDialog.isShowing())
                                progressDialog.setMessage(getString(R.string.down_failed));
                        }
                    });

                }
            }
        });
        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.down_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // call is final and set from HttpUtils.download before this button exists.
                if (call != null)
                    call.cancel();
                // This handler does not continue the queue; the remaining files stay in
                // selectedFiles.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                dialogInterface.dismiss();
            }
        });
        progressDialog.show();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        //反注册EventBus
        EventBus.getDefault().unregister(this);
    }
    /**
     * 延时更新处理数据
     * @param txt
     */
    @Subscriber(tag = EventBusTag.UPDATEDATA)
    private void updateData(String txt){
        // Cancels the running listing, clears the list, then re-probes the file type, which
        // reloads from offset 0.
        if (curTask != null)
            curTask.cancel(true);
        // The list is cleared before the probe, so fileNum reports 0 until new pages arrive.
        curFileList.clear();
        // The probe ends in updateFileList, which resets mfrom to 0.
        new fileTypeExc().execute();
    }
    @Override
    public void onClick(View v) {

    }
}
