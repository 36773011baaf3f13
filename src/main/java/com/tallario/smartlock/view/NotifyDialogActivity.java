/*
 * Shows one push notification as a small popup window pinned to the top-right corner that slides
 * in from the right. It opens only when the "isPushInfoEnterNotify" flag in the "PageDataConfig"
 * preferences is true and a PushInfo extra is present; if the flag is false it opens MainActivity
 * instead, and if the extra is missing it simply finishes. Each exit path resets the flag through
 * saveInfoWhenActivityFinish, so the flag must be set again before another launch is accepted. The
 * popup closes after 16 seconds, on pause, or on a tap, which broadcasts ACTION_DIALOG_ACCEPT and
 * opens MainActivity with the push details. The picture first loads 2 seconds after start and
 * retries every second through the main-thread handler until it succeeds.
 */
package com.tallario.smartlock.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvovio.libpush.api.PushInfo;
import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class NotifyDialogActivity extends Activity implements View.OnClickListener {
    private TextView title;
    private TextView content;
    private ImageView logo;
    private ImageView picture;
    private LinearLayout llNotify;
    private SharedPreferences preferences;
    private PushInfo info;
    private Timer timer;
    private static final int LOAD_PIC = 1;
    /**
     * Runs on the main looper, so the Glide loads and their retries start on the UI thread;
     * LOAD_PIC is the only message it handles.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == LOAD_PIC) {
                Glide.with(NotifyDialogActivity.this)
                        .load(info.getImgUrl().startsWith("http") ? info.getImgUrl() : Utils.decodeBase64(info.getImgUrl()))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                //加载失败也重试
                                handler.sendEmptyMessageDelayed(LOAD_PIC, 1000);
                                // Returning false leaves Glide's normal failure handling in place
                                // while the retry is queued.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Drops any retry still queued once an image is showing.
                                handler.removeMessages(LOAD_PIC);
                                //Glide加上Listener后，返回false会自动让这个Drawable自动show。如果是返回了true，就不会自动显示，需要手动show()。
                                return false;
                            }
                        })
                        .into(picture);
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 从右侧滑入动画
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_slide);
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("PageDataConfig", MODE_PRIVATE);
        // Acts as the launch gate: without the flag, the push is not shown.
        boolean isPushInfoEnterNotify = preferences.getBoolean("isPushInfoEnterNotify", false);
        if (!isPushInfoEnterNotify) {
            //未合法启动这个页面,跳MainActivity并finish
            startActivity(new Intent(this, MainActivity.class));
            // The flag is reset even on this rejected launch.
            saveInfoWhenActivityFinish();
            finish();
            return;
        }
        info = (PushInfo) getIntent().getSerializableExtra("pushInfo");
        if (info == null) {
            saveInfoWhenActivityFinish();
            finish();
            return;
        }
        // The title feature must be requested before setContentView; the top-right gravity then
        // positions the popup window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_notify_dialog);
        getWindow().getAttributes().gravity = Gravity.TOP | Gravity.END;
        initView();
        timer = new Timer();
        // TimerTask runs on the Timer's own thread, not on the main thread; after 16000 ms it
        // resets the flag and closes the popup.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                saveInfoWhenActivityFinish();
                finish();
            }
        }, 16 * 1000L);  //16秒
    }

    @Override
    protected void onPause() {
        // Any pause, such as another activity coming to the front, closes the popup, so it never
        // comes back into view later.
        super.onPause();
        finish();
    }


    private void initView() {
        logo = findViewById(R.id.logo);
        title = findViewById(R.id.title);
        content = findViewById(R.id.content);
        picture = findViewById(R.id.picture);
        llNotify = findViewById(R.id.ll_notify);
        llNotify.setOnClickListener(this);
        String t;
        // With no message, getOther becomes the title. The picture is its URL, Base64-decoded as in PushInfoManager.
        if (TextUtils.isEmpty(info.getMessage())) {
            t = info.getOther();
        } else {
            t = info.getMessage();
        }
        logo.setImageResource(R.mipmap.ic_logo);
        title.setText(t);
        content.setText(info.getAlert());
        // The first picture attempt waits 2000 ms; failures then retry at 1000 ms intervals.
        handler.sendEmptyMessageDelayed(LOAD_PIC, 2000);
        // Swaps the background on focus changes, which makes the focused popup visible during key
        // or focus navigation.
        llNotify.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    llNotify.setBackgroundResource(R.drawable.bg_dialog_notify_focus);
                } else {
                    llNotify.setBackgroundResource(R.drawable.bg_dialog_notify);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the flag once more and stops both the auto-close timer and any queued picture
        // retry.
        saveInfoWhenActivityFinish();
        if (timer != null) {
            timer.cancel();
        }
        if (handler != null) {
            handler.removeMessages(LOAD_PIC);
        }
    }


    @Override
    public void finish() {
        super.finish();
        // 向右侧滑出动画
        overridePendingTransition(R.anim.no_slide, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        // Notifies listeners through the application context, then opens MainActivity in a new
        // task with the push info, its uid, the click time, entrance 1 and TYPE_PUSH_CLICKED 2.
        App.getInstance().sendBroadcast(new Intent("com.tallario.smartlock.api.ACTION_DIALOG_ACCEPT"));
        Intent intent = new Intent();
        intent.putExtra("TYPE_PUSH_CLICKED", 2);
        intent.putExtra("notify_time", System.currentTimeMillis());
        intent.putExtra("entrance", 1);
        intent.setClass(this, MainActivity.class);
        intent.putExtra("pushInfo", info);
        intent.putExtra("uid", info.getUid());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        saveInfoWhenActivityFinish();
        finish();
    }

    /**
     * apply() writes the cleared flag asynchronously, so the method returns before the write
     * reaches storage.
     */
    private void saveInfoWhenActivityFinish() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isPushInfoEnterNotify", false);
        editor.apply();
    }
}
