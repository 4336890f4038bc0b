/*
 * Lists the media files stored on a connected camera and lets the user view, download or delete
 * them, switching between video, photo and event folders and between two camera ids. Loading runs
 * as a chain of GetFileListTask pages fed by one FileBrowser. Each page is merged into
 * curFileList, and only after the final page is the list filtered by type and sorted. Downloads
 * and deletions both consume selectedFiles from its head, one file per step, and start again until
 * the list is empty. curTask is the shared handle that visibility changes, type switches and
 * pauses use to cancel or restart a load, and mfrom carries the page cursor between tasks.
 */
package com.milato.hihz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.EventBusTag;
import com.milato.hihz.utils.ImageUtils;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.utils.FileUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;

import org.simple.eventbus.EventBus;

import tw.com.a_i_t.IPCamViewer.FileBrowser;
import tw.com.a_i_t.IPCamViewer.FileNode;

/**
 * Registers itself as the click listener for every button in the layout and as the network-state
 * listener that empties the list when the connection drops.
 */
public class FileBrowserFragment extends Fragment implements View.OnClickListener, MainActivity.NetWorkStateChangeListener {
    TextView fileNumTv, videoTv, imageTv, emgTv, backTv, frontTv, num_desc;
    ListView listView;

    private static int mFilelistId = 0;
    /**
     * Type filter applied after the last page: jpeg keeps only jpg and jpeg entries, while all
     * drops them.
     */
    FileNode.Format fileType = FileNode.Format.all;
    FileListAdapter fileListAdapter;
    LayoutInflater mInflater;
    /**
     * curFileList backs the adapter and is created in onCreate, so it exists before onCreateView
     * attaches the adapter and before any load completes.
     */
    List<FileNode> curFileList, allFileList;
    /**
     * Work queue for downloads and deletions. It is rebuilt from the checked entries on each
     * button press, then drained from index 0.
     */
    private List<FileNode> selectedFiles;

    /**
     * The load that is running or queued, or null when none is pending. It is set in onPreExecute
     * and on each chained page, and cleared in onPostExecute and onCancelled.
     */
    GetFileListTask curTask;
    String mIp;
    ImageView iv_select = null;
    RelativeLayout editLayout;
    boolean isEditMode = false;
    static final String TAG = "FileBrowser";
    /**
     * camId is passed to retrieveFileList and set to 0 by the front button and 1 by the back
     * button. resType is 0 for video, 1 for photo and 2 for the event folder.
     */
    int camId = 0, resType = 0;
    /**
     * taskResume records that a load was cancelled while the page was hidden, so it is restarted
     * when the page becomes visible again.
     */
    boolean isDual = false, isSelected = false, taskResume = false;
    /**
     * Starts true so the first onResume skips a reload, because onCreate has already started one
     * when connected.
     */
    boolean isFileVisible = true;
    /**
     * mPath is the listing endpoint appended to the IP. mDirectory is the camera folder name sent
     * with each page request.
     */
    String mPath = "/cgi-bin/Config.cgi", mDirectory = "DCIM";
    /**
     * downFileCount is the size of the download batch and serves as the total in the "n/total"
     * progress text.
     */
    private int mfrom, downFileCount = 0;
    private boolean playbackModeIn, playbackMode;
    private long lastUpdateTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the adapter, which inflates each row with it.
        mInflater = inflater;
        View v = inflater.inflate(R.layout.file_browser_fragment, null);

        editLayout = v.findViewById(R.id.edit_layout);
        fileNumTv = v.findViewById(R.id.num_tv);
        videoTv = v.findViewById(R.id.videoBtn);
        num_desc = v.findViewById(R.id.num_desc);
        imageTv = v.findViewById(R.id.imageBtn);
        emgTv = v.findViewById(R.id.emgTv);
        frontTv = (TextView) v.findViewById(R.id.frontCam);
        backTv = (TextView) v.findViewById(R.id.backCam);
        iv_select = (ImageView) v.findViewById(R.id.iv_select);

