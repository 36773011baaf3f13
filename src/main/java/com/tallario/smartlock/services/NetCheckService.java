/*
 * Runs a network check in the background and reports its progress to the rest of the app through
 * broadcasts of the ACTION_NET_CHECK_STATE action. onCreate starts two things at once: a
 * one-second timer that moves a 0–100 progress value forward, and an RxJava stream that tries TCP
 * connections to six DNS resolvers on an IO thread. The first reachable resolver, or the sixth
 * result, starts a single getUserInfo call to the backend. If the timer reaches 69 first, it
 * cancels the probes and starts that call itself. Success broadcasts NET_TYPE_END_OK and stops the
 * service. If no success comes, the run ends with NET_TYPE_END_ERROR, either from the final failed
 * call or when the timer reaches 100.
 */
package com.tallario.smartlock.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.UserInfo;
import com.tallario.smartlock.utils.NetCheckUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class NetCheckService extends Service {
    /**
     * Makes sure chechRenvovio runs at most once per service instance. Both the timer callback and
     * the probe observer set it, and both run on the main thread, so the flag needs no locking.
     */
    private boolean hasAccessRenvovio = false;

    /**
     * Values for the ACTION_KEY0 extra. ACTION_KEY1 and ACTION_KEY2 carry the display text that
     * goes with that state.
     */
    public static final int NET_TYPE_CHECKING = 1;
    public static final int NET_TYPE_END_OK = 2;
    public static final int NET_TYPE_END_ERROR = 3;
    public static final String ACTION_KEY0 = "state";
    public static final String ACTION_KEY1 = "check";
    public static final String ACTION_KEY2 = "check_info";

    private final int MSG_TIMING = 1;
    /**
     * Progress as a percentage. Timer ticks and random jumps after failed probes raise it, and the
     * timer clamps it to maxTime.
     */
    private int localTime = 0;
    private int maxTime = 100;
    /**
     * The probe subscription is kept so that the 69 threshold and onDestroy can stop any probes
     * still running.
     */
    private Disposable disposable;

    /**
     * The handler is created during field setup on the main thread, so the timer, the broadcasts
     * and the probe results all touch the shared fields on that one thread.
     */
    private Handler handler = new Handler(msg -> {
        if (msg.what == MSG_TIMING) {
            localTime++;
            // A random jump in onNext can push localTime past 100. Clamping it here lets the
            // equality check below still end the run.
            if (localTime > maxTime) {
                localTime = maxTime;
            }
            //计时到 69 仍未开始接口检测，则直接检测接口
            if (localTime>=69 && !hasAccessRenvovio){
                hasAccessRenvovio = true;
                //停止剩余的连接检测
                if (disposable != null) disposable.dispose();
                chechRenvovio(true);
            }

            // Reaching 100 without a successful API call ends the run as an error. No new tick is
            // scheduled, so the timer stops.
            if (localTime == maxTime) {
                Intent intent = new Intent("com.tallario.smartlock.api.ACTION_NET_CHECK_STATE");
                intent.putExtra(ACTION_KEY0, NET_TYPE_END_ERROR);
                intent.putExtra(ACTION_KEY1, getString(R.string.NewLanguage104));
                intent.putExtra(ACTION_KEY2, "");
                sendBroadcast(intent);
                stopSelf();
            } else {
                Intent intent = new Intent("com.tallario.smartlock.api.ACTION_NET_CHECK_STATE");
                intent.putExtra(ACTION_KEY0, NET_TYPE_CHECKING);
                // The number is formatted as a percentage, so 42 becomes "42%", and that text is
                // placed into the NewLanguage115 string.
                intent.putExtra(ACTION_KEY1, String.format(getString(R.string.NewLanguage115), String.format("%d%%", localTime)));
                intent.putExtra(ACTION_KEY2, getString(R.string.NewLanguage116));
                sendBroadcast(intent);
                this.handler.sendEmptyMessageDelayed(MSG_TIMING, 1000);
            }
        }
        return false;
    });

    public void onCreate() {
        super.onCreate();
        checkInfo();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("onStartCommand");
        // Every later startService call re-broadcasts the current progress, so a new listener gets
        // the state at once. onCreate, and with it the check, runs only once per service instance.
        if (localTime < 100) {
            Intent intent1 = new Intent("com.tallario.smartlock.api.ACTION_NET_CHECK_STATE");
            intent1.putExtra(ACTION_KEY0, NET_TYPE_CHECKING);
            intent1.putExtra(ACTION_KEY1, String.format(getString(R.string.NewLanguage115), String.format("%d%%", localTime)));
            intent1.putExtra(ACTION_KEY2, getString(R.string.NewLanguage116));
            sendBroadcast(intent1);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing all messages stops the timer, so nothing more is broadcast after the service is
        // gone.
        if (disposable != null) disposable.dispose();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("CheckResult")
    public void checkInfo() {
        //开始启动计时器了
        handler.sendEmptyMessage(MSG_TIMING);

        // The blocking socket connects run on an IO thread. Their results are delivered back on
        // the main thread, where the handler and the flags live.
        Observable.create((ObservableEmitter<ResultDataVo> emitter) -> {
            Map<String, SocketAddress> stringMap = new HashMap<>();
            stringMap.put("谷歌", new InetSocketAddress("8.8.8.8", 53));
            stringMap.put("OpenDNS", new InetSocketAddress("208.67.222.222", 53));
            stringMap.put("诺顿", new InetSocketAddress("199.85.126.10", 53));
            stringMap.put("腾讯", new InetSocketAddress("119.29.29.29", 53));
            stringMap.put("阿里", new InetSocketAddress("223.5.5.5", 53));
            stringMap.put("114", new InetSocketAddress("114.114.114.114", 53));
            // This is a HashMap, so the addresses are tried in hash order, not in the order they
            // were added.
            Set<String> stringSet = stringMap.keySet();
            for (String item : stringSet) {
                boolean success = false;
                try {
                    Socket socket = new Socket();
                    // Each connect waits at most 3000 ms. Six addresses that all time out can take
                    // about 18 s before the sixth result arrives.
                    socket.connect(NetCheckUtil.probeAddress(stringMap.get(item)), 3000);
                    socket.close();
                    success = true;
                } catch (IOException e) {
                }
                // One result is sent per address, whether it connected or not, so onNext runs
                // exactly six times unless the stream is disposed.
                emitter.onNext(new ResultDataVo(item, success));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ResultDataVo>() {
            int checkNum = 0;
            int maxNum = 6;

            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
            }

            @Override
            public void onNext(ResultDataVo value) {
                checkNum++;
                // A success starts the API check early with isEnd false. If it is the sixth
                // result, isEnd is true, so a failed API call ends the run. Results that come
                // after the flag is set fall through to the else branch.
                if ((value.success || checkNum == maxNum) && !hasAccessRenvovio) {
                    hasAccessRenvovio = true;
                    //开始检测服务器接口
                    chechRenvovio(checkNum == maxNum);
                } else {
                    int totalList = maxNum - checkNum;
                    // This sets the upper bound for a random progress jump. For example, with
                    // checkNum 2 and localTime 10: 100 - (4*4 + 31 + 10) = 43. nextInt(43) + 1
                    // gives 1–43, which is capped at 20.
                    int randomd = 100 - ((totalList * 4) + 31 + localTime);
                    randomd = new Random().nextInt(Math.max(randomd, 1));
                    randomd += 1;
                    if (randomd > 20) randomd = 20;
                    localTime += randomd;
                    // The pending tick is replaced by an immediate one. That broadcasts the new
                    // value and restarts the one-second cadence from now.
                    handler.removeMessages(MSG_TIMING);
                    handler.sendEmptyMessage(MSG_TIMING);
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

    static class ResultDataVo {
        public String name;
        public boolean success;

        public ResultDataVo(String name, boolean success) {
            this.name = name;
            this.success = success;
        }
    }

    /**
     * isEnd decides whether a failure ends the run. When it is false, the failure is ignored and
     * the timer keeps running until it reaches 100 and reports the error itself.
     */
    private void chechRenvovio(boolean isEnd) {
        WXDoorbellAPI.getAPIInstance().getUserInfo(null, new WXDoorbellAPI.NetWorkCallBack<UserInfo, String>() {
            @Override
            public void onSuccess(UserInfo result) {
                // The timer is stopped first so that no progress broadcast can follow the
                // NET_TYPE_END_OK broadcast.
                handler.removeMessages(MSG_TIMING);
                Intent intent = new Intent("com.tallario.smartlock.api.ACTION_NET_CHECK_STATE");
                intent.putExtra(ACTION_KEY0, NET_TYPE_END_OK);
                intent.putExtra(ACTION_KEY1, "");
                intent.putExtra(ACTION_KEY2, "");
                // The app-wide network status is set before the broadcast goes out, so receivers
                // already see it as true.
                App.getInstance().setNetStatus(true);
                sendBroadcast(intent);
                stopSelf();
            }

            @Override
            public void onFailed(String info) {
                if (isEnd) {
                    Intent intent = new Intent("com.tallario.smartlock.api.ACTION_NET_CHECK_STATE");
                    intent.putExtra(ACTION_KEY0, NET_TYPE_END_ERROR);
                    intent.putExtra(ACTION_KEY1, getString(R.string.NewLanguage104));
                    intent.putExtra(ACTION_KEY2, "");
                    sendBroadcast(intent);
                    stopSelf();
                    handler.removeMessages(MSG_TIMING);
                }
            }
        });


    }
}
