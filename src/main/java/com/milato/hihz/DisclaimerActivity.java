/*
 * Shows the privacy policy in a WebView with agree and disagree buttons and stores the choice
 * under "isAgreeIn". Agreeing needs the checkbox ticked; it then stores true and moves on to
 * MainActivity. Disagreeing stores false and ends the process. If agreement is already stored,
 * onCreate forwards to MainActivity right after building the screen.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.utils.SPUtils;

public class DisclaimerActivity extends Activity {
    TextView tvPrivacy;
    Button agree, disagree;
    WebView webView;
    CheckBox checkbox;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclaimer_layout);

        agree = findViewById(R.id.agree);
        disagree = findViewById(R.id.disagree);
        tvPrivacy = findViewById(R.id.tv_privacy);
        webView = findViewById(R.id.scrollview);
        checkbox = findViewById(R.id.checkbox);

        WebSettings webSettings = webView.getSettings();

        // 设置WebView缓存模式（默认WebSettings.LOAD_DEFAULT）
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // 设置WebView加载隐私政策页面
        webView.loadUrl("http://appstore.vendor.example/app/app_privacy.html");

        String content = getString(R.string.user_privacy);
        SpannableString sp = new SpannableString(content);
        // LinkMovementMethod makes links in the text respond to taps; the SpannableString adds no
        // spans of its own.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setText(sp);

        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean mChecked = checkbox.isChecked();
                if (mChecked) {
                    agree.setTextColor(0xff43cd80);
                    // Once agree has been accepted it is no longer clickable, so a second tap
                    // cannot start MainActivity twice.
                    agree.setClickable(false);
                    SPUtils.put(DisclaimerActivity.this, "isAgreeIn", true);

                    Intent monitorIntent = new Intent(DisclaimerActivity.this, MainActivity.class);
                    startActivity(monitorIntent);
                    DisclaimerActivity.this.finish();
                } else {
                    Toast.makeText(DisclaimerActivity.this, getString(R.string.user_privacys), Toast.LENGTH_SHORT).show();
                }

            }
        });

        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPUtils.put(DisclaimerActivity.this, "isAgreeIn", false);
                DisclaimerActivity.this.finish();  // Kills this activity.
                // Ends the whole process, not just this screen.
                System.exit(0);  // Kills the application
            }
        });

        // Checked after the screen is built, so the policy page load has already started even when
        // the screen is skipped.
        if ((boolean) SPUtils.get(this, "isAgreeIn", false)) {
            startActivity(new Intent(this, MainActivity.class));
            DisclaimerActivity.this.finish();
        }

    }
}
