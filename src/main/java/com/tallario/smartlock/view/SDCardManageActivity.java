/*
 * Shows the state and capacity of a device's SD card and lets the user format it. All traffic goes
 * through the AvClient held in SettingActivity's static client field. Requests go out with
 * client.send, and replies come back on avClientCallback, which is registered in onCreate and
 * removed in onDestroy. Reply 141 is decoded by JavaToC into an SDCardVo and drawn by showInfo,
 * reply 143 reports format results, and reply 27 closes the screen. A successful format schedules
 * a fresh read through handler two seconds later. onPause closes the shared client and finishes
 * the activity.
 */
package com.tallario.smartlock.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvovio.api.JavaToC;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.AvClient;
import com.tallario.smartlock.model.SDCardVo;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.widget.CustomProgressBar;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.text.DecimalFormat;

/**
 * SD管理
 */
public class SDCardManageActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView tvTitle;
    private Button btnBack;
    private String TAG = "SDManage>>";
    private TextView tvStatus;
    private TextView tvAllCapacity;
    private TextView tvAvailableCapacity;
    private CustomProgressBar cpb;
    private TextView tvFormat;
    /**
     * Last decoded card info. It stays null until the first 141 reply, and the format button does
     * nothing until then.
     */
    private SDCardVo sdCardVo;
    private final int TAG_GET_SD_INFO = 0;
    private Animation animation;
    /**
     * Set when a format request goes out. Only format results 1 and 4 clear it, and while it is
     * set further format taps are ignored.
     */
    private boolean isFormatting = false;
    /**
     * Set in onPause so that failure toasts from late replies are suppressed.
     */
    private boolean isPause;
    /**
     * Bound to the main looper, so the delayed re-read after a successful format runs on the UI
     * thread whichever thread posted it.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_GET_SD_INFO:
                    getSdCardInfo();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.isRunningTv(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_sdcard_manage);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        initView();
        // Registered once on SettingActivity's shared client; each read only sends the request.
        SettingActivity.addAvClientCallBack(avClientCallback);
        getSdCardInfo();
    }

    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        tvStatus = findViewById(R.id.tv_status);
        cpb = findViewById(R.id.cpb);
        tvAllCapacity = findViewById(R.id.tv_all_capacity);
        tvAvailableCapacity = findViewById(R.id.tv_available_capacity);
        animation = AnimationUtils.loadAnimation(this, R.anim.anim_text_negative);

        tvFormat = findViewById(R.id.tv_format);

        btnBack.setOnClickListener(this);
        tvFormat.setOnClickListener(this);
        tvTitle.setText(getString(R.string.SetgingViewLanguage37));
    }

    private void getSdCardInfo() {
        if (SettingActivity.client != null) {
            // Without a client the screen closes instead.
            tvStatus.setText(getString(R.string.SetgingViewLanguage47));
            // request SD card status
            SettingActivity.client.send(140, new byte[1], 0);
        } else {
            finish();
        }
    }

    private void formatSdCard() {
        isFormatting = true;
        if (SettingActivity.client != null) {
            // The status text shows the formatting message until a 143 reply changes it.
            tvStatus.setText(getString(R.string.SetgingViewLanguage49));
            // request SD card format
            SettingActivity.client.send(142, new byte[1], 0);
        }
    }

    private void showInfo(SDCardVo vo) {
        if (vo == null) {
            return;
        }
        float money2 = 0;
        // If either value is above 131072, which getSize would print as 128.00G, both are zeroed
        // and the red error text is shown, with the usage bar left at 0.
        if (vo.getTotal() > 131072 || vo.getAvailable() > 131072) {
            vo.setTotal(0);
            vo.setAvailable(0);
            tvStatus.setTextColor(getResources().getColor(R.color.red));
            tvStatus.setText(getString(R.string.SetgingViewLanguage46));
        } else {
            if (vo.getTotal() > 0) {
                // Percent used. The total > 0 guard prevents division by zero, and adding 0.5
                // makes the later int cast round to the nearest value. With a total of 2048,
                // available 511 gives 75.05 + 0.5, which becomes 75, and available 500 gives 75.59
                // + 0.5, which becomes 76.
                money2 = (float) (vo.getTotal() - vo.getAvailable()) / vo.getTotal() * 100 + 0.5f;
            }
            // Statuses 1 and 6 use dark text and status 2 uses red, and all three keep the
            // computed usage. Any other status clears usage and capacities and shows the same red
            // error text as the out-of-range branch.
            switch (vo.getStatus()) {
                case 1:
                    tvStatus.setTextColor(Color.parseColor("#111111"));
                    tvStatus.setText(getString(R.string.SetgingViewLanguage44));
                    break;
                case 2:
                    tvStatus.setTextColor(getResources().getColor(R.color.red));
                    tvStatus.setText(getString(R.string.SetgingViewLanguage45));
                    break;
                case 6:
                    tvStatus.setTextColor(Color.parseColor("#111111"));
                    tvStatus.setText(getString(R.string.SetgingViewLanguage48));
                    break;
                default:
                    money2 = 0;
                    vo.setTotal(0);
                    vo.setAvailable(0);
                    tvStatus.setTextColor(getResources().getColor(R.color.red));
                    tvStatus.setText(getString(R.string.SetgingViewLanguage46));
                    break;
            }
        }
        tvAllCapacity.setText(getSize(vo.getTotal()));
        tvAvailableCapacity.setText(getSize(vo.getAvailable()));
        cpb.setProgress((int) money2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
    }

    @Override
    protected void onPause() {
        // Leaving the screen for any reason closes the shared client and finishes the activity, so
        // this screen does not stay in the back stack.
        super.onPause();
        isPause = true;
        if (SettingActivity.client != null) {
            SettingActivity.closeClient();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the shared client stops calling into this
        // finished activity.
        SettingActivity.removeAvClientCallBack(avClientCallback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_format:
                // Taps are ignored while a format is pending or before any card info has arrived.
                if (isFormatting) return;
                if (sdCardVo == null) return;
                // For status 3, anim_text_negative plays on the status text instead of the format
                // dialog opening.
                if (sdCardVo.getStatus() == 3) {
                    tvStatus.startAnimation(animation);
                } else {
                    showDeleteTipDialog();
                }


                break;
        }
    }
    private void showDeleteTipDialog() {
        final Dialog dialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        // Reuses the delete-confirmation layout with the format warning text.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_tip_delete_device, null);
        Button btnConfirm = view.findViewById(R.id.btn_confirm);
        TextView tvContent = view.findViewById(R.id.tv_content);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        tvContent.setText(getString(R.string.SetgingViewLanguage50));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, then the format request is sent.
                dialog.cancel();
                formatSdCard();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // setContentView comes after show because AlertDialog installs its own layout when first
        // shown.
        dialog.setContentView(view);
    }

    /**
     * 将以MB为单位的大小转换成显示文本，1024M及以上以G显示
     */
    private String getSize(int size) {
        if (size < 0) {
            size = 0;
        }
        // Examples: 1536 gives 1536 / 1024 = 1, so "1.50G"; 1000 gives 0, so "1000M"; -5 is
        // clamped to "0M".
        DecimalFormat df = new DecimalFormat("0.00");
        // 大于等于1024M时，返回以G为单位的大小
        if (size / 1024 >= 1) {
            return df.format((float) size / 1024) + "G";
        } else {
            return size + "M";
        }

    }

    private AvClient.AvClientCallback avClientCallback = new AvClient.AvClientCallback() {
        @Override
        public void commandCallback(String devUid, int commandType, byte[] data, Object userData) {
            switch (commandType) {
                case 141:
                    if (data != null && data.length > 0) {
                        // ctrlJava2c decodes the reply bytes into three longs. These are narrowed
                        // to int and passed to SDCardVo in that order.
                        long[] outBuf = new long[3];
                        byte[] inBuf = new byte[1];
                        JavaToC.ctrlJava2c(commandType, inBuf, outBuf, data, data.length);
                        sdCardVo = new SDCardVo((int) outBuf[0], (int) outBuf[1], (int) outBuf[2]);
                        showInfo(sdCardVo);
                    } else {
                        // An empty reply closes the screen, and the toast is skipped once the
                        // screen is paused.
                        if (!isPause) {
                            App.showToast(getString(R.string.LiveViewLanguage15));
                        }
                        finish();
                    }
                    break;
                case 143:
                    int result = -1;
                    if (data != null && data.length > 0) {
                        // The first byte is read as unsigned (0 to 255). With no data the result
                        // stays -1, which matches no case and changes nothing.
                        result = data[0] & 0xff;
                    }
                    switch (result) {
                        // On success the flag is cleared and the card is read again after 2 * 1000
                        // = 2000 ms through handler.
                        case 1:
                            isFormatting = false;
                            App.showToast(getString(R.string.SetgingViewLanguage42));
                            tvStatus.setTextColor(Color.parseColor("#111111"));
                            tvStatus.setText(getString(R.string.SetgingViewLanguage47));
                            handler.sendEmptyMessageDelayed(TAG_GET_SD_INFO, 2 * 1000);
                            break;
                        // Results 2, 3 and 5 change nothing and leave isFormatting set.
                        case 2:
                        case 3:
                            break;
                        // On failure the flag is cleared so the user can start another format.
                        case 4:
                            isFormatting = false;
                            tvStatus.setTextColor(getResources().getColor(R.color.red));
                            tvStatus.setText(getString(R.string.SetgingViewLanguage43));
                            App.showToast(getString(R.string.SetgingViewLanguage43));
                            break;
                        case 5:
                            break;
                        // Only the status text changes; isFormatting stays set.
                        case 6:
                            tvStatus.setTextColor(Color.parseColor("#111111"));
                            tvStatus.setText(getString(R.string.SetgingViewLanguage48));
                            break;
                    }
                    break;
                // Reply 27 closes the screen, with a toast only while the screen is not paused.
                case 27:
                    if (!isPause) {
                        App.showToast(getString(R.string.LiveViewLanguage43));
                    }
                    finish();
                    break;
            }

        }

        @Override
        public void clientResultCallBack(String devName, int commandType) {

        }
    };
}
