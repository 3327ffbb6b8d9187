/*
 * Stores the application context when the app process starts, initializes statistics, asks
 * NetworkTaskManager for app config and update info, and records the real screen size. Static
 * getters expose these values, along with two process-wide flags that other code sets and reads.
 */
package com.miui.whitenoise;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.miui.whitenoise.network.NetworkTaskManager;
import com.miui.whitenoise.util.StatHelper;

public class SoundEffectApp extends Application {

    private static final String TAG = "SoundEffectApp";

    /**
     * Stays null until onCreate runs.
     */
    private static Context sApplicationContext = null;

    private static int SCREEN_WIDTH;
    private static int SCREEN_HEIGHT;
    /**
     * Defaults to false and changes only through setAppRunning.
     */
    private static boolean sApplicationRunning;

    /**
     * Defaults to true until setShowNotification changes it.
     */
    private static boolean showNotification = true;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplicationContext = getApplicationContext();
        StatHelper.initialize();
        NetworkTaskManager.getAppConfig();
        NetworkTaskManager.getUpdateInfo();
        getScreenSize();
    }

    private void getScreenSize() {
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics gives the full display size, including system bars.
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        this.SCREEN_WIDTH = displayMetrics.widthPixels;
        this.SCREEN_HEIGHT = displayMetrics.heightPixels;
    }

    public static int getScreenWidth() {
        return SCREEN_WIDTH;
    }

    public static int getScreenHeight() {
        return SCREEN_HEIGHT;
    }

    public static Context getMyApplicationContext() {
        return sApplicationContext;
    }

    public static void setShowNotification(boolean show) {
        showNotification = show;
    }

    public static boolean isShowNotification() {
        return showNotification;
    }

    public static boolean isAppRunning() {
        return sApplicationRunning;
    }

    public static void setAppRunning(boolean running) {
        sApplicationRunning = running;
    }
}
