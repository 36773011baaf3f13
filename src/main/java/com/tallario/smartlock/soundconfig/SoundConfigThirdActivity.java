/*
 * Shows one step of a sound-based device setup flow and passes the user onward. On creation it
 * reads the device name, password and SSID from the launching intent. It then looks up a
 * locale-specific device list that is stored Base64-encoded in SharedPreferences and finds the
 * entry whose product matches NewSoundConfigFirstActivity.product. Glide loads that entry's code
 * picture into the image view. Next forwards the three values to SoundConfigActivity for a result,
 * and an OK result is handed back to this page's caller before it finishes.
 */
package com.tallario.smartlock.soundconfig;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tallario.smartlock.R;
import com.tallario.smartlock.model.ConfigDeviceVo;
import com.tallario.smartlock.model.DistributionVo;
import com.tallario.smartlock.utils.Utils;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.List;
import java.util.Locale;

public class SoundConfigThirdActivity extends AppCompatActivity implements View.OnClickListener{

    private Button btnBack;
    private TextView tvTitle;
    private ImageView ivImage;
    private Button btnNext;

    /**
     * These defaults are replaced in initData by getStringExtra, which yields null for a missing
     * extra, so the fields can hold null when forwarded by onClick.
     */
    private String deviceName = "";
    private String password = "";
    private String ssid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_config_third);
        // Paints the status bar white and sets light mode on it so its icons stay readable.
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        // initView must run before initData, because initData loads the picture into ivImage,
        // which initView assigns.
        initView();
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initData(){
        //接收传过来的参数
        Intent intent = getIntent();
        deviceName = intent.getStringExtra("deviceName");
        password = intent.getStringExtra("pwd");
        ssid = intent.getStringExtra("ssid");

        SharedPreferences spPageDataConfig = getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // The key joins language and country from the default locale, e.g.
        // "device_list_all_zh_CN", or "device_list_all_en_" when the country is empty; a missing
        // key gives an empty string.
        String jsonDeviceLists = spPageDataConfig.getString("device_list_all_" + language + "_" + country, "");
        // The stored list is Base64-encoded JSON and must be decoded before Gson can parse it.
        jsonDeviceLists = Utils.decodeBase64(jsonDeviceLists);
        if (!TextUtils.isEmpty(jsonDeviceLists)) {
            Gson gson = new Gson();
            List<DistributionVo> deviceLists = gson.fromJson(jsonDeviceLists, new TypeToken<List<DistributionVo>>(){}.getType());
            // The product code comes from a static field set on an earlier screen; when it is
            // empty, no lookup happens and the image keeps its layout default.
            if (deviceLists != null && !TextUtils.isEmpty(NewSoundConfigFirstActivity.product)) {
                for(int i = 0; i < deviceLists.size();i++){
                    List<ConfigDeviceVo> configDeviceVoList = deviceLists.get(i).getDataList();
                    for(ConfigDeviceVo configDeviceVo : configDeviceVoList){
                        if (NewSoundConfigFirstActivity.product.equals(configDeviceVo.getProduct())) {
                            String url = configDeviceVo.getCodePic();
                            Glide.with(this)
                                    .load(url)
                                    .into(ivImage);
                            // Returns on the first matching product across all groups, so later
                            // duplicates are ignored; with no match the image is left unchanged.
                            return;
                        }
                    }
                }
            }
        }
    }

    private void initView(){
        btnBack = (Button) findViewById(R.id.btn_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        ivImage = (ImageView) findViewById(R.id.iv_image);

        btnNext = (Button) findViewById(R.id.btn_next);

        btnBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);


        tvTitle.setText(R.string.ConfigViewLanguage3);
        // playSound is called only when Utils.isChinaMainland() returns true.
        if (Utils.isChinaMainland()) {
            playSound();
        }
    }

    private void playSound(){
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_next) {
            Intent intent = new Intent(this, SoundConfigActivity.class);
            //将ssid、pwd参数传递至配网页面
            intent.putExtra("deviceName",deviceName);
            intent.putExtra("pwd", password);
            intent.putExtra("ssid", ssid);
            // Started with request code 0; onActivityResult acts on the result code alone and does
            // not check this code.
            startActivityForResult(intent,0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result is passed up, with its data, to this page's caller; any other result
        // keeps this page open so the user can try again.
        if(resultCode == RESULT_OK){
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
