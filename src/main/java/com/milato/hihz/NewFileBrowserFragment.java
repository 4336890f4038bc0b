/*
 * Hosts a three-tab pager of remote file lists, labelled from the video, photo and jinji strings,
 * plus a toolbar that toggles selection mode, starts downloads and shows the file count for the
 * current tab. Selecting a tab sets tabInt, and the toolbar handlers and count updates then act
 * only on the child fragment at that index. isSelected is one selection flag shared by all tabs:
 * entering selection posts "GONE" on VISIBLEBOT, while leaving it, by the toggle, a tab switch or
 * a download, posts "Visible". Counts arrive from FILENUM events for the first tab, from page
 * scroll callbacks, and 2 s after an UPDATEDATA event.
 */
package com.milato.hihz;

import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.utils.EventBusTag;
import com.milato.hihz.utils.MyFrageStatePagerAdapter;

import java.util.ArrayList;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class NewFileBrowserFragment extends Fragment implements View.OnClickListener, TabLayout.OnTabSelectedListener, MainActivity.NetWorkStateChangeListener{

    /**
     * Tab labels: entry i must describe the page at position i in fragments, because each tab gets
     * tag i and that tag picks both the page and tabInt.
     */
    private String[] title = null;
    private TabLayout tableLayout = null;
    private ViewPager viewPager = null;
    private ArrayList<Fragment> fragments;
    private RemoteFileFragment mRemoteFileFragment = null;
    private RemoteJinJiFileFragment mRemoteJinJiFileFragment = null;
    private PhotoFragment mPhotoFragment = null;
    private MyFrageStatePagerAdapter mAdapter;
    /**
     * Index of the selected tab, set only in onTabSelected: 0 is mRemoteFileFragment, 1
     * mPhotoFragment and 2 mRemoteJinJiFileFragment, matching the add order in initViewPager.
     */
    private int tabInt = 0;
    LayoutInflater mInflater;
    private TextView num_tv = null;
    private TextView num_desc= null;
    private ImageView iv_select = null;
    private ImageView down_button = null;
    /**
     * True exactly while selection mode is on, which is also when edit_layout is visible and
     * iv_select shows icon_selecteds.
     */
    private boolean isSelected=false;
    private RelativeLayout edit_layout =null;
    /**
     * Latest delayed count refresh from updateData, kept so onDestroy can cancel it.
     */
    private CountDownTimer countTimer = null;
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mInflater = inflater;
        title = new String[3];
        title[0] = getResources().getString(R.string.video);
        title[1] = getResources().getString(R.string.photo);
        title[2] = getResources().getString(R.string.jinji);
        // Paired with unregister in onDestroy; while registered, FILENUM and UPDATEDATA events
        // update the count.
        EventBus.getDefault().register(this);
        View rootView=inflater.inflate(R.layout.activity_file_brow, null);
        tableLayout = rootView.findViewById(R.id.tablayout);
        viewPager = rootView.findViewById(R.id.viewpager);
        num_tv = rootView.findViewById(R.id.num_tv);
        num_desc = rootView.findViewById(R.id.num_desc);
        down_button = rootView.findViewById(R.id.down_button);
        iv_select = rootView.findViewById(R.id.iv_select);
        edit_layout = rootView.findViewById(R.id.edit_layout);
        initTabLayout();
        // Needs the views found above and title filled in, since it sets each tab's text and tag
        // from title.
        initViewPager();
        return rootView;
    }


    private void initTabLayout() {
        // Fixed mode: the three tabs share the bar width instead of scrolling.
        tableLayout.setTabMode(TabLayout.MODE_FIXED);
    }


    private void initViewPager() {
        fragments = new ArrayList<Fragment>();
        mRemoteFileFragment = new RemoteFileFragment();
        mRemoteJinJiFileFragment = new RemoteJinJiFileFragment();
        mPhotoFragment = new PhotoFragment();
        // This add order fixes page positions 0 to 2 and must stay in line with title and with the
        // tabInt branches below.
        fragments.add(mRemoteFileFragment);
        fragments.add(mPhotoFragment);
        fragments.add(mRemoteJinJiFileFragment);
        mAdapter = new MyFrageStatePagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(mAdapter);
        // With three pages, a limit of 2 keeps every page created whichever one is shown, so the
        // three fragment fields still have their views when the toolbar calls them.
        viewPager.setOffscreenPageLimit(2);
        tableLayout.setupWithViewPager(viewPager);
        tableLayout.addOnTabSelectedListener(this);
        for(int i = 0;i < title.length;i++){
            // setupWithViewPager has just made one tab per page, so getTabAt(i) exists for i from
            // 0 to 2; tag i is what onTabSelected casts back to an int.
            tableLayout.getTabAt(i).setText(title[i]).setTag(i);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // position is the page at the left edge while dragging and this fires on every scroll
            // frame, so setEditMode changes the count only when that page is also the selected
            // tab.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //滑动时修改编辑模式
                setEditMode(position);
                Log.e("viewpagernum", "" + position);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        iv_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles selection mode and posts the new state on tag VISIBLEBOT. Only the
                // fragment of the current tab is told.
                if (isSelected){
                    EventBus.getDefault().post("Visible", EventBusTag.VISIBLEBOT);
                    isSelected=false;
                    iv_select.setImageResource(R.mipmap.icon_selected);
                    edit_layout.setVisibility(View.GONE);
                }else{
                    EventBus.getDefault().post("GONE", EventBusTag.VISIBLEBOT);
                    isSelected=true;
                    iv_select.setImageResource(R.mipmap.icon_selecteds);
                    edit_layout.setVisibility(View.VISIBLE);
                }
                if (tabInt == 0){
                    if (null!=mRemoteFileFragment){
                        mRemoteFileFragment.setChooseStatus(isSelected);
                    }

                } else if (tabInt == 1){
                    if (null!=mPhotoFragment){
                        mPhotoFragment.setChooseStatus(isSelected);
                    }

                } else if (tabInt == 2){
                    if (null!=mRemoteJinJiFileFragment){
                        mRemoteJinJiFileFragment.setChooseStatus(isSelected);
                    }

                }
            }
        });
        down_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Download first leaves selection mode exactly as the toggle's off branch does,
                // then asks the current tab's fragment to download.
                EventBus.getDefault().post("Visible", EventBusTag.VISIBLEBOT);
                isSelected=false;
                iv_select.setImageResource(R.mipmap.icon_selected);
                edit_layout.setVisibility(View.GONE);
                if (tabInt == 0){
                    if (null!=mRemoteFileFragment){
                        // downFiles must run before setChooseStatus(false):
                        // PhotoFragment.setChooseStatus clears every mSelected flag, which
                        // downFiles reads to build its queue.
                        mRemoteFileFragment.downFiles();
                        mRemoteFileFragment.setChooseStatus(isSelected);
                    }

                } else if (tabInt == 1){
                    if (null!=mPhotoFragment){
                        mPhotoFragment.downFiles();
                        mPhotoFragment.setChooseStatus(isSelected);
                    }

                } else if (tabInt == 2){
                    if (null!=mRemoteJinJiFileFragment){
                        mRemoteJinJiFileFragment.downFiles();
                        mRemoteJinJiFileFragment.setChooseStatus(isSelected);
                    }

                }
            }
        });
    }
    /**
     * 修改布局
     */
    public void setEditMode(int fagmentPosition){
        // fagmentPosition must be a page index from 0 to 2; the page type and tabInt must agree,
        // e.g. position 1 with tabInt 1 shows the photo count under photo_counts, while position 0
        // with tabInt 1 changes nothing.
        Fragment mfFragmentPos = fragments.get(fagmentPosition);
        if (mfFragmentPos instanceof RemoteFileFragment){
            if (tabInt == 0){
                mRemoteFileFragment.setChooseStatus(isSelected);
                num_tv.setText(mRemoteFileFragment.fileNum());
                num_desc.setText(getResources().getString(R.string.file_counts));
            }
        } else if (mfFragmentPos instanceof RemoteJinJiFileFragment){
            if (tabInt == 2){
                mRemoteJinJiFileFragment.setChooseStatus(isSelected);
                num_tv.setText(mRemoteJinJiFileFragment.fileNum());
                num_desc.setText(getResources().getString(R.string.file_counts));
            }
        } else if (mfFragmentPos instanceof PhotoFragment){
            if (tabInt==1){
                mPhotoFragment.setChooseStatus(isSelected);
                num_tv.setText(mPhotoFragment.fileNum());
                num_desc.setText(getResources().getString(R.string.photo_counts));
            }

        }
    }
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tag set in initViewPager is the page index, so tag 2 moves the pager to the third
        // page.
        viewPager.setCurrentItem((int)tab.getTag());
        // Only the selected tab has its own title set again; the others are untouched.
        for(int i = 0; i < tableLayout.getTabCount(); i++){
            if(tableLayout.getTabAt(i) != null){
                if(i == (int)tab.getTag()) {
                    tab.setText(title[i]);
                }
            }
        }
        tabInt = (int) tab.getTag();
        // Every tab switch ends selection mode in the toolbar, so a new tab always starts out of
        // selection.
        EventBus.getDefault().post("Visible", EventBusTag.VISIBLEBOT);
        isSelected=false;
        iv_select.setImageResource(R.mipmap.icon_selected);
        edit_layout.setVisibility(View.GONE);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
    /**
     * FILENUM changes the number only while the first tab is selected and leaves num_desc as it
     * is.
     */
    @Subscriber(tag = EventBusTag.FILENUM)
    private void fileNume(String num){
        if (tabInt == 0){
            num_tv.setText(num);
        }
    }
    /**
     * 延时更新处理数据
     * @param txt
     */
    @Subscriber(tag = EventBusTag.UPDATEDATA)
    private void updateData(String txt){
        // Reads the counts 2 s after the event; the 1 s ticks do nothing. PhotoFragment also
        // handles UPDATEDATA by clearing and reloading its list, so reading at once would see the
        // cleared list.
        countTimer = new CountDownTimer(2000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Reads from whichever tab is selected when the timer ends, not the one selected
                // when the event arrived.
                if (tabInt == 0){
                    mRemoteFileFragment.setChooseStatus(isSelected);
                    num_tv.setText(mRemoteFileFragment.fileNum());
                    num_desc.setText(getResources().getString(R.string.file_counts));
                }  else if (tabInt == 1){
                    mPhotoFragment.setChooseStatus(isSelected);
                    num_tv.setText(mPhotoFragment.fileNum());
                    num_desc.setText(getResources().getString(R.string.photo_counts));
                }  else if (tabInt == 2){
                    mRemoteJinJiFileFragment.setChooseStatus(isSelected);
                    num_tv.setText(mRemoteJinJiFileFragment.fileNum());
                    num_desc.setText(getResources().getString(R.string.file_counts));
                }
            }
        }.start();
    }
    @Override
            public void onChange(NetworkInfo.State state) {

    }

    @Override
    public void onClick(View v) {
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        //反注册EventBus
        EventBus.getDefault().unregister(this);
        // Cancelling stops a pending onFinish from writing to num_tv after the fragment is
        // destroyed.
        if (countTimer != null) {
            countTimer.cancel();
        }
    }

}
