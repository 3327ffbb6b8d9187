/*
 * Builds the app's custom-layout notifications for a running timer and for background playback,
 * and sets up their channels. Both public builders make a broadcast to AlarmReceiver for the
 * play/pause button and a content intent that opens HomeActivity2_x with the stored notification
 * index. They hand both to buildNotification, which also wires a cancel button that starts
 * TimerService. getNotificationManager must run before posting on Android O and later so the
 * channel exists, and it removes two older channels each time. The timer notification is posted
 * under AlarmHelper.TIMER_ALARM_RUNNING_ID, the id clearTimerRunningNotification cancels, while
 * the playback one is only returned.
 */
package com.miui.whitenoise.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.miui.whitenoise.Alarm;
import com.miui.whitenoise.HomeActivity2_x;
import com.miui.whitenoise.R;
import com.miui.whitenoise.SoundEffectApp;
import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.receiver.AlarmReceiver;
import com.miui.whitenoise.service.TimerService;

public class NotificationUtil {

    /**
     * @Field CHANNEL_ID 通道消息
     */
    public static final String CHANNEL_ID = "channel_id_deskclock";

    /**
     * @Field CHANNEL_ID_NEW 通道消息
     */
    public static final String CHANNEL_ID_NEW = "channel_id_deskclock_new";

    /**
     * @Field CHANNEL_ID_ALARM 通道消息 闹钟
     */
    public static final String CHANNEL_ID_ALARM = "channel_id_deskclock_alarm";

    /**
     * @Field CHANNEL_ID_TIMER 通道消息 计时器
     */
    public static final String CHANNEL_ID_TIMER = "channel_id_deskclock_timer";

    /**
     * @Field CHANNEL_ID_DOWNLOAD 通道消息 下载
     */
    public static final String CHANNEL_ID_DOWNLOAD = "channel_id_download";

    /**
     * @Field CHANNEL_ID_PLAYBACK 通道消息 后台播放
     */
    public static final String CHANNEL_ID_PLAYBACK = "channel_id_playback";

    /**
     * @Field CHANNEL_ID_SLEEP 通道消息 助眠
     */
    public static final String CHANNEL_ID_SLEEP = "channel_id_sleep";

    /**
     * @Field CHANNEL_TYPE_ALARM 通道类型 闹钟
     */
    public static final int CHANNEL_TYPE_ALARM = 0;

    /**
     * @Field CHANNEL_TYPE_TIMER 通道类型 计时器
     */
    public static final int CHANNEL_TYPE_TIMER = 1;

    /**
     * Channel types continue the 0–3 sequence read by getChannelId and getChannelName; any other
     * value falls back to the alarm channel.
     */
    public static final int CHANNEL_TYPE_DOWNLOAD = 2;

    public static final int CHANNEL_TYPE_PLAYBACK = 3;

    /**
     * Extra key carried by the content intent to HomeActivity2_x; its value is the notification
     * index from SharePreferenceHelper.
     */
    public static final String TARGET_CLASS = "target_class";

    /**
     * Index values for TARGET_CLASS; showTimerDoingNotification treats REC (0) as the recommend
     * click type and every other value as define.
     */
    public static final int TARGET_CLASS_REC = 0;

    public static final int TARGET_CLASS_DEFINE = 1;

    public static final int TARGET_CLASS_PLAY_EDIT = 2;

