/*
 * Hosts a WebView that loads a URL and shows a title, both passed in as intent extras built by
 * initIntent. onCreate inflates the layout, and initView then wires the back button, configures
 * the WebView through initWebView and loads the URL. Page-start, page-finish and URL-override
 * events from the private WebViewClient are passed on to three empty protected hooks that
 * subclasses can override. While webViewGoBack is true and history exists, the back key steps back
 * through the WebView history; the on-screen back button finishes the activity.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class BaseWebActivity extends Activity implements View.OnClickListener {

    private WebView webView = null;
    private String title = null, url = null;
    private TextView tvTitle = null;
    protected boolean webViewGoBack = true;

    /**
     * Builds the intent that starts this activity. The extra keys "title" and "url" must match the
     * ones initView reads.
     */
    public static Intent initIntent(Context mContext, String title, String url) {
        Intent intent = new Intent(mContext, BaseWebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        return intent;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hz_base_web_activity);
        initView();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(this);
        webView = findViewById(R.id.web_view);
        tvTitle = findViewById(R.id.tv_title);
        // Runs before loadUrl so that the clients and settings already apply to the first page
        // load.
        initWebView();
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        // An empty or missing url leaves the WebView blank, and a missing title keeps the layout's
        // own text.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }

    }


    private void initWebView() {
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);// 启用支持javascript
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        // LOAD_CACHE_ELSE_NETWORK serves cached resources even when they have expired, so a page
        // changed on the server can keep showing its cached copy.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 设置缓存模式
        settings.setAppCacheEnabled(true);  //开启H5缓存功能
        settings.setSupportZoom(true);  // 支持缩放
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        // setMixedContentMode exists only from API 21, hence the version check; NEVER_ALLOW blocks
        // http resources inside https pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        settings.setLoadWithOverviewMode(true);
        settings.setDatabaseEnabled(true);  //开启数据库缓存
    }

    /**
     * 返回
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is consumed only when it is the back key, history exists and webViewGoBack is
        // true. A subclass can clear webViewGoBack so that back leaves the activity at once.
        if (webViewGoBack && webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy; the WebView must not be touched after this.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            onWebViewPageStarted();

            isFinishing();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            onWebViewPageFinished();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Exact string match, so only this one URL is blocked. Returning true cancels the
            // navigation.
            if (url.equals("http://www.google.com/")) {
                return true; // Google首页不加载
            }
            // The hook cannot change the outcome. The super call returns false, so the WebView
            // loads the URL itself.
            shouldOverrideWebViewUrlLoading(view, url);
            return super.shouldOverrideUrlLoading(view, url);
        }


    };

    /**
     * Empty hooks; subclasses override them to react to page events.
     */
    protected void onWebViewPageStarted() {
    }

    protected void shouldOverrideWebViewUrlLoading(WebView view, String url) {
    }

    protected void onWebViewPageFinished() {
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The received page title is not written to tvTitle, which keeps the title taken from
            // the intent.
            super.onReceivedTitle(view, title);

        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning true reports the alert as handled, so the WebView shows no dialog of its
            // own; confirming it lets the page's script go on.
            result.confirm();
            return true;
        }
    };
}
