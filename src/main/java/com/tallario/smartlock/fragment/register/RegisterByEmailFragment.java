/*
 * Collects an email address, password and verification code, checks them locally, and submits them
 * through WXDoorbellAPI to register an account by email. The captcha view requests a code for the
 * typed address. A "success" reply starts a 60-second countdown that keeps the view disabled until
 * it ends. The register button is enabled only while the agreement box is checked, and it is
 * disabled on each press until validation fails or the API callback runs. A successful
 * registration finishes the hosting activity with RESULT_OK and puts the username in the "user"
 * extra.
 */
package com.tallario.smartlock.fragment.register;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.dialog.WaitDialogFragment;
import com.tallario.smartlock.model.RegisterVo;
import com.tallario.smartlock.utils.PermissionUtils;
import com.trello.rxlifecycle3.android.FragmentEvent;
import com.trello.rxlifecycle3.components.support.RxFragment;

import java.util.Locale;

public class RegisterByEmailFragment extends RxFragment implements View.OnClickListener {

    private EditText etAccount, etPassword, etCode;
    private Button btnRegister;
    /**
     * Created on first use and then reused, so repeated submissions show the same dialog instance.
     */
    private WaitDialogFragment waitDialog;
    private TextView tvCaptcha, tvAgreement;
    /**
     * Replaced on each successful code request and cancelled in onDestroyView, so a countdown
     * never outlives the fragment's view.
     */
    private CountDownTimer countDownTimer;
    private CheckBox cbAgreement;

