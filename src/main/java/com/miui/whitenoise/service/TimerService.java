/*
 * Runs two sound players and a countdown timer, and keeps a foreground playback notification in
 * step with them. One player, the scene player, takes a JSON string. The other, the edit player,
 * mixes named "line" and "dot" elements. Callers never touch the players directly: each static
 * helper at the bottom puts KEY_TYPE and a state value into an intent and calls startService.
 * onStartCommand then dispatches to handlePlayback, handleEditPlayback or the notification-click
 * path, and the paths that change what is shown end in updatePlaybackState. Bound clients reach
 * the instance through CallbackBinder to drive the timer and add listeners, while the static
 * player fields let the static query methods answer without a binding.
 */
package com.miui.whitenoise.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.miui.whitenoise.R;
import com.miui.whitenoise.SoundEffectApp;
import com.miui.whitenoise.bean.response.ElementDetails;
import com.miui.whitenoise.interfaces.PlackbackListener;
import com.miui.whitenoise.playback.CombinePlaybackHelper;
import com.miui.whitenoise.playback.EditPlaybackHelper;
import com.miui.whitenoise.util.AlarmHelper;
import com.miui.whitenoise.util.Log;
import com.miui.whitenoise.util.NotificationUtil;

import java.util.ArrayList;
import java.util.List;

public class TimerService extends Service {

    // handle timer intent
    public static final String KEY_TYPE = "key_type";
    /**
     * Values of the KEY_TYPE extra that onStartCommand switches on; an intent without that extra
     * reads as 0 and hits the default branch, so only the timer-extra check after the switch can
     * still act on it.
     */
    public static final int TYPE_PLAYBACK = 0x1;
    public static final int TYPE_TIMER = 0x2;
    public static final int TYPE_CANCEL_NOTIFICATION = 0x3;
    // editPlayback
    public static final int TYPE_PLAYBACK_EDIT = 0x4;

    // handle playback
    public static final String KEY_PLAYBACK_STATE = "key_playback_state";
    /**
     * Values of KEY_PLAYBACK_STATE read by handlePlayback for the scene player; a missing extra
     * defaults to STATE_IDLE, which clears that player.
     */
    public static final int STATE_IDLE = 0x64;
    public static final int STATE_START = 0x65;
    public static final int STATE_PAUSE = 0x66;
    public static final int STATE_RESUME = 0x67;
    public static final int STATE_STOP = 0x68;

    /**
     * Shared key: handlePlayback reads a JSON string under it, and the edit path reads a
     * serialized ElementDetails under it.
     */
    public static final String KEY_PLAYBACK_ELEMENT = "key_playback_element";

    public static final String KEY_PLAYBACK_TITLE = "key_playback_title";
    public static final String KEY_PLAYBACK_DESP = "key_playback_desp";

    // edit playback
    public static final String KEY_EDIT_PLAYBACK_STATE = "key_edit_playback_state";
    public static final String KEY_EDIT_PLAYBACK_NAME = "key_edit_playback_name";
    public static final String KEY_EDIT_PLAYBACK_VOLUME ="key_edit_playback_volume";
    /**
     * Holds the same string as KEY_PLAYBACK_ELEMENT, so both names address one extra.
     */
    public static final String KEY_EDIT_PLAYBACK_ELEMENT = "key_playback_element";

    /**
     * Values of KEY_EDIT_PLAYBACK_STATE read by handleEditPlayback; a missing extra reads as
     * EP_STATE_IDLE, which does nothing. The callers pick LINE when isBgm is true and DOT
     * otherwise.
     */
    public static final int EP_STATE_IDLE = 400;
    public static final int EP_STATE_PLAY_LINE = 401;
    public static final int EP_STATE_STOP_LINE = 402;
    public static final int EP_STATE_PLAY_DOT = 403;
    public static final int EP_STATE_STOP_DOT = 404;
    public static final int EP_STATE_PAUSE = 405;
    public static final int EP_STATE_RESUME = 406;
    public static final int EP_STATE_STOP = 407;
    public static final int EP_STATE_ADJUST_VOLUME = 408;
    public static final int EP_STATE_RESTORE_CONFIG_VOLUME = 409;
    // PlaceHolder
    public static final int EP_STATE_PLACEHOLDER = 410;

