/*
 * Lists the photos and videos in the app's local directory, opens them on tap, and offers an edit
 * mode for selecting, deleting and sharing several files. initFileList scans the directory into
 * mFileList, which the inner adapter draws. Each LocalFile carries its own selection flag, so the
 * edit actions read and reset those flags and then notify the adapter. Reloads happen when the
 * page becomes visible or resumes. The selection toggle and delete post string events to the
 * default EventBus under the VISIBLEBOT tag.
 */
package com.milato.hihz;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.EventBusTag;
import com.milato.hihz.utils.ImageUtils;
import com.milato.hihz.utils.FileUtil;
import com.milato.hihz.vlc.VLCApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simple.eventbus.EventBus;

public class LocalFilesFragment extends Fragment implements View.OnClickListener {

    /**
     * Backing list for the adapter and for every edit action. initFileList rebuilds it from disk,
     * so LocalFile objects and their selection flags do not survive a reload.
     */
    List<LocalFile> mFileList;
    ListView listView;
    LayoutInflater mInflater;
    FileListAdapter fileListAdapter;
    RelativeLayout editLayout;
    /**
     * Makes row taps toggle selection instead of opening a file, and makes getView show checkboxes
     * and the tinted background.
     */
    boolean isEditMode = false;

    TextView num_tv = null;
    ImageView iv_select = null;
    /**
     * Tracks the iv_select toggle, not any file: it picks the icon shown and whether the next tap
     * enters or leaves edit mode.
     */
    boolean isSelected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mInflater = inflater;
        View rootView = inflater.inflate(R.layout.local_files_fragment, null);

