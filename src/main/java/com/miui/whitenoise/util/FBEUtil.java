/*
 * Gets SharedPreferences through the application context that SoundEffectApp exposes, either by
 * file name and mode or as the default preferences file.
 */
package com.miui.whitenoise.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.miui.whitenoise.SoundEffectApp;

public class FBEUtil {
    private static final String[] SHAREDPREF_NAME = {"AlarmClock", "com.android.deskclock_preferences"};
    private static final String KEY_MOVE_DATA_FINISH = "key_move_data_finish";

    public static SharedPreferences getSharedPreferences(String name, int mode) {
        // Uses the application context, so the result does not depend on any Activity's lifetime.
        return SoundEffectApp.getMyApplicationContext().getSharedPreferences(name, mode);
    }

    public static SharedPreferences getDefaultSharedPreferences() {
        // TimerTask reads and writes its timer state through this default file.
        return PreferenceManager.getDefaultSharedPreferences(SoundEffectApp.getMyApplicationContext());
    }
}
