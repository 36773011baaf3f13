package com.tallario.smartlock.api;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 内部服务：启动为前台服务后立即取消前台状态并结束自己
 */
public class InnerService extends Service {

    /**
     * Every start ends the service at once. It enters the foreground under the push service's
     * notification id (SSLPushService uses Integer.MAX_VALUE; 0 is refused), then
     * stopForeground(true) leaves the foreground and removes that notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(Integer.MAX_VALUE, new Notification());
        stopForeground(true);
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