    public static final String ACTION_TIMER_CLICK = "action.timer_click";
    /**
     * System broadcast action matched by mReceiver when the active user changes.
     */
    public static final String ACTION_USER_SWITCHED = "android.intent.action.USER_SWITCHED";
    /**
     * Extra key naming which player a notification button controls, one of the TIMER_CLICK_TYPE
     * values below.
     */
    public static final String ACTION_TIMER_CLICK_TYPE = "action.timer_click_type";

    /**
     * RECOMMEND routes a notification click to the scene player and DEFINE to the edit player; a
     * click intent without the type extra counts as RECOMMEND.
     */
    public static final int TIMER_CLICK_TYPE_RECOMMEND = 10;
    public static final int TIMER_CLICK_TYPE_DEFINE = 11;
    /**
     * Countdown state created in onCreate; the public timer methods forward to it and
     * updatePlaybackState feeds it the notification text.
     */
    private TimerTask mTimerTask;
    /**
     * Static so that isRecommendPlaying and isRecommendPause can query it without an instance;
     * each onCreate replaces it with a new helper.
     */
    private static CombinePlaybackHelper mScenePlayback;
    // editPlayback
    private static EditPlaybackHelper mEditPlaybackHelper;
    // notification
    private String mTitle;
    /**
     * Last notification title and description, kept so that pause, resume and click handlers can
     * redraw the notification when their intents carry no text.
     */
    private String mDesp;
    /**
     * Player type of the latest notification update, written only by updatePlaybackState.
     */
    private int mClickType;

    /**
     * Listeners told of play/pause toggles made from notification clicks; registerPlaybackListener
     * refuses null and duplicates.
     */
    private List<PlackbackListener> mPlackbackListenerList;
    /**
     * Extra key whose presence marks a TYPE_TIMER intent as a notification click; its string value
     * is never read here.
     */
    public static final String TIMER_INTENT_CLICK_EXTRA = "intent.click.extra.timer";
    /**
     * Client callback run before stopSelf on a user switch, so that a bound client can drop its
     * binding first.
     */
    private ToUnBindListener mToUnBindListener;
    /**
     * Each binder hands out the one live service instance, so clients call its public methods in
     * process.
     */
    public class CallbackBinder extends Binder {
        public TimerService getService() {
            return TimerService.this;
        }
    }

