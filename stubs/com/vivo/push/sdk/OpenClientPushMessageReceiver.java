// Stand-in for the vivo push SDK's OpenClientPushMessageReceiver: turns a broadcast Intent into a reg id or a clicked notification and calls the app's overrides.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE";
    /** A reg id arrives in EXTRA_REG_ID; a clicked notification in EXTRA_SKIP_CONTENT. */
    public static final String EXTRA_REG_ID = "reg_id", EXTRA_SKIP_CONTENT = "skip_content";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(EXTRA_REG_ID)) onReceiveRegId(context, intent.getStringExtra(EXTRA_REG_ID));
        else if (intent.hasExtra(EXTRA_SKIP_CONTENT))
            onNotificationMessageClicked(context, new UPSNotificationMessage(intent.getStringExtra(EXTRA_SKIP_CONTENT)));
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }
}
