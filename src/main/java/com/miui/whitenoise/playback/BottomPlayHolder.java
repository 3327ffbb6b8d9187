/*
 * Drives the bottom panel of a scene screen: a title and description, a countdown timer, and up to
 * three icons for the chosen elements. The timer itself runs in TimerService. bindService starts
 * the connection, and once connected the holder gets the remaining time through mTimInfoListener,
 * shows it as minutes and seconds, and resets the panel when it reaches zero. Tapping a duration
 * in the list built from the time_choice array switches the panel to countdown mode and starts the
 * service timer. initView must run before any other view method, and start and stop do nothing
 * until the service has connected.
 */
package com.miui.whitenoise.playback;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.whitenoise.R;
import com.miui.whitenoise.SoundEffectApp;
import com.miui.whitenoise.bean.response.ElementDetails;
import com.miui.whitenoise.interfaces.OnTimeChosed;
import com.miui.whitenoise.interfaces.OnTimerBtnClick;
import com.miui.whitenoise.interfaces.OnTimerComplete;
import com.miui.whitenoise.interfaces.PlackbackListener;
import com.miui.whitenoise.service.TimerService;
import com.miui.whitenoise.util.Util;
import com.miui.whitenoise.util.media.PicUtils;

import java.util.List;

public class BottomPlayHolder implements View.OnClickListener {
    /**
     * Minutes are padded to three characters and seconds to two with a leading zero, so 5 min 7 s
     * becomes "  5:07"; updateTimeProgress trims the padding before showing it.
     */
    private static final String TIMER_TIME_FORMAT = "%3d:%02d";

    private TextView mTitle;
    private TextView mDesp;
    private Button mCountDownEnd;
    private TextView mCountDownTime;
    private ImageView mCountDownBtn;
    private View mTimeScrollView;
    private View mDivider;
    private OnTimerBtnClick mListener;
    private OnTimeChosed mOnTimeChosed;
    private TimerService mTimerService;
    private TimerServiceConnection mTimerServiceConnection;

    private View mSelectedLayout;
    private View mAdjustView;
    private View mSelectedC1, mSelectedC2, mSelectedC3, mSelectedEdit;
    private ImageView mSelectedIV1, mSelectedIV2, mSelectedIV3;
    private View mAddDot;
    /**
     * When true, the add-dot view starts hidden; only the constructor sets this.
     */
    private boolean mStateFlagRecommend = true;
    private OnTimerComplete onTimerComplete;
    private PlackbackListener plackbackListener;

    public BottomPlayHolder(boolean stateFlagRecommend) {
        this.mStateFlagRecommend = stateFlagRecommend;
    }

    /**
     * Must be called before every other method that touches views, since they all dereference the
     * fields found here. The time list is built before the countdown listeners are wired.
     */
    public void initView(View view) {
        mDivider = view.findViewById(R.id.scene_divider);
        mTimeScrollView = view.findViewById(R.id.scene_time_scrollview);
        mCountDownTime = view.findViewById(R.id.scene_countdown_time);
        mCountDownEnd = view.findViewById(R.id.scene_countdown_cancel);
        mCountDownBtn = view.findViewById(R.id.scene_countdown_btn);
        mTitle = view.findViewById(R.id.scene_text_title);
        mDesp = view.findViewById(R.id.scene_text_desp);
        mTitle.setVisibility(View.VISIBLE);
        mDesp.setVisibility(View.VISIBLE);
        mAdjustView = view.findViewById(R.id.scene_adjust_audio);

        buildTimeChoice(view);

        mCountDownBtn.setOnClickListener(this);
        mCountDownEnd.setOnClickListener(this);
        mCountDownTime.setTypeface(Util.getTypeface("Mitype2018-50.otf"));
        initSelectedView(view);
    }

    private void initSelectedView(View view) {
        mSelectedLayout = view.findViewById(R.id.scene_selected_layout);
        mSelectedC1 = view.findViewById(R.id.scene_selected_layout_c1);
        mSelectedC2 = view.findViewById(R.id.scene_selected_layout_c2);
        mSelectedC3 = view.findViewById(R.id.scene_selected_layout_c3);
        mSelectedEdit = view.findViewById(R.id.scene_selected_layout_edit);

        mSelectedIV1 = view.findViewById(R.id.scene_selected_iv1);
        mSelectedIV2 = view.findViewById(R.id.scene_selected_iv2);
        mSelectedIV3 = view.findViewById(R.id.scene_selected_iv3);
        // Dots are added on the play and edit screen only.
        mAddDot = view.findViewById(R.id.scene_add_dot);
        mAddDot.setVisibility(mStateFlagRecommend ? View.GONE : View.VISIBLE);
    }

    public View getAdjustView() {
        return mAdjustView;
    }

