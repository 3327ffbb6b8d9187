/*
 * Plays a looping timer alert sound as a started service and stops itself after a set time.
 * onStartCommand reads the alert type and duration from the intent and calls play, which arms a
 * delayed KILLER message on mHandler and starts a MediaPlayer chained to a second prepared player
 * so the clip repeats. Phone calls and transient audio focus loss call stop. An idle call state or
 * regained focus calls play again, which re-arms the kill timer. When KILLER fires, stopSelf leads
 * to onDestroy, which stops playback and undoes the listener, focus and wake lock set up in
 * onCreate.
 */
package com.miui.whitenoise.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.miui.whitenoise.AlarmAlertWakeLock;
import com.miui.whitenoise.R;
import com.miui.whitenoise.util.Log;

import java.io.IOException;

public class TimerKlaxon extends Service {

    private static final long ALARM_ASCENDING_INTERVAL = 2000;
    /**
     * Indexed by the alert type code minus one: code 1 plays the forest clip at index 0, and code
     * 5 plays the stove fire clip at index 4. Code 0 means silence and never reaches this array.
     */
    private static final int[] ALERTS = new int[] {
            R.raw.timer_alert_forest, R.raw.timer_alert_summer_night, R.raw.timer_alert_beach,
            R.raw.timer_alert_rain, R.raw.timer_alert_stove_fire
    };
    /**
     * The what value of the delayed message that ends the service.
     */
    private static final int KILLER = 1000;
    /**
     * The player now sounding; mNextMediaPlayer is the prepared one queued behind it, and
     * stopMediaPlayer releases both together.
     */
    private MediaPlayer mMediaPlayer;
    private MediaPlayer mNextMediaPlayer;
    private int mCurrentTypeCode;
    private TelephonyManager mTelephonyManager;
    /**
     * Last call state seen, so the phone listener reacts only to changes.
     */
    private int mCurrentCallState;

    private AudioManager mAudioManager;
    /**
     * Last nonzero music stream volume seen by startAlarm, or -1 before any. Playback starts only
     * once this is positive.
     */
    private int mOriginalAlarmVolume;
    /**
     * Marks that playback was stopped by a transient focus loss, so only that kind of stop is
     * undone when focus returns.
     */
    private boolean mStopByAudioFocusLoss;

    private static final int PLAY_ALARM_DEFAULT_TYPE = 0;// Silence
    private static final int PLAY_ALARM_DEFAULT_LONG = 0;
    /**
     * Milliseconds the alert sounds when the intent gives no keep time.
     */
    private static final int PLAY_ALARM_DURATION = 5000;

    /**
     * Delay in milliseconds before KILLER fires, or 0 to use the default duration.
     */
    private long mKeepRunningTime;
    /**
     * True between play and stop; it guards the call, focus and completion callbacks.
     */
    private boolean mPlaying = false;

