/*
 * Holds at most one partial wake lock in a static field shared by the whole process. Acquire
 * creates and takes it only when none is held. Release lets it go and clears the field, so a later
 * acquire starts afresh.
 */
package com.miui.whitenoise;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while the timer alert plays.
 */
public class AlarmAlertWakeLock {

    private static final String TAG = "WhiteNoise:AlarmAlertWakeLock";
    private static PowerManager.WakeLock sCpuWakeLock;

    public static void acquireCpuWakeLock(Context context) {
        // A second acquire while one lock is held does nothing, so one release always undoes any
        // number of acquires.
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        sCpuWakeLock.acquire();
    }

    public static void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }
}
