/*
 * Runs the first screen of sound-wave network setup and decides when the user may move on to the
 * Wi-Fi entry screen. Tapping next calls checkPhoneStatus, which can show a one-time explanation
 * dialog. Then handlerNext checks location permission, location services and Wi-Fi before it
 * starts SoundConfigSecondActivity for a result. When that screen returns RESULT_OK, this screen
 * passes the result to its own caller and closes; any other result leaves it open.
 */
package com.tallario.smartlock.soundconfig;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.apconfig.WiFiAdmin;
import com.tallario.smartlock.utils.PermissionUtils;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.widget.LollipopFixedWebView;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

/**
 * 声波配网界面
 */
public class SoundConfigFirstActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set to true the first time the explanation dialog appears, so the dialog shows at most once
     * per instance of this screen. The flag is not saved in the instance state, so a recreated
     * activity can show the dialog again.
     */
    private boolean hasShowTipDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TV devices are locked to landscape and all other devices to portrait.
        if (Utils.isRunningTv(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Either layout can be used, but each must contain btn_back, tv_title and btn_next,
        // because initView looks up all three by id and uses them.
        if (LollipopFixedWebView.needUseLollipopFixedWebView()) {
            setContentView(R.layout.activity_wi_fi_config_first);
        } else {
            setContentView(R.layout.activity_wi_fi_config_first2);
        }
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true)
                .applyStatusBar();

        initView();
    }

    public void initView(){
        getIntent();
        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        Button btnNext = (Button) findViewById(R.id.btn_next);

        tvTitle.setText(R.string.ConfigViewLanguage3);

        btnBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_next) {
            checkPhoneStatus();
        }
    }

    private void checkPhoneStatus() {
        // The dialog appears only when the combined permission-and-location check fails and the
        // dialog has not been shown yet. In every other case, including a second tap after the
        // dialog, control goes straight to handlerNext, which runs its own checks.
        if (!PermissionUtils.checkPermissionAndLocation(this) && !hasShowTipDialog) {
            hasShowTipDialog = true;
            // The dialog cannot be cancelled, so its positive button is the only way out, and that
            // button continues to handlerNext. The message string receives the app name in both of
            // its format slots.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.tv_scan_prompt)
                    .setMessage(String.format(getString(R.string.AndroidLanguage5), getString(R.string.app_name), getString(R.string.app_name)))
                    .setPositiveButton(R.string.ConfigViewLanguage1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            handlerNext();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            handlerNext();
        }
    }

    private void handlerNext() {
        // The checks run in a fixed order and stop at the first one that fails: location
        // permission, then location services, then Wi-Fi. The next screen opens only when all
        // three pass.
        if (!PermissionUtils.checkLocationPermission(this)) {
            return;
        }
        if (!PermissionUtils.isLocationEnabled(getApplicationContext())) {
            PermissionUtils.showLocationDialog(this);
            return;
        }
        if (WiFiAdmin.isWiFiEnabled(this)) {
            Intent intent = new Intent(this, SoundConfigSecondActivity.class);
            // Request code 0 is never compared in onActivityResult; only the result code decides
            // what happens.
            startActivityForResult(intent, 0);
        } else {
            App.showToast(getString(R.string.tv_tip_open_wifi));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing RESULT_OK and its data upward means a finished setup closes this screen as well,
        // so the user lands back on whatever started it.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and grant array are ignored. The outcome is read directly from the
        // current fine-location permission, so any permission callback to this activity can show
        // the toast.
        int flag = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (flag != PackageManager.PERMISSION_GRANTED) {
            App.showToast(getString(R.string.tv_no_permission));
        }
    }
}
