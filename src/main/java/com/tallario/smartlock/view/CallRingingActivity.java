/*
 * Shows a full-screen incoming-call page for a device push, or opens MainActivity and closes when
 * the "PageDataConfig" preference flag "isPushInfoIn" is not set. On entry it wakes and unlocks
 * the screen, fills the caller name and preview image from the PushInfo extra, and 500 ms later
 * starts a looping ringtone and vibration. A 30-second timer then posts a "call cancelled"
 * notification and closes the page. Swipes, clicks, the back key and two local broadcasts lead
 * either to answer(), which opens the live view, or to handUp(). Every exit goes through finish(),
 * which stops the alarm and clears the flag, while a main-looper Handler runs the delayed steps
 * until isDestroy is set.
 */
package com.tallario.smartlock.view;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.renvovio.libpush.api.PushInfo;
import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.PushInfoManager;
import com.tallario.smartlock.utils.ImageUtils;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.PhoneAudioHelper;
import com.tallario.smartlock.utils.Utils;

import java.io.Serializable;

/**
 * @DESC:来电响铃页面：接听或挂断。
 */
public class CallRingingActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = "PushInfoCall>>";
    /**
     * Set only in onDestroy; getImgFromUrl, startRing and the handler check it so late messages or
     * Glide callbacks do nothing once the page is gone.
     */
    private boolean isDestroy = false;
    /**
     * Becomes true when the user answers or hangs up, or the 30-second timeout fires; onDestroy
     * resets PushInfoManager.isEnteringCallRing only while this is still false.
     */
    private boolean isUserClose = false;
    private ImageView ivRing, ivAnswer, ivDecline, ivPreview, ivMoveLeft, ivMoveRight;
    private RelativeLayout rlHandup, rlAnswer;
    /**
     * The push being shown: read from the "pushInfo" extra in initView and replaced by each new
     * push in onNewIntent.
     */
    private PushInfo info;

    private TextView tvType, tvUid, tvName;

    private PowerManager manager;
    /**
     * Rebuilt on every turnScreenOn call, after the previous lock has been released.
     */
    private PowerManager.WakeLock wakeLock;
    // One lock for every disable, so that onDestroy turns the lock screen back on.
    private KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Registers the receiver first so that onDestroy's unregister matches on every path, including
     * the early finish when no push is pending.
     */
    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 注册广播接收器，用于响应接听、挂断动作。
        LocalBroadcastManager lm = LocalBroadcastManager.getInstance(this);
        lm.registerReceiver(receiver, getFilter());
        // API levels above 28 get the app's call theme, older ones a wallpaper theme; setTheme
        // must run before setContentView to take effect.
        if (Build.VERSION.SDK_INT > 28) {
            setTheme(R.style.CallActiivtyTheme);
        } else {
            setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);

        }

        // 查看是否有推送信息
        if (isPushInfoIn()) {
            // 将页面的状态设置为正在进入呼叫状态
            PushInfoManager.isEnteringCallRing = true;
            // 记录用户没有关闭页面
            isUserClose = false;

            // Wakes the screen before inflating so the page appears over the lock screen at once.
            turnScreenOn();
            setContentView(R.layout.activity_call_ringing);
            initView();
            initEvent();// 设置滑动事件。
        } else {
            // No pending push: fall back to the main page; finish() also resets the preference
            // flag.
            startActivity(new Intent(this, MainActivity.class));
            doBeforeFinish(false);
        }
    }


    /**
     * @Desc:定义广播内容过滤器，在挂断和接听时需要响应的广播
     * @return 返回广播过滤对象
     **/
    private IntentFilter getFilter() {
        // These literals must match both the senders and the switch in receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tallario.smartlock.view.ACTION_HAND_UP");
        filter.addAction("com.tallario.smartlock.view.ACTION_ANSWER");
        return filter;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * @Desc:查看是否有推送信息，true表示有推送信息，false表示没有。
     **/
    private boolean isPushInfoIn() {
        // 获取本次调用页面的保存的配置参数，SharedPreferences
        SharedPreferences editor = getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
        // Reset to false by changeCallRingingConfig on every finish, so the page shows only while
        // some other part of the app has set it again.
        boolean aBoolean = editor.getBoolean("isPushInfoIn", false);// 表示有推送信息过来

        return aBoolean;
    }

    /**
     * @Desc:定义点亮屏幕的函数，用于打开背光灯。
     **/
    private void turnScreenOn() {
        // 点亮屏幕并在锁屏上显示
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        manager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // Frees any earlier lock first so repeated calls from onNewIntent don't stack wake locks.
        releaseWakeLock();

        // 唤醒并点亮屏幕
        wakeLock = manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "romance:bright");
        // Timeout is 10 × 60 × 1000 = 600000 ms, so the lock lets go on its own even if onDestroy
        // never runs.
        wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);

        // 获取键盘锁并禁用
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);

        if (keyguardLock == null) keyguardLock = km.newKeyguardLock("");
        keyguardLock.disableKeyguard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-adds the flags on every resume because onPause clears FLAG_KEEP_SCREEN_ON.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager lm = LocalBroadcastManager.getInstance(this);
        lm.unregisterReceiver(receiver);
        //退出来电状态标识
        if (!isUserClose) {
            PushInfoManager.isEnteringCallRing = false;
        }
        // Drops the pending ring start, the 30-second auto hang-up and any image retries.
        handler.removeCallbacksAndMessages(null);//清除掉消息队列中的消息
        // Replaces the extra with an empty string, so a later read in initView fails the PushInfo
        // instanceof test and yields no info.
        getIntent().putExtra("pushInfo", "");// 将推送信息清空
        isDestroy = true;//标识，活动销毁
        stopAlarm();//结束播放的呼叫声音，震动
        releaseWakeLock();//释放wakelock锁
        if (keyguardLock != null) keyguardLock.reenableKeyguard();
    }

    /**
     * @Desc:释放掉wakeLock锁，不再保持背景灯点亮。
     **/
    private void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                // With reference counting off, one release frees the lock however many times it
                // was acquired; a failing release is only logged.
                wakeLock.setReferenceCounted(false);
                wakeLock.release();
            } catch (Exception e) {
                // double release or release null
                LogUtils.e(TAG, "releaseWakeLock: " + e);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //点亮屏幕
        turnScreenOn();
        //设置逻辑为，来电进入状态
        PushInfoManager.isEnteringCallRing = true;
        //保存数据
        PushInfo pushInfo = (PushInfo) intent.getSerializableExtra("pushInfo");
        // A new intent without a push still wakes the screen and sets the ringing flag but leaves
        // the shown caller unchanged.
        if (pushInfo != null) {
            info = pushInfo;
            tvName.setText(getNameByUid(info.getUid()));
            tvUid.setText(info.getUid());
            getImgFromUrl(info.getImgUrl());
            // Restarts the ring cycle: startAlarm also restarts the 30-second timeout, and
            // startRing and startVibrate return early while already running, so the sound is not
            // doubled.
            delayStartAlarm();//开始播放铃声
        }
    }


    /**
     * @Desc:定义初始化函数，初始化部分控件，属性。
     **/
    private void initView() {
        Intent intent = getIntent();
        Serializable pushInfo = intent.getSerializableExtra("pushInfo");
        // The instanceof test also rejects null and the empty string written by onDestroy.
        if (pushInfo instanceof PushInfo) {
            info = (PushInfo) pushInfo;
        }
        ivRing = findViewById(R.id.iv_ring);
        ivAnswer = findViewById(R.id.iv_answer);
        ivDecline = findViewById(R.id.iv_decline);
        tvUid = findViewById(R.id.tv_uid);
        tvName = findViewById(R.id.tv_name);
        tvType = findViewById(R.id.tv_type);
        ivPreview = findViewById(R.id.iv_preview);
        ivMoveRight = findViewById(R.id.iv_move_right);
        ivMoveLeft = findViewById(R.id.iv_move_left);
        rlHandup = findViewById(R.id.rl_handup);
        rlAnswer = findViewById(R.id.rl_answer);
        type1 = findViewById(R.id.type_1);
        type2 = findViewById(R.id.type_2);
        // 根据是否tv版进行UI布局优化。
        if (Utils.isRunningTv(this)) {
            type1.setVisibility(View.GONE);
            type2.setVisibility(View.VISIBLE);
        } else {
            type1.setVisibility(View.VISIBLE);
            type2.setVisibility(View.GONE);
        }
        if (info != null) {
            tvUid.setText(info.getUid());
            tvName.setText(getNameByUid(info.getUid()));
            // Posting to the view runs the load after the view is attached and laid out.
            ivPreview.post(new Runnable() {
                @Override
                public void run() {
                    getImgFromUrl(info.getImgUrl());
                }
            });
            delayStartAlarm();////铃声开始播放

        } else {
            // finish() only schedules the close, so the rest of this method still runs.
            doBeforeFinish(false);
        }
        ((AnimationDrawable) ivRing.getDrawable()).start();
        startMovieAnim(ivMoveRight, true);
        startMovieAnim(ivMoveLeft, false);
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
        // Shares the single field with turnScreenOn, so onDestroy's one reenableKeyguard covers
        // both disables.
        if (keyguardLock == null) keyguardLock = km.newKeyguardLock("");
        keyguardLock.disableKeyguard();// 关闭键盘锁

        rlAnswer.setOnClickListener(this);
        rlHandup.setOnClickListener(this);
        // Alpha 125 of 255 is about half opaque; the focus listeners below switch between this and
        // fully opaque.
        rlAnswer.getBackground().setAlpha(125);//半透明
        rlHandup.getBackground().setAlpha(125);

        //焦点变化时缩放并更新背景透明度
        rlAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    rlAnswer.animate().scaleX(1.08f).scaleY(1.08f).setDuration(300).start();
                    rlAnswer.getBackground().setAlpha(255);
                } else {
                    rlAnswer.animate().scaleX(1f).scaleY(1f).setDuration(300).start();
                    rlAnswer.getBackground().setAlpha(125);//半透明
                }
            }
        });
        rlHandup.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    rlHandup.animate().scaleX(1.08f).scaleY(1.08f).setDuration(300).start();
                    rlHandup.getBackground().setAlpha(255);
                } else {
                    rlHandup.animate().scaleX(1f).scaleY(1f).setDuration(300).start();
                    rlHandup.getBackground().setAlpha(125);
                }
            }
        });
    }

    /**
     * @Desc:加载一张预览图片，非http开头的地址先做Base64解码
     **/
    private void getImgFromUrl(String cloudPicUrls) {
        if (isDestroy) {
            return;
        }
        if (TextUtils.isEmpty(cloudPicUrls)) {
            return;
        }
        String url = cloudPicUrls;
        // Any string not starting with "http" (which also covers "https") is taken to be Base64
        // and decoded first.
        if (!url.startsWith("http")) {
            url = Utils.decodeBase64(url);
        }
        Glide.with(this)
                .asBitmap()
                .load(url)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // On failure, retries after 1 s through TAG_DELAY_GET, which reloads the
                        // current info's URL; this repeats after each failure until the page is
                        // destroyed.
                        handler.sendEmptyMessageDelayed(TAG_DELAY_GET, 1000);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide hand the bitmap on to the target below.
                        return false;
                    }
                })
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // The ringing animation is hidden as soon as a real picture arrives.
                        ivRing.setVisibility(View.GONE);
                        Bitmap result = ImageUtils.getRotateBitmap(resource, info.getOrientation());
                        // Orientation 0 keeps the aspect ratio (FIT_CENTER); any other value
                        // stretches the rotated bitmap to fill the view.
                        if (info.getOrientation() == 0) {
                            ivPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        } else {
                            ivPreview.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                        ivPreview.setImageBitmap(result);
                    }
                });
    }


    /**
     * @Desc:根据UID进行获取备注名称。
     **/
    private String getNameByUid(String uid) {
        // A matching uid in App.devices wins, the first match returned; otherwise the push's own
        // name, otherwise an empty string.
        for (int i = 0; i < App.devices.size(); i++) {
            if (App.devices.get(i).getUid().equals(uid)) {
                return App.devices.get(i).getName();
            }
        }
        if (info != null && !TextUtils.isEmpty(info.getName())) {
            return info.getName();
        }
        return "";
    }

    /**
     * 30000 ms: how long a call rings before the page closes itself.
     */
    private static final int delayHandTimeMs = 30000;//一次性响铃时长为30秒

    /**
     * @Desc:延迟500毫秒后开始响铃和震动。
     **/
    public void delayStartAlarm() {
        synchronized (CallRingingActivity.class) {
            // Removing first collapses several calls within 500 ms into one start.
            handler.removeMessages(TAG_DELAY_ALARM);
            handler.sendEmptyMessageDelayed(TAG_DELAY_ALARM, 500);
        }
    }

    private void startAlarm() {
        synchronized (CallRingingActivity.class) {
            startRing();
            startVibrate();
            // Each start restarts the auto hang-up countdown from a full 30 s.
            handler.removeMessages(TAG_DELAY_HAND);
            handler.sendEmptyMessageDelayed(TAG_DELAY_HAND, delayHandTimeMs);//结束来电
        }
    }

    /**
     * @Desc:停止播放响铃，以及震动
     **/
    private void stopAlarm() {
        if (mPlayer != null) {
            mPlayer.pause();
            mPlayer.stop();
            // After release the player is nulled so the next startRing builds a fresh one.
            mPlayer.release();
            mPlayer = null;
        }
        if (vibrator != null) {
            // Locks on the same object as the vibrate thread; nulling the field inside the lock
            // makes a thread that runs later see vibrator != v and skip vibrating.
            synchronized (vibrator) {
                vibrator.cancel();
                vibrator = null;
            }
        }
    }

    private Vibrator vibrator;

    /**
     * @Desc:在子线程中开始震动。
     **/
    private void startVibrate() {
        // Already vibrating: another call must not start a second pattern.
        if (vibrator != null) {
            return;
        }
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        final Vibrator v = vibrator;
        if (v == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Off 1200 ms, on 300 ms, twice; repeat index 2 loops from the third element
                    // (1200 off, 300 on) until cancel.
                    long[] pattern = {1200, 300, 1200, 300};
                    synchronized (v) {
                        if (vibrator == v) {
                            v.vibrate(pattern, 2);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void finish() {
        // All exit paths arrive here, so this is where ringing stops and the push flag is cleared.
        stopAlarm();//取消响铃、取消震动、
        changeCallRingingConfig();
        super.finish();
    }

    /**
     * @Desc:生成滑动提示箭头的平移与渐隐动画
     **/
    private void startMovieAnim(ImageView view, boolean isRight) {
        AnimationSet animationSet = new AnimationSet(false);
        // Distance is half the screen width minus 156 dp; e.g. 1080 px wide at density 3: 540 −
        // 468 = 72 px, negated for the left arrow.
        float dx = getWidthPixels(this) / 2 - dp2px(this, 156);
        if (!isRight) {
            dx = -dx;
        }
        TranslateAnimation animation = new TranslateAnimation(
                0, dx, 0
                , 0);
        // Each arrow slides for 800 ms with deceleration and starts fading after 500 ms over 400
        // ms; both parts repeat indefinitely.
        animation.setDuration(800);
        animation.setInterpolator(new DecelerateInterpolator(1));
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setStartOffset(500);
        alphaAnimation.setDuration(400);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.RESTART);

        animationSet.addAnimation(animation);
        animationSet.addAnimation(alphaAnimation);
        // setAnimation starts the set when the view is next drawn; notifyMove clears and restarts
        // it.
        view.setAnimation(animationSet);
    }


    /**
     * @Desc:响铃播放器，首先读取系统默认铃声，如果没有的话，就用自带的音频。
     **/
    private MediaPlayer mPlayer;
    private LinearLayout type1;
    private LinearLayout type2;

    /**
     * @Desc:开始播放来电铃声。
     **/
    private void startRing() {
        // Creates a player only when none exists, so repeated startAlarm calls don't layer sounds.
        if (mPlayer == null) {
            if (isDestroy) {
                return;
            }
            // Uses the system default ringtone when one is found, otherwise the bundled raw audio.
            Uri uri = PhoneAudioHelper.getSystemDefaultRingtoneUri();
            if (uri != null)
                mPlayer = MediaPlayer.create(this, uri);
            else
                mPlayer = MediaPlayer.create(this, R.raw.audio_call);
            if (mPlayer == null)
                return;// 如果还是为空，则依然返回
            // 设置音乐一直播放
            mPlayer.setLooping(true);
            try {
                // create() returns a prepared player; stop then prepare re-prepares it, errors are
                // only logged, and start is tried either way.
                mPlayer.stop();
                mPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPlayer.start();
        }
    }


    /**
     * 消息标识
     **/
    private static final int TAG_GET_IMAGE = 1;
    private static final int TAG_DELAY_HAND = 2;
    private static final int TAG_DELAY_ALARM = 3;
    private static final int TAG_DELAY_GET = 4;

    /**
     * @Desc:广播接收器，用于响应用户的动作：接听、挂断。
     **/
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String onReceiveAction = intent.getAction();
            // A hang-up broadcast just closes the page; an answer broadcast follows the same path
            // as the answer button.
            if (onReceiveAction != null) {
                switch (onReceiveAction) {
                    case "com.tallario.smartlock.view.ACTION_HAND_UP":
                        doBeforeFinish(false);
                        break;
                    case "com.tallario.smartlock.view.ACTION_ANSWER":
                        answer();
                        break;
                }
            }
        }
    };

    /**
     * @Desc:发送带包名的广播
     **/
    private void sendMyBroadcast(String action) {
        Intent intent = new Intent(action);
        // Sent system-wide with the package name attached so receivers can tell which app sent it.
        intent.putExtra("packageName", getPackageName());
        sendBroadcast(intent);
    }

    /**
     * @Desc:结束页面。
     **/
    private void doBeforeFinish(boolean isAnswer) {
        // Every close funnels here; finish() does the cleanup.
        finish();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after onDestroy are dropped.
            if (!isDestroy) {
                switch (msg.what) {
                    case TAG_GET_IMAGE:
                        Bitmap bitmap = (Bitmap) msg.obj;
                        if (bitmap != null) {
                            if (ivPreview != null) {
                                ivPreview.setImageBitmap(bitmap);
                            }
                        } else {
                            // A missing bitmap schedules a URL reload after 2 s.
                            handler.sendEmptyMessageDelayed(TAG_DELAY_GET, 2000);
                        }
                        break;
                    case TAG_DELAY_HAND://自动关闭
                        notifyCallHanded();
                        // Marked as closed so onDestroy leaves isEnteringCallRing as it is.
                        isUserClose = true;
                        doBeforeFinish(false);
                        break;
                    case TAG_DELAY_ALARM://开始播放铃声
                        startAlarm();
                        break;
                    case TAG_DELAY_GET:
                        if (info != null) {
                            getImgFromUrl(info.getImgUrl());
                        }
                        break;
                }
            }
        }
    };
    /**
     * Swipe state shared by both touch listeners; move keeps the last drag offset that ACTION_UP
     * compares with its threshold.
     */
    private float downRawX = 0.0f;
    private float moveRawX = 0.0f;
    private float move = 0.0f;

    /**
     * 发送来电已取消的通知
     */
    private void notifyCallHanded() {
        if (info == null)
            return;
        Intent mIntent = new Intent();
        mIntent.setClass(App.getInstance(), MainActivity.class);
        // The trimmed uid lets MainActivity know which device the cancelled call came from.
        mIntent.putExtra("uid", info.getUid().trim());// 将uid放在intent中
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A new request code per notification keeps FLAG_UPDATE_CURRENT from overwriting the uid
        // of an earlier PendingIntent.
        PushInfoManager.NUM_INTENT++;
        PendingIntent pi = PendingIntent.getActivity(this, PushInfoManager.NUM_INTENT, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        Notification n = null;
        // Android 8 and later need a channel; creating one with an existing id again is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = getPackageName();
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "PushService", NotificationManager.IMPORTANCE_HIGH);

            channel.enableLights(true);
            channel.enableLights(true);
            channel.setShowBadge(true);

            nm.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);

            String ticker = info.getAlert();

            builder.setTicker(ticker);

            String contentTitle = App.getNameByUid(info.getUid());

            builder.setContentTitle(contentTitle);
            builder.setContentText(getString(R.string.NotificationAction_CallCancel));
            builder.setAutoCancel(true);

            Uri sound = Uri.parse("android.resource://" + getPackageName() + "/2131623942");
            // DEFAULT_ALL asks for the default sound, vibration and lights.
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setSmallIcon(R.mipmap.ic_logo);
            builder.setContentIntent(pi);
            n = builder.build();
        } else {
            // Before Android 8 the compat builder is used without a channel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            String ticker = info.getAlert();
            builder.setTicker(ticker);

            String contentTitle = App.getNameByUid(info.getUid());
            builder.setContentTitle(contentTitle);
            builder.setContentText(getString(R.string.NotificationAction_CallCancel));
            builder.setAutoCancel(true);

            Uri sound = Uri.parse("android.resource://" + getPackageName() + "/2131623942");
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setSmallIcon(R.mipmap.ic_logo);
            builder.setContentIntent(pi);
            n = builder.build();
        }
        // A fixed id of 10 makes each newer cancel notification replace the previous one.
        nm.notify(10, n);
    }

    private void initEvent() {
        ivAnswer.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Furthest drag is the screen width minus 160 dp; e.g. 1080 px at density 3: 1080
                // − 480 = 600 px.
                final float maxMove = getWidthPixels(getBaseContext())
                        - dp2px(getBaseContext(), 160);
                ;
                switch (event.getAction()) {
                    // Returning true on DOWN keeps the following MOVE and UP events coming here;
                    // the other button and the arrows hide during the drag.
                    case MotionEvent.ACTION_DOWN:
                        notifyMove(false);
                        ivDecline.setVisibility(View.GONE);
                        downRawX = event.getRawX();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        moveRawX = event.getRawX();
                        move = moveRawX - downRawX;
                        // Keeps the offset between 0 and maxMove, so the button only moves right.
                        move = (move > maxMove) ? maxMove : move;
                        if (move < 0) move = 0;
                        v.setTranslationX(move);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Answer threshold is half the width minus 78 dp; e.g. 540 − 234 = 306 px
                        // at 1080 px and density 3.
                        float willAnswerMove = getWidthPixels(getBaseContext()) / 2
                                - dp2px(getBaseContext(), 78);
                        if (move >= willAnswerMove) {
                            //接听
                            move = maxMove;
                            v.setTranslationX(move);
                            answer();
                        } else {
                            //未到达指定位置归位
                            ivAnswer.animate().translationX(0).setDuration(200);
                            // The hidden button and arrows return after the same 200 ms as the
                            // slide back.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ivDecline.setVisibility(View.VISIBLE);
                                    notifyMove(true);
                                }
                            }, 200);
                        }
                        break;
                }
                return false;
            }
        });
        ivDecline.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final float maxMove = getWidthPixels(getBaseContext())
                        - dp2px(getBaseContext(), 160);
                ;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        notifyMove(false);
                        downRawX = event.getRawX();
                        ivAnswer.setVisibility(View.GONE);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        moveRawX = event.getRawX();
                        move = moveRawX - downRawX;
                        // Mirror of the answer swipe: offset kept between −maxMove and 0, so the
                        // button only moves left.
                        move = (move < -maxMove) ? -maxMove : move;
                        if (move > 0) move = 0;
                        v.setTranslationX(move);
                        break;
                    case MotionEvent.ACTION_UP:
                        float willHandupMove = getWidthPixels(getBaseContext()) / 2
                                - dp2px(getBaseContext(), 78);
                        // Hangs up once dragged left at least half the width minus 78 dp.
                        if (move <= -willHandupMove) {
                            //挂断
                            move = -maxMove;
                            v.setTranslationX(move);
                            handUp();
                        } else {
                            //未到达指定位置归位
                            ivDecline.animate().translationX(0).setDuration(200);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ivAnswer.setVisibility(View.VISIBLE);
                                    notifyMove(true);
                                }
                            }, 200);
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Marks a user close, clears every pending message including the timeout, stops the sound and
     * closes.
     */
    private void handUp() {
        isUserClose = true;
        LogUtils.d(TAG, "handUp: ");
        handler.removeMessages(TAG_DELAY_ALARM);
        handler.removeMessages(TAG_DELAY_HAND);
        handler.removeCallbacksAndMessages(null);
        stopAlarm();
        doBeforeFinish(false);
    }

    private void answer() {
        isUserClose = true;
        LogUtils.d(TAG, "answer: ");
        handler.removeMessages(TAG_DELAY_ALARM);
        handler.removeMessages(TAG_DELAY_HAND);
        handler.removeCallbacksAndMessages(null);
        // Opens the live view with the push's orientation, device, info and image URL before the
        // ringing stops.
        LiveViewBaseActivity.gotoLiveActivity(this, info.getOrientation(), info.getDevice(), 1, 0, info, info.getImgUrl());
        stopAlarm();
        doBeforeFinish(true);
    }

    private void changeCallRingingConfig() {
        // 获取本次调用页面的保存的配置参数，SharedPreferences，然后将推送信息置为false
        SharedPreferences editor = getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
        // apply() writes in the background; isPushInfoIn then reads false until the flag is set
        // again elsewhere.
        SharedPreferences.Editor putBoolean = editor.edit().putBoolean("isPushInfoIn", false);// 表示没有推送信息过来
        putBoolean.apply();
    }

    private void notifyMove(boolean show) {
        // The guard covers calls before initView has found the arrow views.
        if (ivMoveLeft == null || ivMoveRight == null) {
            return;
        }
        // Showing restarts both arrow animations; hiding clears them before GONE so no animation
        // keeps running.
        if (show) {
            ivMoveRight.setVisibility(View.VISIBLE);
            startMovieAnim(ivMoveRight, true);
            ivMoveLeft.setVisibility(View.VISIBLE);
            startMovieAnim(ivMoveLeft, false);
        } else {
            ivMoveRight.clearAnimation();
            ivMoveRight.setVisibility(View.GONE);
            ivMoveLeft.clearAnimation();
            ivMoveLeft.setVisibility(View.GONE);
        }
    }

    public static float dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // E.g. 156 dp at density 3 gives 468 px.
        return dp * density;
    }

    public static int getWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * @Desc:监听按键事件，用于主动停止声音，以及震动。
     **/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // HOME is consumed here; POWER stops ringing and vibration, then falls through to the
            // default key handling.
            case KeyEvent.KEYCODE_HOME:
                return true;
            case KeyEvent.KEYCODE_POWER://电源键：停止响铃和震动。
                stopAlarm();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back hangs up instead of calling super, so the page cannot be left silently while it is
        // still ringing.
        handUp();// 点击退回按钮，就挂断
    }

    @Override
    public void onClick(View v) {
        // Click handling for the TV layout's focusable buttons, leading to the same paths as the
        // swipes.
        switch (v.getId()) {
            case R.id.rl_answer:
                answer();
                break;
            case R.id.rl_handup:
                handUp();
                break;
        }
    }
}
