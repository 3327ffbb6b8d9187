/*
 * Holds one static helper that takes an image switcher and an item index and reads the screen
 * width and height from the application's display metrics.
 */
package com.miui.whitenoise.util;

import android.util.DisplayMetrics;
import android.widget.ImageSwitcher;

import com.miui.whitenoise.SoundEffectApp;

public class TimerTypeUtil {
    public static void setImage(ImageSwitcher mPlayingItem, int current) {
        DisplayMetrics dm = SoundEffectApp.getMyApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
    }
}
