/*
 * Runs a countdown timer screen where the user picks a length on a time picker and a timer type,
 * which also sets the background image, then drives a bound TimerService and shows the time left
 * on a circular dial. Timer state, end time, duration, time left, type and the keep-screen choice
 * live in the default shared preferences from FBEUtil. onCreate reads them, and onResume re-reads
 * the state, starts the service if it is not running and binds to it. The service then pushes
 * onTimerInfo callbacks that update the fields and the dial. setTimerState is the one switch that
 * shows the matching buttons and views, and a delayed Handler message flips between the circle
 * view with its controls and a full-screen view.
 */
package com.miui.whitenoise;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.miui.whitenoise.drawable.SegmentDialProgressDrawable;
import com.miui.whitenoise.service.TimerService;
import com.miui.whitenoise.util.AnimationUtils;
import com.miui.whitenoise.util.FBEUtil;
import com.miui.whitenoise.util.Log;
import com.miui.whitenoise.util.StatHelper;
import com.miui.whitenoise.util.TimerTypeUtil;
import com.miui.whitenoise.util.Util;
import com.miui.whitenoise.util.WhiteNoiseThreadPool;
import com.miui.whitenoise.view.DragCircleView;
import com.miui.whitenoise.view.SineEaseOutInterpolator;
import com.miui.whitenoise.widget.TimePickerForTimer;

import java.util.ArrayList;

