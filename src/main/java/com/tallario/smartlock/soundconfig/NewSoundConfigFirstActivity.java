/*
 * Shows the sound-configuration selection screen as a web page loaded into a WebView for the
 * product in the configDeviceVo intent extra. A progress bar is shown while the page loads. The
 * WebView is shown only when a load finishes with no main-frame error. On an error the view is
 * hidden and tv_info appears, and tapping it clears the error and calls loadWeb again. The HTTP
 * cache is used only when the device locale matches the language saved from the previous load.
 */
package com.tallario.smartlock.soundconfig;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.model.ConfigDeviceVo;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.Utils;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.Locale;

/**
 * 声波配网 ,选择页面
 */
public class NewSoundConfigFirstActivity extends SoundConfigFirstActivity {
    /**
     * These statics are overwritten from configDeviceVo on every loadWeb call. They hold the
     * values from the most recent load, across all instances of the screen.
     */
    public static int configure_mode;
    public static String product = "";
    private WebView webView;
    private ProgressBar pbLoading;
    private TextView tvTip;
    private RelativeLayout rlInfo;
    private TextView tvInfo;
    private ConfigDeviceVo configDeviceVo;
    private SharedPreferences preferences;
    /**
     * onPageFinished is still called after a failed load. This flag stops it from showing the
     * WebView over the error view.
     */
    private boolean isError = false;

    @Override
    public void initView() {
        super.initView();
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        // If this extra is missing, configDeviceVo stays null and loadWeb returns without loading
        // anything.
        configDeviceVo = (ConfigDeviceVo) getIntent().getSerializableExtra("configDeviceVo");
        preferences = getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
        webView = findViewById(R.id.web_view);
        pbLoading = findViewById(R.id.pb_loading);
        tvTip = findViewById(R.id.tv_tip);
        rlInfo = findViewById(R.id.rl_info);
        tvInfo = findViewById(R.id.tv_info);
        tvTip.setVisibility(View.GONE);
        // The WebView stays hidden until onPageFinished runs with no error, so a half-loaded page
        // is never shown.
        webView.setVisibility(View.GONE);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        pbLoading.setVisibility(View.VISIBLE);
        rlInfo.setVisibility(View.VISIBLE);

        tvInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be cleared before reloading, or even a successful retry would
                // leave the WebView hidden.
                isError = false;
                tvInfo.setVisibility(View.GONE);
                loadWeb();
            }
        });
        loadWeb();
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(message)
                    .setPositiveButton("Ok", null);
            builder.setCancelable(false);
            builder.create().show();
            // The alert is confirmed straight away, so the page's script goes on without waiting
            // for the user to close the dialog. Returning true stops WebView from showing its own
            // default alert.
            result.confirm();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String s) {
            super.onReceivedTitle(view, s);

        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            pbLoading.setProgress(newProgress);
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!isError) {
                webView.setVisibility(View.VISIBLE);
            }
            pbLoading.setVisibility(View.GONE);


        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }


        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only failures of the main document count as an error. A failed image or script
            // inside the page leaves the page visible.
            if (request.isForMainFrame()) {
                handlerNetworkError();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handlerNetworkError();
        }
    };

    /**
     * 处理 网络异常
     */

    private void handlerNetworkError() {
        isError = true;
        webView.setVisibility(View.GONE);
        tvInfo.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void loadWeb() {
        if (configDeviceVo == null) {
            return;
        }
        product = configDeviceVo.getProduct();
        configure_mode = configDeviceVo.getConfigureMode();
        // The settings are applied again on each load, including retries. JavaScript is turned on
        // here, which the onJsAlert handling above depends on.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        Locale locale = Locale.getDefault();
        // This produces a tag such as "en-US". If the locale has no country, it becomes "en-".
        String language = locale.getLanguage() + "-" + locale.getCountry();
        // The cache is bypassed when the locale has changed since the last load. For example, if
        // "en-US" is stored and the locale is now "de-DE", the page is fetched fresh so a cached
        // page in the old language is not shown.
        if (language.equals(preferences.getString("page_language", ""))) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        // The language is saved before the load finishes. A later load with the same locale will
        // therefore use the cache even if this load fails.
        editor.putString("page_language", language);
        editor.apply();
        // The product code is placed in the path and the language tag in the query, so each
        // product and locale gets its own page.
        String url = String.format("https://params.vendor.example/network/%s/index.html?language=%s", configDeviceVo.getProduct(), language);
        LogUtils.d("数据", "loadWeb: " + url);
        webView.loadUrl(url);
        if (Utils.isChinaMainland()) {
            playSound();
        }

    }

    private void playSound() {

    }

}
