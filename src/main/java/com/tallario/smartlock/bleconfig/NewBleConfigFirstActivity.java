/*
 * Shows a provisioning help page in a WebView for the device passed in the launching intent.
 * initView sets the status bar, wires the WebView to the chrome and view clients defined here, and
 * starts the first load. loadWeb builds the page address from the device's product and the current
 * locale, and uses the cache only if the locale matches the one saved by the previous load. The
 * error callbacks set isError and show a retry text. Tapping that text clears the flag and loads
 * again, and onPageFinished reveals the page only when no error was recorded.
 */
package com.tallario.smartlock.bleconfig;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.model.ConfigDeviceVo;
import com.tallario.smartlock.utils.LogUtils;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.Locale;

public class NewBleConfigFirstActivity extends BleConfigFirstActivity {

    private LinearLayout llTip;
    private ProgressBar pbLoading;
    private RelativeLayout rlInfo;
    private TextView tvInfo;
    /**
     * Set by the error callbacks and checked in onPageFinished, so a failed load keeps the WebView
     * hidden. Only tapping the retry text clears it.
     */
    private boolean isError = false;
    private WebView webView;
    private ConfigDeviceVo configDeviceVo;


    /**
     * Static, so the product and configure mode of the last loaded device are visible to other
     * classes and outlive this instance until the next loadWeb.
     */
    public static String product = "";
    public static int configure_mode;
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            b.setMessage(message);
            b.setPositiveButton("Ok", null);
            b.setCancelable(false);
            final AlertDialog alert = b.create();
            alert.show();

            // The result is confirmed right after the dialog is shown, so page script continues
            // without waiting for the user to press Ok.
            result.confirm();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            pbLoading.setProgress(newProgress);

        }
    };

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The WebView starts GONE in initView and is revealed only here, after a load that
            // raised no error.
            if (!isError) {
                webView.setVisibility(View.VISIBLE);
            }
            pbLoading.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only failures of the page itself trigger the error view; failed sub-resources are
            // ignored on this callback.
            if (request.isForMainFrame()) {
                handlerNetworkError();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older callback has no request to inspect, so every error it reports shows the
            // error view.
            handlerNetworkError();
        }
    };
    private SharedPreferences preferences;

    @Override
    public void initView() {
        super.initView();
        // 设置状态栏颜色。左侧图标为黑色。
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true)
                .applyStatusBar();
        // The device record passed by the launching screen. Without it, loadWeb returns at once
        // and the spinner stays visible.
        configDeviceVo = (ConfigDeviceVo) getIntent().getSerializableExtra("configDeviceVo");
        preferences = getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);

        webView = (WebView) findViewById(R.id.web_view);
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        llTip = (LinearLayout) findViewById(R.id.ll_tip);
        rlInfo = (RelativeLayout) findViewById(R.id.rl_info);
        tvInfo = (TextView) findViewById(R.id.tv_info);

        llTip.setVisibility(View.GONE);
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
                // The flag must be cleared before reloading, otherwise onPageFinished would keep
                // the page hidden even after a successful retry.
                isError = false;
                tvInfo.setVisibility(View.GONE);
                loadWeb();
            }
        });
        loadWeb();

    }

    public void loadWeb() {
        if(configDeviceVo==null){
            return;
        }
        product = configDeviceVo.getProduct();
        configure_mode = configDeviceVo.getConfigureMode();
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//允许js自动打开窗口
        webView.getSettings().setSupportZoom(true); //支持缩放
        webView.getSettings().setBuiltInZoomControls(true); //启用内置缩放
        webView.getSettings().setDisplayZoomControls(false);//隐藏缩放按钮
        webView.getSettings().setJavaScriptEnabled(true); //启用js功能
        webView.getSettings().setAllowFileAccess(true);
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Builds a tag such as en-US from the default locale; a locale without a country gives
        // en-.
        language = language + "-" + country;
        // The cache is used only when the tag matches the one saved on the previous load. If en-US
        // was saved and the locale is still en-US, LOAD_DEFAULT applies; after a switch to zh-CN
        // the cache is bypassed once and zh-CN is then saved.
        if (language.equals(preferences.getString("page_language", ""))) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("page_language", language);
        edit.apply();
        String url = "https://params.vendor.example/network/%s/index.html?language=%s";
        // The product goes into the path and the language tag into the query string, both inserted
        // without encoding.
        url = String.format(url, configDeviceVo.getProduct(), language);
        LogUtils.d("数据", "loadWeb: " + url);
        webView.loadUrl(url);

    }

    private void handlerNetworkError() {
        // Hides the page and shows the tappable retry text.
        isError = true;
        webView.setVisibility(View.GONE);
        tvInfo.setVisibility(View.VISIBLE);
    }
}