/**
 * Acts as the click handler for every button, the service's info and unbind listener, the page
 * listener and the time picker listener, so all of these callbacks end up changing the same
 * fields.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements View.OnClickListener, TimerService.TimerInfoListener,
        ViewPager.OnPageChangeListener, TimePickerForTimer.OnTimeChangedListener, TimerService.ToUnBindListener {

    /**
     * Timer states, stored under PREFERENCE_TIMERSTATE and also received from the service in
     * onTimerInfo; setTimerState does nothing for RESET except refresh the keep-screen flag.
     */
    public static final int TIMERSTATE_STOP = 0;
    public static final int TIMERSTATE_RUNNING = 1;
    public static final int TIMERSTATE_PAUSE = 2;
    public static final int TIMERSTATE_RESET = 3;

    /**
     * Default for the stored end time, duration and time left; a zero duration stops onResume from
     * restoring the time picker.
     */
    public static final int TIME_DEFAULT = 0;

    /**
     * Keys in the default preferences; KeepScreen is read with a default of true, so the screen
     * stays on while running unless the user turns it off.
     */
    public final static String PREFERENCE_TIMERSTATE = "timestate";
    public final static String PREFERENCE_KEEPSCREEN = "KeepScreen";
    public final static String PREFERENCE_ENDTIME = "endtime";
    public final static String PREFERENCE_DURATION = "duration";
    public final static String PREFERENCE_TIMER_TYPE = "timer_type";
    public final static String PREFERENCE_TIMEREMAINED = "timerremained";

    /**
     * setCircleViewData uses the short format below one hour and the hour format otherwise, so
     * 59,000 ms shows as 00:59 and 3,725,000 ms as 01:02:05.
     */
    private static final String TIMER_TIME_FORMAT = "%02d:%02d";
    private static final String TIMER_TIME_FORMAT_HOUR = "%02d:%02d:%02d";

    /**
     * The only message mHandler handles; handleShowFullScreenView sends it with a DELAY_SHOW_TIME
     * delay.
     */
    private static final int MSG_SHOW_FULL_SCREEN_VIEW = 1;

    private static final int[] TYPE_TITLE = new int[]{
            R.string.timer_alert_type_forest,
            R.string.timer_alert_type_summer_night,
            R.string.timer_alert_type_beach,
            R.string.timer_alert_type_rain,
            R.string.timer_alert_type_stove_fire
    };

    /**
     * Mask alpha for each layout: INIT_ALPHA when stopped, START_ALPHA through reduceMask for the
     * circle view with controls, FULL_ALPHA through enhanceMask for the full-screen view.
     */
    private static final float INIT_ALPHA = 0.7f;
    private static final float START_ALPHA = 0.5f;
    private static final float FULL_ALPHA = 0.1f;

    /**
     * Milliseconds the circle view with its controls stays up before the handler switches to full
     * screen.
     */
    private static final int DELAY_SHOW_TIME = 3000;

    /**
     * These values are also indexes into mTimerTypes and the types passed to updateTimerType in
     * onClick. They are persisted under PREFERENCE_TIMER_TYPE, so they must keep the order used in
     * setTypeList.
     */
    public static final int TIMERTYPE_MUTE = 0;
    public static final int TIMERTYPE_FOREST = 1;
    public static final int TIMERTYPE_SUMMER_NIGHT = 2;
    public static final int TIMERTYPE_BEACH = 3;
    public static final int TIMERTYPE_SPRING_RAIN = 4;
    public static final int TIMERTYPE_STOVE_FIRE = 5;

    public static final String EXTRA_ENDTIME = "extra_endtime";
    public static final String TIMER_ALERT_INTENT_EXTRA = "timer_alert";
    public static final String TIMER_KEEP_ALERT_INTENT_EXTRA = "timer_keep_alert";

    /**
     * Passed to setSelectorIndicesCount on the time picker in initClockView.
     */
    private static final int TIME_PICKER_COUNT = 5;

    private View mTimerTypesLayout;
    private TextView mTypeMute;
    private TextView mTypeStoveFire;
    private TextView mTypeSummerNight;
    private TextView mTypeForest;
    private TextView mTypeBeach;
    private TextView mTypeRain;
    private ImageButton mCancelButton;
    private ImageButton mStartButton;
    private ImageButton mPauseButton;
    private ImageButton mContinueButton;
    private TextView mTimerDuration;
    private TextView mTimerDisplay;
    private ImageView mTimerScreenOn;
    private TimePickerForTimer mTimePicker;

    private DragCircleView mDragCircleView;

    private ImageSwitcher mTimerBackgroundView;

    private RelativeLayout mTimerCircle;

    private View mTimerItemsLayout;

    private View mTimerTopView;

    /**
     * Created and bound in onResume and set back to null in unBindService, so null means not
     * bound; this lets onResume bind again and keeps unbindService from running twice.
     */
    private TimerServiceConnection mTimerServiceConnection;

    /**
     * The type view that is now disabled; setTypeViewEnabled uses it so that only one type view is
     * disabled at a time.
     */
    private TextView mLastTypeView;

    /**
     * True when onResume found the service not running, or when the connection found its ticker
     * stopped; while it is set, setTimerState for RUNNING or PAUSE calls startTimer or pauseTimer
     * to push the saved values back into the service.
     */
    private boolean mIsFirstRunning = false;
    private boolean mIsLeave;

    /**
     * All three are in milliseconds; mEndTime is wall-clock time from System.currentTimeMillis,
     * while the other two are spans.
     */
    private long mTimeRemained;
    private long mEndTime;
    private long mDuration;

    /**
     * Time picker values, kept up to date by onTimeChanged; the default is five minutes, and
     * startTimer turns them into mDuration.
     */
    private int mHour = 0;
    private int mMinute = 5;
    private int mSecond = 0;

    /**
     * Index into mTimerTypes, equal to one of the TIMERTYPE constants and saved under
     * PREFERENCE_TIMER_TYPE.
     */
    private int mCurrentType;

    private AnimateListener mAnimateListener;

    private ViewStub mCircleViewStub;

    private TimerService mTimerService;

    /**
     * Set in onPause and cleared in onResume; showToast shows nothing while it is true.
     */
    private boolean mIsPause;

    private View mMastView;

    /**
     * True when the circle view shows with the type list and top bar, false in full screen;
     * showFullScreenAnimation clears it, and hideFullScreenAnimation and hideCircleView set it.
     */
    private boolean mIsShowCircleView = true;

    /**
     * Set when start is tapped with a sound type rather than mute; startTimer then defers the
     * service start by 300 ms and clears the flag only inside that deferred runnable.
     */
    private boolean mIsStartByButton = false;

    private SegmentDialProgressDrawable mTimerDial;

    private SharedPreferences mSharedPreferences;

    /**
     * Shared by both radius animators; a static field means one instance for every activity.
     */
    private static SineEaseOutInterpolator mSineEaseOutInterpolator
            = new SineEaseOutInterpolator();

    /**
     * The state the UI shows; initButtonAnimate also sets it ahead of time so that AnimateListener
     * can apply it when the button animation ends.
     */
    private int mTimerState;

    /**
     * Loaded from KeepScreen in initCircleView and flipped by the screen-on icon; it picks the
     * icon, while shouldKeepScreenOn reads the preference itself.
     */
    private boolean mIsCheckedScreenOn = true;

    /**
     * Set by a start tap so that startTimer takes the duration from the picker even while
     * restoring, and so that showFullScreenView runs its animations; showCircleView or
     * showFullScreenView clears it.
     */
    private boolean mIsCilckStartButton = false;

    private int mCircleViewSegmentPaddingLeft;

    private int mCircleViewSegmentPaddingTop;

    private int mCircleViewRadius;

    private int mCircleViewRadiusMin;

    private int mButtonSegmentPaddingLeft;

    private int mButtonSegmentPaddingTop;

    /**
     * Half the bottom button height; scaleLargeAndMoveAnimation starts from this radius when
     * isStartTimer is true.
     */
    private int mButtonRadius;

    /**
     * Largest radius: the end value of the growing animation and the start value of the shrinking
     * one.
     */
    private int mRadiusMax;

    private int mScreenOnTransUp;

    private AnimationListener mAnimationListener;

    private ImageButton mInstructionButton;

    /**
     * Filled by setTypeList in TIMERTYPE order, so mTimerTypes.get(type) returns the view for that
     * type.
     */
    private ArrayList<TextView> mTimerTypes = new ArrayList<TextView>();

    /**
     * Created on the main thread during construction, so its messages run there; clearDelayFull
     * removes every pending message, not only MSG_SHOW_FULL_SCREEN_VIEW.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_FULL_SCREEN_VIEW:
                    if (mIsLeave) {
                        Log.d("fragment leaved");
                        return;
                    }
                    // selectedTimerType reads mIsShowCircleView to decide its direction, so this
                    // delayed call moves the circle view into full screen.
                    selectedTimerType(mCurrentType);
                    break;
            }
        }
    };

    /**
     * Order matters: the type views must be found before setTypeList, and the preferences must be
     * read before the background, the selected type and the first setTimerState. initBottomView
     * must come before initClockView, because setTimerState uses the buttons and, when not
     * stopped, inflates the circle view, which needs mSharedPreferences.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Util.setNavigationBarColor(getWindow());
        super.onCreate(savedInstanceState);
        Log.i("MainActivity: onCreate");
        setContentView(R.layout.timer_items_layout);
        mTimerItemsLayout = findViewById(R.id.timer_items_layout);

        mCircleViewStub = (ViewStub) findViewById(R.id.timer_circle_view_stub);
        // Kept hidden until the first showCircleView inflates it through initCircleView.
        mCircleViewStub.setVisibility(View.GONE);

        mMastView = findViewById(R.id.mask_layer_view);

        mTimerTypesLayout = findViewById(R.id.timer_types_layout);
        mTypeMute = (TextView) findViewById(R.id.timer_type_mute);
        mTypeStoveFire = (TextView) findViewById(R.id.timer_type_stove_fire);
        mTypeSummerNight = (TextView) findViewById(R.id.timer_type_summer_night);
        mTypeForest = (TextView) findViewById(R.id.timer_type_forest);
        mTypeBeach = (TextView) findViewById(R.id.timer_type_beach);
        mTypeRain = (TextView) findViewById(R.id.timer_type_rain);

        setTypeList();
        mTypeMute.setOnClickListener(this);
        mTypeStoveFire.setOnClickListener(this);
        mTypeSummerNight.setOnClickListener(this);
        mTypeForest.setOnClickListener(this);
        mTypeBeach.setOnClickListener(this);
        mTypeRain.setOnClickListener(this);

        mTimerTopView = findViewById(R.id.timer_top_layout);


        mInstructionButton = (ImageButton) findViewById(R.id.timer_instruction);
        mInstructionButton.setOnClickListener(this);

        initTimerStateFromPref();
        initImageBackgroundView();

        // Needs setTypeList to have run, and mCurrentType must be a valid index 0 to 5 read from
        // the preferences.
        setTypeViewEnabled(mTimerTypes.get(mCurrentType));
        mMastView.setAlpha(INIT_ALPHA);
        initBottomView();

        initClockView();

        mAnimationListener = new AnimationListener();

        mCircleViewSegmentPaddingLeft =
                (int) getResources().getDimension(R.dimen.timer_segment_marginLeft);
        mCircleViewSegmentPaddingTop =
                (int) getResources().getDimension(R.dimen.timer_segment_marginTop);
        mCircleViewRadius =
                (int) getResources().getDimension(R.dimen.timer_segment_radius);
        mCircleViewRadiusMin =
                (int) getResources().getDimension(R.dimen.background_radius_min);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int mScreenWidth = dm.widthPixels;
        int mScreenHeight = dm.heightPixels;
        mButtonRadius = (int) getResources().getDimension(R.dimen.bottom_btn_height_half);
        // Left edge of a bottom button centred on the screen; for example, width 1080 and radius
        // 60 give 540 - 60 = 480.
        mButtonSegmentPaddingLeft = mScreenWidth / 2 - mButtonRadius;
        mButtonSegmentPaddingTop = mScreenHeight - mButtonRadius * 2 -
                (int) getResources().getDimension(R.dimen.btn_add_margin_bottom_small);
        mRadiusMax = (int) getResources().getDimension(R.dimen.background_radius_max);
        mScreenOnTransUp = (int) getResources().getDimension(R.dimen.timer_screen_on_up);

        // Applies the saved state again now that every view and size has been read.
        setTimerState(mTimerState);
    }

    /**
     * Tapping the background in full screen brings back the circle view with its controls, then
     * schedules a return to full screen DELAY_SHOW_TIME later; taps while the controls are showing
     * are ignored.
     */
    private void initImageBackgroundView() {
        mTimerBackgroundView = (ImageSwitcher) findViewById(R.id.timer_background);
        mTimerBackgroundView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mIsShowCircleView) {
                    selectedTimerType(mCurrentType);
                    handleShowFullScreenView();
                }
            }
        });

        // Both fades use a sine ease-out; the factory below makes full-size, centre-cropped
        // ImageViews for the switcher to swap between.
        Animation animIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.timer_image_fade_in);
        animIn.setInterpolator(new SineEaseOutInterpolator());
        mTimerBackgroundView.setInAnimation(animIn);

        Animation animOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.timer_image_fade_out);
        animOut.setInterpolator(new SineEaseOutInterpolator());
        mTimerBackgroundView.setOutAnimation(animOut);

        mTimerBackgroundView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView iv = new ImageView(MainActivity.this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                return iv;
            }
        });

        // Shows the image for the type read from the preferences.
        TimerTypeUtil.setImage(mTimerBackgroundView, mCurrentType);
    }

    private void initClockView() {
        mTimePicker = (TimePickerForTimer) findViewById(R.id.time_picker);
        mTimePicker.setSelectorIndicesCount(TIME_PICKER_COUNT);
        mTimePicker.setOnTimeChangedListener(this);

        // initBottomView already applied the state; this applies it again for the running and
        // paused cases only.
        if (mTimerState != TIMERSTATE_STOP) {
            setTimerState(mTimerState);
        }
    }

    /**
     * The add order sets the index of each type view and must match the TIMERTYPE constants.
     */
    private void setTypeList() {
        mTimerTypes.add(mTypeMute);
        mTimerTypes.add(mTypeForest);
        mTimerTypes.add(mTypeSummerNight);
        mTimerTypes.add(mTypeBeach);
        mTimerTypes.add(mTypeRain);
        mTimerTypes.add(mTypeStoveFire);
    }

    /**
     * Restores the picker from the saved duration, re-reads the state, which may have changed
     * while the activity was away, works out the time left for a running timer, starts the service
     * if it is down and binds to it once.
     */
    public void onResume() {
        super.onResume();
        Log.i("MainActivity: onResume");
        mIsPause = false;
        int oldTimerState = mTimerState;

        // Splits milliseconds into hours, minutes and seconds: 5,430,000 ms gives 1, 30 and 30.
        int hour = (int) (mDuration / (60 * 60 * 1000));
        int minute = (int) (mDuration / (60 * 1000) % 60);
        int second = (int) (mDuration / 1000 % 60);

        // A zero duration, meaning no timer has been saved, leaves the picker at its current
        // value.
        if(mTimePicker != null && mDuration != 0){
            mTimePicker.setCurrentHour(hour);
            mTimePicker.setCurrentMinute(minute);
            mTimePicker.setCurrentSecond(second);
        }

        // Read again because pauseTimer, continueTimer and the service write this key.
        mTimerState = mSharedPreferences.getInt(PREFERENCE_TIMERSTATE, TIMERSTATE_STOP);

        // Works out the time left from the saved end time; if the end time has passed, the timer
        // is treated as stopped here, though the preference is not changed.
        if (mTimerState == TIMERSTATE_RUNNING) {
            mTimeRemained = mEndTime - System.currentTimeMillis();
            if (mTimeRemained <= 0) {
                mTimerState = TIMERSTATE_STOP;
                mTimeRemained = 0;
            }
        }

        // Starting the service, not only binding to it, keeps the countdown alive after unbind;
        // the flag tells setTimerState or the connection to push the saved values back.
        mIsFirstRunning = !Util.isServiceWorked(this, TimerService.class.getName());
        if (mIsFirstRunning) {
            Intent serviceIntent = new Intent(this, TimerService.class);
            startService(serviceIntent);
        }

        // The first resume binds, and onServiceConnected applies the state; later resumes that
        // kept the connection only apply the state again, and only if it was not stopped before.
        if (mTimerServiceConnection == null) {
            mTimerServiceConnection = new TimerServiceConnection();
            Intent intent = new Intent(MainActivity.this, TimerService.class);
            bindService(intent, mTimerServiceConnection, BIND_AUTO_CREATE);
        } else if (oldTimerState != TIMERSTATE_STOP) {
            setTimerState(mTimerState);
        }

        // With nothing left to count down there is nothing to restore.
        if (0 == mTimeRemained){
            mIsFirstRunning = false;
        }
        StatHelper.recordPageStart("MainActivity");
    }

    /**
     * When there is no preference file every field keeps its default and an error is logged;
     * otherwise the defaults are stopped, zero times and the forest type.
     */
    private void initTimerStateFromPref(){
        mSharedPreferences = FBEUtil.getDefaultSharedPreferences();
        if (mSharedPreferences == null){
            Log.e("initTimerStateFromPref error, null prefernece");
        }else {
            mTimerState = mSharedPreferences.getInt(PREFERENCE_TIMERSTATE, TIMERSTATE_STOP);
            mEndTime = mSharedPreferences.getLong(PREFERENCE_ENDTIME, TIME_DEFAULT);
            mDuration = mSharedPreferences.getLong(PREFERENCE_DURATION, TIME_DEFAULT);
            mTimeRemained = mSharedPreferences.getLong(PREFERENCE_TIMEREMAINED, TIME_DEFAULT);
            mCurrentType = mSharedPreferences.getInt(PREFERENCE_TIMER_TYPE, TIMERTYPE_FOREST);
        }
    }

    /**
     * Applies the window flag right away, shows a toast and saves the choice, so that
     * refreshKeepScreenOnState, which reads the same key, agrees later.
     */
    private void onKeepScreenStateChanged(boolean isChecked) {
        mIsCheckedScreenOn = isChecked;
        updateCircleViewColor();
        if (isChecked) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showToast(R.string.open_keep_screen);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showToast(R.string.shut_down_keep_screen);
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCE_KEEPSCREEN, isChecked);
        editor.apply();
    }

    /**
     * Records the state, shows only the buttons that belong to it (Start when stopped; Cancel with
     * Pause or Continue otherwise), updates the circle view and dial, and always ends by syncing
     * the keep-screen flag.
     */
    private void setTimerState(int timerState) {
        mTimerState = timerState;
        switch (timerState) {
            case TIMERSTATE_STOP:
                mStartButton.setVisibility(View.VISIBLE);
                mContinueButton.setVisibility(View.GONE);
                mPauseButton.setVisibility(View.GONE);
                mCancelButton.setVisibility(View.GONE);
                // A pending full-screen switch would hide the picker once stopped.
                clearDelayFull();
                hideCircleView();
                mMastView.setAlpha(INIT_ALPHA);
                break;
            case TIMERSTATE_RUNNING:
                mCancelButton.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.VISIBLE);
                mContinueButton.setVisibility(View.GONE);
                mStartButton.setVisibility(View.GONE);
                // Restores a countdown whose service had stopped; startTimer clears
                // mIsFirstRunning before it calls setTimerState again, so this does not loop, and
                // it keeps the saved duration rather than the picker values.
                if (mIsFirstRunning) {
                    startTimer(false);
                }
                showCircleView();
                if (mDragCircleView != null) {
                    if (DragCircleView.DragCircleState.RUN != mDragCircleView.getState()) {
                        mDragCircleView.setState(DragCircleView.DragCircleState.RUN);
                    }
                }
                break;
            case TIMERSTATE_PAUSE:
                mContinueButton.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.GONE);
                mCancelButton.setVisibility(View.VISIBLE);
                mStartButton.setVisibility(View.GONE);
                showCircleView();
                // pauseTimer clears the restore flag and saves the paused state for the service.
                if (mIsFirstRunning) {
                    pauseTimer(false);
                } else {
                    // showCircleView above has already inflated the dial, so mDragCircleView
                    // exists here.
                    mDragCircleView.setState(DragCircleView.DragCircleState.PAUSE);
                }
                break;
            case TIMERSTATE_RESET:
            default:
                break;
        }
        refreshKeepScreenOnState();
    }

    /**
     * The flag is on only while running with the preference true; paused or stopped always clears
     * it.
     */
    public void refreshKeepScreenOnState() {
        if (shouldKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void clearDelayFull() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Clearing first means repeated calls restart the DELAY_SHOW_TIME wait instead of queuing
     * several switches.
     */
    private void handleShowFullScreenView() {
        clearDelayFull();
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_FULL_SCREEN_VIEW, DELAY_SHOW_TIME);
    }

    /**
     * Inflates the circle view the first time it is needed. It then either shows it with the type
     * list and controls and schedules the switch to full screen, or, if already in full screen,
     * stays there. In both cases it refreshes button backgrounds, colours and dial values.
     */
    private void showCircleView() {
        if (mTimerCircle == null) {
            initCircleView();
        }
        if (mIsShowCircleView) {
            reduceMask();
            if (mTimerCircle != null) {
                mTimerCircle.setVisibility(View.VISIBLE);
            }
            mTimerTypesLayout.setVisibility(View.VISIBLE);
            mTimerItemsLayout.setVisibility(View.GONE);
            if (mTimerTopView != null) {
                mTimerTopView.setVisibility(View.VISIBLE);
            }
            if (mIsCilckStartButton) {
                mIsCilckStartButton = false;
            }
            handleShowFullScreenView();
        } else {
            showFullScreenView(false);
        }
        setBottomImageButtonSrc();
        updateCircleViewColor();
        setCircleViewData();
    }

    /**
     * The grow animation runs only after a start tap; isStartTimer only chooses the radius it
     * starts from.
     */
    private void showFullScreenView(boolean isStartTimer) {
        if (mTimerCircle != null) {
            mTimerCircle.setVisibility(View.VISIBLE);
        }
        mTimerItemsLayout.setVisibility(View.GONE);
        mTimerTypesLayout.setVisibility(View.GONE);
        if (mTimerTopView != null) {
            mTimerTopView.setVisibility(View.GONE);
        }
        enhanceMask();
        if (mIsCilckStartButton) {
            showFullScreenAnimation();
            scaleLargeAndMoveAnimation(isStartTimer);
            mIsCilckStartButton = false;
        }
    }

    /**
     * Before the first inflation there are no views to swap, but the flag is always reset, so the
     * next run opens in the circle view with its controls.
     */
    private void hideCircleView() {
        if (mTimerCircle != null) {
            mTimerCircle.setVisibility(View.GONE);
            mTimerItemsLayout.setVisibility(View.VISIBLE);
            AnimationUtils.animateAlphaIn(mTimerItemsLayout, 300);
            mTimerTypesLayout.setVisibility(View.VISIBLE);
            if (mTimerTopView != null) {
                mTimerTopView.setVisibility(View.VISIBLE);
            }
        }
        mIsShowCircleView = true;
    }

    /**
     * Unless restoring, builds the duration from the picker: 0 h 5 m 0 s gives 300,000 ms, and the
     * end time becomes now plus 300,000. While restoring without a start tap, the saved mDuration
     * and mTimeRemained are kept.
     */
    private void startTimer(boolean isDelayState) {
        if (!mIsFirstRunning || mIsCilckStartButton){
            mDuration = mHour * 60 * 60 * 1000L + mMinute * 60 * 1000L + mSecond * 1000L;
            mTimeRemained = mDuration;
            mEndTime = System.currentTimeMillis() + mTimeRemained;
        }
        mIsFirstRunning = false;
        // When isDelayState is true, the caller's button animation applies the state instead.
        if (!isDelayState) {
            setTimerState(TIMERSTATE_RUNNING);
        }
        mDragCircleView.setState(DragCircleView.DragCircleState.RUN);
        // With no bound service, only the screen changes here, and the service is not told to
        // start.
        if (mTimerService != null) {
            StatHelper.recordTimerEvent("timer_start", mDuration, mCurrentType);
            // The deferred runnable reads mDuration and mTimeRemained when it runs, not when it is
            // posted.
            if (mIsStartByButton) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTimerService.setDuration(mDuration);
                        mTimerService.setTimeRemined(mTimeRemained);
                        mTimerService.startTimer();
                        mIsStartByButton = false;
                    }
                }, 300);
            } else {
                // The immediate path sets RUNNING a second time after the service has started.
                mTimerService.setDuration(mDuration);
                mTimerService.setTimeRemined(mTimeRemained);
                mTimerService.startTimer();
                setTimerState(TIMERSTATE_RUNNING);
            }
        }
    }

    /**
     * Tells the service to cancel before the screen changes. With isDelayState true, mTimerState
     * keeps its running or paused value so that initButtonAnimate can tell which button to slide
     * out.
     */
    private void cancelTimer(boolean isDelayState) {
        mIsFirstRunning = false;

        if (mTimerService != null) {
            mTimerService.cancelTimer();
        }
        if (!isDelayState) {
            setTimerState(TIMERSTATE_STOP);
        }
        mDragCircleView.setState(DragCircleView.DragCircleState.STOP);
    }

    /**
     * Does not call the service directly: saveTimerState writes PAUSE and the time left, and
     * mTimerService is only checked before recording the stat event.
     */
    private void pauseTimer(boolean isDelayState) {
        mIsFirstRunning = false;
        saveTimerState(TIMERSTATE_PAUSE);

        if (!isDelayState) {
            setTimerState(TIMERSTATE_PAUSE);
        }
        if (mTimerService != null) {
            StatHelper.recordTimerEvent("timer_pause", mDuration, mCurrentType);
        }
        mDragCircleView.setState(DragCircleView.DragCircleState.PAUSE);
    }

    /**
     * Like pauseTimer, this reaches the service only through the saved state; mIsFirstRunning is
     * left as it is.
     */
    private void continueTimer(boolean isDelayState) {
        saveTimerState(TIMERSTATE_RUNNING);
        if (!isDelayState) {
            setTimerState(TIMERSTATE_RUNNING);
        }
        if (mTimerService != null) {
            StatHelper.recordTimerEvent("timer_continue", mDuration, mCurrentType);
        }
        mDragCircleView.setState(DragCircleView.DragCircleState.RUN);
    }

    /**
     * TimerTask follows the state key in the default preferences, so pause and continue reach the
     * service through it, with the time left to go on from.
     */
    private void saveTimerState(int timerState) {
        mSharedPreferences.edit().putInt(PREFERENCE_TIMERSTATE, timerState)
                .putLong(PREFERENCE_TIMEREMAINED, mTimeRemained).apply();
    }

    /**
     * A ViewStub loses its parent once inflated, so the check inflates it only once; this method
     * sets the view fields, the keep-screen choice and the dial drawable, which starts in the
     * pause state.
     */
    private void initCircleView() {
        if (mCircleViewStub.getParent() != null) {
            mCircleViewStub.inflate();
        }

        mTimerCircle = (RelativeLayout) findViewById(R.id.timer_circle_view);
        mTimerDisplay = (TextView) findViewById(R.id.timer_display);
        mTimerDuration = (TextView) findViewById(R.id.timer_duration);
        mTimerScreenOn = (ImageView) findViewById(R.id.timer_screen_on);
        mTimerScreenOn.setOnClickListener(this);

        // Same default of true as shouldKeepScreenOn, so the icon and the window flag agree when
        // nothing has been saved.
        mIsCheckedScreenOn = mSharedPreferences.getBoolean(PREFERENCE_KEEPSCREEN, true);

        mDragCircleView = (DragCircleView) findViewById(R.id.timer_clock);
        mTimerDial = new SegmentDialProgressDrawable(MainActivity.this);
        float mDialSize = getResources().getDimension(R.dimen.timer_dial_size);
        float mDialPadding = getResources().getDimension(R.dimen.timer_dial_drawable_padding);
        mTimerDial.setIntrinsicSize(mDialSize, mDialSize);
        mTimerDial.setDrawablePadding(mDialPadding);
        mTimerDial.setSegmentColor(getResources().getColor(R.color.black_dial_segments_color));
        mTimerDial.setState(SegmentDialProgressDrawable.STATE_PAUSE);

        mDragCircleView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mDragCircleView.initDrawableRes(mTimerDial, R.drawable.timer_pointer, R.drawable.timer_dragger);
        mDragCircleView.setValueChangeListener(new DragCircleView.ValueChangeListener() {
            @Override
            public void onValueChanged(long total, long remain) {

            }

            private static final int PROGRESS_COMPLETE = 100;
            private static final int DEGREE_COMPLETE = 360;

            // When flinging, the dial shows progress until it reaches 100. When running or paused
            // it follows progress only while less than an hour remains, and otherwise it checks
            // the total. At an hour or more the dial is drawn full at 360 degrees, so 90 minutes
            // left shows a full ring and 30 minutes shows calculateProgressDegree(value).
            @Override
            public void onProgressChanged(float value) {
                boolean canShow;
                switch (mDragCircleView.getState()) {
                    case FLINGSTART:
                    case FLINGSTOP:
                        canShow = value < PROGRESS_COMPLETE;
                        break;
                    case RUN:
                    case PAUSE:
                        canShow = mDragCircleView.getRemainedValue()
                                < DateUtils.HOUR_IN_MILLIS;
                        break;
                    default:
                        canShow = mDragCircleView.getTotalValue()
                                < DateUtils.HOUR_IN_MILLIS;
                        break;
                }

                if (canShow) {
                    mTimerDial.setProgressDegree(mTimerDial.calculateProgressDegree(value));
                } else {
                    mTimerDial.setProgressDegree(DEGREE_COMPLETE);
                }
            }
        });
    }

    /**
     * Does nothing before the dial is inflated. The clock text splits mTimeRemained: 3,725,000 ms
     * gives hour 1, min 125,000 / 60,000 = 2 and sec 5,000 / 1,000 = 5, shown as 01:02:05.
     */
    private void setCircleViewData() {
        if (mDragCircleView != null) {
            mDragCircleView.setTotalValue(mDuration);
            mDragCircleView.setRemainedValue(mTimeRemained);
            String duration = Util.formatToastTimerDuration(this, mDuration, R.array.timer_duration);
            mTimerDuration.setText(duration);

            long hour = mTimeRemained / (3600 * 1000);
            long min = (mTimeRemained % (3600 * 1000)) / (60 * 1000);
            long sec = (mTimeRemained % (60 * 1000)) / 1000;
            String text;
            if (hour == 0) {
                text = Util.formatTime(TIMER_TIME_FORMAT, min, sec);
            } else {
                text = Util.formatTime(TIMER_TIME_FORMAT_HOUR, hour, min, sec);
            }
            mTimerDisplay.setText(text);
        }
    }

    /**
     * The text colour is the same in both layouts; only the keep-screen icon depends on
     * mIsCheckedScreenOn. It needs the circle view to be inflated.
     */
    private void updateCircleViewColor() {
        int displayTextColor = getResources().getColor(R.color.timer_display_text_color_full_screen);
        mTimerDuration.setTextColor(displayTextColor);
        mTimerDisplay.setTextColor(displayTextColor);
        if (mIsCheckedScreenOn) {
            mTimerScreenOn.setImageResource(R.drawable.timer_screen_on_full_screen);
        } else {
            mTimerScreenOn.setImageResource(R.drawable.timer_screen_off_full_screen);
        }
    }

    /**
     * For sound types, timer buttons change the state at once through setTimerState. For mute they
     * pass isDelayState true and let initButtonAnimate animate the buttons, and AnimateListener
     * applies the state when the animation ends. Type buttons save the type and refresh the
     * background.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_timer:
                mIsCilckStartButton = true;
                if (mCurrentType != TIMERTYPE_MUTE) {
                    mIsStartByButton = true;
                    startTimer(false);
                } else {
                    initButtonAnimate(R.id.start_timer);
                    startTimer(false);
                }
                StatHelper.recordCountEvent("click_start_timer");
                break;
            case R.id.cancel_timer:
                if (mCurrentType != TIMERTYPE_MUTE) {
                    cancelTimer(false);
                } else {
                    // cancelTimer must run before initButtonAnimate, since it leaves mTimerState
                    // alone and the animation reads it to choose whether Continue or Pause slides
                    // out.
                    cancelTimer(true);
                    initButtonAnimate(R.id.cancel_timer);
                }
                // Drops any pending full-screen switch so that it cannot fire after the timer
                // stops.
                clearDelayFull();
                break;
            case R.id.pause_timer:
                if (mCurrentType != TIMERTYPE_MUTE) {
                    pauseTimer(false);
                } else {
                    pauseTimer(true);
                    initButtonAnimate(R.id.pause_timer);
                }
                StatHelper.recordCountEvent("click_timer_pause");
                break;
            case R.id.continue_timer:
                if (mCurrentType != TIMERTYPE_MUTE) {
                    continueTimer(false);
                } else {
                    continueTimer(true);
                    initButtonAnimate(R.id.continue_timer);
                }
                StatHelper.recordCountEvent("click_timer_continue");
                break;
            case R.id.timer_type_mute:
                updateTimerType(TIMERTYPE_MUTE);
                clickTypeButton();
                StatHelper.recordCountEvent("click_timer_noise_mute_count");
                break;
            case R.id.timer_type_forest:
                updateTimerType(TIMERTYPE_FOREST);
                clickTypeButton();
                StatHelper.recordCountEvent("click_timer_noise_forest_count");
                break;
            case R.id.timer_type_summer_night:
                updateTimerType(TIMERTYPE_SUMMER_NIGHT);
                clickTypeButton();
                StatHelper.recordCountEvent("click_timer_noise_summer_count");
                break;
            case R.id.timer_type_beach:
                updateTimerType(TIMERTYPE_BEACH);
                clickTypeButton();
                StatHelper.recordCountEvent("click_timer_noise_beach_count");
                break;
            case R.id.timer_type_rain:
                updateTimerType(TIMERTYPE_SPRING_RAIN);
                clickTypeButton();
                StatHelper.recordCountEvent("click_timer_noise_rain_count");
                break;
            case R.id.timer_type_stove_fire:
                updateTimerType(TIMERTYPE_STOVE_FIRE);
                clickTypeButton();
                StatHelper.recordCountEvent("click_timer_noise_fire_count");
                break;
            case R.id.timer_screen_on:
                // mIsCheckedScreenOn is already flipped when the stat is recorded, so the event
                // carries the new value.
                onKeepScreenStateChanged(!mIsCheckedScreenOn);
                StatHelper.recordStringPropertyEvent("timer_keep_screen", mIsCheckedScreenOn + "");
                break;
            case R.id.timer_instruction:
                Log.i("click timer_instruction");
                Intent intent = new Intent(MainActivity.this, InstructionActivity.class);
                startActivity(intent);
                StatHelper.recordCountEvent("click_timer_instruction_count");
                break;
        }
    }

    /**
     * Sets mTimerState first, then animates the buttons. Only one animation in each case carries
     * mAnimateListener, so setTimerState runs once, after the buttons have settled.
     */
    private void initButtonAnimate(int id) {
        float offset = getResources().getDimension(R.dimen.bottom_btn_translate_x);
        switch (id) {
            case R.id.start_timer:
                mTimerState = TIMERSTATE_RUNNING;
                AnimationUtils.showView(mCancelButton, mPauseButton);
                AnimationUtils.animateAlphaOut(mStartButton, null);
                AnimationUtils.animateTranslateIn(mCancelButton, offset, 100, null);
                AnimationUtils.animateTranslateIn(mPauseButton, -offset, 100, mAnimateListener);
                break;
            case R.id.pause_timer:
                mTimerState = TIMERSTATE_PAUSE;
                AnimationUtils.showView(mContinueButton, mCancelButton);
                AnimationUtils.animateAlphaOut(null, mPauseButton, mCancelButton);
                AnimationUtils.animateAlphaIn(100, mAnimateListener, mContinueButton, mCancelButton);
                break;
            case R.id.continue_timer:
                mTimerState= TIMERSTATE_RUNNING;
                AnimationUtils.showView(mPauseButton, mCancelButton);
                AnimationUtils.animateAlphaOut(null, mCancelButton, mContinueButton);
                AnimationUtils.animateAlphaIn(100, mAnimateListener, mPauseButton, mCancelButton);
                break;
            case R.id.cancel_timer:
                // Paused shows Continue and running shows Pause, so the state before cancel
                // decides which one slides out.
                if (mTimerState == TIMERSTATE_PAUSE) {
                    AnimationUtils.animateTranslateOut(mContinueButton, -offset, null);
                } else {
                    AnimationUtils.animateTranslateOut(mPauseButton, -offset, null);
                }
                mTimerState = TIMERSTATE_STOP;
                AnimationUtils.animateTranslateOut(mCancelButton, offset, null);
                AnimationUtils.showView(mStartButton);
                AnimationUtils.animateAlphaIn(mStartButton, 100, mAnimateListener);
                break;
        }
    }

    /**
     * Swaps the background for the new type and, while a timer is running or paused, shows the
     * circle view again, which also restarts the full-screen delay.
     */
    private void clickTypeButton() {
        TimerTypeUtil.setImage(mTimerBackgroundView, mCurrentType);
        if (mTimerState != TIMERSTATE_STOP) {
            showCircleView();
        } else {
            if (mTimerService != null) {
            }
        }
    }

    /**
     * Disables the chosen view and enables the previous one; choosing the same view again changes
     * nothing.
     */
    private void setTypeViewEnabled(TextView view) {
        if (mLastTypeView == null || mLastTypeView != view) {
            if (mLastTypeView != null) {
                mLastTypeView.setEnabled(true);
            }
            view.setEnabled(false);
            mLastTypeView = view;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("MainActivity: onPause");
        mIsPause = true;
        StatHelper.recordPageEnd(this.getClass().getName());
    }

    public void onStop() {
        super.onStop();
        if (mTimerState == TIMERSTATE_STOP) {
            if (mTimerService != null) {
            }
        }
    }

    /**
     * Service callback: a new state is applied before the fields change, and updateView then
     * refreshes the dial while running. While stopped it applies STOP again on every callback, and
     * while paused it does nothing.
     */
    public void onTimerInfo(long timeRemained, long endTime, int timerState) {
        if (mTimerState != timerState) {
            setTimerState(timerState);
        }
        mEndTime = endTime;
        mTimeRemained = timeRemained;
        updateView();
    }

    private void updateView() {
        if (mTimerState == TIMERSTATE_RUNNING) {
            setCircleViewData();
        } else if (mTimerState == TIMERSTATE_STOP) {
            setTimerState(TIMERSTATE_STOP);
        }
    }

    /**
     * Reads the preference each time rather than mIsCheckedScreenOn, so it works before the circle
     * view is inflated.
     */
    public boolean shouldKeepScreenOn() {
        return mTimerState == TIMERSTATE_RUNNING
                && FBEUtil.getDefaultSharedPreferences().getBoolean(PREFERENCE_KEEPSCREEN, true);
    }

    /**
     * mAnimateListener must exist before any button animation; setTimerState at the end needs all
     * four buttons.
     */
    private void initBottomView() {
        mStartButton = (ImageButton) findViewById(R.id.start_timer);
        mStartButton.setImageResource(R.drawable.start);
        mStartButton.setOnClickListener(this);

        mCancelButton = (ImageButton) findViewById(R.id.cancel_timer);
        mCancelButton.setOnClickListener(this);

        mPauseButton = (ImageButton) findViewById(R.id.pause_timer);
        mPauseButton.setOnClickListener(this);

        mContinueButton = (ImageButton) findViewById(R.id.continue_timer);
        mContinueButton.setOnClickListener(this);

        mAnimateListener = new AnimateListener();

        setBottomImageButtonSrc();
        setTimerState(mTimerState);
    }

    /**
     * Icons stay the same; only the round backgrounds change between the full-screen and circle
     * layouts.
     */
    private void setBottomImageButtonSrc() {
        mCancelButton.setImageResource(R.drawable.stop);
        mPauseButton.setImageResource(R.drawable.pause);
        mContinueButton.setImageResource(R.drawable.continuation);

        if (!mIsShowCircleView) {
            mCancelButton.setBackground(getResources().getDrawable(R.drawable.btn_bg_circle_full_screen));
            mPauseButton.setBackground(getResources().getDrawable(R.drawable.btn_bg_circle_full_screen));
            mContinueButton.setBackground(getResources().getDrawable(R.drawable.btn_bg_circle_full_screen));
        } else {
            mCancelButton.setBackground(getResources().getDrawable(R.drawable.btn_bg_circle));
            mPauseButton.setBackground(getResources().getDrawable(R.drawable.btn_bg_circle));
            mContinueButton.setBackground(getResources().getDrawable(R.drawable.btn_bg_circle));
        }
    }

    /**
     * Only acts in full screen: the banner position is used as the type, and the controls show
     * again before the delayed switch back.
     */
    public void onBannerItemClick(int position) {
        if (!mIsShowCircleView) {
            selectedTimerType(bannerPositonToType(position));
            handleShowFullScreenView();
        }
    }

    /**
     * index must be 0 to 5, since ArrayList.get throws otherwise; the size check covers calls made
     * before setTypeList.
     */
    private void updateTimerType(int index) {
        mCurrentType = index;
        if (mTimerTypes.size() > 0) {
            setTypeViewEnabled(mTimerTypes.get(index));
        }
        if (mSharedPreferences == null) {
            mSharedPreferences = FBEUtil.getDefaultSharedPreferences();
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREFERENCE_TIMER_TYPE, mCurrentType);
        editor.apply();
        // After the save, as the service's restart of a running countdown reads the saved type.
        if (mTimerService != null) {
            mTimerService.setTimerType(mCurrentType);
        }
    }

    public void onShutDown(int position) {
        selectedTimerType(bannerPositonToType(position));
    }

    private int bannerPositonToType(int position){
        return position;
    }

    /**
     * Going out of full screen, it shrinks the circle, fades in the dial and shows the type list
     * and top bar. From the circle view, it darkens the mask, grows the circle and hides them. The
     * branch is chosen before the animation helpers flip mIsShowCircleView.
     */
    private void selectedTimerType(int position) {
        updateTimerType(position);
        if (!mIsShowCircleView) {
            reduceMask();
            scaleSmallAndMoveAnimation();
            hideFullScreenAnimation();
            if (mTimerCircle != null) {
                AnimationUtils.animateAlphaIn(mDragCircleView, 300);
                updateCircleViewColor();
                setCircleViewData();
            }

            mTimerTypesLayout.setVisibility(View.VISIBLE);
            mTimerItemsLayout.setVisibility(View.GONE);
            if (mTimerTopView != null) {
                mTimerTopView.setVisibility(View.VISIBLE);
            }
        } else {
            enhanceMask();
            showFullScreenAnimation();
            scaleLargeAndMoveAnimation(false);

            mTimerItemsLayout.setVisibility(View.GONE);
            mTimerTypesLayout.setVisibility(View.GONE);
            if (mTimerTopView != null) {
                mTimerTopView.setVisibility(View.GONE);
            }
        }
        setBottomImageButtonSrc();
    }

    private void enhanceMask() {
        mMastView.setAlpha(FULL_ALPHA);
    }

    private void reduceMask() {
        mMastView.setAlpha(START_ALPHA);
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The page position is used directly as the timer type.
     */
    public void onPageSelected(int position) {
        updateTimerType(bannerPositonToType(position));
    }

    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Start is disabled at 00:00:00, so a start tap can never build a zero duration; the button is
     * only updated while it is visible.
     */
    @Override
    public void onTimeChanged(TimePickerForTimer view, int hourOfDay, int minute, int second) {
        mHour = hourOfDay;
        mMinute = minute;
        mSecond = second;

        if (mStartButton.getVisibility() == View.VISIBLE) {
            if (mHour == 0 && mMinute == 0 && mSecond == 0) {
                mStartButton.setEnabled(false);
                mStartButton.setImageResource(R.drawable.start_d);
            } else {
                mStartButton.setEnabled(true);
                mStartButton.setImageResource(R.drawable.start);
            }
        }
    }

    /**
     * The service asks for the unbind; unBindService tolerates being called again later from
     * onDestroy.
     */
    @Override
    public void toUnBind() {
        unBindService();
    }

    /**
     * On connect it keeps the service and registers for callbacks. If the saved state is running,
     * it restores the countdown when this resume started the service, or when the service reports
     * its ticker stopped; otherwise the service's own callbacks drive the screen.
     */
    private class TimerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("MainActivity: onServiceConnected:" + mIsFirstRunning + ",mTimerState:" + mTimerState);
            mTimerService = ((TimerService.CallbackBinder) service).getService();
            mTimerService.registerTimerInfoListener(MainActivity.this);
            mTimerService.setToUnBindListener(MainActivity.this);
            if (mTimerState == TIMERSTATE_RUNNING) {
                if (mIsFirstRunning) {
                    setTimerState(TIMERSTATE_RUNNING);
                } else {
                    if (mTimerService.isTickerStopped()) {
                        Log.e("mTimerService tickerStopped");
                        mIsFirstRunning = true;
                        setTimerState(TIMERSTATE_RUNNING);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    private class AnimateListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        /**
         * Removes its listeners so that this animator cannot call back again, resets the button
         * animation state, then shows the buttons for the mTimerState that initButtonAnimate set.
         */
        @Override
        public void onAnimationEnd(Animator animator) {
            if (animator != null) {
                animator.removeAllListeners();
            }
            AnimationUtils.resetAnimate(mStartButton, mCancelButton, mContinueButton, mPauseButton, mCancelButton);
            setTimerState(mTimerState);
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }

    private class AnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Clearing pending messages keeps selectedTimerType from running on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("MainActivity: onDestroy()");
        clearDelayFull();
        unBindService();
    }

    private void unBindService() {
        if (mTimerServiceConnection != null) {
            unbindService(mTimerServiceConnection);
            mTimerServiceConnection = null;
            // the service may not have connected yet
            if (mTimerService != null) {
                mTimerService.unRegisterTimerInfoListener(this);
            }
        }
    }

    /**
     * Only marks the circle view as shown; the visible changes happen in selectedTimerType.
     */
    private void hideFullScreenAnimation() {
        mIsShowCircleView = true;
    }

    /**
     * Animates the radius from mRadiusMax down to mCircleViewRadiusMin over 300 ms.
     */
    private void scaleSmallAndMoveAnimation() {
        ValueAnimator animator = ValueAnimator.ofInt(mRadiusMax, mCircleViewRadiusMin);
        animator.setDuration(300);
        animator.setInterpolator(mSineEaseOutInterpolator);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

            }
        });
        animator.start();
    }

    /**
     * Only marks full screen as shown; callers handle visibility and the mask.
     */
    private void showFullScreenAnimation() {
        mIsShowCircleView = false;
    }

    /**
     * Grows the radius to mRadiusMax over 300 ms, starting from the button radius after a start
     * tap or from the small circle radius otherwise.
     */
    private void scaleLargeAndMoveAnimation(boolean isStartTimer) {
        int startRadius;
        if (isStartTimer) {
            startRadius = mButtonRadius;
        } else {
            startRadius = mCircleViewRadiusMin;
        }
        ValueAnimator animator = ValueAnimator.ofInt(startRadius, mRadiusMax);
        animator.setDuration(300);
        animator.setInterpolator(mSineEaseOutInterpolator);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
            }
        });
        animator.start();
    }

    /**
     * Posted through WhiteNoiseThreadPool.runOnUiThread; negative ids are logged and dropped, and
     * no toast appears while the activity is paused.
     */
    private void showToast(final int msgId) {
        WhiteNoiseThreadPool.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (msgId < 0) {
                    Log.e("showToast error, msgId=" + msgId);
                    return;
                }
                if (!mIsPause) {
                    Toast.makeText(MainActivity.this, msgId, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
