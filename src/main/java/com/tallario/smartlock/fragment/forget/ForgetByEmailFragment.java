/*
 * Lets the user reset a password with an email address, a code mailed to that address and a new
 * password. Tapping the code link disables it, checks the address and asks the server to send a
 * code; on success a 60-second countdown keeps the link locked and shows the seconds left. Tapping
 * OK disables the button, validates all three fields, shows a blocking wait dialog and sends the
 * reset request. Each validation failure and each server reply enables the button again. Both
 * requests are bound to the fragment's DESTROY event, and the timer is cancelled when the view is
 * destroyed.
 */
package com.tallario.smartlock.fragment.forget;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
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
import com.tallario.smartlock.utils.Utils;
import com.trello.rxlifecycle3.android.FragmentEvent;
import com.trello.rxlifecycle3.components.support.RxFragment;

import java.util.Locale;

/**
 * 通过邮箱找回方式
 */
public class ForgetByEmailFragment extends RxFragment implements View.OnClickListener {
    private ImageView ivBack;
    private EditText etAccount;
    private EditText etPassword;
    private EditText etCode;
    private TextView tvCaptcha;
    private Button btnOk;

    /**
     * Only one countdown runs at a time; startTimer cancels any earlier one before creating the
     * next.
     */
    private CountDownTimer countDownTimer;
    /**
     * Created on first use and reused for later requests.
     */
    private WaitDialogFragment waitDialog;

    public ForgetByEmailFragment() {
        super(R.layout.fragmnet_forget_by_email);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivBack = view.findViewById(R.id.iv_back);
        etAccount = view.findViewById(R.id.et_account);
        etPassword = view.findViewById(R.id.et_password);
        etCode = view.findViewById(R.id.et_code);
        tvCaptcha = view.findViewById(R.id.tv_captcha);
        btnOk = view.findViewById(R.id.btn_ok);
        ivBack.setOnClickListener(this);
        tvCaptcha.setOnClickListener(this);
        btnOk.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // Stops further ticks once the layout is gone, so a rebuilt view starts with no
            // countdown.
            countDownTimer = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            }
            case R.id.tv_captcha: {
                // Disabled before the request so repeated taps cannot send several code requests;
                // handlerRequestCode enables it again on every exit.
                setViewOnClickEnable(tvCaptcha, false);
                // 邮箱验证码
                handlerRequestCode();
                break;
            }
            case R.id.btn_ok: {
                // 确定
                setViewOnClickEnable(btnOk, false);
                doOk();
                break;
            }
        }
    }

    /**
     * 确定
     */
    private void doOk() {
        // All three values are trimmed, so leading or trailing spaces never reach the server as
        // part of the password.
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String code = etCode.getText().toString().trim();
        if (account.isEmpty()) {
            setViewOnClickEnable(btnOk, true);
            App.showToast(getString(R.string.RegisterViewLanguage9));
            return;
        }

        if (password.isEmpty()) {
            setViewOnClickEnable(btnOk, true);
            App.showToast(getString(R.string.RegisterViewLanguage8));
            return;
        }
        // Length is counted after trimming: 8 to 16 characters pass, so a 7-character or a
        // 17-character password is rejected.
        if (password.length() < 8 || password.length() > 16) {
            setViewOnClickEnable(btnOk, true);
            App.showToast(getString(R.string.RegisterViewLanguage27));
            return;
        }

        if (code.isEmpty()) {
            setViewOnClickEnable(btnOk, true);
            App.showToast(getString(R.string.RegisterViewLanguage33));
            return;
        }

        // The address format is checked only after every field is filled, so an empty field is
        // reported before a bad address.
        if (Utils.isEmailRight(account)) {
            showWaitDialog();
            setViewOnClickEnable(btnOk, false);
            // Arguments go as address, code, then password; bindUntilEvent(DESTROY) ends the
            // request's stream when the fragment is destroyed.
            WXDoorbellAPI.getAPIInstance().modifyPasswordByEmail(account, code, password, bindUntilEvent(FragmentEvent.DESTROY), result -> {
                closeWaitDailog();
                // The reply is a plain string: "success" finishes the activity, "code error"
                // reports a wrong code, and anything else gives a general failure message.
                if ("success".equals(result)) {
                    App.showToast(getString(R.string.ForgetViewLanguage16));
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else if ("code error".equals(result)) {
                    App.showToast(getString(R.string.ForgetViewLanguage15));
                } else {
                    App.showToast(getString(R.string.tips21));
                }
                // Runs on every reply, success included, so the button never stays disabled after
                // a response.
                setViewOnClickEnable(btnOk, true);
            });
        } else {
            setViewOnClickEnable(btnOk, true);
            App.showToast(getString(R.string.RegisterViewLanguage12));
        }
    }

    /**
     * 处理获取验证码业务
     */
    private void handlerRequestCode() {
        String account = etAccount.getText().toString().trim();
        if (account.isEmpty()) {// 账号为空
            App.showToast(getString(R.string.ForgetViewLanguage3));
            setViewOnClickEnable(tvCaptcha, true);
            return;
        }
        // A non-email account is rejected locally with the same message the server's "email error"
        // reply produces.
        if (RegisterVo.isEmail(account)) {// 邮箱账号
            WXDoorbellAPI.getAPIInstance().getCodeByEmail(account, bindUntilEvent(FragmentEvent.DESTROY), (result) -> {
                setViewOnClickEnable(tvCaptcha, true);
                if ("success".equals(result)) {
                    // The link was enabled just above, but the timer's first tick comes almost at
                    // once and disables it again for the countdown.
                    startTimer();
                    App.showToast(getString(R.string.ForgetViewLanguage4));
                } else if ("email error".equals(result)) {
                    App.showToast(getString(R.string.RegisterViewLanguage12));
                } else {
                    App.showToast(getString(R.string.tips20));
                }
            });
        } else {
            setViewOnClickEnable(tvCaptcha, true);
            App.showToast(getString(R.string.RegisterViewLanguage12));
        }
    }

    /**
     * 启动计时器
     */
    private void startTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // 60 000 ms in total with a tick every 1000 ms; the label shows whole seconds by integer
        // division, so 59 400 ms left shows "59s".
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (tvCaptcha != null) {
                    setViewOnClickEnable(tvCaptcha, false);
                    tvCaptcha.setText(String.format(Locale.getDefault(), "%ds", millisUntilFinished / 1000));
                    tvCaptcha.setTextColor(Color.parseColor("#999999"));
                }
            }

            @Override
            public void onFinish() {
                if (tvCaptcha != null) {
                    // The countdown ends with the link enabled again under its retry label and
                    // theme color.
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
     * 显示等待对话框
     */
    private void showWaitDialog() {
        if (waitDialog == null) {
            waitDialog = new WaitDialogFragment();
        }
        // Not cancelable, so the user cannot dismiss it during the request; only closeWaitDailog
        // removes it.
        waitDialog.setCancelable(false);
        waitDialog.show(getChildFragmentManager(), WaitDialogFragment.class.getSimpleName());
    }

    /**
     * 关闭等待对话框
     */
    public void closeWaitDailog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    /**
     * 控制View是否开启事件
     *
     * @param v        View
     * @param clickAble 是否开启事件
     */
    private void setViewOnClickEnable(View v, boolean clickAble) {
        // Both flags are set together, so the view's enabled look and its clickability always
        // agree.
        v.setClickable(clickAble);
        v.setEnabled(clickAble);
    }

}
