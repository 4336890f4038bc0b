/*
 * Launch screen that either forwards to DisclaimerActivity or shows a paged image guide. The
 * "isFirstIn" preference decides: jumpLoadPage clears it for any device language other than
 * Chinese, and for one package the first run also stores "isAgreeIn" true so that the disclaimer
 * forwards on. When the guide is shown, each page is inflated from guide_frame and only the last
 * page's enter button is visible; tapping it clears isFirstIn and opens DisclaimerActivity.
 * ViewPagerAdapter serves the views prebuilt in list.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.view.CircleIndicator;
import com.milato.hihz.vlc.VLCApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GuideActivity extends Activity {
    ViewPager mviewpager;
    CircleIndicator mindicator;
    List<View> list = new ArrayList<>();
    ArrayList<Integer> imgList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置全屏

        // Must run before isFirstIn is read below, because it can change the stored value during
        // this same launch.
        jumpLoadPage();

        mviewpager = findViewById(R.id.guide_viewpager);
        mindicator = findViewById(R.id.guide_indicator);

        // Logs the current thread's stack at error level; it has no effect on the flow.
        StackTraceElement[] stackTraceElements = Thread.getAllStackTraces().get(Thread.currentThread());
        for (StackTraceElement s : stackTraceElements) {
            Log.e("stackTraceElements", s.toString());
        }
        // Nothing stored yet means a first launch.
        Boolean isFirstIn = (Boolean) SPUtils.get(this, "isFirstIn", true);
        // Applies only on a first launch of the package named here. It marks both the guide and
        // the disclaimer as done, so the disclaimer screen forwards straight on.
        if (isFirstIn && "com.gact.wificamera".equals(VLCApplication.getAppContext().getPackageName())) {
            SPUtils.put(this, "isFirstIn", false);
            SPUtils.put(this, "isAgreeIn", true);  //  直接第一次就跳过免责声明环节
            isFirstIn = false;
        }
        // finish() does not return from onCreate, so the pages below are still built before the
        // activity closes.
        if (!isFirstIn) {
            startActivity(new Intent(this, DisclaimerActivity.class));
            overridePendingTransition(0, 0);
            finish();
        }

        imgList.add(R.drawable.guide_one);
        // A label starting with "LCKT" keeps only the first image, giving one page whose enter
        // button is visible.
        if (!getApplicationInfo().loadLabel(getPackageManager()).toString().startsWith("LCKT")) {
            imgList.add(R.drawable.guide_two);
            imgList.add(R.drawable.guide_three);
            imgList.add(R.drawable.guide_four);
        }

        for (int i = 0; i < imgList.size(); i++) {
            LayoutInflater inflater = this.getLayoutInflater();
            View view = inflater.inflate(R.layout.guide_frame, null);
            ImageView mimg = view.findViewById(R.id.guide_image);
            mimg.setBackgroundResource(imgList.get(i));

            TextView buttonView = (TextView) view.findViewById(R.id.enter_button);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SPUtils.put(GuideActivity.this, "isFirstIn", false);

                    Intent mintent = new Intent(GuideActivity.this, DisclaimerActivity.class);
                    startActivity(mintent);
                    overridePendingTransition(0, 0);
                    GuideActivity.this.finish();
                }
            });

            list.add(view);
            // With four images, pages 0 to 2 hide the button and page 3 shows it.
            if (i == imgList.size() - 1) {
                buttonView.setVisibility(View.VISIBLE);
            } else {
                buttonView.setVisibility(View.GONE);
            }

        }
        mviewpager.setAdapter(new ViewPagerAdapter());
        mindicator.setViewPager(mviewpager);
        mviewpager.setCurrentItem(0);
    }

    private void jumpLoadPage() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        String language = locale.getLanguage();
        // getLanguage returns only the language code, so both zh-CN and zh-TW count as "zh" and
        // keep the guide, while "en" skips it.
        if (language != null && !"zh".equals(language.toLowerCase().trim())) {
            SPUtils.put(this, "isFirstIn", false);
        }
    }

    class ViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            if (list != null && list.size() > 0) {
                return list.size();
            }
            return 0;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Reuses the prebuilt view for each position. destroyItem has detached it first, so it
            // is never added twice.
            container.addView(list.get(position));
            return list.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself, so identity comparison is enough.
            return view == object;
        }
    }
}
