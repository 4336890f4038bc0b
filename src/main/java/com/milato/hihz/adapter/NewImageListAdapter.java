/*
 * Shows a camera's photo files in a RecyclerView: setDate hands it the list of FileNode entries,
 * and each row shows the name after the last slash, a formatted size, the time text and a
 * thumbnail loaded from the camera over HTTP. setChooseStatus switches rows between the normal and
 * the selection look, and a row tap goes to the listener's onSelectItem in selection mode or to
 * onItemClick otherwise. The list, the mode flag and the listener are read at bind or tap time, so
 * changes made through the setters show only after the rows are bound again.
 */
package com.milato.hihz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.R;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.utils.ImageUtils;
import com.milato.hihz.utils.FileUtil;

import java.util.ArrayList;

import tw.com.a_i_t.IPCamViewer.FileNode;

public class NewImageListAdapter extends RecyclerView.Adapter<NewImageListAdapter.MyHolder> {
    //上下文
    private Context mContext = null;
    //LayoutInflater
    private LayoutInflater mInflater = null;
    //文件列表
    private ArrayList<FileNode> curFileList = null;

    private boolean isShowChoose;

    private OnItemClickListener listener;

    public NewImageListAdapter(Context context) {
        mContext = context;
    }

    public void setChooseStatus(boolean isShowChoose){
        this.isShowChoose = isShowChoose;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later edits to that list change what
     * the adapter shows once it is notified.
     */
    public void setDate(ArrayList<FileNode> list) {
        curFileList = list;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(mContext).inflate(R.layout.file_item,null,false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(MyHolder holder, final int position) {
        // For a name such as "/DCIM/a.jpg", lastIndexOf gives 5 and the row shows "a.jpg"; a name
        // with no slash gives -1 + 1 = 0 and is shown whole.
        holder.fileNameTv.setText(curFileList.get(position).mName.substring(curFileList.get(position).mName.lastIndexOf("/")+1));
        holder.fileSizeTv.setText(FileUtil.getFileSize(curFileList.get(position).mSize));
        holder.fileDateTv.setText(curFileList.get(position).mTime);
        holder.itemView.setBackgroundResource(isShowChoose ? R.color.translucence: R.color.transparency);
        holder.checkBox.setVisibility(isShowChoose? View.VISIBLE: View.GONE);
        holder.checkBox.setChecked(curFileList.get(position).mSelected);
        // mName is appended right after the IP, so it must begin with its own slash to form a
        // valid URL path.
        ImageUtils.displayImage(holder.imageView,"http://" + CameraCommand.getCameraIp() + curFileList.get(position).mName);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null){
                     if (isShowChoose){
                         listener.onSelectItem(curFileList.get(position));
                         // Rebinds every row so that any mSelected change the listener made shows
                         // in the checkboxes.
                         notifyDataSetChanged();
                     }else {
                         listener.onItemClick(curFileList.get(position));
                     }

                }

            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns 0 while no list has been set, because the null list throws and the catch
        // swallows it.
        try{
            return curFileList.size();
        }catch(Exception ex){
            return 0;
        }
    }

    class MyHolder extends RecyclerView.ViewHolder{
        //图片对象的声明
        public ImageView imageView = null;
        //文件名字的声明
        public TextView fileNameTv = null;
        //文件大小的声明
        public TextView fileSizeTv = null;
        //文件日期的声明
        public TextView fileDateTv = null;
        //选择框
        public CheckBox checkBox = null;

        public MyHolder(View view){
            super(view);
            imageView = (ImageView)view.findViewById(R.id.imageview);
            fileNameTv = (TextView)view.findViewById(R.id.file_name_tv);
            fileSizeTv = (TextView)view.findViewById(R.id.file_size_tv);
            fileDateTv = (TextView)view.findViewById(R.id.file_date_tv);
            checkBox = (CheckBox)view.findViewById(R.id.checkbox);
        }
    }

    /**
     * 添加点击事件监听
     * @param listener
     */
    public void setListener(OnItemClickListener listener){
        this.listener = listener;
    }


    public interface OnItemClickListener {
        void onItemClick(FileNode fileNode);
        void onSelectItem(FileNode fileNode);
    }
}
