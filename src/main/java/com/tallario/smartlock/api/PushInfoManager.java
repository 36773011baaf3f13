/*
 * Turns incoming push messages into on-screen reactions: an activity launch, a dialog activity, or
 * a status-bar notification with an optional downloaded thumbnail. handlerPushInfo is the entry
 * point. It runs under the class lock, drops the push when no local user name is stored, and sends
 * received pushes to handlerPushReceive while clicked ones go straight to an activity set up by
 * click. Received pushes reach showNotification, which waits a given number of seconds and then
 * picks between showGlobalDialog and getImageBitmap; the latter ends in showNotification2. The
 * static counters notifyId and NUM_INTENT are shared across calls and cycle within fixed ranges to
 * vary notification ids and PendingIntent request codes.
 */
package com.tallario.smartlock.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.renvovio.libpush.api.PushInfo;
import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.utils.ImageUtils;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.PhoneAudioHelper;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.view.CallRingingActivity;
import com.tallario.smartlock.view.FriendsDialogActivity;
import com.tallario.smartlock.view.LiveViewActivity;
import com.tallario.smartlock.view.NotifyDialogActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * 处理推送通知的类
 *
 */
public class PushInfoManager {

  private static String TAG = "PushInfoManager>>";
  /**
   * Request code for the next notification PendingIntent. showNotification2 increments it before
   * use and resets it to 0 once it passes 255, so codes stay within 0..255.
   */
  public static     int    NUM_INTENT         = 0;
  public static final int    TYPE_PUSH_RECEIVED = 1;
  public static final int    TYPE_PUSH_CLICKED  = TYPE_PUSH_RECEIVED + 1;
  /**
   * The value is the literal key "TYPE_PUSH_CLICKED", the same key that showGlobalDialog and click
   * write directly.
   */
  public static final String EXTRA_TYPE         = "TYPE_PUSH_CLICKED";
  public static final String EXTRA_NOTIFY_ID    = "notify_id";
  public static final String EXTRA_NOTIFY_TIME    = "notify_time";
  /**
   * Notification id shared by all pushes. handlerPushReceive advances it after each push and
   * resets it at 5, so it stays in 0..4 and a sixth push reuses the first push's id, replacing
   * that notification.
   */
  private static      int    notifyId           = 0;
  public static final String NOTIFY_CHANNEL_NAME = "PushService";

  /**
   * This class only clears it, for call-type pushes. While it is true, showNotification2 posts
   * nothing for types 1 and 100.
   */
  public static boolean isEnteringCallRing;

  /**
   * 处理推送消息
   *  @param context
   * @param pushInfo
   * @param type
   */
  public static void handlerPushInfo(Context context, PushInfo pushInfo, int type) {
    // Class-level lock so concurrent pushes don't interleave their updates of notifyId. The
    // delayed display scheduled by showNotification runs later, outside this lock.
    synchronized (PushInfoManager.class) {
      if (context == null || pushInfo == null) {
        return;
      }
      // Index 0 of the stored token/key pair serves as the user name. A null or empty value drops
      // the push before any activity launch or notification.
      String userName = App.getLocalHttpTokenAndKey()[0];
      if (TextUtils.isEmpty(userName)) {
        return;
      }

      // Any type other than the two constants matches no case and does nothing.
      switch (type) {
        case TYPE_PUSH_RECEIVED:
          handlerPushReceive(context, pushInfo);
          break;

        case TYPE_PUSH_CLICKED:
          // Clicked pushes post no notification; the activity that click configures is launched
          // directly, with FLAG_ACTIVITY_NEW_TASK so a non-activity context can start it.
          Intent intent = new Intent();
          click(intent, context, pushInfo);
          context.startActivity(intent);

          break;
      }
    }
  }

