/*
 * Shows the logged-in user's name, a secondary account line, avatar and an unread-feedback dot,
 * all taken from the App's cached UserInfo. Clicking a row opens the matching activity. The user
 * info is fetched from the network when the fragment becomes visible (at most once per five
 * seconds), on resume after the feedback list was opened with unread items, and on a
 * reset-user-info broadcast that requests it. Each fetch renders again through setUserAccount on
 * success. A wait dialog can be shown and dismissed by callers through the public methods.
 */
package com.tallario.smartlock.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.NetApi;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.UserInfo;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.widget.CircleView;
import com.trello.rxlifecycle3.android.FragmentEvent;
import com.trello.rxlifecycle3.components.support.RxFragment;

import java.util.Locale;

/**
 * 我的部分Fragment
 */
public class MineFragment extends RxFragment implements View.OnClickListener {
    private String TAG = "MineFragment>>";
    private LinearLayout ltUser, ltShare, ltAbout, ltHelp, ltFeedBack;
    private ImageView ivHead;
    private TextView tvName, tvOtherMsg;
    /**
     * Set when the feedback list is opened with unread items, and consumed in onResume so exactly
     * one fetch happens on return.
     */
    private boolean needReacquireInfo = false;
    private CircleView cvFbReminder;//意见反馈未读提醒标志

