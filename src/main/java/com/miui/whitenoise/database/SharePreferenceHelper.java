/*
 * Reads and writes app settings and one-time flags in the default SharedPreferences, each under
 * its own fixed key. Getters return a default when a key is absent. That default is true for the
 * gesture guide, the permission advice window and the new mark, and a string resource for
 * getAppConfigQQ. Otherwise it is false, zero or an empty string. Most setters write with apply,
 * which returns before the disk write. The latest APK version and privacy consent use commit,
 * which writes synchronously.
 */
package com.miui.whitenoise.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.miui.whitenoise.R;
import com.miui.whitenoise.SoundEffectApp;

public class SharePreferenceHelper {

    /**
     * The context is captured at class initialisation, so SoundEffectApp must already have its
     * application context when this class is first used.
     */
    private static Context sContext = SoundEffectApp.getMyApplicationContext();

    /**
     * These strings are the stored key names. Renaming one orphans any value already saved under
     * the old name.
     */
    private static final String LAST_SCENE = "last_scene";
    private static final String LAST_EDIT = "last_edit";
    private static final String APP_CONFIG_QQ = "app_config_qq";
    private static final String APP_PUSH_AUTH_COOLING = "app_push_auth_cooling";
    private static final String GUESTURE_GUIDE = "guesture_guide";
    private static final String PERMISSION_ADVICE = "permission_advice";
    private static final String PERMISSION_ADVICE_WINDOW = "permission_advice_window";
    private static final String APP_CONFIG_NEW_VERSION = "app_config_new_version";
    private static final String DISPLAY_NEW_MARK = "display_new_mark";
    private static final String APK_DOWNLOADED = "apk_downloaded";
    private static final String LATEST_APK_VERSION = "apk_version";
    private static final String NOTIFICATION_INDEX = "notification_index";
    private static final String DATA_DOWNLOAD_GRANT = "data_download_grant";
    private static final String USER_PRIVACY_AGREED = "user_privacy_agreed";

    /**
     * Each accessor fetches the default preferences afresh rather than keeping them in a field.
     */
    private static SharedPreferences getPM() {
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }

    /**
     * Returns 0 when no scene has been saved, so index 0 is what a first run gets.
     */
    public static int getLastScene() {
        return getPM().getInt(LAST_SCENE, 0);
    }

    public static void saveLastScene(int sceneIndex) {
        getPM().edit().putInt(LAST_SCENE, sceneIndex).apply();
    }

    public static void saveLastEdit(String json) {
        getPM().edit().putString(LAST_EDIT, json).apply();
    }

    /**
     * An empty string means no edit has been saved yet.
     */
    public static String getLastEdit() {
        return getPM().getString(LAST_EDIT, "");
    }

    public static boolean isDataDownloadGrant() {
        return getPM().getBoolean(DATA_DOWNLOAD_GRANT, false);
    }

    public static void setDataDownloadGrant(boolean isDataDownloadGrant) {
        getPM().edit().putBoolean(DATA_DOWNLOAD_GRANT, isDataDownloadGrant).apply();
    }

    public static void saveAppConfigQQ(String qq) {
        getPM().edit().putString(APP_CONFIG_QQ, qq).apply();
    }

    public static String getAppConfigQQ() {
        // Falls back to the setting_qq_number string resource until a value has been saved.
        return getPM().getString(APP_CONFIG_QQ, sContext.getResources().getString(R.string.setting_qq_number));
    }

    public static void saveAppPushAuthCooling(int puthAuthCooling) {
        getPM().edit().putInt(APP_PUSH_AUTH_COOLING, puthAuthCooling).apply();
    }

    public static String getNewVersion() {
        return getPM().getString(APP_CONFIG_NEW_VERSION, "");
    }

    public static void saveVersion(String newVersionInfo) {
        getPM().edit().putString(APP_CONFIG_NEW_VERSION, newVersionInfo).apply();
    }

    /**
     * Stays true until hideGuestureGuide runs once, and no method here sets it back to true.
     */
    public static boolean showGuestureGuide() {
        return getPM().getBoolean(GUESTURE_GUIDE, true);
    }

    public static void hideGuestureGuide() {
        getPM().edit().putBoolean(GUESTURE_GUIDE, false).apply();
    }

    public static boolean showPermissionAdviceMark() {
        return getPM().getBoolean(PERMISSION_ADVICE, false);
    }

    public static void displayPermissionAdviceMark(boolean show) {
        getPM().edit().putBoolean(PERMISSION_ADVICE, show).apply();
    }

    /**
     * Same pattern as the gesture guide: true until hidePermissionAdviceWindow is called.
     */
    public static boolean showPermissionAdviceWindow() {
        return getPM().getBoolean(PERMISSION_ADVICE_WINDOW, true);
    }

    public static void hidePermissionAdviceWindow() {
        getPM().edit().putBoolean(PERMISSION_ADVICE_WINDOW, false).apply();
    }

    public static void setDisplayNewMark(boolean displayNewMark) {
        getPM().edit().putBoolean(DISPLAY_NEW_MARK, displayNewMark).apply();
    }

    /**
     * Defaults to true, so the mark shows until setDisplayNewMark(false) is stored.
     */
    public static boolean displayNewMark() {
        return getPM().getBoolean(DISPLAY_NEW_MARK, true);
    }

    public static void setApkDownloaded(boolean apkDownloaded) {
        getPM().edit().putBoolean(APK_DOWNLOADED, apkDownloaded).apply();
    }

    public static boolean isApkDownloaded() {
        return getPM().getBoolean(APK_DOWNLOADED, false);
    }

    public static void setLatestApkVersion(int version) {
        // commit writes before returning and reports success, but that result is discarded here.
        // The calling thread blocks for the write.
        getPM().edit().putInt(LATEST_APK_VERSION, version).commit();
    }

    public static int getLatestApkVersion() {
        return getPM().getInt(LATEST_APK_VERSION, 0);
    }

    public static void setNotificationIndex(int notificationIndex) {
        getPM().edit().putInt(NOTIFICATION_INDEX, notificationIndex).apply();
    }

    /**
     * Reads the key that setNotificationIndex writes and defaults to 0.
     */
    public static int getNotificationIdex() {
        return getPM().getInt(NOTIFICATION_INDEX, 0);
    }

    public static void setUserPrivacyAgreed(boolean isAgreed) {
        // commit makes the consent value reach storage before the method returns, unlike the
        // apply-based setters.
        getPM().edit().putBoolean(USER_PRIVACY_AGREED, isAgreed).commit();
    }

    public static boolean isUserPrivacyAgreed() {
        // Returns false until consent has been stored.
        return getPM().getBoolean(USER_PRIVACY_AGREED, false);
    }
}
