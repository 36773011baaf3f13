/*
 * Lets the user reset a password with a phone number, an SMS code and a new password, with a
 * selectable calling code. The area label opens PhoneCodeActivity, and the chosen code comes back
 * as a broadcast that the receiver stores in selectCode and shows as "+code". The code link sends
 * the number and selectCode to the server and starts a 60-second countdown on success. OK
 * validates the fields, shows a wait dialog and submits the reset. Both requests are bound to the
 * fragment's DESTROY event, and another button asks the host activity to show the email variant.
 */
package com.tallario.smartlock.fragment.forget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.view.MyFragmentActivity;
import com.tallario.smartlock.view.PhoneCodeActivity;
import com.trello.rxlifecycle3.android.FragmentEvent;
import com.trello.rxlifecycle3.components.support.RxFragment;

import java.util.Locale;

/**
 * 忘记密码 - 通过手机号找回方式
 */
public class ForgetByPhoneFragment extends RxFragment implements View.OnClickListener {
    private ImageView ivFinish;
    private TextView tvPhoneArea;
    private EditText etAccount;
    private EditText etPassword;
    private EditText etCode;
    private TextView tvCaptcha;
    private Button btnOk;
    private Button btnForgetByEmail;

    /**
     * Only one countdown runs at a time; startTimer cancels the earlier one before creating
     * another.
     */
    private CountDownTimer countDownTimer;

    /**
     * Calling code used until one is picked; shown as "+86" and sent as the string "86".
     */
    private int selectCode = 86;
    /**
     * Updates both the stored calling code and its label, so the next code request uses the newly
     * chosen value.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.tallario.smartlock.api.ACTION_REGISTER_PHONE_CODE_BACK".equals(intent.getAction())) {
                int phoneCode = intent.getIntExtra("phone_code", -1);
                // -1 means the extra was absent, and the current code is kept.
                if (phoneCode != -1) {
                    selectCode = phoneCode;
                    tvPhoneArea.setText(String.format(Locale.getDefault(), "+%d", selectCode));
                }
            }
        }
    };
    /**
     * Created on first use and reused for later submissions.
     */
    private WaitDialogFragment waitDialog;

