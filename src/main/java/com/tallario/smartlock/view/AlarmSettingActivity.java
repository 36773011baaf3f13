/*
 * Lets the user view and change a device's alarm options: a detection delay that can be switched
 * off, an all-day or start/end time window, a recording mode or duration, and a light type. On
 * creation it registers avClientCallback on the client shared through SettingActivity, sends its
 * queries, and shows a wait dialog with a 15-second timeout. Replies fill alarmSettingInfo,
 * recordSettingVo and irInfo and reveal the matching rows. User edits change those objects in
 * place. Confirm sends one set command per object, and doAfterSet counts the replies back to zero
 * before it shows a toast and finishes. Pausing closes the shared client and ends the screen.
 */
package com.tallario.smartlock.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.AvClient;
import com.tallario.smartlock.model.AlarmSettingInfo;
import com.tallario.smartlock.model.Command;
import com.tallario.smartlock.model.RecordSettingVo;
import com.tallario.smartlock.utils.DialogUtils;
import com.tallario.smartlock.utils.MyAnimationUtils;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.view.adapter.SignleChoiceAdapter;
import com.tallario.smartlock.widget.CustomSwitchView;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.ArrayList;
import java.util.List;

public class AlarmSettingActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = "AlarmSettingActivity>>";

    /**
     * Handler message codes. TAG_RESP_TIMEOUT carries the timeout mode in arg1. cancelTimeout
     * removes messages with either code.
     */
    private static final int TAG_RESP_TIMEOUT = -1;
    private static final int TAG_FINISH_DELAY = -2;

    private Button btnBack;

    private TextView tvTitle;

    private TextView tvConfirm;

    private TextView tvDetectionInfo;

    private CustomSwitchView cvSwitch;

    private SeekBar sbActiveSensitivity;

    private CustomSwitchView cvAllDay;

    private TextView tvStartTime;

    private LinearLayout ltStartTime;

    private TextView tvEndTime;

    private TextView tvTipNextDay;

    private LinearLayout ltEndTime;

    private CustomSwitchView svRec;

    private TextView tvRecTime;

    private LinearLayout ltSensitivity;

    private LinearLayout llStartEndTime;

    private boolean isDestroy = false;

    private boolean isPause = false;

    /**
     * Number of set commands still waiting for a reply. setAlarmSetting resets it and counts each
     * send, and doAfterSet decrements it once per reply.
     */
    private int sendSetCmdNum = 0;

    /**
     * Set by doAfterSet when any reply in the current save is not 0x01. It stays set until the
     * next setAlarmSetting call clears it.
     */
    private boolean setFailed = false;

    /**
     * Taken from the "deviceType" intent extra. When it equals "6", command 106 is not sent and no
     * recording setting is saved.
     */
    private String deviceType = "";

    /**
     * Recording durations in seconds. The last entry has data 0, and picking it turns recording
     * off (mode 0) instead of setting a time. getRecItemIndex relies on this order of five items.
     */
    private List<SignleChoiceAdapter.ChoseItem> recTimeItem = new ArrayList<>();
    /**
     * Light choices. Each item's data equals its position, so irInfo[0] can be passed as the
     * selected index in onClick.
     */
    private List<SignleChoiceAdapter.ChoseItem> lightItem = new ArrayList<>();

    /**
     * Views must exist before initEvent adds listeners, and initData runs last because its replies
     * write to those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_setting);

        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance()
                        .color(Color.WHITE))
                .light(true)
                .applyStatusBar();

        initView();
        initEvent();
        initData();

    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
    }

    /**
     * Leaving the screen closes the client shared with SettingActivity and finishes this activity,
     * so the edit session never survives a pause. isPause lets the command-27 handler skip its
     * toast in this case.
     */
    @Override
    protected void onPause() {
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
        // isDestroy stops the handler from touching the UI for timeouts that arrive after
        // destruction. Removing the callback stops the shared client from calling into this
        // finished activity.
        isDestroy = true;
        SettingActivity.removeAvClientCallBack(avClientCallback);
    }

    private void initView() {

        btnBack = findViewById(R.id.btn_back);

        tvTitle = findViewById(R.id.tv_title);

        tvConfirm = findViewById(R.id.tv_confirm);

        tvDetectionInfo = findViewById(R.id.tv_detection_info);

        cvSwitch = findViewById(R.id.cv_switch);

        sbActiveSensitivity = findViewById(R.id.sb_active_sensitivity);

        cvAllDay = findViewById(R.id.cv_all_day);

        tvStartTime = findViewById(R.id.tv_start_time);

        ltStartTime = findViewById(R.id.lt_start_time);

        tvEndTime = findViewById(R.id.tv_end_time);

        tvTipNextDay = findViewById(R.id.tv_tip_next_day);

        ltEndTime = findViewById(R.id.lt_end_time);

        svRec = findViewById(R.id.sv_rec);

        tvRecTime = findViewById(R.id.tv_rec_time);

        tvLightType = findViewById(R.id.tv_light_type);

        ltSensitivity = findViewById(R.id.lt_sensitivity);

        llStartEndTime = findViewById(R.id.ll_start_end_time);

        llRecInfo = findViewById(R.id.ll_rec_info);

        llRecSet = findViewById(R.id.ll_rec_set);

        llLightSet = findViewById(R.id.ll_light_set);

        cvSwitch.setChecked(false);

        cvAllDay.setChecked(true);

        // alarmSettingInfo is still null at this point because initData creates it later, so this
        // call only sets the text for a 1-second delay.
        setDetectionInfo(1);

        tvTipNextDay.setText("(" + getString(R.string.ShareSettingViewLanguage8) + ")");

        tvTitle.setText(R.string.AlarmSettingViewLanguage9);

        tvConfirm.setText(R.string.ModifyDevNameLanguage5);

    }

    private void initEvent() {

        btnBack.setOnClickListener(this);

        tvConfirm.setOnClickListener(this);

        llLightSet.setOnClickListener(this);

        tvStartTime.setOnClickListener(this);

        tvEndTime.setOnClickListener(this);

        ltStartTime.setOnClickListener(this);

        ltEndTime.setOnClickListener(this);

        llRecSet.setOnClickListener(this);

        // Switching detection on restores the delay from the seek bar. Switching it off stores
        // delay 0, which displayAlarmSetting reads back as "off".
        cvSwitch.setOnStatusChangedListener(new CustomSwitchView.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(View view, boolean isOpen) {
                if (isOpen) {
                    showView();
                } else {
                    closeView();
                }
            }
        });

        // When all day is on, the start/end block is hidden. Otherwise it opens to 100dp plus 2
        // px, the same height displayAlarmSetting uses.
        cvAllDay.setOnStatusChangedListener(new CustomSwitchView.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(View view, boolean isOpen) {
                if (isOpen) {
                    //隐藏起始时间
                    MyAnimationUtils.animateClose(llStartEndTime);
                } else {
                    //显示起始时间
                    MyAnimationUtils.animateOpen(llStartEndTime,(int)(Utils.dip2px2(getApplication(),100)+2));
                }
            }
        });

        // Mode 3 is the "on" value and 0 is "off". The same pair is used by the row click in
        // onClick and by displayRecordSetting.
        svRec.setOnStatusChangedListener(new CustomSwitchView.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(View view, boolean isOpen) {
                if (recordSettingVo != null) {
                    if (isOpen) {
                        recordSettingVo.setMode((byte) 3);
                    } else {
                        recordSettingVo.setMode((byte) 0);
                    }
                }
            }
        });

        sbActiveSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seek bar progress starts at 0, but delays start at 1 second. Progress 4
                // therefore shows and stores a delay of 5.
                setDetectionInfo(progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Stores period as the alarm delay in seconds (when alarmSettingInfo exists) and shows it in
     * the detection text. The number plus the seconds unit is located in the formatted string with
     * indexOf and colored with the theme color. For example, with period 3 the colored span covers
     * "3" followed by the unit.
     */
    private void setDetectionInfo(int period) {
        if (alarmSettingInfo != null)
            alarmSettingInfo.setDelay((byte) period);
        String str = String.format(getString(R.string.NewLanguage77), period + getString(R.string.second));
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.ColorTheme));
        ssb.setSpan(foregroundColorSpan, str.indexOf(period + getString(R.string.second)),
                str.indexOf(period + getString(R.string.second)) + String.format(period + getString(R.string.second)).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvDetectionInfo.setText(ssb);
    }


    private void initData() {

        deviceType = getIntent().getStringExtra("deviceType");

        // ChoseItem pairs a display label with an int value. Here the label is the number plus the
        // seconds unit.
        recTimeItem.add(new SignleChoiceAdapter.ChoseItem(15 + getString(R.string.second), 15));
        recTimeItem.add(new SignleChoiceAdapter.ChoseItem(30 + getString(R.string.second), 30));
        recTimeItem.add(new SignleChoiceAdapter.ChoseItem(60 + getString(R.string.second), 60));
        recTimeItem.add(new SignleChoiceAdapter.ChoseItem(120 + getString(R.string.second), 120));
        recTimeItem.add(new SignleChoiceAdapter.ChoseItem(getString(R.string.RecordSettingLanguage10), 0));

        lightItem.add(new SignleChoiceAdapter.ChoseItem(getString(R.string.NewLanguage83), 0x00));
        lightItem.add(new SignleChoiceAdapter.ChoseItem(getString(R.string.NewLanguage82), 0x01));

        alarmSettingInfo = new AlarmSettingInfo();

        recordSettingVo = new RecordSettingVo();

        // Without a shared client there is nothing to query, so the screen closes at once.
        // Otherwise the callback is registered before the sends so no reply is missed. Timeout
        // mode 1 closes the screen if no reply arrives in 15 seconds.
        if (SettingActivity.client != null) {
            SettingActivity.addAvClientCallBack(avClientCallback);
            initTimeout(1);
            // Each query sends a one-byte buffer with a length of 0.
            SettingActivity.client.send(102, new byte[1], 0);
            if (TextUtils.isEmpty(deviceType) || !"6".equals(deviceType))
                SettingActivity.client.send(106, new byte[1], 0);
            // Command(222) is wrapped and sent as command 1000. Its reply arrives as 223 and fills
            // irInfo.
            byte[] cmd = new Command(222).getSendData();
            SettingActivity.client.send(1000, cmd, cmd.length);
        } else {
            finish();
        }
    }


    private void showView() {
        alarmSettingInfo.setDelay((byte) (sbActiveSensitivity.getProgress() + 1));
        ltSensitivity.setVisibility(View.VISIBLE);
    }

    private void closeView() {
        alarmSettingInfo.setDelay((byte) 0);
        ltSensitivity.setVisibility(View.GONE);
    }

    /**
     * Each set command sent by setAlarmSetting adds one to sendSetCmdNum, and each reply calls
     * this once. Only the reply that brings the count to zero cancels the timeout, picks the toast
     * and closes the screen; the success toast shows only if every reply reported success.
     */
    private void doAfterSet(int status) {
        sendSetCmdNum--;
        // Any status other than 0x01 marks the save as failed. A 225 reply with no data is passed
        // in as 0x00 and counts as a failure.
        if (status != 0x01) {
            setFailed = true;
        }
        if (sendSetCmdNum == 0) {
            cancelTimeout();
            if (!setFailed) {
                App.showToast(getString(R.string.HistoryViewLanguage42));
            } else {
                App.showToast(getString(R.string.HistoryViewLanguage43));
            }
            finish();
        }
    }

    /**
     * Shows the recording row and then picks one of two forms. If the device needs a time, the
     * duration row shows the label chosen by getRecItemIndex. Otherwise the on/off switch shows,
     * checked only when the mode is 3.
     */
    private void displayRecordSetting(RecordSettingVo bean) {
        if (bean == null) return;

        //显示录像设置
        MyAnimationUtils.animateOpen(llRecSet, (int)(Utils.dip2px2(this,50)+2));

        if (bean.getMode() == 3) {
            if (bean.isNeedSetTime()) {
                svRec.setVisibility(View.GONE);
                llRecInfo.setVisibility(View.VISIBLE);
                tvRecTime.setText(recTimeItem.get(getRecItemIndex(bean)).getName());
            } else {
                svRec.setVisibility(View.VISIBLE);
                llRecInfo.setVisibility(View.GONE);
                svRec.setChecked(true);
            }
        } else {
            if (bean.isNeedSetTime()) {
                svRec.setVisibility(View.GONE);
                llRecInfo.setVisibility(View.VISIBLE);
                tvRecTime.setText(recTimeItem.get(getRecItemIndex(bean)).getName());
            } else {
                svRec.setVisibility(View.VISIBLE);
                llRecInfo.setVisibility(View.GONE);
                svRec.setChecked(false);
            }
        }

    }

    /**
     * Maps a setting to a recTimeItem position. Mode 0 always maps to the last entry, "off".
     * Otherwise the time rounds up to the next listed duration: 10 gives 0 (15 s), 45 gives 2 (60
     * s), and anything over 60, such as 90, gives 3 (120 s).
     */
    private int getRecItemIndex(RecordSettingVo bean) {
        int time = bean.getTime();
        if (bean.getMode() == 0x00) {
            return 4;
        }
        if (time <= 15) {
            return 0;
        } else if (time <= 30) {
            return 1;
        } else if (time <= 60) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Does nothing until a light reply with at least one byte has arrived. A first byte of 0x00
     * shows the first light label, and any other value shows the second.
     */
    private void displayLightSetting() {
        if (irInfo == null || irInfo.length == 0) return;

        //显示灯光设置
        MyAnimationUtils.animateOpen(llLightSet, (int)(Utils.dip2px2(this,50)+2));

        if ((irInfo[0] & 0xFF) == lightItem.get(0).getData()) {
            tvLightType.setText(lightItem.get(0).getName());
        } else {
            tvLightType.setText(lightItem.get(1).getName());
        }
    }

    /**
     * Copies the clamped window into the edit object, but keeps the device's delay and other
     * fields in the object assigned by the 103 handler. A delay of 0 means detection is off: the
     * switch is unchecked and the seek bar is set to 0. A delay of 5 sets progress 4. Equal raw
     * start and end times are shown as all day.
     */
    private void displayAlarmSetting(AlarmSettingInfo info) {
        long startTime = excludeMinusAndBigger24(info.getStartTime());
        long endTime = excludeMinusAndBigger24(info.getEndTime());
        alarmSettingInfo.setStartTime(startTime);
        alarmSettingInfo.setEndTime(endTime);
        byte delayTime = info.getDelay();
        byte pos = 0x00;
        if (delayTime != 0x00) {
            pos = (byte) (delayTime - 1);
        }

        showTipNextDay();

        tvStartTime.setText(longConvertToString(startTime));

        tvEndTime.setText(longConvertToString(endTime));

        sbActiveSensitivity.setProgress(pos);

        if (delayTime == 0x00) {
            cvSwitch.setChecked(false);
            ltSensitivity.setVisibility(View.GONE);
        } else {
            cvSwitch.setChecked(true);
            ltSensitivity.setVisibility(View.VISIBLE);
        }

        if (info.getStartTime() == info.getEndTime()) {
            cvAllDay.setChecked(true);
            MyAnimationUtils.animateClose(llStartEndTime);
        } else {
            cvAllDay.setChecked(false);
            MyAnimationUtils.animateOpen(llStartEndTime,(int)(Utils.dip2px2(getApplication(),100)+2));
        }

    }

    /**
     * Times are minutes since midnight, clamped to 0..1440. For example, -5 becomes 0 and 2000
     * becomes 1440, which shows as "24:00".
     */
    private long excludeMinusAndBigger24(long time) {
        if (time < 0) {
            time = 0;
        }
        if (time > 24 * 60) {
            time = 24 * 60;
        }
        return time;
    }

    /**
     * Formats minutes since midnight as HH:MM, for example 90 gives "01:30" and 1439 gives
     * "23:59".
     */
    private String longConvertToString(long time) {

        String remainder = String.format("%02d", (time % 60));

        String quotient = String.format("%02d", (time / 60));

        return quotient + ":" + remainder;
    }

    /**
     * Raw data of the 223 reply. The first byte is the light choice, which the light dialog edits
     * in place and setAlarmSetting sends back inside Command(224).
     */
    private byte[] irInfo;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_confirm:
                setAlarmSetting();
                break;
            case R.id.tv_start_time:
            case R.id.lt_start_time:
                // The field being edited turns red and the other one turns grey. The dialog's
                // cancel listener greys both again when it closes.
                tvStartTime.setTextColor(getResources().getColor(R.color.red));
                tvEndTime.setTextColor(Color.parseColor("#AAAAAA"));
                tvTipNextDay.setTextColor(Color.parseColor("#AAAAAA"));
                showTimingSettingDialog(0, getString(R.string.ShareSettingViewLanguage6));
                break;
            case R.id.tv_end_time:
            case R.id.lt_end_time:
                tvStartTime.setTextColor(Color.parseColor("#AAAAAA"));
                tvEndTime.setTextColor(getResources().getColor(R.color.red));
                tvTipNextDay.setTextColor(getResources().getColor(R.color.red));
                showTimingSettingDialog(1, getString(R.string.ShareSettingViewLanguage7));
                break;
            case R.id.ll_rec_set:
                if (recordSettingVo.isNeedSetTime()) {
                    int selectPos = getRecItemIndex(recordSettingVo);
                    DialogUtils.showSingleDialogShowInButtom(AlarmSettingActivity.this, getString(R.string.SetgingViewLanguage7), recTimeItem, selectPos, new SignleChoiceAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int pos) {
                            if (recordSettingVo != null) {
                                if (recTimeItem.get(pos).getData() > 0) {
                                    recordSettingVo.setMode((byte) 3);
                                    recordSettingVo.setTime(recTimeItem.get(pos).getData());
                                } else {
                                    recordSettingVo.setMode((byte) 0);
                                }
                                tvRecTime.setText(recTimeItem.get(pos).getName());
                            }
                        }
                    });
                }else{
                    // With no duration to pick, tapping the row flips the switch instead. setChecked
                    // does not call the switch's listener, so the mode is set here as it would.
                    boolean on = !svRec.isChecked();
                    svRec.setChecked(on);
                    recordSettingVo.setMode((byte) (on ? 3 : 0));
                }
                break;
            case R.id.ll_light_set:
                if (irInfo != null && irInfo.length > 0) {
                    // The stored byte is masked to 0..255 and used directly as the selected
                    // position. The dialog writes the chosen item's data back into irInfo, so the
                    // next save sends it.
                    DialogUtils.showSingleDialogShowInButtom(AlarmSettingActivity.this, getString(R.string.NewLanguage81), lightItem, irInfo[0]&0xFF, new SignleChoiceAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int pos) {
                            if (irInfo != null && irInfo.length > 0) {
                                irInfo[0] = (byte) lightItem.get(pos).getData();
                            }
                            tvLightType.setText(lightItem.get(pos).getName());
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends one set command for each setting that is present and counts the sends so doAfterSet
     * knows how many replies to wait for. Timeout mode 2 only shows a toast, so the user can
     * retry. With all day on, start and end are both sent as 0, matching the equal-times rule in
     * displayAlarmSetting. The recording command carries the time only when a time greater than 0
     * is stored.
     */
    private void setAlarmSetting() {

        sendSetCmdNum = 0;
        setFailed = false;

        if (SettingActivity.client != null) {

            initTimeout(2);

            if (alarmSettingInfo != null) {
                if (cvAllDay.isChecked()) {
                    alarmSettingInfo.setStartTime(0);
                    alarmSettingInfo.setEndTime(0);
                }
                SettingActivity.client.setAlarmSetting(alarmSettingInfo);
                sendSetCmdNum++;
            }
            if (irInfo != null && irInfo.length > 0) {
                byte[] sendData = new Command(224, irInfo).getSendData();
                SettingActivity.client.send(1000, sendData, sendData.length);
                sendSetCmdNum++;
            }
            if (TextUtils.isEmpty(deviceType) || !"6".equals(deviceType)) {
                if (recordSettingVo != null) {
                    if (recordSettingVo.getTime() > 0) {
                        SettingActivity.client.setRecordModeWithTime(recordSettingVo);
                    } else {
                        SettingActivity.client.setRecordMode(recordSettingVo.getMode());
                    }
                    sendSetCmdNum++;
                }
            }
        } else {
            cancelTimeout();
            App.showToast(getString(R.string.LiveViewLanguage43));
            finish();
        }
    }

    /**
     * Drops any pending timeout or finish message and closes the wait dialog. It is called on the
     * first query reply, at the end of a save, and on every exit path.
     */
    private void cancelTimeout() {
        handler.removeMessages(TAG_RESP_TIMEOUT);
        handler.removeMessages(TAG_FINISH_DELAY);
        if (waitDialog != null) {
            waitDialog.cancel();
        }
    }

    private AlarmSettingInfo alarmSettingInfo;

    private RecordSettingVo recordSettingVo;

    private LinearLayout llRecInfo;

    private TextView tvLightType;

    private LinearLayout llRecSet;

    private LinearLayout llLightSet;

    /**
     * Type 0 edits the start time and type 1 edits the end time. The current value in minutes is
     * split into hour and minute, so 425 becomes 7:05. On confirm the choice is joined back, and
     * 7:05 is stored as 425.
     */
    private void showTimingSettingDialog(int type, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.StyleDimDialog);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        View view = LayoutInflater.from(AlarmSettingActivity.this).inflate(R.layout.dialog_activity_alarm_setting_timing, null);
        final TimePicker timePicker = view.findViewById(R.id.tp_timing);
        final TextView confirmButton = view.findViewById(R.id.btn_confirm);
        final TextView cancelButton = view.findViewById(R.id.btn_cancel);
        TextView tvTimeTitle = view.findViewById(R.id.tv_time_title);
        tvTimeTitle.setText(title);
        timePicker.setIs24HourView(true);

        // One-element arrays let the anonymous listeners below write the chosen hour and minute.
        final int[] hour = {0};
        final int[] min = {0};
        if (type == 0) {
            hour[0] = (int) (alarmSettingInfo.getStartTime() / 60);
            min[0] = (int) (alarmSettingInfo.getStartTime() % 60);
        } else if (type == 1) {
            hour[0] = (int) (alarmSettingInfo.getEndTime() / 60);
            min[0] = (int) (alarmSettingInfo.getEndTime() % 60);
        }
        if (hour[0] < 0) {
            hour[0] = 0;
        }
        if (min[0] < 0) {
            min[0] = 0;
        }
        timePicker.setCurrentHour(hour[0]);
        timePicker.setCurrentMinute(min[0]);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hour[0] = timePicker.getCurrentHour();
                min[0] = timePicker.getCurrentMinute();
                if (type == 0) {
                    String startTime = String.format("%02d", hour[0]) + ":" + String.format("%02d", min[0]);
                    tvStartTime.setText(startTime);
                    alarmSettingInfo.setStartTime(hour[0] * 60 + min[0]);
                } else if (type == 1) {
                    String endTime = String.format("%02d", hour[0]) + ":" + String.format("%02d", min[0]);
                    tvEndTime.setText(endTime);
                    alarmSettingInfo.setEndTime(hour[0] * 60 + min[0]);
                }

                showTipNextDay();

                // cancel() also fires the cancel listener, so the field colors are reset after
                // both confirm and cancel.
                dialog.cancel();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tvStartTime.setTextColor(Color.parseColor("#AAAAAA"));
                tvEndTime.setTextColor(Color.parseColor("#AAAAAA"));
                tvTipNextDay.setTextColor(Color.parseColor("#AAAAAA"));
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves key handling, including back, to the dialog's default
                // behavior.
                return false;
            }
        });
        // The window is adjusted after show(): it sits at the bottom of the screen, matches the
        // screen width, and then receives the custom content view.
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        DisplayMetrics d = new DisplayMetrics(); // 获取屏幕尺寸
        getWindowManager().getDefaultDisplay().getMetrics(d);
        layoutParams.width = d.widthPixels; // 设置dialog宽度为屏幕的宽度
        window.setAttributes(layoutParams);
        window.setWindowAnimations(R.style.Anim_bottom_dialog);
        dialog.setContentView(view);
    }

    /**
     * The next-day tip shows whenever the end is not after the start. For example, 22:00 (1320) to
     * 06:00 (360) shows it, and equal times (all day) show it too.
     */
    private void showTipNextDay() {
        if (alarmSettingInfo.getEndTime() <= alarmSettingInfo.getStartTime()) {
            tvTipNextDay.setVisibility(View.VISIBLE);
        } else {
            tvTipNextDay.setVisibility(View.GONE);
        }
    }

    /**
     * Mode goes in arg1. After 15 seconds without cancelTimeout, the handler shows a timeout
     * toast, and mode 1 also closes the screen.
     */
    private void initTimeout(int mode) {
        showWaitDialog();
        Message msg = Message.obtain();
        msg.what = TAG_RESP_TIMEOUT;
        msg.arg1 = mode;
        handler.sendMessageDelayed(msg, 15 * 1000);
    }

    private AlertDialog waitDialog;

    private void showWaitDialog() {
        // A new dialog replaces the reference on each call, and cancelTimeout cancels only the one
        // held here.
        waitDialog = new AlertDialog.Builder(this, R.style.StyleUnDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal, null);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        waitDialog.setContentView(view);
    }

    private AvClient.AvClientCallback avClientCallback = new AvClient.AvClientCallback() {
        @Override
        public void commandCallback(String uid, int command, byte[] data, Object object) {
            switch (command) {
                // Command 27 closes the screen at once. The toast is skipped when the screen is
                // already paused and closing.
                case 27:
                    cancelTimeout();
                    if (!isPause) {
                        App.showToast(getString(R.string.LiveViewLanguage43));
                    }
                    finish();
                    break;
                case 103://读取警报设置
                    if (object != null) {
                        cancelTimeout();
                        // The reply object replaces the edit object created in initData, so later
                        // edits and the save work on the device's own values.
                        alarmSettingInfo = (AlarmSettingInfo) object;
                        displayAlarmSetting(alarmSettingInfo);
                    }
                    break;
                case 105://警报设置结果
                    if (data != null && data.length > 0) {
                        doAfterSet(data[0]);
                    }
                    break;
                case 107://读取录像设置
                    if (object != null) {
                        recordSettingVo = (RecordSettingVo) object;
                        displayRecordSetting(recordSettingVo);
                        App.getInstance().saveRecordMode(SettingActivity.client.getUid(), recordSettingVo.getMode());
                    }
                    // The wait is cancelled here even without data. Whichever of 103 or 107
                    // arrives first ends the load timeout.
                    cancelTimeout();
                    break;
                case 109:
                case 137://设置录像
                    if (data != null && data.length > 0) {
                        if (data[0] == 0x01) {
                            // On a successful set, the new mode is also saved in App under the
                            // client's uid, as the 107 read does.
                            App.getInstance().saveRecordMode(SettingActivity.client.getUid(), recordSettingVo.getMode());
                        }
                        doAfterSet(data[0]);
                    }
                    break;
                case 223://读取灯光设置
                    // The 223 reply does not cancel the load timeout. Only 103 or 107 does that.
                    irInfo = data;
                    displayLightSetting();
                    break;
                case 225://灯光设置结果
                    if (data != null && data.length > 0) {
                        doAfterSet(data[0]);
                    } else {
                        doAfterSet(0x00);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void clientResultCallBack(String uid, int result) {

        }
    };

    /**
     * Built on the creating thread, so its messages run on the UI thread. Returning false has no
     * effect here because the handler has no handleMessage override.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isDestroy) {
                return false;
            }
            switch (msg.what) {
                case TAG_RESP_TIMEOUT:
                    if (waitDialog != null) {
                        waitDialog.cancel();
                    }
                    App.showToast(getString(R.string.AlarmSettingViewLanguage16));
                    if (msg.arg1 == 1) {
                        finish();
                    }
                    break;
                case TAG_FINISH_DELAY:
                    finish();
                    break;
                default:
                    break;
            }
            return false;
        }
    });
}
