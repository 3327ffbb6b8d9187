/*
 * Runs a countdown timer whose state lives in the default shared preferences, and drives a
 * once-per-second ticker on a Handler that updates listeners and the running notification. State
 * changes go through setTimerState, which writes every timer field to preferences, while
 * onSharedPreferenceChanged reloads those fields when the timer-state key changes and calls
 * startTimer, cancelTimer or pauseTimer. Writes from other components therefore drive this timer
 * too, and writes made here can come back through that listener. The ticker derives the time left
 * from the stored end time, and timerOff stops the timer at zero and starts TimerKlaxon unless the
 * alert type is mute. Construction loads and prunes the stored state, and clear stops ticking and
 * detaches from preferences.
 */
package com.miui.whitenoise.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import com.miui.whitenoise.Alarm;
import com.miui.whitenoise.MainActivity;
import com.miui.whitenoise.SoundEffectApp;
import com.miui.whitenoise.util.AlarmHelper;
import com.miui.whitenoise.util.FBEUtil;
import com.miui.whitenoise.util.Log;
import com.miui.whitenoise.util.NotificationUtil;

import java.util.ArrayList;

/**
 * Timer 倒计时逻辑
 * 1. timer的操作，改变sharedpref中的值，由preferenceChange触发
 * 2. 将timerInfo回调给Activity
 * 3. 其中Ticker不影响Activity销毁
 **/