        // Locks this screen to portrait, following the sensor between the two portrait directions.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        editLayout = (RelativeLayout)rootView.findViewById(R.id.edit_layout);
        rootView.findViewById(R.id.edit_button).setOnClickListener(this);
        rootView.findViewById(R.id.cancel_button).setOnClickListener(this);
        rootView.findViewById(R.id.all_button).setOnClickListener(this);
        rootView.findViewById(R.id.del_button).setOnClickListener(this);
        rootView.findViewById(R.id.share_button).setOnClickListener(this);
        num_tv = (TextView)rootView.findViewById(R.id.num_tv);
        iv_select = (ImageView)rootView.findViewById(R.id.iv_select);
        iv_select.setOnClickListener(this);
        listView = (ListView)rootView.findViewById(R.id.file_listview);
        // fileListAdapter already exists here because onCreate runs before onCreateView.
        listView.setAdapter(fileListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(!isEditMode){
                    // Image rows go to ShowImgActivity with the path passed as both image and
                    // fileurl, and type set to local.
                    if (mFileList.get(position).format.equalsIgnoreCase("JPG") || mFileList.get(position).format.equalsIgnoreCase("JPEG")){
                        Intent intent=new Intent(getActivity(),ShowImgActivity.class);
                        intent.putExtra("image",mFileList.get(position).path);
                        intent.putExtra("type","local");
                        intent.putExtra("fileurl",mFileList.get(position).path);
                        startActivity(intent);

                    }
                    else{
                        // Prefer the installed VLC app, otherwise fall back to the built-in player
                        if(Common.isInstalled(getActivity(), "org.videolan.vlc")){
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri contentUri = FileProvider.getUriForFile(VLCApplication.getAppContext(),VLCApplication.getAppContext().getPackageName(), new File(mFileList.get(position).path));
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setDataAndType(contentUri, "video/*");
                            }
                            else{
                                intent.setDataAndType(Uri.fromFile(new File(mFileList.get(position).path)), "video/*");
                            }

                            // Targets VLC's player activity directly rather than letting the
                            // system pick a viewer.
                            intent.setClassName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity");
                            startActivity(intent);
                        }
                        else{
                            Intent intent = new Intent(getActivity(), VLCPlayerActivity.class);
                            intent.putExtra("url", Uri.fromFile(new File(mFileList.get(position).path)).toString());
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }

                } else {
                    // In edit mode a tap only flips the row's flag, and the redraw updates its
                    // checkbox.
                    mFileList.get(position).isSelected = !mFileList.get(position).isSelected;
                    fileListAdapter.notifyDataSetChanged();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFileList = new ArrayList<>();
        fileListAdapter = new FileListAdapter();
    }

    /**
     * Starts true, so if onResume runs before the page is reported visible, that first resume
     * skips loading. setUserVisibleHint clears it after loading, and every later resume reloads.
     */
    private boolean isFileVisible = true;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            initFileList();
            isFileVisible = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isFileVisible){
            isFileVisible = false;
        }
        else {
            initFileList();
        }
    }

    private void initFileList() {
        // Clearing and redrawing first makes the list and the count show empty, e.g. a count of 0,
        // even when the directory is missing or has no matching files and the method returns
        // early.
        mFileList.clear();
        fileListAdapter.notifyDataSetChanged();
        num_tv.setText(getResources().getString(R.string.file_countss)+mFileList.size());
        File dir = Common.getLocalDir();
        if (dir == null || !dir.exists())
            return;
        String[] nameList = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Extensions are matched case-insensitively by upper-casing the name, so clip.mp4
                // and CLIP.MP4 both pass. Files with other extensions are never listed.
                return name.toUpperCase().endsWith(".JPG") || name.toUpperCase().endsWith(".MOV") || name.toUpperCase().endsWith(".TS")|| name.toUpperCase().endsWith(".MP4")|| name.toUpperCase().endsWith(".MKV") ;
            }
        });
        if (nameList == null || nameList.length == 0)
            return;
        for (String name : nameList) {
            // The path is joined with an explicit slash, and LocalFile reads size, date and format
            // from it at once.
            mFileList.add(new LocalFile(dir.getAbsolutePath() + "/" + name));
        }
        num_tv.setText(getResources().getString(R.string.file_countss)+mFileList.size());
        fileListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_button:
                setEditMode(true);
                break;
            case R.id.cancel_button:
                setEditMode(false);
                break;
            case R.id.all_button:
                for(LocalFile file : mFileList){
                    file.isSelected = true;
                }
                fileListAdapter.notifyDataSetChanged();
                break;
            case R.id.del_button:
                // Deletes each selected file from disk without checking the result. The reload
                // below shows what actually remains.
                for(LocalFile file : mFileList){
                    if(file.isSelected){
                        new File(file.path).delete();
                    }
                }
                // Posts Visible under the VISIBLEBOT tag as edit mode is left.
                EventBus.getDefault().post("Visible", EventBusTag.VISIBLEBOT);
                isEditMode = false;
                editLayout.setVisibility(View.GONE);
                fileListAdapter.notifyDataSetChanged();
                isSelected = false;
                // Resets the toggle to its unselected icon so the next tap on it enters edit mode
                // again.
                iv_select.setImageResource(R.mipmap.icon_selected);
                // Reloading replaces every LocalFile, which also drops the flags of files that
                // were not deleted.
                initFileList();
                break;
            case R.id.iv_select:
                // Visible is always posted first. When entering edit mode, GONE follows, so
                // subscribers see GONE last.
                EventBus.getDefault().post("Visible", EventBusTag.VISIBLEBOT);
                if(isSelected){
                    isSelected = false;
                    iv_select.setImageResource(R.mipmap.icon_selected);
                    setEditMode(isSelected);
                }else{
                    EventBus.getDefault().post("GONE", EventBusTag.VISIBLEBOT);
                    isSelected = true;
                    iv_select.setImageResource(R.mipmap.icon_selecteds);
                    setEditMode(isSelected);
                }
                break;
            case R.id.share_button:

                List<String> fileList = new ArrayList<>();
                for(LocalFile file : mFileList){
                    // Selected paths are collected and their flags cleared in the same pass, so
                    // the rows show unchecked after sharing.
                    if(file.isSelected){
                        fileList.add(file.path);
                        file.isSelected = false;
                    }
                }
                if (!fileList.isEmpty()) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (String path : fileList) {
                        // Each file is shared as a FileProvider content URI, which the receiving
                        // app reads through the grant flag set below.
                        uris.add(FileProvider.getUriForFile(VLCApplication.getAppContext(), VLCApplication.getAppContext().getPackageName(), new File(path)));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setType("*/*");
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, null));
                }
                // Edit mode is left here directly, not through setEditMode, whether or not
                // anything was shared.
                isEditMode = false;
                editLayout.setVisibility(View.GONE);
                fileListAdapter.notifyDataSetChanged();
                break;
        }
    }


    /**
     * Shared switch for edit, cancel and the toggle. Leaving edit mode clears every selection flag
     * before the redraw, so no stale checks remain.
     */
    private void setEditMode(boolean mode){
        isEditMode = mode;
        editLayout.setVisibility(mode ? View.VISIBLE : View.GONE);
        if(!mode) {
            for(LocalFile file : mFileList){
                file.isSelected = false;
            }
        }
        fileListAdapter.notifyDataSetChanged();
    }


    class FileListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFileList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id because rows have no stable key.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            Holder holder;
            // A row is inflated only when no recycled view is offered. A recycled row reuses the
            // Holder stored in its tag, so the view lookups run once per row view.
            if (view == null) {
                view = mInflater.inflate(R.layout.file_item, null);
                holder = new Holder(view);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            // Every field is set on each call because a recycled view still shows the previous
            // row's data.
            holder.fileNameTv.setText(mFileList.get(position).name);
            holder.fileSizeTv.setText(FileUtil.getFileSize(mFileList.get(position).size));
            holder.fileDateTv.setText(mFileList.get(position).date);
                // Paths ending in "JPG" in any case get a thumbnail, and every other row shows the
                // video icon.
                if(mFileList.get(position).format.equalsIgnoreCase("JPG")){
                    ImageUtils.displayImage(holder.imageView, mFileList.get(position).path);
                }else{
                    holder.imageView.setImageResource(R.mipmap.type_video);
                }

            // Background and checkbox visibility follow the fragment-wide edit flag, so switching
            // modes needs only notifyDataSetChanged.
            view.setBackgroundResource(isEditMode?R.color.translucence:R.color.transparency);
            holder.checkBox.setVisibility(isEditMode?View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(mFileList.get(position).isSelected);
            return view;
        }

        class Holder {
            public TextView fileNameTv;
            public TextView fileSizeTv;
            public TextView fileDateTv;
            public ImageView imageView;
            public CheckBox checkBox;

            public Holder(View view) {
                imageView = (ImageView) view.findViewById(R.id.imageview);
                fileNameTv = (TextView) view.findViewById(R.id.file_name_tv);
                fileSizeTv = (TextView) view.findViewById(R.id.file_size_tv);
                fileDateTv = (TextView) view.findViewById(R.id.file_date_tv);
                checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            }
        }
    }


    /**
     * Shared by every LocalFile to render modification times as year-month-day hour:minute:second.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    class LocalFile {
        public String name;
        public String date;
        public long size;
        public String path;
        boolean isSelected;
        String format;

        /**
         * Metadata is read once here. If the file no longer exists, only path is set, and name,
         * date and format stay null.
         */
        public LocalFile(String path) {
            this.path = path;

            File file = new File(path);
            if (file.exists()) {
                this.name = path.substring(path.lastIndexOf("/") + 1);
                this.size = file.length();
                this.date = sdf.format(new Date(file.lastModified()));
                // format is the path's last three characters, e.g. /x/a.MP4 gives MP4 while
                // /x/b.TS gives .TS.
                this.format = path.substring(path.length() - 3);
            }
        }
    }
}