    public ForgetByPhoneFragment() {
        super(R.layout.fragmnet_forget_by_phone);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // Paired with the unregister in onDestroy; registering here rather than in onResume
            // lets the fragment receive the choice made in PhoneCodeActivity while it is paused
            // behind it.
            getActivity().registerReceiver(receiver, getFilter());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivFinish = view.findViewById(R.id.iv_finish);
        tvPhoneArea = view.findViewById(R.id.tv_phone_area);
        etAccount = view.findViewById(R.id.et_account);
        etPassword = view.findViewById(R.id.et_password);
        etCode = view.findViewById(R.id.et_code);
        tvCaptcha = view.findViewById(R.id.tv_captcha);
        btnOk = view.findViewById(R.id.btn_ok);
        btnForgetByEmail = view.findViewById(R.id.btn_forget_by_email);

        ivFinish.setOnClickListener(this);
        tvPhoneArea.setOnClickListener(this);
        tvCaptcha.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        btnForgetByEmail.setOnClickListener(this);

        // Refills the label from selectCode so a rebuilt view shows the code picked earlier
        // instead of the layout's default text.
        tvPhoneArea.setText(String.format(Locale.getDefault(), "+%d", selectCode));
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
            case R.id.iv_finish: {
                if (getActivity() != null) {
                    // Finishes the whole activity, whereas the email variant's back button only
                    // pops the back stack.
                    getActivity().finish();
                }
                break;
            }
            case R.id.tv_phone_area: {// 选择手机区号
                Intent intent = new Intent(getContext(), PhoneCodeActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn_forget_by_email: {
                // The cast requires the host to be MyFragmentActivity; both arguments pass to its
                // switchFragment unchanged.
                if (getActivity() != null) {
                    ((MyFragmentActivity) getActivity()).switchFragment(4, true);
                }
                break;
            }
            case R.id.tv_captcha: {
                // Disabled before the request so repeated taps cannot send several code requests;
                // doHandlerCaptcha enables it again on every exit.
                setViewOnClickEnable(tvCaptcha, false);
                doHandlerCaptcha();
                break;
            }
            case R.id.btn_ok: {// 提交
                setViewOnClickEnable(btnOk, false);
                doOK();
                break;
            }
        }
    }

    /**
     * 提交
     */
    private void doOK() {
        // All three values are trimmed before any check or request.
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String code = etCode.getText().toString().trim();
        if (account.isEmpty()) {
            setViewOnClickEnable(btnOk, true);
            App.showToast(getString(R.string.RegisterViewLanguage10));
            return;
        }
        if (password.isEmpty()) {
            setViewOnClickEnable(btnOk, true);
            App.showToast(getString(R.string.RegisterViewLanguage8));
            return;
        }
        // The same 8 to 16 character range as the email variant, measured after trimming, so 8
        // passes and 17 fails.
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
        // Reaching this point needs only non-empty fields and a password of valid length.
        showWaitDialog();
        // 重置密码
        WXDoorbellAPI.getAPIInstance().resetPasswordByPhone(account, password, code, bindUntilEvent(FragmentEvent.DESTROY), result -> {
            closeWaitDailog();
            // "success" finishes the activity, "code error" reports a wrong code, and any other
            // reply gives a general failure message.
            if ("success".equals(result)) {
                App.showToast(getString(R.string.ForgetViewLanguage16));
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else if ("code error".equals(result)) {// 验证码错误
                App.showToast(getString(R.string.ForgetViewLanguage15));
            } else {
                App.showToast(getString(R.string.tips21));
            }
            // Runs on every reply, success included, so the button never stays disabled after a
            // response.
            setViewOnClickEnable(btnOk, true);
        });
    }

    /**
     * 处理验证码
     */
    private void doHandlerCaptcha() {
        String account = etAccount.getText().toString().trim();
        if (account.isEmpty()) {
            App.showToast(getString(R.string.RegisterViewLanguage10));
            setViewOnClickEnable(tvCaptcha, true);
            return;
        }

        // A number that fails isPhoneRight only enables the link again, with no message.
        if (Utils.isPhoneRight(account)) {// 如果手机号合法
            // The calling code goes as its decimal string, so 86 is sent as "86".
            WXDoorbellAPI.getAPIInstance().resetPasswordPhoneCaptcha(account, String.valueOf(selectCode), bindUntilEvent(FragmentEvent.DESTROY), result -> {
                setViewOnClickEnable(tvCaptcha, true);
                if ("success".equals(result)) {
                    // The link was enabled just above, but the timer's first tick comes almost at
                    // once and disables it again for the countdown.
                    startTimer();
                    App.showToast(getString(R.string.RegisterViewLanguage34));
                } else if ("phone no exist".equalsIgnoreCase(result)) {// 手机号不存在
                    App.showToast("手机号不存在");
                } else {
                    App.showToast(getString(R.string.tips20));
                }
            });
        } else {// 如果手机号不合法
            setViewOnClickEnable(tvCaptcha, true);
        }
    }

    /**
     * 显示等待对话框
     */
    private void showWaitDialog() {
        if (waitDialog == null) {
            waitDialog = new WaitDialogFragment();
        }
        waitDialog.setCancelable(false);
        // Shown in the child fragment manager under the class's simple name; not cancelable, so
        // only closeWaitDailog removes it.
        waitDialog.show(getChildFragmentManager(), WaitDialogFragment.class.getSimpleName());
    }

    /**
     * 关闭等待对话框
     */
    private void closeWaitDailog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    /**
     * 启动倒计时器
     */
    private void startTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // 60 000 ms in total with a tick every 1000 ms; the label shows millisUntilFinished /
        // 1000, so 30 999 ms left shows "30s".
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

    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        // Admits only the picker's reply action, the one the receiver checks for.
        filter.addAction("com.tallario.smartlock.api.ACTION_REGISTER_PHONE_CODE_BACK");
        return filter;
    }
}