    /**
     * Bound to the looper of the thread that creates the service, so KILLER and the stopSelf it
     * triggers are handled there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case KILLER:
                    Log.i("*********** Timer killer triggered ***********");
                    stopSelf();
                    break;
            }
        }
    };
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Reads the current state from TelephonyManager instead of using the state argument.
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            int callState = telephonyManager.getCallState();
            Log.d("PhoneStateListener onCallStateChanged oldState = "
                    + mCurrentCallState + "and state = " + callState);

            // Repeated reports of the state already stored are ignored, such as the one that
            // follows registration.
            if (mCurrentCallState == callState) {
                Log.d("skip phone state registration callback");
            } else {
                // A ringing or active call stops a playing alert. A return to idle starts it
                // again, which restarts both the clip and the kill delay from the beginning.
                if (callState != TelephonyManager.CALL_STATE_IDLE && mPlaying) {
                    Log.i("phone state - stop()");
                    stop();
                } else if (callState == TelephonyManager.CALL_STATE_IDLE) {
                    Log.i("phone state - play()");
                    play();
                }
                mCurrentCallState = callState;
            }
        }
    };
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Only a transient loss is handled; other focus changes pass through without
                    // effect.
                    if (mPlaying) {
                        Log.i("audio focus - stop()");
                        stop();
                        mStopByAudioFocusLoss = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resumes only after a stop caused by focus loss, not after a call or the kill
                    // timer.
                    if (mStopByAudioFocusLoss) {
                        Log.i("audio focus - play()");
                        play();
                        mStopByAudioFocusLoss = false;
                    }
                    break;
            }

        }
    };

    @Override
    public void onCreate() {

        Log.d("TimerKlaxon onCreate onCreate onCreate");
        // Listen for incoming calls to kill the timer.
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
        // Keeps the CPU awake while the alert is due; onDestroy releases the lock.
        AlarmAlertWakeLock.acquireCpuWakeLock(TimerKlaxon.this);

        // Listen for audiofocus to pause the timer when alert other audio source
        mOriginalAlarmVolume = -1;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once per service instance on the music stream, the same stream that
        // startAlarm plays on.
        mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

    }

    @Override
    public void onDestroy() {
        // Stops playback and clears any pending KILLER before the listeners and wake lock are
        // dropped.
        stop();
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        // Stop listening for incoming calls.
        mTelephonyManager.listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_NONE);
        AlarmAlertWakeLock.releaseCpuLock();

        Log.i("TimerKlaxon onDestroy()");
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Without an intent there is no alert type, so the service ends at once.
        if (intent == null) {
            stopSelf();

        } else {
            int typeCode = intent.getIntExtra("timer_alert",
                    PLAY_ALARM_DEFAULT_TYPE);
            long keepRunningTime = intent.getLongExtra("timer_keep_alert",
                    PLAY_ALARM_DEFAULT_LONG);

            // A missing timer_alert extra defaults to 0 and also ends the service here.
            if (typeCode == 0) {// 0 is silent
                Log.i("TimerKlaxon receive the type is silent");
                stopSelf();
            } else {
                mCurrentTypeCode = typeCode;
                mKeepRunningTime = keepRunningTime;
                Log.d("TimerKlaxon keepRunningTime = " + mKeepRunningTime);
                play();
                // Stored after play so the listener can tell a later change apart from the state
                // already in effect.
                mCurrentCallState = mTelephonyManager.getCallState();
            }
        }
        // Don't restart starting service if its killed by the system.
        return START_NOT_STICKY;
    }

    private void play() {

        // Releases any players and removes a pending KILLER, so repeated play calls never stack
        // kill timers or keep old players.
        stop();

        // Use to stop the alarm
        if (mKeepRunningTime == PLAY_ALARM_DEFAULT_LONG) {
            Message timerKiller = mHandler.obtainMessage(KILLER);
            mHandler.sendMessageDelayed(timerKiller, PLAY_ALARM_DURATION);

        } else {
            Message timerKiller = mHandler.obtainMessage(KILLER);
            mHandler.sendMessageDelayed(timerKiller, mKeepRunningTime);
        }
        playAlert();

        // Set even when playAlert skipped playback during a call, so a later stop still runs
        // stopMediaPlayer, which handles null players.
        mPlaying = true;
    }

    private void playAlert() {
        Log.i("play timer alert when is not silent");
        // Valid only for type codes 1 to 5, as stored by onStartCommand.
        int alert = ALERTS[mCurrentTypeCode - 1];

        int callstated = mTelephonyManager.getCallState();
        // During a ringing or active call no player is created; the call listener calls play again
        // once the state returns to idle.
        if (callstated != TelephonyManager.CALL_STATE_IDLE) {
            Log.i("do not play alarm when ringing.");
        } else {
            mMediaPlayer = MediaPlayer.create(this, alert);
            // If create returns null, there is nothing to play and the service ends.
            if (mMediaPlayer == null) {
                Log.e("playAlert fail, null player");
                stopMediaPlayer();
                stopSelf();
            } else {
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.i("Error occurred while playing audio. " + "what="
                                + what + ", extra=" + extra);
                        stopMediaPlayer();
                        // Returning true marks the error as handled, so MediaPlayer does not
                        // follow it with a completion callback.
                        return true;
                    }
                });
                // create() has already prepared the player, so it starts at once.
                try {
                    startAlarm(mMediaPlayer);
                } catch (IOException e) {
                    Log.e("Error to start the MediaPlayer", e);
                }
                // The next player is chained even when startAlarm did not start the first one.
                createNextMediaPlayer();
            }
        }
    }

    private void startAlarm(MediaPlayer player) throws java.io.IOException,
            IllegalArgumentException, IllegalStateException {

        int streamVolume = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d("streamVolume streamVolume streamVolume" + streamVolume);
        // A zero volume does not overwrite the remembered one. If the stream was at 7 before and
        // is now 0, the player still starts. If it has been 0 since the service began, the value
        // stays -1 and nothing plays.
        if (streamVolume != 0) {
            mOriginalAlarmVolume = streamVolume;
        }
        if (mOriginalAlarmVolume > 0) {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.start();
        }
    }

    /**
     * setNextMediaPlayer makes the next player start as the current one ends. On completion, the
     * finished player is released, the next one becomes current and a new next one is created, so
     * the clip loops until stop.
     */
    private void createNextMediaPlayer() {

        mNextMediaPlayer = MediaPlayer.create(this, ALERTS[mCurrentTypeCode - 1]);
        if (mNextMediaPlayer == null) {
            Log.e("playAlert fail, null player");
            stopMediaPlayer();
            stopSelf();
        } else {
            mMediaPlayer.setNextMediaPlayer(mNextMediaPlayer);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // After stop, mPlaying is false and the chain is not extended.
                    if (mPlaying) {
                        mp.release();
                        mMediaPlayer = mNextMediaPlayer;
                        createNextMediaPlayer();
                    }
                }
            });
        }
    }

    /**
     * Clears mPlaying before releasing the players so the completion listener does not build a new
     * next player. It synchronizes with stopMediaPlayer on the service instance.
     */
    public synchronized void stop() {

        mHandler.removeMessages(KILLER);
        Log.i("TimerKlaxon.stop()");
        if (mPlaying) {
            mPlaying = false;
            stopMediaPlayer();
        }
    }

    private synchronized void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            try {
                // Any IllegalStateException from stop is logged, so release and the null reset
                // still happen.
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.e("Error when stop meida player", e);
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mNextMediaPlayer != null) {
            try {
                mNextMediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.e("Error when stop next meida player", e);
            }
            mNextMediaPlayer.release();
            mNextMediaPlayer = null;
        }
    }
}