    /**
     * 用户切换监听广播接收器
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Only the user-switch action does anything; unbinding comes before stopSelf because a
        // service with bound clients is not destroyed by stopSelf alone.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("TimerService: receive " + action);
            if (ACTION_USER_SWITCHED.equals(action)) {
                if (mToUnBindListener != null) {
                    // 调用服务的解绑定
                    mToUnBindListener.toUnBind();
                }
                stopSelf();
            }
        }
    };

    public TimerService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("TimerService onBind");
        return new CallbackBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("TimerService Create");
        // The timer, the listener list and both players must exist before any start command or
        // bind arrives, since every handler uses them without null checks.
        mTimerTask = new TimerTask(this);
        mPlackbackListenerList = new ArrayList<PlackbackListener>();
        mScenePlayback = new CombinePlaybackHelper();
        mEditPlaybackHelper = new EditPlaybackHelper();

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerUserSwitchReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is only logged; nothing else runs.
        if (intent == null) {
            Log.d("TimerService intent is null");
        } else {
            int type = intent.getIntExtra(KEY_TYPE, 0);
            switch (type) {
                case TYPE_PLAYBACK:
                    handlePlayback(intent);
                    break;
                // Timer
                case TYPE_TIMER:
                    // Without the click extra a TYPE_TIMER intent does nothing in this switch,
                    // although the timer-extra check below still applies.
                    if (intent.hasExtra(TIMER_INTENT_CLICK_EXTRA)) {
                        // The timer only handles the click while time remains (running or paused),
                        // but the play/pause toggle below always happens.
                        if (mTimerTask.getTimeRemained() > 0) {
                            mTimerTask.handleNotificationClick();
                        }
                        // Called even when no countdown is active, so a notification button always
                        // toggles playback.
                        handlNotificationBtnClick(intent);
                    }
                    break;
                case TYPE_CANCEL_NOTIFICATION:
                    // Removes the notification along with foreground state; clearing the app flag
                    // keeps showNotification from reposting it until that flag is set again.
                    stopForeground(true);
                    // update notification state
                    SoundEffectApp.setShowNotification(false);
                    break;
                case TYPE_PLAYBACK_EDIT:
                    handleEditPlayback(intent);
                    break;
                default:
                    break;
            }

            // Checked after the type switch, so an intent of any type can also carry a timer extra
            // for the timer task.
            if (intent.hasExtra("timer.intent.extra")) {
                mTimerTask.handleExtraTimer(intent);
            }
            Log.d("TimerService onStartCommand type:" + type);
        }

        // START_NOT_STICKY: the system will not recreate a killed service on its own, so playback
        // resumes only when a new intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Toggles the chosen player, then tells listeners and redraws the notification. Example:
     * DEFINE while the edit player is playing calls pauseAll, sets false, listeners get false, and
     * the notification shows paused. For a RECOMMEND resume the state is whatever resume returns,
     * so a failed resume shows as paused. An unknown type keeps false, yet it still notifies and
     * stores that type in mClickType.
     */
    private void handlNotificationBtnClick(Intent intent) {
        boolean playStae = false;
        int clickType = intent.getIntExtra(ACTION_TIMER_CLICK_TYPE, TIMER_CLICK_TYPE_RECOMMEND);
        Log.d("TimerService handlNotificationBtnClick clickType:" + clickType);
        switch (clickType) {
            case TIMER_CLICK_TYPE_RECOMMEND:
                if (mScenePlayback != null) {
                    if (mScenePlayback.isPlaying()) {
                        mScenePlayback.pause();
                        playStae = false;
                    } else {
                        playStae = mScenePlayback.resume();
                    }
                }
                break;
            case TIMER_CLICK_TYPE_DEFINE:
                if (mEditPlaybackHelper != null) {
                    if (mEditPlaybackHelper.isPlaying()) {
                        mEditPlaybackHelper.pauseAll();
                        playStae = false;
                    } else {
                        mEditPlaybackHelper.resumeAll();
                        playStae = true;
                    }
                }
                break;
            default:
                break;
        }
        notifiPlaybackChange(playStae);
        updatePlaybackState(clickType, mTitle, mDesp, playStae);
    }

    private void handlePlayback(Intent intent) {
        int playbackState = intent.getIntExtra(KEY_PLAYBACK_STATE, STATE_IDLE);
        Log.d("TimerService handlePlayback state:" + playbackState);
        switch (playbackState) {
            case STATE_IDLE:
                // Idle
                mScenePlayback.clear();
                break;
            case STATE_START:
                // Start
                mTitle = intent.getStringExtra(KEY_PLAYBACK_TITLE);
                mDesp = intent.getStringExtra(KEY_PLAYBACK_DESP);
                String playbackJson = intent.getStringExtra(KEY_PLAYBACK_ELEMENT);
                if (!TextUtils.isEmpty(playbackJson)) {
                    mScenePlayback.playback(playbackJson);
                }
                updatePlaybackState(TIMER_CLICK_TYPE_RECOMMEND, mTitle, mDesp, mScenePlayback.isPlaying());
                break;
            case STATE_PAUSE:
                // Pause
                mScenePlayback.pause();
                updatePlaybackState(TIMER_CLICK_TYPE_RECOMMEND, mTitle, mDesp, mScenePlayback.isPlaying());
                break;
            case STATE_RESUME:
                // Resume
                mScenePlayback.resume();
                updatePlaybackState(TIMER_CLICK_TYPE_RECOMMEND, mTitle, mDesp, mScenePlayback.isPlaying());
                break;
            case STATE_STOP:
                // Stop
                mScenePlayback.release();
                // Drops the notification without clearing the app flag, so a later START posts it
                // again.
                stopForeground(true);
                break;
            default:
                break;
        }
    }