    /**
     * Created by showWaitDialog and cleared by cancelTimeout.
     */
    public AlertDialog waitDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mine, container, false);
        // Registered per view and unregistered in onDestroyView, so the receiver lives exactly as
        // long as the view.
        getActivity().registerReceiver(receiver, getFilter());
        initView(v);
        initEvent();
        return v;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView(View v) {
        cvFbReminder = (CircleView) v.findViewById(R.id.cv_fb_reminder);
        ltUser = (LinearLayout) v.findViewById(R.id.lt_user_info);
        ltShare = (LinearLayout) v.findViewById(R.id.lt_share);
        ltAbout = (LinearLayout) v.findViewById(R.id.lt_about);
        ltFeedBack = (LinearLayout) v.findViewById(R.id.lt_feedback);
        ivHead = (ImageView) v.findViewById(R.id.iv_head);
        tvName = (TextView) v.findViewById(R.id.tv_name);
        tvOtherMsg = (TextView) v.findViewById(R.id.tv_other_msg);
        ltHelp = (LinearLayout) v.findViewById(R.id.lt_help);
        // Default avatar shown until loadUserAvatar finds an avatar URL.
        ivHead.setImageResource(R.mipmap.ic_head_normal);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before fetching so later resumes do not fetch again.
        if (needReacquireInfo) {
            needReacquireInfo = false;
            getUserInfo();
        }
        // Renders the cached info at once; a successful fetch renders again when it returns.
        setUserAccount();
    }

    private void setUserAccount() {
        // Empty defaults mean a null user clears the name and hides both the secondary line and
        // the dot.
        String name = "", other = "";
        UserInfo userInfo = App.getInstance().getUserInfo();
        if (userInfo != null) {
            name = userInfo.getUsername();
            other = getAccount(userInfo);
            loadUserAvatar(userInfo);
        }
        tvName.setText(name);
        // The secondary line is hidden when it is empty or equals the name. For example, a user
        // with only a username gets that username back from getAccount, which equals name, so the
        // line is hidden.
        if (!TextUtils.isEmpty(other) && !other.equals(name)) {
            tvOtherMsg.setVisibility(View.VISIBLE);
            tvOtherMsg.setText(other);
        } else {
            tvOtherMsg.setVisibility(View.GONE);
        }
        if (userInfo != null && userInfo.getUnread() > 0) {
            cvFbReminder.setVisibility(View.VISIBLE);
        } else {
            cvFbReminder.setVisibility(View.GONE);
        }
    }

    /**
     * Later non-empty fields overwrite earlier ones, so email wins over phone and phone wins over
     * username. A user with both phone and email gets the email back; with only a phone, the
     * masked phone from getPhoneWithAsterisk.
     */
    private String getAccount(UserInfo userInfo) {
        String name = "";
        if (!TextUtils.isEmpty(userInfo.getUsername())) {
            name = userInfo.getUsername();
        }
        if (!TextUtils.isEmpty(userInfo.getPhone())) {
            name = userInfo.getPhoneWithAsterisk();
        }
        if (!TextUtils.isEmpty(userInfo.getEmail())) {
            name = userInfo.getEmail();
        }
        return name;
    }

    private void initEvent() {
        ltUser.setOnClickListener(this);
        ltShare.setOnClickListener(this);
        ltAbout.setOnClickListener(this);
        ltHelp.setOnClickListener(this);
        ltFeedBack.setOnClickListener(this);

    }

    /**
     * 加载用户头像
     *
     * @param userInfo 用户信息
     */
    private void loadUserAvatar(UserInfo userInfo) {
        // Without an avatar URL, the image already set is left in place.
        if (userInfo == null || TextUtils.isEmpty(userInfo.getAvatar())) return;
        try {
            // Glide is tied to this fragment's lifecycle. The image is cropped to a circle, and
            // the default head is used while loading and on error.
            Glide.with(this).load(userInfo.getAvatar()).apply(RequestOptions
                    .bitmapTransform(new CircleCrop())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(R.mipmap.ic_head_normal).error(R.mipmap.ic_head_normal)).into(ivHead);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭loading对话框
     */
    public void cancelTimeout() {
        // Cancelled only while showing, but the field is nulled in every case.
        if (waitDialog != null && waitDialog.isShowing()) {
            try {
                waitDialog.cancel();
            } catch (Exception e) {
                LogUtils.e(TAG, "cancelTimeout: ");
            }
        }
        waitDialog = null;
    }

    /**
     * 开启loading对话框
     *
     * @param contetn 提示文字
     */
    public void showWaitDialog(String contetn) {
        // Each call builds a new dialog and stores it in waitDialog for cancelTimeout to close.
        waitDialog = new AlertDialog.Builder(getActivity(), R.style.StyleDimDialog).create();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_login_normal, null);
        TextView tvContent = (TextView) v.findViewById(R.id.tv_content);
        // The text view becomes visible only when text is given; otherwise the layout's own
        // visibility stands.
        if (!TextUtils.isEmpty(contetn)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(contetn);
        }
        //点击屏幕不能取消对话框
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        // The content view is set after show(), and the dialog displays the inflated layout.
        waitDialog.setContentView(v);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked row's id; unknown ids are ignored.
        switch (view.getId()) {
            case R.id.lt_user_info://用户信息
                startActivity(new Intent(getActivity(), UserActivity.class));
                break;
            case R.id.lt_share://我的分享
                startActivity(new Intent(getActivity(), MyShareActivity.class));
                break;
            case R.id.lt_about://关于
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.lt_help://帮助
                Intent intentHelp = new Intent(getActivity(), WebActivity.class);
                // Opens the help page in WebActivity with a string resource id as title and the
                // "other" feedback type.
                intentHelp.putExtra("webUrl", "http://show.vendor.example/lms/index.html");
                intentHelp.putExtra("title", R.string.MyViewLanguage7);
                intentHelp.putExtra("type", FeedBackActivity.TYPE_FEEDBACK_OTHER);
                startActivity(intentHelp);//打开WebActivity
                break;
            case R.id.lt_feedback://意见反馈
                Intent intent = new Intent();
                UserInfo userInfo = App.getInstance().getUserInfo();
                // Passed as the area query parameter of both feedback URLs below.
                String sign = NetApi.getServiceSign();
                //有未读反馈时打开反馈列表
                if (userInfo != null && userInfo.getUnread() > 0) {
                    needReacquireInfo = true;
                    intent.setComponent(new ComponentName(getActivity(), WebActivity.class));
                    intent.putExtra("webUrl", String.format(Locale.getDefault(),
                            "https://params.vendor.example/help/main.html?userid=%d&bundleid=%s&area=%s",
                            LoginActivity.getLoginId(), getActivity().getPackageName(), sign));
                    intent.putExtra("type", FeedBackActivity.TYPE_FEEDBACK_LIST);
                } else {
                    //通过FeedBackActivity打开
                    intent.setComponent(new ComponentName(getActivity(), FeedBackActivity.class));
                    intent.putExtra("webUrl", String.format(Locale.getDefault(),
                            "https://params.vendor.example/help/content.html?userid=%d&bundleid=%s&area=%s",
                            LoginActivity.getLoginId(), getActivity().getPackageName(), sign));
                    intent.putExtra("type", FeedBackActivity.TYPE_FEEDBACK);
                }
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tallario.smartlock.api.ACTION_ON_RESET_USERINFO_SUCCESS");
        return filter;
    }

    /**
     * Time of the last visibility-triggered fetch. It starts at 0, so the first visible hint
     * always fetches.
     */
    private long accessNetworkTime = 0;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) return;
        long period = System.currentTimeMillis() - accessNetworkTime;//访问网络时间差
        // Throttle: a fetch at time t, visible again at t+3000 skips, while at t+6000 it fetches
        // and moves the timestamp.
        if (period > 5 * 1000) {
            accessNetworkTime = System.currentTimeMillis();
            getUserInfo();
        }
    }

    //获取用户信息
    public void getUserInfo() {
        // bindUntilEvent(DESTROY) ends the request's subscription when the fragment is destroyed.
        WXDoorbellAPI.getAPIInstance().getUserInfo(bindUntilEvent(FragmentEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<UserInfo, String>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                if (userInfo != null) {
                    // Re-renders from App.getInstance().getUserInfo(), not from the callback
                    // argument.
                    setUserAccount();
                }
            }

            @Override
            public void onFailed(String message) {
                // Only the exact message "invalid token" logs the user out; other failures are
                // ignored.
                if ("invalid token".equals(message)) {
                    App.getInstance().logout(getActivity(), getString(R.string.LoginViewLanguage9));
                }
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.tallario.smartlock.api.ACTION_ON_RESET_USERINFO_SUCCESS".equals(action)) {
                // The get_user_info extra decides whether to refetch; the cached info is rendered
                // either way.
                boolean isGetUserInfo = intent.getBooleanExtra("get_user_info", false);
                if (isGetUserInfo) getUserInfo();
                setUserAccount();
            }
        }
    };

}
