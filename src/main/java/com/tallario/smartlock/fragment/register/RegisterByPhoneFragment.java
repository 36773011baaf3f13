/*
 * Registers an account by phone number. The user chooses a calling code, requests a verification
 * code for the number, then submits the number, password and code through WXDoorbellAPI. The
 * chosen calling code arrives through a broadcast receiver that is registered from onCreate to
 * onDestroy and updates selectCode and the area label. Input trimming, the password length rule of
 * 8 to 16, gating the register button on the agreement box, the wait dialog and the 60-second
 * resend countdown work as in the email fragment. One button asks the hosting MyFragmentActivity
 * to switch fragments.
 */
package com.tallario.smartlock.fragment.register;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.view.MyFragmentActivity;
import com.tallario.smartlock.view.PhoneCodeActivity;
import com.trello.rxlifecycle3.android.FragmentEvent;
import com.trello.rxlifecycle3.components.support.RxFragment;

import java.util.Locale;

public class RegisterByPhoneFragment extends RxFragment implements View.OnClickListener {

    /**
     * Holds the current calling code, which defaults to 86. The broadcast replaces it, and it is
     * sent as a decimal string with captcha requests.
     */
    private int selectCode = 86;
    // 控件
    private ImageView ivFinish;
    private TextView tvPhoneArea, tvAgreement, tvCaptcha;
    private EditText etAccount, etPassword, etCode;
    private Button btnRegisterByEmail, btnRegister;
    private CheckBox cbAgreement;

    private CountDownTimer countDownTimer;
    private WaitDialogFragment waitDialog;


