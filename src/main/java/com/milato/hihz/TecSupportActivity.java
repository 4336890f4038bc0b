/*
 * Shows a support page whose phone-number labels open the dialer with their own displayed text,
 * and whose banner is sized to the screen width. The back button opens UserTipsActivity and
 * finishes this one.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class TecSupportActivity extends Activity  implements   View.OnClickListener{
        Button mback;
        TextView tv_teachphone1,tv_teachphone2,tv_hotline;
        ImageView iv_banner;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.support);
            mback=(Button)findViewById(R.id.support_back);
            mback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(TecSupportActivity.this, UserTipsActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            tv_teachphone1=(TextView) findViewById(R.id.tv_teach_phone_1);
            tv_teachphone1.setOnClickListener(this);
            tv_teachphone2=(TextView)findViewById(R.id.tv_teach_phone_2);
            tv_teachphone2.setOnClickListener(this);
            tv_hotline=(TextView)findViewById(R.id.tv_hotline_1);
            tv_hotline.setOnClickListener(this);
            iv_banner=(ImageView)findViewById(R.id.imageView1);

            initData();
        }

        /**
         * Reads only the banner image's bounds, since inJustDecodeBounds allocates no bitmap. It
         * then sets the view height so the image keeps its aspect ratio at full screen width: a
         * 1080x540 image gives ratio 2, so a 720-pixel screen gets height 360.
         */
        private void initData() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.mipmap.tec_support, options);
            float imageWidth = options.outWidth * 1.0f;
            float imageHight = options.outHeight * 1.0f;
            float ratio = imageWidth / imageHight;
            int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            ViewGroup.LayoutParams layoutParams = iv_banner.getLayoutParams();
            layoutParams.height = (int) (screenWidth / ratio);
            iv_banner.setLayoutParams(layoutParams);

        }

        @Override
        public void onClick(View view) {
            // Each label dials whatever text it currently shows, trimmed.
            switch (view.getId()) {
                case R.id.tv_teach_phone_1:
                    String callphone1 = ((TextView) view).getText().toString().trim();
                    callPhone(callphone1);
                    break;
                case R.id.tv_teach_phone_2:
                    String callphone2 = ((TextView) view).getText().toString().trim();
                    callPhone(callphone2);
                    break;
                case R.id.tv_hotline_1:
                    String hotline1 = ((TextView) view).getText().toString().trim();
                    callPhone(hotline1);
                    break;
            }
        }


        /**
         * 拨打电话
         */
        private void callPhone(String phoone) {
            // Blank text is ignored. ACTION_DIAL only fills in the dialer, so the user still
            // places the call.
            if (phoone != null && !"".equals(phoone.trim())) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoone));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }
