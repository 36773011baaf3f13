/*
 * Handles MiPush SDK callbacks and passes them to PushManager. Clicks and arrivals parse the
 * message content with PushManager.parsePushInfo and notify eventListener when one is set; an
 * arriving notification is first cancelled by its notify id. A successful register command stores
 * the first argument as the OS token and reports it, while onReceiveRegisterResult only records it
 * in mRegId.
 */
package com.tallario.libpush.xiaomi;

import android.app.NotificationManager;
import android.content.Context;

import com.tallario.libpush.PushManager;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XiaomiPushReceiver extends PushMessageReceiver {
    /**
     * Last registration id seen by this instance, written by both command callbacks.
     */
    private String mRegId;

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        String content = miPushMessage.getContent();
        if (PushManager.eventListener != null) {
            PushManager.eventListener.onNotificationClick(PushManager.parsePushInfo(content));
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {

        int notifyId = miPushMessage.getNotifyId();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes the posted notification with this id before the arrival is reported.
        notificationManager.cancel(notifyId);
        String content = miPushMessage.getContent();
        if (PushManager.eventListener != null) {
            PushManager.eventListener.onNotificationArrived(PushManager.parsePushInfo(content));
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        String command = miPushCommandMessage.getCommand();
        List<String> args = miPushCommandMessage.getCommandArguments();
        // First command argument, or null when there are none; e.g. arguments ["abc"] give "abc".
        String token = ((args != null && args.size() > 0) ? args.get(0) : null);


        //获取RegId
        if ("register".equals(command)) {
            // Only result code 0 counts as success; a success with no arguments passes null to
            // setOsToken and onRegistered.
            if (miPushCommandMessage.getResultCode() == 0L) {
                mRegId = token;
                PushManager.setOsToken(mRegId, context);
                if (PushManager.eventListener != null) {
                    PushManager.eventListener.onRegistered(mRegId, true);
                }
            }
        }
    }

    /**
     * Pass-through messages are not handled.
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {

    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> args = message.getCommandArguments();
        String token = ((args != null && args.size() > 0) ? args.get(0) : null);
        if ("register".equals(command)) {
            // Unlike onCommandResult, this neither stores the token nor notifies the listener.
            if (message.getResultCode() == 0L) {
                mRegId = token;
            }
        }
    }
}