        frontTv.setOnClickListener(this);
        backTv.setOnClickListener(this);
        imageTv.setOnClickListener(this);
        videoTv.setOnClickListener(this);
        emgTv.setOnClickListener(this);
        iv_select.setOnClickListener(this);

        v.findViewById(R.id.all_button).setOnClickListener(this);
        v.findViewById(R.id.cancel_button).setOnClickListener(this);
        v.findViewById(R.id.edit_button).setOnClickListener(this);
        v.findViewById(R.id.down_button).setOnClickListener(this);
        v.findViewById(R.id.del_button).setOnClickListener(this);

        // Always treated as dual, so the front and back camera switches stay visible.
        isDual = true;
        setVideoMode(camId, resType, isDual);

        listView = (ListView) v.findViewById(R.id.file_listview);
        listView.setAdapter(fileListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap only flips that row's selected flag; otherwise it opens the
                // file.
                if (isEditMode) {
                    curFileList.get(position).mSelected = !curFileList.get(position).mSelected;
                    fileListAdapter.notifyDataSetChanged();
                } else {
                    // Photos open in the in-app image viewer, with the same camera URL passed as
                    // both image and fileurl.
                    if (curFileList.get(position).mFormat == FileNode.Format.jpeg
                            || curFileList.get(position).mFormat == FileNode.Format.jpg) {
                        Intent i = new Intent(getActivity(), ShowImgActivity.class);
                        i.putExtra("image", "http://" + mIp + curFileList.get(position).mName);
                        i.putExtra("fileurl", "http://" + mIp + curFileList.get(position).mName);
                        Log.e("android", "ip=" + mIp + "  path=" + curFileList.get(position).mName);
                        i.putExtra("type", "http");
                        startActivity(i);
                    } else {
                        boolean standby = true;
                        // If the external player package is installed, the stream is handed to its
                        // video activity; otherwise the in-app player activity gets the URL. In
                        // every branch "standby" is stored as true first, and the app-name check
                        // only decides whether DVRHelper.setCameraRecord(false, false) is called
                        // before launching.
                        if (Common.isInstalled(getActivity(), "org.videolan.vlc")) {  //判断是否安装了“VLC”应用程序
                            String appname = getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString();
                            if (!appname.startsWith("GACT")) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setDataAndType(Uri.parse("http://" + mIp + curFileList.get(position).mName), "video/*");
                                i.setClassName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity");
                                DVRHelper.setCameraRecord(false, false);
                                SPUtils.put(getActivity(), "standby", standby);
                                startActivity(i);
                            } else {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setDataAndType(Uri.parse("http://" + mIp + curFileList.get(position).mName), "video/*");
                                i.setClassName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity");
                                SPUtils.put(getActivity(), "standby", standby);
                                startActivity(i);
                            }
                        } else {
                            String appname = getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString();
                            if (!appname.startsWith("GACT")) {
                                Intent i = new Intent(getActivity(), VLCPlayerActivity.class);
                                i.putExtra("url", "http://" + mIp + curFileList.get(position).mName);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                DVRHelper.setCameraRecord(false, false);
                                SPUtils.put(getActivity(), "standby", standby);
                                startActivity(i);

                            } else {
                                Intent i = new Intent(getActivity(), VLCPlayerActivity.class);
                                i.putExtra("url", "http://" + mIp + curFileList.get(position).mName);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                SPUtils.put(getActivity(), "standby", standby);
                                startActivity(i);

                            }
                        }

                    }
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Thumbnail refresh is tied to scrolling coming to rest, not to each scroll step.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    updateThumbImage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        return v;
    }

    /**
     * Entering edit mode shows the action bar. Leaving it clears every selected flag in
     * curFileList, so the next edit session starts unchecked.
     */
    private void setEditMode(boolean editMode) {
        isEditMode = editMode;
        editLayout.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        if (!editMode) {
            for (FileNode fileNode : curFileList) {
                fileNode.mSelected = false;
            }
        }
        fileListAdapter.notifyDataSetChanged();
    }

