/*
 * Shows the first step of a QR-based setup flow: a web page for a fixed product, loaded in the
 * user's language, with a Next button that opens QrConfigSecondActivity. initView binds the views,
 * installs the two WebView callbacks and starts the first load. The WebView stays hidden until a
 * load finishes without a main-frame error; on failure, tvInfo is shown and a tap on it retries.
 * When the next screen returns RESULT_OK, its result is handed back to this activity's caller and
 * this screen closes.
 */
package com.tallario.smartlock.qrcodeconfig;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallario.smartlock.R;
import com.tallario.smartlock.widget.LollipopFixedWebView;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.Locale;

public class QrConfigFirstActivity extends AppCompatActivity implements View.OnClickListener {
    private Button btnBack;
    private TextView tvTitle;
    private ProgressBar pbLoading;
    /**
     * Set by handlerNetworkError and cleared only by the retry tap. onPageFinished still fires
     * after a failed load, so this flag is what keeps the WebView hidden.
     */
    private boolean isError = false;
    private WebView webView;
    private TextView tvInfo;
    private RelativeLayout rlInfo;
    private TextView tvTip;
    private Button btnNext;
    /**
     * Public and static, and overwritten with fixed values on every loadWeb call.
     */
    public static String product = "";
    public static int configure_mode = 0;

    private SharedPreferences preferences;


    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            b.setMessage(message).setPositiveButton("Ok", null);
            b.setCancelable(false);
            b.create().show();
            // Confirms the alert straight away so the page's script resumes without waiting for
            // the Ok button. Returning true tells the WebView the alert was handled here.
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
            // Only failures of the page itself count; a broken image or script inside it leaves
            // the page visible.
            if (request.isForMainFrame()) {
                handlerNetworkError();
            }
        }


        // This older overload carries no frame information, so every error it reports is treated
        // as a page failure.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handlerNetworkError();
        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Which layout is used depends on this check, and both layouts must provide every id
        // looked up in initView.
        if (LollipopFixedWebView.needUseLollipopFixedWebView()) {
            setContentView(R.layout.activity_wi_fi_config_first);
        } else {
            setContentView(R.layout.activity_wi_fi_config_first2);
        }
        UltimateBarX.with(this)
                .config(
                        BarConfig.Companion
                                .newInstance()
                                .color(Color.WHITE)
                )
                .light(true)
                .applyStatusBar();
        initView();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        pbLoading = findViewById(R.id.pb_loading);
        webView = findViewById(R.id.web_view);
        tvInfo = findViewById(R.id.tv_info);
        rlInfo = findViewById(R.id.rl_info);
        tvTip = findViewById(R.id.tv_tip);
        btnNext = findViewById(R.id.btn_next);
        btnNext.setText(R.string.ConfigViewLanguage32);
        btnBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        // Holds the language used by the previous load, which loadWeb compares against to pick the
        // cache mode.
        preferences = getSharedPreferences("PageDataConfig", MODE_PRIVATE);
        webView.setVisibility(View.GONE);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        pbLoading.setVisibility(View.VISIBLE);
        tvTip.setVisibility(View.GONE);
        rlInfo.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.ConfigViewLanguage3);
        tvInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag must be cleared before reloading, or onPageFinished would keep the
                // WebView hidden even when the reload succeeds.
                isError = false;
                tvInfo.setVisibility(View.GONE);
                loadWeb();
            }
        });
        loadWeb();
    }

    public void loadWeb() {
        product = "LSPDL001";
        configure_mode= 4;
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // 设置可以支持缩放
        webView.getSettings().setSupportZoom(true);
        // 设置出现缩放工具
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        Locale l = Locale.getDefault();
        // getLanguage and getCountry give, for example, en and US, so language becomes en-US; a
        // locale with no country gives en-.
        String language = l.getLanguage()+"-"+l.getCountry();
        // Bypass the cache when the language changed since the last load
        if(language.equals(preferences.getString("page_language", ""))) {
            // Reached only when the saved language matches. The stored default is empty and
            // language always contains a hyphen, so the very first load goes to the no-cache
            // branch instead.
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        // The new language is saved after the cache mode is chosen, so the next load compares
        // against this one; apply writes it in the background.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("page_language", language);
        editor.apply();
        // product fills the path segment and language fills the query parameter.
        String url = String.format("https://params.lockvendor.example/network/%s/index.html?language=%s",product,language);
        webView.loadUrl(url);
    }

    /**
     * 页面加载失败处理
     * 1.加载失败时我们显示默认失败页面
     */
    private void handlerNetworkError() {

        //1.error页面处理
        isError = true;
        // tvInfo doubles as the retry control; its tap listener reloads the page.
        webView.setVisibility(View.GONE);
        tvInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_next:
                handlerNext();
                break;
        }
    }

    private void handlerNext() {
        Intent intent = new Intent(this, QrConfigSecondActivity.class);
        // Request code 0 is not checked in onActivityResult, so any result arriving there is
        // handled the same way.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful next step closes this screen and passes its data up; any other result
        // leaves the user here.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK,data);
            finish();
        }
    }
}
