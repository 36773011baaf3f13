/*
 * Shows the settings for one shared device, read from the global App.devices list at the index
 * passed in the intent, and lets the user rename it or leave the share. initView looks up the
 * device and closes the screen when the index does not point to a ShareDeviceVo. Renaming goes
 * through RenameShareDeviceActivity, and its result is written into both the label and the list
 * entry. Leaving the share asks for confirmation, then shows a wait dialog that keys cannot
 * dismiss while the API call runs. The callback closes that dialog, shows a toast with the outcome
 * and, on success, flags DeviceFragment to reload before finishing.
 */
package com.tallario.smartlock.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.ShareDeviceVo;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

public class ShareDeviceSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult checks to recognise the result of the rename screen.
     */
    private static final int REQUEST_CODE_RENAME = 0;
    private ShareDeviceVo deviceInfo;
    /**
     * Index into App.devices taken from the "position" extra; -1 when the extra is absent, which
     * initView rejects.
     */
    private int position = -1 ;
    private TextView tvTitle ;
    private Button btnBack ;
    /**
     * Kept in a field so cancelTimeout can close the loading dialog from the API callback or from
     * onDestroy; null until the first confirmed exit.
     */
    private AlertDialog waitDialog;
    private LinearLayout ltName , ltExitShare;
    private TextView tvName ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device_setting);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true).applyStatusBar();
        initView();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        // Closes any wait dialog that is still showing so it does not outlive the activity.
        cancelTimeout();
        super.onDestroy();
    }

    private void initView() {
        position = getIntent().getIntExtra("position",-1);
        tvTitle = (TextView)findViewById(R.id.tv_title);
        btnBack = (Button)findViewById(R.id.btn_back);
        tvName = (TextView)findViewById(R.id.tv_name);
        ltName = (LinearLayout)findViewById(R.id.lt_device_name);
        ltExitShare = (LinearLayout)findViewById(R.id.lt_delete);
        tvTitle.setText(R.string.ActionTitleSettings);
        // The bounds check and the type check together guard the cast: position 3 with only 2
        // devices, or an entry of another type, finishes the screen instead of throwing. finish()
        // only schedules the close, so initEvent still runs afterwards.
        if(position >= 0 && position < App.devices.size() && App.devices.get(position) instanceof ShareDeviceVo) {
            this.deviceInfo = (ShareDeviceVo) App.devices.get(position);
            tvName.setText(deviceInfo.getName());
        } else {
            this.finish();
        }
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
        ltExitShare.setOnClickListener(this);
        ltName.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.lt_delete:
                showDeleteTipDialog();
                break;
            case R.id.lt_device_name:
                Intent intent = new Intent(this,RenameShareDeviceActivity.class);
                // Sends the list entry itself, read again from App.devices at the stored index, as
                // the "device" extra.
                intent.putExtra("device", App.devices.get(position));
                startActivityForResult(intent,REQUEST_CODE_RENAME);
                break;
        }
    }

    private void showDeleteTipDialog() {
        final Dialog dialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_tip_delete_device,null,false);
        Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        Button btnCancel  = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wait dialog is shown before the request starts, so it is already in place
                // when the callback cancels it.
                initTimeout();
                deleteDevice();
                dialog.cancel();
            }
        });
        dialog.setCanceledOnTouchOutside(false);  //设置点击屏幕外取消窗口
        dialog.show();
        // The custom layout is set after show(), replacing the dialog's default content.
        dialog.setContentView(view);
    }

    private void deleteDevice() {
        // The request is bound to the activity's DESTROY event, which ties it to this screen's
        // lifecycle; the uid comes from the entry at position.
        WXDoorbellAPI.getAPIInstance().exitShareDevice(App.devices.get(position).getUid(), bindUntilEvent(ActivityEvent.DESTROY),new WXDoorbellAPI.NetWorkAResultCallback<String>() {
            @Override
            public void callback(String json) {
                cancelTimeout();
                // Only the exact response "success" counts as success; any other string shows the
                // failure toast and keeps the screen open.
                if("success".equals(json)) {
                    App.showToast(ShareDeviceSettingActivity.this.getString(R.string.SetgingViewLanguage19));
                    // Static flag that marks the device list as stale for DeviceFragment.
                    DeviceFragment.isDeviceDataChanged = true;
                    ShareDeviceSettingActivity.this.finish();
                } else {
                    App.showToast(ShareDeviceSettingActivity.this.getString(R.string.SetgingViewLanguage20));
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the rename request is applied; the new name updates the label
        // and the shared list entry in place, so other screens reading App.devices see it.
        if(requestCode == REQUEST_CODE_RENAME && resultCode == RESULT_OK){
            String devName = data.getStringExtra("name");
            tvName.setText(devName);
            App.devices.get(position).setName(devName);
        }
    }

    //取消超时弹窗
    private void cancelTimeout() {
        // The field is null until showWaitDialog has run once, so this check lets onDestroy call
        // the method before any exit attempt.
        if(waitDialog != null) {
            waitDialog.cancel();
        }
    }

    //添加超时弹窗
    private void initTimeout() {
        showWaitDialog();
    }

    //显示加载中
    private void showWaitDialog() {
        // Each call builds a new dialog and overwrites the field.
        waitDialog = new AlertDialog.Builder(this, R.style.StyleUnDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal, null, false);
        waitDialog.setCanceledOnTouchOutside(false);  //设置点击屏幕外取消窗口
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // swallow every key so the dialog cannot be dismissed
                return true;
            }
        });
        waitDialog.show();
        waitDialog.setContentView(view);
    }
}
