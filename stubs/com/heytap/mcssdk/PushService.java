// Stand-in for the OPPO (HeyTap) push SDK's PushService: turns a started Intent into the SDK's message and calls the app's processMessage overrides.
package com.heytap.mcssdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.mcssdk.mode.AppMessage;
import com.heytap.mcssdk.mode.CommandMessage;
import com.heytap.mcssdk.mode.SptDataMessage;

public class PushService extends Service {

    public static final String ACTION_RECEIVE = "com.heytap.mcs.action.RECEIVE_MCS_MESSAGE";
    /** Extra EXTRA_TYPE is one of TYPE_*; EXTRA_CONTENT holds the message text. */
    public static final String EXTRA_TYPE = "type", EXTRA_CONTENT = "content";
    public static final String TYPE_COMMAND = "command", TYPE_APP = "app", TYPE_SPT = "spt";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String content = intent.getStringExtra(EXTRA_CONTENT);
            String type = intent.getStringExtra(EXTRA_TYPE);
            if (TYPE_COMMAND.equals(type)) processMessage(this, new CommandMessage(content));
            else if (TYPE_SPT.equals(type)) processMessage(this, new SptDataMessage(content));
            else processMessage(this, new AppMessage(content));
        }
        return START_NOT_STICKY;
    }

    public void processMessage(Context context, CommandMessage message) {
    }

    public void processMessage(Context context, AppMessage message) {
    }

    public void processMessage(Context context, SptDataMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
