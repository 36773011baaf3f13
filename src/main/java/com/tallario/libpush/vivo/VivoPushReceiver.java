/*
 * Forwards push SDK callbacks to PushManager: a clicked notification's skip content is URL-decoded
 * and parsed for onNotificationClick, and a new registration id becomes the OS token.
 */
package com.tallario.libpush.vivo;

import android.content.Context;

import com.tallario.libpush.PushManager;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.net.URLDecoder;

public class VivoPushReceiver extends OpenClientPushMessageReceiver {
    public static final String TAG = "VivoPushReceiver>>";
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
        // The one-argument decode uses the platform default charset.
        String content= URLDecoder.decode(msg.getSkipContent());
        if (PushManager.eventListener!=null){
            PushManager.eventListener.onNotificationClick(PushManager.parsePushInfo(content));
        }
    }

    @Override
    public void onReceiveRegId(Context context, String regId) {
        // Stored without the empty or equality checks that VivoPushManager applies.
        PushManager.setOsToken(regId,context);
        if (PushManager.eventListener!=null){
            PushManager.eventListener.onRegistered(regId,true);
        }
    }
}
