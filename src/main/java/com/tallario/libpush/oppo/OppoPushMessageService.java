/*
 * Receives the three kinds of messages the mcssdk push service delivers (command results,
 * notification messages and pass-through data), passes each to the superclass and only logs its
 * content. Its manifest entry is also where OppoPushManager reads the app key and secret
 * meta-data.
 */
package com.tallario.libpush.oppo;

import android.content.Context;
import android.util.Log;

import com.heytap.mcssdk.PushService;
import com.heytap.mcssdk.mode.AppMessage;
import com.heytap.mcssdk.mode.CommandMessage;
import com.heytap.mcssdk.mode.SptDataMessage;

public class OppoPushMessageService extends PushService {

    private String TAG = "OppoPushMessageService>>";

    //基于CommandMessage，应用可以确认状态变更的指令类型，操作的命令类型以及执行结果
    @Override
    public void processMessage(Context context, CommandMessage commandMessage) {
        super.processMessage(context, commandMessage);
        Log.d(TAG, "CommandMessage: " + commandMessage.getContent());
    }

    //应用可获取在客户端显示的通知栏消息的内容；
    @Override
    public void processMessage(Context context, AppMessage appMessage) {
        super.processMessage(context, appMessage);
        String content = appMessage.getContent();

        Log.d(TAG, "AppMessage: " + content);
    }

    //应用可以获取通过透传方式发送的消息
    @Override
    public void processMessage(Context context, SptDataMessage sptDataMessage) {
        // Unlike the other two overloads, this one passes the application context rather than the
        // given context to the superclass.
        super.processMessage(context.getApplicationContext(), sptDataMessage);
        String message = sptDataMessage.getContent();

        Log.d(TAG, "SptDataMessage: " + message);
    }
}
