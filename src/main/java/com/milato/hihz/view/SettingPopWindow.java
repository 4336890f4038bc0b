/*
 * Shows a setting's allowed values in a popup list and reports the tapped one. The constructor
 * takes valList and the current value from the given SettingMenu, builds a ListView backed by
 * SettingValueAdapter, and configures the popup. A tap passes the chosen string to
 * OnSettingItemClickListener and closes the popup. The adapter marks the row equal to the current
 * value with an icon.
 */
package com.milato.hihz.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milato.hihz.R;
import com.milato.hihz.SettingsFragment;

import java.util.List;

public class SettingPopWindow extends PopupWindow {
    SettingValueAdapter mAdapter;
    OnSettingItemClickListener listener;
    ListView listView;
    List<String> mData;
    String curVal;
    LayoutInflater mInflater;
    public SettingPopWindow(Activity c,SettingsFragment.SettingMenu setting) {
        super();
        // The list is held by reference. curVal is read only here and a tap does not update it, so
        // the mark keeps showing this value.
        mData=setting.valList;
        curVal=setting.value;
        mInflater = c.getLayoutInflater();

        listView=new ListView(c);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        mAdapter=new SettingValueAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener!=null){
                    listener.onClick(mData.get(position));
                }
                mAdapter.notifyDataSetChanged();
                dismiss();
            }
        });
        setContentView(listView);
        setBackgroundDrawable(ContextCompat.getDrawable(c, R.drawable.setting_item_value_selecter));

        // Width is fixed at 300 pixels, and height follows the list content.
        this.setWidth(300);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup is focusable and outside-touchable with a background set, so a touch outside
        // it dismisses it.
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.update();
    }

    public void setSettingItemClickListener(OnSettingItemClickListener listener){
        this.listener=listener;
    }

    /**
     * 点击监听接口
     *
     */
    public interface OnSettingItemClickListener {
        void onClick(String val);
    }

    /**
     * ListView的适配器
     *
     */
    class SettingValueAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null list yields zero rows. getItem and getView index the list directly.
            return (mData == null) ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // Rows are recycled. A new row is inflated only when none is offered, and its Holder
            // is kept in the tag so later reuse skips findViewById.
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.menu_setting_value_item, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // With no current value every icon is GONE. Otherwise non-matching rows use INVISIBLE,
            // which keeps the icon's space so labels stay aligned with the marked row.
            if(curVal==null || curVal.trim().isEmpty()){
                holder.iconIv.setVisibility(View.GONE);
            }else{
                holder.iconIv.setVisibility(curVal.equals(mData.get(position)) ? View.VISIBLE : View.INVISIBLE);
            }
            holder.nameTv.setText(mData.get(position));
            return convertView;
        }

        class Holder {
            public ImageView iconIv;
            public TextView nameTv;

            public Holder(View itemView) {
                iconIv = (ImageView) itemView.findViewById(R.id.select_iv);
                nameTv = (TextView) itemView.findViewById(R.id.menu_value_tv);
            }
        }
    }

}
