/*
 * Shows a help or introduction web page in a WebView, taking its address from the "url" intent
 * extra. The screen has a progress bar, a tap-to-retry error layout and pull-to-refresh. Each load
 * goes through loadWeb, which clears the isSuccess and isError flags before loading. The WebView
 * callbacks then set those flags and use them to decide whether the page or the error layout is
 * shown and whether progress still updates. A ViewPager with its own indicator builds one WebView
 * per address in the path list. Orientation is fixed to landscape on a TV and portrait elsewhere.
 */
package com.tallario.smartlock.view;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tallario.smartlock.R;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.widget.ViewPagerIndicator;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.ArrayList;
import java.util.List;

public class IntroductionActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private ViewPagerIndicator indicator;
    private HelpAdapter adapter;
    private ViewPager vpHelp;
    private TextView tvTitle;
    private Button btnBack;
    private TextView tvSkip;
    private WebView wbData;
    private ProgressBar pbLoading;
    private LinearLayout ltError;
    private SwipeRefreshLayout srlHelp;
    /**
     * Addresses for the ViewPager pages; the adapter's page count is the size of this list.
     */
    private List<String> path = new ArrayList<>();
    private String TAG = "Introduction>>";
    /**
     * isError marks a failed main-frame load and isSuccess a finished one. Both gate progress
     * updates, and initStatus resets them at each load.
     */
    private boolean isError = false;
    private boolean isSuccess = false;
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.isRunningTv(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_help2);
        // Gives the status bar a white background with dark icons.
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true)
                .applyStatusBar();
        initView();
        initEvent();
        loadWeb();
    }

    /**
     * Clearing the flags first matters on a retry. A leftover isError would stop onPageFinished
     * from showing the page, and a leftover flag of either kind would keep the progress bar from
     * updating.
     */
    private void loadWeb() {
        initStatus();
        wbData.loadUrl(url);
    }

    private void initView() {
        url = getIntent().getStringExtra("url");
        indicator = (ViewPagerIndicator) findViewById(R.id.vpi_help);
        vpHelp = (ViewPager) findViewById(R.id.vp_help);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btnBack = (Button) findViewById(R.id.btn_back);
        tvSkip = (TextView) findViewById(R.id.tv_skip);
        wbData = (WebView) findViewById(R.id.wb_data);
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        ltError = (LinearLayout) findViewById(R.id.lt_error);
        srlHelp = (SwipeRefreshLayout) findViewById(R.id.srl_help);
        tvTitle.setText(R.string.ConfigViewLanguage33);
        adapter = new HelpAdapter();
        vpHelp.setAdapter(adapter);
        initWebView();
    }

    private void initEvent() {
        vpHelp.addOnPageChangeListener(this);
        btnBack.setOnClickListener(this);
        tvSkip.setOnClickListener(this);
        wbData.setWebChromeClient(webChromeClient);
        wbData.setWebViewClient(webViewClient);
        ltError.setOnClickListener(this);
        srlHelp.setOnRefreshListener(this);
    }

    /**
     * Configures the main WebView for scripts, DOM and database storage, with no cache so each
     * load or refresh fetches again, and with pages fitted to the screen width.
     */
    private void initWebView() {
        WebSettings webSettings = wbData.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setUseWideViewPort(true);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webSettings.setDefaultFontSize(20);

        webSettings.setDisplayZoomControls(false);

        webSettings.setAllowFileAccess(true);
        webSettings.setGeolocationEnabled(true);

        webSettings.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");

        wbData.requestFocus();

        // Loads a blank page first. Its data: URL is skipped in onPageFinished, so it neither
        // marks success nor hides the progress bar.
        String summary = "";
        wbData.loadData(summary, "text/html", "UTF-8");
    }

    private void initStatus() {
        isSuccess = false;
        isError = false;
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {
        // Replaces the page's alert with a native dialog that closes only through its button.
        // confirm is called straight away, so the script resumes without waiting for the tap.
        // Returning true tells the WebView the alert was handled.
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(view.getContext());
            localBuilder.setMessage(message).setPositiveButton(getString(R.string.ConfigViewLanguage31), null);
            localBuilder.setCancelable(false);
            localBuilder.create().show();
            result.confirm();
            return true;

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        // Progress stops updating once the load has either finished or failed.
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (!isSuccess && !isError) {
                pbLoading.setProgress(newProgress);
            }
        }
    };
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Pages with a data: URL, such as the blank page, are skipped. For a real page the
            // content is shown only if no main-frame error was flagged, while the progress bar is
            // hidden either way.
            if (!url.startsWith("data:")) {
                if (!isError) {
                    wbData.setVisibility(View.VISIBLE);
                    ltError.setVisibility(View.GONE);
                    isSuccess = true;
                }
                pbLoading.setVisibility(View.GONE);
            }
            // Ends the pull-to-refresh spinner for every finished page, data: pages included.
            srlHelp.setRefreshing(false);
            LogUtils.d(TAG, "onPageFinished: " + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtils.d(TAG, "onPageStarted: " + url);
            if (url.equals(url)) {
                wbData.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.d(TAG, "shouldOverrideUrlLoading: " + url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            LogUtils.e(TAG, "onReceivedError: " + error.toString());
            // Failures in sub-resources such as images or scripts are only logged. Only a failed
            // main frame hides the page and shows the retry layout.
            if (request.isForMainFrame()) {
                isError = true;
                wbData.setVisibility(View.GONE);
                ltError.setVisibility(View.VISIBLE);
            }
            srlHelp.setRefreshing(false);
        }
    };

    /**
     * Only scroll movement is forwarded, keeping the indicator in step as pages slide.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Back and Skip both just close the screen; tapping the error layout retries the same address.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.tv_skip:
                finish();
                break;
            case R.id.lt_error:
                loadWeb();
                break;
        }

    }

    /**
     * A pull-down reloads the same address through loadWeb, so the flags are reset just as for a
     * retry.
     */
    @Override
    public void onRefresh() {
        loadWeb();
    }

    /**
     * Each page is a new WebView added to the container and returned as the page key. That is why
     * isViewFromObject compares by identity and destroyItem removes that same object.
     */
    private class HelpAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return path.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            WebView webView = new WebView(IntroductionActivity.this);
            initWebView(webView);
            webView.loadUrl(path.get(position));
            container.addView(webView);
            return webView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Gives the pager's WebViews scripts and file access only. They get no clients, so none of the
     * progress, error or alert handling above applies to them.
     */
    private void initWebView(WebView webView) {
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
    }
}
