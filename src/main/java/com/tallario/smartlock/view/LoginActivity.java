/*
 * Runs the sign-in screen. If a token is already stored, onCreate skips the form and opens
 * MainActivity. Otherwise it restores the saved account and password from the "config"
 * preferences, then shows the service-and-policy dialog once and asks for storage permissions.
 * While the user types an account name, a debounced Handler message looks up that account's saved
 * password in UserDataBase. A successful WXDoorbellAPI login writes the token fields and
 * remember-me state to preferences, binds push and opens MainActivity. The static getters rebuild
 * the login response from the same preferences so other screens can read the token and id.
 */
package com.tallario.smartlock.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovio.libpush.api.SSLPushService;
import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.db.UserDataBase;
import com.tallario.smartlock.model.GuideVo;
import com.tallario.smartlock.model.UserLoginResponseVo;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.MyAnimationUtils;
import com.tallario.smartlock.utils.PermissionUtils;
import com.tallario.smartlock.utils.ServerSelectUtils;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.widget.MarqueeView;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxFragmentActivity;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

@SuppressLint("NonConstantResourceId")
public class LoginActivity extends RxFragmentActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Log tag passed to LogUtils in cancelTimeout and bindPush.
     */
    private String TAG = "LoginActivity >>>>";
    /**
     * Request code for the registration screen; onActivityResult only reads the returned account
     * for this code.
     */
    private static final int REQUEST_CODE_REGISTER = 1;
    /**
     * Message "what" for the debounced account lookup posted by the account TextWatcher and
     * handled by handler.
     */
    private static final int TAG_USERNAME_INPUT_FINISH = 2;

    private EditText etCount,etPwd;
    private Button btnLogin;
    private ImageView logo,ivViewPassword;
    private TextView tvAgreement,tvProtocol,tvForget,tvRegister;
    private CheckBox cbRemember;
    private AlertDialog waitDialog;
    private UserDataBase dataBase;
    // The password last filled in from storage; a typed password is never cleared.
    private String filledPsd = "";
    private MarqueeView mqv;

    /**
     * Set in onDestroy so a delayed lookup that is still queued does nothing once the views are
     * gone.
     */
    private boolean isDestroy = false;

    /**
     * Tracks whether the password is shown as plain text; flipped on each tap of ivViewPassword.
     */
    private boolean isViewPsd = false;

    /**
     * Shared by the static getters: null until first read or after loginLocalCount finds no token,
     * then either the server response from onSuccess or an object rebuilt from preferences.
     */
    private static UserLoginResponseVo loginResponseVo;

    /**
     * Keys in the "config" preferences; saveLoginInfo and onSuccess write them, and initData reads
     * the remember-me ones back.
     */
    public static String REMEMBER_PSD = "re_psd";       //  记住密码的SP key
    public static String USER_COUNT = "user_count";     //  登录的用户名
   public static String USER_PASSWORD = "user_password"; //    登录的用户密码
    public static String ISUSERNAMELOGIN = "username_login"; //  是否是用户名登录
    public static String USER_NAME = "username";

    /**
     * Token fields saved by saveLoginInfo; the id and time are read back by getLocalIdAndTime.
     */
    public static String HTTP_ACCESS_TOKEN = "http_access_token";
    public static String HTTP_TOKEN_REFRESH_KEY = "http_access_token_refresh_key";
    public static String HTTP_TOKEN_TIME = "http_access_token_time";
    public static String HTTP_TOKEN_ID = "http_access_token_id";
    /**
     * Static so the static getters can reach it; set in initView, or loaded lazily from App when
     * no LoginActivity has been created.
     */
    private static SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TV devices get a fixed landscape layout and all others a fixed portrait one.
        if (Utils.isRunningTv(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_login);
        // White status bar in its light style, to match the white login layout.
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();

        // Order matters: initView loads preferences and the database, and initEvent attaches the
        // account watcher, before loginLocalCount fills the fields, so a restored account also
        // triggers the debounced password lookup.
        initView();
        initEvent();
        loginLocalCount();
    }

    private void initData() {
        // Asks the server for a notice: an empty reply collapses the marquee, and any other text
        // is shown in it as it expands to the dimension's height. The request is bound to DESTROY,
        // so no callback arrives after the activity is gone.
        WXDoorbellAPI.getAPIInstance().getServerNotification(bindUntilEvent(ActivityEvent.DESTROY),new WXDoorbellAPI.NetWorkAResultCallback<String>() {
            @Override
            public void callback(String s) {
                if (TextUtils.isEmpty(s)) {
                    MyAnimationUtils.animateClose(mqv);
                } else {
                    mqv.setContent(s);
                    MyAnimationUtils.animateOpen(mqv,(int) getResources().getDimension(R.dimen.dimens_ll_filter));
                }
            }
        });
        boolean isRemember = preferences.getBoolean(REMEMBER_PSD, false);
        // Despite its name, userName holds the password stored under USER_PASSWORD; it is empty
        // when remember-me was off at the last login.
        String userName = preferences.getString(USER_PASSWORD, "");
        String count = preferences.getString(USER_COUNT, "");

        cbRemember.setChecked(isRemember);
        // Without remember-me only the account is restored and the password field is cleared. With
        // it, both are filled only when both are non-empty, and filledPsd records the filled value
        // so the lookup can clear it later.
        if (!isRemember) {
            if (!count.equals("")) {
                etCount.setText(count);
                etPwd.setText("");
                // Puts the cursor after the restored account name.
                etCount.setSelection(count.length());
            }
        } else {
            if (!userName.equals("") && !count.equals("")) {
                etCount.setText(count);
                etPwd.setText(userName);
                filledPsd = userName;
                etCount.setSelection(count.length());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroy = true;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void initView() {
        mqv = findViewById(R.id.mqv);
        logo = (ImageView) findViewById(R.id.iv_logo);
        btnLogin = (Button) findViewById(R.id.btn_login);
        tvAgreement = (TextView) findViewById(R.id.tv_agreement);
        tvProtocol = (TextView) findViewById(R.id.tv_protocol);
        tvForget = (TextView) findViewById(R.id.tv_forget_password);
        ivViewPassword = (ImageView) findViewById(R.id.iv_view_password);
        tvRegister = (TextView) findViewById(R.id.tv_register_new_count);
        etCount = (EditText) findViewById(R.id.et_count);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        etPwd.setTypeface(Typeface.DEFAULT);
        // The password starts masked; the default typeface is set explicitly so the masked field
        // matches the account field.
        etPwd.setTransformationMethod(new PasswordTransformationMethod());
        cbRemember = (CheckBox) findViewById(R.id.cb_remember);

        preferences = getSharedPreferences("config", MODE_PRIVATE);
        dataBase = new UserDataBase(this);
        getLogo();
    }

    private void getLogo() {
        RequestOptions options = new RequestOptions().error(R.mipmap.ic_logo);
        // The "business" value is Base64-encoded JSON for a list of GuideVo; when it is missing or
        // empty the layout's own logo stays.
        String jsonData = Utils.decodeBase64(getSharedPreferences("PageDataConfig", MODE_PRIVATE).getString("business", ""));
        if (!TextUtils.isEmpty(jsonData)) {
            Type type = new TypeToken<List<GuideVo>>() {
            }.getType();
            List<GuideVo> guideVos = null;
            try {
                // A malformed payload is ignored and leaves guideVos null, so the logo is not
                // replaced.
                guideVos = new Gson().fromJson(jsonData, type);
            } catch (Exception ignored){
            }
            if (guideVos != null && guideVos.size() > 0) {
                // Only the first entry's icon is used; if it fails to load, Glide shows ic_logo
                // instead.
                Glide.with(this).load(guideVos.get(0).getGuideIcon())
                        .apply(options)
                        .into(logo);
            }
        }
    }

    private void initEvent() {
        btnLogin.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        tvForget.setOnClickListener(this);
        tvProtocol.setOnClickListener(this);
        ivViewPassword.setOnClickListener(this);
        tvAgreement.setOnClickListener(this);
        findViewById(R.id.tv_server).setOnClickListener(this);

        // Must follow setOnClickListener, which makes a view clickable again; the button starts
        // dimmed and unclickable until both fields have text.
        btnLoginSet(false);
        etCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //handler延时500毫秒 判断用户名记录
                handler.removeMessages(TAG_USERNAME_INPUT_FINISH);
                // Debounce: each change cancels the pending lookup and posts a new one, so the
                // database is read only after 500 ms with no typing.
                handler.sendEmptyMessageDelayed(TAG_USERNAME_INPUT_FINISH, 500);
                // The button is enabled only when the account has text and the trimmed password is
                // non-empty.
                if (s.length() > 0 && etPwd.getText().toString().trim().length() > 0) {
                    btnLoginSet(true);
                } else {
                    btnLoginSet(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etPwd.addTextChangedListener(new TextWatcher() {
            int beforeTextLength = 0;
            int cursor = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Length before the edit, used in afterTextChanged to work out how many characters
                // were inserted.
                beforeTextLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Start of the edited region, which is where inserted characters begin.
                cursor = start;
                if (s.length() > 0 && etCount.getText().toString().trim().length() > 0) {
                    btnLoginSet(true);
                } else {
                    btnLoginSet(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                int curTextLength = s.length();
                // Passwords are capped at 16 characters; a longer result shows a toast and loses
                // the excess from the inserted text.
                if (curTextLength > 16){
                    App.showToast(getString(R.string.LoginViewLanguage12));
                    //删除超出字数并同步EditText
                    int overCount = s.length() - 16;
                    // startDelete works out to 16 - beforeTextLength + cursor, which keeps as many
                    // inserted characters as fit. Example: 15 chars with 4 pasted at index 3 gives
                    // length 19, overCount 3, startDelete 4-3+3 = 4 and endDelete 7, so 3 of the 4
                    // inserted chars are removed and 16 remain.
                    int startDelete = (curTextLength - beforeTextLength) - overCount + cursor;
                    int endDelete = (curTextLength - beforeTextLength) + cursor;
                    // An invalid range skips the deletion but still resets the text.
                    if (startDelete <= endDelete && startDelete >= 0){
                        s = s.delete(startDelete, endDelete);
                    }
                    // setText runs this watcher again; the text is now within 16, so it does not
                    // recurse further, and onTextChanged re-evaluates the login button.
                    etPwd.setText(s.toString());
                    // Puts the cursor right after the kept inserted characters (index 4 in the
                    // example above).
                    etPwd.setSelection(startDelete);
                }
            }
        });
        // Each tag holds the TextView that onFocusChange recolors. The checkbox's tag is the
        // agreement label, so focusing the checkbox highlights that label.
        btnLogin.setOnFocusChangeListener(this);
        btnLogin.setTag(btnLogin);
        tvRegister.setOnFocusChangeListener(this);
        tvRegister.setTag(tvRegister);
        cbRemember.setOnFocusChangeListener(this);
        cbRemember.setTag(tvAgreement);
        tvForget.setOnFocusChangeListener(this);
        tvForget.setTag(tvForget);

        etCount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only an Enter key event moves to the password field; an IME action without a
                // KeyEvent returns false and gets the default handling.
                if (event != null){
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                        etPwd.requestFocus();
                        etPwd.setSelection(etPwd.getText().toString().length());
                        return true;
                    }
                }
                return false;
            }
        });

        etPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null){
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                        // Enter in the password field only hides the keyboard; it does not start a
                        // login.
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Views with no tag, or whose tag is not a TextView, are ignored. A Button is a TextView,
        // so the login button recolors itself.
        if (v.getTag() != null) {
            if (v.getTag() instanceof TextView) {
                TextView text = (TextView) v.getTag();
                if (hasFocus) {
                    ((TextView) text).setTextColor(getResources().getColor(R.color.text_onfocus));
                } else {
                    ((TextView) text).setTextColor(getResources().getColor(R.color.white));
                }
            }
        }
    }

    //更新登录按钮点击效果,true-亮,false-暗
    public void btnLoginSet(boolean is) {
        // Alpha runs 0-255: 255 is fully opaque and 155 dims the button while it is disabled.
        if (is){
            btnLogin.setClickable(true);
            btnLogin.getBackground().setAlpha(255);
        } else {
            btnLogin.setClickable(false);
            btnLogin.getBackground().setAlpha(155);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    private static long[] getLocalIdAndTime() {
        // The static getters can run before onCreate in another screen, so the "config" file is
        // opened through the App instance.
        if (null == preferences) {
            preferences = App.getInstance().getSharedPreferences("config", MODE_PRIVATE);
        }
        // Returns {id, time}; both are 0 when nothing has been saved yet.
        return new long[]{preferences.getLong(HTTP_TOKEN_ID, 0), preferences.getLong(HTTP_TOKEN_TIME, 0)};
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private boolean hasPermission() {
        // API 28 and below also need READ_PHONE_STATE; newer versions only ask for storage. It
        // returns false when a request was issued, and the grant result is not awaited here.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 0);
                return false;
            }
            return true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            return false;
        }
        return true;
    }

    private void loginLocalCount() {
        // A stored access token counts as logged in; no credentials are checked again.
        if (!TextUtils.isEmpty(App.getLocalHttpTokenAndKey()[0])) {
            loginResponseVo = getLoginResponseVo();
            String local_language = preferences.getString("local_language", "");
            Locale locale = Locale.getDefault();
            // Formats the locale as language-country, e.g. "en-US". It matches what bindPush
            // stores, so push is re-bound only after the device locale changed since the last
            // bind.
            String local = locale.getLanguage() + "-" + locale.getCountry();
            if (!local.equals(local_language)) {
                bindPush();
            }
            System.out.println("已登录");
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Finishing keeps the login screen off the back stack behind MainActivity.
            finish();
        } else {
            // Drops any cached response so the static getters rebuild it from preferences.
            loginResponseVo = null;
            initData();


            //  创建请求对话框
            if (!preferences.getBoolean("has_read_service_and_policy", false)){
                // The flag is saved only on confirm, so declining closes the screen and the dialog
                // shows again on the next launch. Permissions are asked only after consent.
                PermissionUtils.showServiceAndPolicyDialog(this, new PermissionUtils.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        saveLocal("has_read_service_and_policy",true);
                        hasPermission();
                    }

                    @Override
                    public void onCancel() {
                        finish();
                    }
                });
            }else {
                hasPermission();
            }
        }
    }

    /**
     * These overloads write a single value with apply(), which returns before the disk write
     * finishes.
     */
    private void saveLocal(String key, String value) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void saveLocal(String key, long value) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private void saveLocal(String key, boolean value) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                handlerLogin();
                break;
            case R.id.tv_register_new_count:
                // The same host activity serves register and forgot-password, chosen by the
                // "fragment" extra. Only registration expects a result, handled in
                // onActivityResult.
                Intent register_intent = new Intent(this, MyFragmentActivity.class);
                register_intent.putExtra("fragment", 2);
                startActivityForResult(register_intent, REQUEST_CODE_REGISTER);
                break;
            case R.id.tv_forget_password:
                Intent intent = new Intent(this, MyFragmentActivity.class);
                intent.putExtra("fragment", 5);
                startActivity(intent);
                break;
            case R.id.iv_view_password:
                isViewPsd = !isViewPsd;
                if (isViewPsd) {
                    ivViewPassword.setImageResource(R.mipmap.ic_password_view);
                    // Switches between plain and masked text, then moves the cursor back to the
                    // end of the password.
                    etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    etPwd.setSelection(etPwd.getText().toString().length());
                } else {
                    ivViewPassword.setImageResource(R.mipmap.ic_password_gone);
                    etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    etPwd.setSelection(etPwd.getText().toString().length());
                }
                break;
            case R.id.tv_agreement:
                // Tapping the label next to the checkbox toggles it as well.
                cbRemember.setChecked(!cbRemember.isChecked());
                break;
            case R.id.tv_protocol:
                Intent protocol_intent = new Intent(LoginActivity.this, WebActivity.class);
                protocol_intent.putExtra("webUrl", "http://www.lockvendor.example/list-61.html");
                protocol_intent.putExtra("title", R.string.LoginViewLanguage15_1);
                protocol_intent.putExtra("type", FeedBackActivity.TYPE_FEEDBACK_OTHER);
                startActivity(protocol_intent);
                break;
            case R.id.tv_server:
                // The dialog saves the chosen region itself.
                new ServerSelectUtils(this).showFilterDialog(null);
                break;
        }
    }

    private void handlerLogin() {
        // Empty account or password stops with a toast before any request. The values sent are
        // trimmed.
        if (TextUtils.isEmpty(etCount.getText())) {
            App.showToast(getString(R.string.LoginViewLanguage5));
        } else {
            if (TextUtils.isEmpty(etPwd.getText())) {
                App.showToast(getString(R.string.LoginViewLanguage6));
            } else {
                initTimeout();
                WXDoorbellAPI.getAPIInstance().userNameLogin(etCount.getText().toString().trim(),
                        etPwd.getText()
                                .toString()
                                .trim(),
                        bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<UserLoginResponseVo, String>() {
                            @Override
                            public void onSuccess(UserLoginResponseVo data) {
                                // Each callback cancels the wait dialog first, so it closes on
                                // both success and failure.
                                cancelTimeout();
                                loginResponseVo = data;
                                // saveLoginInfo runs after clearLoginInfo, so the new token is
                                // written last.
                                App.getInstance().clearLoginInfo();
                                bindPush();
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                saveLoginInfo(data);
                                // USER_PASSWORD is emptied when remember-me is off, so initData
                                // will then restore only the account.
                                saveLocal(ISUSERNAMELOGIN, false);
                                saveLocal(REMEMBER_PSD, cbRemember.isChecked());
                                saveLocal(USER_PASSWORD, cbRemember.isChecked() ? etPwd.getText().toString().trim() : "");
                                saveLocal(USER_COUNT, etCount.getText().toString().trim());
                                // Keeps the per-account password table in step with the checkbox,
                                // since the debounced lookup fills passwords from it.
                                if (cbRemember.isChecked()){
                                    dataBase.saveData(etCount.getText().toString().trim(),etPwd.getText().toString().trim());
                                } else {
                                    dataBase.deleteAccount(etCount.getText().toString().trim());
                                }
                                startActivity(intent);
                                finish();
                                WXDoorbellAPI.getAPIInstance().recordUserActivity();

                            }

                            @Override
                            public void onFailed(String data) {
                                cancelTimeout();
                                // "error" gets its own message. A wrong username or password also
                                // clears the password field. Length errors and "no user" (any
                                // case) show the same text without clearing it, and anything else
                                // falls back to a generic message.
                                if ("error".equals(data)) {
                                    App.showToast(getString(R.string.tips21));
                                } else if ("username or password error".equals(data)) {
                                    App.showToast(getString(R.string.LoginViewLanguage7));
                                    etPwd.setText("");
                                } else if ("username length error".equals(data) || "password length error".equals(data)) {
                                    App.showToast(getString(R.string.LoginViewLanguage7));
                                } else if ("no user".equalsIgnoreCase(data)){
                                    App.showToast(getString(R.string.LoginViewLanguage7));
                                } else {
                                    App.showToast(getString(R.string.LoginViewLanguage8));
                                }
                            }
                        });
            }
        }
    }

    private void cancelTimeout() {
        try {
            if (waitDialog != null) {
                // Any exception from cancel is logged and swallowed.
                waitDialog.cancel();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "cancelTimeout: error");
        }
    }

    private void initTimeout() {
        showWaitDialog();
    }

    private void showWaitDialog() {
        waitDialog = new AlertDialog.Builder(this, R.style.StyleUnDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal, null);
        // A tap outside does not dismiss the wait dialog; it stays until cancelTimeout.
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        // Called after show() because the dialog builds its own layout when first shown, which
        // would otherwise replace this view.
        waitDialog.setContentView(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_OK) {
            // Registration may return the new account name. Filling it clears the password and
            // triggers the debounced lookup.
            String user = data.getStringExtra("user");
            if (!TextUtils.isEmpty(user)) {
                etCount.setText(user);
                etPwd.setText("");
            }
        }
    }

    private void bindPush() {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = preferences.edit();
        Locale locale = Locale.getDefault();
        // Records the locale that push was bound under; loginLocalCount compares against it on
        // later launches.
        editor.putString("local_language", locale.getLanguage() + "-" + locale.getCountry());
        editor.apply();
        // Binding needs a push token; with none, only an error is logged, but the locale above is
        // still recorded.
        if (!TextUtils.isEmpty(SSLPushService.getToken())) {
            App.getInstance().bindPush(true);
        } else {
            LogUtils.e(TAG, "bindPush: no_push_token");
        }
    }

    /**
     * 保存登录成功后的用户信息
     */
    private void saveLoginInfo(UserLoginResponseVo bean) {
        // A null response writes nothing. The account name comes from the field rather than the
        // response.
        if (null != bean){
            saveLocal(USER_NAME, etCount.getText()
                    .toString()
                    .trim());
            saveLocal(HTTP_ACCESS_TOKEN, bean.getToken());
            saveLocal(HTTP_TOKEN_REFRESH_KEY, bean.getRefresh_key());
            saveLocal(HTTP_TOKEN_ID, bean.getId());
            saveLocal(HTTP_TOKEN_TIME, bean.getTime());
        }
    }

    /**
     * Builds the cached response from preferences on first use; after that the cached object is
     * returned until loginLocalCount resets it.
     */
    public static String getLoginToken() {
        if (null == loginResponseVo) {
            getLoginResponseVo();
        }
        return loginResponseVo.getToken();
    }

    public static UserLoginResponseVo getLoginResponseVo() {
        // Each call creates a fresh object from the stored id, token, refresh key and time, and
        // replaces the cache.
        loginResponseVo = new UserLoginResponseVo(getLocalIdAndTime()[0], App.getLocalHttpTokenAndKey()[0],
                App.getLocalHttpTokenAndKey()[1], getLocalIdAndTime()[1]);
        return loginResponseVo;
    }

    public static long getLoginId() {
        if (null == loginResponseVo) {
            getLoginResponseVo();
        }
        return loginResponseVo.getId();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        // Only touches that reach the activity itself, i.e. not consumed by a child view, hide the
        // keyboard, and only when a focused view has a window token.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);

    }

    //--------handler延迟--TAG----------
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler( new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {
            // A message that was already dispatched after onDestroy is dropped here.
            if (isDestroy) {
                return false;
            } else {
                switch (msg.what) {
                    case TAG_USERNAME_INPUT_FINISH:
                        // Fills the password saved for the typed account, or clears one filled
                        // for another account. That setText also re-runs the password watcher,
                        // which updates the login button.
                        String psd = dataBase.getPsdByAccount(etCount.getText().toString().trim());
                        if (!TextUtils.isEmpty(psd)) {
                            etPwd.setText(psd);
                        } else if (!TextUtils.isEmpty(filledPsd) && filledPsd.equals(etPwd.getText().toString())) {
                            etPwd.setText("");
                        }
                        // filledPsd may become null when no password is stored; the isEmpty check
                        // above handles that on the next lookup.
                        filledPsd = psd;
                        break;
                }
            }
            return false;
        }
    });
}
