/*
 * Shows the time zone of the device given in the "device" extra and changes it through a TimeZone
 * picked in TimezoneListActivity. The picked zone's raw offset in minutes goes to setTimezone, and
 * only a "success" reply updates the local device object, the label and DeviceFragment's change
 * flag, and sets RESULT_OK for the caller.
 */
package com.tallario.smartlock.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.MainDeviceInfo;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.TimeZone;

/**
 * Shows the time zone of the device in the "device" extra. The row opens TimezoneListActivity;
 * the zone chosen there is set on the device through the cloud, as minutes east of UTC.
 */
public class TimezoneSettingActivity extends BaseActivity {
    private static final int REQUEST_CODE_TIMEZONE_LIST = 0;
    private MainDeviceInfo device;
    private TextView tvTimezone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = (MainDeviceInfo) getIntent().getSerializableExtra("device");
        // With no device there is nothing to show, so the screen closes before inflating its
        // layout.
        if (device == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_timezone_setting);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.SetgingViewLanguage34);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        tvTimezone = findViewById(R.id.tv_timezone);
        tvTimezone.setText(device.getTimeZoneString());
        findViewById(R.id.lt_timezone).setOnClickListener(v ->
                startActivityForResult(new Intent(this, TimezoneListActivity.class), REQUEST_CODE_TIMEZONE_LIST));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or an empty result leaves the device unchanged.
        if (requestCode != REQUEST_CODE_TIMEZONE_LIST || resultCode != RESULT_OK || data == null) {
            return;
        }
        TimeZone timeZone = (TimeZone) data.getSerializableExtra("TimeZone");
        if (timeZone == null) {
            return;
        }
        // Raw offset, like the list shows it: UTC+8 gives 480, as addDevice sends.
        int zone = timeZone.getRawOffset() / 60000;
        // Binding to DESTROY drops the reply if the screen is destroyed before it arrives.
        WXDoorbellAPI.getAPIInstance().setTimezone(device.getUid(), 1, zone,
                bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
                    @Override
                    public void callback(String result) {
                        if ("success".equals(result)) {
                            // The label is rebuilt from the updated device, not from the picked
                            // TimeZone, so it shows the same text as on opening.
                            device.setTime_zone(zone);
                            tvTimezone.setText(device.getTimeZoneString());
                            // Raises DeviceFragment's static isDeviceDataChanged flag; nothing in
                            // this screen resets it.
                            DeviceFragment.isDeviceDataChanged = true;
                            App.showToast(getString(R.string.ShareSettingViewLanguage17));
                            // RESULT_OK is set but the screen stays open, so the caller gets the
                            // result when the user leaves.
                            setResult(RESULT_OK);
                        } else {
                            // Any reply other than "success", null included, counts as a failure,
                            // and the zone shown stays as it was.
                            App.showToast(getString(R.string.ModifyDevNameLanguage6));
                        }
                    }
                });
    }
}
