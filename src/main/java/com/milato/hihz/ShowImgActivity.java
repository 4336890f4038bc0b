/*
 * Shows one image in a zoomable PhotoView, loaded by Glide from the "fileurl" intent extra and
 * scaled to fit the view. The back icon closes the activity.
 */
package com.milato.hihz;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.milato.hihz.vlc.VLCApplication;

import uk.co.senab.photoview.PhotoView;

public class ShowImgActivity extends Activity implements View.OnClickListener {
    private ImageView iv_return = null;
    private PhotoView iv_content = null;
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_img_layout);
        url = getIntent().getStringExtra("fileurl");
        initView();
    }

    private void initView() {
        iv_return = findViewById(R.id.iv_show_img_back);
        iv_return.setOnClickListener(this);
        iv_content = findViewById(R.id.iv_show_image);

        // Glide is bound to the application context, so the load is not tied to this activity's
        // lifecycle.
        Glide.with(VLCApplication.getAppContext()).load(url).fitCenter().into(iv_content);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_show_img_back:
                finish();
                break;
            default:
                break;
        }
    }
}
