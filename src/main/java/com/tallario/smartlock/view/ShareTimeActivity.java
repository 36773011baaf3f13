/*
 * Edits a daily time window held as minutes since midnight, received in the "startTime" and
 * "endTime" extras and returned the same way on save. Tapping either time highlights it and opens
 * a 24-hour TimePicker dialog anchored to the bottom of the screen and preloaded with that value.
 * Confirming writes the picked time into the field and its label. showTipNextDay shows the
 * next-day note whenever the end is not after the start; it runs on load and after each confirm.
 * Any way of closing the dialog resets the highlight colours.
 */
package com.tallario.smartlock.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tallario.smartlock.R;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

public class ShareTimeActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle , tvSave , tvNextDay;
    private Button btnBack ;
    private TextView tvStartTime ;
    private TextView tvEndTime ;
    private LinearLayout ltStartTime , ltEndTime;

    /**
     * Minutes since midnight; after an edit each value lies between 0 and 1439, for example 9:30
     * is 570.
     */
    private long startTime = 0 , endTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_time);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true).applyStatusBar();
        initView();
        initEvent();
    }

    private void initView() {
        startTime = getIntent().getLongExtra("startTime",0);
        endTime = getIntent().getLongExtra("endTime",0);
        // An incoming end of 1440 (24:00) is shown and kept as 0 (00:00); with any start of 0 or
        // more, this makes the next-day note appear.
        if(endTime == 1440) {
            endTime = 0;
        }
        tvTitle = (TextView)findViewById(R.id.tv_title);
        tvSave = (TextView)findViewById(R.id.tv_confirm);
        tvNextDay = (TextView)findViewById(R.id.tv_tip_next_day);
        btnBack = (Button)findViewById(R.id.btn_back);
        tvStartTime = (TextView)findViewById(R.id.tv_start_time);
        ltStartTime = (LinearLayout)findViewById(R.id.lt_start_time);
        ltEndTime = (LinearLayout)findViewById(R.id.lt_end_time);
        tvEndTime = (TextView)findViewById(R.id.tv_end_time);
        tvTitle.setText(R.string.ShareSettingViewLanguage5);
        // The next-day note is shown in parentheses.
        tvNextDay.setText("("+getString(R.string.ShareSettingViewLanguage8)+")");
        tvSave.setText(R.string.ModifyDevNameLanguage5);
        tvStartTime.setText(longConvertToString(startTime));
        tvEndTime.setText(longConvertToString(endTime));
        showTipNextDay();
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvStartTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);
        ltStartTime.setOnClickListener(this);
        ltEndTime.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            // Returns both values in minutes whether or not they were edited; the back button
            // finishes without setting a result.
            case R.id.tv_confirm:
                Intent intent = new Intent();
                intent.putExtra("startTime",startTime);
                intent.putExtra("endTime",endTime);
                this.setResult(RESULT_OK , intent);
                finish();
                break;
            case R.id.tv_start_time:
            case R.id.lt_start_time:
                tvStartTime.setTextColor(getResources().getColor(R.color.red));
                tvEndTime.setTextColor(Color.parseColor("#AAAAAA"));
                tvNextDay.setTextColor(Color.parseColor("#AAAAAA"));
                showTimingSettingDialog(0,getString(R.string.ShareSettingViewLanguage6));
                break;
            case R.id.tv_end_time:
            case R.id.lt_end_time:
                tvStartTime.setTextColor(Color.parseColor("#AAAAAA"));
                tvEndTime.setTextColor(getResources().getColor(R.color.red));
                tvNextDay.setTextColor(getResources().getColor(R.color.red));
                showTimingSettingDialog(1,getString(R.string.ShareSettingViewLanguage7));
                break;
        }
    }

    /**
     * Splits minutes into zero-padded hours and minutes: 570 becomes "09:30" and 5 becomes
     * "00:05".
     */
    private String longConvertToString(long time) {
        return String.format("%02d", time/60)+":"+String.format("%02d", time%60);
    }

    /**
     * type 0 edits the start and type 1 the end; any other value opens the picker at 00:00 and
     * changes nothing on confirm.
     */
    private void showTimingSettingDialog(final int type , String title) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.StyleDimDialog);
        dialogBuilder.setCancelable(false);
        final AlertDialog dialog = dialogBuilder.create();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_activity_alarm_setting_timing,null);
        TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.tp_timing);
        TextView tvConfirm = (TextView) dialogView.findViewById(R.id.btn_confirm);
        TextView tvCancel = (TextView) dialogView.findViewById(R.id.btn_cancel);
        TextView tvTimeTitle = (TextView)dialogView.findViewById(R.id.tv_time_title);
        tvTimeTitle.setText(title);
        timePicker.setIs24HourView(true);
        // One-element arrays let the anonymous confirm listener write these values even though the
        // variables are final.
        final int hours[] = {0};
        final  int minutes[] = {0};
        if(type == 0) {
            hours[0] = (int) (startTime / 60);
            minutes[0] = (int)(startTime%60);
        } else if(type == 1) {
            hours[0] = (int) (endTime / 60);
            minutes[0] = (int)(endTime%60);
        }

        // A negative stored value, such as a negative extra, opens the picker at 0 instead.
        hours[0] = hours[0] < 0 ? 0:hours[0];
        minutes[0] = minutes[0] < 0 ? 0:minutes[0];
        timePicker.setCurrentHour(hours[0]);
        timePicker.setCurrentMinute(minutes[0]);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In 24-hour view the picker gives an hour from 0 to 23 and a minute from 0 to 59,
                // so the stored value stays between 0 and 1439.
                hours[0] = timePicker.getCurrentHour();
                minutes[0] = timePicker.getCurrentMinute();
                if(type == 0) {
                    tvStartTime.setText(String.format("%02d", hours[0])+":"+String.format("%02d",minutes[0]));
                    // For example, 22:15 is stored as 22*60+15 = 1335.
                    startTime = hours[0]*60+minutes[0];
                } else if(type == 1) {
                    tvEndTime.setText(String.format("%02d", hours[0])+":"+String.format("%02d",minutes[0]));
                    endTime = hours[0]*60+minutes[0];
                }
                // Recomputed after each confirm so the note follows the new pair; for example,
                // start 1335 with end 360 (06:00) shows it.
                showTipNextDay();
                // cancel() also runs the OnCancelListener below, which restores the grey colours
                // after a confirm as well.
                dialog.cancel();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        // A tap outside the dialog also cancels it through the same listener.
        dialog.setCanceledOnTouchOutside(true);  //设置点击屏幕外取消窗口
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Returning false leaves key handling to the dialog itself.
                return false;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                tvStartTime.setTextColor(Color.parseColor("#AAAAAA"));
                tvEndTime.setTextColor(Color.parseColor("#AAAAAA"));
                tvNextDay.setTextColor(Color.parseColor("#AAAAAA"));
            }
        });
        dialog.show();
        // Window settings are applied after show(): the dialog is anchored to the bottom,
        // stretched to the full screen width and given the bottom-sheet animation.
        Window window = dialog.getWindow();
        if(window == null){ return;}
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        params.width = dm.widthPixels;
        window.setAttributes(params);
        window.setWindowAnimations(R.style.Anim_bottom_dialog);
        dialog.setContentView(dialogView);
    }

    private void showTipNextDay() {
        // Equal times also count as running into the next day, for example 08:00 to 08:00.
        if(endTime <= startTime) {
            tvNextDay.setVisibility(View.VISIBLE);
        } else {
            tvNextDay.setVisibility(View.GONE);
        }
    }
}
