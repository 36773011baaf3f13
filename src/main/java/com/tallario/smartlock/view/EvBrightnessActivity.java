/*
 * Android screen for choosing a device's EV brightness with a seek bar. It reads a JSON int array
 * and a uid from the intent. Each seek bar move is stored in the view model as an absolute value,
 * and the LiveData observer redraws the target label and the preview image brightness. When the
 * user lets go of the thumb, a changed value is sent through the presenter, and the presenter's
 * result callback commits it to the stored target and shows a toast.
 */
package com.tallario.smartlock.view;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.Gson;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.dialog.WaitDialogFragment;
import com.tallario.smartlock.mvp.contract.EvBrightnessContract;
import com.tallario.smartlock.mvp.presenter.EvBrightnessPresenter;
import com.tallario.smartlock.view_model.EvBrightnessViewModel;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.Locale;

public class EvBrightnessActivity extends AppCompatActivity implements EvBrightnessContract.View, View.OnClickListener{
    private EvBrightnessViewModel viewModel;
    private EvBrightnessPresenter presenter;
    private int[] evInfo;
    /**
     * Remembers the value sent, so the result callback can commit it; a second send before the
     * reply overwrites it.
     */
    private int sentEv;
    private String uid;
    private WaitDialogFragment waitDialog;
    private ImageFilterView ivShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ev_brightness);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        initView();
    }

    private void initView(){
        // evInfo: [min, max, current, target]
        evInfo = new Gson().fromJson(getIntent().getStringExtra("ev_info"), int[].class);
        // Fewer than four entries closes the screen before any index is read.
        if(evInfo.length < 4){
            finish();
            return;
        }
        uid = getIntent().getStringExtra("uid");
        viewModel = ViewModelProviders.of(this).get(EvBrightnessViewModel.class);
        presenter = new EvBrightnessPresenter(this);

        SeekBar sb = findViewById(R.id.sb);
        ImageView ivRight = findViewById(R.id.iv_max);
        ImageView ivLeft = findViewById(R.id.iv_mini);
        TextView tvLeft = findViewById(R.id.tv_mini);
        TextView tvRight = findViewById(R.id.tv_max);
        TextView tvTarget = findViewById(R.id.tv_tip_ev_target);
        TextView tvCur = findViewById(R.id.tv_tip_ev_cur);
        ivShow = findViewById(R.id.iv_show);
        tvCur.setText(getStringText(R.string.NewLanguage102, evInfo[2]));
        tvTarget.setText(getStringText(R.string.NewLanguage103, evInfo[3]));
        tvLeft.setText(String.valueOf(evInfo[0]));
        tvRight.setText(String.valueOf(evInfo[1]));
        // The seek bar starts at zero, so the range is shifted by min: with min -3, max 3 and
        // target 1, max becomes 6 and progress 4.
        sb.setMax(evInfo[1] - evInfo[0]);
        sb.setProgress(evInfo[3] - evInfo[0]);
        setIvShowBrightness(evInfo[3]);
        // The listener is attached after setProgress, so the initial progress is not posted to the
        // view model.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Turns zero-based progress back into the absolute EV value before storing it.
                viewModel.setProgressData(progress + evInfo[0]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // If the thumb is released without any recorded change, getValue is null and
                // String.valueOf gives "null", so temp keeps the committed target and nothing is
                // sent.
                Integer progress = viewModel.getProgressData().getValue();
                String value = String.valueOf(progress);
                int temp = evInfo[3];
                if(!TextUtils.isEmpty(value) && !"null".equals(value)){
                    try {
                        temp = Integer.valueOf(value);
                    }catch (NumberFormatException e){
                    }
                }
                // Skips the request when the chosen value equals the committed target.
                if(evInfo[3] == temp){
                    return;
                }
                if(presenter != null){
                    sentEv = temp;
                    presenter.setEvBrightness(uid, temp);
                }
            }
        });
        viewModel.getProgressData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                tvTarget.setText(getStringText(R.string.NewLanguage103, integer));
                setIvShowBrightness(integer);
            }
        });
        ivRight.setOnClickListener(this);
        ivLeft.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    private void setIvShowBrightness(int progress){
        try {
            // This works out to 1 - 0.5 * fraction of the range, so min gives full brightness 1.0
            // and max gives 0.5; with min 0, max 10 and progress 4 it is 1.5 - (0.2 + 0.5) = 0.8.
            float brightness = 1.5f - (0.5f * (progress - evInfo[0]) / (evInfo[1] - evInfo[0]) + 0.5f);
            ivShow.setBrightness(brightness);
        }catch (Exception e){
            System.out.println(e.getMessage());
        }
    }

    /**
     * 获取带颜色的文字
     */
    private SpannableStringBuilder getStringText(int strRes, int value){
        // The label and value are joined by a full-width colon, and the span colors everything
        // after that colon, which is the number.
        String text = String.format(Locale.getDefault(), "%s：%d", getString(strRes), value);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ColorTheme)),
                text.indexOf("：") + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(presenter != null){
            // Lets the presenter drop its view reference, so results arriving later do not touch a
            // destroyed activity.
            presenter.destoryView();
        }
    }

    @Override
    public void showWaitDailog() {
        if(waitDialog == null){
            waitDialog = new WaitDialogFragment();
        }
        // One dialog instance is reused, and it is set non-cancelable each time, so the user
        // cannot dismiss it while waiting.
        waitDialog.setCancelable(false);
        waitDialog.show(getSupportFragmentManager(), "waiting");
    }

    @Override
    public void closeWaitDailog() {
        if(waitDialog != null){
            waitDialog.dismiss();
        }
    }


    @Override
    public void doSetEvBrightnessResult(boolean status) {
        if(status){
            // Commits the sent value so later releases are compared against the new target.
            evInfo[3] = sentEv;
            App.showToast(getString(R.string.ShareSettingViewLanguage17));
        }else {
            App.showToast(getString(R.string.ModifyDevNameLanguage6));
        }
    }


    @Override
    public void onClick(View view) {
        // Only the back button takes any action here.
        if(view.getId() == R.id.btn_back){
            finish();
        }
    }
}