  private static void handlerPushReceive(Context context, PushInfo pushInfo) {

    // One intent carries the push through every later step: the call-screen launch, then the
    // dialog or notification, each of which reassigns its target class.
    Intent intent = new Intent();
    String message = pushInfo.getType();
    intent.putExtra("pushInfo", pushInfo);

    switch (message) {
      // Types "1" and "100" open the call screen immediately and also show a notification; every
      // other type only goes through showNotification.
      case "1":
      case "100":
        //结束抢接线程
        Intent finishRingingIntent = new Intent();
        // Sent before the call screen opens, carrying message "answer", so receivers of this
        // action act before the new call starts.
        finishRingingIntent.setAction("com.tallario.smartlock.api.ACTION_FINISH_RINGING_ACCEPT");
        finishRingingIntent.putExtra("message", "answer");
        context.sendBroadcast(finishRingingIntent);

        // Cleared before launching so that showNotification2 still posts the call notification
        // unless the flag is raised again during the delay.
        isEnteringCallRing = false;
        intent.setClass(context, CallRingingActivity.class);
        // The current notifyId travels in the intent and showNotification2 reads it back as the
        // notification id. For example, the call is posted under 3 even though notifyId advances
        // to 4 at the end of this method.
        intent.putExtra(EXTRA_NOTIFY_ID, notifyId);
        // Records in PageDataConfig that the call screen was entered from a push; apply() writes
        // asynchronously.
        SharedPreferences preferences = context.getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isPushInfoIn", true);
        editor.apply();

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LogUtils.d(TAG, " context.startActivity(intent): " + "进入CALL>>>");
        //如果应用处于后台
        if (Utils.isAppInBackground(context)) {
          // From the background, the launch goes through a PendingIntent with request code 0 and
          // flags 0, fired at once by send(). A canceled intent is only logged.
          PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
          try {
            pi.send();
          } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
          }
        } else {
          context.startActivity(intent);
        }

        //如果手机是三星，特殊处理，延迟5秒钟再现显示通知
        if (Build.BRAND.toLowerCase().equals("samsung")) {
          showNotification(pushInfo, context, intent, 5);
        } else {
          showNotification(pushInfo, context, intent, 0);
        }
        break;
      default:
        showNotification(pushInfo, context, intent, 0);
        break;
    }