    /**
     * Colours the tab labels: white marks the active camera and resource type, and blue marks the
     * rest. For example, camId 1 with resType 1 makes backTv and imageTv white and frontTv and
     * videoTv blue. The event tab is hidden in both branches.
     */
    private void setVideoMode(int camId, int resType, boolean isDual) {
        int checkedColor = ContextCompat.getColor(getActivity(), R.color.white);
        int unCheckedColor = ContextCompat.getColor(getActivity(), R.color.blues);
        if (isDual) {
            frontTv.setTextColor(camId == 0 ? checkedColor : unCheckedColor);
            backTv.setTextColor(camId == 1 ? checkedColor : unCheckedColor);
            emgTv.setTextColor(resType == 2 ? checkedColor : unCheckedColor);
            emgTv.setVisibility(View.GONE);
        } else {//不支持双摄
            frontTv.setVisibility(View.GONE);
            backTv.setVisibility(View.GONE);
            emgTv.setVisibility(View.GONE);
            imageTv.setTextColor(resType == 1 ? getResources().getColor(R.color.white) : getResources().getColor(R.color.blues));
        }
        // Later assignments win, so the final colours come from these resType checks.
        imageTv.setTextColor(resType == 1 ? checkedColor : unCheckedColor);
        videoTv.setTextColor(resType == 0 ? checkedColor : unCheckedColor);
        imageTv.setTextColor(resType == 1 ? getResources().getColor(R.color.white) : getResources().getColor(R.color.blues));
        videoTv.setTextColor(resType == 0 ? getResources().getColor(R.color.white) : getResources().getColor(R.color.blues));
        emgTv.setTextColor(resType == 2 ? getResources().getColor(R.color.white) : getResources().getColor(R.color.blues));

        // Video and event listings share the file-count label, and photos use the photo-count
        // label.
        if (resType == 0 || resType == 2) {
            num_desc.setText(getResources().getString(R.string.file_counts));
        } else {
            num_desc.setText(getResources().getString(R.string.photo_counts));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that onCreateView can attach the adapter and row clicks can read the
        // list.
        curFileList = new ArrayList<>();
        fileListAdapter = new FileListAdapter();
        // Starts the first load right away when already connected. isFileVisible keeps the first
        // onResume from repeating it.
        if (MainActivity.isConnected) {
            mIp = CameraCommand.getCameraIp();
            updateFileList();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "isVisibleToUser = " + isVisibleToUser);
        // When the page is visible and connected, it refreshes the IP and loads only if nothing is
        // listed yet.
        if (MainActivity.isConnected && isVisibleToUser) {
            mIp = CameraCommand.getCameraIp();
            if (curFileList.size() == 0) {
                updateFileList();
            }
        }
        // Hiding the page cancels any running load and remembers to restart it. When the page
        // becomes visible, that restart takes priority over the "format" preference check.
        if (!isVisibleToUser && curTask != null) {
            curTask.cancel(true);
            taskResume = true;
        } else if (isVisibleToUser && taskResume) {
            taskResume = false;
            // Clearing this makes the next onResume reload instead of skipping.
            isFileVisible = false;
            updateFileList();
        } else if (isVisibleToUser && (Boolean) SPUtils.get(getActivity(), "format", false)) {
            updateFileList();
            SPUtils.put(getActivity(), "format", false);
        }

        // Leaving the page switches the camera out of playback mode when playbackModeIn is set.
        if (!isVisibleToUser && playbackModeIn) {
            DVRHelper.setPlaybackMode(false);
            playbackModeIn = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Consumes the one-time skip. Every later resume reloads the list from the first page.
        if (isFileVisible) {
            isFileVisible = false;
            return;
        }
        updateFileList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling leaves curTask set until onCancelled runs, so onChangeType and
        // setUserVisibleHint still see it.
        if (curTask != null) {
            curTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Switching camera keeps the current resource type and reloads.
            case R.id.backCam:
                camId = 1;
                setVideoMode(camId, resType, isDual);
                onChangeType();
                break;
            case R.id.frontCam:
                camId = 0;
                setVideoMode(camId, resType, isDual);
                onChangeType();
                break;
            case R.id.edit_button:
                //编辑
                setEditMode(true);
                break;
            case R.id.cancel_button:
                //取消
                setEditMode(false);
                break;
            case R.id.all_button:
                //全选
                for (FileNode fileNode : curFileList) {
                    fileNode.mSelected = true;
                }
                fileListAdapter.notifyDataSetChanged();
                break;
            case R.id.down_button:
                //下载
                if (selectedFiles == null) {
                    selectedFiles = new ArrayList<>();
                } else {
                    selectedFiles.clear();
                }

                for (FileNode fileNode : curFileList) {
                    if (fileNode.mSelected) {
                        selectedFiles.add(fileNode);
                    }
                }
                // Recorded before the chain starts, because selectedFiles shrinks as each file is
                // taken. With three selected files the dialogs show 1/3, 2/3 and 3/3.
                downFileCount = selectedFiles.size();
                downloadFile();
                // Posts "Visible" on the VISIBLEBOT tag when leaving selection; the select toggle
                // posts "GONE" when entering it. Edit mode is closed directly here, and
                // downloadFile clears each entry's selected flag as it reaches it.
                EventBus.getDefault().post("Visible", EventBusTag.VISIBLEBOT);
                isEditMode = false;
                editLayout.setVisibility(View.GONE);
                fileListAdapter.notifyDataSetChanged();
                isSelected = false;
                iv_select.setImageResource(R.mipmap.icon_selected);

                break;
            case R.id.del_button:
                //删除
                if (selectedFiles == null) {
                    selectedFiles = new ArrayList<>();
                } else {
                    selectedFiles.clear();
                }

                for (FileNode fileNode : curFileList) {
                    if (fileNode.mSelected) {
                        selectedFiles.add(fileNode);
                    }
                }

                // DeleteFileTask reads selectedFiles.get(0), so it is started only for a non-empty
                // batch.
                if (selectedFiles.size() > 0) {
                    new DeleteFileTask().execute();
                }
                EventBus.getDefault().post("Visible", EventBusTag.VISIBLEBOT);
                isEditMode = false;
                editLayout.setVisibility(View.GONE);
                fileListAdapter.notifyDataSetChanged();
                isSelected = false;
                iv_select.setImageResource(R.mipmap.icon_selected);
                break;
            case R.id.imageBtn:
                //图片
                resType = 1;
                setVideoMode(camId, resType, isDual);
                fileType = FileNode.Format.jpeg;
                mDirectory = "Photo";
                onChangeType();
                break;
            case R.id.videoBtn:
                //视频
                resType = 0;
                setVideoMode(camId, resType, isDual);
                fileType = FileNode.Format.all;
                mDirectory = "DCIM";
                onChangeType();
                break;
            case R.id.emgTv:
                // Event files are read from "Event" and filtered in the same way as videos.
                resType = 2;
                setVideoMode(camId, resType, isDual);
                fileType = FileNode.Format.all;
                mDirectory = "Event";
                onChangeType();
                break;
            case R.id.iv_select:
                // Toggles selection mode. The icon and the VISIBLEBOT post follow the new state,
                // and setEditMode shows or hides the action bar.
                if (isSelected) {
                    EventBus.getDefault().post("Visible", EventBusTag.VISIBLEBOT);
                    isSelected = false;
                    iv_select.setImageResource(R.mipmap.icon_selected);
                    // 切换选中不选中的标志位
                    setEditMode(isSelected);

                } else {
                    EventBus.getDefault().post("GONE", EventBusTag.VISIBLEBOT);
                    isSelected = true;
                    iv_select.setImageResource(R.mipmap.icon_selecteds);
                    // 切换选中不选中的标志位
                    setEditMode(isSelected);

                }
                break;
        }

    }

    /**
     * Cancelling does not clear curTask at once: onCancelled runs only after doInBackground
     * returns. The 600 ms wait gives the cancelled load time to clear curTask; a load that is
     * still cancelling after the wait no longer counts, so the new type is always reloaded.
     */
    private void onChangeType() {
        if (curTask != null) {
            curTask.cancel(true);
        }

        // reload once the cancelled task has cleared curTask
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A task that is still running and not cancelled means a load is already under
                // way, so no second one is started.
                if (curTask == null || curTask.isCancelled()) {
                    updateFileList();
                }
            }
        }, 600L);

    }


    /**
     * Starts a fresh load: it empties the shown list, resets the page cursor to 0 and hands a new
     * FileBrowser to a GetFileListTask. The list is cleared before the IP check, so without an IP
     * the view stays empty.
     */
    private void updateFileList() {
        curFileList.clear();
        fileListAdapter.notifyDataSetChanged();
        mfrom = 0;
        try {

            if (mIp == null || mIp.isEmpty()) {
                return;
            }
            URL url = new URL("http://" + mIp + mPath);
            FileBrowser browser = new FileBrowser(url, 16);
            new GetFileListTask().execute(browser);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onChange(final NetworkInfo.State state) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (state == NetworkInfo.State.DISCONNECTED) {
                        fileNumTv.setText("0");
                        curFileList.clear();
                        fileListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Reads curFileList directly, so each change to that list must be followed by
     * notifyDataSetChanged.
     */
    class FileListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return curFileList.size();
        }

        @Override
        public Object getItem(int position) {
            return curFileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Rows are recycled through a Holder stored as the view tag, so findViewById runs once
            // per row view.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.file_item, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Shows only the last path segment, so "/DCIM/x.MOV" is shown as "x.MOV".
            holder.fileNameTv.setText(curFileList.get(position).mName.substring(curFileList.get(position).mName.lastIndexOf("/") + 1));
            holder.fileSizeTv.setText(FileUtil.getFileSize(curFileList.get(position).mSize));
            holder.fileDateTv.setText(curFileList.get(position).mTime);
            // Edit mode tints every row and shows its checkbox, whose checked state comes from
            // mSelected.
            convertView.setBackgroundResource(isEditMode ? R.color.translucence : R.color.transparency);
            holder.checkBox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

            holder.checkBox.setChecked(curFileList.get(position).mSelected);
            // Photos load a thumbnail from their camera URL, and all other formats show the fixed
            // video icon.
            if (curFileList.get(position).mFormat == FileNode.Format.jpeg
                    || curFileList.get(position).mFormat == FileNode.Format.jpg) {
                ImageUtils.displayImage(holder.imageView, "http://" + mIp + curFileList.get(position).mName);
            } else {
                holder.imageView.setImageResource(R.mipmap.type_video);
            }

            return convertView;
        }

        class Holder {
            public ImageView imageView;
            public TextView fileNameTv;
            public TextView fileSizeTv;
            public TextView fileDateTv;
            public CheckBox checkBox;

            public Holder(View v) {
                imageView = (ImageView) v.findViewById(R.id.imageview);
                fileNameTv = (TextView) v.findViewById(R.id.file_name_tv);
                fileSizeTv = (TextView) v.findViewById(R.id.file_size_tv);
                fileDateTv = (TextView) v.findViewById(R.id.file_date_tv);
                checkBox = (CheckBox) v.findViewById(R.id.checkbox);
            }
        }
    }


    /**
     * Takes the head of selectedFiles and downloads it into Common.getLocalDir() under its last
     * path segment. Each finished download calls this method again, so the batch runs one file at
     * a time. An empty list resets the count and unlocks the orientation, which ends the chain;
     * the orientation stays locked while the chain runs.
     */
    private void downloadFile() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (selectedFiles.size() == 0) {
            downFileCount = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        // Unchecks the file as it is taken, so finished files no longer show as selected.
        selectedFiles.get(0).mSelected = false;
        fileListAdapter.notifyDataSetChanged();

        String target = selectedFiles.get(0).mName.substring(selectedFiles.get(0).mName.lastIndexOf("/") + 1);
        final File f = new File(Common.getLocalDir(), target);
        Log.i(TAG, "target path:" + f.getAbsolutePath());
        // When a local copy already exists, the user is asked before overwriting: No skips the
        // file, and Yes deletes the copy and downloads again.
        if (f.exists()) {
            AlertDialog alertDlg = new AlertDialog.Builder(getActivity()).create();
            alertDlg.setTitle(target);
            alertDlg.setMessage(getString(R.string.msg_file_exists));
            alertDlg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm_no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Skipping removes the head and moves on. When only one file is left,
                            // the chain ends here and the orientation is unlocked.
                            if (selectedFiles.size() > 1) {
                                selectedFiles.remove(0);
                                downloadFile();
                            } else {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            }
                            dialog.dismiss();
                        }
                    });
            alertDlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            f.delete();
                            DownloadTask(selectedFiles.get(0).mName, f.getAbsolutePath());
                            dialog.dismiss();
                        }
                    });
            alertDlg.show();
        } else {
            DownloadTask(selectedFiles.get(0).mName, f.getAbsolutePath());
        }
    }

    /**
     * Removes the head before downloading, so selectedFiles.size() is the number of files still
     * waiting. The counter is downFileCount minus that number: with 3 files, the first call shows
     * 1/3. Skipped files also count toward it.
     */
    private void DownloadTask(String fileName, final String localFileName) {
        if (selectedFiles.size() > 0) selectedFiles.remove(0);
        final String url = "http://" + mIp + fileName;
        final int index = fileName.lastIndexOf("/") + 1;
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.dialog_title_tips));
        progressDialog.setMessage(getString(R.string.file_downloading) + "\n" + fileName.substring(index) + "\n"
                + getString(R.string.please_wait) + " " + (downFileCount - selectedFiles.size()) + "/" + downFileCount);
        // dialog 不随点击窗口外消失, 需点取消按钮消失
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // The returned Call lets the dialog's cancel button abort this download.
        final Call call = HttpUtils.download(url, localFileName, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                Log.d(TAG, " download success:" + path);
                // Moves to the UI thread before touching the activity, and does nothing once the
                // fragment is detached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Common.updateMediaStore(getActivity(), new File(path));
                            // An empty queue means this was the last file, so the orientation is
                            // unlocked and a finish toast is shown. The following downloadFile
                            // call then returns at once on the empty list.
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
            }

            @Override
            public void onProgress(long progress, long max) {
                String unit = "Bytes";
                if (max > 1024) {
                    max /= 1024;
                    progress /= 1024;
                    unit = "KB";
                }
                if (max > 1024) {
                    max /= 1024;
                    progress /= 1024;
                    unit = "MB";
                }
                progressDialog.setMax((int) max);
                progressDialog.setProgress((int) progress);
                progressDialog.setProgressNumberFormat("%1d/%2d " + unit);
            }

            @Override
            public void onFailed() {
                Log.e(TAG, "download failed !");
                if (getActivity() != null) {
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
            }
        });

        // Cancel aborts the request and closes the dialog. The remaining queue is left as it is
        // and is not started.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.down_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (call != null) {
                            call.cancel();
                        }
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        dialog.dismiss();
                    }
                });
        progressDialog.show();
    }

    /**
     * Deletes only the head of selectedFiles per run. On an "OK" reply it removes that entry and
     * starts a new task for the next one. The list is reloaded after the last deletion succeeds,
     * or after one fails.
     */
    class DeleteFileTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            // Only a reply containing "OK" counts as success. A null URL or any other reply
            // returns null and leaves the head in place.
            URL url = CameraCommand.commandSetdeletesinglefileUrl(selectedFiles.get(0).mName);
            if (url != null) {
                String result = CameraCommand.sendRequest(url);
                if (result != null && result.contains("OK")) {
                    String fileName = selectedFiles.get(0).mName;
                    selectedFiles.remove(0);
                    return fileName;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                Toast.makeText(getActivity(),
                        getString(R.string.file_delete_success) + " " + result, Toast.LENGTH_SHORT).show();
                if (selectedFiles.size() > 0) {
                    new DeleteFileTask().execute();
                } else {
                    updateFileList();
                }
            } else {
                // A failed deletion drops the rest of the batch and reloads, so the list matches
                // what the camera holds.
                Toast.makeText(getActivity(), R.string.file_delete_fail, Toast.LENGTH_SHORT).show();
                selectedFiles.clear();
                updateFileList();
            }
        }
    }

    private void updateThumbImage() {
    }


    /**
     * Loads one page of the listing per run and schedules the next page from onPostExecute, so
     * pages are fetched strictly in sequence on the same FileBrowser.
     */
    private class GetFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so curTask is set as soon as a
            // load starts and a cancel can find it.
            curTask = this;
        }

        @Override
        protected FileBrowser doInBackground(FileBrowser... params) {
            // mfrom is the paging cursor. retrieveFileList gets the previous value and returns the
            // next one. updateFileList resets it to 0 so a reload starts from the first page, and
            // a cancelled load leaves it alone.
            int next = params[0].retrieveFileList(camId, mDirectory, fileType, mfrom);
            if (!isCancelled()) {
                mfrom = next;
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(FileBrowser browser) {
            // Cleared first. Chaining a page sets it again, so a null value after that point means
            // the final page is in.
            curTask = null;
            if (getActivity() != null) {
                List<FileNode> resultList = browser.getFileList();
                for (FileNode fileNode : resultList) {
                    // Entries already listed or with size 0 are skipped, so repeated pages add no
                    // duplicates.
                    if (!curFileList.contains(fileNode) && fileNode.mSize > 0) {
                        curFileList.add(fileNode);
                    }
                }
                fileListAdapter.notifyDataSetChanged();
                fileNumTv.setText(curFileList.size() + "");

                // fetch the next page until the listing is complete
                if (!browser.isCompleted() && resultList.size() != 0) {
                    curTask = new GetFileListTask();
                    curTask.execute(browser);
                }

                // Filtering and sorting wait for the last page so that later pages do not disturb
                // the order.
                if (curTask == null) {
                    updateThumbImage();

                    for (int i = 0; i < curFileList.size(); i++) {
                        // i is stepped back after each removal so the element shifted into slot i
                        // is checked too.
                        if (fileType == FileNode.Format.jpeg || fileType == FileNode.Format.jpg) {
                            if (curFileList.get(i).mFormat != FileNode.Format.jpg
                                    && curFileList.get(i).mFormat != FileNode.Format.jpeg) {
                                curFileList.remove(i);
                                i--;
                            }
                        } else {
                            // Any other fileType leaves the entries unfiltered.
                            if (fileType == FileNode.Format.all) {
                                if (curFileList.get(i).mFormat == FileNode.Format.jpeg
                                        || curFileList.get(i).mFormat == FileNode.Format.jpg) {
                                    curFileList.remove(i);
                                    i--;
                                }
                            }
                        }

                    }

                    // Orders entries by mTime compared as strings, larger values first.
                    Collections.sort(curFileList, new Comparator<FileNode>() {
                        @Override
                        public int compare(FileNode o1, FileNode o2) {
                            return o2.mTime.compareTo(o1.mTime);
                        }
                    });

                    fileListAdapter.notifyDataSetChanged();
                    fileNumTv.setText(curFileList.size() + "");
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task clears curTask only while it is still the current one, so it cannot
            // wipe the handle of a load started after it.
            if (curTask == this) {
                curTask = null;
            }
        }
    }
}