    // 广播
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.tallario.smartlock.api.ACTION_REGISTER_PHONE_CODE_BACK".equals(intent.getAction())) {
                int phoneCode = intent.getIntExtra("phone_code", -1);
                if (phoneCode != -1) {
                    selectCode = phoneCode;
                    tvPhoneArea.setText(String.format(Locale.getDefault(), "+%d", selectCode));
                }
            }
        }
    };

    public RegisterByPhoneFragment() {
        super(R.layout.fragmnet_register_by_phone);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregistration in onDestroy, so the receiver keeps
        // listening even while no view exists. unregisterReceiver throws for a receiver that was
        // never registered, so the two calls must stay matched.
        if (getActivity() != null)
            getActivity().registerReceiver(receiver, getFilter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null)
            getActivity().unregisterReceiver(receiver);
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
        cbAgreement = view.findViewById(R.id.cb_agreement);
        tvAgreement = view.findViewById(R.id.tv_agreement);
        btnRegister = view.findViewById(R.id.btn_register);
        btnRegisterByEmail = view.findViewById(R.id.btn_register_by_email);

        ivFinish.setOnClickListener(this);
        tvPhoneArea.setOnClickListener(this);
        tvCaptcha.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        btnRegisterByEmail.setOnClickListener(this);

        // 设置是否禁止点击
        setViewOnClickEnable(btnRegister, cbAgreement.isChecked());
        // 复选框监听
        cbAgreement.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.getId() == R.id.cb_agreement) {
                setViewOnClickEnable(btnRegister, isChecked);
            }
        });
        tvAgreement.setText(PermissionUtils.getSpannableStringBuilder(String.format(getString(R.string.RegisterViewLanguage19), getString(R.string.app_name)), getContext()));
        tvAgreement.setHighlightColor(Color.parseColor("#00FFFFFF"));
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        // The field outlives the view, so a recreated view shows the last code received rather
        // than the default.
        tvPhoneArea.setText(String.format(Locale.getDefault(), "+%d", selectCode));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the countdown so it cannot update tvCaptcha after the view is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                // The button is disabled until validation fails or the API callback re-enables it,
                // which prevents double submission.
                setViewOnClickEnable(btnRegister, false);
                doRegister();
                break;
            case R.id.btn_register_by_email:
                if (getActivity() != null) {
                    ((MyFragmentActivity)getActivity()).switchFragment(3, true);
                }
                break;
            case R.id.iv_finish:
                if (getActivity() != null)
                getActivity().finish();
                break;
            case R.id.tv_captcha:
                doHandlerCaptcha();
                break;
            case R.id.tv_phone_area:
                // No result is read from this activity. selectCode changes only when the receiver
                // gets its broadcast.
                startActivity(new Intent(getContext(), PhoneCodeActivity.class));
                break;
        }
    }

    /**
     * 处理注册
     */
    private void doRegister() {
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String code = etCode.getText().toString().trim();

        // An empty number uses RegisterViewLanguage10, the message doHandlerCaptcha shows for the
        // same case.
        if (account.isEmpty()) {
            setViewOnClickEnable(btnRegister, true);
            App.showToast(getString(R.string.RegisterViewLanguage10));
            return;
        }

        if (password.isEmpty()) {
            setViewOnClickEnable(btnRegister, true);
            App.showToast(getString(R.string.RegisterViewLanguage8));
            return;
        }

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

        showWaitDialog();
        // RegisterVo receives the typed number with 1 as its last argument. selectCode goes only
        // with the captcha request, not with registration.
        RegisterVo vo = new RegisterVo(account, password, code, 1);
        // The callback is tied to the fragment's DESTROY event. It re-enables the button and
        // closes the dialog before choosing a message. "not applying" and "code error" share one
        // message, and unlisted statuses get the generic failure text.
        WXDoorbellAPI.getAPIInstance().registerByPhone(vo, bindUntilEvent(FragmentEvent.DESTROY), error -> {
            setViewOnClickEnable(btnRegister, true);
            closeWaitDailog();
            switch (error) {
                case "success":
                    App.showToast(getString(R.string.RegisterViewLanguage42));
                    Intent intent = new Intent();
                    // The account from the RegisterVo is handed back to the calling activity in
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
    }

    /**
     * 显示等待框
     */
    private void showWaitDialog() {
        if (waitDialog == null)
            waitDialog = new WaitDialogFragment();
        waitDialog.setCancelable(false);
        waitDialog.show(getChildFragmentManager(), WaitDialogFragment.class.getSimpleName());
    }

    /**
     * 关闭等待框
     */
    private void closeWaitDailog() {
        if (waitDialog != null)
            waitDialog.dismiss();
    }

    /**
     * 处理获取验证码
     */
    private void doHandlerCaptcha() {
        // The view is disabled up front so a second tap cannot send a duplicate request while this
        // one is pending.
        setViewOnClickEnable(tvCaptcha, false);
        String phone = etAccount.getText().toString().trim();
        if (phone.isEmpty()) {
            App.showToast(getString(R.string.RegisterViewLanguage10));
            setViewOnClickEnable(tvCaptcha, true);
            return;
        }

        // A number that fails Utils.isPhoneRight re-enables the view without a toast. A valid
        // number is sent with selectCode as a string, so 86 becomes "86".
        if (Utils.isPhoneRight(phone)) {
            requestRegisterPhoneCaptcha(phone, "" + selectCode);
        } else {
           setViewOnClickEnable(tvCaptcha, true);
        }
    }

    /**
     * 请求注册手机号验证码
     *
     * @param phone 账号
     * @param code 区号
     */
    private void requestRegisterPhoneCaptcha(String phone, String code) {
        WXDoorbellAPI.getAPIInstance().requestRegisterPhoneCaptcha(phone, code, bindUntilEvent(FragmentEvent.DESTROY), error -> {
            // A null status returns early and leaves the captcha view disabled. Every other
            // non-success branch turns it back on.
            if (error == null) return;
            switch (error) {
                case "success":
                    App.showToast(getString(R.string.RegisterViewLanguage34));
                    //开启定时器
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
                    App.showToast(getString(R.string.tips19));
                    setViewOnClickEnable(tvCaptcha, true);
                    break;
            }
        });
    }

    /**
     * 开启定时
     */
    private void startTimer() {
        // Cancels any earlier countdown so only one timer updates tvCaptcha.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (tvCaptcha != null) {
                    setViewOnClickEnable(tvCaptcha, false);
                    // Whole seconds come from integer division. For example, 30500 ms left shows
                    // as "30s".
                    tvCaptcha.setText(String.format(Locale.getDefault(), "%ds", millisUntilFinished / 1000));
                    tvCaptcha.setTextColor(Color.parseColor("#999999"));
                }
            }

            @Override
            public void onFinish() {
                if (tvCaptcha != null) {
                    // Restores the label and the theme color, and re-enables the view so a new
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

    private void setViewOnClickEnable(View view, boolean isEnable) {
        // Changes both flags together, so a disabled view neither takes taps nor reports itself as
        // enabled.
        view.setClickable(isEnable);
        view.setEnabled(isEnable);
    }

    /**
     * 获取广播的过滤器
     * @return 过滤器
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        // This action string must match the one checked in the receiver's onReceive, or selected
        // calling codes are never delivered.
        filter.addAction("com.tallario.smartlock.api.ACTION_REGISTER_PHONE_CODE_BACK");
        return filter;
    }
}
