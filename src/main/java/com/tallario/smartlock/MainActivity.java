/*
 * Main screen of the app: a four-page ViewPager (device, messages, friends, mine) driven by a
 * bottom bar, plus startup work. onCreate registers push, starts LANService, fetches user info,
 * shows a one-time service-and-policy consent dialog, then notification and overlay prompts,
 * resumes any pending JPEG-to-MP4 encoding and caches the friends list in the local database.
 * Bottom-bar clicks and page swipes both go through refreshBottomBar, which keeps the tab
 * highlight, the status bar and the current page in step. Push intents arriving in onCreate or
 * onNewIntent are routed by checkEntrance to live view or to a tab. Back presses go to the
 * registered fragment first, then to the back stack, then need a second press within HEADWAY ms to
 * exit.
 */
package com.tallario.smartlock;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.renvovio.libpush.api.PushInfo;
import com.tallario.libpush.PushManager;
import com.tallario.smartlock.api.LANService;
import com.tallario.smartlock.api.NetApi;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.db.EventInfoDataBase;
import com.tallario.smartlock.db.MessageGroupDataBase;
import com.tallario.smartlock.model.FriendVo;
import com.tallario.smartlock.room.friends.FriendsDB;
import com.tallario.smartlock.room.friends.FriendsEntity;
import com.tallario.smartlock.utils.CacheClearManager;
import com.tallario.smartlock.utils.FileManager;
import com.tallario.smartlock.utils.JpegToMp4Manager;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.NotificationsUtils;
import com.tallario.smartlock.utils.PermissionUtils;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.view.BackHandlerFragment;
import com.tallario.smartlock.view.DeviceFragment;
import com.tallario.smartlock.view.FriendsFragment;
import com.tallario.smartlock.view.LiveViewBaseActivity;
import com.tallario.smartlock.view.LoginActivity;
import com.tallario.smartlock.view.MessageFragment;
import com.tallario.smartlock.view.MineFragment;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends RxAppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, BackHandlerFragment.BackHandledInterface {

    private LinearLayout ltDev, ltLive, ltMine, ltFriends;
    private ImageView ivDev, ivLive, ivMine, ivFriends;
    private TextView tvLive;
    private ViewPager viewPager;
    private List<Fragment> fragments = new ArrayList<>();
    private ViewPagerAdapter adapter;
    private TextView tvDev, tvMine, tvFrinens;
    private SharedPreferences sharedPreferences;
    private String TAG = "MainActivity >>>";
    /**
     * Set by the current page through setSelectedFragment; onBackPressed asks it first whether it
     * consumed the press.
     */
    private BackHandlerFragment mBackHanderFragment;
    /**
     * Time of the first back press; 0 means no press is pending, and a delayed runnable resets it
     * to 0 after HEADWAY ms.
     */
    private long firstBackMs = 0;
    /**
     * Window in milliseconds within which a second back press exits.
     */
    private static long HEADWAY = 2000;
    /**
     * Created together with the activity, so the reset posted by isTwicePress runs on that same
     * thread.
     */
    private Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TVs get landscape and every other device portrait, before the layout is inflated.
        if (Utils.isRunningTv(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_main);
        PushManager.registerPush(this);
        startService(new Intent(this, LANService.class));
        // bindUntilEvent(DESTROY) ties the request to this activity, so its result is not
        // delivered after the activity is destroyed.
        WXDoorbellAPI.getAPIInstance().getUserInfo(bindUntilEvent(ActivityEvent.DESTROY),null);
        // initView must run before checkEntrance, because checkEntrance switches pages on
        // viewPager.
        initView();
        initEvent();
        checkEntrance(getIntent());
        // Assigned here before any dialog can confirm, since saveLocal in onConfirm writes through
        // this field.
        sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        // On first launch the consent dialog comes first; the notification and overlay prompts and
        // the JPEG check only run after the user confirms.
        if (!sharedPreferences.getBoolean("has_read_service_and_policy", false)) {
            PermissionUtils.showServiceAndPolicyDialog(this, new PermissionUtils.DialogCallback() {
                @Override
                public void onConfirm() {
                    // Stores consent so later launches take the else branch and skip the dialog.
                    saveLocal("has_read_service_and_policy", true);
                    if (!NotificationsUtils.isNotificationEnabled(MainActivity.this)) {
                        // The overlay prompt is chained to the notification dialog's cancel, so
                        // the two dialogs appear one after the other and not on top of each other.
                        NotificationsUtils.showEnableNotificationDialog(MainActivity.this, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                getOverlayPermission();
                            }
                        });
                    } else {
                        getOverlayPermission();
                    }
                    checkJpegData();
                }

                @Override
                public void onCancel() {
                    // Declining consent closes the activity and ends the whole process, so the app
                    // cannot be used without accepting.
                    MainActivity.this.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            });
        } else {
            // Same prompts as after consent, minus saving the flag.
            if (!NotificationsUtils.isNotificationEnabled(MainActivity.this)) {
                NotificationsUtils.showEnableNotificationDialog(MainActivity.this, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getOverlayPermission();
                    }
                });
            } else {
                getOverlayPermission();
            }
            checkJpegData();
        }
        // Starts cache clearing on each creation of this activity.
        new CacheClearManager(this).start();
        getMyFriends();
    }

    private void getOverlayPermission() {
        // Only runs above Android 9 (API 28), and the dialog appears only when the app cannot yet
        // draw over other apps.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (!Settings.canDrawOverlays(this))
                NotificationsUtils.showOverlayPermissionDialog(this);
        }
    }

    private void saveLocal(String key, boolean value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(key, value);
        // apply() writes asynchronously; the in-memory preferences see the new value at once.
        edit.apply();
    }

    private void checkJpegData() {
        // Without storage write permission, nothing is resumed or deleted.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            // Reading and encoding stored frames is file work, so it runs on a new background
            // thread instead of the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Map<String, Object>> jpegList = JpegToMp4Manager.getEncodeInfoToSdCard(MainActivity.this);
                    if (jpegList != null && jpegList.size() > 0) {
                        // Stored encode info means earlier encoding did not finish, so it is
                        // resumed from that list.
                        new JpegToMp4Manager(jpegList, MainActivity.this).continueEncode();
                    } else {
                        //一个jpeg都没有表示一个没有，直接清除直播所有缓存数据
                        String rootFile = FileManager.getJpeg2Mp4RootFile();
                        Utils.deleteDir(new File(rootFile));
                    }
                }
            }).start();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A push intent delivered to the already running activity is routed the same way as the one
     * from onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkEntrance(intent);
    }

    private void checkEntrance(Intent intent) {
        // Absent when the activity was not opened from a notification; o is then null, the
        // instanceof test fails and nothing is routed.
        Object o = intent.getSerializableExtra("pushInfo");
        LogUtils.d(TAG, "checkEntrance: " + new Gson().toJson(o));
        // Defaults to -1 when missing; nowTime minus -1 is then far beyond 60 s, so such a push
        // never opens live view.
        long notifyTime = intent.getLongExtra("notify_time", -1);
        long nowTime = System.currentTimeMillis();
        Log.e(TAG, "checkEntrance: " + nowTime + ">>" + notifyTime + ">>" + (nowTime - notifyTime));
        if (o instanceof PushInfo) {
            PushInfo pushInfo = (PushInfo) o;
            int pos = -1;
            // Maps the push type string to a target; any type not listed leaves pos at -1 and
            // falls through to the final else branch.
            switch (pushInfo.getType()) {
                case "1":
                    pos = 0;
                    break;
                case "100":
                    pos = 1;
                    break;
                case "200":
                    pos = 2;
                    break;
                case "201":
                    pos = 3;
                    break;
                case "30":
                    pos = 4;
                    break;
            }
            if (pos == 0||pos==1) {
                // Only a fresh notification opens live view: notified 30 s ago gives 30000 <=
                // 60000 and opens it, while 90 s ago gives 90000 and instead refreshes and shows
                // the message page.
                if(nowTime-notifyTime<=60*1000) {
                    LiveViewBaseActivity.gotoLiveActivity(this, pushInfo.getOrientation(), pushInfo.getDevice(), 1, 0, pushInfo, pushInfo.getImgUrl());
                }else {
                    sendBroadcast(new Intent("com.tallario.smartlock.api.ACTION_NEED_CHANGE_PAGE"));
                    sendBroadcast(new Intent("com.tallario.smartlock.api.ACTION_NEED_TO_REFRESH"));
                    // setCurrentItem fires onPageSelected when the page changes, which updates the
                    // bottom bar through refreshBottomBar.
                    viewPager.setCurrentItem(1);
                }
            } else if (pos == 2 || pos == 3) {
                viewPager.setCurrentItem(2);
                sendBroadcast(new Intent("com.tallario.smartlock.api.ACTION_FRIENDS_LIST_CHANGED"));
            } else if (pos == 4) {
                // If the mine page is already showing, setCurrentItem would not fire
                // onPageSelected, so its user info is reloaded directly instead.
                if (viewPager.getCurrentItem() == 3) {
                    if (fragments != null && fragments.size() >= 3 && fragments.get(3) instanceof MineFragment) {
                        ((MineFragment) fragments.get(3)).getUserInfo();
                    }
                } else {
                    viewPager.setCurrentItem(3);
                }
            } else {
                sendBroadcast(new Intent("com.tallario.smartlock.api.ACTION_NEED_CHANGE_PAGE"));
                sendBroadcast(new Intent("com.tallario.smartlock.api.ACTION_NEED_TO_REFRESH"));
                viewPager.setCurrentItem(1);
            }
        }
    }

    private void initView() {
        ltDev = findViewById(R.id.lt_device);
        ltLive = findViewById(R.id.lt_live);
        tvLive = findViewById(R.id.tv_live);
        ivLive = findViewById(R.id.iv_live);
        ltFriends = findViewById(R.id.lt_friends);
        tvFrinens = findViewById(R.id.tv_friends);
        ivFriends = findViewById(R.id.iv_friends);
        ltMine = findViewById(R.id.lt_mine);
        tvDev = findViewById(R.id.tv_device);
        tvMine = findViewById(R.id.tv_mine);
        ivDev = findViewById(R.id.iv_device);
        ivMine = findViewById(R.id.iv_mine);
        viewPager = findViewById(R.id.vp_body);
        // The order in this list is the page index used everywhere: 0 device, 1 messages, 2
        // friends, 3 mine.
        fragments.add(new DeviceFragment());
        fragments.add(new MessageFragment());
        fragments.add(new FriendsFragment());
        fragments.add(new MineFragment());
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current one alive, so with four pages
        // switching rarely rebuilds a fragment.
        viewPager.setOffscreenPageLimit(2);
        // Runs before initEvent adds the page listener, so this first highlight is not applied a
        // second time.
        refreshBottomBar(0);
    }

    private void initEvent() {
        ltDev.setOnClickListener(this);
        ltLive.setOnClickListener(this);
        ltMine.setOnClickListener(this);
        ltFriends.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each bottom-bar item maps to the page index of the same tab.
        switch (v.getId()) {
            case R.id.lt_device:
                refreshBottomBar(0);
                break;
            case R.id.lt_live:
                refreshBottomBar(1);
                break;
            case R.id.lt_friends:
                refreshBottomBar(2);
                break;
            case R.id.lt_mine:
                refreshBottomBar(3);
                break;
        }
    }

    /**
     * Resets all tabs to gray, highlights pos and sets the page. When called from a click,
     * setCurrentItem fires onPageSelected, which calls this again with the same pos; that second
     * setCurrentItem does not change the page, so no further callback follows.
     */
    private void refreshBottomBar(int pos) {
        initBottomBar();
        // The mine page gets a theme-colored status bar with light mode off; every other page gets
        // a white bar with light mode on.
        if (pos == 3) {
            UltimateBarX.with(this).config(BarConfig.Companion.newInstance()
                    .color(getResources().getColor(R.color.ColorTheme)))
                    .light(false).applyStatusBar();
        } else {
            UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        }
        switch (pos) {
            case 0:
                ivDev.setBackgroundResource(R.mipmap.ic_device_checked);
                tvDev.setTextColor(getResources().getColor(R.color.ColorTheme));
                break;
            case 1:
                ivLive.setBackgroundResource(R.mipmap.ic_live_checked);
                tvLive.setTextColor(getResources().getColor(R.color.ColorTheme));
                break;
            case 2:
                ivFriends.setBackgroundResource(R.mipmap.ic_friends_checked);
                tvFrinens.setTextColor(getResources().getColor(R.color.ColorTheme));
                break;
            case 3:
                ivMine.setBackgroundResource(R.mipmap.ic_mine_checked);
                tvMine.setTextColor(getResources().getColor(R.color.ColorTheme));
                break;
        }
        viewPager.setCurrentItem(pos);
    }

    /**
     * Puts all four tabs in their unselected icon and gray text, so exactly one tab is highlighted
     * after refreshBottomBar.
     */
    private void initBottomBar() {
        ivDev.setBackgroundResource(R.mipmap.ic_device_normal);
        tvDev.setTextColor(getResources().getColor(R.color.gray));
        tvMine.setTextColor(getResources().getColor(R.color.gray));
        ivMine.setBackgroundResource(R.mipmap.ic_mine_normal);
        ivLive.setBackgroundResource(R.mipmap.ic_live_normal);
        tvLive.setTextColor(getResources().getColor(R.color.gray));
        ivFriends.setBackgroundResource(R.mipmap.ic_friends_normal);
        tvFrinens.setTextColor(getResources().getColor(R.color.gray));
    }

    @Override
    public void onPageSelected(int position) {
        refreshBottomBar(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Serves pages straight from the fragments list, so page count and order follow initView.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    @Override
    public void setSelectedFragment(BackHandlerFragment fragment) {
        mBackHanderFragment = fragment;
    }

    /**
     * Order: the registered fragment may consume the press; otherwise the fragment back stack is
     * popped; only with an empty stack does a second press within HEADWAY ms exit.
     */
    @Override
    public void onBackPressed() {
        boolean b = false;
        if (mBackHanderFragment != null) {
            b = mBackHanderFragment.onBackPressed();
        }
        if (!b) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                if (isTwicePress()) {
                    super.onBackPressed();
                } else {
                    // First press only shows a hint toast; isTwicePress has started the timing
                    // window.
                    App.showToast(getString(R.string.tv_press_again_exist));
                }
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }

    }

    private void getMyFriends() {
        // Requests friends of type 0, bound to the activity's lifetime like the user-info call.
        WXDoorbellAPI.getAPIInstance().getFriendsListByType(0, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<List<FriendVo>, String>() {
            @Override
            public void onSuccess(List<FriendVo> backObject) {
                if (backObject != null) {
                    // Replaces the cached rows for the current login id, service id and type 0, so
                    // the table mirrors the latest server list; a null list leaves the cache as it
                    // was.
                    FriendsDB.getInstance().friendsDao().deleteByUserIdAndType(LoginActivity.getLoginId(), NetApi.getServiceId(), 0);
                    List<FriendsEntity> insertEntity = new ArrayList<>();
                    for (int i = 0; i < backObject.size(); i++) {
                        // Each entity is built with its index i in the server list.
                        insertEntity.add(backObject.get(i).getFriendsEntity(i));
                    }
                    FriendsDB.getInstance().friendsDao().insert(insertEntity);
                }
            }

            @Override
            public void onFailed(String error) {

            }
        });
    }

    /**
     * Example: a press at t=0 stores 0-based time and returns false; a press at t=1500 gives 1500
     * <= 2000 and returns true; at t=2000 the posted runnable resets to 0, so the next press
     * starts over.
     */
    private boolean isTwicePress() {
        if (firstBackMs == 0) {
            firstBackMs = System.currentTimeMillis();
            //发送一个2秒后归零的消息
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstBackMs = 0;
                }
            }, HEADWAY);
            return false;
        } else {
            return System.currentTimeMillis() - firstBackMs <= HEADWAY ? true : false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationsUtils.closeEnableNotificationDialog();
        // Stops the service started in onCreate, and the two delete calls release the database
        // instances.
        stopService(new Intent(this, LANService.class));
        MessageGroupDataBase.deleteInstance();
        EventInfoDataBase.deleteInstance();
    }
}
