/*
 * Shows a web page in a WebView with a title taken from the launching intent. Three static helpers
 * build that intent: two point at policy pages whose query carries the encoded app and company
 * names, and showDoc takes any URL without a title. onCreate configures the WebView, keeps link
 * clicks inside it and loads the URL once. JavaScript is switched on in onResume and off in
 * onPause, and release destroys the view.
 */
package com.r.photoeditora.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.r.photoeditora.BuildConfig;
import com.r.photoeditora.base.BaseActivity;
import com.r.photoeditora.databinding.ActivityWebBinding;

import java.net.URLEncoder;

/**
 * 网页
 */
public class WebActivity extends BaseActivity<ActivityWebBinding> {

    private static final String TAG = WebActivity.class.getSimpleName();
    /**
     * The extra that carries the page address.
     */
    public static final String URL = "url";


    // 展示隐私条款
    public static void startYinsi(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("title", "隐私条款");
        // The app name and company are URL-encoded so non-ASCII text stays valid inside the query
        // string.
        intent.putExtra(URL, "http://www.policy.example/cut-video/app/generalPolicy/currencyPrivacyPolicy3.html?appName=" + URLEncoder.encode(BuildConfig.APP_NAME) + "&corporateName=" + URLEncoder.encode(BuildConfig.COMPANY) + "&bgColor=ffffff&fontColor=000000");
        context.startActivity(intent);
    }

    // 展示用户协议
    public static void startXieyi(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("title", "用户协议");
        intent.putExtra(URL, "http://www.policy.example/cut-video/app/generalPolicy/userAgreement3.html?appName=" + URLEncoder.encode(BuildConfig.APP_NAME) + "&corporateName=" + URLEncoder.encode(BuildConfig.COMPANY) + "&bgColor=ffffff&fontColor=000000");
        context.startActivity(intent);
    }

    /**
     * No title extra is set, so getStringExtra returns null and the title view shows empty text.
     */
    public static void showDoc(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(WebActivity.URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = binding.web;
        // Mixed-content settings exist only from Lollipop, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        web.getSettings().setPluginState(WebSettings.PluginState.ON);
        web.getSettings().setUseWideViewPort(true); //将图片调整到适合WebView的大小
        web.getSettings().setLoadWithOverviewMode(true);//缩放至屏幕的大小
        web.getSettings().setSupportZoom(true); //设置是否支持变焦
        web.getSettings().setBuiltInZoomControls(true);//设置是否支持缩放
        web.getSettings().setDisplayZoomControls(false);//隐藏webview缩放按钮
        web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        web.getSettings().setAllowFileAccess(true); // 允许访问文件
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
        web.getSettings().setLoadsImagesAutomatically(true); // 支持自动加载图片
        web.getSettings().setDefaultTextEncodingName("utf-8");//设置编码格式
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link loads inside this same WebView instead of leaving for another app.
                // Returning true tells the WebView that the load has been handled.
                view.loadUrl(url);
                return true;
            }
        });
        final Intent intent = getIntent();
        // The title and URL are read once here; a new intent delivered later does not reload the
        // page.
        if (null != intent) {
            String title = intent.getStringExtra("title");
            binding.tvTitle.setText(title);
            web.loadUrl(intent.getStringExtra(URL));
        }
    }

    @Override
    protected void initEvent() {
        binding.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    protected void initView() {

    }



    @Override
    protected void onResume() {

        super.onResume();
        // JavaScript is enabled only while the activity is in the foreground.
        binding.web.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void onPause() {
        // Turned off before super.onPause, so scripts stop as the screen leaves the foreground.
        binding.web.getSettings().setJavaScriptEnabled(false);
        super.onPause();
    }

    @Override
    protected void release() {
        // Destroys the WebView when BaseActivity's release hook runs. The view must not be used
        // after this.
        binding.web.destroy();
    }
}
