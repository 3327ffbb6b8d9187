/*
 * Assorted static helpers with no shared flow between them: locale and brand checks, window and
 * tint styling, intent and service lookups, time formatting, float comparison, version lookup, a
 * font cache and alpha replacement in colors. The helpers that take no Context use the application
 * context from SoundEffectApp.
 */
package com.miui.whitenoise.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.miui.whitenoise.SoundEffectApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Util {

    private static final HashMap<String, Typeface> sTypefaces = new HashMap<>();

    public static boolean isZh() {
        // Checks only the language, so every Chinese locale counts, whatever its region.
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /**
     * The device brand in upper case, as AuthorityManagementActivity's BRAND_* name them.
     */
    public static String getDeviceBrand() {
        // Locale.US keeps the upper-casing the same whatever the device language; a null brand
        // gives an empty string.
        return Build.BRAND == null ? "" : Build.BRAND.toUpperCase(Locale.US);
    }

    /**
     * Lets the content run under a transparent status bar.
     */
    public static void setTranslucent(Window window) {
        // These flags lay the content out behind the status bar, and the transparent color then
        // lets it show through.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static void setNavigationBarColor(Window window) {
        window.setNavigationBarColor(Color.BLACK);
    }

    public static void setTintColor(ImageView imageView, int color) {
        imageView.setImageTintList(ColorStateList.valueOf(color));
    }

    /**
     * True when some activity can handle the intent.
     */
    public static boolean intentAvailable(Context context, Intent intent) {
        return intent != null && !context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static String formatTime(String format, long... values) {
        Object[] args = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            // Boxes each long so String.format sees separate arguments, e.g.
            // formatTime("%02d:%02d", 5, 7) gives 05:07.
            args[i] = values[i];
        }
        return String.format(Locale.US, format, args);
    }

    /**
     * A duration in words: the array holds the hour, minute and second formats, in that order;
     * parts that are zero are left out.
     */
    public static String formatToastTimerDuration(Context context, long duration, int formatArrayId) {
        String[] formats = context.getResources().getStringArray(formatArrayId);
        // Splits milliseconds into hours, minutes and seconds: 3,725,000 gives 1, 2 and 5, while
        // 90,000 gives 0, 1 and 30.
        long[] parts = {duration / (60 * 60 * 1000), duration / (60 * 1000) % 60, duration / 1000 % 60};
        List<String> words = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            // Zero parts are dropped, so 90,000 ms joins only the minute and second words, and a
            // duration under one second gives an empty string.
            if (parts[i] != 0) {
                // formats must have at least three entries, in the order of parts.
                words.add(String.format(formats[i], parts[i]));
            }
        }
        return android.text.TextUtils.join(" ", words);
    }

    public static boolean isServiceWorked(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            // serviceName must be the fully qualified class name, since it is compared with
            // getClassName exactly.
            if (serviceName.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEqual(float a, float b) {
        // Floats closer than 1e-6 count as equal, so values reached by different arithmetic still
        // match.
        return Math.abs(a - b) < 1e-6f;
    }

    private static PackageInfo getPackageInfo() {
        Context context = SoundEffectApp.getMyApplicationContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the running app's own package should not fail; if it does, it surfaces as
            // an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    /**
     * A font bundled under assets, loaded once.
     */
    public static Typeface getTypeface(String assetName) {
        // Each asset name is loaded once and then kept for the life of the process.
        Typeface typeface = sTypefaces.get(assetName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(SoundEffectApp.getMyApplicationContext().getAssets(), assetName);
            sTypefaces.put(assetName, typeface);
        }
        return typeface;
    }

    /**
     * The color with its alpha replaced.
     */
    public static int colorAlphaSwift(int alpha, int color) {
        // Keeps the low 24 bits, the RGB, and puts alpha into the top byte, e.g. alpha 0x80 with
        // 0xFF336699 gives 0x80336699; alpha is expected in 0 to 255.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }
}
