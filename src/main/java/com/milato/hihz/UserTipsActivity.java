/*
 * Shows usage tips for two platforms with the app's label inserted, and links back to MainActivity
 * or on to TecSupportActivity. Either link finishes this activity.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class UserTipsActivity extends Activity implements View.OnClickListener {
    Button mback;
    Button mjumptosupport;
    TextView tv_tips_iphone;
    TextView tv_tips_android;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usertips);
        mback = (Button) findViewById(R.id.usertips_back);
        mback.setOnClickListener(this);
        mjumptosupport = (Button) findViewById(R.id.usertips_tosupport);
        mjumptosupport.setOnClickListener(this);
        // The label is wrapped in parentheses and replaces every "{0}" in both tip strings, so
        // "Cam" becomes "(Cam)". A null or empty label removes the placeholder instead. The
        // strings are then rendered as HTML.
        String applicationName = getApplicationName();
        if (applicationName == null || "".equals(applicationName)) {
            applicationName = "";
        } else {
            applicationName = "(" + applicationName + ")";
        }
        String iphoneString = getString(R.string.usertip_item_iphone);
        iphoneString = iphoneString.replace("{0}",applicationName);
        tv_tips_iphone = (TextView) findViewById(R.id.tv_usertips_iphone);
        tv_tips_iphone.setText(Html.fromHtml(iphoneString));
        String androidString = getString(R.string.usertip_item_android);
        androidString = androidString.replace("{0}",applicationName);
        tv_tips_android = (TextView) findViewById(R.id.tv_usertips_android);
        tv_tips_android.setText(Html.fromHtml(androidString));
    }

    /**
     * Returns the app's label, or null when the package lookup fails.
     */
    public String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.usertips_back:
                Intent intent=new Intent(UserTipsActivity.this,MainActivity.class);
                startActivity(intent);
                finish();
                break;


            case R.id.usertips_tosupport:
                Intent intent2=new Intent(UserTipsActivity.this,TecSupportActivity.class);
                startActivity(intent2);
                finish();
                break;

        }

    }
}
