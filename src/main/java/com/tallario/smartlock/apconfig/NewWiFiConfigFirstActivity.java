/*
 * Shows a per-product setup guide page in a WebView on top of the parent's first Wi-Fi
 * configuration screen. initView reuses the parent's setup, reads the ConfigDeviceVo from the
 * launching intent, keeps the WebView hidden behind a progress bar and calls loadWeb; a voice
 * prompt also plays when Utils.isChinaMainland() is true. loadWeb chooses a cache mode from the
 * stored page language and Utils.isConnectDingding, then loads a page built from the product and
 * locale. The two clients share isError: a main-frame load error sets it and shows tvInfo,
 * onPageFinished reveals the WebView only while it is false, and tapping tvInfo clears it and
 * loads again.
 */
package com.tallario.smartlock.apconfig;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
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

public class NewWiFiConfigFirstActivity extends WiFiConfigFirstActivity {
    /**
     * Static, so the values written by loadWeb outlive this instance until the next load
     * overwrites them.
     */
    public static String product = "";
    public static int configure_mode;
    private RelativeLayout rlInfo;
    private WebView webView;
    private TextView tvInfo;
    private ProgressBar pbLoading;
    private TextView tvTip;
    private ConfigDeviceVo configDeviceVo;
    private SharedPreferences preferences;
    /**
     * Needed because onPageFinished still fires after a failed load; without the flag the error
     * page would be made visible.
     */
    private boolean isError = false;
    private MediaPlayer mediaPlayer;


    @Override
    public void initView() {
        // Must run first: onCreate calls this override and then initEvent, which needs the buttons
        // the parent's initView looks up.
        super.initView();

        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true).applyStatusBar();

        // Null when the extra is absent; loadWeb then returns at once and the progress bar stays
        // shown.
        configDeviceVo = (ConfigDeviceVo) getIntent().getSerializableExtra("configDeviceVo");
        preferences = getSharedPreferences("PageDataConfig", MODE_PRIVATE);
        webView = findViewById(R.id.web_view);
        pbLoading = findViewById(R.id.pb_loading);
        rlInfo = findViewById(R.id.rl_info);
        tvInfo = findViewById(R.id.tv_info);
        pbLoading = findViewById(R.id.pb_loading);
        tvTip = findViewById(R.id.tv_tip);
        tvTip.setVisibility(View.GONE);
        // Stays hidden until onPageFinished sees no error, so a failed page is never displayed.
        webView.setVisibility(View.GONE);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        webView.setHorizontalScrollBarEnabled(false);  //水平不显示滚动条
        webView.setVerticalScrollBarEnabled(false); //垂直不显示滚动条
        pbLoading.setVisibility(View.VISIBLE);
        rlInfo.setVisibility(View.VISIBLE);
        tvInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry path: clearing isError before reloading lets the next successful finish
                // show the WebView again.
                tvInfo.setVisibility(View.GONE);
                isError = false;
                loadWeb();
            }
        });

        loadWeb();
        if (Utils.isChinaMainland()) {
            playSound();
        }

    }

    private void playSound() {
        // Utils.getMediaPlayer can return null, so playback is skipped rather than failing.
        mediaPlayer = Utils.getMediaPlayer(this, R.raw.qr_voice_1);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause only stops the player; releasing happens here so the native player is freed
        // once.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            // Stops the prompt when the screen leaves the foreground; the player object is kept
            // until onDestroy.
            mediaPlayer.stop();
        }
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(message).setPositiveButton("Ok", null);
            builder.setCancelable(false);
            builder.create().show();
            // Confirming right away lets the page's script continue without waiting for the
            // dialog's button.
            result.confirm();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // WebView reports progress from 0 to 100, matching the bar's default range.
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
            // Failures of images or scripts inside the page are ignored; only the page itself
            // failing shows the retry text.
            if (request.isForMainFrame()) {
                handlerNetworkError();
            }
        }

        // Legacy overload used by WebView before API 23, which has no request object to filter by
        // frame.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handlerNetworkError();
        }
    };

    public void loadWeb() {
        // Without device data there is no product to build the URL from, so nothing is loaded.
        if (configDeviceVo == null) {
            return;
        }
        product = configDeviceVo.getProduct();
        configure_mode = configDeviceVo.getConfigureMode();
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        Locale locale = Locale.getDefault();
        // For example a default locale of English, United States gives "en-US".
        String language = locale.getLanguage() + "-" + locale.getCountry();
        // Same language as the last load: when Utils.isConnectDingding is true the cached page is
        // preferred and the network is used only if nothing is cached.
        if (language.equals(preferences.getString("page_language", ""))) {
            if (!Utils.isConnectDingding(this)) {
                //未连接设备热点时使用默认缓存策略
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
        } else {
            //语言有变化  重新请求数据
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        SharedPreferences.Editor edit = preferences.edit();
        LogUtils.d("语言", "loadWeb: " + language);

        // Saved after the cache mode is chosen, so the check above always compares with the
        // previous load's language.
        edit.putString("page_language", language);
        edit.apply();

        // Product fills the path and language the query, e.g. product and "en-US" give
        // .../network/<product>/index.html?language=en-US.
        String url = String.format("https://params.example/network/%s/index.html?language=%s", configDeviceVo.getProduct(), language);
        LogUtils.d("数据", "loadWeb: " + url);

        webView.loadUrl(url);
    }

    private void handlerNetworkError() {
        // Hides the page and shows tvInfo, whose click handler clears this flag and reloads.
        isError = true;
        webView.setVisibility(View.GONE);
        tvInfo.setVisibility(View.VISIBLE);
    }

}
