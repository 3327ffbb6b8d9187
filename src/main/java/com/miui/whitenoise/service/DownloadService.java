/*
 * Downloads files by URL in a started service and, when asked, shows progress in a notification
 * and then opens a package installer on the finished file. Callers use the static download
 * helpers, which start the service with a URL and a progress flag. onStartCommand skips URLs
 * already in flight, builds the notification and hands a file request to the network executor. The
 * response listener reports progress and results to the handler as messages and drops the URL once
 * a result arrives. The progress flag is shared by every download, so the latest start decides
 * whether notifications appear.
 */
package com.miui.whitenoise.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.miui.whitenoise.R;
import com.miui.whitenoise.SoundEffectApp;
import com.miui.whitenoise.bean.response.AppUpdateResponse;
import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.interfaces.ResponseListener;
import com.miui.whitenoise.network.NetworkExecutor;
import com.miui.whitenoise.network.WNRequest;
import com.miui.whitenoise.util.GsonHelper;
import com.miui.whitenoise.util.Log;
import com.miui.whitenoise.util.NotificationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadService extends Service {
    private static final String CHANNEL_ID = "download_channel_id";
    private static final int NOTIFICATION_ID = 1;

    private static final int MSG_PROGRESS = 1;
    private static final int MSG_COMPLETE = 2;

    public static final String KEY_DOWNLOAD_URL = "key_download_url";
    public static final String KEY_NEED_PROGRESS = "key_need_progress";

    public static final int PROGRESS_MAX = 100;
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;
    /**
     * URLs with a request in flight; a repeat start for the same URL is ignored until onResult
     * removes it.
     */
    private List<String> mDownloadUrl;

    /**
     * Overwritten by every onStartCommand, so it reflects the most recent start request rather
     * than the URL being reported.
     */
    private boolean mNeedProgress = false;


    /**
     * Built with the no-argument constructor when the service is constructed, so notification
     * updates and the install launch run on the thread that created the service.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_COMPLETE:
                    // msg.obj carries the downloaded file path from onResult; the bar is reset on
                    // the shared builder before the notification is removed.
                    mNotificationBuilder.setProgress(0, 0, false);
                    mNotificationManager.cancel(NOTIFICATION_ID);
                    startInstall(msg.obj.toString());
                    break;

                case MSG_PROGRESS:
                    int progress = msg.arg1;
                    // Example: at 40 the title is the download title, two spaces, then "40%"; the
                    // unary plus leaves the int unchanged.
                    String progressText = getString(R.string.download_notification_title) + "  " + + progress + "%";
                    mNotificationBuilder.setContentTitle(progressText).setProgress(PROGRESS_MAX, progress, false);
                    mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());

                default:
                    break;
            }
        }
    };

    private ResponseListener mResponseListener =new ResponseListener() {
        @Override
        public void onResponseProgress(String url,long currentBytes, long totalBytes, boolean done) {
            if (mNeedProgress) {
                // Multiplying before dividing keeps precision in long arithmetic: 512 of 2048
                // bytes gives 51200 / 2048 = 25.
                int progress = (int) (currentBytes * PROGRESS_MAX / totalBytes);
                mHandler.obtainMessage(MSG_PROGRESS, progress, 0).sendToTarget();
            }
        }

        @Override
        public void onResult(String url,ResultCode code, Object result) {
            if (code == ResultCode.SUCCESS) {
                SharePreferenceHelper.setApkDownloaded(true);
                // The latest version is stored only when a saved update response exists, parsed
                // from its JSON.
                String appVersionString = SharePreferenceHelper.getNewVersion();
                if (!TextUtils.isEmpty(appVersionString)) {
                    AppUpdateResponse appUpdateResponse = GsonHelper.fromJson(appVersionString, AppUpdateResponse.class);
                    SharePreferenceHelper.setLatestApkVersion(appUpdateResponse.getResult().getLatestVersion());
                }

                if (mNeedProgress) {
                    // result is treated as the local file path for installing; without progress
                    // mode the file is downloaded but no install starts.
                    mHandler.obtainMessage(MSG_COMPLETE, result.toString()).sendToTarget();
                }
            } else {
                if (mNeedProgress) {
                    // Queued progress updates are dropped first so none can repost the
                    // notification after it is cancelled.
                    mHandler.removeMessages(MSG_PROGRESS);
                    mNotificationBuilder.setProgress(0, 0, false);
                    mNotificationManager.cancel(NOTIFICATION_ID);
                }
            }
            // Runs on success and failure alike, so the same URL can be requested again
            // afterwards.
            mDownloadUrl.remove(url);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadUrl = new ArrayList<>();
        mNotificationManager = NotificationUtil.getNotificationManager(DownloadService.this, NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Creates a fresh builder for each new download; it must exist before the handler processes
     * any message, since the handler uses it.
     */
    private void sticky(){
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplication(), 0, intent, 0);
        mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID).setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(this.getString(R.string.download_notification_title))
                .setWhen(System.currentTimeMillis()).setShowWhen(false).setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the builder's channel id is replaced with "channel_id_download".
            mNotificationBuilder.setChannelId("channel_id_download");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String url = intent.getStringExtra(KEY_DOWNLOAD_URL);
            mNeedProgress = intent.getBooleanExtra(KEY_NEED_PROGRESS, false);
            // A null intent or an empty URL starts nothing; a non-null intent still updates the
            // progress flag.
            if (!TextUtils.isEmpty(url)) {
                if (!mDownloadUrl.contains(url)) {
                    mDownloadUrl.add(url);
                    sticky();
                    NetworkExecutor.executeRequest(new WNRequest(NetworkExecutor.RequestType.FILE, mResponseListener, url));
                } else {
                    Log.d("current is downloading");
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * From Android N file Uris cannot be passed to other apps, so the path is wrapped in a
     * FileProvider content Uri with read permission granted. Older versions use a plain file Uri.
     * After starting the installer the process is killed, which also ends any other running
     * download.
     */
    private void startInstall(String apkFilePath) {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri apkUri = FileProvider.getUriForFile(DownloadService.this,
                    "com.miui.whitenoise.fileProvider", new File(apkFilePath));
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            installIntent.setDataAndType(Uri.fromFile(new File(apkFilePath)),
                    "application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(installIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Uses the application context so callers need no context; repeated calls reach onStartCommand
     * of the same running instance.
     */
    private static void download(String url, boolean needProgress) {
        Context context = SoundEffectApp.getMyApplicationContext();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(KEY_DOWNLOAD_URL, url);
        intent.putExtra(KEY_NEED_PROGRESS, needProgress);
        context.startService(intent);
    }

    public static void downloadWithNotification(String url) {
        download(url, true);
    }

    public static void downloadWithoutNotification(String url) {
        download(url, false);
    }
}