public class TimerTask implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Keys shared with any code that reads or writes the timer; only a change to the timer-state
     * key makes this class act.
     */
    public static final String PREFERENCE_TIMER_TYPE = "timer_type";
    public static final String PREFERENCE_TIMERSTATE = "timestate";
    public static final String PREFERENCE_ENDTIME = "endtime";
    public static final String PREFERENCE_TIMEREMAINED = "timerremained";
    public static final String PREFERENCE_DURATION = "duration";
    public static final String PREFERENCE_KEEPSCREEN = "KeepScreen";

    /**
     * Values stored under the timer-state key; onSharedPreferenceChanged acts on RUNNING, STOP and
     * PAUSE only, so a stored RESET just reloads the fields.
     */
    public static final int TIMERSTATE_STOP = 0;
    public static final int TIMERSTATE_RUNNING = 1;
    public static final int TIMERSTATE_PAUSE = 2;
    public static final int TIMERSTATE_RESET = 3;

    public static final int TIME_DEFAULT = 0;
    private String mTimeName;
    private int mTimerState;
    /**
     * Milliseconds still to run; mEndTime is the wall-clock millisecond at which that reaches
     * zero, set on each start.
     */
    private long mTimeRemained;
    private long mDuration;
    private long mEndTime;
    private int mAlertType;

    private String notificationTitle;
    private String notificationDesp;
    private Service mService;
    private SharedPreferences mSharedPreferences;
    private Handler mHandler = new Handler();
    private Alarm timer;
    /**
     * The ticker reads this on every run; while it is true the ticker notifies once and posts no
     * further tick.
     */
    private boolean mTickerStopped = true;
    /**
     * Listeners receive remaining time, end time and state; registering the same listener twice is
     * rejected.
     */
    private ArrayList<TimerService.TimerInfoListener> mListenerList = new ArrayList<TimerService.TimerInfoListener>();
    /**
     * Held once created, so startForeground runs only on the first start that finds it null.
     */
    private Notification mNotification;

    public boolean isTickerStopped() {
        return mTickerStopped;
    }

    public void setTickerStopped(boolean tickerStopped) {
        mTickerStopped = tickerStopped;
    }

    public void setTimeRemained(long timeRemained) {
        this.mTimeRemained = timeRemained;
    }

    public long getTimeRemained() {
        return mTimeRemained;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    /**
     * Construction reads preferences at once, so the application context from SoundEffectApp must
     * already be available.
     */
    public TimerTask(Service service) {
        this.mService = service;
        init();
    }

    public void init() {
        initTimerStateFromPref();
        mTickerStopped = true;
        // Registered after loading, so the initial pruning write is made before this object
        // listens.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public void setNotificationDesp(String notificationDesp) {
        this.notificationDesp = notificationDesp;
    }

    /**
     * Any tick still queued sees the stopped flag on its next run, notifies once and posts nothing
     * more.
     */
    public void clear() {
        setTickerStopped(true);
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    public void registerTimerInfoListener(TimerService.TimerInfoListener listener) {
        if (mListenerList.contains(listener))
            Log.d("registerTimerInfoListener(), the Object has contained!");
        else {
            mListenerList.add(listener);
            // A new listener gets the current values at once only while ticking; otherwise it
            // waits for the next change.
            if (!isTickerStopped()) {
                notifyTimeinfoChange(mTimeRemained, mEndTime, mTimerState);
            }
        }
    }

    public void unRegisterTimerInfoListener(TimerService.TimerInfoListener listener) {
        mListenerList.remove(listener);
    }

    private void notifyTimeinfoChange(long timeRemained, long defaultEndTime, int defaultTimerState) {
        if (mListenerList == null || mListenerList.size() == 0)
            return;
        else {
            for (TimerService.TimerInfoListener timerinfoListener : mListenerList) {
                timerinfoListener.onTimerInfo(timeRemained, defaultEndTime, defaultTimerState);
            }
        }
    }

    private void initTimerStateFromPref() {
        mSharedPreferences = FBEUtil.getDefaultSharedPreferences();
        mTimerState = mSharedPreferences.getInt(PREFERENCE_TIMERSTATE, TIMERSTATE_STOP);
        mEndTime = mSharedPreferences.getLong(PREFERENCE_ENDTIME, 0);
        mDuration = mSharedPreferences.getLong(PREFERENCE_DURATION, 0);
        mTimeRemained = mSharedPreferences.getLong(PREFERENCE_TIMEREMAINED, 0);
        mAlertType = mSharedPreferences.getInt(PREFERENCE_TIMER_TYPE, 0);
        //把已经过期的定时任务剔除
        if ((mTimeRemained <= 0) || (mTimerState == TIMERSTATE_RUNNING && System.currentTimeMillis() >= mEndTime)) {
            // Example: a RUNNING timer whose end time has passed, or any stored timer with 0 or
            // less remaining, is rewritten as STOP; the other stored fields are left as read.
            mTimerState = TIMERSTATE_STOP;
            SharedPreferences.Editor ed = mSharedPreferences.edit();
            ed.putInt(PREFERENCE_TIMERSTATE, mTimerState);
            ed.apply();
        }
    }

    //As UI show the second number,we need sync up the data in every second owise there is a gap of 1second in most of the circumstances
    private long alineTheTimeDuration() {
        long alineTimeDuration = mTimeRemained;
        if ((mDuration - mTimeRemained) < 1000) {
            long seconds = mTimeRemained / 1000 + 1;
            alineTimeDuration = seconds * 1000;
        }
        return alineTimeDuration;
    }

    private void timerOff() {
        // The end time reported to listeners is 0, marking a finished timer.
        mTimeRemained = 0;
        setTimerState(TIMERSTATE_STOP);
        mTickerStopped = true;
        notifyTimeinfoChange(mTimeRemained, 0, TIMERSTATE_STOP);
        // The alert of the chosen type; mute plays none.
        if (mAlertType != MainActivity.TIMERTYPE_MUTE) {
            // The chosen alert type travels to TimerKlaxon as an intent extra.
            mService.startService(new Intent(mService, TimerKlaxon.class)
                    .putExtra(MainActivity.TIMER_ALERT_INTENT_EXTRA, mAlertType));
        }
        Log.d("TimerService timerOff");
    }

    private Notification showTimerRunningNotification(Context context, String title, String desp, long mTimeRemained, boolean isPlaying) {
        // Example: 3,725,400 ms gives h=1, m=2 (62 % 60) and s=5 (3725 % 60).
        int h = (int) (mTimeRemained / 3600000);
        int m = (int) (mTimeRemained / 60000 % 60);
        int s = (int) (mTimeRemained / 1000 % 60);
        // One Alarm object with a fixed id is reused, so each call refreshes the same timer
        // notification.
        if (timer == null) {
            timer = new Alarm();
        }
        timer.id = AlarmHelper.TIMER_ALARM_ID;
        timer.enabled = true;
        timer.hour = h;
        timer.minutes = m;
        timer.seconds = s;
        return NotificationUtil.showTimerDoingNotification(context, timer, title, desp, isPlaying);
    }

    /**
     * Writes all fields, not only the state, so callers set mTimeRemained and mEndTime first.
     */
    private void setTimerState(int state) {
        mTimerState = state;
        SharedPreferences.Editor ed = mSharedPreferences.edit();
        ed.putInt(PREFERENCE_TIMERSTATE, mTimerState);
        ed.putLong(PREFERENCE_ENDTIME, mEndTime);
        ed.putLong(PREFERENCE_TIMEREMAINED, mTimeRemained);
        ed.putLong(PREFERENCE_DURATION, mDuration);
        ed.putInt(PREFERENCE_TIMER_TYPE, mAlertType);
        ed.apply();
    }

    public void startTimer() {
        // With nothing left to run, only the log line below executes.
        if (mTimeRemained != 0) {
            // The alert type chosen on the timer screen is in the preferences.
            mAlertType = mSharedPreferences.getInt(PREFERENCE_TIMER_TYPE, mAlertType);
            // Example: 90,000 ms left at wall time 1,000,000 gives an end time of 1,090,000.
            mEndTime = System.currentTimeMillis() + mTimeRemained;
            setTimerState(TIMERSTATE_RUNNING);
            notifyTimeinfoChange(mTimeRemained, mEndTime, mTimerState);
            // The ticker is started through the handler, so mTickerStopped is cleared on the
            // handler's thread. A tick still pending from an earlier start is dropped, so one
            // chain runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    //触发一次Countdown，之后由mTicker自行按秒重新投递
                    mTickerStopped = false;
                    mHandler.removeCallbacks(mTicker);
                    mTicker.run();
                }
            });
            // Foreground status is requested only once, while no notification is held and
            // notifications are enabled.
            if (mNotification == null && SoundEffectApp.isShowNotification()) {
                mNotification = showTimerRunningNotification(mService, notificationTitle, notificationDesp, mTimeRemained, true);
                Log.d("Service startTimer showTimerRunningNotification");
                mService.startForeground(AlarmHelper.TIMER_ALARM_RUNNING_ID, mNotification);
            }
        }
        Log.d("TimerService startTimer");
    }

    public void pauseTimer() {
        // The stored remaining time is the value the ticker last computed, so a later start builds
        // a new end time from it.
        setTimerState(TIMERSTATE_PAUSE);
        mTickerStopped = true;
        showTimerRunningNotification(mService, notificationTitle, notificationDesp, mTimeRemained, false);
    }

    public void continueTimer() {
        // startTimer already posts the ticker; this call also shows the notification in its
        // playing form.
        startTimer();
        showTimerRunningNotification(mService, notificationTitle, notificationDesp, mTimeRemained, true);
    }

    public void cancelTimer() {
        // The listener list is not notified here; a queued tick reports the stopped state when it
        // runs and sees the flag.
        mTimeRemained = 0;
        setTimerState(TIMERSTATE_STOP);
        mTickerStopped = true;
        NotificationUtil.clearTimerRunningNotification(mService);
    }

    public void setTimerType(int type) {
        // Unless paused, the timer restarts; startTimer rereads the type from preferences and uses
        // this value only when none is stored.
        if (mAlertType != type) {
            mAlertType = type;
            if (mTimerState != TIMERSTATE_PAUSE)
                startTimer();
        }
    }

    public void handleNotificationClick() {
        // A click toggles: running pauses, anything else starts again from the remaining time.
        if (isTimerRunning()) {
            Log.d("Pause the timer by notification clicked");
            // A running timer is paused, so the next click continues it from what remains.
            pauseTimer();
            notifyTimeinfoChange(mTimeRemained, mEndTime, mTimerState);
        }
        else {
            Log.d("Continue the timer by notification clicked");
            startTimer();
            showTimerRunningNotification(mService, notificationTitle, notificationDesp, mTimeRemained, true);
            notifyTimeinfoChange(mTimeRemained, mEndTime, mTimerState);
        }
    }

    public boolean isTimerRunning() {
        return mTimerState == TIMERSTATE_RUNNING;
    }

    public void handleExtraTimer(Intent intent) {
        // The extra holds the countdown in milliseconds, defaulting to 0, which makes startTimer
        // do nothing.
        mTimeRemained = intent.getLongExtra(AlarmHelper.TIMER_INTENT_EXTRA, 0);
        Log.d("TimerService onStartCommand " + mTimeRemained);
        mTimeName = intent.getStringExtra(AlarmHelper.ACTION_TIMER_NAME);
        // This end time is provisional; startTimer recomputes it from the current time once the
        // one-second delay has passed.
        mEndTime = mTimeRemained + System.currentTimeMillis();
        //延迟一秒后启动倒计时
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startTimer();
            }
        }, 1000);
        if (mNotification == null && SoundEffectApp.isShowNotification()) {
            mNotification = showTimerRunningNotification(mService, notificationTitle, notificationDesp, mTimeRemained, true);
            Log.d("onStartCommand showTimerRunningNotification");
            mService.startForeground(AlarmHelper.TIMER_ALARM_RUNNING_ID, mNotification);
        }
    }

    /**
     * Each run computes the time left, notifies or finishes the timer, and reposts itself on the
     * next whole second of uptime.
     */
    private Runnable mTicker = new Runnable() {
        public void run() {
            if (mTickerStopped) {
                Log.v("timer tick stop");
                notifyTimeinfoChange(mTimeRemained, mEndTime, mTimerState);
                mHandler.removeCallbacks(mTicker);
            }
            else {
                // Derived from wall-clock time rather than decremented, so late ticks do not add
                // drift.
                mTimeRemained = mEndTime - System.currentTimeMillis();
                if (mTimeRemained > 0 && mTimerState == TIMERSTATE_RUNNING) {
                    notifyTimeinfoChange(mTimeRemained, mEndTime, mTimerState);
                } else if (mTimeRemained <= 0) {
                    timerOff();
                }
                // next time should be on second boundary
                long now = SystemClock.uptimeMillis();
                // Example: now = 12,345 gives next = 13,000, the next whole second.
                long next = now + (1000 - now % 1000);
                //开始触发下次任务运行
                mHandler.postAtTime(mTicker, next);
                // The notification is refreshed only while time remains, so a finished timer is
                // not shown as running.
                if (mTimeRemained > 0) {
                    showTimerRunningNotification(mService, notificationTitle, notificationDesp, mTimeRemained, true);
                }
            }
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Other keys, written together with this one, are ignored; their values are read here
        // instead.
        if (TimerTask.PREFERENCE_TIMERSTATE.equals(key)) {
            mTimerState = prefs.getInt(PREFERENCE_TIMERSTATE, TimerTask.TIMERSTATE_STOP);
            mTimeRemained = prefs.getLong(TimerTask.PREFERENCE_TIMEREMAINED, 0);
            mDuration = prefs.getLong(PREFERENCE_DURATION, 0);
            mEndTime = prefs.getLong(PREFERENCE_ENDTIME, 0);
            mAlertType = prefs.getInt(PREFERENCE_TIMER_TYPE, 0);
            switch (mTimerState) {
                case TimerTask.TIMERSTATE_RUNNING:
                    startTimer();
                    break;
                case TimerTask.TIMERSTATE_STOP:
                    cancelTimer();
                    break;
                case TimerTask.TIMERSTATE_PAUSE:
                    pauseTimer();
                    break;
            }
        }
    }
}
