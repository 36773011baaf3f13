/*
 * Lets the signed-in user bind a new email address or phone number, or change the current one, in
 * two steps: one fragment takes the new value and requests a verification code, and a second
 * fragment takes that code to confirm it. The "type" intent extra picks the title and which stored
 * field is compared and updated. It is also passed to both fragments and to both server calls.
 * doGetCode runs the first step and, on success, passes the value and area code to the code
 * fragment and swaps which fragment is visible. confirmGetCode runs the second step, writes the
 * new value into the cached UserInfo on success, and closes the screen. One shared modal wait
 * dialog covers each request.
 */
package com.tallario.smartlock.view;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.UserInfo;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

public class ChangeBindingInfoActivity extends RxAppCompatActivity implements View.OnClickListener {

    private Button btnBack;
    private TextView tvTitle;
    /**
     * Replaced by every showWaitDialog call, so cancelWaitDialog and onDestroy only ever dismiss
     * the most recent instance.
     */
    public AlertDialog waitDialog;
    private TextView tvContent;
    /**
     * Both fragments sit in the same R.id.fragment container and stay added. Only show/hide
     * switches between them, which is why doGetCode can cast fragmentCode and call it directly.
     */
    private Fragment fragmentBindingInfo,fragmentCode;
    private FragmentManager fm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_binding_info);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true)//状态栏图标和文字颜色，true-黑色，false-白色

                .applyStatusBar();
        initView();
        initData();
    }

    private void initData() {
        //判断修改的是邮箱还是手机号
        UserInfo userInfo = App.getInstance().getUserInfo();
        // Any value other than "email", including a missing extra, is handled as a phone number.
        // An empty stored value selects the first-time binding title, and a non-empty one selects
        // the change title.
        String bindingType = getIntent().getStringExtra("type");
        if ("email".equals(bindingType)) {
            if (TextUtils.isEmpty(userInfo.getEmail())) {
                tvTitle.setText(R.string.NewLanguage33);
            } else {
                tvTitle.setText(R.string.NewLanguage35);
            }
        } else {
            if (TextUtils.isEmpty(userInfo.getPhone())) {
                tvTitle.setText(R.string.NewLanguage32);
            } else {
                tvTitle.setText(R.string.NewLanguage36);
            }
        }
        // After the activity is recreated, the manager may still hold the tagged fragments, and
        // these are reused instead of building new ones.
        fragmentBindingInfo = getFragmentByTag("input_binding_info",bindingType);
        fragmentCode = getFragmentByTag("input_binding_code",bindingType);
        fm = getSupportFragmentManager();
        // A newly constructed fragment has no tag until it is added, so an empty tag marks one
        // that still needs adding. Restored fragments already carry their tag and are not added
        // twice.
        if (TextUtils.isEmpty(fragmentBindingInfo.getTag())){
            fm.beginTransaction().add(R.id.fragment,fragmentBindingInfo,"input_binding_info").commit();
        }
        if (TextUtils.isEmpty(fragmentCode.getTag())){
            fm.beginTransaction().add(R.id.fragment,fragmentCode,"input_binding_code").commit();
        }
        // Every start, including a recreation, begins on the input step with the code step hidden.
        fm.beginTransaction().show(fragmentBindingInfo).hide(fragmentCode).commit();
    }

    /**
     * Returns the fragment already registered under the tag if there is one. Otherwise any tag
     * other than "input_binding_info" produces a code fragment.
     */
    public Fragment getFragmentByTag(String tag,String bindingType){
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null){
            return fragment;
        }
        if (tag.equals("input_binding_info")){
            return new InputBindingInfoFragment(bindingType);
        }else {
            return new InputBindingCodeFragment(bindingType);
        }

    }

    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        btnBack.setOnClickListener(this);
    }


    @Override
    protected void onDestroy() {
        cancelWaitDialog();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * 获取修改绑定信息的验证码
     * @param areaCode
     * @param userData
     * @param bindingType
     */
    public void doGetCode(int areaCode, String userData,String bindingType) {
        // An empty string leaves the dialog's text view as the layout defines it, so only the wait
        // layout appears.
        showWaitDialog("");
        // The request is bound to the activity's DESTROY event through rxlifecycle.
        WXDoorbellAPI.getAPIInstance().getChangeBindingInfoCode(getString(R.string.app_name), areaCode, bindingType, userData, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
            @Override
            public void callback(String result) {
                cancelWaitDialog();
                // Only the exact string "success" moves on to the code step. The two "bound"
                // replies get their own messages, and any other reply gets a generic failure
                // toast.
                if ("success".equals(result)) {
                    ((InputBindingCodeFragment)fragmentCode).setData(userData,areaCode);
                    fm.beginTransaction().show(fragmentCode).hide(fragmentBindingInfo).commit();
                } else if ("mail bound".equals(result)) {
                    App.showToast(getString(R.string.NewLanguage38));
                } else if ("phone bound".equals(result)) {
                    App.showToast(getString(R.string.NewLanguage37));
                } else {//其他原因,获取失败
                    App.showToast(getString(R.string.tips20));
                }

            }
        });
    }

    /**
     * 确定修改绑定信息
     * @param userData
     * @param code
     * @param bindingType 修改邮箱还是手机
     */
    public void confirmGetCode(String userData, String code,String bindingType) {
        showWaitDialog("");
        WXDoorbellAPI.getAPIInstance().confirmBindingInfoCode(bindingType, userData, code, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
            @Override
            public void callback(String result) {
                cancelWaitDialog();
                // On success the cached user record is updated and stored back, choosing the field
                // with the same "email" test that initData uses for the title.
                if ("success".equals(result)) {
                    App.showToast(getString(R.string.ShareSettingViewLanguage17));
                    UserInfo userInfo = App.getInstance().getUserInfo();
                    if ("email".equals(bindingType)) {
                        userInfo.setEmail(userData);
                    } else {
                        userInfo.setPhone(userData);
                    }
                    App.getInstance().setUserInfo(userInfo);
                    finish();
                } else if ("userDataCode length error".equals(result) || "code error".equals(result)) {
                    App.showToast(getString(R.string.RegisterViewLanguage39));
                } else {
                    App.showToast(getString(R.string.tips21));
                }
            }
        });
    }


    public void showWaitDialog(String content) {
        // Dismissing a dialog that is still showing keeps at most one wait dialog on screen when
        // requests overlap.
        if (null != waitDialog && waitDialog.isShowing())
            waitDialog.dismiss();
        waitDialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal, null);
        tvContent = (TextView) view.findViewById(R.id.tv_content);
        if (!TextUtils.isEmpty(content)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(content);
        }
        // Not cancelable, so back or an outside tap cannot close it while a request is in flight.
        // Only cancelWaitDialog can.
        waitDialog.setCancelable(false);
        waitDialog.show();
        // The custom layout is set after show(), so it replaces the default AlertDialog content
        // that is installed when the dialog is first shown.
        waitDialog.setContentView(view);
    }

    private void cancelWaitDialog() {
        if (null != waitDialog) {
            // Only dismisses; the reference is kept and the next showWaitDialog overwrites it.
            waitDialog.dismiss();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity receives touches that no view consumed, such as taps on empty space, and on
        // ACTION_DOWN these hide the soft keyboard of whichever view holds focus.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //MotionEvent.ACTION_DOWN点击屏幕的那一个动作
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                //将当前窗口与输入法绑定的token传入，实现输入法的隐藏
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
}
