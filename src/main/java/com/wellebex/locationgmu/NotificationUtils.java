/*
 * Registers a notification channel with ID "Location" and builds notifications for it, which
 * requires API 26. The constructor creates the channel right away, so a builder from
 * getAndroidChannelNotification always names a channel that has already been submitted. getManager
 * fetches the NotificationManager lazily and caches it for later calls.
 */
package com.wellebex.locationgmu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class NotificationUtils extends ContextWrapper {

    /**
     * Filled on the first getManager call and reused afterwards.
     */
    private NotificationManager mManager;
    /**
     * The same ID is used when creating the channel and when building a notification, so the two
     * must stay equal.
     */
    public static final String ANDROID_CHANNEL_ID = "Location";     //通知渠道ID
    public static final String ANDROID_CHANNEL_NAME = "定位服务";    //通知渠道名称

    // 安卓8.0通知渠道
    @RequiresApi(api = Build.VERSION_CODES.O)
    public NotificationUtils(Context context) {
        super(context);
        //创建通知渠道
        createChannels();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createChannels(){
        NotificationChannel notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        //开启指示灯
        notificationChannel.enableLights(true);
        //通知出现时震动
        notificationChannel.enableVibration(true);
        //指示灯颜色
        notificationChannel.setLightColor(Color.GREEN);
        //锁屏时的可见性
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        //提交给系统
        getManager().createNotificationChannel(notificationChannel);
    }

    /**
     * Looks up the system service only once, while the cached value is still null.
     */
    private NotificationManager getManager(){
        if (mManager == null){
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getAndroidChannelNotification(String title, String content){
        // Returns the builder without posting it; the caller must still build it and hand it to a
        // NotificationManager. Auto-cancel removes the notification when it is tapped.
        return new Notification.Builder(getApplicationContext(), ANDROID_CHANNEL_ID)
                .setContentTitle(title)                              //设置标题
                .setContentText(content)                             //设置消息内容
                .setSmallIcon(android.R.drawable.stat_notify_more)   //设置小图标
                .setAutoCancel(true);                                //触摸时自动取消
    }

}
