/*
 * Acts only on ACTION_TIMER_CLICK broadcasts and passes their click type to
 * TimerService.sendNotificationIntent along with this receiver's TAG; any other action is ignored.
 */
package com.miui.whitenoise.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miui.whitenoise.service.TimerService;

/**
 * Takes the play/pause button of the playback notification to TimerService.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TimerService.ACTION_TIMER_CLICK.equals(intent.getAction())) {
            // A broadcast without a click type falls back to TIMER_CLICK_TYPE_RECOMMEND.
            TimerService.sendNotificationIntent(TAG, intent.getIntExtra(TimerService.ACTION_TIMER_CLICK_TYPE,
                    TimerService.TIMER_CLICK_TYPE_RECOMMEND));
        }
    }
}
