/*
 * Tracks app updates through a cached update response stored as JSON in shared preferences.
 * handleUpdateResponse parses a server reply. When an update is needed it saves the reply and, on
 * Wi-Fi, starts a silent download unless the apk is already present and marked finished; otherwise
 * it wipes the cache and any downloaded apk. hasUpdate and checkUpdate later re-read the cached
 * JSON and compare its latest version with the installed version code, and checkUpdate shows a
 * DownloadDialog. isApkAvailable ties the file on disk to a downloaded flag kept in preferences.
 */
package com.miui.whitenoise.util;

import android.content.Context;
import android.text.TextUtils;

import com.miui.whitenoise.bean.response.AppUpdateResponse;
import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.network.NetworkExecutor;
import com.miui.whitenoise.service.DownloadService;
import com.miui.whitenoise.util.media.MediaBase;
import com.miui.whitenoise.view.DownloadDialog;

import java.io.File;

public class UpdateHelper {

    public static boolean hasUpdate() {
        boolean hasUpdate = false;
        String resultCache = SharePreferenceHelper.getNewVersion();
        if (!TextUtils.isEmpty(resultCache)) {
            AppUpdateResponse updateInfo = GsonHelper.fromJson(resultCache, AppUpdateResponse.class);
            // Only a strictly greater cached version counts, so cached 25 against installed 25
            // gives false.
            hasUpdate = updateInfo != null && updateInfo.getResult().getLatestVersion() > Util.getVersionCode();
        }
        return hasUpdate;
    }

    public static void checkUpdate(Context context) {
        String resultCache = SharePreferenceHelper.getNewVersion();
        if (!TextUtils.isEmpty(resultCache)) {
            AppUpdateResponse updateInfo = GsonHelper.fromJson(resultCache, AppUpdateResponse.class);
            if (updateInfo != null && updateInfo.getResult().getLatestVersion() > Util.getVersionCode()) {
                DownloadDialog downloadDialog = new DownloadDialog(context, updateInfo);
                downloadDialog.show();
            }
        }
    }

    public static void handleUpdateResponse(String response) {
        AppUpdateResponse appUpdateInfo = GsonHelper.fromJson(response, AppUpdateResponse.class);
        // A reply that fails to parse, lacks a result or needs no update takes the else branch,
        // which clears the cached version and every downloaded apk.
        if (appUpdateInfo != null && appUpdateInfo.getResult() != null && appUpdateInfo.getResult().isNeedUpdate()) {
            // save update new version info version
            SharePreferenceHelper.saveVersion(response);

            // A latest version above the one recorded for the cached apk marks that apk as stale;
            // after clearCachedApk the recorded value is 0, so any positive version passes.
            if (appUpdateInfo.getResult().getLatestVersion() > SharePreferenceHelper.getLatestApkVersion()) {
                //delete the cached old apk version
                clearCachedApk();
            }
            // The silent background fetch happens only on Wi-Fi; otherwise nothing is downloaded
            // here.
            if (NetworkExecutor.isWifi()) {
                String downloadUrl = appUpdateInfo.getResult().getDownloadUrl();
                String downloadPath = getNewApkPath(downloadUrl);

                boolean mIsApkAvailable = isApkAvailable(downloadPath);
                // Skips the download when the file exists and is marked finished, so a completed
                // apk is not fetched twice.
                if (!mIsApkAvailable) {
                    DownloadService.downloadWithoutNotification(downloadUrl);
                }
            }
        } else {
            SharePreferenceHelper.saveVersion("");
            clearCachedApk();
        }
    }


    /**
     * Deletes each file ending in .apk directly in the media root, not in subfolders, then resets
     * the downloaded flag and the recorded version; listFiles gives null for a missing or
     * unreadable directory, which skips deletion.
     */
    private static void clearCachedApk() {
        File dir = new File(MediaBase.getFileRootPath());
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getPath().endsWith(".apk")) {
                    file.delete();
                }
            }
        }
        SharePreferenceHelper.setApkDownloaded(false);
        SharePreferenceHelper.setLatestApkVersion(0);
    }

    public static String getNewApkPath(String downloadUrl) {
        // Joins the root path and the URL-derived name without adding a separator between them.
        return MediaBase.getFileRootPath() + MediaBase.getNameFromUrl(downloadUrl);
    }

    /**
     * An existing file counts only if the downloaded flag is also set; a missing file clears the
     * flag so it cannot outlive the file.
     */
    public static boolean isApkAvailable(String path) {
        if (MediaBase.isFileExist(path)) {
            return SharePreferenceHelper.isApkDownloaded();
        } else {
            SharePreferenceHelper.setApkDownloaded(false);
            return false;
        }
    }
}