    /**
     * Called by TimerService with the remaining milliseconds. For example, 125000 ms gives min 2
     * and second 5, shown as "2:05".
     */
    private TimerService.TimerInfoListener mTimInfoListener = new TimerService.TimerInfoListener() {

        @Override
        public void onTimerInfo(long timeRemained, long endTime, int timerState) {
            long min = timeRemained / (60 * 1000);
            long second = (timeRemained % (60 * 1000)) / 1000;

            // Anything under one second, such as 900 ms, gives 0 and 0 and counts as finished: the
            // completion callback runs first, then the panel returns to idle.
            if (min == 0 && second == 0) {
                if (onTimerComplete != null) {
                    onTimerComplete.onComplete();
                }
                onCancelTimer();
            } else {
                String timerDisplay = Util.formatTime(TIMER_TIME_FORMAT, min, second);
                updateTimeProgress(timerDisplay);
            }
        }
    };

    /**
     * Adds one row per string in the time_choice array, and tags each row with that string. The
     * click listener parses the tag as whole minutes, so every entry must be an integer string.
     * The first row gets no left margin, and every later row shares one params object.
     */
    private void buildTimeChoice(View parent) {
        LinearLayout linearLayout = parent.findViewById(R.id.scene_time_list);

        Context context = SoundEffectApp.getMyApplicationContext();
        String[] timeChoices = context.getResources().getStringArray(R.array.time_choice);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.timer_choice_margin);
        for (int i = 0; i < timeChoices.length; i++) {
            String choice = timeChoices[i];
            // Inflated without a parent; the layout params are supplied to addView instead.
            View childView = LayoutInflater.from(context).inflate(R.layout.layout_scene_time_list_item, null);
            childView.setOnClickListener(mTimeChoiceListener);
            childView.setTag(choice);
            TextView timeTV = childView.findViewById(R.id.scene_time_list_title);
            timeTV.setTypeface(Util.getTypeface("Mitype2018-60.otf"));
            timeTV.setText(choice);
            if (i == 0) {
                linearLayout.addView(childView);
            } else {
                linearLayout.addView(childView, params);
            }
        }
    }

    /**
     * Switches the views to countdown mode, starts the service timer, then reports the minutes. If
     * the service is not bound, the views still change but no timer runs.
     */
    private View.OnClickListener mTimeChoiceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String minuteStr = v.getTag().toString();
            onStartTimer();
            int minute = Integer.parseInt(minuteStr);
            start(minute);
            if (mOnTimeChosed != null) {
                mOnTimeChosed.onChosen(minute);
            }
        }
    };

    public void setTitle(String titleStr) {
        mTitle.setText(titleStr);
    }

    public void setDesp(String despStr) {
        mDesp.setText(despStr);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scene_countdown_btn: {
                // Toggles the button's selected state. Selected opens the duration list.
                // Deselected hides the list, the divider and any countdown views. Either way the
                // listener gets the new state.
                mCountDownBtn.setSelected(!mCountDownBtn.isSelected());
                if (mCountDownBtn.isSelected()) {
                    mDivider.setVisibility(View.VISIBLE);
                    mTimeScrollView.setVisibility(View.VISIBLE);
                } else {
                    mTimeScrollView.setVisibility(View.GONE);
                    mDivider.setVisibility(View.GONE);
                    mCountDownTime.setVisibility(View.GONE);
                    mCountDownEnd.setVisibility(View.GONE);
                }
                if (mListener != null) {
                    mListener.onTimerClick(mCountDownBtn.isSelected());
                }
                break;
            }
            case R.id.scene_countdown_cancel: {
                stop();
                break;
            }
        }
    }

    /**
     * Derived from the visibility of the countdown text; no separate flag is kept.
     */
    public boolean isCountdown() {
        return mCountDownTime.getVisibility() == View.VISIBLE;
    }

    /**
     * The long literal keeps the multiplication in long, so 30 minutes gives 1,800,000 ms. The
     * same value is set as both the total duration and the time remaining before the timer starts.
     */
    public void start(int minute) {
        if (mTimerService != null) {
            long duration = minute * 60000L;
            mTimerService.setDuration(duration);
            mTimerService.setTimeRemined(duration);
            mTimerService.startTimer();
        }
    }

    public void stop() {
        if (mTimerService != null) {
            mTimerService.cancelTimer();
        }
    }

    /**
     * The listener is told false only when the button is selected and hidden, which is the state
     * onStartTimer and updateTimeProgress leave. The panel then returns to idle with the button
     * visible and unselected.
     */
    private void onCancelTimer() {
        if (mCountDownBtn.isSelected() && mCountDownBtn.getVisibility() == View.GONE) {
            if (mListener != null) {
                mListener.onTimerClick(false);
            }
        }

        mDivider.setVisibility(View.GONE);
        mCountDownTime.setVisibility(View.GONE);
        mCountDownEnd.setVisibility(View.GONE);

        mCountDownBtn.setSelected(false);
        mCountDownBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Countdown layout: hides the duration list and the timer button, and shows the remaining time
     * and the cancel button.
     */
    private void onStartTimer() {
        mDivider.setVisibility(View.VISIBLE);
        mTimeScrollView.setVisibility(View.GONE);
        mCountDownBtn.setVisibility(View.GONE);
        mCountDownTime.setVisibility(View.VISIBLE);
        mCountDownEnd.setVisibility(View.VISIBLE);
    }

    /**
     * Casts the binder to TimerService.CallbackBinder and registers the time listener. The
     * playback listener is registered only if it was set before the connection arrives.
     */
    private class TimerServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mTimerService = ((TimerService.CallbackBinder) binder).getService();
            mTimerService.registerTimerInfoListener(mTimInfoListener);
            if(plackbackListener != null){
                mTimerService.registerPlaybackListener(plackbackListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

    }

    /**
     * bind Service
     */
    public void bindService(Activity context) {
        // The null check stops a second bind. mTimerService stays null until onServiceConnected
        // runs, which happens asynchronously after this call.
        if (mTimerServiceConnection == null) {
            mTimerServiceConnection = new TimerServiceConnection();
            Intent intent = new Intent(context, TimerService.class);
            context.bindService(intent, mTimerServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds, unregisters both listeners and drops the service reference, so later start and stop
     * calls do nothing.
     */
    public void unBindService(Activity context) {
        if (mTimerServiceConnection != null) {
            context.unbindService(mTimerServiceConnection);
            mTimerServiceConnection = null;
        }
        if (mTimerService != null) {
            mTimerService.unRegisterTimerInfoListener(mTimInfoListener);
            mTimerService.unRegisterPlaybackListener(plackbackListener);
            mTimerService = null;
        }
    }

    public void setPlackbackListener(PlackbackListener plackbackListener) {
        this.plackbackListener = plackbackListener;
    }

    public void setOnTimeChosed(OnTimeChosed onTimeChosed) {
        mOnTimeChosed = onTimeChosed;
    }

    public void setOnTimerBtnClickListener(OnTimerBtnClick listener) {
        mListener = listener;
    }

    public void setOnTimerComplete(OnTimerComplete onTimerComplete) {
        this.onTimerComplete = onTimerComplete;
    }

    /**
     * The add-dot view and the edit view share one listener. Nothing happens if initView has not
     * run yet, because mAddDot is still null.
     */
    public void setDotClickListener(View.OnClickListener dotClickListener) {
        if (mAddDot != null) {
            mAddDot.setOnClickListener(dotClickListener);
            mSelectedEdit.setOnClickListener(dotClickListener);
        }
    }

    /**
     * A null or empty list hides the selection row and shows the add dot, whatever
     * mStateFlagRecommend says. Otherwise the slots are filled in list order. With two elements,
     * for example, c1 and c2 show and c3 stays hidden.
     */
    public void updateSelectedImage(List<ElementDetails> elementDetailsList, int color) {
        if (elementDetailsList == null || elementDetailsList.isEmpty()) {
            mSelectedLayout.setVisibility(View.GONE);
            mAddDot.setVisibility(View.VISIBLE);
            return;
        }
        mSelectedLayout.setVisibility(View.VISIBLE);
        mAddDot.setVisibility(View.GONE);

        View[] childLayouts = {mSelectedC1, mSelectedC2, mSelectedC3};
        ImageView[] childIVs = {mSelectedIV1, mSelectedIV2, mSelectedIV3};

        int i = 0;

        // All three slots are hidden first, so slots left over from a longer earlier list do not
        // stay visible.
        for (; i < childIVs.length; i++) {
            childLayouts[i].setVisibility(View.GONE);
            childIVs[i].setVisibility(View.GONE);
        }

        for (i = 0; i < elementDetailsList.size(); i++) {
            childLayouts[i].setVisibility(View.VISIBLE);
            childIVs[i].setVisibility(View.VISIBLE);
            Bitmap bitmap = PicUtils.decodeIcon(elementDetailsList.get(i));
            // If decoding fails, the slot is shown but keeps whatever image and tint it had
            // before.
            if (bitmap != null) {
                childIVs[i].setImageBitmap(bitmap);
                Util.setTintColor(childIVs[i], color);
            }
        }
    }

    /**
     * If the countdown text is hidden when a time arrives, for example because the service timer
     * was already running when this panel was built, the panel switches to countdown mode. It also
     * marks the button selected and tells the listener true, so the views follow the service
     * state.
     */
    public void updateTimeProgress(String time) {
        if (mCountDownTime.getVisibility() == View.GONE) {
            onStartTimer();
            mCountDownBtn.setSelected(true);
            if (mListener != null) {
                mListener.onTimerClick(true);
            }
        }
        mCountDownTime.setText(time.trim());
    }
}
