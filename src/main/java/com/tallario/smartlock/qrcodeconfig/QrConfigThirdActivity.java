/*
 * Shows a QR code that encodes the Wi-Fi credentials from the launching intent together with a key
 * fetched from the server, then polls the server with that key until it reports an outcome or the
 * key's lifetime runs out. The main-looper handler drives most timed work: polling every 2 s, the
 * looping hint animation, the progress ticker, stopping the vibration and the delayed close. Each
 * success or failure outcome cancels the pending messages, vibrates (except the two timeout paths)
 * and shows a dialog that finishes the activity. While resumed, the window brightness follows the
 * system setting, capped at 80%, and onDestroy hands brightness back to the system.
 */
package com.tallario.smartlock.qrcodeconfig;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.tallario.libscan.encoding.EncodingUtils;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.dialog.ImageViewDialog;
import com.tallario.smartlock.model.QrCodeConfigVo;
import com.tallario.smartlock.utils.LocationUtils;
import com.tallario.smartlock.utils.MyAnimationUtils;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.view.ConfiguringDeviceActivity;
import com.tallario.smartlock.view.DeviceFragment;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 扫描二维码配网界面
 */
public class QrConfigThirdActivity extends RxAppCompatActivity implements View.OnClickListener {


    private Button btnBack;
    private TextView tvTitle;
    private ImageView ivQrcode;
    private RelativeLayout rlAnim;
    private ImageView ivFloodlight;
    private ImageView ivPhoneSide;
    private TextView tvInfo;
    private LinearLayout llLoad;

    private TextView tvSchedule;
    private LinearLayout llSchedule;
    private View vLine;


    private String ssid;
    private String password;
    private String deviceName;
    /**
     * Sent as the "t" field only when a password is present; defaults to 2 when the intent carries
     * no value.
     */
    private int capabilities;
    private String introduction = "";

    /**
     * Set in onPause so doAnimation starts no new cycle; onResume clears it and restarts the loop.
     */
    private boolean isPause = false;
    /**
     * Epoch seconds when the user key arrived; the timeout check measures elapsed local time from
     * here.
     */
    private long startTime = 0;
    /**
     * Screen height minus the on-screen top of vLine, set after layout; it is the minimum height
     * of the progress panel.
     */
    private int buttomHeight = 0;
    /**
     * Stay empty when no location is available, and are sent to the server as they are.
     */
    private String longitude = "";
    private String latitude = "";

    /**
     * Created lazily and then reused, either from the displayed bitmap on first tap or from the
     * second generated bitmap.
     */
    private ImageViewDialog imageViewDialog;

    /**
     * Set in onDestroy so late callbacks skip building dialogs on a destroyed activity.
     */
    private boolean hasDestory = false;
    private LocationUtils locationUtils;


