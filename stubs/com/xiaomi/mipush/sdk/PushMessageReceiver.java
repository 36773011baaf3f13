// Stand-in for the Xiaomi push SDK's PushMessageReceiver: turns a broadcast Intent into a message or command result and calls the app's overrides.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    public static final String ACTION_ERROR = "com.xiaomi.mipush.ERROR";
    /** Extras: a command result carries EXTRA_COMMAND, EXTRA_RESULT_CODE, EXTRA_ARGUMENTS; a message EXTRA_CONTENT, EXTRA_NOTIFY_ID, EXTRA_CLICKED. */
    public static final String EXTRA_COMMAND = "command", EXTRA_RESULT_CODE = "result_code", EXTRA_ARGUMENTS = "arguments";
    public static final String EXTRA_CONTENT = "content", EXTRA_NOTIFY_ID = "notify_id", EXTRA_CLICKED = "clicked";

    @Override
    public void onReceive(Context context, Intent intent) {
        // These extras are this stub's own layout, matching what MiPushClient sends here; the
        // SDK's receiver decodes messages from Xiaomi's push service instead.
        if (intent.hasExtra(EXTRA_COMMAND)) {
            ArrayList<String> args = intent.getStringArrayListExtra(EXTRA_ARGUMENTS);
            MiPushCommandMessage m = new MiPushCommandMessage(intent.getStringExtra(EXTRA_COMMAND),
                    intent.getLongExtra(EXTRA_RESULT_CODE, -1), args);
            if (MiPushClient.COMMAND_REGISTER.equals(m.getCommand())) onReceiveRegisterResult(context, m);
            onCommandResult(context, m);
            return;
        }
        MiPushMessage m = new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT), intent.getIntExtra(EXTRA_NOTIFY_ID, 0));
        if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) onNotificationMessageArrived(context, m);
        else if (intent.getBooleanExtra(EXTRA_CLICKED, false)) onNotificationMessageClicked(context, m);
        else onReceivePassThroughMessage(context, m);
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