    private void handleEditPlayback(Intent intent) {
        int playbackState = intent.getIntExtra(KEY_EDIT_PLAYBACK_STATE, EP_STATE_IDLE);
        Log.d("TimerService handleEditPlayback state:" + playbackState);
        ElementDetails element;
        String playbackName;
        String descripName;
        switch (playbackState) {
            case EP_STATE_IDLE:
                break;
            case EP_STATE_PLAY_LINE:
                // The cast relies on the caller having put an ElementDetails under this key; a
                // missing extra yields null and playLine is skipped.
                element = (ElementDetails) intent.getSerializableExtra(KEY_PLAYBACK_ELEMENT);
                if (element != null) {
                    mEditPlaybackHelper.playLine(element);
                }
                //notification
                descripName = mEditPlaybackHelper.getLineNames();
                if (!TextUtils.isEmpty(descripName)) {
                    mDesp = descripName;
                    mTitle = getString(R.string.tab_title_selfdefine);
                    updatePlaybackState(TIMER_CLICK_TYPE_DEFINE, mTitle, mDesp, mEditPlaybackHelper.isPlaying());
                    //pauseRecommend
                    mScenePlayback.pause();
                }
                break;
            // Unlike PLAY_LINE, the notification is redrawn even when no lines remain, leaving an
            // empty description.
            case EP_STATE_STOP_LINE:
                //notification
                mTitle = getString(R.string.tab_title_selfdefine);
                playbackName = intent.getStringExtra(KEY_EDIT_PLAYBACK_NAME);
                mEditPlaybackHelper.releaseLine(playbackName);
                descripName = mEditPlaybackHelper.getLineNames();
                mDesp = descripName;
                updatePlaybackState(TIMER_CLICK_TYPE_DEFINE, mTitle, mDesp, mEditPlaybackHelper.isPlaying());
                break;
            case EP_STATE_PLAY_DOT:
                element = (ElementDetails) intent.getSerializableExtra(KEY_PLAYBACK_ELEMENT);
                // Dots update neither the notification nor the scene player, and the element goes
                // to the helper with no null check.
                mEditPlaybackHelper.playDot(element);
                break;
            case EP_STATE_STOP_DOT:
                playbackName =  intent.getStringExtra(KEY_EDIT_PLAYBACK_NAME);
                mEditPlaybackHelper.releaseDot(playbackName);
                break;
            case EP_STATE_PAUSE:
                mEditPlaybackHelper.pauseAll();
                // Pause and resume pass a fixed play flag rather than asking the helper, so the
                // notification shows the requested state.
                updatePlaybackState(TIMER_CLICK_TYPE_DEFINE, mTitle, mDesp, false);
                break;
            case EP_STATE_RESUME:
                mEditPlaybackHelper.resumeAll();
                updatePlaybackState(TIMER_CLICK_TYPE_DEFINE, mTitle, mDesp, true);
                break;
            case EP_STATE_STOP:
                mEditPlaybackHelper.clear();
                stopForeground(true);
                break;
            case EP_STATE_ADJUST_VOLUME:
                playbackName =  intent.getStringExtra(KEY_EDIT_PLAYBACK_NAME);
                // A missing volume extra falls back to 1000.
                int volume =  intent.getIntExtra(KEY_EDIT_PLAYBACK_VOLUME, 1000);
                mEditPlaybackHelper.adjustLineVolume(playbackName, volume);
                break;
            case EP_STATE_RESTORE_CONFIG_VOLUME:
                mEditPlaybackHelper.restoreConfigVolume();
                break;
            // Loads the element as a line, pauses everything, then shows the custom notification
            // with the paused state.
            case EP_STATE_PLACEHOLDER:
                //play element
                element = (ElementDetails) intent.getSerializableExtra(KEY_PLAYBACK_ELEMENT);
                if (element != null) {
                    mEditPlaybackHelper.playLine(element);
                }
                descripName = mEditPlaybackHelper.getLineNames();
                if (!TextUtils.isEmpty(descripName)) {
                    mDesp = descripName;
                    mTitle = getString(R.string.tab_title_selfdefine);
                    // Paused before the update so that isPlaying reads false and the notification
                    // shows a play button.
                    mEditPlaybackHelper.pauseAll();
                    updatePlaybackState(TIMER_CLICK_TYPE_DEFINE, mTitle, mDesp, mEditPlaybackHelper.isPlaying());
                }
                break;
            default:
                break;
        }
    }

    /**
     * The type and text are stored in the timer task even when the notification is hidden, so the
     * timer has them whenever it shows one later.
     */
    private void updatePlaybackState(int type, String title, String desp, boolean play) {
        mClickType = type;
        mTimerTask.setNotificationTitle(title);
        mTimerTask.setNotificationDesp(desp);
        showNotification(type, title, desp, play);
    }

