/*
 * Second step of account deletion: it proves ownership of the bound phone or email with a one-time
 * code, then removes the account. The "type" extra chooses which contact is used. A code request
 * starts a 60-second resend countdown that the handler drives one message per second, and a
 * broadcast can change the area code sent with that request. Confirming the dialog shows a wait
 * dialog that cannot be cancelled and calls the server. On success the local cache is cleared,
 * then the handler wipes the stored credentials and login state and restarts the app at the login
 * screen in a fresh task.
 */
package com.tallario.smartlock.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.db.UserDataBase;
import com.tallario.smartlock.model.UserInfo;
import com.tallario.smartlock.utils.CacheClearManager;
import com.tallario.smartlock.utils.Utils;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

public class DeleteAccount2Activity extends RxAppCompatActivity implements View.OnClickListener {
    private Button btnBack;
    private TextView tvTitle;
    private Button btNext;
    private TextView tvBindingInfo;
    private EditText etCode;
    private TextView tvGetCode;
    private TextView tvInfo;
    private TextView tvContent;
    /**
     * Holds the single current wait dialog. showWaitDialog, cancelWaitDialog and onDestroy all
     * work on it, and each new one replaces the previous one.
     */
    public AlertDialog waitDialog = null;
    /**
     * Only the value "email" selects the email path; any other value, including a missing extra,
     * falls through to the phone path.
     */
    private String type;
    private TextView tvPhoneArea;
    /**
     * Area code sent with the code request. It starts at 86 and is replaced whenever the receiver
     * gets a broadcast carrying a "phone_code" extra.
     */
    private int selectCode = 86;
    private LinearLayout llPhoneArea;
    private UserInfo vo;
    /**
     * The unmasked phone number or email, sent as the identifier in both the code request and the
     * delete request. The screen shows the phone masked, but this field holds the full value.
     */
    private String userData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account2);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(-1))
                .light(true)
                .applyStatusBar();

        // Registered here and unregistered in onDestroy, so area-code updates are only received
        // while this activity exists.
        registerReceiver(receiver, getFilter());

        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // Dropping every queued message stops a pending countdown tick or clean-up message from
        // touching the views of a destroyed activity.
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }
        // Dismissing here keeps the dialog window from outliving the activity.
        if (null != waitDialog) {
            waitDialog.dismiss();
        }
    }


    //获取广播消息过滤器
    private IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tallario.smartlock.api.ACTION_REGISTER_PHONE_CODE_BACK");
        return intentFilter;
    }

    private void initData() {
        vo = App.getInstance().getUserInfo();
        // Without a user, or with neither a phone nor an email stored, there is nothing to send a
        // code to, so the screen closes. initView has already run, so the views referenced below
        // exist.
        if (vo == null || (TextUtils.isEmpty(vo.getPhone()) && TextUtils.isEmpty(vo.getEmail()))) {
            finish();
        } else {
            type = getIntent().getStringExtra("type");
            if ("email".equals(type)) {
                userData = vo.getEmail();
                tvBindingInfo.setText(vo.getEmail());
                llPhoneArea.setVisibility(View.GONE);
                etCode.setHint(R.string.NewLanguage98);
                tvInfo.setText(R.string.NewLanguage7);
            } else {
                userData = vo.getPhone();
                llPhoneArea.setVisibility(View.VISIBLE);
                tvInfo.setText(R.string.NewLanguage6);
                tvBindingInfo.setText(vo.getPhoneWithAsterisk());
            }
        }
    }

    private void initView() {
        btnBack = (Button) findViewById(R.id.btn_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btNext = (Button) findViewById(R.id.bt_next);
        tvBindingInfo = (TextView) findViewById(R.id.tv_binding_info);
        etCode = (EditText) findViewById(R.id.et_code);
        tvGetCode = (TextView) findViewById(R.id.tv_get_code);
        tvInfo = findViewById(R.id.tv_info);
        tvPhoneArea = findViewById(R.id.tv_phone_area);
        llPhoneArea = findViewById(R.id.ll_phone_area);
        tvTitle.setText(R.string.NewLanguage1);
        btnBack.setOnClickListener(this);
        btNext.setOnClickListener(this);
        tvGetCode.setOnClickListener(this);
        llPhoneArea.setOnClickListener(this);
        // Next starts dimmed and unclickable. The watcher then re-checks it on every edit, so it
        // is active only while the code field holds at least one character.
        etCode.setText("");
        enAbleClick(btNext, false);

        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    enAbleClick(btNext, true);
                } else {
                    enAbleClick(btNext, false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Dims the view to half opacity and turns off its click handling, or restores both. The
     * countdown also uses it on the get-code label.
     */
    private void enAbleClick(View view, boolean isEnable) {
        view.setClickable(isEnable);
        if (isEnable) {
            view.setAlpha(1.0f);
        } else {
            view.setAlpha(0.5f);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.bt_next:
                // The keyboard is hidden first so it does not sit over the confirmation dialog.
                Utils.hideSoftInput(this, etCode);
                showDeleteMediaDialog();
                break;
            case R.id.tv_get_code:
                getCode();
                break;
            case R.id.ll_phone_area:
                startActivity(new Intent(this, PhoneCodeActivity.class));
                break;
        }
    }

    private void showDeleteMediaDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_account, null);
        Button btnCancel = contentView.findViewById(R.id.btn_cancel);
        Button btnConfirm = contentView.findViewById(R.id.btn_confirm);
        // Each button carries its dialog as a tag, and the listeners read the dialog back from the
        // tag to dismiss it.
        btnCancel.setTag(dialog);
        btnConfirm.setTag(dialog);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof AlertDialog) {
                    AlertDialog alertDialog = (AlertDialog) v.getTag();
                    alertDialog.dismiss();
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof AlertDialog) {
                    AlertDialog alertDialog = (AlertDialog) v.getTag();
                    alertDialog.dismiss();
                }
                // The wait dialog appears before the request and stays up on success until the
                // cache clean-up finishes. On a failed result, deleteAccount's callback dismisses
                // it.
                showWaitDialog("");

                deleteAccount();
            }
        });

        // The content view is set after show() so that the layout the AlertDialog installs when it
        // is first shown does not replace it.
        dialog.show();
        dialog.setContentView(contentView);
    }

    public void showWaitDialog(String info) {
        if (null != waitDialog && waitDialog.isShowing())
            waitDialog.dismiss();
        waitDialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal, null);
        tvContent = (TextView) contentView.findViewById(R.id.tv_content);
        // With an empty info string the text view keeps whatever visibility the layout gives it.
        if (!TextUtils.isEmpty(info)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(info);
        }
        waitDialog.setCancelable(false);
        waitDialog.show();
        waitDialog.setContentView(contentView);
    }


    /**
     * The countdown runs 60 ticks, one every 1000 ms, and limitTime holds the seconds still to go.
     */
    private final int totalTime = 60;
    private int limitTime = totalTime;
    private final int TAG_COUNTDOWN = 1;
    private final int TAG_DELETE_CACHE_OVER = 2;
    /**
     * The handler is created while the activity is being constructed on the main thread, so its
     * messages run there. This lets onClearOver post the clean-up from any thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_COUNTDOWN:
                    // Trace: getCode shows "60s", then each tick goes 59, 58 and so on down to 1.
                    // When the value reaches 0 the label gets its original text back and becomes
                    // clickable again, with no further tick queued.
                    limitTime--;
                    if (limitTime <= 0) {
                        enAbleClick(tvGetCode, true);
                        tvGetCode.setText(R.string.RegisterViewLanguage29);
                    } else {
                        tvGetCode.setText(limitTime + "s");
                        handler.sendEmptyMessageDelayed(TAG_COUNTDOWN, 1000);
                    }
                    break;
                case TAG_DELETE_CACHE_OVER:
                    // Runs after the cache is cleared. It removes the local record for the saved
                    // account name, then blanks the saved name and password in "config" before
                    // clearing the in-memory login.
                    UserDataBase db = new UserDataBase(DeleteAccount2Activity.this);
                    SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
                    db.deleteAccount(sharedPreferences.getString(LoginActivity.USER_COUNT, ""));
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("user_count", "");
                    editor.putString("user_password", "");
                    editor.apply();

                    App.getInstance().clearLoginInfo();
                    cancelWaitDialog();

                    App.showToast(getString(R.string.NewLanguage10));

                    Intent intent = new Intent(DeleteAccount2Activity.this.getApplicationContext(), LoginActivity.class);
                    // NEW_TASK together with CLEAR_TASK discards the existing back stack, so Back
                    // from the login screen cannot return to screens of the deleted account.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
            }
            return false;
        }
    });

    private void cancelWaitDialog() {
        if (waitDialog != null) waitDialog.dismiss();
    }

    private void deleteAccount() {
        String code = etCode.getText().toString();
        // bindUntilEvent(DESTROY) ties the request to this activity's lifecycle, so its result is
        // dropped once the activity is destroyed.
        WXDoorbellAPI.getAPIInstance().deleteAccountByCaptcha(userData, code, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
            @Override
            public void callback(String msg) {
                // The outcome is decided by the returned string alone. "success" moves on to cache
                // clearing, the two code-related messages show the wrong-code toast, and anything
                // else shows a general failure.
                if ("success".equals(msg)) {
                    deleteCache();
                } else {
                    cancelWaitDialog();
                    if ("code error".equals(msg) || "userDataCode length error".equals(msg)) {
                        App.showToast(getString(R.string.RegisterViewLanguage39));
                    } else {
                        App.showToast(getString(R.string.NewLanguage9));
                    }
                }
            }
        });
    }

    private void deleteCache() {
        CacheClearManager cacheClearManager = new CacheClearManager(this, true, -1, new CacheClearManager.ClearOverCallback() {
            @Override
            public void onClearOver() {
                // The callback only posts a message, and the handler does the clean-up and
                // navigation on the main thread.
                handler.sendEmptyMessage(TAG_DELETE_CACHE_OVER);
            }
        });
        cacheClearManager.start();
    }

    private void getCode() {
        // The countdown is reset and the label disabled before the request, so repeated taps
        // cannot send a second request while one is pending. A failed result re-enables the label.
        limitTime = totalTime;
        enAbleClick(tvGetCode, false);
        WXDoorbellAPI.getAPIInstance().getDeleteAccountCaptcha(getString(R.string.app_name), selectCode, type, userData, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
            @Override
            public void callback(String msg) {
                if ("success".equals(msg)) {
                    App.showToast(getString(R.string.RegisterViewLanguage34));
                    enAbleClick(tvGetCode, false);
                    // The first label shows the full 60 seconds, and the first tick follows one
                    // second later.
                    tvGetCode.setText(limitTime + "s");
                    handler.sendEmptyMessageDelayed(TAG_COUNTDOWN, 1000);
                } else {
                    enAbleClick(tvGetCode, true);
                    App.showToast(getString(R.string.tips20));
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager manager = ((InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE));
        // Activity.onTouchEvent only receives touches that no view consumed, so tapping empty
        // space hides the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus()
                                .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

            }
        }
        return super.onTouchEvent(event);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.tallario.smartlock.api.ACTION_REGISTER_PHONE_CODE_BACK".equals(intentAction)) {
                // -1 marks a missing extra, and such a broadcast leaves both the area code and the
                // label unchanged.
                int phoneCode = intent.getIntExtra("phone_code", -1);
                if (phoneCode != -1) {
                    selectCode = phoneCode;
                    tvPhoneArea.setText("+" + selectCode);
                }
            }
        }
    };
}
