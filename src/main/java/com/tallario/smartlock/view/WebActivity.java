/*
 * Opens a web page in an AgentWeb-managed WebView placed inside llWebParent. The URL comes from
 * the "webUrl" intent extra, and the default locale is added as a language query parameter. The
 * back button walks the page history first and closes the screen when there is none left. The X
 * button closes the screen at once and is shown only while history exists. The activity's pause,
 * resume and destroy callbacks are passed on to AgentWeb's web lifecycle.
 */
package com.tallario.smartlock.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.tallario.smartlock.R;
import com.tallario.smartlock.utils.LogUtils;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.Locale;

public class WebActivity extends AppCompatActivity implements View.OnClickListener {
    private Button btnBack;
    private ImageView ivX;
    private TextView tvTitle;
    private LinearLayout llWebParent;
    private AgentWeb mAgentWeb;
    private String url;
    /**
     * Read from the "title" extra. Only 0 versus nonzero matters: 0 lets page titles replace the
     * header text, and any other value keeps the fixed header string.
     */
    private int title = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true)
                .applyStatusBar();
        initView();
        initData();
    }

    private void initData() {
        url = getIntent().getStringExtra("webUrl");
        title = getIntent().getIntExtra("title", 0);
        getIntent().getIntExtra("type", 0);
        // A missing or empty URL closes the screen and returns before the AgentWeb instance is
        // built.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        Locale locale = Locale.getDefault();
        String str = locale.getLanguage() + "-" + locale.getCountry();
        if (url.contains("?")) {
            url += "&language=" + str;
        } else {
            url += "?language=" + str;
        }
        LogUtils.d("123mtr", "FEED: " + url);

        // The two -1 values are MATCH_PARENT for width and height. The load indicator uses the
        // theme color, and go(url) starts the load.
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(llWebParent, new LinearLayout.LayoutParams(-1, -1))
                .useDefaultIndicator(getResources().getColor(R.color.ColorTheme))
                .setWebChromeClient(mWebChromeClient)
                .setWebViewClient(mWebViewClient)
                .createAgentWeb()
                .ready()
                .go(url);
        tvTitle.setText(getString(R.string.LiveViewLanguage44));
    }

    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        ivX = findViewById(R.id.iv_x);
        tvTitle = findViewById(R.id.tv_title);
        llWebParent = findViewById(R.id.ll_web_parent);
        btnBack.setOnClickListener(this);
        ivX.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // back() returns false when the WebView has no page to return to, and only then
                // does the button close the screen.
                if (!mAgentWeb.back()) {
                    finish();
                }
                break;
            case R.id.iv_x:
                finish();
                break;
        }
    }

    protected WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String t) {
            super.onReceivedTitle(view, t);
            // Replaces the fixed header set in initData only when no title extra was supplied.
            if (title == 0) {
                tvTitle.setText(t);
            }
        }
    };

    /**
     * The three callbacks share one rule, so the X button follows canGoBack as navigation
     * advances. INVISIBLE keeps the button's space in the layout so the header does not shift.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (view.canGoBack()) {
                ivX.setVisibility(View.VISIBLE);
            } else {
                ivX.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (view.canGoBack()) {
                ivX.setVisibility(View.VISIBLE);
            } else {
                ivX.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (view.canGoBack()) {
                ivX.setVisibility(View.VISIBLE);
            } else {
                ivX.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Lets AgentWeb consume the key first, for example back for in-page history; the
        // activity's default handling runs only for keys it leaves alone.
        if (mAgentWeb.handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        mAgentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mAgentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The null check covers the case where initData finished early on an empty URL and never
        // built mAgentWeb.
        if (mAgentWeb != null) mAgentWeb.getWebLifeCycle().onDestroy();
        super.onDestroy();
    }
}