    private void showNotification(int type, String title, String desp, boolean palyState) {
    	// When the app flag is off, nothing is posted and the service does not enter the
    	// foreground.
    	if (SoundEffectApp.isShowNotification()) {
            Notification notification = NotificationUtil.showPlaybackNotification(
                    this, type, title, desp, palyState);
            // The same notification id on each call replaces the earlier notification rather than
            // adding another.
            startForeground(AlarmHelper.TIMER_ALARM_RUNNING_ID, notification);
    	}
    }

    public void setToUnBindListener(ToUnBindListener toUnBindListener) {
        this.mToUnBindListener = toUnBindListener;
    }

    /**
     * The next three methods only pass values to the timer task; startTimer is the call that acts
     * on them.
     */
    public void setTimeRemined(long timeRemined) {
        mTimerTask.setTimeRemained(timeRemined);
    }

    public void setDuration(long duration) {
        mTimerTask.setDuration(duration);
    }

    public void startTimer() {
        mTimerTask.startTimer();
    }

    public void cancelTimer() {
        mTimerTask.cancelTimer();
    }

    public void setTimerType(int type) {
        mTimerTask.setTimerType(type);
    }

    /**
     * Runs on the main thread, where onStartCommand is delivered, in the order the listeners
     * registered.
     */
    private void notifiPlaybackChange(boolean isPlay) {
        for (PlackbackListener pl : mPlackbackListenerList) {
            pl.onPlayStateChange(isPlay);
        }
    }

    public void registerPlaybackListener(PlackbackListener plackbackListener) {
        if (plackbackListener != null && !mPlackbackListenerList.contains(plackbackListener)) {
            mPlackbackListenerList.add(plackbackListener);
        }
    }

    /**
     * Removing a listener that is not registered leaves the list unchanged.
     */
    public void unRegisterPlaybackListener(PlackbackListener plackbackListener) {
        if (plackbackListener != null) {
            mPlackbackListenerList.remove(plackbackListener);
        }
    }

    public void registerTimerInfoListener(TimerInfoListener listener) {
        mTimerTask.registerTimerInfoListener(listener);
    }

    public void unRegisterTimerInfoListener(TimerInfoListener listener) {
        mTimerTask.unRegisterTimerInfoListener(listener);
    }

    private void registerUserSwitchReceiver() {
        IntentFilter userSwitchFilter = new IntentFilter();
        userSwitchFilter.addAction(ACTION_USER_SWITCHED);
        // Sets the filter's priority for ordered delivery of this broadcast.
        userSwitchFilter.setPriority(1000);
        registerReceiver(mReceiver, userSwitchFilter);
    }

    /**
     * Timer 实时状态信息监听
     */
    public interface TimerInfoListener {
        void onTimerInfo(long countDownInterval, long duration, int state);
    }

    /**
     * 服务和Activity交互
     */
    public interface ToUnBindListener {
        void toUnBind();
    }

