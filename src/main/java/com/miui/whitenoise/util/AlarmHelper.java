/*
 * Formats a timer's hours, minutes and seconds into one localized string from plural resources,
 * and holds intent extra keys and fixed ids for the timer notification. The Alarm overload returns
 * an empty string when all three fields are zero; otherwise it uses the int overload.
 */
package com.miui.whitenoise.util;

import android.content.Context;

import com.miui.whitenoise.Alarm;
import com.miui.whitenoise.R;

public class AlarmHelper {
    public static final String TIMER_INTENT_EXTRA = "timer.intent.extra";
    public static final String ACTION_TIMER_NAME = "action.timer_name";
    public static final int TIMER_ALARM_ID = -2;
    public static final int TIMER_ALARM_RUNNING_ID = -4;

    public static CharSequence formatTimerDuration(Context context, Alarm timer) {
        if (timer.hour == 0 && timer.minutes == 0 && timer.seconds == 0) {
            return "";
        }
        return formatTimerDuration(context, timer.hour, timer.minutes, timer.seconds);
    }

    /**
     * Parts are appended in hour, minute, second order with no separator beyond what the plural
     * strings contain.
     */
    public static CharSequence formatTimerDuration(Context context, int hour, int minute, int second) {
        StringBuilder durationStr = new StringBuilder();
        if (hour > 0) {
            durationStr.append(context.getResources().getQuantityString(R.plurals.timer_message_hour, hour, hour));
        }
        if (minute > 0) {
            durationStr.append(context.getResources().getQuantityString(R.plurals.timer_message_minute, minute, minute));
        }
        // Seconds appear when nonzero or when hours and minutes are both zero; for example 1,0,5
        // gives the hour and second parts, and 0,3,0 gives the minute part only.
        if (second > 0 || hour + minute == 0) {
            durationStr.append(context.getResources().getQuantityString(R.plurals.timer_message_second, second, second));
        }
        return durationStr.toString();
    }
}