    public RegisterByEmailFragment() {
        super(R.layout.fragmnet_register_by_email);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView ivBack = view.findViewById(R.id.iv_back);
        etAccount = view.findViewById(R.id.et_account);
        etPassword = view.findViewById(R.id.et_password);
        etCode = view.findViewById(R.id.et_code);
        tvCaptcha = view.findViewById(R.id.tv_captcha);
        cbAgreement = view.findViewById(R.id.cb_agreement);
        tvAgreement = view.findViewById(R.id.tv_agreement);
        btnRegister = view.findViewById(R.id.btn_register);

        ivBack.setOnClickListener(this);
        tvCaptcha.setOnClickListener(this);
        btnRegister.setOnClickListener(this);

        // 设置是否禁止点击
        setViewOnClickEnable(btnRegister, cbAgreement.isChecked());
        // 复选框监听
        cbAgreement.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The listener is attached only to cbAgreement, so the id check passes for every
            // change and btnRegister simply follows the checked state.
            if (buttonView.getId() == R.id.cb_agreement) {
                setViewOnClickEnable(btnRegister, isChecked);
            }
        });
        // RegisterViewLanguage19 is formatted with the app name and turned into spannable text by
        // PermissionUtils. The LinkMovementMethod set below makes any clickable spans in that text
        // respond to taps.
        tvAgreement.setText(PermissionUtils.getSpannableStringBuilder(String.format(getString(R.string.RegisterViewLanguage19), getString(R.string.app_name)), getContext()));
        // The alpha byte 00 makes the highlight fully transparent, so pressing a link span shows
        // no colored flash.
        tvAgreement.setHighlightColor(Color.parseColor("#00FFFFFF"));
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops onTick and onFinish from touching tvCaptcha after the view is gone.
        // Nulling the field lets startTimer begin from a clean state.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            case R.id.tv_captcha:
                handlerRequestCode();
                break;
            case R.id.btn_register:
                // The button is disabled before validation to block double submission. Every early
                // return in doRegister, and the API callback, turn it back on.
                setViewOnClickEnable(btnRegister, false);
                doRegister();
                break;
        }
    }

    /**
     * 处理注册
     */
    private void doRegister() {
        // All inputs are trimmed, so a field of only spaces counts as empty and surrounding spaces
        // never reach the API.
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String code = etCode.getText().toString().trim();

        if (account.isEmpty()) {
            setViewOnClickEnable(btnRegister, true);
            App.showToast(getString(R.string.RegisterViewLanguage9));
            return;
        }

        if (password.isEmpty()) {
            setViewOnClickEnable(btnRegister, true);
            App.showToast(getString(R.string.RegisterViewLanguage8));
            return;
        }

        // The length is measured after trimming. For example, a 7-character password is rejected,
        // while 8 through 16 characters pass.
        if (password.length() < 8 || password.length() > 16) {
            setViewOnClickEnable(btnRegister, true);
            App.showToast(getString(R.string.RegisterViewLanguage27));
            return;
        }

        if (code.isEmpty()) {
            setViewOnClickEnable(btnRegister, true);
            App.showToast(getString(R.string.RegisterViewLanguage33));
            return;
        }

        // Only an address accepted by RegisterVo.isEmail is sent. Any other input re-enables the
        // button and shows RegisterViewLanguage12 instead.
        if (RegisterVo.isEmail(account)) {
            showWaitDialog();
            // The last argument is 2 here, where the phone fragment passes 1.
            RegisterVo vo = new RegisterVo(account, password, code, 2);

            // bindUntilEvent(DESTROY) disposes the request when the fragment is destroyed. The
            // callback receives a status string, and it closes the dialog and re-enables the
            // button before choosing a message.
            WXDoorbellAPI.getAPIInstance().registerByEmail(vo, bindUntilEvent(FragmentEvent.DESTROY), error -> {
                closeWaitDailog();
                setViewOnClickEnable(btnRegister, true);
                switch (error) {
                    case "success":
                        App.showToast(getString(R.string.RegisterViewLanguage42));
                        Intent intent = new Intent();
                        // The account from the RegisterVo is returned to the calling activity in
                        // the "user" extra.
                        intent.putExtra("user", vo.getUsername());
                        if (getActivity() != null) {
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        }
                        break;
                    case "error":
                        App.showToast(getString(R.string.tips21));
                        break;
                    // Both "already in use" replies share one message. "not applying" and "code
                    // error" share the code message, and any unlisted status falls to the generic
                    // failure text.
                    case "being used":
                    case "phone exist":
                        App.showToast(getString(R.string.RegisterViewLanguage41));
                        break;
                    case "not applying":
                    case "code error":
                        App.showToast(getString(R.string.ForgetViewLanguage15));
                        break;
                    default:
                        App.showToast(getString(R.string.RegisterViewLanguage14));
                        break;
                }
            });
        } else {
            setViewOnClickEnable(btnRegister, true);
            App.showToast(getString(R.string.RegisterViewLanguage12));
        }
    }

    /**
     * 处理请求验证码
     */
    private void handlerRequestCode() {
        // The view is disabled first so repeated taps cannot send duplicate requests. Each failure
        // path turns it back on, and success leaves it disabled for the countdown.
        setViewOnClickEnable(tvCaptcha, false);
        String account = etAccount.getText().toString().trim();
        if (account.isEmpty()) {
            App.showToast(getString(R.string.RegisterViewLanguage9));
            setViewOnClickEnable(tvCaptcha, true);
            return;
        }

        if (RegisterVo.isEmail(account)) {
            WXDoorbellAPI.getAPIInstance().requestRegisterEmailCaptcha(account, getString(R.string.app_name), bindUntilEvent(FragmentEvent.DESTROY), error -> {
                // A null status returns early, which leaves the captcha view disabled.
                if (error == null) return;
                switch (error) {
                    case "success":
                        App.showToast(getString(R.string.RegisterViewLanguage34));
                        // 开启定时器
                        startTimer();
                        break;
                    case "error":
                        App.showToast(getString(R.string.tips21));
                        setViewOnClickEnable(tvCaptcha, true);
                        break;
                    case "being used":
                    case "phone exist":
                        App.showToast(getString(R.string.RegisterViewLanguage41));
                        setViewOnClickEnable(tvCaptcha, true);
                        break;
                    case "not applying":
                        App.showToast(getString(R.string.ForgetViewLanguage15));
                        setViewOnClickEnable(tvCaptcha, true);
                        break;
                    default:
                        App.showToast(getString(R.string.tips20));
                        setViewOnClickEnable(tvCaptcha, true);
                        break;
                }
            });
        } else {
            setViewOnClickEnable(tvCaptcha, true);
            App.showToast(getString(R.string.RegisterViewLanguage12));
        }
    }

    /**
     * 开启定时
     */
    private void startTimer() {
        // Any running countdown is cancelled first, so two timers never write to the same view.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // The countdown runs for 60000 ms with a 1000 ms interval, which gives roughly one tick
        // per second for a minute.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (tvCaptcha != null) {
                    setViewOnClickEnable(tvCaptcha, false);
                    // Integer division truncates the remaining time. For example, 59999 ms left
                    // shows as "59s".
                    tvCaptcha.setText(String.format(Locale.getDefault(), "%ds", millisUntilFinished / 1000));
                    tvCaptcha.setTextColor(Color.parseColor("#999999"));
                }
            }

            @Override
            public void onFinish() {
                if (tvCaptcha != null) {
                    // Restores the label and the theme color, and re-enables the view so another
                    // code can be requested.
                    tvCaptcha.setText("重新获取");
                    tvCaptcha.setTextColor(getResources().getColor(R.color.ColorTheme));
                    setViewOnClickEnable(tvCaptcha, true);
                }
                cancel();
            }
        };
        countDownTimer.start();
    }

    /**
     * 显示等待框
     */
    private void showWaitDialog() {
        if (waitDialog == null)
            waitDialog = new WaitDialogFragment();
        // A non-cancelable dialog cannot be dismissed by back press or an outside touch while a
        // request is pending. Only closeWaitDailog removes it.
        waitDialog.setCancelable(false);
        waitDialog.show(getChildFragmentManager(), WaitDialogFragment.class.getSimpleName());
    }

    /**
     * 关闭等待框
     */
    public void closeWaitDailog() {
        if (waitDialog != null)
            waitDialog.dismiss();
    }

    /**
     * 设置是否可点击
     *
     * @param view 控件
     * @param isEnable 是否可点击
     */
    private void setViewOnClickEnable(View view, boolean isEnable) {
        // Sets both flags, so the view ignores taps and also reports itself as disabled.
        view.setClickable(isEnable);
        view.setEnabled(isEnable);
    }
}