    // Non-call pushes carry no EXTRA_NOTIFY_ID, so showNotification2 uses whatever notifyId holds
    // when the delayed display runs. By then the counter may already have moved to the next value.
    notifyId++;
    if (notifyId >= 5) {
      notifyId = 0;
    }
  }

  //不同手机展示逻辑不同，延迟处理
  public static void showNotification(PushInfo pushInfo, Context context, Intent intent, int delaySencond) {
    // Observable.timer runs the lambda on RxJava's computation scheduler after delaySencond
    // seconds; even a delay of 0 hands off to that thread. Display therefore happens off the
    // caller's thread.
    Observable.timer(delaySencond, TimeUnit.SECONDS)
            .subscribe((aLong) -> {
              //如果是后台，TV上显示弹框，否则获取图片后显示通知
              if (Utils.isAppInBackground(context)) {
                // In the background the push type is ignored: a TV gets the notify dialog, and any
                // other device fetches the thumbnail and posts a notification.
                if (Utils.isRunningTv(context)) {
                  showGlobalDialog(pushInfo, context, intent, 1);
                } else {
                  getImageBitmap(pushInfo, context, intent);
                }

              } else {//前台时按推送类型区分显示方式
                switch (pushInfo.getType()) {
                  // In the foreground, types 200 and 201 open the friends dialog instead of a
                  // notification, on TVs as well.
                  case "200":
                  case "201":
                    showGlobalDialog(pushInfo, context, intent, 0);
                    break;
                  default:
                    if (Utils.isRunningTv(context)) {
                      showGlobalDialog(pushInfo, context, intent, 1);
                    } else {
                      getImageBitmap(pushInfo, context, intent);
                    }
                    break;
                }
              }
            });
  }

  /**
   * 弹框通知，不显示通知栏
   *
   * @param pushInfo 推送信息
   * @param context
   * @param intent   intent携带数据
   * @param type     0:好友弹框，1:通知弹框
   */
  private static void showGlobalDialog(PushInfo pushInfo, Context context, Intent intent, int type) {
    // Type 0 targets FriendsDialogActivity after setting its static flag. Any other value targets
    // NotifyDialogActivity after recording isPushInfoEnterNotify in PageDataConfig.
    if (type == 0) {
      FriendsDialogActivity.isUserOrNewIntentCancel = true;
      intent.setClass(context, FriendsDialogActivity.class);

    } else {
      SharedPreferences preferences = context.getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean("isPushInfoEnterNotify", true);
      editor.apply();
      intent.setClass(context, NotifyDialogActivity.class);

    }
    // The same extras that click writes, minus the entrance marker, so the dialog receives the
    // push, its uid and the time it was shown.
    intent.putExtra("TYPE_PUSH_CLICKED", TYPE_PUSH_CLICKED);
    intent.putExtra("notify_time", System.currentTimeMillis());
    intent.putExtra("pushInfo", pushInfo);
    intent.putExtra("uid", pushInfo.getUid());

    // CLEAR_TOP closes activities stacked above an existing instance of the dialog instead of
    // adding another on top. NEW_TASK allows starting from a non-activity context.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

    // The static flag on LiveViewActivity is raised before every dialog launch; this class never
    // lowers it.
    LiveViewActivity.isGlobalDialogOn = true;
    context.startActivity(intent);
  }

  /**
   * 获取推送的缩略图
   *  @param pushInfo
   * @param context
   */
  private static void getImageBitmap(PushInfo pushInfo, Context context, Intent intent) {
    //200、201类型的推送不加载图片，直接显示通知
    if (pushInfo.getType().equals("200") || pushInfo.getType().equals("201")) {
      showNotification2(pushInfo, context, intent, null);
      return;
    }

    //如果不包含图片
    if (TextUtils.isEmpty(pushInfo.getOther())) {
      showNotification2(pushInfo, context, intent, null);
      return;
    }

    //下载图片
    long count = 5;
    // intervalRange(1, 5, 2, 1, SECONDS) emits 1..5, the first after 2 seconds and the rest one
    // second apart. That gives up to five load attempts over about six seconds; a success or a
    // final failure disposes the sequence early.
    Observable.intervalRange(1, count, 2, 1, TimeUnit.SECONDS).subscribe(new Observer<Long>() {
      // Kept so that a Glide callback can stop the remaining attempts.
      private Disposable disposable;
      // Prevents a second notification when a callback from an earlier attempt arrives after a
      // later attempt has already started.
      private boolean shown;

      @Override
      public void onSubscribe(Disposable d) {
        disposable = d;
      }

      /** Loads that end after the first one post nothing more. */
      private void showOnce(Bitmap bitmap) {
        if (!shown) {
          shown = true;
          showNotification2(pushInfo, context, intent, bitmap);
        }
      }

      @Override
      public void onNext(Long aLong) {

        // Paths that don't start with "http" are treated as Base64 and decoded before loading.
        String imagePath = pushInfo.getImgUrl();
        if (!imagePath.startsWith("http")) {
          imagePath = Utils.decodeBase64(imagePath);
        }

        Glide.with(context).asBitmap().load(imagePath).listener(new RequestListener<Bitmap>() {
          @Override
          public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            if (e != null) {
              // A network load failure on attempts 1 to 4 does nothing and waits for the next
              // tick. On attempt 5, on any other failure, or when the exception is null, the
              // sequence stops and the notification is posted without a picture.
              if (e.getMessage().contains("Failed to load resource") && aLong < count) {//请求网络失败，再尝试几次

              } else {
                disposable.dispose();
                showOnce(null);
              }
            } else {
              disposable.dispose();
              showOnce(null);
            }
            // Returning false lets Glide carry on with its normal failure handling for the target.
            return false;
          }

          @Override
          public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            disposable.dispose();
            // The loaded bitmap is rotated by the push's orientation before it is shown.
            showOnce(ImageUtils.getRotateBitmap(resource, pushInfo.getOrientation()));
            return false;
          }
        }).into(new SimpleTarget<Bitmap>() {
          @Override
          public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
          }
        });
      }

      // Neither terminal event posts anything; a notification is posted only from the Glide
      // callbacks.
      @Override
      public void onError(Throwable e) {
      }

      @Override
      public void onComplete() {
      }
    });
  }

  private static void showNotification2(PushInfo pushInfo, Context context, Intent intent, Bitmap bitmap) {
    // click retargets the shared intent to MainActivity, replacing the call-screen or dialog class
    // set earlier, so tapping the notification always opens MainActivity.
    click(intent, context, pushInfo);

    // For example, 255 becomes 256 and then 0. Distinct request codes keep FLAG_UPDATE_CURRENT
    // from overwriting the extras of another visible notification's PendingIntent.
    NUM_INTENT++;
    if (NUM_INTENT > 255) {
      NUM_INTENT = 0;
    }
    PendingIntent pendingIntent = PendingIntent.getActivity(context, NUM_INTENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) {
      Log.d(TAG, "manager is null, end push");
      return;
    }

    String title;
    String content;

    // Types 200 and 201 take the title from getOther and the body from getAlert; all other types
    // use getName and getMessage.
    if (pushInfo.getType().equals("200")
            || pushInfo.getType().equals("201")) {

      title = pushInfo.getOther();
      content = pushInfo.getAlert();
    } else {
      title = pushInfo.getName();
      content = pushInfo.getMessage();
    }

    // The collapsed and expanded layouts get the same text and logo. The expanded one is attached
    // only when a usable bitmap exists.
    RemoteViews notifyView = new RemoteViews(context.getPackageName(), R.layout.item_notification_normal);
    notifyView.setTextViewText(R.id.title, title);
    notifyView.setTextViewText(R.id.content, content);
    notifyView.setImageViewResource(R.id.logo, R.mipmap.ic_logo);

    RemoteViews bigNotifyView = new RemoteViews(context.getPackageName(), R.layout.item_notification_big);
    bigNotifyView.setTextViewText(R.id.title, title);
    bigNotifyView.setTextViewText(R.id.content, content);
    bigNotifyView.setImageViewResource(R.id.logo, R.mipmap.ic_logo);


    //已经有缩略图
    if (bitmap != null && !bitmap.isRecycled()) {
      // A recycled bitmap can't be drawn, so it is treated like a missing one and the picture view
      // is hidden.
      notifyView.setViewVisibility(R.id.picture, View.VISIBLE);
      bigNotifyView.setViewVisibility(R.id.picture, View.VISIBLE);
      notifyView.setImageViewBitmap(R.id.picture, bitmap);
      bigNotifyView.setImageViewBitmap(R.id.picture, bitmap);
    } else {
      notifyView.setViewVisibility(R.id.picture, View.GONE);
      bigNotifyView.setViewVisibility(R.id.picture, View.GONE);
    }

    context.getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
    //通知渠道id
    String id;
    String cid = context.getPackageName();

    Notification notification;
    // API 26+ requires a channel. Creating a channel whose id already exists leaves its sound and
    // importance unchanged, so the settings below take effect only when each id is first created.
    if (Build.VERSION.SDK_INT >= 26) {
      //从Android 8.0以后
      //如果是电话推送通知，在这个channel中设置音频
      if (pushInfo.getType().equals("1")) {
        // Type 1 gets its own "_call" channel with the system ringtone, falling back to the
        // bundled dang sound. All other types share the package-name channel with the default
        // notification sound or the bundled ring.
        id = context.getPackageName() + "_call";
        NotificationChannel channel = new NotificationChannel(id,
                NOTIFY_CHANNEL_NAME + "Call", NotificationManager.IMPORTANCE_HIGH);
        Uri systemRingtone = PhoneAudioHelper.getSystemDefaultRingtoneUri();
        Uri uri;
        if (systemRingtone == null) {
          uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.dang);
        } else {
          uri = systemRingtone;
        }

        channel.setSound(uri, null);
        channel.shouldShowLights();
        channel.shouldVibrate();

        channel.setBypassDnd(true);
        channel.enableVibration(true);
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);
        channel.setShowBadge(true);//长按图标时，提示信息

        manager.createNotificationChannel(channel);
      } else {
        id = cid;
        NotificationChannel channel = new NotificationChannel(id,
                NOTIFY_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        Uri defultRingNotification = PhoneAudioHelper.getDefultRingNotification();
        Uri uri1;
        if (defultRingNotification == null) {
          uri1 = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.smartlock_ring);
        } else {
          uri1 = defultRingNotification;
        }
        channel.setSound(uri1, null);
        channel.shouldShowLights();
        channel.shouldVibrate();
        channel.setBypassDnd(true);
        channel.enableVibration(true);
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);
        channel.setShowBadge(true);//长按图标时，提示信息

        manager.createNotificationChannel(channel);
      }

      // The builder is bound to the channel id chosen above; the custom views replace the standard
      // title and text layout.
      Notification.Builder builder = new Notification.Builder(context, id);
      builder.setTicker(pushInfo.getAlert());
      builder.setContentTitle(title);
      builder.setContentText(content);
      builder.setAutoCancel(true);//点击后取消

      builder.setSmallIcon(R.mipmap.ic_logo_small);

      builder.setContentIntent(pendingIntent);
      // Re-posting under the same id updates the notification without sounding again.
      builder.setOnlyAlertOnce(true);

      // Any exception while building drops the notification without posting.
      try {
        if (bitmap != null && !bitmap.isRecycled()) {
          builder.setCustomContentView(notifyView);
          builder.setCustomBigContentView(bigNotifyView);
        } else {
          builder.setCustomContentView(notifyView);
        }
        notification = builder.build();
      } catch (Exception e) {
        return;
      }
    } else {
      //低于Android 8.0
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      builder.setTicker(pushInfo.getAlert());
      builder.setContentTitle(title);
      builder.setContentText(content);
      builder.setAutoCancel(true);//点击后取消

      Uri uri;
      if (pushInfo.getType().equals("1")) {
        uri = PhoneAudioHelper.getSystemDefaultRingtoneUri();
        if (uri == null) {
          uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.dang);
        }
      } else {
        uri = PhoneAudioHelper.getDefultRingNotification();
        if (uri == null) {
          uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.smartlock_ring);
        }
      }

      // Below API 26 the sound is set per notification, and only type 1 gets one, played on the
      // alarm stream.
      if (pushInfo.getType().equals("1")) {
        builder.setSound(uri, android.media.AudioManager.STREAM_ALARM);
      }

      // API 21+ uses the small icon asset; older versions use the full logo.
      if (Build.VERSION.SDK_INT >= 21) {
        builder.setSmallIcon(R.mipmap.ic_logo_small);
      } else {
        builder.setSmallIcon(R.mipmap.ic_logo);
      }

      builder.setContentIntent(pendingIntent);
      notification = builder.build();
      // The custom views are assigned after build(), directly on the Notification fields.
      if (bitmap != null && !bitmap.isRecycled()) {
        notification.contentView = notifyView;
        notification.bigContentView = bigNotifyView;
      } else {
        notification.contentView = notifyView;
      }

    }

    // Call pushes carry EXTRA_NOTIFY_ID from handlerPushReceive and post under that id; others
    // fall back to the current notifyId.
    int postId = intent.getIntExtra(EXTRA_NOTIFY_ID, notifyId);
    if (pushInfo.getType().equals("1") || pushInfo.getType().equals("100")) {
      // Call types post nothing while isEnteringCallRing is true.
      if (!isEnteringCallRing) {
        manager.notify(postId, notification);
      }
    } else {
      manager.notify(postId, notification);
    }

  }

  /**
   * Points the intent at MainActivity for every type and attaches the push, its uid, the click
   * marker and a timestamp. Types other than 20, 200 and 201 also get entrance=1.
   */
  private static void click(Intent intent, Context context, PushInfo pushInfo) {
    intent.putExtra("TYPE_PUSH_CLICKED", TYPE_PUSH_CLICKED);
    intent.putExtra("notify_time", System.currentTimeMillis());
    switch (pushInfo.getType()) {
      case "200":
      case "201":
        intent.setClass(context, MainActivity.class);
        break;
      case "20":
        intent.setClass(context, MainActivity.class);
        //通知设备离线
        App.getInstance().sendBroadcast(new Intent("com.tallario.smartlock.api.ACTION_DEVICE_OFFLINE"));
        break;
      default:
        intent.putExtra("entrance", 1);
        intent.setClass(context, MainActivity.class);
        break;
    }

    intent.putExtra("pushInfo", pushInfo);
    intent.putExtra("uid", pushInfo.getUid());

    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }
}
