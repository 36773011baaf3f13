/*
 * Shows the About screen with the title, the app version, a tappable agreement text and, when
 * saved page data has one, a logo loaded from the network in place of the app name. onCreate runs
 * initView, initEvent and initData in that order. initView must come first because initData's
 * image callback uses tvAppName and ivLogo. The logo data is read from the "business" entry in the
 * "PageDataConfig" preferences, Base64-decoded through Utils and parsed by Gson as a list of
 * GuideVo, of which only the first entry's icon is used.
 */
package com.tallario.smartlock.view;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tallario.smartlock.R;
import com.tallario.smartlock.model.GuideVo;
import com.tallario.smartlock.utils.PermissionUtils;
import com.tallario.smartlock.utils.Utils;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.lang.reflect.Type;
import java.util.List;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private Button btnBack;
    private TextView tvAppVer;
    private TextView tvAppName;
    private TextView tvProtocol;
    private TextView tvTitle;
    private ImageView ivLogo;
    /**
     * Parsed guide entries from preferences. This is null when the stored text is missing or
     * cannot be parsed.
     */
    private List<GuideVo> vos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Applies a white status bar in light style before the views are set up.
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true)
                .applyStatusBar();
        initView();
        initEvent();
        initData();
    }

    private void initData() {
        RequestOptions options = new RequestOptions()
                .error(R.mipmap.ic_logo);
        SharedPreferences preferences = getSharedPreferences("PageDataConfig", MODE_PRIVATE);
        // A missing key gives the empty default. Only a non-empty decoded result goes on to be
        // parsed.
        String business = preferences.getString("business", "");
        String decoded = Utils.decodeBase64(business);
        if (!TextUtils.isEmpty(decoded)) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<GuideVo>>() {
            }.getType();
            // Any parse failure, such as malformed JSON or the wrong shape, leaves vos null, so
            // the layout's own name and logo stay as they are.
            try {
                vos = gson.fromJson(decoded, type);
            } catch (Exception e) {
                vos = null;
            }
            if (vos != null && !vos.isEmpty()) {
                // Loads into a custom target instead of straight into ivLogo, so the app name is
                // hidden only once a drawable is ready. INVISIBLE keeps the name's space in the
                // layout.
                Glide.with(this)
                        .load(vos.get(0).getGuideIcon())
                        .apply(options)
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                                tvAppName.setVisibility(View.INVISIBLE);
                                ivLogo.setImageDrawable(drawable);
                            }
                        });
            }
        }
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvProtocol = (TextView) findViewById(R.id.tv_protocol);
        btnBack = (Button) findViewById(R.id.btn_back);
        tvAppVer = (TextView) findViewById(R.id.tv_app_ver);
        ivLogo = (ImageView) findViewById(R.id.iv_logo);
        tvAppName = (TextView) findViewById(R.id.tv_app_name);

        tvTitle.setText(R.string.MyViewLanguage2);
        tvAppVer.setText(String.format(getString(R.string.AboutViewLanguage1), Utils.getAppVersionName(this)));

        ivLogo.setOnClickListener(this);

        // Puts the app name into the agreement template, then lets PermissionUtils turn it into
        // spannable text bound to this activity.
        tvProtocol.setText(PermissionUtils.getSpannableStringBuilder(String.format(
                getString(R.string.AboutViewLanguage2), getString(R.string.app_name)
        ), this));
        // An alpha of 00 makes the tap highlight fully transparent, and LinkMovementMethod lets
        // the spans receive taps.
        tvProtocol.setHighlightColor(Color.parseColor("#00FFFFFF"));
        tvProtocol.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is acted on here.
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