    /**
     * @Title: clearTimerRunningNotification
     * @Description: 清除计时器通知
     */
    public static void clearTimerRunningNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the id that showTimerDoingNotification posts with, so this removes that
        // notification.
        nm.cancel(AlarmHelper.TIMER_ALARM_RUNNING_ID);
    }

    /**
     * @Description: 返回通知PendingIntent
     */
    private static PendingIntent getPendingContentIntent(Context context, int action) {
        // Tapping the notification body opens HomeActivity2_x.
        Intent intent = new Intent(context, HomeActivity2_x.class);
        intent.putExtra(TARGET_CLASS, SharePreferenceHelper.getNotificationIdex());
        // The request code keeps content intents apart: playback passes 0 and the timer passes
        // timer.id, so a timer with id 0 shares one PendingIntent with playback, and
        // FLAG_UPDATE_CURRENT overwrites its extras with the latest index.
        return PendingIntent.getActivity(context, action, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * @Description: 返回PlayOrPause图标
     */
    private static int getActionResId(boolean isRunning) {
        // isRunning true gives btn_stop and false gives btn_play for the play/pause button.
        return isRunning ? R.drawable.btn_stop : R.drawable.btn_play;
    }

    /**
     * @Method: showPlaybackNotification
     * @Description: 后台播放通知
     */
    public static Notification showPlaybackNotification(Context context, int type, String pmStr, String title, boolean isRun) {
        Intent btnPalyIntent = new Intent(context, AlarmReceiver.class);
        // The button's broadcast carries this action plus the click type passed in by the caller;
        // setPackage limits delivery to this app's own receiver.
        btnPalyIntent.setAction("action.timer_click");
        btnPalyIntent.putExtra("action.timer_click_type", type);
        btnPalyIntent.setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT means each call reuses one PendingIntent and
        // replaces its type extra with the latest value.
        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, btnPalyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 始终带有play/pause按钮
        Notification notification = buildNotification(context, getPendingContentIntent(context, 0), pmStr, title, getActionResId(isRun), null, pintent, true, 0, CHANNEL_TYPE_TIMER);
        // Creates the timer channel on Android O and later; the playback notification is built on
        // that timer channel and returned unposted, leaving posting to the caller.
        getNotificationManager(context, CHANNEL_TYPE_TIMER);
        return notification;
    }

    /**
     * @Method: showTimerDoingNotification
     * @Description: 创建倒计时通知
     */
    public static Notification showTimerDoingNotification(Context context, Alarm timer, String pmStr, String title, boolean isRun) {
        Intent btnPalyIntent = new Intent(context, AlarmReceiver.class);
        btnPalyIntent.setAction("action.timer_click");
        // Any index other than TARGET_CLASS_REC gives the define click type.
        btnPalyIntent.putExtra(TimerService.ACTION_TIMER_CLICK_TYPE, SharePreferenceHelper.getNotificationIdex() == TARGET_CLASS_REC
                ? TimerService.TIMER_CLICK_TYPE_RECOMMEND : TimerService.TIMER_CLICK_TYPE_DEFINE);
        btnPalyIntent.setPackage(context.getPackageName());
        // Using timer.id as request code gives each timer its own broadcast PendingIntent, so
        // updating one timer's click type does not rewrite another's.
        PendingIntent pintent = PendingIntent.getBroadcast(context, timer.id, btnPalyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The content becomes the caller text, two spaces, then the formatted duration: "Rain"
        // gives "Rain" plus two spaces plus the duration, and with empty text only the duration
        // shows.
        if (!TextUtils.isEmpty(pmStr))
            pmStr = pmStr + "  ";
        pmStr = pmStr + AlarmHelper.formatTimerDuration(context, timer);
        // An empty or null title falls back to the timer_running string.
        if (TextUtils.isEmpty(title))
            title = context.getResources().getString(R.string.timer_running);

        // Getting the manager through this helper creates the timer channel first, which notify
        // needs on Android O and later.
        NotificationManager nm = getNotificationManager(context, CHANNEL_TYPE_TIMER);
        // 始终带有play/pause按钮
        Notification notification = buildNotification(context, getPendingContentIntent(context, timer.id), pmStr, title,
                getActionResId(isRun), "", pintent, true, 0, CHANNEL_TYPE_TIMER);
        // Posted only when the app allows notifications; the object is returned either way.
        if (SoundEffectApp.isShowNotification())
            nm.notify(AlarmHelper.TIMER_ALARM_RUNNING_ID, notification);
        return notification;
    }

    /**
     * @Method: buildNotification
     * @Description: 创建通知对象
     */
    private static Notification buildNotification(Context context, PendingIntent pIntent, CharSequence content, CharSequence desp,
                                                  int actionId, CharSequence action, PendingIntent pendingIntent,
                                                  Boolean ongoing, long when, int channelType) {
        // Extra flag merged into the notification's extras by addExtras below.
        Bundle miuiActionExtras = new Bundle();

        miuiActionExtras.putBoolean("miui.showAction", true);

        // The content argument becomes the title and desp becomes the text. The notification is
        // ongoing and not auto-cancelled, so neither a swipe nor a tap dismisses it; both callers
        // pass when as 0 and showWhen is off, so no time is displayed.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(channelType))
                .setContentTitle(content)
                .setContentText(desp)
                .setContentIntent(pIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(ongoing)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(when)
                .setShowWhen(false)
                .addExtras(miuiActionExtras);

        // The custom layout set through setContent below replaces the standard content view, so
        // title and text are written into it again here.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notification);

        remoteViews.setTextViewText(R.id.notification_title, content);
        remoteViews.setTextViewText(R.id.notification_desp, desp);

        // The play/pause view shows only with a positive drawable id and a non-null PendingIntent;
        // otherwise it is GONE and takes no space. Both public builders pass both, so it shows for
        // them.
        if (actionId > 0 && pendingIntent != null) {
            remoteViews.setViewVisibility(R.id.notification_play_pause, View.VISIBLE);
            remoteViews.setImageViewResource(R.id.notification_play_pause, actionId);
            remoteViews.setOnClickPendingIntent(R.id.notification_play_pause, pendingIntent);
        } else {
            remoteViews.setViewVisibility(R.id.notification_play_pause, View.GONE);
        }
        // The cancel button starts TimerService with TYPE_CANCEL_NOTIFICATION under KEY_TYPE.
        Intent intent = new Intent(context, TimerService.class);
        intent.putExtra(TimerService.KEY_TYPE, TimerService.TYPE_CANCEL_NOTIFICATION);
        // The cancel button starts TimerService with request code 0 and no flags.
        remoteViews.setOnClickPendingIntent(R.id.notification_cancel, PendingIntent.getService(context, 0, intent, 0));

        builder.setContent(remoteViews);
        Notification n = builder.build();
        // Also fills the legacy icon field on the built Notification with the launcher icon.
        n.icon = R.mipmap.ic_launcher;
        return n;
    }

    /**
     * Lighter variant of buildNotification: push layout, auto-cancel on tap, not ongoing, and no
     * play/pause or cancel buttons.
     */
    @SuppressWarnings("unused")
    private static Notification buildPushNotification(Context context, PendingIntent pIntent,
                                                      CharSequence content, CharSequence desp, long when, int channelType) {
        Bundle miuiActionExtras = new Bundle();
        miuiActionExtras.putBoolean("miui.showAction", true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(channelType))
                .setContentTitle(content)
                .setContentText(desp)
                .setContentIntent(pIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(when)
                .setShowWhen(false)
                .addExtras(miuiActionExtras);

        // Only title and text are bound; no click targets are set on this layout here.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_push_notification);
        remoteViews.setTextViewText(R.id.notification_title, content);
        remoteViews.setTextViewText(R.id.notification_desp, desp);
        builder.setContent(remoteViews);
        Notification n = builder.build();
        n.icon = R.mipmap.ic_launcher;
        return n;
    }

    /**
     * @param context
     * @param channelType 通道类型
     * @Title: getNotificationManager @Description: 通道初始化 @return
     * NotificationManager
     */
    public static NotificationManager getNotificationManager(Context context, int channelType) {
        // On Android O and later every call checks for the two older channel ids and deletes them,
        // then registers the requested channel; below O it only returns the system
        // NotificationManager.
        String channelId = getChannelId(channelType);
        String channelName = getChannelName(context, channelType);
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 8.0 start
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 删除两个旧channel
            if (notifyMgr.getNotificationChannel(CHANNEL_ID) != null) {
                notifyMgr.deleteNotificationChannel(CHANNEL_ID);
            }
            if (notifyMgr.getNotificationChannel(CHANNEL_ID_NEW) != null) {
                notifyMgr.deleteNotificationChannel(CHANNEL_ID_NEW);
            }

            // Creating a channel whose id already exists does not fail, which lets this run before
            // every post.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            // A null sound makes the channel silent.
            mChannel.setSound(null, null);
            notifyMgr.createNotificationChannel(mChannel);
        }
        // 8.0 end
        return notifyMgr;
    }

    private static String getChannelId(int channelType) {
        // Unknown types keep this alarm default; CHANNEL_ID_SLEEP and the two older ids are never
        // returned here.
        String channelId = CHANNEL_ID_ALARM;
        switch (channelType) {

            case CHANNEL_TYPE_ALARM:
                channelId = CHANNEL_ID_ALARM;
                break;

            case CHANNEL_TYPE_TIMER:
                channelId = CHANNEL_ID_TIMER;
                break;
            case CHANNEL_TYPE_DOWNLOAD:
                channelId = CHANNEL_ID_DOWNLOAD;
                break;
            case CHANNEL_TYPE_PLAYBACK:
                channelId = CHANNEL_ID_PLAYBACK;
                break;
            default:
                break;
        }
        return channelId;
    }

    /**
     * @param channelType
     * @return String
     */
    private static String getChannelName(Context context, int channelType) {
        // Mirrors getChannelId's cases: alarm name by default, timer name, the download title for
        // downloads and the app label for playback.
        String channelName = context.getResources().getString(R.string.channel_name_alarm);
        switch (channelType) {

            case CHANNEL_TYPE_ALARM:
                channelName = context.getResources().getString(R.string.channel_name_alarm);
                break;

            case CHANNEL_TYPE_TIMER:
                channelName = context.getResources().getString(R.string.channel_name_timer);
                break;
            case CHANNEL_TYPE_DOWNLOAD:
                channelName = context.getResources().getString(R.string.download_notification_title);
                break;
            case CHANNEL_TYPE_PLAYBACK:
                channelName = context.getResources().getString(R.string.app_label);
                break;
            default:
                break;
        }
        return channelName;
    }


}