    @Override
    public void onDestroy() {
        Log.d("TimerService onDestroy()");
        // Timer and players are cleared before the receiver is removed; the static helpers stay
        // referenced, so the static queries keep using the cleared objects afterwards.
        mTimerTask.clear();
        mScenePlayback.clear();
        mEditPlaybackHelper.clear();
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    public boolean isTickerStopped() {
        return mTimerTask.isTickerStopped();
    }

    public static boolean isRecommendPlaying() {
        // Before the first onCreate the field is null and these queries return false.
        if (mScenePlayback != null) {
            return mScenePlayback.isPlaying();
        } else {
            return false;
        }
    }

    public static boolean isRecommendPause() {
        if (mScenePlayback != null) {
            return mScenePlayback.isPaused();
        } else {
            return false;
        }
    }

    public static boolean isEditPlaying() {
        if (mEditPlaybackHelper != null) {
            return mEditPlaybackHelper.isPlaying();
        } else {
            return false;
        }
    }

    public static void updateRecommendNotification(String title, String desp) {
        Context context = SoundEffectApp.getMyApplicationContext();
        // Sends STATE_START without JSON, so handlePlayback updates only the title and description
        // and redraws from the player's current state.
        Intent intent = new Intent(context, TimerService.class);
        intent.putExtra(KEY_TYPE, TYPE_PLAYBACK);
        intent.putExtra(TimerService.KEY_PLAYBACK_STATE, TimerService.STATE_START);
        //only notification info
        intent.putExtra(TimerService.KEY_PLAYBACK_TITLE, title);
        intent.putExtra(TimerService.KEY_PLAYBACK_DESP, desp);
        context.startService(intent);
    }

    public static void updateDefineNotification() {
        Context context = SoundEffectApp.getMyApplicationContext();
        // Sends PLAY_LINE with no element, so playLine is skipped and the custom notification is
        // rebuilt from the current line names; if any lines exist, the scene player is also
        // paused.
        Intent intent = new Intent(context, TimerService.class);
        intent.putExtra(KEY_TYPE, TYPE_PLAYBACK_EDIT);
        intent.putExtra(TimerService.KEY_EDIT_PLAYBACK_STATE, TimerService.EP_STATE_PLAY_LINE);
        context.startService(intent);
    }

    /*************** Playback *********************/

    /**
     * 清除播放
     */
    public static void clearPlayback() {
        // Each helper calls startService, which creates the service first if it is not running, so
        // onCreate always comes before the command is handled.
        Context context = SoundEffectApp.getMyApplicationContext();
        // STATE_IDLE clears the scene player without touching the notification.
        Intent intent = new Intent(context, TimerService.class);
        intent.putExtra(KEY_TYPE, TYPE_PLAYBACK);
        intent.putExtra(TimerService.KEY_PLAYBACK_STATE, TimerService.STATE_IDLE);
        context.startService(intent);
    }

    public static void pausePlayback() {
        Context context = SoundEffectApp.getMyApplicationContext();
        Intent intent = new Intent(context, TimerService.class);
        intent.putExtra(KEY_TYPE, TYPE_PLAYBACK);
        intent.putExtra(TimerService.KEY_PLAYBACK_STATE, TimerService.STATE_PAUSE);
        context.startService(intent);
    }

    public static void resumePlayback() {
        Context context = SoundEffectApp.getMyApplicationContext();
        Intent intent = new Intent(context, TimerService.class);
        intent.putExtra(KEY_TYPE, TYPE_PLAYBACK);
        intent.putExtra(TimerService.KEY_PLAYBACK_STATE, TimerService.STATE_RESUME);
        context.startService(intent);
    }

    public static void startPlayback(String title, String desp, String playbackJson) {
        Context context = SoundEffectApp.getMyApplicationContext();
        Intent intent = new Intent(context, TimerService.class);
        intent.putExtra(KEY_TYPE, TYPE_PLAYBACK);
        intent.putExtra(TimerService.KEY_PLAYBACK_STATE, TimerService.STATE_START);
        // Empty JSON is skipped by handlePlayback, so a call with empty JSON acts like
        // updateRecommendNotification.
        intent.putExtra(TimerService.KEY_PLAYBACK_ELEMENT, playbackJson);
        //only notification info
        intent.putExtra(TimerService.KEY_PLAYBACK_TITLE, title);
        intent.putExtra(TimerService.KEY_PLAYBACK_DESP, desp);
        context.startService(intent);
    }

    /**
     * edit playback
     */
    public static void startEditPlayback(ElementDetails details, boolean isBgm) {
        // isBgm picks the line path, which updates the notification and pauses the scene player,
        // or the dot path, which does neither.
        Context context = SoundEffectApp.getMyApplicationContext();
        Intent intent = new Intent(context, TimerService.class);
        intent.putExtra(KEY_TYPE, TYPE_PLAYBACK_EDIT);
        int state = isBgm ? EP_STATE_PLAY_LINE : EP_STATE_PLAY_DOT;
        intent.putExtra(TimerService.KEY_EDIT_PLAYBACK_STATE, state);
        intent.putExtra(TimerService.KEY_PLAYBACK_ELEMENT, details);
        context.startService(intent);
    }

    public static void startEditPlaybackPlaceholder(ElementDetails details) {
        // Loads the element as a line but leaves it paused, with the notification showing the
        // custom title and a paused state.
        Context context = SoundEffectApp.getMyApplicationContext();
        Intent intent = new Intent(context, TimerService.class);
        intent.putExtra(KEY_TYPE, TYPE_PLAYBACK_EDIT);
        intent.putExtra(TimerService.KEY_EDIT_PLAYBACK_STATE, TimerService.EP_STATE_PLACEHOLDER);
        intent.putExtra(TimerService.KEY_PLAYBACK_ELEMENT, details);
        context.startService(intent);
    }

    // stop all
    public static void stopAllEditPlayback() {
        // Clears every edit element and leaves the foreground state; the scene player is not
        // touched.
        Context context = SoundEffectApp.getMyApplicationContext();
        Intent intent = new Intent(context, TimerService.class);
        intent.putExtra(KEY_TYPE, TYPE_PLAYBACK_EDIT);
        intent.putExtra(TimerService.KEY_EDIT_PLAYBACK_STATE, TimerService.EP_STATE_STOP);
        context.startService(intent);
    }

    public static void stopEditPlayback(String name, boolean isBgm) {
        Context context = SoundEffectApp.getMyApplicationContext();
        Intent intent = new Intent(context, TimerService.class);
        intent.putExtra(KEY_TYPE, TYPE_PLAYBACK_EDIT);
        // The name must match the one the element was started under, since the release methods
        // look elements up by name.
        int state = isBgm ? EP_STATE_STOP_LINE : EP_STATE_STOP_DOT;
        intent.putExtra(TimerService.KEY_EDIT_PLAYBACK_STATE, state);
        intent.putExtra(TimerService.KEY_EDIT_PLAYBACK_NAME, name);
        context.startService(intent);
    }

    public static void adjustEditPlaybackVolume(String name, int volume) {
        Context context = SoundEffectApp.getMyApplicationContext();
        Intent intent = new Intent(context, TimerService.class);
        // Only the named line's volume changes; restoreVolume returns the levels to the helper's
        // configured values.
        intent.putExtra(KEY_TYPE, TYPE_PLAYBACK_EDIT);
        intent.putExtra(TimerService.KEY_EDIT_PLAYBACK_STATE, TimerService.EP_STATE_ADJUST_VOLUME);
        intent.putExtra(TimerService.KEY_EDIT_PLAYBACK_NAME, name);
        intent.putExtra(TimerService.KEY_EDIT_PLAYBACK_VOLUME, volume);
        context.startService(intent);
    }

    public static void restoreVolume() {
        Context context = SoundEffectApp.getMyApplicationContext();
        Intent intent = new Intent(context, TimerService.class);
        intent.putExtra(KEY_TYPE, TYPE_PLAYBACK_EDIT);
        intent.putExtra(TimerService.KEY_EDIT_PLAYBACK_STATE,
                TimerService.EP_STATE_RESTORE_CONFIG_VOLUME);
        context.startService(intent);
    }

    public static void pauseEditPlayback() {
        Context context = SoundEffectApp.getMyApplicationContext();
        Intent intent = new Intent(context, TimerService.class);
        intent.putExtra(KEY_TYPE, TYPE_PLAYBACK_EDIT);
        intent.putExtra(TimerService.KEY_EDIT_PLAYBACK_STATE, TimerService.EP_STATE_PAUSE);
        // Goes through the application context again instead of the local variable; both name the
        // same context.
        SoundEffectApp.getMyApplicationContext().startService(intent);
    }

    public static void resumeEditPlayback() {
        Context context = SoundEffectApp.getMyApplicationContext();
        Intent intent = new Intent(context, TimerService.class);
        intent.putExtra(KEY_TYPE, TYPE_PLAYBACK_EDIT);
        intent.putExtra(TimerService.KEY_EDIT_PLAYBACK_STATE, TimerService.EP_STATE_RESUME);
        context.startService(intent);
    }

    /**
     * 发送Notification intent
     */
    public static void sendNotificationIntent(String where, int clickType) {
        // Sends a notification-click intent: the presence of the click extra, not the value of
        // where, is what makes onStartCommand toggle the player chosen by clickType.
        Context context = SoundEffectApp.getMyApplicationContext();
        Intent intent = new Intent(context, TimerService.class);
        intent.putExtra(KEY_TYPE, TimerService.TYPE_TIMER);
        intent.putExtra(TIMER_INTENT_CLICK_EXTRA, where);
        intent.putExtra(TimerService.ACTION_TIMER_CLICK_TYPE, clickType);
        context.startService(intent);
    }
}
