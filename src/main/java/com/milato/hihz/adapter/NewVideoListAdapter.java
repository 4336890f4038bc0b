/*
 * Shows a camera's video files in a RecyclerView, newest first: setDate sorts the given list by
 * its time text in descending order and then keeps it. Each row shows the file name after the last
 * slash, a formatted size, the time text and a fixed video icon. In selection mode, set by
 * setChooseStatus, a tap passes the node to onSelectItem and rebinds all rows; otherwise it passes
 * the node to onItemClick. The mode flag and the listener are read when rows are bound or tapped,
 * so a mode change shows only after a refresh.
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
import com.milato.hihz.utils.FileUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import tw.com.a_i_t.IPCamViewer.FileNode;

public class NewVideoListAdapter extends RecyclerView.Adapter<NewVideoListAdapter.MyHolder> {
    //上下文
    private Context mContext = null;
    //LayoutInflater
    private LayoutInflater mInflater = null;
    //文件列表
    private ArrayList<FileNode> curFileList = null;

    private boolean isShowChoose;

    private OnItemClickListener listener;

    public NewVideoListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Parses strTime with a new formatter in the default locale on each call, and returns null
     * when the text does not match formatType.
     */
    public static Date stringToDate(String strTime,String formatType) {
        SimpleDateFormat formatter = new SimpleDateFormat(formatType);
        Date date = null;
        try {
            date = formatter.parse(strTime);
        } catch (ParseException e) {
        }
        return date;
    }

    public void setChooseStatus(boolean isShowChoose){
        this.isShowChoose = isShowChoose;
    }

    public void setDate(ArrayList<FileNode> list) {
        //将视频文件进行降序排列
        Collections.sort(list, new Comparator<FileNode>() {
            @Override
            public int compare(FileNode obj1, FileNode obj2) {

                // Comparing obj2's date with obj1's reverses the natural order, so a node with a
                // later time comes before an earlier one; every comparison builds two new
                // formatters.
                return stringToDate(obj2.mTime,"yyyy-MM-dd HH:mm:ss")
                        .compareTo(stringToDate(obj1.mTime,"yyyy-MM-dd HH:mm:ss"));

            }
        });
        curFileList = list;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(mContext).inflate(R.layout.file_item,null,false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(MyHolder holder, final int position) {
        if(curFileList.size()>0){
            holder.fileNameTv.setText(curFileList.get(position).mName.substring(curFileList.get(position).mName.lastIndexOf("/")+1));
            holder.fileSizeTv.setText(FileUtil.getFileSize(curFileList.get(position).mSize));
            holder.fileDateTv.setText(curFileList.get(position).mTime);
            holder.itemView.setBackgroundResource(isShowChoose ? R.color.translucence: R.color.transparency);
            holder.checkBox.setVisibility(isShowChoose? View.VISIBLE: View.GONE);
            holder.checkBox.setChecked(curFileList.get(position).mSelected);
            // Video rows use a fixed icon instead of fetching a remote thumbnail.
            holder.imageView.setImageResource(R.mipmap.type_video);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener!=null){
                        if (isShowChoose){
                            listener.onSelectItem(curFileList.get(position));
                            // Rebinds every row so that selection changes the listener made show
                            // in the checkboxes.
                            notifyDataSetChanged();
                        }else {
                            // Any exception from the listener's onItemClick is caught and dropped
                            // here, so such a tap has no further effect.
                            try{
                                listener.onItemClick(curFileList.get(position));
                            }catch (Exception ex){
                            }

                        }

                    }

                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // Returns 0 until setDate has given the adapter a list.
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
