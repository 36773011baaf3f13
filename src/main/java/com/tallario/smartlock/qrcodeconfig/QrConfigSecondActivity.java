package com.tallario.smartlock.qrcodeconfig;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.apconfig.WiFiAdmin;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.view.ConfiguringDeviceActivity;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

/**
 * Second screen of QR setup: the device name and the Wi-Fi the device is to join. Passes
 * "ssid", "password", "deviceName" and the network's security type "capabilities" to
 * QrConfigThirdActivity, and its success back to QrConfigFirstActivity.
 */
public class QrConfigSecondActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int SSID_MAX_LENGTH = 32;
    private static final int PWD_MAX_LENGTH = 64;
    private static final int NAME_MAX_LENGTH = 32;
    private EditText etDevName;
    private EditText etSSid;
    private EditText etPwd;
    /** Passwords by SSID, shared with the other set-up screens. */
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_config_second);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        sharedPreferences = getSharedPreferences("WiFi", MODE_PRIVATE);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.ConfigViewLanguage3);
        etDevName = findViewById(R.id.et_device_name);
        etSSid = findViewById(R.id.et_wifi_name);
        etPwd = findViewById(R.id.et_wifi_pwd);
        // The hint is also the name sent when the field is left empty.
        etDevName.setHint(ConfiguringDeviceActivity.DEVICE_NAME);
        TextView btnNext = findViewById(R.id.btn_next);
        btnNext.setText(R.string.ConfigViewLanguage32);
        btnNext.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        if (!WiFiAdmin.isWiFiEnabled(this)) {
            App.showToast(getString(R.string.tv_tip_open_wifi));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Prefills the phone's current Wi-Fi and its saved password unless the user typed one.
        if (TextUtils.isEmpty(etSSid.getText().toString())) {
            String ssid = WiFiAdmin.currentWifi(this);
            etSSid.setText(ssid);
            etPwd.setText(sharedPreferences.getString(ssid, ""));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
            return;
        }
        String name = etDevName.getText().toString();
        String ssid = etSSid.getText().toString();
        if (!name.equals(Utils.stringFilter(name))) {
            App.showToast(getString(R.string.ModifyDevNameLanguage9));
        } else if (name.length() > NAME_MAX_LENGTH) {
            App.showToast(String.format(getString(R.string.ModifyDevNameLanguage8), NAME_MAX_LENGTH));
        } else if (ssid.isEmpty()) {
            App.showToast(getString(R.string.ConfigViewLanguage20));
        } else if (ssid.length() > SSID_MAX_LENGTH) {
            App.showToast(String.format(getString(R.string.ConfigViewLanguage41), SSID_MAX_LENGTH));
        } else if (etPwd.getText().length() > PWD_MAX_LENGTH) {
            App.showToast(String.format(getString(R.string.ConfigViewLanguage42), PWD_MAX_LENGTH));
        } else if (isOnly5GHz(ssid)) {
            // The device joins 2.4 GHz only: offer the system Wi-Fi settings first.
            new AlertDialog.Builder(this).setMessage(R.string.ConfigViewLanguage60)
                    .setPositiveButton(R.string.ActionTitleSettings, (d, w) -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)))
                    .setNegativeButton(R.string.ConfigViewLanguage61, (d, w) -> checkPassword())
                    .show();
        } else {
            checkPassword();
        }
    }

    private boolean isOnly5GHz(String ssid) {
        boolean has5G = false;
        for (WiFiAdmin.WiFiModel model : WiFiAdmin.getWiFiAdmin().getNearbyWiFiWithSelfAndCapabilities(this)) {
            if (ssid.equals(model.ssid)) {
                if (!model.is5GHzWifi()) {
                    return false;
                }
                has5G = true;
            }
        }
        return has5G;
    }

    /** An empty password is sent only after the user confirms the network is open. */
    private void checkPassword() {
        if (etPwd.getText().length() > 0) {
            handlerNext();
            return;
        }
        new AlertDialog.Builder(this).setMessage(R.string.ConfigViewLanguage16)
                .setPositiveButton(R.string.ConfigViewLanguage1, (d, w) -> handlerNext())
                .setNegativeButton(R.string.ConfigViewLanguage12, null)
                .show();
    }

    private void handlerNext() {
        String ssid = etSSid.getText().toString();
        String pwd = etPwd.getText().toString();
        String name = etDevName.getText().toString();
        if (!TextUtils.isEmpty(pwd)) {
            sharedPreferences.edit().putString(ssid, pwd).putString("wifi_ssid", ssid).putString("wifi_password", pwd).apply();
        }
        Intent intent = new Intent(this, QrConfigThirdActivity.class);
        intent.putExtra("ssid", ssid);
        intent.putExtra("password", pwd);
        intent.putExtra("deviceName", TextUtils.isEmpty(name) ? etDevName.getHint().toString() : name);
        intent.putExtra("capabilities", getCapabilities(ssid));
        startActivityForResult(intent, 0);
    }

    /**
     * The QR's security type, numbered like the AP set-up's "type": 0 open, 1 WEP, 2 WPA/WPA2
     * (also when the network is not in the scan, as QrConfigThirdActivity defaults).
     */
    private int getCapabilities(String ssid) {
        for (WiFiAdmin.WiFiModel model : WiFiAdmin.getWiFiAdmin().getNearbyWiFiWithSelfAndCapabilities(this)) {
            if (ssid.equals(model.ssid) && !model.capabilities.isEmpty()) {
                if (model.capabilities.contains("WEP")) {
                    return 1;
                }
                return model.capabilities.contains("WPA") || model.capabilities.contains("RSN")
                        || model.capabilities.contains("SAE") ? 2 : 0;
            }
        }
        return 2;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Success from the third screen closes this one and hands its data to the first screen.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