    /**
     * Stays at 255 until onCreate reads the system maximum; it converts the raw setting into a
     * 0..1 window value.
     */
    private float maxMaxBrightness = 255f;
    /**
     * Runs while registered (onResume to onPause). For example, with max 255, a setting of 102
     * gives 0.4 and 255 gives 1.0, capped to 0.8. If the setting can't be read,
     * getScreenBrightness returns 0 and the window goes to brightness 0.
     */
    private ContentObserver mBrightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {

            float nowValue = getScreenBrightness() / maxMaxBrightness;
            if (nowValue > 0.8f) {
                nowValue = 0.8f;
            }
            setScreenBrightness(nowValue);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_config_third);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        // Fixed half brightness until the user changes the system setting.
        setScreenBrightness(0.5f);
        maxMaxBrightness = Utils.getSystemMaxBrightness();
        // initView must run first: it creates locationUtils and binds the views that initData and
        // getCode use.
        initView();
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        ssid = intent.getStringExtra("ssid");
        // ssid is dereferenced in setQrCodeImage, so null becomes empty; password and deviceName
        // may stay null.
        if (ssid == null) {
            ssid = "";
        }
        password = intent.getStringExtra("password");
        deviceName = intent.getStringExtra("deviceName");
        capabilities = intent.getIntExtra("capabilities", 2);
        // A single synchronous read; coordinates are captured before getCode sends them.
        Location location = locationUtils.getLocation();
        if (location != null) {
            this.longitude = String.valueOf(location.getLongitude());
            this.latitude = String.valueOf(location.getLatitude());
        }
        getCode();
    }


    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The second argument also reports changes on descendant URIs; the observer is
        // unregistered in onPause.
        getContentResolver().registerContentObserver(Settings.System.getUriFor("screen_brightness"), true, mBrightnessObserver);
        isPause = false;
        doAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Polling and ticker messages keep running while paused; only the animation loop and
        // vibration stop.
        isPause = true;
        stopVibrate();
        getContentResolver().unregisterContentObserver(mBrightnessObserver);
    }

    /**
     * Overrides brightness for this window only, as a fraction 0..1; -1 hands control back to the
     * system.
     */
    public void setScreenBrightness(float value) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = value;
        getWindow().setAttributes(lp);
    }

    /**
     * Returns the raw system value (0..max), or 0 when the setting is missing.
     */
    public int getScreenBrightness() {

        ContentResolver contentResolver = getContentResolver();
        int defVal = 0;
        try {
            return Settings.System.getInt(contentResolver, "screen_brightness");
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return defVal;
    }

    private void getCode() {
        // The tap handler is detached until a new image is built, so a retry can't open the dialog
        // on a stale code.
        ivQrcode.setOnClickListener(null);
        WXDoorbellAPI.getAPIInstance().getQrCodeUserKey(
                ConfiguringDeviceActivity.DEVICE_TYPE,
                QrConfigFirstActivity.configure_mode,
                deviceName,
                QrConfigFirstActivity.product,
                longitude, latitude, bindUntilEvent(ActivityEvent.DESTROY),
                new WXDoorbellAPI.NetWorkCallBack<String, String>() {
                    @Override
                    public void onSuccess(String s) {
                        userKey = s;
                        // Stored in seconds so it can be compared with the server's time and
                        // expTime.
                        startTime = System.currentTimeMillis() / 1000;
                        setQrCodeImage();
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        tvInfo.setText(getString(R.string.tips21));
                        // The retry panel starts disabled in initView and becomes tappable only
                        // after a failed fetch.
                        llLoad.setEnabled(true);
                    }
                }
        );
    }

    private void initView() {
        locationUtils = new LocationUtils();
        btnBack = (Button) findViewById(R.id.btn_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivQrcode = (ImageView) findViewById(R.id.iv_qrcode);
        rlAnim = (RelativeLayout) findViewById(R.id.rl_anim);
        ivFloodlight = (ImageView) findViewById(R.id.iv_floodlight);
        ivPhoneSide = (ImageView) findViewById(R.id.iv_phone_side);
        tvInfo = (TextView) findViewById(R.id.tv_info);
        llLoad = (LinearLayout) findViewById(R.id.ll_load);
        tvSchedule = (TextView) findViewById(R.id.tv_schedule);
        llSchedule = (LinearLayout) findViewById(R.id.ll_schedule);
        vLine = findViewById(R.id.v_line);

        llLoad.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        llLoad.setEnabled(false);
        ViewGroup.LayoutParams layoutParams = ivQrcode.getLayoutParams();
        // The QR view is square, with each side equal to the screen width.
        layoutParams.height = layoutParams.width = Utils.getScreenWidth(this);
        ivQrcode.setLayoutParams(layoutParams);
        // The nested posts delay the measurement until both views have been laid out, so their
        // right edges are real.
        ivFloodlight.post(new Runnable() {
            @Override
            public void run() {
                ivPhoneSide.post(new Runnable() {
                    @Override
                    public void run() {
                        // The slide distance for the phone image; it stays 0 until this runs.
                        distance = ivFloodlight.getRight() - ivPhoneSide.getRight();
                    }
                });
            }
        });
        tvTitle.setText(getString(R.string.ConfigViewLanguage54));
        vLine.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[]{0, 0};
                vLine.getLocationOnScreen(location);
                buttomHeight = Utils.getScreenHeight(QrConfigThirdActivity.this) - location[1];
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.ll_load:
                // Shows loading text while getCode requests a fresh key.
                tvInfo.setText(getString(R.string.LiveViewLanguage44));
                getCode();
                break;
            case R.id.iv_qrcode:

                // If setQrCodeImage already created the dialog, its own bitmap is kept; otherwise
                // the inline bitmap is used.
                if (imageViewDialog == null) {
                    imageViewDialog = new ImageViewDialog();
                    BitmapDrawable bd = (BitmapDrawable) ivQrcode.getDrawable();
                    Bitmap bs = bd.getBitmap();
                    imageViewDialog.setBitmap(bs);
                }
                // Guards against a second show while the dialog fragment is still attached.
                if (!imageViewDialog.isAdded()) {
                    imageViewDialog.show(getSupportFragmentManager(), "imageViewDialog");
                }

                break;
            default:
                break;
        }
    }

    private void setQrCodeImage() {
        Map<String, Object> info = new HashMap<>();
        //将ssid格式转为base64
        if (ssid.getBytes().length == ssid.length()) {
            info.put("s", ssid);
            info.put("e", 0);
        } else {
            String base64Str = Base64.encodeToString(ssid.getBytes(), Base64.NO_WRAP);
            info.put("s", base64Str);
            info.put("e", 1);
        }
        info.put("p", password);
        // An empty or null password forces security type 0, whatever capabilities holds.
        if (TextUtils.isEmpty(password)) {
            info.put("t", 0);
        } else {
            info.put("t", capabilities);
        }
        info.put("k", userKey);

        String json = new GsonBuilder().disableHtmlEscaping().create().toJson(info);
        // Both bitmaps are encoded on an io thread from the same payload at screen width and
        // differ only in the third argument. Index 0 is shown inline and index 1 goes to the
        // enlarged dialog. bindToLifecycle drops the result if the activity goes away first.
        Observable.create(new ObservableOnSubscribe<Bitmap[]>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap[]> emitter) throws Exception {
                int screenWidth = Utils.getScreenWidth(QrConfigThirdActivity.this);
                emitter.onNext(new Bitmap[]{
                        EncodingUtils.createQRCode2(json, screenWidth, 3, 0),
                        EncodingUtils.createQRCode2(json, screenWidth, 1, 0)
                });
            }
        }).subscribeOn(Schedulers.io()).compose(bindToLifecycle()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap[]>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Bitmap[] bitmaps) {
                        if (bitmaps != null) {
                            llLoad.setVisibility(View.GONE);
                            ivQrcode.setImageBitmap(bitmaps[0]);
                            ivQrcode.setOnClickListener(QrConfigThirdActivity.this);
                            if (imageViewDialog == null) {
                                imageViewDialog = new ImageViewDialog();
                                imageViewDialog.setBitmap(bitmaps[1]);
                            }
                            // A zero delay starts the first poll right after the code appears.
                            handler.sendEmptyMessageDelayed(TAG_CHECK_QRCODE, 0);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Called on each ticker step. Progress is clamped to 0..100, and the panel height is at least
     * the item dimension, or buttomHeight if that is larger, so it fills the space below vLine.
     */
    private void showSchedule(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
        int itemhidth = (int) getResources().getDimension(R.dimen.dimen_about_activity_item_height);
        if (itemhidth <= buttomHeight) {
            itemhidth = buttomHeight;
        }
        MyAnimationUtils.animateOpen(llSchedule, itemhidth);
        llSchedule.setVisibility(View.VISIBLE);
        // Leading spaces pad the label, giving for example "  42%".
        String h = "  " + progress + "%";
        tvSchedule.setText(h);
    }

    /**
     * TAG_STOP_VIBRATE and TAG_CLOSE_DIALOG are not removed by cancel(), so a stop or close still
     * fires after polling ends.
     */
    private final int TAG_CHECK_QRCODE = 1;
    private final int TAG_DO_ANIM = 2;
    private final int TAG_PROGRESS_BAR = 3;
    private final int TAG_STOP_VIBRATE = 4;
    private final int TAG_CLOSE_DIALOG = 5;
    /**
     * Percent counter that rises by one per tick with no upper limit; showSchedule clamps what is
     * displayed.
     */
    private int schedule = 0;


    /**
     * Bound to the main looper, so every message below runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_CHECK_QRCODE:
                    checkQrCode();
                    break;
                case TAG_DO_ANIM:
                    doAnimation();
                    break;
                case TAG_PROGRESS_BAR:
                    schedule++;
                    showSchedule(schedule);
                    // The ticker reposts itself every timeInterval ms until cancel() removes it.
                    handler.sendEmptyMessageDelayed(TAG_PROGRESS_BAR, timeInterval);
                    break;
                case TAG_STOP_VIBRATE:
                    stopVibrate();
                    break;
                case TAG_CLOSE_DIALOG:
                    closeActivity();
                    break;
            }
            return false;
        }
    });

    /**
     * A single poll; success and failure both go to doAfterGetOrResult, and failure passes the
     * error text with zero times.
     */
    private void checkQrCode() {
        WXDoorbellAPI.getAPIInstance().checkQrCodeUserKey(userKey, bindUntilEvent(ActivityEvent.DESTROY),
                new WXDoorbellAPI.NetWorkCallBack<QrCodeConfigVo, String>() {
                    @Override
                    public void onSuccess(QrCodeConfigVo vo) {
                        introduction = vo.getIntroduction();
                        doAfterGetOrResult(vo.getMessage(), vo.getTime(), vo.getExpTime());
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        doAfterGetOrResult(errorMsg, 0, 0);
                    }
                });
    }

    /**
     * Dispatches on the server's message string; only "error" and unrecognised messages keep the
     * polling loop going.
     */
    private void doAfterGetOrResult(String message, long time, long expTime) {
        long now = System.currentTimeMillis() / 1000;
        // -1 means the progress ticker has not started yet, so this block runs only on the first
        // poll result that carries the key's lifetime (a failure passes 0, 0). Example: expTime -
        // time = 300 s gives 300 / 100 = 3.0 s per percent, so timeInterval = 3000 ms and 100
        // ticks span the key's lifetime.
        if (timeInterval == -1 && expTime > time) {
            int allTime = (int) (expTime - time);
            timeInterval = (long) ((allTime / 100f) * 1000);
            handler.sendEmptyMessageDelayed(TAG_PROGRESS_BAR, timeInterval);
        }
        // Both strings count as success; the tip text depends on the stored isSettingIn flag.
        if ("success".equals(message) || "added to myself".equals(message)) {
            MyAnimationUtils.animateClose(llSchedule);
            DeviceFragment.isDeviceDataChanged = true;
            String tip = getString(R.string.ConfigViewLanguage43);
            SharedPreferences sp = getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
            if (sp.getBoolean("isSettingIn", false)) {
                tip = getString(R.string.ConfigViewLanguage13);
            }
            // Polling and the ticker stop before the dialog, and TAG_CLOSE_DIALOG closes with
            // RESULT_OK 2 s later.
            cancel();
            startVibrater();
            showConfigTipDialog(tip);
            handler.sendEmptyMessageDelayed(TAG_CLOSE_DIALOG, 2000);
        } else if ("added to others".equals(message)) {
            startVibrater();
            showAddFailedDialog(getString(R.string.ConfigViewLanguage21));
        } else if ("add limited".equals(message)) {
            startVibrater();
            showAddFailedDialog(getString(R.string.DeviceViewLanguage50));
        } else if ("invalid token".equals(message)) {
            startVibrater();
            // Also marks the device list as changed, like the success path.
            DeviceFragment.isDeviceDataChanged = true;
            showAddFailedDialog(getString(R.string.LoginViewLanguage9));
        } else if ("invalid key".equals(message)) {
            showTimeOutDialg();
        } else if ("error".equals(message)) {
            handler.sendEmptyMessageDelayed(TAG_CHECK_QRCODE, 2000);
        } else {
            System.out.println(String.format(Locale.getDefault(), "%d - %d = %d > %d - %d = %d", expTime, time, expTime - time, now, startTime, now - startTime));
            if ((expTime - time) > (now - startTime)) {
                handler.sendEmptyMessageDelayed(TAG_CHECK_QRCODE, 2000);
            } else {
                showTimeOutDialg();
            }
        }
    }

    /*********************震动*****************************/
    //震动
    private Vibrator mVibrator;

    /**
     * The pattern waits 100, vibrates 300, pauses 200 and vibrates 300 ms, repeating from index 0.
     * That cycle is 900 ms, so the stop message at 950 ms ends it just after one pass.
     */
    public void startVibrater() {
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        long[] pattern = {100, 300, 200, 300}; // 停止 开启 停止 开启
        handler.sendEmptyMessageDelayed(TAG_STOP_VIBRATE, 950);
        mVibrator.vibrate(pattern, 0);
    }

    /**
     * mVibrator is null until the first vibration.
     */
    public void stopVibrate() {
        if (mVibrator == null) {
            return;
        }
        mVibrator.cancel();
    }


    /**
     * The button dismisses this dialog and any tip dialog, stops messages and finishes without
     * RESULT_OK.
     */
    private void showTimeOutDialg() {
        if (hasDestory) {
            return;
        }
        showAddFailedDialog(getString(R.string.ConfigViewLanguage23),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null &&
                                v.getTag() instanceof AlertDialog) {
                            ((AlertDialog) v.getTag()).dismiss();
                        }
                        cancelTipDialog();
                        cancel();
                        finish();
                    }
                });
    }

    /**
     * Kept so cancelTipDialog can dismiss it on close.
     */
    private AlertDialog tipDialog;

    /**
     * 显示配网完成等待的提示框
     */
    public void showConfigTipDialog(String msg) {
        if (hasDestory) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.StyleDimDialog);
        tipDialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_text_view_tip, null);
        TextView txtMsg = (TextView) view.findViewById(R.id.tv_content);
        txtMsg.setText(msg);
        tipDialog.setCancelable(false);
        tipDialog.setCanceledOnTouchOutside(false);
        tipDialog.show();
        // The content is set after show() so the custom layout replaces the default content the
        // dialog sets up when first shown.
        tipDialog.setContentView(view);
    }

    /**
     * The default confirm action dismisses the dialog and closes with RESULT_OK.
     */
    private void showAddFailedDialog(String msg) {
        if (hasDestory) {
            return;
        }
        showAddFailedDialog(msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null &&
                        v.getTag() instanceof AlertDialog) {
                    ((AlertDialog) v.getTag()).dismiss();
                }
                closeActivity();
            }
        });
    }

    private void showAddFailedDialog(String msg, View.OnClickListener clickListener) {
        if (hasDestory) {
            return;
        }
        // Polling and the ticker stop, and the progress panel collapses, before any failure dialog
        // appears.
        cancel();
        MyAnimationUtils.animateClose(llSchedule);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.StyleDimDialog);
        AlertDialog addFailedDialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_connect_net_failed2, null);
        TextView txtMsg = (TextView) view.findViewById(R.id.txt_msg);
        txtMsg.setText(msg);
        Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        // The button carries its dialog in its tag so a shared listener can dismiss it.
        btnConfirm.setTag(addFailedDialog);
        btnConfirm.setOnClickListener(clickListener);
        addFailedDialog.setCanceledOnTouchOutside(false);
        addFailedDialog.show();
        if (addFailedDialog.getWindow() != null) {
            // Clearing this flag lets the dialog window interact with the input method.
            addFailedDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        addFailedDialog.setContentView(view);
    }

    /**
     * Set by getCode's success; read when building the image and on every poll.
     */
    private String userKey;
    /**
     * Milliseconds per percent step; -1 means the ticker has not started.
     */
    private long timeInterval = -1;


    /******************/

    private int rotation = -90;   //旋转角度
    /**
     * Pixels the phone image slides; set after layout in initView.
     */
    private int distance = 0;   //图片移动距离

    private void cancelTipDialog() {
        if (tipDialog != null) {
            try {
                // Any exception from cancel is swallowed so closing continues.
                tipDialog.cancel();
            } catch (Exception e) {

            }
        }
    }

    private void closeActivity() {
        cancelTipDialog();
        cancel();
        // RESULT_OK tells the caller the flow ended through a result dialog or a success.
        setResult(RESULT_OK);
        finish();
    }

    public void cancel() {
        if (handler != null) {
            // Only polling, animation and ticker messages are removed here.
            handler.removeMessages(TAG_CHECK_QRCODE);
            handler.removeMessages(TAG_DO_ANIM);
            handler.removeMessages(TAG_PROGRESS_BAR);
        }
    }

    @Override
    protected void onDestroy() {
        // -1 returns the window to the system brightness before teardown.
        setWindowBrightness(this, -1);
        super.onDestroy();
        hasDestory = true;
        locationUtils.removeLocationUpdatesListener();
        // Clears every pending message, including the vibrate stop and the delayed close, before
        // the final close below.
        handler.removeCallbacksAndMessages(null);
        closeActivity();
        stopVibrate();
    }

    /**
     * 设置当前Activity的Window亮度
     */
    private void setWindowBrightness(Activity activity, float brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness;
        window.setAttributes(lp);
    }


    /**
     * Prevents overlapping cycles, since both onResume and TAG_DO_ANIM call doAnimation.
     */
    private boolean doingAnim = false;

    //播放完一次动画后暂停，1秒后再执行
    private void doAnimation() {
        // A cycle snaps back to the start, rotates the frame to -90 degrees over 1200 ms after a
        // 300 ms delay, then slides the phone image by distance over 1200 ms and queues the next
        // cycle after 1 s, about 3.7 s in total.
        if (!doingAnim && !isPause) {
            doingAnim = true;
            rlAnim.setVisibility(View.VISIBLE);
            ivPhoneSide.setVisibility(View.INVISIBLE);
            //回到起点
            rlAnim.animate()
                    .rotationY(0)
                    .setStartDelay(0)
                    .setListener(null)
                    .setDuration(0)
                    .start();
            // The listeners are cleared in the zero-length reset because an animator keeps its
            // listener, so the previous cycle's end callbacks would otherwise fire again.
            ivPhoneSide.animate().translationX(0)
                    .setListener(null)
                    .setDuration(0)
                    .start();


            rlAnim.animate().rotationY(rotation)
                    .setStartDelay(300)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The rotated frame is swapped for the side-view phone image, which
                            // then slides.
                            rlAnim.setVisibility(View.INVISIBLE);
                            ivPhoneSide.setVisibility(View.VISIBLE);
                            ivPhoneSide.animate().translationX(distance).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The flag is cleared before the next cycle is queued, so the
                                    // queued doAnimation can start; while paused it does nothing.
                                    doingAnim = false;
                                    handler.sendEmptyMessageDelayed(TAG_DO_ANIM, 1000);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            })
                                    .setDuration(1200)
                                    .start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).setDuration(1200).start();
        }
    }
}
